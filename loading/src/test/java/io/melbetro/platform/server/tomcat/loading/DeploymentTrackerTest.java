/*
 * Covers two things: how countExpected counts the webapps to come from the app base and the config
 * base, and how StartupProgress moves through its phases and writes its JSON as applications are
 * seen, started and failed.
 */
package io.melbetro.platform.server.tomcat.loading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.Host;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeploymentTrackerTest {

  @Test
  void countsTheWebappsOfTheAppBaseAndTheConfigBase(@TempDir Path dir) throws Exception {
    Path apps = Files.createDirectories(dir.resolve("webapps"));
    Path config = Files.createDirectories(dir.resolve("conf"));
    // Expected count of 3. The WEB-INF and META-INF directories and notes.txt are ignored. The app
    // directory, app.war and app.xml count once as "app". other.war and extra.xml count, and
    // other.properties does not.
    for (String name : new String[] { "app", "WEB-INF", "META-INF" }) {
      Files.createDirectory(apps.resolve(name));
    }
    for (String name : new String[] { "app.war", "other.war", "notes.txt" }) {
      Files.createFile(apps.resolve(name));
    }
    for (String name : new String[] { "app.xml", "extra.xml", "other.properties" }) {
      Files.createFile(config.resolve(name));
    }
    // getAppBaseFile answers the webapps directory; every other method, the config base getter
    // among them, answers conf.
    Host host = (Host) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[] { Host.class },
        (proxy, method, args) -> new File(("getAppBaseFile".equals(method.getName()) ? apps : config).toString()));

    assertEquals(3, DeploymentTracker.countExpected(host), "app, other and extra");
  }

  @Test
  void reportsThePhasesOfTheStartup() {
    StartupProgress progress = new StartupProgress();
    progress.setCheckpoints(Checkpoint.parse("start = @start\ndeployed = @deployed"), null);
    progress.setTotal(2);
    // Before any application is seen, the phase is "starting".
    assertEquals("starting", progress.getPhase());
    progress.applicationSeen();
    progress.applicationStarted();
    // With one of two started, the phase is "deploying" and only "start" is reached. The elapsed
    // field echoes the argument, here 5.
    assertEquals("{\"elapsed\":5,\"phase\":\"deploying\",\"deployed\":1,\"failed\":0,\"total\":2,\"checkpoints\":[\"start\"]}",
                 progress.toJson(5));
    progress.applicationSeen();
    progress.applicationFailed();
    // Once both applications are seen, one of them failed, the phase moves to "services"; the last
    // JSON lists "deployed" as reached too.
    assertEquals("services", progress.getPhase());
    // fail() turns the phase to "failed" and leaves the counts as they were.
    progress.fail();
    assertTrue(progress.toJson(0).endsWith("\"phase\":\"failed\",\"deployed\":1,\"failed\":1,\"total\":2,\"checkpoints\":[\"start\",\"deployed\"]}"));
  }
}
