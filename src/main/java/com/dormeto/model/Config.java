/*
 * Top-level settings. The nested sections start with their defaults, so callers change only what
 * differs.
 */
package com.dormeto.model;

public class Config {
  public BubbleConfig bubble = new BubbleConfig();
  public PopupConfig popup = new PopupConfig();
  public ConnectionConfig connection = new ConnectionConfig();
  public String driverId;
  public String userId;
  public long locationInterval = 10000;
}
