package io.melbetro.platform.server.tomcat.healthcheck;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.apache.catalina.Container;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Server;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Answers http requests on a configurable path, /healthcheck by default, with a json state, 200
 * when the server is up, 503 when it is not. It is installed on the host.
 *
 * <p>
 * Only callers in the allow list are answered. Settings given as valve attributes win, otherwise
 * they can be passed as system properties or environment variables.
 *
 * <table>
 * <tr><th>property</th><th>variable</th><th>default</th><th>meaning</th></tr>
 * <tr><td>exo.healthcheck</td><td>EXO_HEALTHCHECK</td><td></td>
 *     <td>enables the valve, any value enables it but false, 0 and no</td></tr>
 * <tr><td>exo.healthcheck.allow</td><td>EXO_HEALTHCHECK_ALLOW</td><td>127.0.0.1,::1</td>
 *     <td>ips and cidr ranges of all families allowed to reach the path</td></tr>
 * <tr><td>exo.healthcheck.container</td><td>EXO_HEALTHCHECK_CONTAINER</td><td>portal</td>
 *     <td>the portal container that must be started, none to skip the check</td></tr>
 * <tr><td>exo.healthcheck.deep</td><td>EXO_HEALTHCHECK_DEEP</td><td>true</td>
 *     <td>the dependencies to check, any of database and search, or true for all
 *         and none to check the platform only</td></tr>
 * </table>
 *
 * An invalid allow list falls back to loopback only
 */
public final class HealthCheckValve extends ValveBase {

  private static final Log LOG = LogFactory.getLog(HealthCheckValve.class);

  private static final String DEFAULT_ALLOW = "127.0.0.1,::1";

  private static final int DEFAULT_CACHE_SECONDS = 10;

  private static final int STATUS_OK = HttpServletResponse.SC_OK;

  private static final int STATUS_FORBIDDEN = HttpServletResponse.SC_FORBIDDEN;

  private static final int STATUS_METHOD_NOT_ALLOWED = HttpServletResponse.SC_METHOD_NOT_ALLOWED;

  private static final int STATUS_UNAVAILABLE = HttpServletResponse.SC_SERVICE_UNAVAILABLE;

  /**
   * Any of these headers shows the request passed through a proxy.
   */
  private static final String[] PROXY_HEADERS = { "X-Forwarded-For", "Forwarded", "X-Real-IP", "X-Forwarded-Proto",
                                                   "X-Forwarded-Host", "X-Forwarded-By", "Via" };

  private String path = "/healthcheck";

  private String allow;

  private String portalContainer;

  private AddressAllowList allowList;

  private PlatformHealth health;

  private String deep;

  private int cacheSeconds = DEFAULT_CACHE_SECONDS;

  private DependencyHealth dependencies;

  public HealthCheckValve() {
    super(true); // supports asynchronous requests
  }

  public void setPath(String uri) {
    this.path = uri;
  }

  public void setAllow(String callers) {
    this.allow = callers;
  }

  public void setPortalContainer(String containerName) {
    this.portalContainer = containerName;
  }

  public void setDeep(String checks) {
    this.deep = checks;
  }

  public void setCacheSeconds(int seconds) {
    this.cacheSeconds = seconds;
  }

  @Override
  protected void initInternal() throws LifecycleException {
    super.initInternal();
    // Precedence is the valve attribute, then the system property, then the environment variable,
    // then the default.
    String callers = setting(allow, "exo.healthcheck.allow", "EXO_HEALTHCHECK_ALLOW", DEFAULT_ALLOW);
    try {
      allowList = new AddressAllowList(callers);
    } catch (IllegalArgumentException e) {
      // a misconfigured allow list falls back to loopback only
      LOG.error("Invalid health check allow list '" + callers + "', only " + DEFAULT_ALLOW + " are allowed: " + e.getMessage());
      // The default list is valid, so this fallback cannot throw.
      allowList = new AddressAllowList(DEFAULT_ALLOW);
    }
    health = new PlatformHealth(setting(portalContainer, "exo.healthcheck.container", "EXO_HEALTHCHECK_CONTAINER", "portal"));
  }

  @Override
  protected void startInternal() throws LifecycleException {
    super.startInternal();
    // This is built on start rather than init because stop closes the executor. A restart
    // therefore needs a new one.
    Set<String> kinds = DependencyHealth.parse(setting(deep, "exo.healthcheck.deep", "EXO_HEALTHCHECK_DEEP", "true"));
    dependencies = new DependencyHealth(kinds, cacheSeconds);
  }

