/*
 * Shares the window manager, views, layout params and screen size of the bubble, trash and popup
 * with the classes that draw and move them. They read and change the same LayoutParams objects, so
 * a change made by one is seen by the others. It also drives the popup. showPopup fills it from a
 * Trip, wires accept and reject to the listener and starts the countdown. hidePopup stops the
 * countdown and hides the popup. removePopup hides it only when the given id is the trip shown.
 */
package com.dormeto.layout;

import android.content.Context;
import android.graphics.Point;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dormeto.R;
import com.dormeto.listener.DormeToListener;
import com.dormeto.model.BubbleConfig;
import com.dormeto.model.PopupConfig;
import com.dormeto.model.Trip;

public class LayoutConfig {
  public WindowManager windowManager;
  public View bubbleView;
  public WindowManager.LayoutParams bubbleParams;
  public View trashView;
  public WindowManager.LayoutParams trashParams;
  public Point windowSize;
  public View popupView;
  public WindowManager.LayoutParams popupParams;
  public Context context;
  public DormeToListener listener;
  public PopupConfig popupConfig;
  public BubbleConfig bubbleConfig;
  /**
   * True from showPopup until hidePopup.
   */
  public boolean showingModal;
  /**
   * Kept after hiding, so a later removePopup for the same id just hides the popup again.
   */
  private Trip trip;
  private CountDownTimer timer;

  public void showPopup(Trip trip) {
    this.trip = trip;
    // For example, origin "40.0, 0.0", destination Station and price 9.50 give "40.0, 0.0 →
    // Station" above "9.50".
    setText(R.id.trip, trip.origin + " \u2192 " + trip.destination + "\n" + trip.price);
    // Click handlers are set anew on each show, so a click always passes the trip shown last.
    // Clicking does not hide the popup; the listener decides that.
    this.popupView
        .findViewById(R.id.accept)
        .setOnClickListener(v -> this.listener.onPopupAcceptTrip(trip));
    this.popupView
        .findViewById(R.id.reject)
        .setOnClickListener(v -> this.listener.onPopupRejectTrip(trip));
    // Ticks every second. The long multiply keeps a large countdownSeconds from overflowing int.
    this.timer =
        new CountDownTimer(this.popupConfig.countdownSeconds * 1000L, 1000) {
          @Override
          public void onTick(long millisLeft) {
            // Rounds up: 29999 ms shows "30" and 400 ms shows "1", so a 30-second countdown starts
            // at 30 and never shows 0 while running.
            setText(R.id.countdown, String.valueOf((millisLeft + 999) / 1000));
          }

          @Override
          public void onFinish() {
            // Only reports expiry; the popup stays visible unless the listener hides it.
            listener.onTimerExpired(trip);
          }
        }.start();
    this.popupView.setVisibility(View.VISIBLE);
    this.showingModal = true;
  }

  public void hidePopup() {
    // The timer is null until the first showPopup.
    if (this.timer != null) {
      this.timer.cancel();
    }
    this.popupView.setVisibility(View.GONE);
    this.showingModal = false;
  }

  public void removePopup(String requestId) {
    // Trip fields come from optString and are never null, so equals is safe once a trip exists.
    // Before any trip is shown nothing happens.
    if (this.trip != null && this.trip.requestId.equals(requestId)) {
      hidePopup();
    }
  }

  private void setText(int id, String text) {
    ((TextView) this.popupView.findViewById(id)).setText(text);
  }

  public static class Builder extends LayoutConfig {
    public Builder windowManager(WindowManager windowManager) {
      this.windowManager = windowManager;
      return this;
    }

    public Builder bubbleView(View bubbleView) {
      this.bubbleView = bubbleView;
      return this;
    }

    public Builder bubbleParams(WindowManager.LayoutParams bubbleParams) {
      this.bubbleParams = bubbleParams;
      return this;
    }

    public Builder trashView(View trashView) {
      this.trashView = trashView;
      return this;
    }

    public Builder trashParams(WindowManager.LayoutParams trashParams) {
      this.trashParams = trashParams;
      return this;
    }

    public Builder windowSize(Point windowSize) {
      this.windowSize = windowSize;
      return this;
    }

    public Builder popupView(View popupView) {
      this.popupView = popupView;
      return this;
    }

    public Builder popupParams(WindowManager.LayoutParams popupParams) {
      this.popupParams = popupParams;
      return this;
    }

    public Builder context(Context context) {
      this.context = context;
      return this;
    }

    public Builder listener(DormeToListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder popupConfig(PopupConfig popupConfig) {
      this.popupConfig = popupConfig;
      return this;
    }

    public Builder bubbleConfig(BubbleConfig bubbleConfig) {
      this.bubbleConfig = bubbleConfig;
      return this;
    }

    public LayoutConfig build() {
      return this;
    }
  }
}
