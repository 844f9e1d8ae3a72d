/*
 * Adds a HashMap from key to list node on top of IterableLinkedMap, so lookups skip the linear
 * list scan while insertion order and the iterators stay inherited; putIfAbsent and remove keep
 * the index in step with the list.
 */
package app.collections;

import java.util.HashMap;
import java.util.Map;

public class HashedLinkedMap extends IterableLinkedMap {
    private final HashMap index = new HashMap();

    public boolean contains(Object key) {
        return this.index.containsKey(key);
    }

    @Override
    protected Node findNode(Object key) {
        return (Node) this.index.get(key);
    }

    @Override
    public Object putIfAbsent(Object key, Object value) {
        Node node = findNode(key);
        if (node != null) {
            return node.value;
        }
        // pushBack appends at the tail and returns the new node, so the index refers to the very
        // node the list holds.
        this.index.put(key, pushBack(key, value));
        return null;
    }

    @Override
    public Object remove(Object key) {
        // The superclass remove finds its node through the overridden findNode, so it must run
        // before the index entry is dropped.
        Object removed = super.remove(key);
        this.index.remove(key);
        return removed;
    }

    // Returns the entry linked just before the given key, if the key is present.
    public Map.Entry entryFor(Object key) {
        if (contains(key)) {
            // This is null both for the head entry and, through the check above, for an absent
            // key.
            return ((Node) this.index.get(key)).prev;
        }
        return null;
    }
}
