/** An edit-text field instance on the stage ([text] makes it a display-list node). */
class HostBinder {
    /** Called when a script class is bound over a host of this kind; nothing to keep yet. */
    void attach(FunctionValue constructor) {
    }
}
