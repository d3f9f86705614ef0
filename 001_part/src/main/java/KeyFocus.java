/** The instance that takes the keyboard: an edit field or a button, or none. */
class KeyFocus {
    PlayerState target;

    void setTarget(PlayerState target) {
        this.target = target;
    }
}
