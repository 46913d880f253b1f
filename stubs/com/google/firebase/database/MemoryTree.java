// Stand-in for Firebase Realtime Database: the one in-memory tree of the process, with its listeners.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * Nodes are TreeMap (children, never empty), String, Long, Double or Boolean, and are never changed
 * once stored: a write copies the maps on its path. Every write and every event is posted on
 * the main looper, so they run in call order.
 */
final class MemoryTree {
    private static final List<String> CONNECTED = List.of(".info", "connected");

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private final Set<List<String>> disconnectRemovals = new HashSet<>();

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static List<String> append(List<String> path, String relative) {
        List<String> result = new ArrayList<>(path);
        for (String part : relative.split("/")) {
            if (!part.isEmpty()) result.add(part);
        }
        return Collections.unmodifiableList(result);
    }

    synchronized Object read(List<String> path) {
        if (!path.isEmpty() && path.get(0).equals(".info")) return path.equals(CONNECTED) ? Boolean.TRUE : null;
        return at(root, path);
    }

    void set(DatabaseReference ref, Object node, DatabaseReference.CompletionListener listener) {
        post(() -> {
            write(ref.path, node);
            if (listener != null) post(() -> listener.onComplete(null, ref));
        });
    }

    void transact(DatabaseReference ref, Transaction.Handler handler) {
        post(() -> {
            MutableData data = new MutableData(read(ref.path));
            Transaction.Result result;
            try {
                result = handler.doTransaction(data);
            } catch (RuntimeException e) {
                post(() -> handler.onComplete(new DatabaseError(e.toString()), false, null));
                return;
            }
            boolean committed = result != null && result.success;
            if (committed) write(ref.path, result.data.node());
            DataSnapshot snapshot = new DataSnapshot(ref, read(ref.path));
            post(() -> handler.onComplete(null, committed, snapshot));
        });
    }

    synchronized void onDisconnect(List<String> path, boolean remove) {
        if (remove) {
            disconnectRemovals.add(path);
        } else {
            disconnectRemovals.removeIf(p -> p.size() >= path.size() && p.subList(0, path.size()).equals(path));
        }
    }

    synchronized void listen(DatabaseReference ref, Object listener) {
        Registration registration = new Registration(ref, listener);
        registrations.add(registration);
        registration.last = read(ref.path);
        deliver(registration, null, registration.last);
    }

    synchronized void unlisten(DatabaseReference ref, Object listener) {
        registrations.removeIf(r -> {
            boolean match = r.listener == listener && r.ref.path.equals(ref.path);
            if (match) r.active = false;
            return match;
        });
    }

    private synchronized void write(List<String> path, Object node) {
        if (!path.isEmpty() && path.get(0).equals(".info")) return;
        root = with(root, path, 0, node);
        for (Registration registration : registrations) {
            Object now = read(registration.ref.path);
            if (!Objects.equals(now, registration.last)) {
                Object before = registration.last;
                registration.last = now;
                deliver(registration, before, now);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(Registration r, Object before, Object now) {
        if (r.listener instanceof ValueEventListener) {
            DataSnapshot snapshot = new DataSnapshot(r.ref, now);
            post(() -> {
                if (r.active) ((ValueEventListener) r.listener).onDataChange(snapshot);
            });
            return;
        }
        ChildEventListener listener = (ChildEventListener) r.listener;
        Map<String, Object> old = before instanceof Map ? (Map<String, Object>) before : Map.of();
        Map<String, Object> current = now instanceof Map ? (Map<String, Object>) now : Map.of();
        List<Runnable> events = new ArrayList<>();
        old.forEach((key, value) -> {
            if (!current.containsKey(key)) {
                DataSnapshot snapshot = new DataSnapshot(r.ref.child(key), value);
                events.add(() -> listener.onChildRemoved(snapshot));
            }
        });
        String previous = null;
        for (Map.Entry<String, Object> entry : current.entrySet()) {
            DataSnapshot snapshot = new DataSnapshot(r.ref.child(entry.getKey()), entry.getValue());
            String previousKey = previous;
            if (!old.containsKey(entry.getKey())) {
                events.add(() -> listener.onChildAdded(snapshot, previousKey));
            } else if (!old.get(entry.getKey()).equals(entry.getValue())) {
                events.add(() -> listener.onChildChanged(snapshot, previousKey));
            }
            previous = entry.getKey();
        }
        for (Runnable event : events) {
            post(() -> {
                if (r.active) event.run();
            });
        }
    }

    /** Turns a written value into a node: whole numbers become Long, null and empty containers absent. */
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) && Math.abs(number) < 9.0e18 ? (Object) (long) number : (Object) number;
        }
        Map<String, Object> children = new TreeMap<>(MemoryTree::compareKeys);
        if (value instanceof Map<?, ?>) {
            ((Map<?, ?>) value).forEach((key, child) -> children.put(String.valueOf(key), child));
        } else if (value instanceof List<?>) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) children.put(String.valueOf(i), list.get(i));
        } else {
            throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
        }
        children.replaceAll((key, child) -> normalize(child));
        children.values().removeIf(Objects::isNull);
        return children.isEmpty() ? null : children;
    }

    /** A node as the service gives it back: maps whose keys are mostly the indexes 0..n read as a List. */
    static Object plain(Object node) {
        if (!(node instanceof Map<?, ?>)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        for (Object key : map.keySet()) {
            Integer index = index((String) key);
            if (index == null || index < 0) {
                max = Integer.MAX_VALUE;
                break;
            }
            max = Math.max(max, index);
        }
        if (max < 2 * map.size()) {
            List<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
            map.forEach((key, child) -> list.set(index((String) key), plain(child)));
            return list;
        }
        Map<String, Object> result = new HashMap<>();
        map.forEach((key, child) -> result.put((String) key, plain(child)));
        return result;
    }

    static Object at(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map<?, ?>)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** A copy of node with value at path[from..]; maps left empty are dropped. */
    @SuppressWarnings("unchecked")
    static Object with(Object node, List<String> path, int from, Object value) {
        if (from == path.size()) return value;
        Map<String, Object> map = new TreeMap<>(MemoryTree::compareKeys);
        if (node instanceof Map<?, ?>) map.putAll((Map<String, Object>) node);
        Object child = with(map.get(path.get(from)), path, from + 1, value);
        if (child == null) {
            map.remove(path.get(from));
        } else {
            map.put(path.get(from), child);
        }
        return map.isEmpty() ? null : map;
    }

    /** The service's key order: integer keys by value first, then the rest as strings. */
    private static int compareKeys(String a, String b) {
        Integer x = index(a);
        Integer y = index(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    }

    private static Integer index(String key) {
        return key.matches("0|-?[1-9]\\d{0,8}") ? Integer.valueOf(key) : null;
    }

    private static final class Registration {
        final DatabaseReference ref;
        final Object listener;
        Object last;
        boolean active = true;

        Registration(DatabaseReference ref, Object listener) {
            this.ref = ref;
            this.listener = listener;
        }
    }
}
