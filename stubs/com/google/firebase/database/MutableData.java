// Stand-in for Firebase Realtime Database: the copy a transaction works on.
package com.google.firebase.database;

import java.util.List;

public class MutableData {
    private final Object[] root;
    private final List<String> path;

    MutableData(Object node) {
        this(new Object[] {node}, List.of());
    }

    private MutableData(Object[] root, List<String> path) {
        this.root = root;
        this.path = path;
    }

    Object node() {
        return root[0];
    }

    public Object getValue() {
        return MemoryTree.plain(MemoryTree.at(root[0], path));
    }

    public MutableData child(String pathString) {
        return new MutableData(root, MemoryTree.append(path, pathString));
    }

    public void setValue(Object value) {
        root[0] = MemoryTree.with(root[0], path, 0, MemoryTree.normalize(value));
    }
}
