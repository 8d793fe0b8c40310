/*
 * Runs Tomcat with a connector that does not bind on init and has the listener attached. Between
 * init and start, the loading server holds the port. After start, Tomcat has it. A destroy without
 * a start reports "failed" and frees the port once the grace period has passed.
 */
package io.melbetro.platform.server.tomcat.loading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The listener nested in a connector with bindOnInit false, as Tomcat runs it. */
class LoadingPageListenerTest {

  /**
   * Set by tomcat() before any get, with the port the test picked.
   */
  private String base;

  @Test
  void servesTheLoadingPageUntilTheConnectorStarts(@TempDir Path dir) throws Exception {
    Tomcat tomcat = tomcat(dir, new LoadingPageListener());
    tomcat.init();
    HttpResponse<String> page = get("/?lang=ar");
    assertEquals(503, page.statusCode());
    assertTrue(page.body().contains("<html lang=\"ar\" dir=\"rtl\">"));
    // The packaged stylesheet is served under the prefix with its CSS type.
    assertEquals("text/css; charset=UTF-8", get("/_loading/loading.css").headers().firstValue("Content-Type").get());
    assertTrue(get("/_loading/progress").body().contains("\"phase\":\"starting\""), "the progress JSON");

    tomcat.start();
    // Once started, Tomcat has no webapp, so the same path now gets 404.
    assertEquals(404, get("/_loading/progress").statusCode(), "Tomcat has the port");
    tomcat.stop();
    tomcat.destroy();
  }

  @Test
  void reportsAStopBeforeTheStartThenFreesThePort(@TempDir Path dir) throws Exception {
    LoadingPageListener listener = new LoadingPageListener();
    // After a failure the loading server keeps answering for 500 ms.
    listener.setFailureGraceMillis(500);
    Tomcat tomcat = tomcat(dir, listener);
    tomcat.init();
    tomcat.destroy();
    assertTrue(get("/_loading/progress").body().contains("\"phase\":\"failed\""));
    // 1500 ms is well past the 500 ms grace.
    Thread.sleep(1500);
    // A refused connection shows that the port is free again.
    assertThrows(ConnectException.class, () -> get("/"));
  }

  private Tomcat tomcat(Path dir, LoadingPageListener listener) throws Exception {
    int port;
    // Binding port 0 and closing the socket yields a port that is free at that moment.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    base = "http://127.0.0.1:" + port;
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(dir.toString());
    Connector connector = new Connector();
    connector.setPort(port);
    // Without binding on init, the port stays free for the loading server between init and start.
    connector.setProperty("bindOnInit", "false");
    connector.addLifecycleListener(listener);
    tomcat.setConnector(connector);
    // getHost creates the default engine and host that init and start need.
    tomcat.getHost();
    return tomcat;
  }

  private HttpResponse<String> get(String path) throws Exception {
    // A new client each time, so that no kept-alive connection outlives the loading server.
    HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
  }
}
