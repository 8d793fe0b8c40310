/*
 * Loads a properties file from the test classpath once, before any test runs, and checks
 * cache-mode settings from it. One test requires the template cache value to be exactly "local".
 * The other scans every key ending in ".cacheMode" except the UserState key, and fails if any
 * value, after trimming and lower-casing, is a replication mode.
 */
package io.melbetro.platform.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Parses {@code conf/platform/configuration.properties} and checks that only
 * the UserState cache is set to a replication mode while the portal template
 * cache stays local.
 */
class CacheModeConfigurationTest {

  private static final String CONFIGURATION = "conf/platform/configuration.properties";

  private static final String TEMPLATE_KEY = "exo.cache.portal.template.cacheMode";

  private static final String REPLICATED_KEY = "exo.cache.commons.UserStateService.cacheMode";

  /**
   * Values are trimmed and lower-cased with Locale.ROOT before lookup, so "Replication " also
   * matches.
   */
  private static final Set<String> REPLICATION_MODES = Set.of("replication", "asyncreplication", "distributed");

  private static Properties properties;

  @BeforeAll
  static void load() throws IOException {
    properties = new Properties();
    try (InputStream in = CacheModeConfigurationTest.class.getClassLoader().getResourceAsStream(CONFIGURATION)) {
      // Stops with a readable message; otherwise Properties.load would throw on a null stream.
      Assertions.assertNotNull(in, CONFIGURATION + " is not on the classpath");
      properties.load(in);
    }
  }

  @Test
  void templateCacheStaysLocal() {
    // Exact match: unlike the scan below, " Local" fails here.
    Assertions.assertEquals("local", properties.getProperty(TEMPLATE_KEY));
  }

  @Test
  void onlyUserStateCacheReplicates() {
    List<String> replicated = properties.stringPropertyNames()
                                        .stream()
                                        .filter(key -> key.endsWith(".cacheMode"))
                                        .filter(key -> !REPLICATED_KEY.equals(key))
                                        .filter(key -> REPLICATION_MODES.contains(properties.getProperty(key)
                                                                                            .trim()
                                                                                            .toLowerCase(Locale.ROOT)))
                                        .sorted()
                                        .toList();
    // Sorting keeps the listed offending keys in alphabetical order.
    Assertions.assertTrue(replicated.isEmpty(), "Caches shipped with a replication mode: " + replicated);
    // Only the key's presence is checked, not its value.
    Assertions.assertTrue(properties.containsKey(REPLICATED_KEY),
                          REPLICATED_KEY + " is expected to be set");
  }
}
