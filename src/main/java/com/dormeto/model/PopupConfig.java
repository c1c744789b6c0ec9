/*
 * Popup settings; countdownSeconds sets the offer timer, 30 seconds by default.
 */
package com.dormeto.model;

public class PopupConfig {
  public boolean showOnlyInBackground;
  public int countdownSeconds = 30;
}
