/*
 * Same shape as EmptyKeyDigestA: forwards the given key and fixes KeyedDigest's default key.
 */
package app.digest;

final class EmptyKeyDigestB extends KeyedDigest {
   EmptyKeyDigestB(byte[] key) {
      super(key);
   }

   @Override
   protected final byte[] getDefaultKey() {
      return ByteStrings.toBytes("");
   }
}
