/*
 * Reports which web applications of a host are not started and whether the named portal container
 * is registered and started, both read from the platform MBean server. Each call rebuilds the list
 * of problems, and an empty list means the platform is up.
 */
package io.melbetro.platform.server.tomcat.healthcheck;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleState;

/**
 * The state of the applications and the portal container of the platform
 */
final class PlatformHealth {

  private static final String NONE = "none";

  private static final Pattern CONTAINER_NAME = Pattern.compile("[A-Za-z0-9_.-]+");

  private final String portalContainer;

  PlatformHealth(String containerName) {
    String name = containerName.trim();
    // "none" in any case leaves the name empty, which skips the portal container check.
    this.portalContainer = NONE.equalsIgnoreCase(name) ? "" : name;
  }

  List<String> problems(Host host) {
    List<String> problems = new ArrayList<>();
    for (Container child : host.findChildren()) {
      // only the contexts carry an application
      if (child instanceof Context context && context.getState() != LifecycleState.STARTED) { // NOSONAR
        // The root context has an empty name, so it is shown as "/".
        String name = context.getName().isEmpty() ? "/" : context.getName();
        problems.add("webapp '" + name + "' is " + context.getState());
      }
    }
    if (!portalContainer.isEmpty()) {
      checkPortalContainer(problems);
    }
    return problems;
  }

  private void checkPortalContainer(List<String> problems) {
    // The allowed characters exclude commas, equals signs and wildcards, so the name cannot change
    // the ObjectName query built below.
    if (!CONTAINER_NAME.matcher(portalContainer).matches()) {
      problems.add("invalid portal container name");
      return;
    }
    try {
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      // the mbeans of the portal container: exo:container=portal,name=<name>
      Set<ObjectName> names = server
                                    .queryNames(new ObjectName("exo:container=portal,name=" + portalContainer + ",*"), null);
      if (names.isEmpty()) {
        problems.add("portal container '" + portalContainer + "' is not registered");
      } else {
        for (ObjectName name : names) {
          // A Started value that is false, missing or not a boolean counts as not started, and it
          // is reported once.
          if (!Boolean.TRUE.equals(server.getAttribute(name, "Started"))) {
            problems.add("portal container '" + portalContainer + "' is not started");
            return;
          }
        }
      }
    } catch (Exception e) {
      // This covers a missing attribute or any other failure while reading the MBeans.
      problems.add("portal container '" + portalContainer + "' state is unreadable");
    }
  }

}
