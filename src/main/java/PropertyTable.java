/**
 * Chained hash table from string keys to script values. Hashes come from the key's lowercased
 * text, so case variants share a bucket, and lookup can match exactly or case-insensitively
 * without rehashing. put replaces an existing value or prepends a new entry, and grows the table
 * to 2n+1 buckets once size passes the threshold. nextKey is a stateful cursor over the entries in
 * bucket order.
 */
public class PropertyTable {
    private int lastIndex = -1;
    int size = 0;
    int threshold;

    TableEntry[] buckets = new TableEntry[10];

    int capacity = 10;

    PropertyTable() {
        threshold = 8;
    }

    ScriptObject lookup(StringValue key, boolean ignoreCase) {
        int hash = key.hash;
        int index = (hash&0x7fffffff) % capacity;

        for (TableEntry e = buckets[index]; e != null; e = e.next) {
            if (ignoreCase) {
                // Each entry's lowercase key is computed on the first case-insensitive lookup and
                // then cached.
                if (!e.lowered) {
                    e.lowerKey = e.key.toLowerCase();
                    e.lowered = true;
                }

                if (e.hash == hash && e.lowerKey.equals(key.lowerText))
                    return e.value;

            } else if (e.hash == hash && e.key.equals(key.text)) {
                return e.value;
            }
        }

        return null;
    }

    void put(StringValue key, ScriptObject value) {
        int hash = key.hash;
        int index = (hash&0x7fffffff) % capacity;

        for (TableEntry e = buckets[index]; e != null; e = e.next) {
            if (e.hash == hash && e.key.equals(key.text)) {
                e.value = value;

                return;
            }
        }

        // Growth is checked before inserting. Starting at capacity 10 with threshold 8, the tenth
        // new key sees size 9, which rehashes to 21 buckets with threshold 15.
        if (size > threshold) {
            rehash();
            index = (hash&0x7fffffff) % capacity;
        }

        TableEntry e = new TableEntry(this, hash, key.text, value, buckets[index]);
        buckets[index] = e;
        size++;
    }

    void remove(StringValue key) {
        int hash = key.hash;
        int index = (hash&0x7fffffff) % capacity;

        TableEntry prev = null;

        for (TableEntry e = buckets[index]; e != null; prev = e, e = e.next) {
            if (e.hash == hash && e.key.equals(key.text)) {
                if (prev != null)
                    prev.next = e.next;
                else
                    buckets[index] = e.next;

                e.value = null;

                size--;
            }
        }
    }

    void clear() {
        for (int i = 0; i < capacity; i++)
            buckets[i] = null;

        size = 0;
        lastIndex = -1;
    }

    private void rehash() {
        int oldCapacity = capacity;
        int newCapacity = oldCapacity * 2 + 1;

        TableEntry[] oldBuckets = buckets;

        buckets = new TableEntry[newCapacity];

        capacity = newCapacity;
        threshold = (int)(newCapacity * 0.75f);

        // Entries are relinked rather than copied, and each bucket index is recomputed for the new
        // capacity.
        for (int i = oldCapacity ; i-- > 0 ;) {
            for (TableEntry old = oldBuckets[i]; old != null; ) {
                TableEntry e = old;
                old = old.next;

                int index = (e.hash&0x7fffffff) % newCapacity;
                e.next = buckets[index];
                buckets[index] = e;
            }
        }
    }

    /**
     * Walks the entries in bucket order up to position lastIndex and skips "__proto__" by
     * advancing past it. Each call rescans from the start, and positions follow the bucket layout,
     * so inserting while enumerating can shift later keys. Returns null and resets the cursor at
     * the end.
     */
    String nextKey() {
        int i = 0;

        lastIndex++;

        for (int x = 0; x < capacity; x++) {
            for (TableEntry e = buckets[x]; e != null; e = e.next) {
                if (i++ == lastIndex) {
                    if (e.key.equals("__proto__")) {
                        lastIndex++;
                    } else {
                        return e.key;
                    }
                }
            }
        }

        lastIndex = -1;

        return null;
    }
}
