/*
 * Starts an embedded Tomcat with the valve on its Host pipeline and one servlet that answers "app"
 * for every path, then sends real HTTP requests from 127.0.0.1. One test checks the JSON, the
 * status and the headers before and after a portal container MBean is registered. The other checks
 * a refused method, a request carrying a forwarded address and a path the valve hands on. Both
 * tests share the one Tomcat, which is stopped once after them.
 */
package io.melbetro.platform.server.tomcat.healthcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The valve on the Host of a started Tomcat, asked over HTTP from 127.0.0.1. */
class HealthCheckValveTest {

  private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

  private static Tomcat tomcat;

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    tomcat = new Tomcat();
    tomcat.setBaseDir(dir.toString());
    // Port 0 lets the system pick a free port, which send reads back from the connector for every
    // request.
    tomcat.setPort(0);
    HealthCheckValve valve = new HealthCheckValve();
    // With deep set to "none", the expected bodies below carry no problem other than the portal
    // container one.
    valve.setDeep("none");
    tomcat.getHost().getPipeline().addValve(valve);
    Context app = tomcat.addContext("", dir.toString());
    Tomcat.addServlet(app, "app", new HttpServlet() {
      @Override
      protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.getWriter().write("app");
      }
    });
    app.addServletMappingDecoded("/*", "app");
    tomcat.start();
  }

  @AfterAll
  static void stop() throws Exception {
    tomcat.stop();
    tomcat.destroy();
  }

  @Test
  void answersTheStateOfThePlatform() throws Exception {
    HttpResponse<String> down = send("GET", "/healthcheck", null);
    assertEquals(503, down.statusCode());
    // No portal MBean is registered yet, so the answer is DOWN with 503 and the reason in the
    // problems array.
    assertEquals("{\"status\":\"DOWN\",\"problems\":[\"portal container 'portal' is not registered\"]}", down.body());

    var name = PlatformHealthTest.register("portal", true);
    try {
      HttpResponse<String> up = send("GET", "/healthcheck", null);
      assertEquals(200, up.statusCode());
      assertEquals("{\"status\":\"UP\"}", up.body());
      assertEquals("no-store", up.headers().firstValue("Cache-Control").orElse(null));
      HttpResponse<String> head = send("HEAD", "/healthcheck", null);
      assertEquals(200, head.statusCode());
      // 15 is the byte length of {"status":"UP"}, so HEAD reports the length of the GET body while
      // sending an empty body.
      assertEquals("15", head.headers().firstValue("Content-Length").orElse(null));
      assertEquals("", head.body());
    } finally {
      // Unregistering in finally keeps a failed assertion from leaving the MBean behind, so later
      // requests see the container as absent again.
      ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
    }
  }

  @Test
  void refusesOtherMethodsAndProxiedCallersAndPassesOtherPaths() throws Exception {
    HttpResponse<String> post = send("POST", "/healthcheck", null);
    assertEquals(405, post.statusCode());
    assertEquals("GET, HEAD", post.headers().firstValue("Allow").orElse(null));
    // The socket peer is loopback, but an X-Forwarded-For header marks the caller as proxied, and
    // the expected answer is 403.
    assertEquals(403, send("GET", "/healthcheck", "203.0.113.7").statusCode());
    // With a trailing slash the path is no longer exactly /healthcheck, so the request reaches the
    // app servlet.
    HttpResponse<String> other = send("GET", "/healthcheck/", null);
    assertEquals(200, other.statusCode());
    assertEquals("app", other.body());
  }

  private static HttpResponse<String> send(String method, String path, String forwardedFor) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + path))
                                             .method(method, HttpRequest.BodyPublishers.noBody());
    if (forwardedFor != null) {
      request.header("X-Forwarded-For", forwardedFor);
    }
    return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }
}
