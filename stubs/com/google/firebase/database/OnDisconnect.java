// Stand-in for Firebase Realtime Database: writes kept for when the connection drops.
package com.google.firebase.database;

public class OnDisconnect {
    private final DatabaseReference ref;

    OnDisconnect(DatabaseReference ref) {
        this.ref = ref;
    }

    public void removeValue() {
        ref.tree.onDisconnect(ref.path, true);
    }

    public void cancel() {
        ref.tree.onDisconnect(ref.path, false);
    }
}
