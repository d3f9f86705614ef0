/**
 * Reads little-endian integers, floats, doubles, zero-terminated strings and bit-packed records
 * from a byte array, using the shared byte cursor position and a bit buffer for bit fields. The
 * bit-field readers readRect, readMatrix and readColorTransform first empty the bit buffer, so
 * each record starts on a byte boundary. The byte readers ignore the bit buffer and read straight
 * from position. swfVersion selects how strings are decoded.
 */
class SwfBitReader {
    byte[] data;
    /**
     * bitBuffer holds the unread low bits of the last byte loaded by readBits, and bitCount says
     * how many there are.
     */
    int position, bitCursor, bitBuffer, bitCount, swfVersion;

    final void setData(byte[] data, int start) {
        this.data = data;
        this.position = start;
    }


    /**
     * Drops any leftover bits, so the next readBits loads a fresh byte.
     */
    final void alignToByte()  {
        bitBuffer = bitCount = 0;
    }

    // return bits as unsigned integer
    final int readBits(int n) {
        // Bits are taken most significant first. For example, with 3 buffered bits 101 and n = 5,
        // the value becomes 10100, the next byte (say 0xC0) is loaded, its top 2 bits 11 are added
        // to give 10111 (23), and 6 bits stay buffered. When ScriptObject.unsafeFlag is non-zero,
        // the loop returns right after loading a byte.
        int unsafe = ScriptObject.unsafeFlag;
        int value = 0;
        for (;;) {
            int remaining = n - bitCount;
            if (remaining <= 0) break;
            value |= bitBuffer << remaining;
            n -= bitCount;
            bitBuffer = data[position++] & 0xFF;
            bitCount = 8;
            if (unsafe != 0) return value;
        }
        value |= bitBuffer >>> (bitCount - n);
        bitCount -= n;
        bitBuffer &= (0xFF >>> (8 - bitCount));
        return value;
    }

    // return bits as signed integer
    final int readSignedBits(int n) {
        // Sign-extends from bit n-1: with n = 4, the raw value 1110 (14) becomes -2.
        int value = readBits(n);
        int signBit = 1 << (n - 1);
        if ((value & signBit) != 0) value |= -1 << n;
        return value;
    }

    final int readUI8() {
        return data[position++] & 0xFF;
    }

    final int readUI16() {
        // Little-endian: the bytes 0x34 then 0x12 give 0x1234.
        int value = (data[position] & 0xFF) | (data[position + 1] & 0xFF) << 8;
        position += 2;
        return value;
    }

    final int readSI16() {
        int value = readUI16();
        // For example, 0xFFFE becomes -2.
        if ((value & 0x8000) != 0) value |= 0xFFFF0000;
        return value;
    }

    final int readS32() {
        int value = (data[position] & 0xFF)
                | (data[position + 1] & 0xFF) << 8
                | (data[position + 2] & 0xFF) << 16
                | (data[position + 3] & 0xFF) << 24;
        position += 4;
        return value;
    }

    final long readLong() {
        // The first four bytes form the high word and the next four the low word. The low word is
        // masked to unsigned so that adding it does not carry a sign into the high word.
        long lo = ((data[position + 4] & 0xFF) | (data[position + 5] & 0xFF) << 8 | (data[position + 6] & 0xFF) << 16 | (data[position + 7] & 0xFF) << 24) & 0xFFFFFFFFL;
        long hi = (data[position]     & 0xFF) | (data[position + 1] & 0xFF) << 8 | (data[position + 2] & 0xFF) << 16 | (data[position + 3] & 0xFF) << 24;
        position += 8;
        return (lo + (hi << 32));
    }

    final float readFloat() {
        return Float.intBitsToFloat(readS32());
    }

