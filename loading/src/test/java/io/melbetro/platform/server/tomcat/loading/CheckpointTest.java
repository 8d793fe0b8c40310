/*
 * Checks how Checkpoint.parse reads "id = pattern" lines and how load chooses between the packaged
 * definitions and a file in the configuration directory.
 */
package io.melbetro.platform.server.tomcat.loading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckpointTest {

  @Test
  void parsesTheDefinitions() {
    // Expected: the comment line, the line without "=", the empty id and the id with "!" are
    // dropped. The invalid regex "(" is dropped and the later "broken" is kept. For duplicate ids
    // the first one stays. Only the first "=" splits, so the pattern is "a=b", with the trailing
    // \r removed. Values starting with @ are builtins and have no pattern.
    List<Checkpoint> checkpoints = Checkpoint.parse("""
        # comment = x
        no separator
        = no id
        bad id! = x
        broken = (
        broken = fixed
        first = a=b\r
        first = second
        begin = @start
        end = @deployed
        """);

    assertEquals(List.of("broken", "first", "begin", "end"), checkpoints.stream().map(Checkpoint::id).toList());
    assertEquals("fixed", checkpoints.get(0).pattern().pattern());
    assertEquals("a=b", checkpoints.get(1).pattern().pattern());
    assertEquals("@start", checkpoints.get(2).builtin());
    assertNull(checkpoints.get(3).pattern());
  }

  @Test
  void prefersTheFileOfTheConfigurationDirectory(@TempDir Path dir) throws Exception {
    // An empty directory gives the four packaged ids.
    assertEquals(List.of("start", "container", "services", "deployed"),
                 Checkpoint.load(dir).stream().map(Checkpoint::id).toList());
    Files.writeString(dir.resolve(Checkpoint.CONFIG_FILE), "mine = @start\n");
    // A file named CONFIG_FILE replaces the defaults instead of adding to them.
    assertEquals(List.of("mine"), Checkpoint.load(dir).stream().map(Checkpoint::id).toList());
  }
}
