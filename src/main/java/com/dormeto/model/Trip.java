/*
 * A trip read from a JSON object with optString. A missing key gives an empty string, so the
 * fields are never null.
 */
package com.dormeto.model;

import org.json.JSONObject;

public class Trip {
  public final String requestId;
  public final String origin;
  public final String destination;
  public final String price;

  public Trip(JSONObject json) {
    this.requestId = json.optString("requestId");
    this.origin = json.optString("origin");
    this.destination = json.optString("destination");
    this.price = json.optString("price");
  }
}
