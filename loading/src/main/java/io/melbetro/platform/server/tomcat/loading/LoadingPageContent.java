package io.melbetro.platform.server.tomcat.loading;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

/**
 * Builds the self-contained loading page and resolves its static assets, from
 * the classpath with overrides from the configuration directory. Translations
 * are the {@code locale/loading/loading_<tag>.properties} bundles found on the
 * classpath, so the page exposes only translated languages.
 */
public final class LoadingPageContent {

  static final String BUNDLE_NAME = "locale.loading.loading";

  // English first, then the other bundled languages sorted by tag
  static final List<Locale> AVAILABLE = findAvailableLocales(LoadingPageContent.class.getClassLoader());

  /**
   * Only the language is compared, so "ar-EG" is right to left too.
   */
  private static final Set<String> RTL_LANGUAGES = Set.of("ar",
                                                          "he",
                                                          "fa",
                                                          "ur");

  // Restricted syntax for branding-provided colors: they are injected into a
  // stylesheet, so they must never be able to escape the declaration
  private static final Pattern COLOR = Pattern.compile("#(?:[0-9a-fA-F]{3,4}|[0-9a-fA-F]{6}|[0-9a-fA-F]{8})");

  private static final byte[] NO_BYTES = new byte[0];

  /**
   * Headroom for a few entity expansions before the builder has to grow.
   */
  private static final int ESCAPE_EXTRA = 8;

  /**
   * 2 * 1024 * 1024 = 2,097,152 bytes.
   */
  private static final long MAX_ASSET_BYTES = 2 * 1024 * 1024;

  /**
   * This map is also the allow-list. asset() serves only these names, so no other name reaches
   * confDir.resolve.
   */
  private static final Map<String, String> CONTENT_TYPES = Map.of("loading.css", "text/css; charset=UTF-8",
                                                                  "theme.css",
                                                                  "text/css; charset=UTF-8",
                                                                  "custom.css",
                                                                  "text/css; charset=UTF-8",
                                                                  "loading.js",
                                                                  "text/javascript; charset=UTF-8",
                                                                  "logo.png",
                                                                  "image/png",
                                                                  "logo-dark.png",
                                                                  "image/png");

  private final Path confDir;

  private final Properties branding;

  private final String template;

  private final List<Checkpoint> checkpoints;

  /**
   * One rendered page per locale, kept for the life of the instance. Branding, template and
   * checkpoints are fixed at construction.
   */
  private final Map<Locale, String> pages = new ConcurrentHashMap<>();

  /**
   * Creates the content builder.
   *
   * @param confDir Melbetro configuration directory, or {@code null}
   */
  public LoadingPageContent(Path confDir) {
    this.confDir = confDir;
    this.branding = loadBranding(confDir);
    this.template = new String(classpathBytes("loading/index.html"), StandardCharsets.UTF_8);
    this.checkpoints = Checkpoint.load(confDir);
  }

  /**
   * Returns the checkpoints displayed on the page, in order.
   *
   * @return the checkpoints
   */
  public List<Checkpoint> getCheckpoints() {
    return checkpoints;
  }

  /**
   * Resolves the best locale for a request, by priority: the {@code lang}
   * query parameter, then the highest quality of the {@code Accept-Language}
   * header, then the default locale.
   *
   * @param acceptLanguage {@code Accept-Language} header value, may be
   *                       {@code null}
   * @param langParameter  {@code lang} query parameter value, may be
   *                       {@code null}
   * @return the resolved available locale
   */
  public static Locale resolveLocale(String acceptLanguage, String langParameter) {
    // A supported lang parameter wins even over a higher-weighted header. An unsupported one falls
    // through to the header.
    if (langParameter != null && !langParameter.isBlank()) {
      Locale supported = supported(langParameter.trim());
      if (supported != null) {
        return supported;
      }
    }
    if (acceptLanguage != null && !acceptLanguage.isBlank()) {
      try {
        List<Locale.LanguageRange> ranges = new ArrayList<>(Locale.LanguageRange.parse(acceptLanguage));
        // List.sort is stable, so ranges of equal weight keep their header order.
        ranges.sort(Comparator.comparingDouble(Locale.LanguageRange::getWeight).reversed());
        for (Locale.LanguageRange range : ranges) {
          Locale supported = supported(range.getRange());
          if (supported != null) {
            return supported;
          }
        }
      } catch (IllegalArgumentException ignored) {
        // Malformed header: fallback on the default locale
      }
    }
    return AVAILABLE.get(0);
  }

  /**
   * Indicates whether a locale is written right to left.
   *
   * @param locale locale to test
   * @return {@code true} when right to left
   */
  public static boolean isRightToLeft(Locale locale) {
    return RTL_LANGUAGES.contains(locale.getLanguage());
  }

