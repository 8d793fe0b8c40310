package io.melbetro.platform.server.tomcat.healthcheck;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * An allow list of IP addresses and CIDR ranges, IPv4 and IPv6 alike. A peer address is allowed when
 * it matches one of the entries. Entries are ips or ranges like 10.0.0.0/8, fd00::1 or fd00::/8, ips
 * and cidr prefixes. Only ips and cidr prefixes are accepted
 */
final class AddressAllowList {

  private static final Pattern IPV4 = Pattern.compile("(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}");

  private static final byte[] NO_ADDRESS = new byte[0];

  private static final int BITS = Byte.SIZE;

  private static final int HEX = 16;

  private final List<AddressRange> entries = new ArrayList<>();

  /**
   * Blank items are skipped, so an empty spec gives an empty list that allows nobody. A single
   * invalid entry throws IllegalArgumentException and no list is built.
   */
  AddressAllowList(String spec) {
    for (String item : spec.split(",")) {
      String value = item.trim();
      if (!value.isEmpty()) {
        entries.add(parse(value));
      }
    }
  }

  boolean allows(String address) {
    byte[] bytes = toBytes(address);
    // An empty array stands for anything that is not a parsable literal. It never matches an
    // entry.
    if (bytes.length == 0) {
      return false;
    }
    for (AddressRange entry : entries) {
      if (entry.matches(bytes)) {
        return true;
      }
    }
    return false;
  }

  private static AddressRange parse(String value) {
    int slash = value.indexOf('/');
    String host = slash < 0 ? value : value.substring(0, slash);
    byte[] bytes = toBytes(host);
    if (bytes.length == 0) {
      throw new IllegalArgumentException("Not an IP address: " + value);
    }
    // Without a slash the prefix covers the whole address, 32 bits for IPv4 and 128 for IPv6, so
    // the entry matches that one address.
    int prefix = bytes.length * BITS;
    if (slash >= 0) {
      try {
        prefix = Integer.parseInt(value.substring(slash + 1));
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException("Invalid network prefix: " + value, e);
      }
      if (prefix < 0 || prefix > bytes.length * BITS) {
        throw new IllegalArgumentException("Invalid network prefix: " + value);
      }
    }
    return new AddressRange(bytes, prefix);
  }

  private static byte[] toBytes(String address) {
    if (address == null || address.isEmpty() || !isLiteral(address)) {
      return NO_ADDRESS; // not a raw address, no DNS lookup is ever made
    }
    try {
      // A literal is parsed without any lookup. A malformed one such as 1:::2 throws
      // UnknownHostException and is treated as no address.
      return InetAddress.getByName(address).getAddress();
    } catch (UnknownHostException e) {
      return NO_ADDRESS;
    }
  }

  /**
   * A raw ipv4 or ipv6, the address bytes are not fully verified, only allowed characters, but it
   * is never resolved, a host name can never be looked up
   */
  private static boolean isLiteral(String address) {
    if (IPV4.matcher(address).matches()) {
      return true;
    }
    if (address.indexOf(':') < 0) {
      return false; // it may be a host name, it must not be resolved
    }
    for (int i = 0; i < address.length(); i++) {
      char c = address.charAt(i);
      if (Character.digit(c, HEX) < 0 && c != '.' && c != ':') {
        return false;
      }
    }
    return true;
  }

}
