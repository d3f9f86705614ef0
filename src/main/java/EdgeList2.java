/*
 * Keeps EdgeKey values in insertion order in a doubly linked list of EdgeNode. A Hashtable from
 * key to node lets append and remove find a key without walking the list. Both methods update
 * head, tail, size and the table together.
 */
import java.util.Hashtable;

class EdgeList2 {
    EdgeNode head;
    EdgeNode tail;
    EdgeNode current;
    int size;
    Hashtable nodes;

    private final SubdivMesh mesh;

    EdgeList2(SubdivMesh mesh) {
        this.mesh = mesh;
        this.size = 0;
        this.nodes = new Hashtable(500, 0.75f);
    }

    /**
     * A key already in the table is ignored, so size counts distinct keys as the Hashtable
     * compares them.
     */
    void append(EdgeKey ek) {
        if (nodes.get(ek) != null) {
            return;
        }
        EdgeNode n = new EdgeNode(this.mesh, null);
        if (this.head == null) {
            this.head = n;
        }
        if (this.tail != null) {
            this.tail.next = n;
        }
        n.key = ek;
        n.prev = this.tail;
        this.tail = n;
        this.nodes.put(ek, n);
        ++this.size;
    }

    /**
     * A key that is not present leaves the list unchanged. After a removal, the node's links are
     * cleared and current is reset to head.
     */
    void remove(EdgeKey ek) {
        this.current = (EdgeNode) this.nodes.get(ek);
        if (this.current == null) {
            return;
        }
        this.nodes.remove(ek);

        if (this.current.next != null) {
            this.current.next.prev = this.current.prev;
        }
        if (this.current.prev != null) {
            this.current.prev.next = this.current.next;
        }
        if (this.current == this.head) {
            this.head = this.head.next;
        }
        if (this.current == this.tail) {
            this.tail = this.tail.prev;
        }
        this.current.next = null;
        this.current.prev = null;
        this.current = this.head;
        --this.size;
    }
}
