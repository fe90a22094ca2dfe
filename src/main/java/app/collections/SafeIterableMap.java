/*
 * Keeps entries in a doubly linked list in insertion order and finds keys by a linear scan with
 * key equals. Every iterator made by iterator, descendingIterator or iteratorWithAdditions is
 * recorded in a weak map. Before remove unlinks a node, it calls onNodeRemoved on each recorded
 * iterator, so each one can step past the node or pull back its end instead of following stale
 * links. Two maps are equal when they hold equal key–value pairs in the same order. Keys and
 * values must be non-null, because findNode and Node's equals, hashCode and toString call methods
 * on them.
 */
package app.collections;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.WeakHashMap;

// Linked map whose iterators stay valid while entries are removed.
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class SafeIterableMap<K, V> implements Iterable<Entry<K, V>> {
   /**
    * First node in insertion order; head and tail are both null when the map is empty and both
    * point at the same node when it holds one entry.
    */
   Node<K, V> head;
   private Node<K, V> tail;
   /**
    * Keys are held weakly, so an iterator the caller drops can be garbage-collected and then gets
    * no more removal callbacks; every value stored is false.
    */
   private WeakHashMap<NodeRemovalListener<K, V>, Boolean> iterators = new WeakHashMap();
   /**
    * Raised in appendNode and lowered in remove, so size answers without walking the list.
    */
   private int count = 0;

   /**
    * Appends without checking for the key. Callers such as putIfAbsent must look the key up first,
    * or the list gains a duplicate key and findNode only ever returns the earlier node.
    */
   protected Node<K, V> appendNode(@NonNull K key, @NonNull V value) {
      Node<K, V> newNode = new Node<>(key, value);
      ++this.count;
      if (this.tail == null) {
         this.head = newNode;
         this.tail = newNode;
         return newNode;
      } else {
         this.tail.next = newNode;
         newNode.prev = this.tail;
         this.tail = newNode;
         return newNode;
      }
   }

   /**
    * Walks from head and stops at the first node whose key equals the argument. If nothing matches
    * it runs off the tail and returns null, so one lookup costs up to size comparisons.
    */
   protected Node<K, V> findNode(K key) {
      Node<K, V> node;
      for(node = this.head; node != null && !node.key.equals(key); node = node.next) {
      }

      return node;
   }

   /**
    * eldest and newest both return null on an empty map.
    */
   public Entry<K, V> eldest() {
      return this.head;
   }

   public Entry<K, V> newest() {
      return this.tail;
   }

   @Override
   public boolean equals(Object o) {
      if (o == this) {
         return true;
      } else if (!(o instanceof SafeIterableMap)) {
         return false;
      } else {
         SafeIterableMap map = (SafeIterableMap)o;
         // Checking size first lets maps of different length fail without iterating either one.
         if (this.size() != map.size()) {
            return false;
         } else {
            Iterator iterator = this.iterator();
            Iterator otherIterator = map.iterator();

            while(true) {
               if (iterator.hasNext() && otherIterator.hasNext()) {
                  Entry entry = (Entry)iterator.next();
                  Object otherEntry = otherIterator.next();
                  // Entries are compared by position with Node equals on key and value, so [a=1,
                  // b=2] and [b=2, a=1] are not equal.
                  if ((entry != null || otherEntry == null) && (entry == null || entry.equals(otherEntry))) {
                     continue;
                  }

                  return false;
               }

               if (iterator.hasNext() || otherIterator.hasNext()) {
                  return false;
               }

               return true;
            }
         }
      }
   }

   @Override
   public int hashCode() {
      int hash = 0;

      Object next;
      // Sums each entry's hash (key hash XOR value hash), so the total ignores order; maps that
      // are equal still get equal hashes.
      for(Iterator i = this.iterator(); i.hasNext(); hash += next.hashCode()) {
         next = i.next();
      }

      return hash;
   }

   @Override
   @NonNull
   public Iterator<Entry<K, V>> iterator() {
      // The end is fixed to the current tail when the iterator is created, so entries appended
      // later are not visited; on an empty map head is null and hasNext is false at once.
      SafeIterableMap.AscendingIterator iterator = new SafeIterableMap.AscendingIterator(this.head, this.tail);
      this.iterators.put(iterator, false);
      return iterator;
   }

   public Iterator<Entry<K, V>> descendingIterator() {
      SafeIterableMap.DescendingIterator iterator = new SafeIterableMap.DescendingIterator(this.tail, this.head);
      this.iterators.put(iterator, false);
      return iterator;
   }

   /**
    * Unlike the other two iterators, this one rereads head and next on every call, so entries
    * appended while it runs are visited.
    */
   public SafeIterableMap<K, V>.IteratorWithAdditions iteratorWithAdditions() {
      SafeIterableMap<K, V>.IteratorWithAdditions iterator = new IteratorWithAdditions();
      this.iterators.put(iterator, false);
      return iterator;
   }

   /**
    * When the key exists, the old value is kept and returned. A new entry returns null, and since
    * values are non-null, null always means the entry was added.
    */
   public V putIfAbsent(@NonNull K key, @NonNull V value) {
      Node<K, V> entry = this.findNode(key);
      if (entry != null) {
         return entry.value;
      } else {
         this.appendNode(key, value);
         return null;
      }
   }

   public V remove(@NonNull K key) {
      Node<K, V> toRemove = this.findNode(key);
      if (toRemove == null) {
         return null;
      } else {
         --this.count;
         // Listeners run while the removed node still has its next and prev links, because their
         // callbacks step along those links; the node's links are cleared only at the end.
         if (!this.iterators.isEmpty()) {
            Iterator listeners = this.iterators.keySet().iterator();

            while(listeners.hasNext()) {
               SafeIterableMap.NodeRemovalListener<K, V> iter = (SafeIterableMap.NodeRemovalListener)listeners.next();
               iter.onNodeRemoved(toRemove);
            }
         }

         // With A<->B<->C, removing B sets A.next to C and C.prev to A. Removing the only node
         // leaves head and tail null.
         if (toRemove.prev != null) {
            toRemove.prev.next = toRemove.next;
         } else {
            this.head = toRemove.next;
         }

         if (toRemove.next != null) {
            toRemove.next.prev = toRemove.prev;
         } else {
            this.tail = toRemove.prev;
         }

         toRemove.next = null;
         toRemove.prev = null;
         return toRemove.value;
      }
   }

   public int size() {
      return this.count;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("[");

      Iterator iterator = this.iterator();
      while (iterator.hasNext()) {
         builder.append(((Entry)iterator.next()).toString());
         if (iterator.hasNext()) {
            builder.append(", ");
         }
      }

      builder.append("]");
      return builder.toString();
   }

   /**
    * Steps with backward, which follows next, and pulls a removed end back with forward, which
    * follows prev, so it runs from head to tail.
    */
   static class AscendingIterator<K, V> extends SafeIterableMap.NodeIteratorBase<K, V> {
      AscendingIterator(Node<K, V> start, Node<K, V> expectedEnd) {
         super(start, expectedEnd);
      }

      @Override
      Node<K, V> forward(Node<K, V> entry) {
         return entry.prev;
      }

      @Override
      Node<K, V> backward(Node<K, V> entry) {
         return entry.next;
      }
   }

   /**
    * Mirrors the ascending iterator: nextNode follows prev from tail to head, and a removed end
    * moves along next.
    */
   private static class DescendingIterator<K, V> extends SafeIterableMap.NodeIteratorBase<K, V> {
      DescendingIterator(Node<K, V> start, Node<K, V> expectedEnd) {
         super(start, expectedEnd);
      }

      @Override
      Node<K, V> forward(Node<K, V> entry) {
         return entry.next;
      }

      @Override
      Node<K, V> backward(Node<K, V> entry) {
         return entry.prev;
      }
   }

   /**
    * current is the node the next call will return; expectedEnd is the last node to return. Both
    * are null once the range is used up.
    */
   private abstract static class NodeIteratorBase<K, V> implements Iterator<Entry<K, V>>, SafeIterableMap.NodeRemovalListener<K, V> {
      Node<K, V> expectedEnd;
      Node<K, V> current;

      NodeIteratorBase(Node<K, V> start, Node<K, V> expectedEnd) {
         this.expectedEnd = expectedEnd;
         this.current = start;
      }

      abstract Node<K, V> backward(Node<K, V> entry);

      abstract Node<K, V> forward(Node<K, V> entry);

      private Node<K, V> nextNode() {
         // Returns null after the end node has been handed out, or once removals have emptied the
         // range.
         if (this.current != this.expectedEnd && this.expectedEnd != null) {
            return this.backward(this.current);
         } else {
            return null;
         }
      }

      @Override
      public void onNodeRemoved(@NonNull Node<K, V> node) {
         // When the only node left in the range is removed, both fields are cleared and iteration
         // ends. Ascending over A<->B<->C with current B and end C: removing B moves current to C,
         // while removing C when current is A pulls the end back to B.
         if (this.expectedEnd == node && node == this.current) {
            this.current = null;
            this.expectedEnd = null;
         }

         if (this.expectedEnd == node) {
            this.expectedEnd = this.forward(this.expectedEnd);
         }

         if (this.current == node) {
            this.current = this.nextNode();
         }

      }

      @Override
      public boolean hasNext() {
         return this.current != null;
      }

      @Override
      public Entry<K, V> next() {
         // Once the range is used up, next returns null rather than throwing
         // NoSuchElementException.
         Entry<K, V> result = this.current;
         this.current = this.nextNode();
         return result;
      }
   }

   /**
    * current is the node last returned. beforeStart stays true until the first next, or again
    * after the first node is removed while it is current.
    */
   private class IteratorWithAdditions implements Iterator<Entry<K, V>>, SafeIterableMap.NodeRemovalListener<K, V> {
      private Node<K, V> current;
      private boolean beforeStart;

      IteratorWithAdditions() {
         this.beforeStart = true;
      }

      @Override
      public void onNodeRemoved(@NonNull Node<K, V> node) {
         // If the node just returned is removed, current backs up to its predecessor so the next
         // call lands on the successor. If it was the head, current becomes null and beforeStart
         // is set again, so the next call starts from the new head.
         if (node == this.current) {
            this.current = this.current.prev;
            this.beforeStart = this.current == null;
         }

      }

      @Override
      public boolean hasNext() {
         if (this.beforeStart) {
            return SafeIterableMap.this.head != null;
         } else {
            // Reads current.next at call time, so a node appended after the tail still counts.
            return this.current != null && this.current.next != null;
         }
      }

      @Override
      public Entry<K, V> next() {
         if (this.beforeStart) {
            this.beforeStart = false;
            this.current = SafeIterableMap.this.head;
         } else {
            // Past the end, or after current went null, next returns null.
            this.current = this.current != null ? this.current.next : null;
         }

         return this.current;
      }
   }

   interface NodeRemovalListener<K, V> {
      void onNodeRemoved(@NonNull Node<K, V> node);
   }

   /**
    * Entry whose key and value are final; setValue always throws, so an entry cannot be changed in
    * place.
    */
   static class Node<K, V> implements Entry<K, V> {
      @NonNull
      final K key;
      @NonNull
      final V value;
      Node<K, V> next;
      Node<K, V> prev;

      Node(@NonNull K key, @NonNull V value) {
         this.key = key;
         this.value = value;
      }

      @Override
      public boolean equals(Object obj) {
         if (obj == this) {
            return true;
         } else if (!(obj instanceof SafeIterableMap.Node)) {
            return false;
         } else {
            SafeIterableMap.Node node = (SafeIterableMap.Node)obj;
            return this.key.equals(node.key) && this.value.equals(node.value);
         }
      }

      @Override
      @NonNull
      public K getKey() {
         return this.key;
      }

      @Override
      @NonNull
      public V getValue() {
         return this.value;
      }

      @Override
      public V setValue(V value) {
         throw new UnsupportedOperationException("An entry modification is not supported");
      }

      @Override
      public int hashCode() {
         // XOR of key and value hashes, the same formula java.util.Map.Entry uses.
         return this.key.hashCode() ^ this.value.hashCode();
      }

      @Override
      public String toString() {
         return this.key + "=" + this.value;
      }
   }
}
