// Test helper: assembles SWF action bytecode in the layout ActionInterpreter.execute reads.
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds action bytecode as a growing byte stream, each call appending one action and returning
 * this for chaining; branch targets stay as placeholders until bytes() patches them from the
 * labels.
 */
public final class ActionAssembler {
    /**
     * Codes below 0x80 are written as a bare byte by op(); codes from 0x80 up carry a 16-bit
     * length and a body, so they go through record().
     */
    public static final int END = 0x00, NEXT_FRAME = 0x04, PREV_FRAME = 0x05, PLAY = 0x06, STOP = 0x07,
            STOP_SOUNDS = 0x09, SUBTRACT = 0x0B, MULTIPLY = 0x0C, DIVIDE = 0x0D, AND = 0x10, OR = 0x11,
            NOT = 0x12, STRING_LENGTH = 0x14, POP = 0x17, TO_INTEGER = 0x18, GET_VARIABLE = 0x1C,
            SET_VARIABLE = 0x1D, SET_TARGET2 = 0x20, STRING_ADD = 0x21, GET_PROPERTY = 0x22,
            SET_PROPERTY = 0x23, REMOVE_SPRITE = 0x25, TRACE = 0x26, CAST_OP = 0x2B, IMPLEMENTS_OP = 0x2C,
            RANDOM_NUMBER = 0x30, GET_TIME = 0x34, DELETE = 0x3A, DELETE2 = 0x3B, DEFINE_LOCAL = 0x3C,
            CALL_FUNCTION = 0x3D, RETURN = 0x3E, MODULO = 0x3F, NEW_OBJECT = 0x40, DEFINE_LOCAL2 = 0x41,
            INIT_ARRAY = 0x42, INIT_OBJECT = 0x43, TYPEOF = 0x44, ADD2 = 0x47, LESS2 = 0x48, EQUALS2 = 0x49,
            TO_NUMBER = 0x4A, TO_STRING = 0x4B, PUSH_DUPLICATE = 0x4C, STACK_SWAP = 0x4D, GET_MEMBER = 0x4E,
            SET_MEMBER = 0x4F, INCREMENT = 0x50, DECREMENT = 0x51, CALL_METHOD = 0x52, NEW_METHOD = 0x53,
            INSTANCEOF = 0x54, ENUMERATE2 = 0x55, BIT_AND = 0x60, BIT_OR = 0x61, BIT_XOR = 0x62,
            BIT_LSHIFT = 0x63, BIT_RSHIFT = 0x64, STRICT_EQUALS = 0x66, GREATER = 0x67, EXTENDS = 0x69;

    /**
     * A marker distinct from null: push writes type 3 for it and type 2 for null.
     */
    public static final Object UNDEFINED = new Object() {
        @Override public String toString() { return "UNDEFINED"; }
    };

    public static final class Reg {
        public final int index;
        private Reg(int index) { this.index = index; }
        @Override public String toString() { return "reg(" + index + ")"; }
    }

    public static final class Constant {
        public final int index;
        private Constant(int index) { this.index = index; }
        @Override public String toString() { return "constant(" + index + ")"; }
    }

    /**
     * The index must fit the single byte that push writes after type 4.
     */
    public static Reg reg(int index) { return new Reg(checkRange(index, 0xFF)); }

    /**
     * Indices up to 255 are pushed as type 8 with one byte, larger ones as type 9 with two bytes.
     */
    public static Constant constant(int index) { return new Constant(checkRange(index, 0xFFFF)); }

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final Map<String, Integer> labels = new HashMap<>();
    /**
     * Each entry holds the offset of a branch's two placeholder bytes and the label name to patch
     * in there.
     */
    private final List<Object[]> fixups = new ArrayList<>();

    public ActionAssembler op(int code) {
        // Rejects codes that need a length field, so a one-byte action never leaves a reader
        // expecting a body.
        if (code < 0 || code >= 0x80) throw new IllegalArgumentException("not a one-byte opcode: " + code);
        out.write(code);
        return this;
    }

