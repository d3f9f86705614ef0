/**
 * Parses a text field character from a DataSource, then draws its background, border, text,
 * underline runs, selection box and caret through the inherited shape rasterizer. read fills the
 * base TextStyle and the flag fields from the character header. At draw time a HostBinder supplies
 * the text, per-character styles, line starts and widths, bounds and the list that collects
 * paints. measureLine finds where a line ends and how wide it is, alignOffset places a line
 * horizontally, and drawLines and drawCaret replay glyph and path records. All of them share
 * mutable state: applyStyle copies a TextStyle into fields such as font, fontSize and shadow and
 * stores it in current, which the others compare by identity before reapplying.
 */
class TextField extends ShapeRasterizer {
    /**
     * Filled by read from the header; the drawing methods take their styles from the binder, not
     * from here.
     */
    TextStyle style;
    boolean wordWrap;
    /**
     * Set to 1 by header bit 0x4000 and never cleared by read; a nonzero value keeps drawLines
     * going past the bottom edge.
     */
    int autoSize;
    String variableName = "";
    String initialText = "";
    int alignment;
    /**
     * textColor and the fields from font through shadow are overwritten by every applyStyle call,
     * so they describe the most recently applied style, not the field as a whole.
     */
    int textColor = -65281;
    Pattern font;
    int leading;
    int fontSize;
    int paddingLeft;
    int paddingRight;
    int margin;
    boolean underline = false;
    boolean italic = false;
    boolean shadow = false;
    boolean multiline = false;
    boolean noSelect = false;
    boolean border = false;
    int maxLength = 0;
    boolean password = false;
    boolean html = false;
    int writable;
    /**
     * Identity of the last style applied; a different object with equal values still counts as a
     * change.
     */
    TextStyle current;
    /**
     * Solid paint for unselected glyphs, replaced by a fresh registered paint each time applyStyle
     * runs with an index other than -1.
     */
    GradientPaint textFill;

    TextField() {
        super(3);
        kind = 7;
        this.wordWrap = false;
        drawing = true;
        // Drawing code here writes only slot 1 of these two-entry arrays.
        fillStyles = new GradientPaint[2];
        lineStyles = new GradientPaint[2];
        lineWidths = new int[2];
        this.style = new TextStyle();
    }

    int read(DataSource source) {
        // Fields come in a fixed order: size, bounds, a 16-bit flags word, then the optional font,
        // color, max length and layout blocks, the variable name, and the optional initial text.
        size = source.readUI16();
        bounds = source.readRect();
        int flags = source.readUI16();
        boolean hasFont = (flags & 1) != 0;
        boolean hasMaxLength = (flags & 2) != 0;
        boolean hasColor = (flags & 4) != 0;
        boolean readOnly = (flags & 8) != 0;
        password = (flags & 0x10) != 0;
        multiline = (flags & 0x20) != 0;
        wordWrap = (flags & 0x40) != 0;
        boolean hasText = (flags & 0x80) != 0;
        html = (flags & 0x200) != 0;
        border = (flags & 0x800) != 0;
        noSelect = (flags & 0x1000) != 0;
        boolean hasLayout = (flags & 0x2000) != 0;
        if ((flags & 0x4000) != 0) {
            autoSize = 1;
        }
        // When bit 3 (read-only) is set, writable is 0. Otherwise it is 1.
        writable = readOnly ? 0 : 1;
        if (hasFont) {
            int id = source.readUI16();
            // The looked-up object is cast to Pattern, so a font id naming an object of another
            // type throws ClassCastException here.
            style.font = (Pattern) source.movie.lookup(id);
            style.fontHeight = source.readUI16();
        }
        if (hasColor) {
            style.color = source.readRgb(3);
        }
        if (hasMaxLength) {
            maxLength = source.readUI16();
        }
        layout: {
            // Explicit layout values win; the leading is derived from the font only when the
            // layout block is absent, and keeps its prior value when neither block is present.
            if (hasLayout) {
                style.align = source.readUI8();
                style.leftMargin = source.readSI16();
                style.rightMargin = source.readSI16();
                // indent, not kept
                source.readSI16();
                style.leading = source.readSI16();
                if (ScriptObject.unsafeFlag == 0) {
                    break layout;
                }
            }
            if (hasFont) {
                // Scales the font's leading by the size, for example 1200 × 240 / 1024 = 281.
                style.leading = style.font.leading * style.fontHeight / style.font.unitsPerEm;
            }
        }
        variableName = source.readString();
        // Reset before the optional text so a repeated read without text doesn't keep an earlier
        // string.
        initialText = "";
        if (hasText) {
            initialText = source.readString();
        }
        return size;
    }

