// Stand-in for the trip backend (not to be had here): REST and socket.io on 127.0.0.1.
package com.dormeto.backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TripBackend {
  public final Map<String, JSONObject> trips = new ConcurrentHashMap<>();
  public final Map<String, String> states = new ConcurrentHashMap<>();
  public final List<String> botMessages = new CopyOnWriteArrayList<>();
  public final List<JSONObject> searches = new CopyOnWriteArrayList<>();
  public final SocketIOServer socket;
  private final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
  public final String baseUrl = "http://127.0.0.1:" + this.http.getAddress().getPort() + "/";
  public final String socketUrl;

  public TripBackend() throws IOException {
    this.http.createContext("/", this::answer);
    this.http.start();
    Configuration config = new Configuration();
    try (ServerSocket free = new ServerSocket(0)) {
      config.setPort(free.getLocalPort());
    }
    config.setHostname("127.0.0.1");
    this.socketUrl = "http://127.0.0.1:" + config.getPort();
    this.socket = new SocketIOServer(config);
    this.socket.addEventListener(
        "searchTrip", String.class, (client, driverId, ack) -> client.joinRoom(driverId));
    this.socket.start();
  }

  public void offer(String driverId, String requestId, double lat, double lng) {
    this.trips.put(requestId, new JSONObject(Map.of("requestId", requestId, "driverId", driverId,
        "lat", lat, "lng", lng, "origin", lat + ", " + lng, "destination", "Station",
        "price", "9.50")));
    this.socket.getRoomOperations(driverId).sendEvent("tripAvailable");
    driver(driverId).set(Map.of("requestId", requestId));
  }

  public void cancel(String requestId) {
    this.states.put(requestId, "cancelled");
    String driverId = this.trips.get(requestId).optString("driverId");
    this.socket.getRoomOperations(driverId).sendEvent("tripRemoved", requestId);
    driver(driverId).delete();
  }

  public void stop() {
    for (JSONObject trip : this.trips.values()) {
      driver(trip.optString("driverId")).delete();
    }
    this.http.stop(0);
    this.socket.stop();
  }

  private DocumentReference driver(String driverId) {
    return FirebaseFirestore.getInstance().document("drivers/" + driverId);
  }

  private void answer(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring(1);
    JSONObject body = null;
    try {
      body = new JSONObject(new String(exchange.getRequestBody().readAllBytes()));
      String driverId = body.optString("driverId");
      double lat = body.optDouble("lat");
      double lng = body.optDouble("lng");
      if (path.equals("search")) {
        this.searches.add(body);
        body =
            this.trips.values().stream()
                .filter(t -> !this.states.containsKey(t.optString("requestId")))
                .filter(t -> t.optString("driverId").equals(driverId))
                .min(Comparator.comparingDouble(
                    t -> Math.hypot(t.optDouble("lat") - lat, t.optDouble("lng") - lng)))
                .get();
      } else if (path.equals("message-bot")) {
        this.botMessages.add(body.getString("requestId"));
      } else {
        this.states.put(body.getString("requestId"), path + "ed");
      }
    } catch (Exception e) {
      body = null;
    }
    byte[] out = String.valueOf(body).getBytes();
    exchange.sendResponseHeaders(body == null ? 404 : 200, out.length);
    exchange.getResponseBody().write(out);
    exchange.close();
  }
}
