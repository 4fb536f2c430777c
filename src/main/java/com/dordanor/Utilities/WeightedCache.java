/*
 * Keeps key/value entries in a doubly linked list between two sentinel nodes, with the most
 * recently added or read entry first, and uses a HashMap from key to node for lookup. Each entry
 * carries a numeric weight. add, updateValue and setMaxWeight call evictIfNeeded, which asks the
 * eviction policy for nodes to drop until the summed weight is no more than the maximum, and it
 * passes each dropped entry to the cleanup handler. The total weight is computed lazily: mutators
 * set mDirtyWeight, and getWeight walks the list only when that flag is set.
 */
package com.dordanor.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WeightedCache<K, V> implements AbstractQueue.Dequeue<V> {

    //Types
    public interface CleanupHandler<K, V> {
        public void cleanup(K key, V value, Number weight);
    }

    /**
     * Given the two sentinels, returns the node to remove, or null to stop eviction; evictIfNeeded
     * ends its loop on null.
     */
    public interface EvictionPolicy {
        public WeightedCache.Node evict(WeightedCache.Node head, WeightedCache.Node tail);
    }

    /**
     * List node; the head and tail sentinels are Nodes with null key, value and weight, so list
     * walks stop at mTail before reading a weight.
     */
    private final class Node {
        public Node next = null;
        public Node prev = null;
        private Number weight = null;
        private K key = null;
        private V value = null;
    }

    //Eviction policies
    public final EvictionPolicy LRU = new EvictionPolicy() {
        @Override
        public WeightedCache.Node evict(WeightedCache.Node head, WeightedCache.Node tail) {
            // Entries are inserted right after mHead, so the node just before mTail is the least
            // recently added or read; in an empty list it is the head sentinel itself.
            Node evictee = tail.prev;
            if (evictee == head)   //If empty, no point in deleting head
                evictee = null;

            return evictee;
        }
    };

    private CleanupHandler mCleanupHandler;
    private Node mHead;
    private Node mTail;
    private HashMap<K, Node> mNodes;
    /**
     * Last computed total weight, valid only while mDirtyWeight is false.
     */
    private double mWeightCache;
    /**
     * Defaults to Double.MAX_VALUE, so nothing is evicted until setMaxWeight lowers it.
     */
    private double mMaxWeight;
    private EvictionPolicy mEvictionPolicy;
    private boolean mDirtyWeight;

    public WeightedCache() {
        mHead = new Node();
        mTail = new Node();
        mHead.next = mTail;
        mTail.prev = mHead;
        mNodes = new HashMap<K, Node>();
        mMaxWeight = Double.MAX_VALUE;
        mEvictionPolicy = LRU;
        mDirtyWeight = false;
    }

    public boolean contains(K key)
    {
        return (mNodes.get(key) != null);
    }

    public boolean tryAdd(K key, V value, Number weight)
    {
        // The sum leaves out any entry already stored under this key, since add would replace it.
        double newWeight = getWeight();
        Node existing = mNodes.get(key);
        if (existing != null)
            newWeight -= existing.weight.doubleValue();
        newWeight += weight.doubleValue();

        // Must stay strictly below the maximum: with max 10, current 7 and new weight 3 the sum is
        // 10 and is refused, whereas eviction only starts above the maximum.
        if (newWeight < mMaxWeight) {
            add(key, value, weight);
            return true;
        }
        else
            return false;
    }
    public boolean tryAdd(K key, V value)
    {
        // Default weight 1 turns the maximum weight into an entry count limit.
        return tryAdd(key, value, 1);
    }

    public void add(K key, V value, Number weight)
    {
        Node node = mNodes.get(key);
        if (node != null) {
            //We already have the locally. add(hit) moves it to the front
            //however weight and value can change
            detachNode(node);
        }
        else {
            node = new Node();
            node.key = key;
            mNodes.put(key, node);
        }

        node.value = value;
        node.weight = weight;
        // Placing the node at the front makes an added or replaced entry the last candidate for
        // LRU eviction.
        attachNodeAfter(node, mHead);
        mDirtyWeight = true;

        // Can evict the entry just added if it is the only one and its weight alone exceeds the
        // maximum.
        evictIfNeeded();
    }

    public void add(K key, V value)
    {
        add(key, value, 1);
    }

    public V get(K key)
    {
        Node node = mNodes.get(key);
        if (node != null) {
            detachNode(node);
            // A read counts as a use: moving the hit to the front shields it from LRU eviction.
            attachNodeAfter(node, mHead);

            return node.value;
        }
        else
            return null;
    }

    public void delete(K key)
    {
        Node node = mNodes.get(key);
        if (node == null)
            return;

        //Detach von pulle
        detachNode(node);

        //Remove from dictionary
        mNodes.remove(node.key);

        //Cleanup
        if (mCleanupHandler != null)
            mCleanupHandler.cleanup(node.key, node.value, node.weight);

        //Signal dirty weight
        mDirtyWeight = true;
    }

    public void updateValue(K key, V value, Number weight)
    {
        Node node = mNodes.get(key);
        if (node == null)
            return;

        // The node keeps its list position, unlike add, which moves it to the front.
        node.weight = weight;
        node.value = value;

        mDirtyWeight = true;
        evictIfNeeded();
    }

    public double getWeight()
    {
        if (mDirtyWeight) {
            mDirtyWeight = false;
            mWeightCache = 0;

            // Walks from the first real node to the tail sentinel; the cost is linear in the entry
            // count and is paid only after a change.
            for (Node node = mHead.next; node != mTail; node = node.next)
                mWeightCache += node.weight.doubleValue();
        }

        return mWeightCache;
    }

    public CleanupHandler getCleanupHandler()
    {
        return mCleanupHandler;
    }

    public void setCleanupHandler(CleanupHandler<K, V> h)
    {
        mCleanupHandler = h;
    }

    public Number getMaxWeight()
    {
        return mMaxWeight;
    }

    public void setMaxWeight(Number n) {
        mMaxWeight = n.doubleValue();
        evictIfNeeded();
    }

    public long size()
    {
        return mNodes.size();
    }

    @Override
    public V dequeue()
    {
        // Takes the front entry, the most recently added or read; the cleanup handler is not
        // called here, unlike in delete and eviction.
        Node node = mHead.next;
        if (node == mTail)
            return null;

        detachNode(node);
        mNodes.remove(node.key);
        mDirtyWeight = true;

        return node.value;
    }

    public void clear()
    {
        // The map is emptied first, but the list still links every node, so the handler below sees
        // each entry before the sentinels are rejoined.
        mNodes.clear();

        CleanupHandler h = getCleanupHandler();
        if (h != null) {
            Node n = mHead.next;
            while (n != mTail && n != null) {
                h.cleanup(n.key, n.value, n.weight);
                n = n.next;
            }
        }

        // Rejoining the sentinels drops all nodes at once, and the total is known to be zero, so
        // no recount is needed.
        mHead.next = mTail;
        mTail.prev = mHead;
        mWeightCache = 0;
        mDirtyWeight = false;
    }

    public List<K> allKeys() {
        List<K> ret = (new ArrayList<K>(mNodes.keySet()));
        return ret;
    }

    public List<V> allValues()
    {
        List<V> ret = new ArrayList<V>(mNodes.size());

        // Order follows the HashMap, not the recency list.
        for (Node n : mNodes.values())
            ret.add(n.value);

        return ret;
    }

    //Protected Methods
    protected void evictIfNeeded()
    {
        double currentWeight = getWeight();
        CleanupHandler h = getCleanupHandler();
        boolean evicted = false;

        // Stops when the weight fits, when the map is empty, or when the policy returns null.
        while (currentWeight > mMaxWeight && mNodes.size() > 0) {
            Node node = mEvictionPolicy.evict(mHead, mTail);
            if (node == null)
                break;

            // Keeps a running total so the loop need not recount; e.g. total 12 and max 10,
            // evicting a weight-3 node leaves 9 and ends the loop.
            currentWeight -= node.weight.doubleValue();

            detachNode(node);
            mNodes.remove(node.key);

            if (h != null)
                h.cleanup(node.key, node.value, node.weight);

            evicted = true;
        }

        // mWeightCache was not updated here, so the flag forces the next getWeight to recount.
        if (evicted)
            mDirtyWeight = true;
    }

    //Private methods
    private void detachNode(Node node)
    {
        // Sentinels make prev and next non-null for any linked node, so the first and last entries
        // need no special case.
        node.prev.next = node.next;
        node.next.prev = node.prev;
    }

    private void attachNodeAfter(Node node, Node headNode)
    {
        // The old successor is saved before headNode.next is overwritten, which is why this order
        // is needed.
        Node nxt = headNode.next;
        headNode.next = node;
        nxt.prev = node;
        node.next = nxt;
        node.prev = headNode;
    }
}
