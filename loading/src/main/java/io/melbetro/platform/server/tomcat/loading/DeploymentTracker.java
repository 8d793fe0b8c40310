package io.melbetro.platform.server.tomcat.loading;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.catalina.Container;
import org.apache.catalina.ContainerEvent;
import org.apache.catalina.ContainerListener;
import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.LifecycleState;

/**
 * Tracks how many web applications Tomcat deploys at startup and how many
 * finished either starting or failing, feeding the {@link StartupProgress}
 * displayed by the loading page.
 *
 * <p>
 * The expected count comes from the filesystem, not the live Host registry.
 *
 * <p>
 * Deployment failures count as settled too rather than hanging the progress
 * bar.
 *
 * @see StartupProgress
 */
public final class DeploymentTracker {

  private final StartupProgress progress;

  private final Set<Host> hosts = ConcurrentHashMap.newKeySet();

  /**
   * FALSE means not settled yet, TRUE means settled. replace(FALSE, TRUE) lets only the first
   * settling event update the progress.
   */
  private final ConcurrentHashMap<Context, Boolean> contexts = new ConcurrentHashMap<>();

  private final ContainerListener hostListener = this::hostEvent;

  private final LifecycleListener contextListener = this::contextEvent;

  private final LifecycleListener hostLifecycleListener = this::hostLifecycleEvent;

  /**
   * Creates a tracker feeding the given progress.
   *
   * @param progress progress to update
   */
  public DeploymentTracker(StartupProgress progress) {
    this.progress = progress;
  }

  /**
   * Registers itself to the catalina {@link Engine}. The expected contexts are
   * counted from both the app base and the config base directories
   * ({@link Host#getAppBaseFile()}/{@link Host#getConfigBaseFile()}) of each
   * Host.
   *
   * @param engine Tomcat engine, may be {@code null} (another container)
   */
  public void attach(Engine engine) {
    if (engine == null) {
      return;
    }
    // The total comes from the filesystem, counted once at attach time.
    int total = 0;
    for (Container container : engine.findChildren()) {
      if (container instanceof Host host) {
        total += countExpected(host);
        host.addContainerListener(hostListener);
        host.addLifecycleListener(hostLifecycleListener);
        hosts.add(host);
      }
    }
    // Hosts that are not Host instances add nothing to the total.
    progress.setTotal(total);
  }

  /**
   * Unregisters itself from the Host and contexts.
   */
  public void detach() {
    hosts.forEach(host -> {
      host.removeContainerListener(hostListener);
      host.removeLifecycleListener(hostLifecycleListener);
    });
    hosts.clear();
    contexts.keySet().forEach(context -> context.removeLifecycleListener(contextListener));
    contexts.clear();
  }

  /**
   * Names merge across both directories. For example, app/, app.war and other.war in the app base
   * plus app.xml and extra.xml in the config base give {app, other, extra}, so 3.
   */
  static int countExpected(Host host) {
    Set<String> names = new HashSet<>();
    collect(directoryOf(host::getAppBaseFile), names, true);
    // Context descriptors are merged by name with the app base entries
    collect(directoryOf(host::getConfigBaseFile), names, false);
    return names.size();
  }

  /**
   * A Host that throws while resolving a directory is treated as having none.
   */
  private static File directoryOf(Supplier<File> directory) {
    try {
      return directory.get();
    } catch (RuntimeException e) {
      return null;
    }
  }

  private static void collect(File directory, Set<String> names, boolean appBase) {
    // listFiles returns null for a non-directory or on an I/O error, so nothing is counted.
    File[] files = directory == null ? null : directory.listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      String name = file.getName();
      // Directories are checked first, so a directory named "x.war" counts as "x.war", not "x".
      if (appBase && file.isDirectory()) {
        // WEB-INF and META-INF are not counted as applications
        if ("META-INF".equalsIgnoreCase(name) || "WEB-INF".equalsIgnoreCase(name)) {
          continue;
        }
        names.add(name);
      } else if (appBase && name.toLowerCase().endsWith(".war")) {
        names.add(name.substring(0, name.length() - ".war".length()));
      } else if (!appBase && name.toLowerCase().endsWith(".xml")) {
        names.add(name.substring(0, name.length() - ".xml".length()));
      }
    }
  }

  // Contexts introduced after attach() (e.g. by a deployer) are counted too
  private void hostEvent(ContainerEvent event) {
    // putIfAbsent keeps a context that is added again from being counted twice.
    if (Container.ADD_CHILD_EVENT.equals(event.getType()) && event.getData() instanceof Context context
        && contexts.putIfAbsent(context, Boolean.FALSE) == null) {
      context.addLifecycleListener(contextListener);
      progress.applicationSeen();
    }
  }

  // Contexts still unsettled once their Host started are settled from their
  // current state
  private void hostLifecycleEvent(LifecycleEvent event) {
    if (Lifecycle.AFTER_START_EVENT.equals(event.getType()) && event.getLifecycle() instanceof Host host) {
      contexts.forEach((context, settled) -> {
        // Only contexts of the Host that just started are settled here.
        if (Boolean.FALSE.equals(settled) && context.getParent() == host) {
          settle(context);
        }
      });
    }
  }

  private void settle(Context context) {
    // A context that is neither STARTED nor FAILED stays unsettled.
    LifecycleState state = context.getState();
    if (LifecycleState.FAILED.equals(state) && contexts.replace(context, Boolean.FALSE, Boolean.TRUE)) {
      progress.applicationFailed();
    } else if (LifecycleState.STARTED.equals(state) && contexts.replace(context, Boolean.FALSE, Boolean.TRUE)) {
      progress.applicationStarted();
    }
  }

  private void contextEvent(LifecycleEvent event) {
    if (event.getLifecycle() instanceof Context context) {
      String type = event.getType();
      if (Lifecycle.AFTER_START_EVENT.equals(type) && contexts.replace(context, Boolean.FALSE, Boolean.TRUE)) {
        progress.applicationStarted();
      } else if (Lifecycle.BEFORE_STOP_EVENT.equals(type) && contexts.replace(context, Boolean.FALSE, Boolean.TRUE)) {
        progress.applicationFailed();
      }
    }
  }
}
