// Stand-in for the Firestore Android SDK (not served here), in memory.
package com.google.firebase.firestore;

public interface ListenerRegistration {
  void remove();
}
