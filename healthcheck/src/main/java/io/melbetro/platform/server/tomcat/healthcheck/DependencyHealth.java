/*
 * Checks the database and search dependencies on a small daemon thread pool and caches the
 * resulting list of problems for the configured number of seconds. The valve calls problems, which
 * is synchronized: within the cache window it returns the previous immutable list, otherwise it
 * runs check. check builds one labelled task per data source plus one for the search server,
 * submits them all, then waits on each future against a single shared deadline. An empty list
 * means every enabled dependency answered in time. close must be called on stop to interrupt the
 * checks still running.
 */
package io.melbetro.platform.server.tomcat.healthcheck;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.catalina.Server;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Checks the dependencies of the server, the database and the search server, against a cached
 * verdict of the full list of problems found, so polling the endpoint does not overwhelm them
 */
final class DependencyHealth {

  static final String DATABASE = "database";

  static final String SEARCH = "search";

  private static final Log LOG = LogFactory.getLog(DependencyHealth.class);

  private static final int TIMEOUT_SECONDS = 3;

  private static final int MAX_THREADS = 16;

  private static final long KEEP_ALIVE_SECONDS = 30;

  private static final String THREAD_NAME = "exo-healthcheck-";

  private final boolean checkDatabase;

  private final boolean checkSearch;

  private final long cacheNanos;

  private final int timeoutSeconds;

  private final ExecutorService executor;

  private List<String> last = List.of();

  private long checkedAt;

  /**
   * Needed because nanoTime has an arbitrary origin, so a checkedAt of zero could fall inside the
   * cache window before any check has run.
   */
  private boolean checked;

  DependencyHealth(Set<String> kinds, int cacheSeconds) {
    this(kinds, cacheSeconds, TIMEOUT_SECONDS, MAX_THREADS);
  }

  DependencyHealth(Set<String> kinds, int cacheSeconds, int timeout, int maxThreads) {
    this.checkDatabase = kinds.contains(DATABASE);
    this.checkSearch = kinds.contains(SEARCH);
    this.cacheNanos = TimeUnit.SECONDS.toNanos(cacheSeconds);
    this.timeoutSeconds = timeout;
    AtomicInteger count = new AtomicInteger();
    // With no core threads and a SynchronousQueue nothing is queued: each submit takes an idle
    // thread or starts a new one up to maxThreads, otherwise it is rejected. Idle threads end
    // after thirty seconds.
    this.executor = new ThreadPoolExecutor(0, maxThreads, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new SynchronousQueue<>(), task -> {
      Thread thread = new Thread(task, THREAD_NAME + count.incrementAndGet());
      thread.setDaemon(true); // a thread stuck on a hanging dependency must not block the shutdown
      return thread;
    });
  }

  static Set<String> parse(String value) {
    // A null value or "true" enables both checks. Otherwise the comma list is read: "database,
    // foo" gives {database} and logs foo as unknown, while "false", "none", "0" and "no" give an
    // empty set, which disables the dependency checks.
    String text = value == null ? "true" : value.trim().toLowerCase(Locale.ROOT);
    if (text.isEmpty() || "true".equals(text)) {
      return Set.of(DATABASE, SEARCH);
    }
    Set<String> kinds = new HashSet<>();
    for (String item : text.split(",")) {
      String name = item.trim();
      if (DATABASE.equals(name) || SEARCH.equals(name)) {
        kinds.add(name);
      } else if (!List.of("false", "none", "0", "no").contains(name)) {
        LOG.error("Unknown health check dependency '" + name + "', expected " + DATABASE + " or " + SEARCH);
      }
    }
    return kinds;
  }

  boolean isEnabled() {
    return checkDatabase || checkSearch;
  }

  synchronized List<String> problems(Server server) {
    long now = System.nanoTime();
    if (checked && now - checkedAt < cacheNanos) {
      return last;
    }
    last = check(server);
    // The window starts when the check ends, so a slow check still leaves the full cache time
    // before the next one.
    checkedAt = System.nanoTime();
    checked = true;
    return last;
  }

  int threads() {
    return ((ThreadPoolExecutor) executor).getPoolSize();
  }

  void close() {
    executor.shutdownNow();
  }

  private List<String> check(Server server) {
    List<String> problems = new ArrayList<>();
    Map<String, Callable<String>> tasks = new LinkedHashMap<>();
    if (checkDatabase) {
      try {
        // Data sources come sorted by name, and the LinkedHashMap keeps that order, then search,
        // so problems are reported in a stable order.
        for (Map.Entry<String, DataSource> source : DatabaseCheck.sources(server).entrySet()) {
          tasks.put(DATABASE + " '" + source.getKey() + "'", () -> DatabaseCheck.check(source.getValue()));
        }
      } catch (NamingException e) {
        LOG.warn("The data sources of the server can not be read: " + e.getMessage());
        problems.add("database resources can not be read");
      }
    }
    if (checkSearch) {
      tasks.put("search server", () -> SearchCheck.check(timeoutSeconds));
    }
    Map<String, Future<String>> futures = new LinkedHashMap<>();
    tasks.forEach((label, task) -> {
      try {
        futures.put(label, executor.submit(task));
      } catch (RejectedExecutionException e) {
        // Threads whose checks still hang stay busy until they end, so once maxThreads of them are
        // stuck, new checks are refused here instead of piling up.
        problems.add(label + " is still not answering"); // the limit of threads is reached, something is hanging
      }
    });
    // One deadline for all futures caps the total wait at about timeoutSeconds, however many tasks
    // there are.
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds);
    futures.forEach((label, future) -> {
      String reason = await(label, future, deadline);
      if (reason != null) {
        problems.add(label + " " + reason);
      }
    });
    // The list is immutable because it is cached and returned to concurrent callers.
    return List.copyOf(problems);
  }

  private String await(String label, Future<String> future, long deadline) {
    try {
      // Once the deadline has passed, the wait is kept at one nanosecond, so the remaining futures
      // are only polled.
      return future.get(Math.max(1, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
    } catch (TimeoutException e) {
      // Interrupts the worker so it can stop waiting on the dependency.
      future.cancel(true);
      return "did not answer within " + timeoutSeconds + " s";
    } catch (InterruptedException | ExecutionException e) {
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      LOG.warn("The check of the " + label + " did not complete: " + e.getClass().getSimpleName());
      return "can not be checked";
    }
  }

}
