/*
 * Stand-in for the game server, not the real one: a small JDK HTTP server on loopback that keeps
 * each player's state under a session cookie, applies the actions sent to it and serves an update
 * APK. Start: java stubs/GameServer.java [port] [apk] (defaults 9095 and target/update.apk).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class GameServer {
  private static final Pattern ACTION = Pattern.compile("\"action\"\\s*:\\s*\"(\\w+)\"");
  private static final Pattern SESSION = Pattern.compile("(?:^|;\\s*)rift=([\\w-]+)");

  /** One player's game: a turn count, two holdings and the last five actions. */
  private static final class State {
    int turn, territory, defense;
    final List<String> last = new ArrayList<>();

    synchronized String apply(String action) {
      switch (action) {
        case "explorer" -> territory++;
        case "fortifier" -> defense++;
        default -> { return null; }
      }
      turn++;
      last.add(action);
      if (last.size() > 5) last.remove(0);
      return json();
    }

    synchronized String json() {
      var actions = new StringBuilder();
      for (var action : last) actions.append(actions.length() == 0 ? "" : ",").append('"').append(action).append('"');
      return "{\"turn\":" + turn + ",\"territory\":" + territory + ",\"defense\":" + defense
          + ",\"last\":[" + actions + "]}";
    }
  }

  private final HttpServer server;
  private final Path apk;
  private final Map<String, State> players = new ConcurrentHashMap<>();

  public GameServer(int port, Path apk) throws IOException {
    this.apk = apk;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public int port() { return server.getAddress().getPort(); }

  public void stop() { server.stop(0); }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      var path = exchange.getRequestURI().getPath();
      var method = exchange.getRequestMethod();
      if (path.equals("/android.apk") && method.equals("GET") && Files.isRegularFile(apk)) {
        var bytes = Files.readAllBytes(apk);
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
      } else if (path.equals("/api/state") && method.equals("GET")) {
        send(exchange, 200, player(exchange).json());
      } else if (path.equals("/api/action") && method.equals("POST")) {
        var matcher = ACTION.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        var state = matcher.find() ? player(exchange).apply(matcher.group(1)) : null;
        if (state == null) send(exchange, 400, "{\"error\":\"action inconnue\"}");
        else send(exchange, 200, state);
      } else {
        exchange.sendResponseHeaders(404, -1);
      }
    }
  }

  // The player's state is found by the session cookie; a request without one starts a new game.
  private State player(HttpExchange exchange) {
    var cookie = exchange.getRequestHeaders().getFirst("Cookie");
    var matcher = SESSION.matcher(cookie == null ? "" : cookie);
    var id = matcher.find() ? matcher.group(1) : null;
    if (id == null || !players.containsKey(id)) {
      id = UUID.randomUUID().toString();
      exchange.getResponseHeaders().add("Set-Cookie", "rift=" + id + "; Path=/; HttpOnly");
    }
    return players.computeIfAbsent(id, key -> new State());
  }

  private static void send(HttpExchange exchange, int status, String json) throws IOException {
    var bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

  public static void main(String[] args) throws IOException {
    var server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 9095,
        Path.of(args.length > 1 ? args[1] : "target/update.apk"));
    System.out.println("Serveur de jeu de remplacement sur http://127.0.0.1:" + server.port());
  }
}
