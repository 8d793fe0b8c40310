/*
 * Runs a JDK HttpServer on loopback in place of the search cluster's /_cluster/health, and points
 * exo.es.search.server.url at it. Each check call first sets the status and body that the handler
 * will answer with. The handler also records the Authorization header it receives. These fields
 * are volatile because the handler runs on the server's own thread.
 */
package io.melbetro.platform.server.tomcat.healthcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class SearchCheckTest {

  private static final String REFUSED = "refuses the user (it needs the monitor privilege)";

  private static HttpServer server;

  private static volatile int status;

  private static volatile String body;

  private static volatile String authorization;

  @BeforeAll
  static void start() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/_cluster/health", exchange -> {
      authorization = exchange.getRequestHeaders().getFirst("Authorization");
      // For an empty body the length is 0, which this API takes as a chunked response of any
      // length that still ends empty.
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    // The server handles only paths under /_cluster/health, so the check must request that path
    // below this base.
    System.setProperty("exo.es.search.server.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
  }

  @AfterAll
  static void stop() {
    server.stop(0);
    System.clearProperty("exo.es.search.server.url");
  }

  private static String check(int code, String answer) {
    status = code;
    body = answer;
    return SearchCheck.check(2);
  }

  @Test
  void readsTheClusterStatus() {
    assertNull(check(200, "{\"cluster_name\":\"c\",\"status\":\"green\"}"));
    // Spaces around the colon still give the status.
    assertEquals("cluster status is red", check(200, "{\"status\" : \"red\"}"));
    assertEquals("answered without a status", check(200, "{}"));
  }

  @Test
  void reportsARefusedUserAndOtherStatuses() {
    assertEquals(REFUSED, check(401, ""));
    assertEquals(REFUSED, check(403, ""));
    // A 301 is reported by its code even though the body holds a green status.
    assertEquals("answered HTTP 301", check(301, "{\"status\":\"green\"}"));
  }

  @Test
  void sendsTheCredentialsOfTheConfiguredUser() {
    check(200, "{\"status\":\"yellow\"}");
    // Before the user properties are set, no Authorization header is sent.
    assertNull(authorization);
    System.setProperty("exo.es.search.server.username", "monitor");
    System.setProperty("exo.es.search.server.password", "secret");
    try {
      assertNull(check(200, "{\"status\":\"yellow\"}"));
      // The header is "Basic " followed by the Base64 of user:password.
      assertEquals("Basic " + Base64.getEncoder().encodeToString("monitor:secret".getBytes(StandardCharsets.UTF_8)),
                   authorization);
    } finally {
      System.clearProperty("exo.es.search.server.username");
      System.clearProperty("exo.es.search.server.password");
    }
  }
}
