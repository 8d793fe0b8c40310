/*
 * Covers resolveLocale, which picks the page language from a lang parameter and the
 * Accept-Language header. Also covers the page and assets that LoadingPageContent renders, with
 * branding and overrides from a configuration directory, or the packaged content when that
 * directory is null.
 */
package io.melbetro.platform.server.tomcat.loading;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoadingPageContentTest {

  private static final Locale EN = Locale.forLanguageTag("en");

  private static final Locale FR = Locale.forLanguageTag("fr");

  private static final Locale AR = Locale.forLanguageTag("ar");

  @Test
  void resolvesTheLanguageOfTheVisitor() {
    // A known lang parameter wins over the header; an unknown one such as "de" falls back to the
    // header.
    assertEquals(FR, LoadingPageContent.resolveLocale("ar", "fr"), "the parameter wins");
    assertEquals(AR, LoadingPageContent.resolveLocale("ar", "de"), "an unknown parameter falls to the header");
    // Quality values order the choice, so ar at 0.9 beats fr at 0.5.
    assertEquals(AR, LoadingPageContent.resolveLocale("fr;q=0.5, ar;q=0.9", null));
    // The region is dropped, so fr-CA resolves to fr.
    assertEquals(FR, LoadingPageContent.resolveLocale("fr-CA", null));
    // A malformed q value, like an unknown language, ends at the default en.
    assertEquals(EN, LoadingPageContent.resolveLocale("fr;q=x", null), "a malformed header");
    assertEquals(EN, LoadingPageContent.resolveLocale("de", null));
  }

  @Test
  void rendersThePageInTheLanguageWithTheBranding(@TempDir Path dir) throws Exception {
    // The product name holds markup characters, the primary colour is padded with spaces and the
    // secondary colour is not a valid colour.
    Files.writeString(dir.resolve("branding.properties"),
                      "product.name=<Acme & Co>\ncolor.primary= #123456 \ncolor.secondary=red;}\n");
    LoadingPageContent content = new LoadingPageContent(dir);

    String page = content.page(AR);
    assertTrue(page.contains("<html lang=\"ar\" dir=\"rtl\">"));
    // The product name is HTML-escaped, and the raw form is expected nowhere in the page.
    assertTrue(page.contains("&lt;Acme &amp; Co&gt;"));
    assertFalse(page.contains("<Acme"));
    assertTrue(page.contains("<li data-id=\"deployed\">"));
    String theme = new String(content.asset("theme.css").bytes(), StandardCharsets.UTF_8);
    // The padded colour is trimmed. The invalid one is replaced by the value expected here instead
    // of being copied into the CSS.
    assertTrue(theme.startsWith(":root{--primary:#123456;--secondary:#e25d5d}"), theme);
  }

  @Test
  void servesTheAssetsWithTheOverridesOfTheConfigurationDirectory(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("custom.css"), "body{}");
    Files.write(dir.resolve("logo.png"), new byte[] { 1, 2, 3 });
    LoadingPageContent content = new LoadingPageContent(dir);

    assertEquals("body{}", new String(content.asset("custom.css").bytes(), StandardCharsets.UTF_8));
    Asset dark = content.asset("logo-dark.png");
    // logo-dark.png is absent, so logo.png is served with the png content type.
    assertArrayEquals(new byte[] { 1, 2, 3 }, dark.bytes(), "the dark logo falls back to logo.png");
    assertEquals("image/png", dark.contentType());
    // With a null directory, only the packaged assets are served.
    assertTrue(new String(new LoadingPageContent(null).asset("loading.css").bytes(), StandardCharsets.UTF_8)
                   .contains("#checkpoints"), "the packaged one");
    // The branding file in the directory is never served as an asset.
    assertNull(content.asset("branding.properties"));
  }
}