  /**
   * Renders the loading page for a locale.
   *
   * @param locale resolved locale
   * @return the complete HTML document
   */
  public String page(Locale locale) {
    // Concurrent first requests for the same locale render the page once.
    return pages.computeIfAbsent(locale, this::renderPage);
  }

  /**
   * Resolves a static asset by file name.
   *
   * @param name file name, restricted to the known assets
   * @return the asset, or {@code null} when unknown
   */
  public Asset asset(String name) {
    String type = CONTENT_TYPES.get(name);
    if (type == null) {
      return null;
    }
    // theme.css is generated from the branding colors
    if ("theme.css".equals(name)) {
      return new Asset(themeCss().getBytes(StandardCharsets.UTF_8), type);
    }
    byte[] bytes = overridden(name);
    // An empty override file counts as absent. The dark logo falls back to logo.png, which may
    // itself be overridden.
    if (bytes.length == 0 && "logo-dark.png".equals(name)) {
      return asset("logo.png");
    } else if (bytes.length == 0) {
      bytes = classpathBytes("loading/" + name);
    }
    return new Asset(bytes, type);
  }

  private String renderPage(Locale locale) {
    ResourceBundle bundle = bundle(locale);
    ResourceBundle fallback = bundle(AVAILABLE.get(0));
    // Only keys of the default bundle are substituted. A key present only in the translation
    // leaves its placeholder as is.
    String page = template;
    for (String key : fallback.keySet()) {
      // A key missing from the translation falls back to the default language
      String value = bundle.containsKey(key) ? bundle.getString(key) : fallback.getString(key);
      page = page.replace("{{" + key + "}}", escape(value));
    }
    // The checkpoint markup is inserted as built, because checkpointItems already escapes each id
    // and label.
    return page.replace("{{checkpoints}}", checkpointItems(bundle, fallback))
               .replace("{{lang}}", escape(locale.toLanguageTag()))
               .replace("{{dir}}", isRightToLeft(locale) ? "rtl" : "ltr")
               .replace("{{product}}", escape(branding.getProperty("product.name", "Melbetro")));
  }

  private String checkpointItems(ResourceBundle bundle, ResourceBundle fallback) {
    StringBuilder items = new StringBuilder();
    for (Checkpoint checkpoint : checkpoints) {
      // The label comes from the translation, then the default language, then the raw id.
      String label = label(bundle, fallback, checkpoint.id());
      items.append("<li data-id=\"")
           .append(escape(checkpoint.id()))
           .append("\">")
           .append(escape(label))
           .append("</li>");
    }
    return items.toString();
  }

  private String themeCss() {
    String primary = color("color.primary", "#3f8487");
    String secondary = color("color.secondary", "#e25d5d");
    String primaryDark = color("color.primary.dark", "#5db3b6");
    String secondaryDark = color("color.secondary.dark", "#ef7f7f");
    return ":root{--primary:" + primary + ";--secondary:" + secondary + "}\n"
        + "@media (prefers-color-scheme:dark){:root{--primary:" + primaryDark + ";--secondary:" + secondaryDark + "}}\n";
  }

  private String color(String key, String defaultValue) {
    String value = branding.getProperty(key);
    // The trimmed value must match as a whole. A valid colour followed by other text uses the
    // default.
    return value != null && COLOR.matcher(value.trim()).matches() ? value.trim() : defaultValue;
  }

  private static String label(ResourceBundle bundle, ResourceBundle fallback, String id) {
    String key = "loading.checkpoint." + id;
    if (bundle.containsKey(key)) {
      return bundle.getString(key);
    }
    return fallback.containsKey(key) ? fallback.getString(key) : id;
  }

  private byte[] overridden(String name) {
    return confDir == null ? NO_BYTES : readSmallFile(confDir.resolve(name));
  }

  // An oversized file is not an override: the classpath default is kept
  // rather than a truncated copy
  private static byte[] readSmallFile(Path file) {
    try {
      return Files.isRegularFile(file) && Files.size(file) <= MAX_ASSET_BYTES ? Files.readAllBytes(file) : NO_BYTES;
    } catch (IOException e) {
      return NO_BYTES;
    }
  }

