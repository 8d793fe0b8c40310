/*
 * Stand-in for the platform's portal container, deployed by run/start.sh as the webapp "portal".
 * When the webapp starts it registers the MBean exo:container=portal,name=portal with a Started
 * attribute, writes the platform's startup lines to ${catalina.base}/logs/platform.log, takes
 * portal.start.seconds seconds (20 by default) as the platform's start does, then reports Started.
 * The MBean is unregistered when the webapp stops.
 */
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.annotation.WebListener;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

import javax.management.ObjectName;
import javax.management.StandardMBean;

@WebListener
public class PortalContainer implements ServletContextListener {

  public interface StateMBean {
    boolean isStarted();
  }

  private volatile boolean started;

  private ObjectName name;

  @Override
  public void contextInitialized(ServletContextEvent event) {
    try {
      name = new ObjectName("exo:container=portal,name=portal");
      ManagementFactory.getPlatformMBeanServer()
                       .registerMBean(new StandardMBean((StateMBean) () -> started, StateMBean.class), name);
      log("Starting the portal container 'portal'");
      Thread.sleep(Long.getLong("portal.start.seconds", 20) * 1000);
      started = true;
      log("Portal container 'portal' is started");
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (Exception e) {
      throw new IllegalStateException("The portal container stand-in could not start", e);
    }
  }

  @Override
  public void contextDestroyed(ServletContextEvent event) {
    try {
      ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
    } catch (Exception e) {
      event.getServletContext().log("The portal container MBean was not registered", e);
    }
  }

  private static void log(String line) throws IOException {
    Path file = Path.of(System.getProperty("catalina.base"), "logs", "platform.log");
    Files.writeString(file, LocalDateTime.now() + " INFO  [portal] " + line + System.lineSeparator(),
                      StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
  }
}
