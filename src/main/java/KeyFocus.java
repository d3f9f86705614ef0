/** The instance that takes the keyboard: an edit field or a button, or none. */
class KeyFocus {
    PlayerState target;

    /** Moves the focus; both instances are drawn again (the caret moves). */
    void setTarget(PlayerState target) {
        // Either side may be null, meaning no focus; that side is skipped.
        if (this.target != null)
            this.target.changed = true;
        if (target != null)
            target.changed = true;
        this.target = target;
    }
}