    /**
     * Places an instance of the field in the bundle's display list at the given depth.
     */
    void place(Bundle bundle, Bitmap bitmap, int depth) {
        bundle.placeTextField(this, bitmap, depth);
    }

    /**
     * selStart and selEnd are character indexes forming a half-open range, and -1 in either one
     * turns off the selection paints.
     */
    void drawLines(HostBinder binder, int selStart, int selEnd) {
        int guard = ScriptObject.unsafeFlag;
        Matrix viewMatrix = Matrix.concat(new Matrix(), binder.globalMatrix);
        Rect bounds = binder.bounds;
        // The box path runs left-top, left-bottom, right-bottom, right-top and back, using the
        // fill and line style in slot 1; either one is null when only one of background and border
        // is on.
        if (binder.hasBackground || binder.hasBorder) {
            GradientPaint fillStyle = null;
            if (binder.hasBackground) {
                fillStyle = new GradientPaint(binder.backgroundColor);
                binder.fills.addElement(fillStyle);
            }
            GradientPaint lineStyle = null;
            if (binder.hasBorder) {
                lineStyle = new GradientPaint(binder.borderColor);
                binder.fills.addElement(lineStyle);
            }
            // records is cleared before each path built here, and set to a glyph's records before
            // each glyph is played.
            records = null;
            this.resetState(binder, viewMatrix);
            fillStyles[1] = fillStyle;
            lineStyles[1] = lineStyle;
            lineWidths[1] = 1;
            lineStyleIdx = 1;
            this.setFills(fillStyle, null);
            int bottom = bounds.yMax;
            int top = bounds.yMin;
            int left = bounds.xMin;
            int right = bounds.xMax;
            this.moveAbsolute(left, top);
            this.appendLineTo(left, bottom);
            this.appendLineTo(right, bottom);
            this.appendLineTo(right, top);
            this.appendLineTo(left, top);
            this.playRecords();
        }
        // With no characters only the box is drawn.
        if (binder.charCount == 0) {
            return;
        }
        int lineCount = binder.lineStarts.size();
        int lastLine = binder.getLastVisibleLine();
        String text = binder.text;
        TextStyle[] styles = binder.charStyles;
        // bindingIndex is only passed on to applyStyle, where any value except -1 makes it create
        // and register a new text paint.
        int bindingIndex = binder.position << 16;
        boolean masked = binder.masked;
        Matrix matrix = new Matrix();
        GradientPaint highlightFill = null;
        GradientPaint selectionFill = null;
        // Selection paints are registered in binder.fills only when both ends are set;
        // highlightFill uses non-zero winding like the text paint.
        if (selStart != -1 && selEnd != -1) {
            selectionFill = new GradientPaint(-16777216);
            binder.fills.addElement(selectionFill);
            highlightFill = new GradientPaint(-1);
            highlightFill.nonZeroWinding = true;
            binder.fills.addElement(highlightFill);
        }
        // The first character's style is applied first so that font, fontSize and textFill are
        // set; with no font nothing more is drawn.
        this.applyStyle(binder.charStyles[0], binder, bindingIndex++);
        // Any exception thrown in the drawing below is caught and ignored, so drawing stops at
        // that point and whatever was already played is kept.
        try {
            if (font == null) {
                return;
            }
            // A fixed-point scale with 16 fraction bits: fontSize 240 with 1024 units per em gives
            // (240 << 16) / 1024 = 15360, that is 0.234375.
            matrix.a = matrix.d = (fontSize << 16) / font.unitsPerEm;
            int[] fontHeightOut = new int[1];
            int ascent = binder.lineAscent(binder.firstLine, fontHeightOut);
            // When fontHeightOut is below 360, top is rounded to the nearest multiple of 20: top
            // 1234 becomes (1244 / 20) * 20 = 1240.
            int top = bounds.yMin + ascent + 40;
            if (fontHeightOut[0] < 360) {
                top = (top + 10) / 20 * 20;
            }
            // Starting one line height above top cancels the first pass's addition, so the first
            // line's baseline is exactly top.
            int baseline = top - binder.getLineHeight(binder.firstLine);
            int line = binder.firstLine;
            int lineCheck;
            if (guard != 0) {
                lineCheck = 0;
            } else {
                lineCheck = 1;
            }
            // With guard zero this loop visits each line from firstLine while line is below
            // lastLine, adding that line's height to baseline before drawing it; reaching lastLine
            // sets stop and returns.
            while (true) {
                int stop;
                if (lineCheck != 0) {
                    if (line < lastLine) {
                        lineCheck = 0;
                        continue;
                    }
                    stop = 1;
                } else {
                    baseline += binder.getLineHeight(line);
                    stop = 0;
                }
                lines: while (true) {
                    if (stop == 0) {
                        // lineEnd is the next line's start or, on the last line, the text length.
                        int lineEnd = line < lineCount - 1 ? ((Integer) binder.lineStarts.elementAt(line + 1)).intValue() : binder.text.length();
                        int pos = ((Integer) binder.lineStarts.elementAt(line)).intValue();
                        if (pos < binder.charCount) {
                            TextStyle style = styles[pos];
                            if (style != current) {
                                this.applyStyle(style, binder, bindingIndex++);
                            }
                        }
                        alignment = current.align;
                        if (font.glyphCount != 0 && font.advance != null) {
                            matrix.e = this.alignOffset(binder, line);
                            boolean wasShadow = shadow;
                            int underlineWidth = 0;
                            // underlineMatrix is copied from the first glyph of each run drawn
                            // while shadow is set, and underlineWidth sums raw font-unit advances,
                            // which that matrix then scales.
                            Matrix underlineMatrix = new Matrix();
                            matrix.f = baseline;
                            int selLeft = -1;
                            int selRight = -1;
                            while (true) {
                                int following;
                                int limit;
                                chars: {
                                    clipped: {
                                        if (pos < lineEnd) {
                                            // The scale is recomputed for each character because
                                            // applyStyle can change fontSize partway through a
                                            // line.
                                            matrix.a = matrix.d = (fontSize << 16) / font.unitsPerEm;
                                            if (font.glyphCount != 0 && font.advance != null) {
                                                char ch = text.charAt(pos);
                                                // Masked text draws '*', and codes beyond the glyph
                                                // table and newlines draw as a space.
                                                if (masked) {
                                                    ch = '*';
                                                }
                                                if (ch >= font.glyphIndex.length) {
                                                    ch = ' ';
                                                }
                                                if (ch == '\n') {
                                                    ch = ' ';
                                                }
                                                int glyph = font.glyphIndex[ch];
                                                // Characters with no glyph draw nothing and don't
                                                // advance the pen.
                                                if (glyph != -1) {
                                                    int nextX = matrix.e + font.advance[glyph] * fontSize / font.unitsPerEm;
                                                    // The first glyph that would end past xMax stops the
                                                    // line; the characters after it on that line are
                                                    // never drawn.
                                                    if (nextX > bounds.xMax) {
                                                        break clipped;
                                                    }
                                                    // Glyphs left of the inner left edge, such as ones
                                                    // moved there by scrollOffset, are skipped but still
                                                    // advance the pen.
                                                    if (matrix.e > bounds.xMin + paddingLeft + margin) {
                                                        fill: {
                                                            // Selected glyphs are painted with highlightFill;
                                                            // selLeft records the pen position at the first
                                                            // selected glyph, and selRight the position at the
                                                            // first unselected glyph after it.
                                                            if (pos >= selStart && pos < selEnd) {
                                                                if (selLeft == -1) {
                                                                    selLeft = matrix.e;
                                                                }
                                                                fillStyles[1] = highlightFill;
                                                                if (guard == 0) {
                                                                    break fill;
                                                                }
                                                            }
                                                            if (selRight == -1 && selLeft != -1) {
                                                                selRight = matrix.e;
                                                            }
                                                            fillStyles[1] = textFill;
                                                        }
                                                        records = font.glyphAt(glyph, this);
                                                        Matrix local = Matrix.concat(matrix, viewMatrix);
                                                        this.resetState(binder, local);
                                                        this.playRecords();
                                                        if (shadow) {
                                                            if (underlineWidth == 0) {
                                                                underlineMatrix.a = local.a;
                                                                underlineMatrix.c = local.c;
                                                                underlineMatrix.b = local.b;
                                                                underlineMatrix.d = local.d;
                                                                underlineMatrix.e = local.e;
                                                                underlineMatrix.f = local.f;
                                                            }
                                                            underlineWidth += font.advance[glyph];
                                                        }
                                                    }
                                                    matrix.e = nextX;
                                                }
                                            }
                                            wasShadow = shadow;
                                            // With guard zero, control goes on to the style check
                                            // below, which looks one character ahead; at the
                                            // text's last character there is no next style, so
                                            // shadow is cleared to close any open run.
                                            following = pos + 1;
                                            limit = binder.charCount;
                                            break chars;
                                        }
                                    }
                                    // following is set to selLeft and limit to -1 so the test
                                    // below is true only when a selected glyph was drawn on this
                                    // line.
                                    following = selLeft;
                                    limit = -1;
                                    // A run still underlined at the line's end is drawn before the next line starts.
                                    if (underlineWidth != 0) {
                                        records = null;
                                        this.defineLineStyle(1, current.color);
                                        this.moveAbsolute(0, 120);
                                        this.appendLineTo(underlineWidth, 120);
                                        this.resetState(binder, underlineMatrix);
                                        this.playRecords();
                                    }
                                    if (guard == 0) {
                                        // draw the selection box behind the selected run
                                        if (following != limit) {
                                            if (selRight == -1) {
                                                // A selection that runs past the line ends its box
                                                // at the pen's last position.
                                                selRight = matrix.e;
                                            }
                                            records = null;
                                            this.resetState(binder, viewMatrix);
                                            fillStyles[1] = selectionFill;
                                            this.setFills(selectionFill, null);
                                            // The box spans from the ascent above the baseline
                                            // down to the line's descent. It is extended by
                                            // the leading when the selection goes past this line.
                                            int rectBottom = matrix.f + binder.lineDescent(line, fontHeightOut);
                                            // rectTop uses the first line's ascent for every line.
                                            int rectTop = matrix.f - ascent;
                                            if (selEnd > lineEnd) {
                                                rectBottom += leading;
                                            }
                                            this.moveAbsolute(selLeft, rectTop);
                                            this.appendLineTo(selLeft, rectBottom);
                                            this.appendLineTo(selRight, rectBottom);
                                            this.appendLineTo(selRight, rectTop);
                                            this.appendLineTo(selLeft, rectTop);
                                            this.playRecords();
                                        }
                                        // Stops once the baseline passes the bottom edge, unless
                                        // autoSize is set.
                                        if (baseline > bounds.yMax && autoSize == 0) {
                                            // The test comes after the line is drawn, so the line
                                            // whose baseline first passes yMax is still drawn and
                                            // only the lines after it are dropped.
                                            stop = 1;
                                            continue lines;
                                        }
                                        // Breaking here ends the character loop, so the line
                                        // counter advances and the outer loop checks it against
                                        // lastLine.
                                        break;
                                    }
                                }
                                if (following < limit) {
                                    TextStyle nextStyle = styles[pos + 1];
                                    if (nextStyle != current) {
                                        this.applyStyle(nextStyle, binder, bindingIndex++);
                                        if (guard != 0) {
                                            shadow = false;
                                        }
                                    }
                                } else {
                                    shadow = false;
                                }
                                // A run drawn while shadow was set ends when shadow turns off; its
                                // line is drawn at y 120 in font units under the first glyph's
                                // matrix, then the width resets for the next run.
                                if (wasShadow && !shadow) {
                                    records = null;
                                    this.defineLineStyle(1, current.color);
                                    this.moveAbsolute(0, 120);
                                    this.appendLineTo(underlineWidth, 120);
                                    this.resetState(binder, underlineMatrix);
                                    this.playRecords();
                                    underlineWidth = 0;
                                }
                                pos++;
                            }
                        }
                        line++;
                        lineCheck = 1;
                        break;
                    }
                    if (guard == 0) {
                        return;
                    }
                    stop = 0;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the pen x for a line's first glyph from the alignment field and binder.lineWidths,
     * or 0 when the font has no glyphs or advances.
     */
    int alignOffset(HostBinder binder, int line) {
        int guard = ScriptObject.unsafeFlag;
        int x = 0;
        if (font.glyphCount != 0 && font.advance != null) {
            // A line with no stored width counts as zero wide.
            int lineWidth = line < binder.lineWidths.size() ? ((Integer) binder.lineWidths.elementAt(line)).intValue() : 0;
            Rect bounds = binder.bounds;
            select: {
                if (alignment == 0) {
                    // Left alignment starts 40 inside the inner left edge: xMin 0, paddingLeft 100
                    // and margin 0 give 140.
                    x = bounds.xMin + paddingLeft + margin + 40;
                    if (guard == 0) {
                        break select;
                    }
                }
                if (alignment == 1) {
                    x = bounds.xMax - paddingRight - 40 - lineWidth;
                    if (guard == 0) {
                        break select;
                    }
                }
                if (alignment == 2) {
                    // Centers using half the width plus the line's width, for example xMin 0,
                    // xMax 400 and line width 100 give 150.
                    x = bounds.xMax - (bounds.xMax - bounds.xMin + lineWidth >> 1);
                }
            }
            // Any other alignment value leaves x at 0, and this clamp then moves it to the left
            // start; the clamp also keeps a wide right- or center-aligned line from starting left
            // of that point.
            if (x < bounds.xMin + paddingLeft + 40 + margin) {
                x = bounds.xMin + paddingLeft + 40 + margin;
            }
            // Scroll is applied after the clamp, so a scrolled line may start left of the inner
            // edge; drawLines skips glyphs there.
            x -= binder.scrollOffset;
        }
        return x;
    }


    /**
     * Finds where a line starting at lineStart ends. The width goes into widthOut, and the returned
     * end is never past the text length.
     */
    int measureLine(HostBinder binder, int lineStart, Integer[] widthOut) {
        int guard = ScriptObject.unsafeFlag;
        String text = binder.text;
        boolean masked = binder.masked;
        int maxEnd = text.length();
        int end = lineStart;
        int charAdvance = 0;
        int lineWidth = 0;
        // Without word wrap, the line runs to the first newline or carriage return, which is
        // consumed but adds no width.
        if (!wordWrap) {
            while (end < maxEnd) {
                // Styles are applied with -1, so measuring switches font and size but creates no
                // paints, and current is left at the last measured character's style.
                TextStyle style = binder.charStyles[end];
                if (style != current) {
                    this.applyStyle(style, binder, -1);
                }
                char ch = text.charAt(end);
                end++;
                if (ch == '\n' || ch == '\r') {
                    break;
                }
                if (masked) {
                    ch = '*';
                }
                if (font != null && font.glyphIndex != null && font.glyphIndex.length != 0) {
                    int glyph;
                    lookup: {
                        // Codes past the table become a space; if a space is past it too, the
                        // glyph is -1 and adds no width.
                        if (ch >= font.glyphIndex.length) {
                            ch = ' ';
                            if (ch >= font.glyphIndex.length) {
                                glyph = -1;
                                if (guard == 0) {
                                    break lookup;
                                }
                            }
                            glyph = font.glyphIndex[ch];
                        } else {
                            glyph = font.glyphIndex[ch];
                        }
                    }
                    charAdvance = glyph > -1 && font.advance != null ? font.advance[glyph] * fontSize / font.unitsPerEm : 0;
                }
                lineWidth += charAdvance;
            }
        } else {
            Rect bounds = binder.bounds;
            // Usable width between the inner edges, each 40 inside the padding: bounds 0 to 2000
            // with no padding or margin give 1920.
            int limit = bounds.xMax - paddingRight - 40 - (bounds.xMin + paddingLeft + margin + 40);
            // lastBreak is where the line ends if the next word doesn't fit: just after the last
            // space, hyphen or line break seen.
            int lastBreak = lineStart;
            int wordWidth = 0;
            int check;
            if (guard != 0) {
                check = 0;
            } else {
                check = 1;
            }
            // With guard zero, this loop checks end against the text length before each character;
            // reaching the end returns the rest of the text with its last word counted.
            while (true) {
                scan: {
                    if (check == 0) {
                        TextStyle textstyle = binder.charStyles[end];
                        if (textstyle != current) {
                            this.applyStyle(textstyle, binder, -1);
                        }
                        char thisChar = text.charAt(end);
                        if (thisChar == '\n' || thisChar == '\r') {
                            if (end + 1 < maxEnd) {
                                char nextChar = text.charAt(end + 1);
                                // A \n\r or \r\n pair is taken as a single line break.
                                if (thisChar == '\n' && nextChar == '\r' || thisChar == '\r' && nextChar == '\n') {
                                    end++;
                                }
                            }
                            lineWidth += wordWidth;
                            wordWidth = 0;
                            lastBreak = end + 1;
                            // This test holds for any end at or past lineStart, so a line break
                            // always ends the line just after it, with the word before it counted.
                            if (end + 1 > lineStart) {
                                break scan;
                            }
                            lineWidth = 0;
                            if (guard == 0) {
                                end++;
                                check = 1;
                                continue;
                            }
                        }
                        char shown = thisChar;
                        if (masked) {
                            shown = '*';
                        }
                        if (font != null && font.glyphIndex != null && font.glyphIndex.length != 0) {
                            if (shown >= font.glyphIndex.length) {
                                shown = ' ';
                            }
                            int glyph = font.glyphIndex[shown];
                            if (font.advance != null) {
                                charAdvance = glyph > -1 ? font.advance[glyph] * fontSize / font.unitsPerEm : 0;
                            }
                        }
                        // Character.isSpaceChar accepts Unicode space separators; a space commits
                        // the pending word, marks a break after itself, and adds its own advance
                        // unless the line has already reached the limit.
                        if (Character.isSpaceChar(thisChar)) {
                            lineWidth += wordWidth;
                            wordWidth = 0;
                            lastBreak = end + 1;
                            if (lineWidth > limit - 1) {
                                if (lineWidth != 0) {
                                    break scan;
                                }
                                lineWidth = wordWidth - charAdvance;
                                lastBreak = end;
                                if (guard == 0) {
                                    break scan;
                                }
                            }
                            lineWidth += charAdvance;
                            if (guard == 0) {
                                end++;
                                check = 1;
                                continue;
                            }
                        }
                        wordWidth += charAdvance;
                        // A word that overflows moves whole to the next line: the line ends at
                        // lastBreak and the word's width is left out.
                        if (lineWidth + wordWidth > limit) {
                            if (lineWidth != 0) {
                                break scan;
                            }
                            // A single word wider than the line is split before the current
                            // character: limit 1000 and advances of 300 give widths 300, 600 and
                            // 900, then 1200 overflows, so the line ends three characters in at
                            // width 900.
                            lineWidth = wordWidth - charAdvance;
                            lastBreak = end;
                            if (guard == 0) {
                                break scan;
                            }
                        }
                        // A hyphen stays on the current line and allows a break right after it.
                        if (thisChar == '-') {
                            lineWidth += wordWidth;
                            wordWidth = 0;
                            lastBreak = end + 1;
                        }
                        end++;
                        check = 1;
                        continue;
                    }
                    if (end < maxEnd) {
                        check = 0;
                        continue;
                    }
                }
                if (end < maxEnd) {
                    end = lastBreak;
                    if (guard == 0) {
                        break;
                    }
                }
                lineWidth += wordWidth;
                break;
            }
        }
        widthOut[0] = new Integer(lineWidth);
        return Math.min(end, maxEnd);
    }

    /**
     * drawLines passes a counter, so each style it applies gets a new text paint; measureLine and
     * drawCaret pass -1 and get none.
     */
    void applyStyle(TextStyle style, HostBinder binder, int bindingIndex) {
        textColor = style.color;
        fontSize = style.fontHeight;
        font = style.font;
        leading = style.leading;
        paddingLeft = style.leftMargin;
        paddingRight = style.rightMargin;
        margin = style.margin;
        underline = style.underline;
        italic = style.italic;
        shadow = style.shadow;
        if (bindingIndex != -1) {
            textFill = new GradientPaint(textColor);
            textFill.nonZeroWinding = true;
            binder.fills.addElement(textFill);
            // When the binder has a color transform, each text paint is recolored as it is
            // created.
            if (binder.colorTransform != null) {
                binder.colorTransform.recolorSolid(textFill);
            }
        }
        current = style;
    }

    /**
     * Draws a vertical caret on the row numbered binder.getLineCount, using the default style
     * without creating a text paint.
     */
    void drawCaret(HostBinder binder) {
        this.applyStyle(binder.defaultStyle, binder, -1);
        if (font.glyphCount != 0 && font.advance != null) {
            int scroll = binder.firstLine;
            int line = binder.getLineCount();
            Matrix matrix = Matrix.concat(new Matrix(), binder.globalMatrix);
            // The shift divides by 1024: fontSize 240 with ascent plus descent of 1200 gives
            // 288000 >> 10 = 281, and leading is added to that.
            int lineHeight = (fontSize * (font.ascent + font.descent) >> 10) + leading;
            // Rows are counted from firstLine, so lines scrolled off the top move the caret up.
            int top = binder.bounds.yMin + 40 + (line - scroll) * lineHeight;
            if (fontSize < 360) {
                top = (top + 10) / 20 * 20;
            }
            alignment = current.align;
            Matrix glyph = new Matrix();
            // fontSize << 6 equals (fontSize << 16) / 1024, the same 16.16 scale drawLines uses
            // when unitsPerEm is 1024.
            glyph.a = glyph.d = fontSize << 6;
            glyph.e = this.alignOffset(binder, line);
            glyph.f = top;
            Rect fieldBounds = binder.bounds;
            if (glyph.e > fieldBounds.xMin + paddingLeft + margin) {
                int width = 0;
                // width sums raw advances in font units from the row's start to the end of
                // binder.textState.buffer, and stays 0 when the row has no recorded start.
                if (line < binder.lineStarts.size()) {
                    boolean masked = binder.masked;
                    int charStart = ((Integer) binder.lineStarts.elementAt(line)).intValue();
                    int check;
                    if (ScriptObject.unsafeFlag != 0) {
                        check = 0;
                    } else {
                        check = 1;
                    }
                    while (true) {
                        if (check != 0) {
                            if (charStart >= binder.textState.buffer.length) {
                                break;
                            }
                            check = 0;
                        } else {
                            char ch = binder.text.charAt(charStart);
                            if (masked) {
                                ch = '*';
                            }
                            if (ch >= font.glyphIndex.length) {
                                ch = ' ';
                            }
                            int glyphIndex = font.glyphIndex[ch];
                            width += glyphIndex > -1 && font.advance != null ? font.advance[glyphIndex] : 0;
                            charStart++;
                            check = 1;
                        }
                    }
                }
                // The cap converts the inner right edge into font units: xMax 2040, paddingRight
                // 0, unitsPerEm 1024 and fontSize 240 give 2000 × 1024 / 240 = 8533.
                if (width > (fieldBounds.xMax - paddingRight - 40) * font.unitsPerEm / fontSize) {
                    width = (fieldBounds.xMax - paddingRight - 40) * font.unitsPerEm / fontSize;
                }
                records = null;
                this.defineLineStyle(1, current.color);
                // The caret runs from 0 down to ascent plus descent in font units; glyph's scale
                // and position, then the view matrix, place it in the field.
                this.moveAbsolute(width, 0);
                this.appendLineTo(width, font.descent + font.ascent);
                this.resetState(binder, Matrix.concat(glyph, matrix));
                this.playRecords();
            }
        }
    }
}
