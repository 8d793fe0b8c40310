package io.melbetro.platform.server.tomcat.loading;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Tracks observable startup progress for the loading page: the phase,
 * deployed and failed webapp counts out of the expected total, the reached
 * checkpoints, and a {@code stopping} flag set when the server stops before
 * it was started.
 *
 * <p>Phases:</p>
 * <ol>
 * <li>{@code starting}: no webapp seen yet</li>
 * <li>{@code deploying}: some webapp seen, not every expected webapp started
 * or failed</li>
 * <li>{@code services}: every expected webapp started or failed</li>
 * <li>{@code failed}: the server is stopping before it was started</li>
 * </ol>
 *
 * <p>A failed webapp counts toward completion only.</p>
 */
public final class StartupProgress {

  public static final String PHASE_STARTING = "starting";

  public static final String PHASE_DEPLOYING = "deploying";

  public static final String PHASE_SERVICES = "services";

  public static final String PHASE_FAILED = "failed";

  /** Expected webapp count, zero while unknown. */
  private volatile int total;

  private final AtomicInteger seen = new AtomicInteger();

  private final AtomicInteger started = new AtomicInteger();

  private final AtomicInteger failed = new AtomicInteger();

  private volatile boolean stopping;

  /**
   * Both references start out empty, so toJson works before setCheckpoints is called.
   */
  private final AtomicReference<List<Checkpoint>> checkpoints = new AtomicReference<>(List.of());

  private final AtomicReference<CheckpointTracker> logTracker = new AtomicReference<>();

  /**
   * Sets the expected number of webapps, enabling the services phase.
   *
   * @param total the number of webapps expected to deploy
   */
  public void setTotal(int total) {
    // A negative total clamps to zero, meaning unknown, which keeps the services phase
    // unreachable.
    this.total = Math.max(0, total);
  }

  /**
   * Installs the checkpoint definitions and the log tracker reporting the
   * reached ones.
   *
   * @param checkpoints the checkpoint definitions
   * @param logTracker the tracker reporting the reached log checkpoints
   */
  public void setCheckpoints(List<Checkpoint> checkpoints, CheckpointTracker logTracker) {
    this.checkpoints.set(checkpoints);
    this.logTracker.set(logTracker);
  }

  /** Marks the server as stopping before it was started, for the page to show it. */
  public void fail() {
    stopping = true;
  }

  /** Reports a webapp whose startup was initiated. */
  public void applicationSeen() {
    seen.incrementAndGet();
  }

  /** Reports a webapp that started successfully. */
  public void applicationStarted() {
    started.incrementAndGet();
  }

  /** Reports a webapp that failed to start, counting toward completion only. */
  public void applicationFailed() {
    failed.incrementAndGet();
  }

  /** Returns the current startup phase. */
  public String getPhase() {
    // A stopping server reports failed whatever the deployment counts are.
    return stopping ? PHASE_FAILED : deploymentPhase();
  }

  private String deploymentPhase() {
    // Failed webapps count as processed, so one failure does not hold the page in deploying. For
    // example, a total of 3 with 2 started and 1 failed gives services.
    int processed = started.get() + failed.get();
    // Until the first webapp is seen the phase stays starting, even when a total is already set.
    if (seen.get() == 0) {
      return PHASE_STARTING;
    } else if (total > 0 && processed >= total) {
      return PHASE_SERVICES;
    } else {
      return PHASE_DEPLOYING;
    }
  }

  /**
   * Serializes the progress as JSON.
   *
   * @param elapsedMillis the elapsed time to report
   * @return the JSON representation of this progress
   */
  public String toJson(long elapsedMillis) {
    return "{\"elapsed\":" + elapsedMillis
        + ",\"phase\":\"" + getPhase()
        + "\",\"deployed\":" + started.get()
        + ",\"failed\":" + failed.get()
        + ",\"total\":" + total
        + ",\"checkpoints\":[" + reachedCheckpoints() + "]}";
  }

  private String reachedCheckpoints() {
    StringBuilder ids = new StringBuilder();
    // This uses deploymentPhase rather than getPhase, so @deployed stays reached after fail()
    // switches the phase to failed.
    boolean deployed = PHASE_SERVICES.equals(deploymentPhase());
    CheckpointTracker tracker = logTracker.get();
    for (Checkpoint checkpoint : checkpoints.get()) {
      // @start is always reached. Other checkpoints count as reached only through their builtin
      // rule or the log tracker.
      boolean reached = Checkpoint.START.equals(checkpoint.builtin())
          || (Checkpoint.DEPLOYED.equals(checkpoint.builtin()) && deployed)
          || (tracker != null && tracker.isReached(checkpoint.id()));
      if (reached) {
        // A comma goes before every id except the first, giving for example "a","b".
        ids.append(ids.isEmpty() ? "" : ",").append('"').append(checkpoint.id()).append('"');
      }
    }
    return ids.toString();
  }
}
