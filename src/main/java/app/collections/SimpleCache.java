/*
 * Adds a HashMap from key to node beside the inherited linked list, so findNode, and through it
 * the inherited lookups, takes constant expected time instead of scanning. putIfAbsent registers
 * each new node in the map and remove drops it, which keeps the list and the map in step.
 */
package app.collections;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.HashMap;
import java.util.Map.Entry;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class SimpleCache<K, V> extends SafeIterableMap<K, V> {
    private HashMap<K, Node<K, V>> nodes;

    public SimpleCache() {
        this.nodes = new HashMap();
    }

    @Override
    protected Node<K, V> findNode(K key) {
        return this.nodes.get(key);
    }

    public boolean contains(K key) {
        return this.nodes.containsKey(key);
    }

    @Override
    public V putIfAbsent(@NonNull K key, @NonNull V value) {
        Node<K, V> entry = this.findNode(key);
        if (entry != null) {
            return entry.value;
        } else {
            this.nodes.put(key, this.appendNode(key, value));
            return null;
        }
    }

    @Override
    public V remove(@NonNull K key) {
        V value = super.remove(key);
        // Must come after super.remove, because the base class finds the node through this map; in
        // the reverse order it would miss the entry and return null.
        this.nodes.remove(key);
        return value;
    }

    // Returns the entry that comes before the given key, or null if the key is absent.
    public Entry<K, V> getEntry(K key) {
        // The first entry has no predecessor, so its key also yields null.
        return this.contains(key) ? this.nodes.get(key).prev : null;
    }
}
