package io.melbetro.platform.server.tomcat.healthcheck;

import java.sql.Connection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.catalina.Server;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.jdbc.pool.DataSourceProxy;

/**
 * Confirms that a jndi data source can lend a connection to the server. A tomcat pool with every
 * connection in use is not asked for a connection, it is reported only when it stays saturated
 */
final class DatabaseCheck {

  private static final Log LOG = LogFactory.getLog(DatabaseCheck.class);

  private static final int VALIDATION_SECONDS = 2;

  private static final long MIN_SATURATION_MILLIS = 1000;

  private static final long MILLIS_PER_SECOND = 1000;

  /**
   * Weak keys keep a data source that is no longer bound from being held here. The map is
   * synchronized because several checks can run on pool threads at once.
   */
  private static final Map<DataSource, Long> SATURATED_SINCE = Collections.synchronizedMap(new WeakHashMap<>());

  /**
   * This holds the returned count seen when the saturation clock was last restarted.
   */
  private static final Map<DataSource, Long> RETURNED_AT_SIGHTING = Collections.synchronizedMap(new WeakHashMap<>());

  private DatabaseCheck() {}

  /**
   * Every data source bound in the naming context of the server
   *
   * @param  server
   * @return        data sources mapped to their name
   * @throws NamingException
   */
  static Map<String, DataSource> sources(Server server) throws NamingException {
    // A TreeMap keeps the names sorted, so problems are listed in a stable order.
    Map<String, DataSource> sources = new TreeMap<>();
    Context naming = server.getGlobalNamingContext();
    if (naming == null) {
      return sources;
    }
    // Only the bindings directly under the root of the global context are listed, and other
    // objects are skipped.
    NamingEnumeration<Binding> bindings = naming.listBindings("");
    while (bindings.hasMore()) {
      Binding binding = bindings.next();
      if (binding.getObject() instanceof DataSource source) {
        sources.put(binding.getName(), source);
      }
    }
    return sources;
  }

  /**
   * A data source can lend a valid connection. A saturated tomcat pool is not asked for a
   * connection
   *
   * @param  source the data source
   * @return        the problem, null when the data source is fine
   */
  static String check(DataSource source) {
    return check(source, System.nanoTime());
  }

  static String check(DataSource source, long nowNanos) {
    if (source instanceof DataSourceProxy pool) {
      if (pool.getActive() >= pool.getMaxActive()) {
        return saturated(pool, source, nowNanos);
      }
      // a pool that lends again is not saturated anymore
      SATURATED_SINCE.remove(source);
      RETURNED_AT_SIGHTING.remove(source);
    }
    // Try-with-resources hands the connection back to the pool even when validation fails.
    try (Connection connection = source.getConnection()) {
      return connection.isValid(VALIDATION_SECONDS) ? null : "gives an invalid connection";
    } catch (Exception e) {
      // the message of the exception is not traced, it may state where the database lives
      LOG.warn("A data source does not give a connection: " + e.getClass().getSimpleName());
      return "is unreachable";
    }
  }

  /**
   * A pool with every connection in use is reported only when no connection has been returned to
   * it for its maximum wait time, at least a second
   */
  private static String saturated(DataSourceProxy pool, DataSource source, long nowNanos) {
    // Example: a maxWait of 0 or -1 gives a 1000 ms window, and a maxWait of 30000 gives 30 s.
    long maxWaitMillis = Math.max(pool.getMaxWait(), MIN_SATURATION_MILLIS);
    long returned = pool.getReturnedCount();
    Long previous = RETURNED_AT_SIGHTING.get(source);
    // The clock restarts on the first sighting and whenever the returned count moves. A pool that
    // is busy but still circulating connections is therefore never reported.
    if (previous == null || previous.longValue() != returned) {
      // a connection changed hands, the pool is breathing again
      SATURATED_SINCE.put(source, nowNanos);
      RETURNED_AT_SIGHTING.put(source, returned);
    }
    // A concurrent check that found a free connection may have removed it: the clock restarts.
    long since = SATURATED_SINCE.computeIfAbsent(source, key -> nowNanos).longValue();
    long millis = TimeUnit.NANOSECONDS.toMillis(nowNanos - since);
    if (millis >= maxWaitMillis) {
      LOG.warn("A data source has had every connection in use for " + (millis / MILLIS_PER_SECOND) + " s");
      // The window is rounded up to whole seconds, so a maxWait of 1500 ms reads as "over 2 s".
      return "has had every connection in use for over " + (((maxWaitMillis + MILLIS_PER_SECOND - 1) / MILLIS_PER_SECOND)
          + " s");
    }
    LOG.debug("A data source has all its connections in use, it is not asked");
    return null;
  }

}
