/*
 * Checks that AddressAllowList is built from a comma-separated text of single addresses and prefix
 * networks, and that allows() then judges a client address text against it. Texts that are not IP
 * syntax are refused at both ends. A bad configuration entry throws IllegalArgumentException at
 * construction, while a bad client text only makes allows() return false.
 */
package io.melbetro.platform.server.tomcat.healthcheck;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Pins down the matching rules of {@link AddressAllowList}: only exact
 * addresses or networks, only IP syntax, never a DNS lookup.
 */
class AddressAllowListTest {

  @Test
  void matchesExactAddressesAndNetworks() {
    // The entries mix IPv4 and IPv6, single addresses and prefixes, and some have a space after
    // the comma, so blanks around entries must be accepted.
    AddressAllowList list = new AddressAllowList("127.0.0.1, ::1,172.17.0.0/16,fd00::/8");

    assertTrue(list.allows("127.0.0.1"));
    assertTrue(list.allows("0:0:0:0:0:0:0:1")); // ::1 written in full
    assertTrue(list.allows("172.17.5.9"));
    // Only the first 8 bits are compared for fd00::/8, so any address beginning with fd matches.
    assertTrue(list.allows("fd12::5"));

    assertFalse(list.allows("127.0.0.2"));
    assertFalse(list.allows("172.18.0.1"));
    // The first byte fe differs from fd, so this address lies outside the /8 network.
    assertFalse(list.allows("fe80::1"));
  }

  @Test
  void treatsAMappedIpv4AddressAsIpv4() {
    // A dual-stack Tomcat reports the client of an IPv4 request in this form.
    assertTrue(new AddressAllowList("127.0.0.1").allows("::ffff:127.0.0.1"));
    // The mapped form does not widen the match, because the embedded IPv4 address must itself be
    // listed.
    assertFalse(new AddressAllowList("127.0.0.1").allows("::ffff:10.0.0.1"));
  }

  @Test
  void neverAllowsAnythingUnparsableNorResolvesNames() {
    AddressAllowList list = new AddressAllowList("127.0.0.1");

    assertFalse(list.allows(null));
    assertFalse(list.allows(""));
    assertFalse(list.allows("localhost"));
    // An empty configuration allows nothing, not even loopback.
    assertFalse(new AddressAllowList("").allows("127.0.0.1"));
  }

  @Test
  void comparesOnlyTheBitsOfThePrefix() {
    AddressAllowList list = new AddressAllowList("172.16.0.0/12");

    // For /12 the second octet keeps its top four bits 0001: 31 is 00011111 and matches, while 32
    // is 00100000 and 15 is 00001111, so neither matches.
    assertTrue(list.allows("172.31.255.255"));
    assertFalse(list.allows("172.32.0.1"));
    assertFalse(list.allows("172.15.255.255"));
  }

  @Test
  void neverResolvesATextThatLooksLikeAHostName() {
    // Each text is refused both as a client and as an entry, including 999 above 255, three parts
    // and five parts.
    for (String text : new String[] { "cafe", "deadbeef.add", "999.1.1.1", "1.2.3", "10.0.0.1.5", "a.b.c.d" }) {
      assertFalse(new AddressAllowList("127.0.0.1").allows(text), text);
      assertThrows(IllegalArgumentException.class, () -> new AddressAllowList(text), text);
    }
  }

  @Test
  void anInvalidIpv6LiteralIsNotAnAddress() {
    // A scope suffix such as %eth0 is not accepted as part of the address.
    assertFalse(new AddressAllowList("::1").allows(":::"));
    assertFalse(new AddressAllowList("::1").allows("::1%eth0"));
    assertFalse(new AddressAllowList("::1").allows("::g"));
    // Nine groups are more than the eight groups of an IPv6 address.
    assertThrows(IllegalArgumentException.class, () -> new AddressAllowList("1:2:3:4:5:6:7:8:9"));
  }

  @Test
  void rejectsInvalidConfiguration() {
    assertThrows(IllegalArgumentException.class, () -> new AddressAllowList("localhost"));
    // 33 is beyond the 32 bits of IPv4, and x is not a number.
    assertThrows(IllegalArgumentException.class, () -> new AddressAllowList("10.0.0.0/33"));
    assertThrows(IllegalArgumentException.class, () -> new AddressAllowList("10.0.0.0/x"));
  }

}
