// Stand-in for Firebase Realtime Database: a path in the tree.
package com.google.firebase.database;

import java.util.List;

public class DatabaseReference {
    final MemoryTree tree;
    final List<String> path;

    DatabaseReference(MemoryTree tree, List<String> path) {
        this.tree = tree;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(tree, MemoryTree.append(path, pathString));
    }

    public void setValue(Object value, CompletionListener listener) {
        tree.set(this, MemoryTree.normalize(value), listener);
    }

    public void removeValue() {
        removeValue(null);
    }

    public void removeValue(CompletionListener listener) {
        tree.set(this, null, listener);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(this);
    }

    public void runTransaction(Transaction.Handler handler) {
        tree.transact(this, handler);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        tree.listen(this, listener);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        tree.listen(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        tree.unlisten(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        tree.unlisten(this, listener);
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
