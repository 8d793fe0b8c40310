package io.melbetro.platform.server.tomcat.healthcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.DataSourceFactory;
import org.apache.tomcat.jdbc.pool.PoolConfiguration;
import org.junit.jupiter.api.Test;

/**
 * Pins down {@link DatabaseCheck}: a pool whose connections have all been in
 * use for longer than its maximum wait is reported without joining its queue,
 * and a pool with a free connection is asked for one.
 */
class DatabaseCheckTest {

  private static final int MAX_ACTIVE = 20;

  private static final int MAX_WAIT = 10000; // ms

  @Test
  void aPoolSaturatedForLessThanMaxWaitIsBusyNotDownAndIsNotAsked() {
    Pool loaded = new Pool(MAX_ACTIVE);

    // The second argument is a time in nanoseconds. 9999 * 1_000_000 is 9.999 s after the first
    // full reading, just under MAX_WAIT.
    assertNull(DatabaseCheck.check(loaded, 0));
    assertNull(DatabaseCheck.check(loaded, 9999 * 1_000_000L));
    // A full pool must never be asked for a connection, or the check would wait in its queue.
    assertEquals(0, loaded.borrows.get(), "no waiter joins the queue of a saturated pool");
  }

  @Test
  void aPoolThatStaysSaturatedForMaxWaitIsReportedAndStillNotAsked() {
    Pool stuck = new Pool(MAX_ACTIVE);

    assertNull(DatabaseCheck.check(stuck, 0));
    // 10_000 ms after the first full reading equals MAX_WAIT, so it is reported. The "10 s" in the
    // message comes from MAX_WAIT.
    assertEquals("has had every connection in use for over 10 s", DatabaseCheck.check(stuck, 10_000 * 1_000_000L));
    assertEquals("has had every connection in use for over 10 s", DatabaseCheck.check(stuck, 60_000 * 1_000_000L));
    assertEquals(0, stuck.borrows.get());
  }

  @Test
  void aPoolSeenFullTwiceWhileItsConnectionsWentBackAndForthIsNotReported() {
    Pool pool = new Pool(MAX_ACTIVE);

    // Seen full: the count starts.
    assertNull(DatabaseCheck.check(pool, 0));

    // Connections went back since the last reading: the count starts again at
    // the next one.
    pool.returned = 2 * (long) MAX_ACTIVE;

    // The count restarts here at 10 s. It can therefore only be reported from 20 s on, and 19 s is
    // just 9 s later.
    assertNull(DatabaseCheck.check(pool, 10_000 * 1_000_000L));

    // Nothing went back for the maximum wait since then.
    assertNull(DatabaseCheck.check(pool, 19_000 * 1_000_000L));
    assertEquals(
        "has had every connection in use for over 10 s", DatabaseCheck.check(pool, 20_000 * 1_000_000L));

    // Any change of the returned count starts the count again.
    pool.returned = 0;
    // A returned count that goes down is a change too.
    assertNull(DatabaseCheck.check(pool, 21_000 * 1_000_000L));
  }

  @Test
  void aPoolThatFreesAConnectionStartsItsCountAgain() {
    Pool pool = new Pool(MAX_ACTIVE);

    assertNull(DatabaseCheck.check(pool, 0));

    // A free connection ends the count: the pool is asked and found down.
    pool.active = MAX_ACTIVE - 1;
    // At 8 s the pool has a free connection, so it is asked, and the failing borrow is reported.
    assertEquals("is unreachable", DatabaseCheck.check(pool, 8_000 * 1_000_000L));

    // The pool is full again: the counter starts all over again.
    pool.active = MAX_ACTIVE;
    // The count restarts at 9 s. 11 s is only 2 s in, and 19 s is exactly MAX_WAIT later.
    assertNull(DatabaseCheck.check(pool, 9_000 * 1_000_000L));
    assertNull(DatabaseCheck.check(pool, 11_000 * 1_000_000L));
    assertEquals(
        "has had every connection in use for over 10 s", DatabaseCheck.check(pool, 19_000 * 1_000_000L));
  }

  @Test
  void aPoolWithFreeConnectionsIsAskedAndADownDatabaseIsReported() {
    Pool down = new Pool(MAX_ACTIVE - 1);

    // The check without a time borrows once from a pool with a free connection.
    assertEquals("is unreachable", DatabaseCheck.check(down));
    assertEquals(1, down.borrows.get());
  }

  @Test
  void theServerTemplateDeclaresTheAbandonAttributesTomcatJdbcReads() throws IOException {
    // tomcat-jdbc ignores the DBCP2 names of the abandon attributes.
    Path template = Path.of("..", "..", "packaging", "plf-tomcat-resources", "src", "main", "resources", "conf",
        "server.template.xml");
    // The path is relative to the working directory. The test is skipped rather than failed when
    // the template is absent.
    assumeTrue(Files.exists(template), "the packaging module is not checked out");
    String xml = Files.readString(template);

    assertEquals(0, count(xml, "removeAbandonedOnBorrow"));
    assertEquals(0, count(xml, "removeAbandonedOnMaintenance"));
    // The two attributes must appear together in this order and spacing, so reordering them in the
    // template breaks the count.
    assertEquals(3, count(xml, "removeAbandoned=\"true\" removeAbandonedTimeout=\"300\""), "the three pools");
    // Only abandon while the pool is full.
    assertEquals(3, count(xml, "abandonWhenPercentageFull=\"100\""), "abandon only while the pool is full");

    // tomcat-jdbc reads the declared names and ignores the DBCP2 one.
    Properties declared = new Properties();
    declared.setProperty("removeAbandoned", "true");
    declared.setProperty("removeAbandonedTimeout", "300");
    declared.setProperty("abandonWhenPercentageFull", "100");
    PoolConfiguration pool = DataSourceFactory.parsePoolProperties(declared);
    assertTrue(pool.isRemoveAbandoned());
    assertEquals(300, pool.getRemoveAbandonedTimeout());
    assertEquals(100, pool.getAbandonWhenPercentageFull());
    Properties dbcp2 = new Properties();
    dbcp2.setProperty("removeAbandonedOnBorrow", "true");
    // The unknown name leaves removeAbandoned at false.
    assertFalse(DataSourceFactory.parsePoolProperties(dbcp2).isRemoveAbandoned());
  }

  private static int count(String text, String part) {
    // The limit -1 keeps trailing empty pieces, so a match at the very end also counts. For
    // example, "axbx" split on "x" gives 3 pieces, which is 2 matches.
    return text.split(Pattern.quote(part), -1).length - 1;
  }

  /**
   * This pool reports fixed MAX_ACTIVE and MAX_WAIT and settable active and returned counts, and
   * every borrow fails.
   */
  private static class Pool extends DataSource {

    private int active;

    private long returned;

    private final AtomicInteger borrows = new AtomicInteger();

    Pool(int active) {
      this.active = active;
    }

    @Override
    public int getActive() {
      return active;
    }

    @Override
    public long getReturnedCount() {
      return returned;
    }

    @Override
    public int getMaxActive() {
      return MAX_ACTIVE;
    }

    @Override
    public int getMaxWait() {
      return MAX_WAIT;
    }

    @Override
    public Connection getConnection() throws SQLException {
      borrows.incrementAndGet();
      // Every borrow is counted and fails as with a database that is down.
      throw new SQLException("down");
    }

  }

}
