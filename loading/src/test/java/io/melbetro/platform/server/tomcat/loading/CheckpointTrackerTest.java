/*
 * CheckpointTracker reads a log from where it ended at construction and matches each complete new
 * line when poll is called.
 */
package io.melbetro.platform.server.tomcat.loading;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckpointTrackerTest {

  @Test
  void reachesTheCheckpointsOfTheLinesAppendedToTheLog(@TempDir Path dir) throws Exception {
    Path log = dir.resolve("platform.log");
    Files.writeString(log, "ready\n");
    CheckpointTracker tracker = new CheckpointTracker(Checkpoint.parse("ready = ready\nboot = boot done\ngreen = ^green$"), log);
    tracker.poll();
    // The line was already in the file before the tracker was built, so it is not matched.
    assertFalse(tracker.isReached("ready"), "a line already in the log");

    // ANSI colour codes surround "green", and ^green$ matches only once they are stripped. "boot"
    // is written without its newline.
    Files.writeString(log, "\u001B[32mgreen\u001B[0m\nboot", StandardOpenOption.APPEND);
    tracker.poll();
    assertTrue(tracker.isReached("green"), "colour codes are stripped");
    assertFalse(tracker.isReached("boot"), "a partial line waits for its newline");
    Files.writeString(log, " done\n", StandardOpenOption.APPEND);
    tracker.poll();
    assertTrue(tracker.isReached("boot"));
  }

  @Test
  void readsARotatedLogFromItsStart(@TempDir Path dir) throws Exception {
    Path log = dir.resolve("platform.log");
    Files.writeString(log, "a longer line written before the rotation\n");
    CheckpointTracker tracker = new CheckpointTracker(Checkpoint.parse("ready = ready"), log);
    // The rewritten file is shorter than the position recorded at construction, and the tracker is
    // expected to read it from the start.
    Files.writeString(log, "ready\n");
    tracker.poll();
    assertTrue(tracker.isReached("ready"));
  }
}
