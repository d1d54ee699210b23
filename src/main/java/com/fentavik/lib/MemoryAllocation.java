/*
 * Keeps an approximate ledger of live objects, mostly bitmaps, for debug output. The single
 * tracker maps each tracked object to a record of name and estimated size in a WeakHashMap, so
 * entries disappear once their object is garbage-collected. A cached summary string is rebuilt on
 * every add and whenever toString sees the entry count change; details groups records by name into
 * sorted per-name totals.
 */
package com.fentavik.lib;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

public class MemoryAllocation {

    static public class AllocationRecord {

        private String _name;
        private int _size = 0;

        public AllocationRecord(String name, int taxonomic) {
            _name = name;
            // Estimated size is the given base plus two bytes per name character, e.g. name "icon"
            // with 1000 gives 1008.
            _size = taxonomic + name.length() * 2;
        }

        public String name() {
            return _name;
        }

        public int size() {
            return _size;
        }
    }

    static public class BitmapAllocationRecord extends AllocationRecord {
        public BitmapAllocationRecord(Bitmap bitmap, String name) {
            // Base size is the bitmap's byte count, or 0 for a null bitmap.
            super(name, GenericUtils.sizeOf(bitmap));
        }
    }

    /**
     * Per-name totals built by details; ordered by name so the report is alphabetical.
     */
    static public class AllocationDetails implements Comparable<AllocationDetails> {
        String name;
        int count = 0;
        int size = 0;

        @Override
        public String toString() {
            // No separator between size and unit, e.g. "* icon: [3] 2.9KB".
            return String.format("* %s: [%d] %s", name, count, GenericUtils.formatByteSize(size, ""));
        }

        @Override
        public int compareTo(AllocationDetails another) {
            return name.compareTo(another.name);
        }
    }

    static public class MemoryAllocationTracker {

        String stats;

        private final WeakHashMap<Object, AllocationRecord> _records = new WeakHashMap<Object, AllocationRecord>();
        /**
         * Starts at -1 so the first toString rebuilds stats even when nothing was tracked, instead
         * of returning null.
         */
        int lastRecordsSize = -1;
        
        public void add(Object key, AllocationRecord allocationRecord) {
            if (key == null) return;
            
            synchronized (_records) {
                _records.put(key, allocationRecord);
                updateStats();
            }
        }

        public void add(Object key, String comment) {
            if (key == null) return;
            
            // Non-bitmap objects get a fixed base size of 1000.
            add(key, new AllocationRecord(comment, 1000));
        }            
        
        public void add(Bitmap bitmap, String comment) {
            add(bitmap, new BitmapAllocationRecord(bitmap, comment));
        }              

        public void updateStats() {
            synchronized (_records) {
                lastRecordsSize = _records.size();
                int total = 0;
                for (AllocationRecord r : _records.values()) {
                    total += r.size();
                }
                // E.g. records of 1008 and 2048 bytes give "Mem: [2] 3KB", since 3056/1024 ≈ 2.98
                // rounds to 3.
                stats = String.format("Mem: [%d] %s", lastRecordsSize, GenericUtils.formatByteSize(total, ""));
            }
        }
        
        public String details() {
            synchronized (_records) {
                HashMap<String, AllocationDetails> map = new HashMap<String, MemoryAllocation.AllocationDetails>();
                for (AllocationRecord r : _records.values()) {
                    String key = r.name();
                    AllocationDetails details = map.get(key);
                    if (details == null) {
                        details = new AllocationDetails();
                        map.put(key, details);
                    }
                    details.name = key;
                    details.count++;
                    details.size += r.size();
                }
                
                // Header is the cached summary plus DebugUtils memory usage in braces, followed by
                // one line per name.
                StringBuilder sb = new StringBuilder(toString());
                sb.append(" {");
                sb.append(DebugUtils.getMemoryUsage());
                sb.append("}\n");
                List<AllocationDetails> list = new ArrayList<AllocationDetails>(map.values());
                Collections.sort(list);
                return sb.toString() + TextUtils.join("\n", list) + "\n";
            }
        }

        public String toString() {
            synchronized (_records) {
                // Garbage collection can shrink the map without any add call, so a changed size
                // forces a rebuild.
                if (_records.size() != lastRecordsSize) updateStats();
                return stats;
            }
        }
        
        public void logAllBitmapsDetails() {
            int idx = 0;
            synchronized (_records) {
                for (Object key : _records.keySet()) {
                    // Only Bitmap keys are logged, numbered from 1 in map order.
                    if (!(key instanceof Bitmap)) continue;
                    Bitmap b = (Bitmap)key;
                    AllocationRecord o = _records.get(b);
                    Bitmap.Config config = b.getConfig();
                    MightyLog.i(String.format("%d. %dx%d, %d bytes, [%s], [%s]", ++idx, b.getWidth(), b.getHeight(), GenericUtils.sizeOf(b), o.name(), String.valueOf(config)));
                }
            }
        }
    }

    private static MemoryAllocationTracker _instance;

    static public MemoryAllocationTracker tracker() {
        // Created lazily on first use and shared afterwards.
        if (_instance == null) _instance = new MemoryAllocationTracker();
        return _instance;
    }

}
