package io.melbetro.platform.server.tomcat.loading;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A named milestone of the Melbetro startup sequence, detected by matching a
 * regular expression against the shared application log file, or by a built-in
 * tag ({@code @start}, {@code @deployed}).
 *
 * @param id      stable checkpoint identifier, also used for the UI message
 *                key ({@code loading.checkpoint.<id>}) and as the
 *                {@code data-id} attribute
 * @param pattern regular expression that detects the checkpoint, or
 *                {@code null} for built-in tags ({@code @start},
 *                {@code @deployed})
 * @param builtin built-in tag ({@code @start}, {@code @deployed}), or
 *                {@code null} for a regex checkpoint
 */
public record Checkpoint(String id, Pattern pattern, String builtin) {

  /** Built-in tag {@code @start}. */
  public static final String START = "@start";

  /** Built-in tag {@code @deployed}. */
  public static final String DEPLOYED = "@deployed";

  /** Sidecar file looked up inside the configuration directory. */
  public static final String CONFIG_FILE = "checkpoints.conf";

  /**
   * Ids become a message key suffix and a data-id attribute, so only 1 to 40 letters, digits, '_'
   * or '-' are accepted.
   */
  private static final Pattern VALID_ID = Pattern.compile("[A-Za-z0-9_-]{1,40}");

  /**
   * Largest {@code checkpoints.conf} honoured from the configuration directory,
   * in bytes.
   */
  private static final long MAX_BYTES = 64 * 1024;

  /**
   * Loads the checkpoints, preferring the {@code checkpoints.conf} sidecar
   * located inside the given configuration directory and falling back to the
   * packaged default.
   *
   * @param confDir Melbetro configuration directory, or {@code null}
   * @return the ordered checkpoint list
   */
  public static List<Checkpoint> load(Path confDir) {
    return load(confDir, Checkpoint.class.getClassLoader());
  }

  /**
   * A missing, oversized or unreadable sidecar falls back to the packaged default, and a missing
   * default yields an empty list.
   */
  static List<Checkpoint> load(Path confDir, ClassLoader loader) {
    // Only a regular file within the size limit is honoured
    String fromConfDir = null;
    try {
      Path file = confDir == null ? null : confDir.resolve(CONFIG_FILE);
      // A file over MAX_BYTES is ignored as a whole, never read in part.
      if (file != null && Files.isRegularFile(file) && Files.size(file) <= MAX_BYTES) {
        fromConfDir = Files.readString(file, StandardCharsets.UTF_8);
      }
    } catch (IOException e) {
      fromConfDir = null;
    }
    String text;
    if (fromConfDir != null) {
      text = fromConfDir;
    } else {
      // A missing packaged resource or a read error gives empty text, which parses to no
      // checkpoints.
      try (InputStream in = loader.getResourceAsStream("loading/" + CONFIG_FILE)) {
        text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
      } catch (IOException e) {
        text = "";
      }
    }
    return parse(text);
  }

  /**
   * Parses a checkpoint definition, one {@code id = value} pair per line.
   * Lines starting with {@code #} and malformed lines are ignored. A value is
   * either a regular expression or a built-in tag ({@code @start},
   * {@code @deployed}); invalid entries are skipped as well.
   *
   * @param text checkpoint definition text
   * @return the ordered, valid checkpoint list
   */
  public static List<Checkpoint> parse(String text) {
    List<Checkpoint> checkpoints = new ArrayList<>();
    // \R matches any line break (\n, \r\n, \r), so files with any line ending parse alike.
    for (String line : text.split("\\R")) {
      // A pattern value may itself contain '=' (e.g. a regex quantifier), so
      // split on the first occurrence only.
      int separator = line.indexOf('=');
      String trimmed = line.trim();
      // Lines without '=' or starting with it have no id. Blanks before '=' pass this test but
      // trim to an empty id that VALID_ID rejects.
      if (separator <= 0 || trimmed.startsWith("#")) {
        continue;
      }
      String id = line.substring(0, separator).trim();
      String value = line.substring(separator + 1).trim();
      if (!VALID_ID.matcher(id).matches() || value.isEmpty()) {
        continue;
      }
      // The first accepted definition of an id wins. An earlier line with an uncompilable regex
      // was never added, so a later line with the same id is still taken.
      if (checkpoints.stream().anyMatch(checkpoint -> checkpoint.id().equals(id))) {
        continue;
      }
      addCheckpoint(checkpoints, id, value);
    }
    return checkpoints;
  }

  // Builtin tags carry no pattern; regex checkpoints match the shared
  // application log. An unparseable regex is skipped so one bad line cannot
  // break the whole loading page.
  private static void addCheckpoint(List<Checkpoint> checkpoints, String id, String value) {
    // Tags are compared exactly after trimming, so "@Start" is compiled as a regex.
    if (START.equals(value) || DEPLOYED.equals(value)) {
      checkpoints.add(new Checkpoint(id, null, value));
    } else {
      try {
        checkpoints.add(new Checkpoint(id, Pattern.compile(value), null));
      } catch (PatternSyntaxException ignored) {
        // Skip invalid expressions
      }
    }
  }
}
