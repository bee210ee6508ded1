/*
 * Wraps a measurement SDK handle behind the AnalyticsService interface as one lazily built,
 * process-wide instance. Events and user properties are passed on to the SDK only after they pass
 * the b_2 checks; anything that fails is dropped without notice. getInstance builds the handle the
 * first time it is called, and every later call returns that same object.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import app.startup.AnalyticsInitializer;
import app.startup.AppConfig;

import com.google.android.gms.internal.measurement.ac;
import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.analytics.connector.internal.b_2;

import events.EventSubscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import v4.Checks;

public class AnalyticsBridge
implements AnalyticsService {
   /**
    * Volatile, so the double-checked locking in getInstance publishes a fully built bridge to
    * other threads without taking the lock on every call.
    */
   private static volatile AnalyticsService instance = null;
   final AppMeasurementSdk measurementSdk;
   final Map listeners;

   AnalyticsBridge(AppMeasurementSdk sdk) {
      Checks.notNull(sdk);
      this.measurementSdk = sdk;
      this.listeners = new ConcurrentHashMap();
   }

   /**
    * The config, context and subscriber are read only on the first call that builds the instance.
    * Later calls return the cached bridge whatever arguments they pass.
    */
   public static AnalyticsService getInstance(AppConfig config, Context context, EventSubscriber subscriber) {
      Checks.notNull(config);
      Checks.notNull(context);
      Checks.notNull(subscriber);
      Checks.notNull(context.getApplicationContext());
      if (instance == null) {
         synchronized (AnalyticsBridge.class) {
            if (instance == null) {
               // Capacity 1 because at most one key is ever put into this bundle.
               Bundle bundle = new Bundle(1);
               // When analytics is disabled, the bundle stays empty and no subscription is made,
               // but the SDK handle is still created.
               if (config.isAnalyticsEnabled()) {
                  subscriber.subscribe(
                     AnalyticsInitializer.class,
                     Runnable::run,
                     event -> {
                        throw null;
                     }
                  );
                  bundle.putBoolean("dataCollectionDefaultEnabled", config.isDataCollectionEnabled());
               }

               // Built inside the lock, so at most one bridge and one SDK handle exist per
               // process.
               instance = new AnalyticsBridge(ac.q(context, bundle).r());
            }
         }
      }

      return instance;
   }

   @Override
   public void logEvent(String origin, String name, Bundle params) {
      // A null params value becomes an empty bundle, so the checks and the SDK always receive a
      // non-null bundle.
      Bundle eventParams = params;
      if (params == null) {
         eventParams = new Bundle();
      }

      if (b_2.a(origin) && b_2.b(name, eventParams) && b_2.d(origin, name, eventParams)) {
         // Only the "clx"/"_ae" pair gets the long "_r" = 1. When the caller passed a bundle, that
         // same object is modified.
         if ("clx".equals(origin) && "_ae".equals(name)) {
            eventParams.putLong("_r", 1L);
         }

         this.measurementSdk.logEvent(origin, name, eventParams);
      }
   }

   @Override
   public void setUserProperty(String origin, String name, Object value) {
      // The property is forwarded only when both checks pass. Otherwise the call has no effect.
      if (b_2.a(origin) && b_2.c(origin, name)) {
         this.measurementSdk.a(origin, name, value);
      }
   }
}
