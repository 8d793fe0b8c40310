/*
 * Checks the problems that PlatformHealth lists for a Host and for portal container MBeans on the
 * platform MBean server. The Host and its Contexts are dynamic proxies that answer only the few
 * methods the checks call. register is also used by HealthCheckValveTest to make the platform look
 * up.
 */
package io.melbetro.platform.server.tomcat.healthcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.util.List;

import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleState;
import org.junit.jupiter.api.Test;

class PlatformHealthTest {

  public interface StateMBean {
    boolean isStarted();
  }

  /** Registers a portal container MBean of the given name, as the platform does. */
  static ObjectName register(String name, boolean started) throws Exception {
    // The name is spliced in unquoted, so a name with ObjectName syntax of its own changes the
    // resulting name; the last assertion of checksThePortalContainer relies on this.
    ObjectName objectName = new ObjectName("exo:container=portal,name=" + name);
    ManagementFactory.getPlatformMBeanServer()
                     .registerMBean(new StandardMBean((StateMBean) () -> started, StateMBean.class), objectName);
    return objectName;
  }

  @Test
  void namesTheWebappsThatAreNotStarted() {
    Host host = host(context("", LifecycleState.STOPPED), context("/portal", LifecycleState.STARTED),
                     context("/rest", LifecycleState.FAILED));

    // The root context "" is reported as '/' and the started one is left out; for the name " None
    // " the expected list holds no portal container entry.
    assertEquals(List.of("webapp '/' is STOPPED", "webapp '/rest' is FAILED"), new PlatformHealth(" None ").problems(host));
  }

  @Test
  void checksThePortalContainer() throws Exception {
    PlatformHealth health = new PlatformHealth("unit");
    assertEquals(List.of("portal container 'unit' is not registered"), health.problems(host()));
    ObjectName name = register("unit", false);
    assertEquals(List.of("portal container 'unit' is not started"), health.problems(host()));
    ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
    // The same ObjectName is registered again, so the earlier name object can unregister this
    // second registration.
    register("unit", true);
    assertEquals(List.of(), health.problems(host()));
    ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);

    assertEquals(List.of("invalid portal container name"), new PlatformHealth("portal,name=*").problems(host()));
  }

  private static Host host(Container... children) {
    // Every method other than findChildren answers null, so only findChildren may be relied on.
    return (Host) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[] { Host.class },
        (proxy, method, args) -> "findChildren".equals(method.getName()) ? children : null);
  }

  private static Context context(String name, LifecycleState state) {
    // Every method other than getName answers the state, which covers getState.
    return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
        (proxy, method, args) -> "getName".equals(method.getName()) ? name : state);
  }
}
