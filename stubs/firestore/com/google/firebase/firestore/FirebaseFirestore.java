// Stand-in for the Firestore Android SDK (not served here), in memory.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {
  private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
  private final Map<String, DocumentReference> documents = new HashMap<>();

  public static FirebaseFirestore getInstance() {
    return INSTANCE;
  }

  public DocumentReference document(String path) {
    return this.documents.computeIfAbsent(path, p -> new DocumentReference());
  }
}
