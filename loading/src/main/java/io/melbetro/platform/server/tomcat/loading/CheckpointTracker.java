package io.melbetro.platform.server.tomcat.loading;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Pattern;

/**
 * Scans the shared application log file with the checkpoint regular
 * expressions and remembers which checkpoints were already observed, so that
 * the loading page can animate them as they happen. The log is read
 * incrementally (only the bytes appended since the last poll) by a daemon
 * thread.
 */
public final class CheckpointTracker {

  /**
   * 500,000,000 ns = half a second between polls.
   */
  private static final long POLL_NANOS = 500_000_000L;

  /** Maximum number of bytes read per poll, bounds memory on large log bursts. */
  private static final int MAX_CHUNK = 1024 * 1024;

  /**
   * Strips SGR colour sequences such as ESC[1;32m, so coloured console lines match the same
   * patterns as plain ones.
   */
  private static final Pattern ANSI = Pattern.compile("\u001B\\[[0-9;]*m");

  private final List<Checkpoint> checkpoints;

  private final Path logFile;

  /**
   * Concurrent set: the scanner thread adds ids while other threads call isReached.
   */
  private final Set<String> reached = ConcurrentHashMap.newKeySet();

  /**
   * position and pending are only touched inside the synchronized poll.
   */
  private long position;

  private byte[] pending = new byte[0];

  private final AtomicReference<Thread> thread = new AtomicReference<>();

  /**
   * Creates a tracker over the given checkpoints and shared log. The log tail
   * accumulated before this instant is ignored: only lines appended while the
   * loading page is observed may reach checkpoints.
   */
  public CheckpointTracker(List<Checkpoint> checkpoints, Path logFile) {
    this.checkpoints = checkpoints;
    this.logFile = logFile;
    // Starting at the current size skips everything already written to the log.
    this.position = size();
  }

  /**
   * Indicates whether the checkpoint was already observed.
   *
   * @param id checkpoint identifier
   * @return {@code true} when reached
   */
  public boolean isReached(String id) {
    return reached.contains(id);
  }

  /**
   * Starts the background scanning thread. Idempotent.
   */
  public void start() {
    // A Thread is built on every call, but only the call that wins the compareAndSet starts it, so
    // at most one scanner runs.
    Thread scanner = new Thread(this::run, "loading-page-log");
    scanner.setDaemon(true);
    if (thread.compareAndSet(null, scanner)) {
      scanner.start();
    }
  }

  /**
   * Stops the background scanning thread.
   */
  public void stop() {
    // Clearing the reference ends the run loop. unpark cuts the current sleep short, so the thread
    // exits without waiting out POLL_NANOS.
    Thread scanner = thread.getAndSet(null);
    if (scanner != null) {
      LockSupport.unpark(scanner);
    }
  }

  /**
   * Scans the bytes appended to the log since the last poll.
   */
  synchronized void poll() {
    long end = size();
    // A file shorter than the last offset is read again from the start, and the partial line is
    // dropped.
    if (end < position) { // rotated or emptied
      position = 0;
      pending = new byte[0];
    }
    if (end > position) {
      try (RandomAccessFile file = new RandomAccessFile(logFile.toFile(), "r")) {
        // The cast is exact because the length is at most MAX_CHUNK. With 3 MiB appended, three
        // polls read 1 MiB each, 500 ms apart.
        byte[] chunk = new byte[(int) Math.min(end - position, MAX_CHUNK)];
        file.seek(position);
        file.readFully(chunk);
        // The offset moves only after readFully succeeds, so a failed read retries the same bytes.
        position += chunk.length;
        consume(chunk);
      } catch (IOException ignored) {
        // Log file not available yet or removed: retried on the next poll
      }
    }
  }

  /**
   * Scans a single log line, visible for testing.
   */
  void scan(String line) {
    String text = ANSI.matcher(line).replaceAll("");
    for (Checkpoint checkpoint : checkpoints) {
      // Built-in tags have no pattern and are not matched against the log
      if (checkpoint.pattern() != null && !reached.contains(checkpoint.id())
          && checkpoint.pattern().matcher(text).find()) {
        reached.add(checkpoint.id());
      }
    }
  }

  private void consume(byte[] chunk) {
    byte[] data = new byte[pending.length + chunk.length];
    System.arraycopy(pending, 0, data, 0, pending.length);
    System.arraycopy(chunk, 0, data, pending.length, chunk.length);
    int lineStart = 0;
    for (int i = 0; i < data.length; i++) {
      if (data[i] == '\n') {
        // Decoding whole lines avoids splitting multibyte characters at the
        // poll boundaries
        scan(new String(data, lineStart, i - lineStart, StandardCharsets.UTF_8));
        lineStart = i + 1;
      }
    }
    // Bytes after the last '\n' wait for the next chunk. A final line with no newline is never
    // scanned until one arrives.
    pending = Arrays.copyOfRange(data, lineStart, data.length);
  }

  private void run() {
    // The loop ends once stop() clears the reference or a later start() stores another thread.
    while (thread.get() == Thread.currentThread()) {
      poll();
      LockSupport.parkNanos(POLL_NANOS);
    }
  }

  private long size() {
    // A null or missing log file reads as size 0.
    return logFile != null && logFile.toFile().isFile() ? logFile.toFile().length() : 0;
  }
}
