/*
 * Keeps a socket.io connection to connectionConfig.socketUrl and forwards its tripAvailable and
 * tripRemoved events to the listener. The connection is made inside Builder.build, so
 * connectionConfig must be set before build. searchTrip and finish need a built client.
 */
package com.dormeto.api;

import com.dormeto.listener.DormeToListener;
import com.dormeto.model.ConnectionConfig;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URI;

public class SocketClient {
  private DormeToListener listener;
  private String driverId;
  private ConnectionConfig connectionConfig;
  private Socket socket;

  public void searchTrip(String driverId) {
    this.socket.emit("searchTrip", driverId);
  }

  public void finish() {
    this.socket.disconnect();
  }

  public static class Builder extends SocketClient {
    public Builder listener(DormeToListener listener) {
      super.listener = listener;
      return this;
    }

    public Builder driverId(String driverId) {
      super.driverId = driverId;
      return this;
    }

    public Builder connectionConfig(ConnectionConfig connectionConfig) {
      super.connectionConfig = connectionConfig;
      return this;
    }

    public SocketClient build() {
      super.socket = IO.socket(URI.create(super.connectionConfig.socketUrl));
      super.socket.on("tripAvailable", args -> super.listener.onTripAvailable());
      // The first event argument is cast to String as the request id. A payload that is not a
      // string throws ClassCastException inside the handler.
      super.socket.on("tripRemoved", args -> super.listener.onTripRemoved((String) args[0]));
      super.socket.connect();
      return this;
    }
  }
}
