/*
 * Counts occurrences of keys like a multiset: add raises a key's count, remove lowers it and drops
 * the entry at zero, containsKey asks whether the count is positive. Every method is synchronized,
 * and keys the isEmpty hook rejects are ignored; the String subclass also rejects empty strings.
 */
package com.fentavik.lib;

import android.text.TextUtils;

import java.util.HashMap;

public class HashCounter<K> {
    protected HashMap<K, Integer> _map = new HashMap<K, Integer>();

    public synchronized void add(K k) {
        if (isEmpty(k)) return;
        
        int c = 0;
        if (_map.containsKey(k)) {
            c = _map.get(k);
        }
        ++c;
        _map.put(k, c);
    }
    
    public synchronized void remove(K k) {
        if (isEmpty(k)) return;

        // Removing a key that is absent does nothing.
        int c = 1;
        if (_map.containsKey(k)) {
            c = _map.get(k);
            c--;
            if (c <= 0) {
                _map.remove(k);
            }
            else {
                _map.put(k, c);
            }
        }
    }
    

    public synchronized boolean containsKey(K k) {
        if (isEmpty(k)) return false;
        
        boolean res = false;
        if (_map.containsKey(k)) {
            int c = _map.get(k);
            res = c > 0;
        }
        return res;
    }

    protected boolean isEmpty(K k) { return k == null; }

    static public class HashCounterString extends HashCounter<String> {
        @Override
        protected boolean isEmpty(String k) {
            return TextUtils.isEmpty(k);
        }
    }

}
