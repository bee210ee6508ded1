/*
 * Specializes KeyedDigest, passing the caller's key to it and overriding its default key.
 */
package app.digest;

final class EmptyKeyDigestA extends KeyedDigest {
   EmptyKeyDigestA(byte[] key) {
      super(key);
   }

   @Override
   protected final byte[] getDefaultKey() {
      return ByteStrings.toBytes("");
   }
}
