package io.melbetro.platform.server.tomcat.loading;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.catalina.Engine;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.connector.Connector;
import org.apache.coyote.http11.AbstractHttp11Protocol;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * A Tomcat {@link LifecycleListener} registered on a non-SSL HTTP connector,
 * that serves a loading page on the connector port while the platform starts,
 * and stops it before the connector starts.
 *
 * <p>The connector must be configured with {@code bindOnInit="false"}. The
 * loading page is disabled either on the element itself
 * ({@code enabled="false"}) or globally through the {@code exo.loading.page}
 * system property or the {@code EXO_LOADING_PAGE} environment variable
 * ({@code false}, {@code 0} or {@code no}).</p>
 */
public final class LoadingPageListener implements LifecycleListener {

  private static final long DEFAULT_FAILURE_GRACE_MILLIS = 8000;

  private static final Log LOG = LogFactory.getLog(LoadingPageListener.class);

  private boolean enabled = true;

  private String confDir;

  private LoadingPageServer server;

  private DeploymentTracker tracker;

  private long failureGraceMillis = DEFAULT_FAILURE_GRACE_MILLIS;

  private String logFile;

  private StartupProgress progress;

  private CheckpointTracker logTracker;

  @Override
  public void lifecycleEvent(LifecycleEvent event) {
    String type = event.getType();
    if (Lifecycle.BEFORE_INIT_EVENT.equals(type) && event.getLifecycle() instanceof Connector connector) {
      startFor(connector);
    } else if (Lifecycle.BEFORE_START_EVENT.equals(type)) {
      stop();
    } else if (Lifecycle.BEFORE_STOP_EVENT.equals(type) || Lifecycle.AFTER_DESTROY_EVENT.equals(type)) {
      // The server stops before it was started: report the failure on the
      // loading page for a grace period before stopping it.
      stopAfterFailure();
    }
  }

  /**
   * Enables or disables the loading page from the {@code server.xml} element.
   *
   * @param enabled {@code false} to disable, {@code true} (default) to enable
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Sets the directory holding the loading page configuration files,
   * defaulting to {@code exo.conf.dir/loading}.
   *
   * @param confDir the configuration directory
   */
  public void setConfDir(String confDir) {
    this.confDir = confDir;
  }

  /**
   * Sets the runtime log file tracked for startup checkpoints, defaulting
   * to {@code catalina.base/logs/platform.log}.
   *
   * @param logFile the log file path
   */
  public void setLogFile(String logFile) {
    this.logFile = logFile;
  }

  void setFailureGraceMillis(long failureGraceMillis) {
    this.failureGraceMillis = failureGraceMillis;
  }

  /**
   * Only a plain HTTP/1.1 connector with a positive port gets a loading page; a disabled flag,
   * another protocol, SSL or an unset port returns without binding anything.
   */
  private void startFor(Connector connector) {
    if (!isEnabled()
        || !(connector.getProtocolHandler() instanceof AbstractHttp11Protocol<?> protocol)
        || protocol.isSSLEnabled()) {
      return;
    }
    int port = connector.getPortWithOffset();
    if (port <= 0) {
      return;
    }
    // With bindOnInit false the connector binds its port only when it starts, leaving the port
    // free for the loading server between init and start. If the property is absent or true,
    // nothing is started and a warning is logged.
    Object bindOnInit = connector.getProperty("bindOnInit");
    if (bindOnInit != null && !Boolean.parseBoolean(bindOnInit.toString())) {
      Object address = connector.getProperty("address");
      start(address instanceof InetAddress inetAddress ? inetAddress : null,
            port,
            connector.getService() == null ? null : connector.getService().getContainer());
    } else {
      LOG.warn("Loading page not started on port " + port
          + ": the connector must be configured with bindOnInit=\"false\"");
    }
  }

  synchronized void start(InetAddress address, int port, Engine engine) {
    // Drops any previous instance, so a repeated init replaces the page instead of leaving a
    // second server holding the port.
    stop();
    try {
      LoadingPageContent content = new LoadingPageContent(resolveConfDir());
      StartupProgress startupProgress = new StartupProgress();
      logTracker = new CheckpointTracker(content.getCheckpoints(), resolveLogFile());
      startupProgress.setCheckpoints(content.getCheckpoints(), logTracker);
      LoadingPageServer loadingServer = new LoadingPageServer(address, port, content, startupProgress);
      tracker = new DeploymentTracker(startupProgress);
      tracker.attach(engine);
      // The trackers go into fields before the server starts, so the stop() in the catch block can
      // release them. The server and progress are stored only after a successful start, so a
      // failed start leaves stopAfterFailure with nothing to report.
      logTracker.start();
      loadingServer.start();
      progress = startupProgress;
      server = loadingServer;
      LOG.info("Serving the loading page on port " + port + " until the platform is started");
    } catch (Exception | LinkageError e) {
      LOG.warn("Loading page not started on port " + port, e);
      stop();
    }
  }

  synchronized void stopAfterFailure() {
    if (server == null || progress == null) {
      return;
    }
    progress.fail();
    LOG.warn("The server is stopping before it was started, the loading page reports the failure");
    // The daemon timer does not keep the JVM alive. It cancels itself after its single run, ending
    // its thread.
    Timer closer = new Timer("loading-page-failure", true);
    closer.schedule(new TimerTask() {
      @Override
      public void run() {
        stop();
        closer.cancel();
      }
    }, failureGraceMillis);
  }

  synchronized void stop() {
    if (logTracker != null) {
      logTracker.stop();
      logTracker = null;
    }
    progress = null;
    if (tracker != null) {
      tracker.detach();
      tracker = null;
    }
    if (server != null) {
      server.stop();
      server = null;
      LOG.info("Loading page stopped");
    }
  }

  private boolean isEnabled() {
    // The system property wins over the environment variable. "false" and "no" match in any case,
    // "0" matches exactly, and any other value, such as "off", leaves the page enabled.
    String flag = System.getProperty("exo.loading.page", System.getenv("EXO_LOADING_PAGE"));
    return enabled
        && (flag == null
            || (!flag.equalsIgnoreCase("false")
                && !flag.equals("0")
                && !flag.equalsIgnoreCase("no")));
  }

  private Path resolveLogFile() {
    if (logFile != null) {
      return Path.of(logFile);
    }
    String base = System.getProperty("catalina.base");
    return base == null ? null : Path.of(base, "logs", "platform.log");
  }

  private Path resolveConfDir() {
    if (confDir != null) {
      return Path.of(confDir);
    }
    String exoConfDir = System.getProperty("exo.conf.dir");
    return exoConfDir == null ? null : Path.of(exoConfDir, "loading");
  }
}
