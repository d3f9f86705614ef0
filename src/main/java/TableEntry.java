/** One entry of a PropertyTable bucket chain; the lower-case key is made on first use. */
class TableEntry {
    int hash;
    String key;
    ScriptObject value;
    TableEntry next;
    boolean lowered;
    String lowerKey;

    /**
     * lowered starts false and lowerKey starts null. The table argument is not kept.
     */
    TableEntry(PropertyTable table, int hash, String key, ScriptObject value, TableEntry next) {
        this.hash = hash;
        this.key = key;
        this.value = value;
        this.next = next;
    }
}
