/*
 * Posts JSON requests to connectionConfig.baseUrl plus the request path and reports the outcome to
 * the listener. All the work runs on one single-thread executor, so requests go out one at a time
 * in call order. Every listener callback runs on that worker thread, not on the caller's.
 * searchTrip parses the response into a Trip, while the other calls discard the response and only
 * signal success.
 */
package com.dormeto.api;

import com.dormeto.listener.DormeToListener;
import com.dormeto.model.ApiRequest;
import com.dormeto.model.ConnectionConfig;
import com.dormeto.model.Trip;
import com.dormeto.utils.Logger;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class RestClient {
  private ConnectionConfig connectionConfig;
  private DormeToListener listener;
  private String userId;
  private final Executor executor = Executors.newSingleThreadExecutor();

  public void searchTrip(ApiRequest request) {
    this.executor.execute(
        () -> {
          // The \A delimiter makes next() return the whole response as one token. An empty body
          // (NoSuchElementException), a body that is not JSON and an HTTP error status all end in
          // the catch and report onSearchTripApiError.
          try (Scanner answer = new Scanner(post(request)).useDelimiter("\\A")) {
            this.listener.onSearchTripApiResult(new Trip(new JSONObject(answer.next())));
          } catch (Exception e) {
            Logger.log("No trip found: " + e);
            this.listener.onSearchTripApiError();
          }
        });
  }

  public void acceptTrip(ApiRequest request) {
    send(request, this.listener::onAcceptTripApiResult);
  }

  public void rejectTrip(ApiRequest request) {
    send(request, this.listener::onRejectTripApiResult);
  }

  public void sendMessageBot(ApiRequest request) {
    send(request, () -> {});
  }

  /**
   * Success means only that the response stream opened. On failure the error is logged and no
   * callback runs, so callers of acceptTrip or rejectTrip hear nothing.
   */
  private void send(ApiRequest request, Runnable onResult) {
    this.executor.execute(
        () -> {
          try {
            post(request).close();
            onResult.run();
          } catch (IOException e) {
            Logger.log(request.path + " failed: " + e);
          }
        });
  }

  private InputStream post(ApiRequest request) throws IOException {
    // The path is appended without a separator, so baseUrl must end with a slash; otherwise
    // ".../api" plus "search" becomes ".../apisearch".
    URL url = new URL(this.connectionConfig.baseUrl + request.path);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    // setDoOutput(true) switches HttpURLConnection from GET to POST.
    connection.setDoOutput(true);
    connection.setRequestProperty("userId", this.userId);
    connection.getOutputStream().write(request.body.toString().getBytes("UTF-8"));
    // getInputStream throws an IOException for statuses of 400 and above, which is how both
    // callers detect failure.
    return connection.getInputStream();
  }

  public static class Builder extends RestClient {
    public Builder connectionConfig(ConnectionConfig connectionConfig) {
      super.connectionConfig = connectionConfig;
      return this;
    }

    public Builder listener(DormeToListener listener) {
      super.listener = listener;
      return this;
    }

    public Builder userId(String userId) {
      super.userId = userId;
      return this;
    }

    public RestClient build() {
      return this;
    }
  }
}