  @Override
  protected void stopInternal() throws LifecycleException {
    super.stopInternal();
    if (dependencies != null) {
      dependencies.close();
    }
  }

  @Override
  public void invoke(Request request, Response response) throws IOException, ServletException {
    // The flag is read on every request, so it can be changed at runtime. Disabled or other paths
    // go down the pipeline untouched. The match is on the exact request URI, without the query
    // string, so /healthcheck/ does not match.
    if (!isEnabled() || !path.equals(request.getRequestURI())) {
      getNext().invoke(request, response);
      return;
    }

    // The caller is checked before the method, so a refused caller learns only 403 whatever the
    // method.
    if (!isAllowed(request)) {
      write(response, STATUS_FORBIDDEN, "{\"status\":\"FORBIDDEN\"}", false);
      return;
    }

    String method = request.getMethod();
    boolean head = "HEAD".equals(method);
    if (!head && !"GET".equals(method)) {
      response.setHeader("Allow", "GET, HEAD");
      write(response, STATUS_METHOD_NOT_ALLOWED, "{\"status\":\"METHOD_NOT_ALLOWED\"}", false);
      return;
    }

    Container host = getContainer();
    // When the valve sits on an engine or a context it is not attached to a host, and it always
    // answers 503.
    List<String> problems = host instanceof Host h ? problems(h) : List.of("not attached to a host");
    if (problems.isEmpty()) {
      // HEAD gets the same status and headers, including the Content-Length of the body it does
      // not send.
      write(response, STATUS_OK, "{\"status\":\"UP\"}", head);
    } else {
      LOG.debug("Health check is down: " + problems);
      write(response, STATUS_UNAVAILABLE, "{\"status\":\"DOWN\",\"problems\":[" + quoted(problems) + "]}", head);
    }
  }

  /**
   * The state of the applications of the host and of the portal container, then of the
   * dependencies once the platform itself is fine
   */
  private List<String> problems(Host host) {
    List<String> problems = health.problems(host);
    // Dependencies are only checked when the platform itself is fine, so their cached verdict is
    // neither consulted nor refreshed while a webapp is down.
    if (problems.isEmpty() && dependencies.isEnabled()) {
      // The parent of a Host in Tomcat is its Engine.
      Server server = ((Engine) host.getParent()).getService().getServer();
      return dependencies.problems(server);
    }
    return problems;
  }

  /**
   * A request carrying a proxy header is refused, its peer address is that of the proxy and not of
   * the original caller. Otherwise the peer address must be in the allow list
   */
  private boolean isAllowed(Request request) {
    for (String header : PROXY_HEADERS) {
      if (request.getHeader(header) != null) {
        return false;
      }
    }
    return allowList.allows(request.getRemoteAddr());
  }

  private static boolean isEnabled() {
    String flag = System.getProperty("exo.healthcheck", System.getenv("EXO_HEALTHCHECK"));
    // The system property wins over the variable. When both are unset the valve is enabled, and
    // false and no are matched case-insensitively.
    return flag == null || !(flag.equalsIgnoreCase("false") || flag.equals("0") || flag.equalsIgnoreCase("no"));
  }

  private static String setting(String value, String property, String variable, String fallback) {
    if (value != null) {
      // A blank attribute is returned as is, so allow="" allows nobody.
      return value; // set from the server.xml
    }
    String configured = System.getProperty(property, System.getenv(variable));
    // A blank property or variable falls back to the default.
    return configured != null && !configured.isBlank() ? configured : fallback;
  }

  static String quoted(List<String> values) {
    StringBuilder json = new StringBuilder();
    for (String value : values) {
      if (!json.isEmpty()) {
        json.append(',');
      }
      json.append('"');
      for (int i = 0; i < value.length(); i++) {
        char c = value.charAt(i);
        if (c == '"' || c == '\\') {
          json.append('\\').append(c);
        } else if (c < ' ') {
          json.append(String.format("\\u%04x", (int) c));
        } else {
          json.append(c);
        }
      }
      json.append('"');
    }
    return json.toString();
  }

  private static void write(Response response, int status, String body, boolean head) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    response.setStatus(status);
    response.setContentType("application/json");
    response.setCharacterEncoding("UTF-8");
    // no-store keeps clients and proxies from serving a stale verdict.
    response.setHeader("Cache-Control", "no-store");
    // The length is counted in UTF-8 bytes, not in characters.
    response.setContentLength(bytes.length);
    if (!head) {
      response.getOutputStream().write(bytes);
    }
  }

}
