/**
 * Parses a button character from a DataSource into three state slots named _up, _over and _down,
 * an overlay table with one slot, and a table of event handlers. The constructor must run first,
 * because read enqueues into the slots it allocates and fills the 19-entry eventActions array.
 * read takes the character records first. Each record is placed as a Bitmap over a range of
 * states, and can also be placed in overlay. When the offset word is nonzero, read then takes the
 * action records, each becoming one FunctionValue run by a fresh ActionInterpreter that is
 * registered with the movie. It ends by syncing both tables' counts and giving the overlay the
 * source's movie as its context.
 */
class ButtonSkin extends IndexedLookupTable {
    boolean animated;
    IndexedLookupTable overlay;
    /**
     * Indexed by event slot; read fills only slots 10 to 16, one FunctionValue per action record,
     * and a later record overwrites an earlier one that sets the same slot.
     */
    FunctionValue[] eventActions;

    ButtonSkin() {
        kind = 4;
        this.animated = false;
        // Slots 0, 1 and 2 get the names _up, _over and _down; the state ranges built in read also
        // run from 0 to 2.
        this.allocate(3);
        this.registerName(0, "_up");
        this.registerName(1, "_over");
        this.registerName(2, "_down");
        // The overlay holds the extra placements made for character records with flag bit 3 set.
        this.overlay = new IndexedLookupTable();
        this.overlay.allocate(1);
        this.eventActions = new FunctionValue[19];
    }

