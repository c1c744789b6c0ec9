// Stand-in for the Firestore Android SDK (not served here), in memory.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
  private final Map<String, Object> data;

  DocumentSnapshot(Map<String, Object> data) {
    this.data = data;
  }

  public String getString(String field) {
    return this.data == null ? null : (String) this.data.get(field);
  }
}
