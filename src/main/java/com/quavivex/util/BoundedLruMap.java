/*
 * A HashMap that stores each value inside a CacheEntry with a counter, which get() raises by one
 * on every hit. When a limit above 0 is set, put() first removes the entry with the lowest
 * counter, repeating until there is room. This also happens when the key is already present, and
 * the new entry starts again at count 0. get, put, remove and getAccessCount wrap and unwrap the
 * CacheEntry, so callers of these methods see only the stored values.
 */
package com.quavivex.util;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Simple HashMap(-like) implementation that evicts the entry with the fewest
 * get() accesses when hitting the maximum of Objects to keep.
 * 
 */
public class BoundedLruMap extends HashMap {

    private class CacheEntry {
        public Object key;
        public Object value;
        /**
         * Number of successful get() calls since this entry was stored; starts at 0 and is the
         * only thing evictLeastUsed compares.
         */
        public long accessCount;

        public CacheEntry(Object key, Object value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * 0 means no limit; put() evicts only when this is above 0.
     */
    private int maxEntries;

    private BoundedLruMap() {
    }

    /**
     * Create new Map with specified capacity.
     * 
     * @param maxEntries
     *            maximum number of entries, 0 for no limit
     */
    public BoundedLruMap(int maxEntries) {
        if (maxEntries < 0) {
            throw new IllegalArgumentException("maxEntries must be >= 0!");
        }
        this.maxEntries = maxEntries;
    }

    public Object get(Object key) {
        CacheEntry entry = (CacheEntry) super.get(key);
        if (entry != null) {
            entry.accessCount++;
            return entry.value;
        }
        return null;
    }

    public Object put(Object key, Object value) {
        if (maxEntries > 0) {
            // Evicts until size is below the limit, so the new entry keeps size at most
            // maxEntries; e.g. limit 2 with two entries evicts one before the third goes in.
            while (size() >= maxEntries) {
                evictLeastUsed();
            }
        }
        // HashMap.put returns the replaced CacheEntry, whose value is unwrapped for the caller.
        CacheEntry existing = (CacheEntry) super.put(key, new CacheEntry(key, value));
        if (existing != null) {
            return existing.value;
        }
        return null;
    }

    public Object remove(Object key) {
        CacheEntry existing = (CacheEntry) super.remove(key);
        if (existing != null) {
            return existing.value;
        }
        return null;
    }

    public long getAccessCount(Object key) {
        CacheEntry entry = (CacheEntry) super.get(key);
        if (entry != null) {
            return entry.accessCount;
        }
        // A missing key reports 0, the same as an entry that was stored but never read.
        return 0;
    }

    public void evictLeastUsed() {
        long minAccess = Long.MAX_VALUE;
        CacheEntry leastUsed = null;

        for (Iterator access = values().iterator(); access.hasNext();) {
            CacheEntry entryToCheck = (CacheEntry) access.next();

            // Strict comparison keeps the first entry with the lowest count, so ties are settled
            // by HashMap iteration order.
            if (entryToCheck.accessCount < minAccess) {
                minAccess = entryToCheck.accessCount;
                leastUsed = entryToCheck;
            }
        }
        super.remove(leastUsed.key);
    }
}
