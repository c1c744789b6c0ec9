/*
 * Forwards GPS fixes to the listener as latitude and longitude, asking for updates at most every
 * locationInterval milliseconds with no minimum distance. start and finish share one
 * LocationListener instance, which lets removeUpdates undo the registration.
 */
package com.dormeto.location;

import android.location.LocationListener;
import android.location.LocationManager;

import com.dormeto.listener.DormeToListener;
import com.dormeto.utils.Logger;

public class LocationService {
  private long locationInterval;
  private LocationManager locationManager;
  private DormeToListener listener;
  private final LocationListener locationListener =
      location -> this.listener.onUpdateLocation(location.getLatitude(), location.getLongitude());

  public void start() {
    try {
      // This overload delivers fixes on the calling thread's Looper, so start must run on a thread
      // that has one.
      this.locationManager.requestLocationUpdates(
          LocationManager.GPS_PROVIDER, this.locationInterval, 0, this.locationListener);
    } catch (SecurityException e) {
      Logger.log("No location permission");
    }
  }

  public void finish() {
    this.locationManager.removeUpdates(this.locationListener);
  }

  public static class Builder extends LocationService {
    public Builder locationInterval(long locationInterval) {
      super.locationInterval = locationInterval;
      return this;
    }

    public Builder locationManager(LocationManager locationManager) {
      super.locationManager = locationManager;
      return this;
    }

    public Builder listener(DormeToListener listener) {
      super.listener = listener;
      return this;
    }

    public LocationService build() {
      return this;
    }
  }
}
