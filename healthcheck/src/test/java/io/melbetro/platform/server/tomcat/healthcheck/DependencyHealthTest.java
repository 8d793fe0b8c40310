/*
 * Drives DependencyHealth with a proxy Tomcat Server whose every method returns a given naming
 * Context. That context only lists bindings: data sources built per Mode, plus plain values. Each
 * data-source proxy counts its calls in the shared calls counter, and the HANG and STUCK modes
 * block on the shared release latch. stop() opens that latch after every test so blocked workers
 * can end before close(). The constructor takes the dependency names and the cache seconds, and
 * two tests also pass the timeout seconds and the thread limit. problems() returns the list of
 * messages.
 */
package io.melbetro.platform.server.tomcat.healthcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.catalina.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Pins down which dependencies are checked and the failure-mode invariants of
 * {@link DependencyHealth}: nothing checked unless configured, no failure
 * without data sources to check, ignoring resources of other kinds, a hanging
 * data source not hanging the answer, a stuck check not piling up threads, and
 * keeping the result for the cache duration.
 */
class DependencyHealthTest {

  /**
   * Counts every method call on any data-source proxy, so a test can tell whether a check really
   * ran or a cached result was reused.
   */
  private final AtomicInteger calls = new AtomicInteger();

  /**
   * A single-count latch: once counted down, every await returns at once, so it frees all HANG and
   * STUCK workers together.
   */
  private final CountDownLatch release = new CountDownLatch(1);

  private DependencyHealth health;

  @AfterEach
  void stop() {
    // This must come before close() because STUCK ignores interrupts, so only the open latch lets
    // its worker finish.
    release.countDown();
    if (health != null) {
      health.close();
    }
    // Clears an interrupt flag the test thread may still carry, so it cannot leak into the next
    // test.
    Thread.interrupted();
    // The search check reads this property, and clearing it keeps one test's setting from reaching
    // the others.
    System.clearProperty("exo.es.search.server.url");
  }

  @Test
  void readsWhichDependenciesToCheck() {
    // An empty or true value checks every dependency.
    Set<String> all = Set.of("database", "search");
    // The value is trimmed and compared without case, so null, empty, padded and upper-case true
    // all select every dependency.
    for (String value : new String[] { null, "", " true ", "TRUE" }) {
      assertEquals(all, DependencyHealth.parse(value), String.valueOf(value));
    }
    assertEquals(Set.of("database"), DependencyHealth.parse("database"));
    // Names are trimmed and case-folded, and their order does not matter.
    assertEquals(all, DependencyHealth.parse(" Search , database "));
    // These values check nothing.
    for (String value : new String[] { "false", "none", "0", "no", "NO" }) {
      assertEquals(Set.of(), DependencyHealth.parse(value), value);
    }
    // An unknown name is ignored.
    assertEquals(Set.of("search"), DependencyHealth.parse("search,databse"));
  }

  @Test
  void nothingIsCheckedWhenNothingIsConfigured() {
    assertFalse(new DependencyHealth(Set.of(), 0).isEnabled());
    assertTrue(new DependencyHealth(Set.of("search"), 0).isEnabled());
    assertTrue(new DependencyHealth(Set.of("database"), 0).isEnabled());
  }

  @Test
  void aServerWithoutNamingHasNoDataSource() throws Exception {
    health = new DependencyHealth(Set.of("database"), 0);

    // server(null) yields a null naming context, which gives no problems and no sources instead of
    // an error.
    assertEquals(List.of(), health.problems(server(null)));
    assertEquals(Map.of(), DatabaseCheck.sources(server(null)));
  }

  @Test
  void checksEveryDataSourceAndIgnoresTheOtherResources() {
    health = new DependencyHealth(Set.of("database"), 0);
    // The string binding must be skipped: calls ends at 2, one per data source.
    Context naming = naming(Map.of("jpa", dataSource(Mode.VALID), "idm", dataSource(Mode.VALID)),
        Map.of("realm", "a user database"));

    assertEquals(List.of(), health.problems(server(naming)));
    assertEquals(2, calls.get());
  }

  @Test
  void reportsEachDataSourceThatFails() {
    health = new DependencyHealth(Set.of("database"), 0);
    Context naming = naming(Map.of("a_ok", dataSource(Mode.VALID), "b_invalid", dataSource(Mode.INVALID), "c_down",
        dataSource(Mode.DOWN)), Map.of());

    // Map.of has no fixed order, so the problems must come back sorted by name, and a valid source
    // adds no entry.
    assertEquals(List.of("database 'b_invalid' gives an invalid connection", "database 'c_down' is unreachable"),
        health.problems(server(naming)));
  }

  @Test
  void aDataSourceThatHangsDoesNotHangTheAnswer() {
    health = new DependencyHealth(Set.of("database"), 0, 1, 16);
    Context naming = naming(Map.of("slow", dataSource(Mode.HANG), "fast", dataSource(Mode.VALID)), Map.of());

    long start = System.nanoTime();
    List<String> problems = health.problems(server(naming));

    assertEquals(List.of("database 'slow' did not answer within 1 s"), problems);
    // The 4 s bound leaves a margin over the 1 s timeout, while the hang itself only ends in
    // stop().
    assertTrue(System.nanoTime() - start < 4_000_000_000L, "answers after the timeout, not after the hang");
  }

