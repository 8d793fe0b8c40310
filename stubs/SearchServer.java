/*
 * Stand-in for the platform's search server, for the health check only. Run it as
 *   java stubs/SearchServer.java PORT STATUS [USER PASSWORD]
 * It listens on the loopback address and answers GET /_cluster/health with the cluster status it
 * is given (green, yellow or red). With a user and password, a request without those Basic
 * credentials gets 401.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class SearchServer {

  public static void main(String[] args) throws Exception {
    int port = Integer.parseInt(args[0]);
    String status = args[1];
    String credentials = args.length > 3
        ? "Basic " + Base64.getEncoder().encodeToString((args[2] + ':' + args[3]).getBytes(StandardCharsets.UTF_8))
        : null;
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/_cluster/health", exchange -> {
      int code = 200;
      String body = "{\"cluster_name\":\"stand-in\",\"status\":\"" + status + "\",\"number_of_nodes\":1}";
      if (!"GET".equals(exchange.getRequestMethod())) {
        code = 405;
        body = "{\"error\":\"method not allowed\"}";
      } else if (credentials != null && !credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        code = 401;
        body = "{\"error\":\"missing or wrong credentials\"}";
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"search\"");
      }
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(code, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
    System.out.println("Search stand-in on port " + port + ", cluster status " + status);
  }
}