    /**
     * Each value becomes a type byte and its payload, all in one push record; for example Integer
     * 5 gives 07 05 00 00 00. A null varargs array is taken as one null value.
     */
    public ActionAssembler push(Object... values) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (Object v : values == null ? new Object[] {null} : values) {
            if (v instanceof String s) { b.write(0); str(b, s); }
            else if (v instanceof Float f) { b.write(1); s32(b, Float.floatToIntBits(f)); }
            else if (v == null) b.write(2);
            else if (v == UNDEFINED) b.write(3);
            else if (v instanceof Reg r) { b.write(4); b.write(r.index); }
            else if (v instanceof Boolean z) { b.write(5); b.write(z ? 1 : 0); }
            else if (v instanceof Double d) {
                // The high 32 bits go first, each half little-endian: 1.0 (bits
                // 0x3FF0000000000000) gives 00 00 F0 3F 00 00 00 00.
                long bits = Double.doubleToLongBits(d);
                b.write(6); s32(b, (int) (bits >>> 32)); s32(b, (int) bits);
            }
            else if (v instanceof Integer i) { b.write(7); s32(b, i); }
            else if (v instanceof Constant c && c.index < 256) { b.write(8); b.write(c.index); }
            else if (v instanceof Constant c) { b.write(9); u16(b, c.index); }
            else throw new IllegalArgumentException("cannot push " + v.getClass().getName());
        }
        return record(0x96, b);
    }

    public ActionAssembler constants(String... pool) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The count comes first, then each string NUL-terminated.
        u16(b, pool.length);
        for (String s : pool) str(b, s);
        return record(0x88, b);
    }

    public ActionAssembler label(String name) {
        // A label marks the current offset and may come before or after the branches that use it;
        // reusing a name is rejected.
        if (labels.putIfAbsent(name, out.size()) != null) throw new IllegalArgumentException("duplicate label " + name);
        return this;
    }

    public ActionAssembler jump(String label) { return branch(0x99, label); }

    public ActionAssembler ifTrue(String label) { return branch(0x9D, label); }

    /**
     * The offset is taken relative to the end of the branch, at + 2. A jump at offset 0 has its
     * placeholder at 3, so a label at 5 patches in 0.
     */
    private ActionAssembler branch(int code, String label) {
        out.write(code);
        u16(out, 2);
        fixups.add(new Object[] {out.size(), label});
        u16(out, 0);
        return this;
    }

    /**
     * The body is resolved on its own by body.bytes(), so its branches can only target its own
     * labels; its length goes in the header and its code follows the record.
     */
    public ActionAssembler function(String name, String[] params, ActionAssembler body) {
        byte[] code = body.bytes();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        str(b, name);
        u16(b, params.length);
        for (String p : params) str(b, p);
        u16(b, checkRange(code.length, 0xFFFF));
        return record(0x9B, b).append(code);
    }

    /**
     * paramRegisters, when given, must match params one for one; null writes register 0 before
     * every name.
     */
    public ActionAssembler function2(String name, int registerCount, int flags, String[] params, int[] paramRegisters, ActionAssembler body) {
        if (paramRegisters != null && paramRegisters.length != params.length) throw new IllegalArgumentException("params/registers length mismatch");
        byte[] code = body.bytes();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        str(b, name);
        u16(b, params.length);
        b.write(checkRange(registerCount, 0xFF));
        u16(b, checkRange(flags, 0xFFFF));
        for (int i = 0; i < params.length; i++) {
            b.write(paramRegisters == null ? 0 : checkRange(paramRegisters[i], 0xFF));
            str(b, params[i]);
        }
        u16(b, checkRange(code.length, 0xFFFF));
        return record(0x8E, b).append(code);
    }

    public ActionAssembler tryCatch(ActionAssembler tryBody, Object catchNameOrReg, ActionAssembler catchBody, ActionAssembler finallyBody) {
        byte[] t = tryBody.bytes();
        byte[] c = catchBody == null ? new byte[0] : catchBody.bytes();
        byte[] f = finallyBody == null ? new byte[0] : finallyBody.bytes();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        boolean inReg = catchNameOrReg instanceof Reg;
        // Bit 1 means a catch block, bit 2 a finally block, bit 4 that the caught value goes to a
        // register rather than a named variable.
        b.write((catchBody != null ? 1 : 0) | (finallyBody != null ? 2 : 0) | (inReg ? 4 : 0));
        u16(b, checkRange(t.length, 0xFFFF));
        u16(b, checkRange(c.length, 0xFFFF));
        u16(b, checkRange(f.length, 0xFFFF));
        // A null catch name is written as an empty name; the three blocks then follow the record
        // in try, catch, finally order.
        if (inReg) b.write(((Reg) catchNameOrReg).index);
        else str(b, catchNameOrReg == null ? "" : (String) catchNameOrReg);
        return record(0x8F, b).append(t).append(c).append(f);
    }

    /**
     * The register number is the single byte of the record body.
     */
    public ActionAssembler storeRegister(int register) { return record(0x87, bytesOf(checkRange(register, 0xFF))); }

    public ActionAssembler with(ActionAssembler body) {
        byte[] code = body.bytes();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        u16(b, checkRange(code.length, 0xFFFF));
        return record(0x94, b).append(code);
    }

    public ActionAssembler gotoFrame(int frameIndex) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        u16(b, checkRange(frameIndex, 0xFFFF));
        return record(0x81, b);
    }

    public ActionAssembler getUrl(String url, String target) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        str(b, url);
        str(b, target);
        return record(0x83, b);
    }

    public ActionAssembler setTarget(String name) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        str(b, name);
        return record(0x8B, b);
    }

    public ActionAssembler gotoLabel(String label) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        str(b, label);
        return record(0x8C, b);
    }

    public ActionAssembler getUrl2(int flags) { return record(0x9A, bytesOf(checkRange(flags, 0xFF))); }

    public ActionAssembler gotoFrame2(boolean play) { return record(0x9F, bytesOf(play ? 1 : 0)); }

    /**
     * Bit 2 of the flag byte tells a reader that the 16-bit scene bias follows.
     */
    public ActionAssembler gotoFrame2(boolean play, int sceneBias) {
        ByteArrayOutputStream b = bytesOf((play ? 1 : 0) | 2);
        u16(b, checkRange(sceneBias, 0xFFFF));
        return record(0x9F, b);
    }

    /**
     * Writes only the low 8 bits of each value with no checks, so malformed streams can be built
     * on purpose.
     */
    public ActionAssembler raw(int... bytes) {
        for (int v : bytes) out.write(v);
        return this;
    }

    /**
     * bytes() adds no terminator; a stream that needs the END action must call this.
     */
    public ActionAssembler end() {
        out.write(0);
        return this;
    }

    public int size() { return out.size(); }

    /**
     * Patches a copy of the stream, so bytes() can be called more than once and the builder can
     * still grow afterwards.
     */
    public byte[] bytes() {
        byte[] data = out.toByteArray();
        for (Object[] f : fixups) {
            int at = (Integer) f[0];
            Integer target = labels.get((String) f[1]);
            if (target == null) throw new IllegalStateException("undefined label " + f[1]);
            int rel = target - (at + 2);
            // The offset must fit a signed 16-bit field; it is stored little-endian in the two
            // placeholder bytes.
            if (rel < Short.MIN_VALUE || rel > Short.MAX_VALUE) throw new IllegalStateException("branch too far to " + f[1]);
            data[at] = (byte) rel;
            data[at + 1] = (byte) (rel >> 8);
        }
        return data;
    }

    private ActionAssembler record(int code, ByteArrayOutputStream body) {
        out.write(code);
        // Every record body is limited to 0xFFFF bytes by its 16-bit length field.
        u16(out, checkRange(body.size(), 0xFFFF));
        out.writeBytes(body.toByteArray());
        return this;
    }

    private ActionAssembler append(byte[] code) {
        out.writeBytes(code);
        return this;
    }

    private static ByteArrayOutputStream bytesOf(int b) {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.write(b);
        return s;
    }

    private static int checkRange(int v, int max) {
        if (v < 0 || v > max) throw new IllegalArgumentException(v + " out of range 0.." + max);
        return v;
    }

    /**
     * Writes the low 16 bits low byte first; higher bits are dropped.
     */
    private static void u16(ByteArrayOutputStream b, int v) {
        b.write(v & 0xFF);
        b.write((v >> 8) & 0xFF);
    }

    /**
     * The low half goes first, so the whole int comes out little-endian.
     */
    private static void s32(ByteArrayOutputStream b, int v) {
        u16(b, v & 0xFFFF);
        u16(b, v >>> 16);
    }

    private static void str(ByteArrayOutputStream b, String s) {
        // A NUL would end the string early for a reader of NUL-terminated strings, so it is
        // refused; the text is written as UTF-8.
        if (s.indexOf('\0') >= 0) throw new IllegalArgumentException("NUL inside string");
        b.writeBytes(s.getBytes(StandardCharsets.UTF_8));
        b.write(0);
    }
}