  @Test
  void aCheckThatNeverEndsDoesNotLetThreadsPileUp() {
    // With two threads, a check stuck for good is refused at once once both
    // are taken, and no further thread is started.
    health = new DependencyHealth(Set.of("database"), 0, 1, 2);
    Server server = server(naming(Map.of("stuck", dataSource(Mode.STUCK)), Map.of()));
    List<String> timedOut = List.of("database 'stuck' did not answer within 1 s");

    // Each of the first two calls ties up one of the two threads for good and times out after 1 s.
    // The third finds no free thread and is refused at once with another message.
    assertEquals(timedOut, health.problems(server));
    assertEquals(timedOut, health.problems(server));
    long start = System.nanoTime();
    assertEquals(List.of("database 'stuck' is still not answering"), health.problems(server));
    assertTrue(System.nanoTime() - start < 500_000_000L, "refused at once, not after the timeout");
    assertEquals(2, health.threads());

    assertEquals(List.of("database 'stuck' is still not answering"), health.problems(server));
    assertEquals(2, health.threads());
  }

  @Test
  void aDataSourceThatCanNotBeReadIsAProblem() {
    health = new DependencyHealth(Set.of("database"), 0);
    // Every method, listBindings included, throws NamingException, so one general problem is
    // reported instead of one per name.
    Context failing = (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Context.class },
        (proxy, method, args) -> {
          throw new NamingException("The factory failed");
        });

    assertEquals(List.of("database resources can not be read"), health.problems(server(failing)));
  }

  @Test
  void keepsTheResultForTheCacheDuration() {
    // With a 60 s cache the second call reuses the first result, so the source is asked once.
    health = new DependencyHealth(Set.of("database"), 60);
    Context naming = naming(Map.of("jpa", dataSource(Mode.VALID)), Map.of());
    Server server = server(naming);

    assertEquals(List.of(), health.problems(server));
    assertEquals(List.of(), health.problems(server));
    assertEquals(1, calls.get());

    // Without a cache, every call checks.
    health.close();
    health = new DependencyHealth(Set.of("database"), 0);
    health.problems(server);
    health.problems(server);
    // The first instance asked once, and the uncached instance asks on each of its two calls, so 1
    // + 2 = 3.
    assertEquals(3, calls.get());
  }

  @Test
  void aCallerThatIsInterruptedGivesUp() {
    health = new DependencyHealth(Set.of("database"), 0);
    Context naming = naming(Map.of("slow", dataSource(Mode.HANG)), Map.of());

    // With the flag set beforehand, the caller stops waiting on the HANG source and reports it,
    // and the flag is still set afterwards.
    Thread.currentThread().interrupt();
    assertEquals(List.of("database 'slow' can not be checked"), health.problems(server(naming)));
    assertTrue(Thread.interrupted());
  }

  @Test
  void checksTheSearchServerAndTheDatabasesTogether() {
    // An ftp address is rejected as unsupported, and database problems are listed before the
    // search problem.
    System.setProperty("exo.es.search.server.url", "ftp://127.0.0.1");
    health = new DependencyHealth(Set.of("database", "search"), 0);
    Context naming = naming(Map.of("jpa", dataSource(Mode.DOWN)), Map.of());

    assertEquals(List.of("database 'jpa' is unreachable", "search server has an unsupported address"),
        health.problems(server(naming)));
  }

  private enum Mode {
    /**
     * VALID gives a connection whose isValid is true and INVALID one where it is false. DOWN
     * throws, HANG waits interruptibly, and STUCK waits ignoring interrupts.
     */
    VALID, INVALID, DOWN, HANG, STUCK
  }

  private DataSource dataSource(Mode mode) {
    return (DataSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { DataSource.class },
        (proxy, method, args) -> {
          calls.incrementAndGet();
          if (mode == Mode.DOWN) {
            throw new SQLException("Connection refused");
          }
          if (mode == Mode.HANG) {
            release.await();
          }
          // Ignores interrupts until released.
          if (mode == Mode.STUCK) {
            // The loop swallows each interrupt and waits again, so only the open latch ends it.
            while (release.getCount() > 0) {
              try {
                release.await();
              } catch (InterruptedException ignored) {
              }
            }
          }
          // Only VALID yields a valid connection, so HANG and STUCK give an invalid one once
          // released.
          return connection(mode == Mode.VALID);
        });
  }

  private Connection connection(boolean valid) {
    return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Connection.class },
        (proxy, method, args) -> "isValid".equals(method.getName()) ? valid : null);
  }

  private Server server(Context naming) {
    return (Server) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Server.class },
        (proxy, method, args) -> naming);
  }

  /**
   * A naming context that only lists the given bindings, data sources first.
   */
  private Context naming(Map<String, DataSource> sources, Map<String, String> others) {
    // The bindings are built once, and each listBindings call gets a fresh iterator, so repeated
    // checks see them all again.
    List<Binding> bindings = new ArrayList<>();
    sources.forEach((name, source) -> bindings.add(new Binding(name, source)));
    others.forEach((name, value) -> bindings.add(new Binding(name, value)));
    return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Context.class },
        (proxy, method, args) -> {
          if ("listBindings".equals(method.getName())) {
            return enumeration(bindings);
          }
          // Any other call fails, which shows the check only lists bindings and never looks names
          // up.
          throw new IllegalStateException(method.getName());
        });
  }

  private NamingEnumeration<Binding> enumeration(List<Binding> bindings) {
    Iterator<Binding> iterator = bindings.iterator();
    // Both method pairs read the same iterator, and close does nothing.
    return new NamingEnumeration<Binding>() {
      @Override
      public Binding next() {
        return iterator.next();
      }

      @Override
      public boolean hasMore() {
        return iterator.hasNext();
      }

      @Override
      public void close() {
      }

      @Override
      public boolean hasMoreElements() {
        return iterator.hasNext();
      }

      @Override
      public Binding nextElement() {
        return iterator.next();
      }
    };
  }

}
