/** The style of a run of characters in an edit-text field. */
class TextStyle {
    Pattern font;
    /** The height of the font in twips. */
    int fontHeight;
    int color;
    /** 0 left, 1 right, 2 centre. */
    int align;
    int leftMargin, rightMargin, margin, leading;
    /**
     * Independent flags, so underline, italic and shadow can be combined.
     */
    boolean underline, italic, shadow;
}
