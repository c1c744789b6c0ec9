// Stand-in for the Firestore Android SDK (not served here), in memory.
package com.google.firebase.firestore;

public interface EventListener<T> {
  void onEvent(T value, FirebaseFirestoreException error);
}
