/*
 * Keeps immutable key/value entries in a doubly linked list in insertion order, with a linear key
 * lookup through findNode that subclasses may override. Each iterator is registered in a weak map
 * when it is created, and remove notifies every registered iterator through onRemoved before it
 * unlinks the node, so a walk in progress survives removals. The ascending and descending
 * iterators walk a start-to-end range fixed at creation, while ListenerIterator starts from the
 * current head and follows next links, so it also reaches later appends. putIfAbsent never
 * replaces a stored value.
 */
package app.collections;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class IterableLinkedMap implements Iterable {
    Node head;
    /**
     * Keys are the registered iterators and only the key set is read; weak keys let an iterator
     * that is no longer referenced drop out without being unregistered.
     */
    private final WeakHashMap iterators = new WeakHashMap();
    /**
     * Raised by pushBack and lowered by remove; size returns it instead of walking the list.
     */
    private int count = 0;
    private Node tail;

    /**
     * Walks from head toward tail by following next links.
     */
    static class AscendingIterator extends LinkedIterator {
        AscendingIterator(Node start, Node end) {
            super(start, end);
        }

        @Override
        Node predecessor(Node node) {
            return node.prev;
        }

        @Override
        Node successor(Node node) {
            return node.next;
        }
    }

    /**
     * Swaps the two directions, so the shared LinkedIterator logic walks from tail toward head.
     */
    private static class DescendingIterator extends LinkedIterator {
        DescendingIterator(Node start, Node end) {
            super(start, end);
        }

        @Override
        Node predecessor(Node node) {
            return node.next;
        }

        @Override
        Node successor(Node node) {
            return node.prev;
        }
    }

    /**
     * Starts lazily at whatever node is the head when next is first called, and then follows next
     * links, so nodes appended after it was created are still visited.
     */
    public class ListenerIterator extends RemovalListener implements Iterator {
        private Node current;
        private boolean atStart = true;

        ListenerIterator() {
        }

        // Steps back when the current node is removed, so the next call continues from its predecessor.
        @Override
        void onRemoved(Node node) {
            Node current = this.current;
            // If the removed node was the head, previous is null and atStart is set again, so the
            // next call restarts from the new head.
            if (node == current) {
                Node previous = current.prev;
                this.current = previous;
                this.atStart = previous == null;
            }
        }

        @Override
        public Map.Entry next() {
            if (this.atStart) {
                this.atStart = false;
                this.current = IterableLinkedMap.this.head;
            } else {
                Node node = this.current;
                // Past the last node, next returns null instead of throwing
                // NoSuchElementException.
                this.current = node != null ? node.next : null;
            }
            return this.current;
        }

        @Override
        public boolean hasNext() {
            if (this.atStart) {
                return IterableLinkedMap.this.head != null;
            }
            Node node = this.current;
            return (node == null || node.next == null) ? false : true;
        }
    }

    /**
     * Walks the closed range from start to end, with subclasses setting the direction; start is
     * the entry the next call returns, and null means the walk is finished.
     */
    private static abstract class LinkedIterator extends RemovalListener implements Iterator {
        Node end;
        Node start;

        abstract Node predecessor(Node node);

        abstract Node successor(Node node);

        LinkedIterator(Node start, Node end) {
            this.end = end;
            this.start = start;
        }

        private Node computeNext() {
            Node start = this.start;
            Node end = this.end;
            // For a list A,B with start A and end B, next returns A and moves start to B; after B,
            // start equals end, so the result is null. A null end means removals have emptied the
            // range.
            if (start != end && end != null) {
                return successor(start);
            }
            return null;
        }

        @Override
        public void onRemoved(Node node) {
            // Removing the only node left in the range empties it; both ends become null, so
            // computeNext and hasNext then report the end.
            if (this.end == node && node == this.start) {
                this.start = null;
                this.end = null;
            }
            Node end = this.end;
            // If the range's last node goes, the end moves one step back toward start.
            if (end == node) {
                this.end = predecessor(end);
            }
            // This runs after end has been adjusted, so computeNext compares against the new end;
            // remove calls it before unlinking, so successor still sees the removed node's old
            // link.
            if (this.start == node) {
                this.start = computeNext();
            }
        }

        @Override
        public Map.Entry next() {
            Node node = this.start;
            this.start = computeNext();
            return node;
        }

        @Override
        public boolean hasNext() {
            return this.start != null;
        }
    }

    public static abstract class RemovalListener {
        abstract void onRemoved(Node node);
    }

    /**
     * Nodes double as the Map.Entry values handed out by iterators, eldest and newest.
     */
    static class Node implements Map.Entry {
        Node next;
        Node prev;
        final Object key;
        final Object value;

        Node(Object key, Object value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object other) {
            boolean z = true;
            if (other == this) {
                return true;
            }
            if (!(other instanceof Node)) {
                return false;
            }
            Node node = (Node) other;
            // Keys and values must be non-null, because equals is called on them directly, as in
            // hashCode and findNode.
            if (!this.key.equals(node.key) || !this.value.equals(node.value)) {
                z = false;
            }
            return z;
        }

        @Override
        public Object getKey() {
            return this.key;
        }

        @Override
        public Object getValue() {
            return this.value;
        }

        @Override
        public int hashCode() {
            // The XOR of the key and value hashes is the formula the Map.Entry contract specifies.
            return this.key.hashCode() ^ this.value.hashCode();
        }

        @Override
        public Object setValue(Object value) {
            // Entries are immutable; a value can only change by removing the key and adding it
            // again.
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(this.key);
            sb.append("=");
            sb.append(this.value);
            return sb.toString();
        }
    }

    /**
     * The head node, or null when the map is empty.
     */
    public Map.Entry eldest() {
        return this.head;
    }

    /**
     * A linear scan from the head that returns the first node whose key equals the argument;
     * HashedLinkedMap replaces it with an index lookup.
     */
    protected Node findNode(Object key) {
        for (Node node = this.head; node != null; node = node.next) {
            if (node.key.equals(key)) {
                return node;
            }
        }
        return null;
    }

    public Iterator descendingIterator() {
        // Starts at the tail and ends at the head because DescendingIterator moves through prev
        // links.
        DescendingIterator descendingIterator = new DescendingIterator(this.tail, this.head);
        this.iterators.put(descendingIterator, Boolean.valueOf(false));
        return descendingIterator;
    }

    public ListenerIterator listenerIterator() {
        ListenerIterator listenerIterator = new ListenerIterator();
        this.iterators.put(listenerIterator, Boolean.valueOf(false));
        return listenerIterator;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof IterableLinkedMap)) {
            return false;
        }
        IterableLinkedMap iterableLinkedMap = (IterableLinkedMap) other;
        if (size() != iterableLinkedMap.size()) {
            return false;
        }
        Iterator it = iterator();
        Iterator otherIt = iterableLinkedMap.iterator();
        while (it.hasNext() && otherIt.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Object next = otherIt.next();
            if ((entry == null && next != null) || (entry != null && !entry.equals(next))) {
                return false;
            }
        }
        if (it.hasNext() || otherIt.hasNext()) {
            return false;
        }
        return true;
    }

    public Map.Entry newest() {
        return this.tail;
    }

    @Override
    public int hashCode() {
        // Summing the hashes makes the result independent of order, which still agrees with the
        // order-sensitive equals; int overflow simply wraps.
        int i = 0;
        Iterator it = iterator();
        while (it.hasNext()) {
            i += ((Map.Entry) it.next()).hashCode();
        }
        return i;
    }

    /**
     * Appends without checking for a duplicate key, so callers look the key up first; returns the
     * new node for callers that index it.
     */
    Node pushBack(Object key, Object value) {
        Node node = new Node(key, value);
        this.count++;
        Node last = this.tail;
        // On an empty list the new node becomes both head and tail.
        if (last == null) {
            this.head = node;
            this.tail = node;
            return node;
        }
        last.next = node;
        node.prev = last;
        this.tail = node;
        return node;
    }

    @Override
    public Iterator iterator() {
        // The range is fixed to the head and tail at this moment, so entries appended later are
        // not visited; an empty map yields a null start and hasNext is false.
        AscendingIterator ascendingIterator = new AscendingIterator(this.head, this.tail);
        this.iterators.put(ascendingIterator, Boolean.valueOf(false));
        return ascendingIterator;
    }

    /**
     * Returns the existing value and leaves it unchanged, or null after appending a new entry at
     * the tail.
     */
    public Object putIfAbsent(Object key, Object value) {
        Node findNode = findNode(key);
        if (findNode != null) {
            return findNode.value;
        }
        pushBack(key, value);
        return null;
    }

    public Object remove(Object key) {
        Node findNode = findNode(key);
        if (findNode == null) {
            return null;
        }
        this.count--;
        // Iterators are told before unlinking because their onRemoved steps through the removed
        // node's own prev and next links.
        if (!this.iterators.isEmpty()) {
            for (RemovalListener listener : (Set<RemovalListener>) this.iterators.keySet()) {
                listener.onRemoved(findNode);
            }
        }
        Node previous = findNode.prev;
        if (previous != null) {
            previous.next = findNode.next;
        } else {
            this.head = findNode.next;
        }
        Node following = findNode.next;
        if (following != null) {
            following.prev = previous;
        } else {
            this.tail = previous;
        }
        // The detached node keeps no links into the list.
        findNode.next = null;
        findNode.prev = null;
        return findNode.value;
    }

    public int size() {
        return this.count;
    }

    @Override
    public String toString() {
        // For example, "[a=1, b=2]", or "[]" when empty.
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        Iterator it = iterator();
        while (it.hasNext()) {
            sb.append(((Map.Entry) it.next()).toString());
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