  private static Properties loadBranding(Path confDir) {
    Properties properties = new Properties();
    byte[] bytes = confDir == null ? NO_BYTES : readSmallFile(confDir.resolve("branding.properties"));
    if (bytes.length > 0) {
      try (InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8)) {
        properties.load(reader);
      } catch (IOException | IllegalArgumentException ignored) {
        // Malformed branding falls back on the defaults
      }
    }
    return properties;
  }

  private static ResourceBundle bundle(Locale locale) {
    try {
      // The no-fallback control stops getBundle from trying the JVM default locale. If the English
      // bundle is missing too, MissingResourceException propagates.
      return ResourceBundle.getBundle(BUNDLE_NAME, locale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    } catch (MissingResourceException e) {
      return ResourceBundle.getBundle(BUNDLE_NAME, AVAILABLE.get(0), ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    }
  }

  private static Locale supported(String tag) {
    // Both "pt_BR" and "pt-BR" are accepted.
    Locale requested = Locale.forLanguageTag(tag.replace('_', '-'));
    List<Locale> sameLanguage = AVAILABLE.stream()
                                         .filter(locale -> locale.getLanguage().equals(requested.getLanguage()))
                                         .toList();
    // An exact country match comes first, then the first locale with the same language: "fr-CA"
    // gives fr when only fr exists. Returns null when no language matches.
    return sameLanguage.stream()
                       .filter(locale -> locale.getCountry().equals(requested.getCountry()))
                       .findFirst()
                       .orElse(sameLanguage.isEmpty() ? null : sameLanguage.get(0));
  }

  static List<Locale> findAvailableLocales(ClassLoader loader) {
    Set<String> tags = new TreeSet<>();
    // Resource directory of the bundle
    String prefix = BUNDLE_NAME.substring(0, BUNDLE_NAME.lastIndexOf('.')).replace('.', '/') + "/";
    // File name prefix of the bundle translations
    String fileStart = BUNDLE_NAME.substring(BUNDLE_NAME.lastIndexOf('.') + 1) + "_";
    try {
      // Looks up both the bundle directory and the English bundle file
      List<URL> roots = new ArrayList<>(Collections.list(loader.getResources(prefix)));
      // The English file is looked up as well, so its jar or parent directory is scanned even when
      // the directory itself is not returned as a resource.
      roots.addAll(Collections.list(loader.getResources(prefix + fileStart + "en.properties")));
      for (URL root : roots) {
        if ("file".equals(root.getProtocol())) {
          Path path = Path.of(root.toURI());
          // A file URL may point at the English file itself, in which case its parent directory is
          // listed.
          try (var files = Files.list(Files.isDirectory(path) ? path : path.getParent())) {
            files.forEach(file -> addTag(tags, file.getFileName().toString(), fileStart));
          }
        } else if (root.openConnection() instanceof JarURLConnection connection) {
          // Without caching, closing this JarFile cannot close one shared through the URL cache.
          connection.setUseCaches(false);
          try (JarFile jar = connection.getJarFile()) {
            jar.stream()
               .filter(entry -> entry.getName().startsWith(prefix))
               .forEach(entry -> addTag(tags, entry.getName().substring(prefix.length()), fileStart));
          }
        }
      }
    } catch (IOException | URISyntaxException | RuntimeException ignored) {
      // Unreadable resource location: keep the built-in fallback below
    }
    // English is always first, even when no bundle is found. The TreeSet orders the other tags,
    // and contains() drops a second "en".
    List<Locale> locales = new ArrayList<>(List.of(Locale.forLanguageTag("en")));
    tags.stream()
        .map(tag -> Locale.forLanguageTag(tag.replace('_', '-')))
        .filter(locale -> !locales.contains(locale))
        .forEach(locales::add);
    return List.copyOf(locales);
  }

  private static void addTag(Set<String> tags, String fileName, String fileStart) {
    if (fileName.startsWith(fileStart) && fileName.endsWith(".properties")) {
      // "loading_pt_BR.properties" gives "pt_BR", later read as pt-BR.
      tags.add(fileName.substring(fileStart.length(), fileName.length() - ".properties".length()));
    }
  }

  private static byte[] classpathBytes(String path) {
    return classpathBytes(LoadingPageContent.class.getClassLoader(), path);
  }

  static byte[] classpathBytes(ClassLoader loader, String path) {
    try (InputStream in = loader.getResourceAsStream(path)) {
      if (in == null) {
        // A missing template makes the constructor fail.
        throw new IllegalStateException("Missing resource " + path);
      }
      return in.readAllBytes();
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read resource " + path, e);
    }
  }

  static String escape(String value) {
    // value must not be null.
    StringBuilder escaped = new StringBuilder(value.length() + ESCAPE_EXTRA);
    for (char ch : value.toCharArray()) {
      switch (ch) {
        case '&' -> escaped.append("&amp;");
        case '<' -> escaped.append("&lt;");
        case '>' -> escaped.append("&gt;");
        case '"' -> escaped.append("&quot;");
        case '\'' -> escaped.append("&#39;");
        default -> escaped.append(ch);
      }
    }
    return escaped.toString();
  }

}
