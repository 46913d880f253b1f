// Stand-in for Firebase Realtime Database: the entry point, one in-memory database per process.
package com.google.firebase.database;

import java.util.List;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private final MemoryTree tree = new MemoryTree();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(tree, MemoryTree.append(List.of(), path));
    }
}
