package io.melbetro.platform.server.tomcat.healthcheck;

/**
 * An entry of the allow list: an address and the number of its leading bits that a peer address
 * must share with it. A peer of another family, so of another byte length, never matches
 */
final class AddressRange {

  private static final int BITS = Byte.SIZE;

  private static final int BYTE_MASK = 0xFF;

  private final byte[] address;

  private final int prefix;

  AddressRange(byte[] address, int prefix) {
    this.address = address.clone();
    this.prefix = prefix;
  }

  boolean matches(byte[] peer) {
    if (peer.length != address.length) {
      return false;
    }
    int whole = prefix / BITS;
    for (int i = 0; i < whole; i++) {
      if (peer[i] != address[i]) {
        return false;
      }
    }
    int rest = prefix % BITS;
    // The mask keeps the top bits of the byte that the prefix ends in.
    int mask = (BYTE_MASK << (BITS - rest)) & BYTE_MASK;
    return rest == 0 || (peer[whole] & mask) == (address[whole] & mask);
  }

}
