/*
 * Backend addresses and the switches for the Firestore and socket.io trip channels.
 */
package com.dormeto.model;

public class ConnectionConfig {
  public boolean enableFirestore;
  public boolean enableSocket;
  public String baseUrl;
  public String socketUrl;
}
