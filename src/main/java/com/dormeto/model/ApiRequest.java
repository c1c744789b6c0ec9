/*
 * Builds the path and JSON body of each backend call. The factories pass alternating key and value
 * arguments, which the constructor pairs into a map and wraps in a JSONObject.
 */
package com.dormeto.model;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ApiRequest {
  public final String path;
  public final JSONObject body;

  private ApiRequest(String path, Object... pairs) {
    Map<String, Object> body = new HashMap<>();
    // Even positions hold keys and odd positions hold values. An odd count throws
    // ArrayIndexOutOfBoundsException, a key that is not a String throws ClassCastException, and a
    // repeated key keeps its last value.
    for (int i = 0; i < pairs.length; i += 2) {
      body.put((String) pairs[i], pairs[i + 1]);
    }
    this.path = path;
    this.body = new JSONObject(body);
  }

  public static ApiRequest search(String driverId, String userId, double lat, double lng) {
    return new ApiRequest("search", "driverId", driverId, "userId", userId, "lat", lat, "lng", lng);
  }

  public static ApiRequest accept(String driverId, Trip trip) {
    return new ApiRequest("accept", "driverId", driverId, "requestId", trip.requestId);
  }

  public static ApiRequest reject(String driverId, Trip trip) {
    return new ApiRequest("reject", "driverId", driverId, "requestId", trip.requestId);
  }

  public static ApiRequest sendMessageBot(Trip trip) {
    return new ApiRequest("message-bot", "requestId", trip.requestId);
  }
}
