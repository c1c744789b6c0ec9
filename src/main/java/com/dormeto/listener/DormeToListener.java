/*
 * Callback base for the bubble, popup, trip channel, REST and location events. Every method is
 * empty, so a subclass overrides only the events it needs and the rest are ignored.
 */
package com.dormeto.listener;

import com.dormeto.model.Trip;

public class DormeToListener {
  public void onBubbleTap() {}

  public void onBubbleRemove() {}

  public void onBubbleInsideTrash() {}

  public void onTripAvailable() {}

  public void onTripRemoved(String requestId) {}

  public void onSearchTripApiResult(Trip trip) {}

  public void onSearchTripApiError() {}

  public void onAcceptTripApiResult() {}

  public void onRejectTripApiResult() {}

  public void onPopupAcceptTrip(Trip trip) {}

  public void onPopupRejectTrip(Trip trip) {}

  public void onTimerExpired(Trip trip) {}

  public void onUpdateLocation(double latitude, double longitude) {}
}
