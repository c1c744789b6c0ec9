// Stand-in for the Firestore Android SDK (not served here), in memory.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentReference {
  private final List<EventListener<DocumentSnapshot>> listeners = new ArrayList<>();
  private Map<String, Object> data;

  public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
    this.listeners.add(listener);
    deliver(listener);
    return () -> this.listeners.remove(listener);
  }

  public void set(Map<String, Object> data) {
    this.data = new HashMap<>(data);
    this.listeners.forEach(this::deliver);
  }

  public void delete() {
    this.data = null;
    this.listeners.forEach(this::deliver);
  }

  private void deliver(EventListener<DocumentSnapshot> listener) {
    // Runs the listener synchronously here, unlike Firestore, which delivers snapshots
    // asynchronously.
    listener.onEvent(new DocumentSnapshot(this.data), null);
  }
}