    int read(DataSource source) {
        // guard is read once from ScriptObject.unsafeFlag and steered through every branch below;
        // when it is zero, each case breaks out as soon as its values are set.
        int guard = ScriptObject.unsafeFlag;
        // Header order is fixed: size, then a flags byte whose bit 0 alone sets animated, then the
        // actions offset, which is only tested against zero; action records are read from wherever
        // the character records end.
        size = source.readUI16();
        animated = (source.readUI8() & 1) != 0;
        int offset = source.readUI16();
        int flags;
        // A zero flags byte ends the character list, so an empty list is a single zero byte.
        while ((flags = source.readUI8()) != 0) {
            int id = source.readUI16();
            int depth = source.readUI16();
            Matrix matrix = source.readMatrix();
            ColorTransform color = new ColorTransform();
            source.readColorTransform(color);
            // The low three bits choose the first and the last state below. A value of zero enqueues
            // nothing in the normal state list.
            int states = flags & 7;
            int firstState = 0;
            int lastState = 2;
            int current = states;
            // With guard zero this loop runs once per record: the state cases pick the range, the
            // range is enqueued, and bit 3 either ends the record or adds one overlay placement.
            while (true) {
                select: {
                    // With guard zero the ranges come out as 1 → 0..0, 2 → 1..1, 3 → 0..1, 4 and 5
                    // → 2..2, 6 → 1..2, and 7 keeps the default 0..2.
                    if (current == 1) {
                        lastState = 0;
                        if (guard == 0) {
                            break select;
                        }
                    }
                    if (states == 2) {
                        firstState = 1;
                        lastState = 1;
                        if (guard == 0) {
                            break select;
                        }
                    }
                    if (states == 3) {
                        lastState = 1;
                        if (guard == 0) {
                            break select;
                        }
                    }
                    if (states == 4) {
                        firstState = 2;
                        if (guard == 0) {
                            break select;
                        }
                    }
                    if (states == 5) {
                        // Type 5 places the character twice: a neutral copy with its own matrix
                        // and color, then the state-2 entry below. The copies keep the later entry
                        // from sharing mutable state with this one.
                        enqueue(new Bitmap(0, 0, id, depth, new Matrix(matrix), new ColorTransform(color), -1, "", -1, null));
                        firstState = 2;
                        if (guard == 0) {
                            break select;
                        }
                    }
                    if (states == 6) {
                        firstState = 1;
                    }
                }
                if (states != 0) {
                    enqueue(new Bitmap(firstState, lastState, id, depth, matrix, color, -1, "", -1, null));
                }
                // Without bit 3 the record is finished and the outer loop reads the next flags
                // byte.
                if ((flags & 8) == 0) {
                    break;
                }
                current = states;
                if (guard == 0) {
                    // When the record was already enqueued above, the overlay gets its own matrix
                    // and color copies so the two Bitmaps never share them; with states zero the
                    // originals go straight to the overlay.
                    if (current != 0) {
                        matrix = new Matrix(matrix);
                        color = new ColorTransform(color);
                    }
                    // The overlay entry uses 0 as both its first and last state.
                    overlay.enqueue(new Bitmap(0, 0, id, depth, matrix, color, -1, "", -1, null));
                    break;
                }
            }
        }
        if (offset != 0) {
            // Each action record is a length word, a condition mask, then code up to end; a zero
            // length marks the last record, whose code runs to the end of the source.
            actions: while (true) {
                int length = source.readUI16();
                // end is measured from the start of the length word: a length of 10 read at
                // position 100 leaves position at 102, so end is 102 + 10 - 2 = 110.
                int end = source.position + length - 2;
                if (length == 0) {
                    end = source.end;
                }
                int mask = source.readUI16();
                // Every record gets its own interpreter over the shared data, added to the movie's
                // list, and one FunctionValue covering the bytes from after the mask up to end.
                ActionInterpreter interpreter = new ActionInterpreter(source.data, source.movie);
                source.movie.interpreters.addElement(interpreter);
                FunctionValue function = new FunctionValue(interpreter, source.position, end, null, 4, 0, null, null, 0);
                int bit = 0;
                int checkEnd;
                if (guard != 0) {
                    checkEnd = 0;
                } else {
                    checkEnd = 1;
                }
                // With guard zero the loop visits bits 0 to 15 of the mask; on reaching 16 it
                // moves the source to end, then either reads the next record or, for a zero
                // length, leaves the actions loop.
                while (true) {
                    int test;
                    if (checkEnd != 0) {
                        if (bit < 16) {
                            checkEnd = 0;
                            continue;
                        }
                        source.position = end;
                        test = length;
                        if (guard == 0) {
                            if (test == 0) {
                                break actions;
                            }
                            break;
                        }
                    } else {
                        test = mask & 1 << bit;
                    }
                    // Only bits 0 to 8 bind handlers; set bits 9 to 15 are passed over.
                    if (test != 0 && bit <= 8) {
                        // map each condition bit to its event slot
                        int eventSlot = 0;
                        // Bits 4 and 8 share slot 16 and bits 5 and 7 share slot 15, so setting
                        // both bits of a pair still stores this record's single function.
                        slot: {
                            if (bit == 0) {
                                eventSlot = 13;
                                if (guard == 0) {
                                    break slot;
                                }
                            }
                            if (bit == 1) {
                                eventSlot = 14;
                                if (guard == 0) {
                                    break slot;
                                }
                            }
                            if (bit == 2) {
                                eventSlot = 10;
                                if (guard == 0) {
                                    break slot;
                                }
                            }
                            if (bit == 3) {
                                eventSlot = 11;
                                if (guard == 0) {
                                    break slot;
                                }
                            }
                            if (bit == 4) {
                                eventSlot = 16;
                                if (guard == 0) {
                                    break slot;
                                }
                            }
                            if (bit == 5) {
                                eventSlot = 15;
                                if (guard == 0) {
                                    break slot;
                                }
                            }
                            if (bit == 6) {
                                eventSlot = 12;
                                if (guard == 0) {
                                    break slot;
                                }
                            }
                            if (bit == 7) {
                                eventSlot = 15;
                                if (guard == 0) {
                                    break slot;
                                }
                            }
                            if (bit == 8) {
                                eventSlot = 16;
                            }
                        }
                        eventActions[eventSlot] = function;
                    }
                    bit++;
                    checkEnd = 1;
                }
            }
        }
        // Runs after all enqueues on both tables, and read returns the size from the header rather
        // than a count of bytes consumed.
        this.syncCount();
        overlay.syncCount();
        overlay.context = source.movie;
        return size;
    }
}
