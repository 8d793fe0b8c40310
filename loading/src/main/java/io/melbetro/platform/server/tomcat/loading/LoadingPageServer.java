package io.melbetro.platform.server.tomcat.loading;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves the loading page on the connector port between the connector init and its start. Under
 * {@link #PREFIX} it answers the startup progress as JSON and the static assets; any other path
 * gets the page in the visitor's language, with a 503 status since the platform is not up yet.
 * Nothing is ever cached by the client.
 */
final class LoadingPageServer {

  /** Path prefix of the progress and the assets, one that no webapp of the platform uses. */
  static final String PREFIX = "/_loading/";

  private static final String PROGRESS = PREFIX + "progress";

  private static final int OK = 200;

  private static final int NOT_FOUND = 404;

  private static final int UNAVAILABLE = 503;

  private final InetSocketAddress address;

  private final LoadingPageContent content;

  private final StartupProgress progress;

  private HttpServer server;

  private long startedAt;

  /**
   * @param address the address to listen on, every interface when {@code null}
   */
  LoadingPageServer(InetAddress address, int port, LoadingPageContent content, StartupProgress progress) {
    this.address = new InetSocketAddress(address, port);
    this.content = content;
    this.progress = progress;
  }

  /** Binds the port and starts answering; a port that can not be bound throws. */
  void start() throws IOException {
    startedAt = System.nanoTime();
    server = HttpServer.create(address, 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** Frees the port at once, for the connector to bind it. */
  void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    int status = OK;
    String type;
    byte[] body;
    if (PROGRESS.equals(path)) {
      type = "application/json";
      body = utf8(progress.toJson(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt)));
    } else if (path.startsWith(PREFIX)) {
      Asset asset = content.asset(path.substring(PREFIX.length()));
      status = asset == null ? NOT_FOUND : OK;
      type = asset == null ? "text/plain; charset=UTF-8" : asset.contentType();
      body = asset == null ? utf8("Not found") : asset.bytes();
    } else {
      status = UNAVAILABLE;
      type = "text/html; charset=UTF-8";
      String language = exchange.getRequestHeaders().getFirst("Accept-Language");
      body = utf8(content.page(LoadingPageContent.resolveLocale(language, lang(exchange.getRequestURI().getRawQuery()))));
    }
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.getResponseHeaders().set("Cache-Control", "no-store");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /** The value of the {@code lang} query parameter, {@code null} when absent. */
  private static String lang(String query) {
    if (query != null) {
      for (String parameter : query.split("&")) {
        if (parameter.startsWith("lang=")) {
          return URLDecoder.decode(parameter.substring("lang=".length()), StandardCharsets.UTF_8);
        }
      }
    }
    return null;
  }

  private static byte[] utf8(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }
}
