// Stand-in for Play Billing: the product ids a details query asks for (the type is accepted and ignored).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class QueryProductDetailsParams {
    final List<Product> productList;

    private QueryProductDetailsParams(List<Product> productList) {
        this.productList = productList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<Product> productList = new ArrayList<>();

        public Builder setProductList(List<Product> productList) {
            this.productList.clear();
            this.productList.addAll(productList);
            return this;
        }

        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(new ArrayList<>(productList));
        }
    }

    public static final class Product {
        final String productId;

        private Product(String productId) {
            this.productId = productId;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private String productId;

            public Builder setProductId(String productId) {
                this.productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                // The type is dropped here; the library keeps it on the product for the query.
                return this;
            }

            public Product build() {
                return new Product(productId);
            }
        }
    }
}