    final double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    void readColorTransform(ColorTransform transform)  {
        bitBuffer = bitCount = 0;
        // Two mode bits: value 1 means scale fields follow (otherwise each scale is 256), and
        // value 2 means offset fields follow (otherwise 0). All fields share the 4-bit width n.
        transform.mode = readBits(2);
        int n = readBits(4);
        scales: {
            if ((transform.mode & 1) != 0) {
                transform.redScale = readSignedBits(n);
                transform.greenScale = readSignedBits(n);
                transform.blueScale = readSignedBits(n);
                transform.alphaScale = readSignedBits(n);
                if (ScriptObject.unsafeFlag == 0) break scales;
            }
            transform.redScale = transform.greenScale = transform.blueScale = transform.alphaScale = 256;
        }
        if ((transform.mode & 2) != 0) {
            transform.redOffset = readSignedBits(n);
            transform.greenOffset = readSignedBits(n);
            transform.blueOffset = readSignedBits(n);
            transform.alphaOffset = readSignedBits(n);
        } else {
            transform.redOffset = transform.greenOffset = transform.blueOffset = transform.alphaOffset = 0;
        }
    }

    final int readRgb(int n) {
        int redByte, greenByte, blueByte, alphaByte;

        // For n below 3, three bytes are read and alpha is fixed at 0xFF; otherwise four bytes are
        // read in red, green, blue, alpha order. Both results are packed as alpha, red, green,
        // blue from the high byte down.
        if (n < 3) {
            redByte = data[position++] & 0xFF;
            greenByte = data[position++] & 0xFF;
            blueByte = data[position++] & 0xFF;
            alphaByte = 0xFF;
            if (ScriptObject.unsafeFlag == 0) return alphaByte << 24 | redByte << 16 | greenByte << 8 | blueByte;
        }

        redByte = data[position++] & 0xFF;
        greenByte = data[position++] & 0xFF;
        blueByte = data[position++] & 0xFF;
        alphaByte = data[position++] & 0xFF;

        return redByte << 16 | greenByte << 8 | blueByte | alphaByte << 24;
    }

    final Rect readRect()  {
        bitBuffer = bitCount = 0;
        // A 5-bit width, then four signed fields of that width in xMin, xMax, yMin, yMax order.
        int n = readBits(5);
        Rect r = new Rect();
        r.xMin = readSignedBits(n);
        r.xMax = readSignedBits(n);
        r.yMin = readSignedBits(n);
        r.yMax = readSignedBits(n);
        return r;
    }

    final Matrix readMatrix() {
        int unsafe = ScriptObject.unsafeFlag;
        bitBuffer = bitCount = 0;
        Matrix transform = new Matrix();

        int n;
        // An optional scale pair (default 65536 each) and an optional rotate pair (default 0 each)
        // come first, each with its own 5-bit width; the translation pair is always present.
        if (readBits(1) != 0) {
            n = readBits(5);
            transform.a = readSignedBits(n);
            transform.d = readSignedBits(n);
            if (unsafe != 0) transform.a = transform.d = 65536;
        } else transform.a = transform.d = 65536;

        if (readBits(1) != 0) {
            n = readBits(5);
            transform.b = readSignedBits(n);
            transform.c = readSignedBits(n);
            if (unsafe != 0) transform.b = transform.c = 0;
        } else transform.b = transform.c = 0;

        n = readBits(5);
        transform.e = readSignedBits(n);
        transform.f = readSignedBits(n);

        return transform;
    }

    final String readString() {
        String string = "";       
        // Below version 6, each byte becomes one char up to the zero terminator. From version 6
        // on, bytes up to 0x7F are appended directly; at the first byte above 0x7F, the rest up to
        // the terminator is decoded as UTF-8 in one piece. position always ends past the
        // terminator or at the array end, and if decoding fails the string keeps only the prefix
        // read so far.
        if (swfVersion < 6) {
            while (this.position < data.length) {
                byte b= data[this.position++];
                if (b == 0) break;
                string = new StringBuffer().append(string).append((char)(b & 0xFF)).toString();
            }
        } else {
            while (this.position < data.length) {
                byte b= data[this.position++];
                if (b == 0) break;
                char c= (char)(b & 0xFF);
                if (c > 0x7F) {
                    int start= this.position-1;
                    while (this.position < data.length) {
                        if (data[this.position++] == 0) break;
                    }
                    // the terminating zero byte is not part of the string
                    int stop= this.position;
                    if (data[stop-1] == 0) stop--;
                    try {
                        string= new StringBuffer().append(string).append(new String(data, start, stop-start, "UTF8")).toString();
                    } catch (Exception e) {}
                    break;
                } else string = new StringBuffer().append(string).append(c).toString();
            }
        }
        return string;
    }
}
