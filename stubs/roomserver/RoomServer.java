/*
 * Replaces the AppRTC room server for local runs and tests: HTTP join/leave on the given port and
 * the WebSocket relay on port+1, for rooms of two, all in memory.
 */
package roomserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomServer {
  /** One joined client; its messages wait here until its peer has registered. */
  private static class Client {
    final String id;
    final String roomId;
    final List<String> waiting = new ArrayList<>();
    WebSocket socket;

    Client(String id, String roomId) {
      this.id = id;
      this.roomId = roomId;
    }
  }

  private final int port;
  private final HttpServer http;
  private final WebSocketServer ws;
  private final Map<String, Map<String, Client>> rooms = new HashMap<>();
  private int lastClientId;

  /** Starts serving HTTP on port and the WebSocket on port+1. */
  public static RoomServer start(int port) throws IOException, InterruptedException {
    return new RoomServer(port);
  }

  private RoomServer(int port) throws IOException, InterruptedException {
    this.port = port;
    CountDownLatch started = new CountDownLatch(1);
    ws = new WebSocketServer(new InetSocketAddress(port + 1)) {
      @Override
      public void onOpen(WebSocket conn, ClientHandshake handshake) {
      }

      @Override
      public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        closed(conn);
      }

      @Override
      public void onMessage(WebSocket conn, String message) {
        try {
          message(conn, message);
        } catch (JSONException e) {
          conn.send(error(e.getMessage()));
        }
      }

      @Override
      public void onError(WebSocket conn, Exception e) {
        System.out.println("websocket error: " + e);
      }

      @Override
      public void onStart() {
        started.countDown();
      }
    };
    ws.setReuseAddr(true);
    ws.start();
    if (!started.await(10, TimeUnit.SECONDS)) {
      throw new IOException("WebSocket port " + (port + 1) + " did not open");
    }
    http = HttpServer.create(new InetSocketAddress(port), 0);
    http.createContext("/", this::handle);
    http.start();
    System.out.println("room server on http port " + port + ", websocket port " + (port + 1));
  }

  public void stop() throws InterruptedException {
    http.stop(0);
    ws.stop(1000);
  }

  private void handle(HttpExchange exchange) throws IOException {
    // "/join/<room>" or "/leave/<room>/<client>"
    String[] path = exchange.getRequestURI().getPath().split("/");
    String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
    String answer = null;
    try {
      // Only join and leave are answered here, whatever the HTTP method; AppRTC takes them as
      // POSTs and also serves POST /message/<room>/<client>, which gets 404 here.
      if (path.length == 3 && path[1].equals("join")) {
        answer = join(path[2], host);
      } else if (path.length == 4 && path[1].equals("leave")) {
        answer = leave(path[2], path[3]);
      }
    } catch (JSONException e) {
      throw new IOException(e);
    }
    if (answer == null) {
      exchange.sendResponseHeaders(404, -1);
    } else {
      byte[] body = answer.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
    }
    exchange.close();
  }

  private synchronized String join(String roomId, String host) throws JSONException {
    Map<String, Client> room = rooms.computeIfAbsent(roomId, k -> new LinkedHashMap<>());
    if (room.size() >= 2) {
      System.out.println("join " + roomId + ": FULL");
      return new JSONObject().put("result", "FULL").toString();
    }
    Client client = new Client(String.valueOf(++lastClientId), roomId);
    boolean initiator = room.isEmpty();
    JSONArray messages = new JSONArray();
    for (Client other : room.values()) {
      other.waiting.forEach(messages::put);
      other.waiting.clear();
    }
    room.put(client.id, client);
    System.out.println("join " + roomId + ": client " + client.id
        + (initiator ? " (initiator)" : "") + ", " + messages.length() + " waiting message(s)");
    // wss_post_url points at this HTTP server, whose handler answers neither the DELETE nor the
    // POST requests that AppRTC's relay takes at that address, so they get 404 here.
    JSONObject params = new JSONObject()
        .put("is_initiator", String.valueOf(initiator))
        .put("client_id", client.id)
        .put("wss_url", "ws://" + host + ":" + (port + 1) + "/ws")
        .put("wss_post_url", "http://" + host + ":" + port)
        .put("messages", messages)
        .put("ice_servers", new JSONArray());
    return new JSONObject().put("result", "SUCCESS").put("params", params).toString();
  }

  private synchronized String leave(String roomId, String clientId) throws JSONException {
    Map<String, Client> room = rooms.get(roomId);
    if (room != null && room.remove(clientId) != null && room.isEmpty()) {
      rooms.remove(roomId);
    }
    System.out.println("leave " + roomId + ": client " + clientId);
    return new JSONObject().put("result", "SUCCESS").toString();
  }

  private synchronized void message(WebSocket conn, String text) throws JSONException {
    JSONObject json = new JSONObject(text);
    String cmd = json.getString("cmd");
    if (cmd.equals("register")) {
      Map<String, Client> room = rooms.get(json.getString("roomid"));
      Client client = room == null ? null : room.get(json.getString("clientid"));
      if (client == null) {
        conn.send(error("unknown room or client"));
        return;
      }
      client.socket = conn;
      conn.setAttachment(client);
      System.out.println("register " + client.roomId + ": client " + client.id);
      for (Client other : room.values()) {
        if (other != client) {
          other.waiting.forEach(msg -> conn.send(relayed(msg)));
          other.waiting.clear();
        }
      }
    } else if (cmd.equals("send")) {
      Client client = conn.getAttachment();
      if (client == null) {
        conn.send(error("not registered"));
        return;
      }
      String msg = json.getString("msg");
      Client peer = null;
      for (Client other : rooms.getOrDefault(client.roomId, Map.of()).values()) {
        if (other != client) {
          peer = other;
        }
      }
      if (peer != null && peer.socket != null) {
        peer.socket.send(relayed(msg));
        System.out.println("relay " + client.roomId + ": " + client.id + " -> " + peer.id + ": " + msg);
      } else {
        client.waiting.add(msg);
        System.out.println("keep " + client.roomId + ": from " + client.id + ": " + msg);
      }
    }
  }

  private synchronized void closed(WebSocket conn) {
    Client client = conn.getAttachment();
    if (client != null && client.socket == conn) {
      client.socket = null;
    }
  }

  private static String relayed(String msg) {
    return "{\"msg\":" + JSONObject.quote(msg) + ",\"error\":\"\"}";
  }

  private static String error(String error) {
    return "{\"msg\":\"\",\"error\":" + JSONObject.quote(error) + "}";
  }

  public static void main(String[] args) throws Exception {
    start(Integer.parseInt(args[0]));
  }
}
