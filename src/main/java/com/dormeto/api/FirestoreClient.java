/*
 * Watches the Firestore document drivers/<driverId> and turns changes of its requestId field into
 * trip events on the listener. The Builder subclass fills the fields, and build returns the same
 * object, so the built client is the builder itself. start registers the snapshot listener and
 * finish removes it, so finish must follow start. The requestId field holds the last id seen, and
 * each snapshot is compared with it.
 */
package com.dormeto.api;

import android.content.Context;

import com.dormeto.listener.DormeToListener;
import com.dormeto.utils.Logger;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

public class FirestoreClient {
  private String driverId;
  private Context context;
  private DormeToListener listener;
  private ListenerRegistration registration;
  private String requestId;

  public void start() {
    this.registration =
        FirebaseFirestore.getInstance()
            .document("drivers/" + this.driverId)
            .addSnapshotListener(
                (snapshot, error) -> {
                  if (error != null) {
                    Logger.log("Firestore failed: " + error);
                    return;
                  }
                  // A deleted or missing document gives null here. Traced: null to t1 reports a
                  // trip available, t1 to t2 reports another available trip without removing t1,
                  // and t1 to null reports t1 removed.
                  String id = snapshot.getString("requestId");
                  if (id != null && !id.equals(this.requestId)) {
                    this.listener.onTripAvailable();
                  } else if (id == null && this.requestId != null) {
                    this.listener.onTripRemoved(this.requestId);
                  }
                  this.requestId = id;
                });
  }

  public void finish() {
    this.registration.remove();
  }

  public static class Builder extends FirestoreClient {
    public Builder driverId(String driverId) {
      super.driverId = driverId;
      return this;
    }

    public Builder context(Context context) {
      super.context = context;
      return this;
    }

    public Builder listener(DormeToListener listener) {
      super.listener = listener;
      return this;
    }

    public FirestoreClient build() {
      return this;
    }
  }
}
