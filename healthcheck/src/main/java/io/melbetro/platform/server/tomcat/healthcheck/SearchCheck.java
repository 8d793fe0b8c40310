package io.melbetro.platform.server.tomcat.healthcheck;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Confirms that the search server answers, accepts the configured credentials and does not report
 * a red cluster status
 */
final class SearchCheck {

  private static final Log LOG = LogFactory.getLog(SearchCheck.class);

  private static final String DEFAULT_URL = "http://127.0.0.1:9200";

  /**
   * NO_PROXY sends requests straight to the server and ignores the JVM proxy settings. One client
   * is shared by every check thread.
   */
  private static final HttpClient CLIENT = HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).build();

  /**
   * This finds the first "status":"word" in the body, without parsing the JSON.
   */
  private static final Pattern STATUS = Pattern.compile("\"status\"\\s*:\\s*\"(\\w+)\"");

  private static final int STATUS_REDIRECT = 300;

  private static final int UNAUTHORIZED = 401;

  private static final int FORBIDDEN = 403;

  private SearchCheck() {}

  /**
   * The address and credentials of the search server are read from the system properties of the
   * platform
   *
   * @param  timeoutSeconds
   * @return                the problem, null when the server answers
   */
  static String check(int timeoutSeconds) {
    URI uri = healthUri();
    if (uri == null) {
      return "has an unsupported address";
    }
    try {
      // The timeout bounds the wait for a response from the search server, using the same seconds
      // as the overall deadline.
      HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                                               .timeout(Duration.ofSeconds(timeoutSeconds))
                                               .GET();
      String user = System.getProperty("exo.es.search.server.username");
      if (user != null && !user.isEmpty()) {
        // The password defaults to empty when only the user is set.
        String credentials = user + ':' + System.getProperty("exo.es.search.server.password", "");
        request.header("Authorization",
                       "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
      }
      HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
      return reason(response.statusCode(), response.body());
    } catch (InterruptedException e) {
      // This is reached when the check is cancelled at the deadline and its thread is interrupted.
      Thread.currentThread().interrupt();
      return "did not answer in time";
    } catch (Exception e) {
      // the message of the exception is not traced, it may state where the server lives
      LOG.warn("The search server does not answer: " + e.getClass().getSimpleName());
      return "is unreachable";
    }
  }

  private static String reason(int status, String body) {
    if (status == UNAUTHORIZED || status == FORBIDDEN) { // NOSONAR
      return "refuses the user (it needs the monitor privilege)";
    }
    // HttpClient does not follow redirects by default, so a 3xx is reported like any error status.
    if (status >= STATUS_REDIRECT) { // NOSONAR
      return "answered HTTP " + status;
    }
    Matcher matcher = STATUS.matcher(body);
    if (!matcher.find()) {
      return "answered without a status";
    }
    // Green and yellow count as healthy. Only red is a problem.
    return "red".equals(matcher.group(1)) ? "cluster status is red" : null;
  }

  private static URI healthUri() {
    String url = System.getProperty("exo.es.search.server.url", DEFAULT_URL).strip();
    if (url.isEmpty()) {
      url = DEFAULT_URL;
    }
    while (url.endsWith("/")) {
      url = url.substring(0, url.length() - 1);
    }
    if (!url.startsWith("http://") && !url.startsWith("https://")) {
      return null; // only http and https addresses are supported
    }
    try {
      return URI.create(url + "/_cluster/health");
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

}
