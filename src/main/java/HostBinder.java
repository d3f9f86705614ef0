import java.util.Vector;

/**
 * An edit-text field on the stage: its text laid out in lines by its definition, drawn with its
 * background, border, selection and caret, typed into when it has the focus, and bound both ways
 * to a variable of its clip.
 */
class HostBinder extends PlayerState {
    TextField field;
    Bundle clip;
    /** The field's rectangle in twips. */
    Rect bounds;
    String text = "";
    /** The text up to the caret, which stays at the end of the text. */
    char[] buffer;
    int charCount;
    TextStyle[] charStyles;
    TextStyle defaultStyle;
    /** Where each line starts, and each line's width. */
    Vector lineStarts = new Vector(), lineWidths = new Vector();
    /** The first line shown (vertical scrolling), the horizontal scroll and the paint order. */
    int firstLine, scrollOffset, position;
    boolean masked;
    /** The background and the border. */
    boolean hasBackground, hasBorder;
    int backgroundColor = 0xffffffff, borderColor = 0xff000000;
    int selStart = -1, selEnd = -1;

    HostBinder(Bundle clip, TextField field, Bitmap placement, int depth) {
        super(clip.owner, clip.layer, field, field.size, placement, depth);
        textState = this;
        this.field = field;
        this.clip = clip;
        // a copy: drawing with the definition's drawing API grows the definition's bounds
        bounds = new Rect(field.bounds);
        defaultStyle = field.style;
        masked = field.password;
        hasBackground = hasBorder = field.border;
        ScriptObject value = variable();
        // An undefined variable (type 0) takes the field's initial text, which is then written
        // back to the variable.
        setText(value == null || value.type == 0 ? field.initialText : value.toString());
        if (value != null && value.type == 0)
            publish();
    }

    /** The value of the bound variable, or null when the field has none. */
    ScriptObject variable() {
        // An empty variable name means the field is unbound.
        return field.variableName.length() == 0 ? null : clip.getMember(field.variableName, clip.caseInsensitive);
    }

    /** Writes the text to the bound variable. */
    void publish() {
        int dot = field.variableName.lastIndexOf('.');
        // A dotted name writes to its last part, on the object named by the part before the last
        // dot.
        ScriptObject target = dot < 0 ? clip : clip.getMember(field.variableName.substring(0, dot), clip.caseInsensitive);
        if (target.type != 0)
            target.setNamed(field.variableName.substring(dot + 1), new StringValue(text));
    }

    /** Sets the text and lays it out in lines. */
    void setText(String s) {
        text = s;
        charCount = s.length();
        buffer = s.toCharArray();
        // At least one entry, so styleOf can index a style for empty text.
        charStyles = new TextStyle[Math.max(1, charCount)];
        java.util.Arrays.fill(charStyles, defaultStyle);
        lineStarts.removeAllElements();
        lineWidths.removeAllElements();
        Integer[] width = new Integer[1];
        int start = 0;
        // Empty text still gets one line.
        do {
            lineStarts.addElement(new Integer(start));
            int end = field.measureLine(this, start, width);
            lineWidths.addElement(width[0]);
            // Stops if measureLine makes no progress, which would otherwise loop forever.
            if (end <= start)
                break;
            start = end;
        } while (start < charCount);
        // A trailing line break opens an empty line of width 0, so the caret's line is the new
        // one.
        if (charCount > 0 && (s.endsWith("\n") || s.endsWith("\r"))) {
            lineStarts.addElement(new Integer(charCount));
            lineWidths.addElement(new Integer(0));
        }
        changed = true;
    }

    /** A key typed while the field has the focus: a character, a new line or a backspace. */
    void type(char c) {
        if (field.writable != 1)
            return;
        if (c == '\b') {
            if (charCount == 0)
                return;
            // The caret is always at the end, so backspace only drops the last character.
            setText(text.substring(0, charCount - 1));
        } else if (c == '\n' || c == '\r') {
            if (!field.multiline)
                return;
            setText(text + '\r');
        } else if (c >= ' ' && c != 127) {
            setText(text + c);
        } else {
            return;
        }
        selStart = selEnd = -1;
        // scroll so that the caret's line shows
        int first = getLineCount(), height = getLineHeight(first);
        while (first > 0 && height + getLineHeight(first - 1) <= bounds.yMax - bounds.yMin - 80)
            height += getLineHeight(--first);
        firstLine = first;
        publish();
    }

    /** Takes a changed variable into the text, then draws the field if anything changed. */
    void updateLayer(boolean force, ColorTransform cxform) {
        ScriptObject value = variable();
        // The text is replaced only when the variable is defined and differs. This avoids laying
        // out again every frame.
        if (value != null && value.type != 0 && !value.toString().equals(text))
            setText(value.toString());
        super.updateLayer(force, cxform);
    }

    Rect getBoundsUnion() {
        return bounds;
    }

    /** A point is in the field when it is in the field's rectangle. */
    boolean containsPoint(java.awt.Point pos, boolean exact) {
        // The exact flag is ignored; the whole rectangle counts.
        return globalMatrix.transform(bounds).contains(pos);
    }

    void build() {
        field.drawLines(this, selStart, selEnd);
        if (player.focus.target == this && field.writable == 1)
            field.drawCaret(this);
    }

    TextStyle styleOf(int line) {
        int start = ((Integer) lineStarts.elementAt(line)).intValue();
        // A line takes its first character's style. A line that starts at the text's end uses the
        // last style.
        return charStyles[Math.min(start, charStyles.length - 1)];
    }

    /** The line's ascent in twips; out[0] gets its font height. */
    int lineAscent(int line, int[] out) {
        TextStyle s = styleOf(line);
        out[0] = s.fontHeight;
        // Font units scale by fontHeight/unitsPerEm: ascent 800 at 1024 units and height 240 gives
        // 187 twips. No font gives 0.
        return s.font == null ? 0 : s.font.ascent * s.fontHeight / s.font.unitsPerEm;
    }

    /** The line's descent in twips. */
    int lineDescent(int line, int[] out) {
        TextStyle s = styleOf(line);
        return s.font == null ? 0 : s.font.descent * s.fontHeight / s.font.unitsPerEm;
    }

    /** From one baseline to the next, in twips. */
    int getLineHeight(int line) {
        TextStyle s = styleOf(line);
        return (s.font == null ? 0 : (s.font.ascent + s.font.descent) * s.fontHeight / s.font.unitsPerEm) + s.leading;
    }

    /** The line after the last one to draw. */
    int getLastVisibleLine() {
        return lineStarts.size();
    }

    /** The caret's line: the last one. */
    int getLineCount() {
        return lineStarts.size() - 1;
    }

    /** Fields are no script hosts, so a script class bound over one has nothing to keep. */
    void attach(FunctionValue constructor) {
    }
}
