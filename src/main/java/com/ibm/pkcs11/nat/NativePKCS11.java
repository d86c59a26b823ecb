/*
 * Binds a PKCS #11 module through JNA and maps each C_ function onto the abstract PKCS11,
 * PKCS11Slot, PKCS11Session and PKCS11Object API. Slot, Session and Obj each hold one native
 * handle and reach the loaded Module m through their outer object or their session. tmpl packs
 * templates and mechanisms into one Memory block, the cursor class Info reads info structures, and
 * every return value passes through ck. Calls follow the module's lifecycle: libInitialize, then
 * getSlotList, openSession and object or crypto calls, then close and libFinalize.
 */
package com.ibm.pkcs11.nat;

import com.ibm.pkcs11.PKCS11;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11MechanismInfo;
import com.ibm.pkcs11.PKCS11Notifyable;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;
import com.ibm.pkcs11.PKCS11SessionInfo;
import com.ibm.pkcs11.PKCS11Slot;
import com.ibm.pkcs11.PKCS11SlotInfo;
import com.ibm.pkcs11.PKCS11TokenInfo;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * A PKCS #11 module (a shared library path) whose C_ functions are called through JNA. Every
 * CK_ULONG is a NativeLong, and every CK_RV other than CKR_OK is thrown as a PKCS11Exception with
 * that code.
 */
public class NativePKCS11 extends PKCS11 {

    /**
     * Method names must match the exported C symbols, because JNA binds each one by name; CK_ULONG
     * values and handles are NativeLong, byte[] arguments are passed as pointers to the start of
     * the array, and output counts use NativeLongByReference.
     */
    public interface Module extends Library {
        NativeLong C_Initialize(Pointer args);
        NativeLong C_Finalize(Pointer reserved);
        NativeLong C_GetInfo(Pointer info);
        NativeLong C_GetSlotList(byte tokenPresent, Pointer slots, NativeLongByReference count);
        NativeLong C_GetSlotInfo(NativeLong slot, Pointer info);
        NativeLong C_GetTokenInfo(NativeLong slot, Pointer info);
        NativeLong C_GetMechanismList(NativeLong slot, Pointer types, NativeLongByReference count);
        NativeLong C_GetMechanismInfo(NativeLong slot, NativeLong type, Pointer info);
        NativeLong C_InitToken(NativeLong slot, byte[] pin, NativeLong pinLen, byte[] label);
        NativeLong C_InitPIN(NativeLong h, byte[] pin, NativeLong pinLen);
        NativeLong C_SetPIN(NativeLong h, byte[] oldPin, NativeLong oldLen, byte[] newPin, NativeLong newLen);
        NativeLong C_OpenSession(NativeLong slot, NativeLong flags, Pointer app, Pointer notify, NativeLongByReference h);
        NativeLong C_CloseSession(NativeLong h);
        NativeLong C_CloseAllSessions(NativeLong slot);
        NativeLong C_GetSessionInfo(NativeLong h, Pointer info);
        NativeLong C_GetOperationState(NativeLong h, byte[] state, NativeLongByReference len);
        NativeLong C_SetOperationState(NativeLong h, byte[] state, NativeLong len, NativeLong encKey, NativeLong authKey);
        NativeLong C_Login(NativeLong h, NativeLong userType, byte[] pin, NativeLong pinLen);
        NativeLong C_Logout(NativeLong h);
        NativeLong C_CreateObject(NativeLong h, Pointer tmpl, NativeLong n, NativeLongByReference obj);
        NativeLong C_DestroyObject(NativeLong h, NativeLong obj);
        NativeLong C_GetAttributeValue(NativeLong h, NativeLong obj, Pointer tmpl, NativeLong n);
        NativeLong C_SetAttributeValue(NativeLong h, NativeLong obj, Pointer tmpl, NativeLong n);
        NativeLong C_FindObjectsInit(NativeLong h, Pointer tmpl, NativeLong n);
        NativeLong C_FindObjects(NativeLong h, NativeLongByReference obj, NativeLong max, NativeLongByReference n);
        NativeLong C_FindObjectsFinal(NativeLong h);
        NativeLong C_EncryptInit(NativeLong h, Pointer mech, NativeLong key);
        NativeLong C_Encrypt(NativeLong h, byte[] in, NativeLong inLen, byte[] out, NativeLongByReference outLen);
        NativeLong C_EncryptUpdate(NativeLong h, byte[] in, NativeLong inLen, byte[] out, NativeLongByReference outLen);
        NativeLong C_EncryptFinal(NativeLong h, byte[] out, NativeLongByReference outLen);
        NativeLong C_DecryptInit(NativeLong h, Pointer mech, NativeLong key);
        NativeLong C_Decrypt(NativeLong h, byte[] in, NativeLong inLen, byte[] out, NativeLongByReference outLen);
        NativeLong C_DecryptUpdate(NativeLong h, byte[] in, NativeLong inLen, byte[] out, NativeLongByReference outLen);
        NativeLong C_DecryptFinal(NativeLong h, byte[] out, NativeLongByReference outLen);
        NativeLong C_DigestInit(NativeLong h, Pointer mech);
        NativeLong C_Digest(NativeLong h, byte[] in, NativeLong inLen, byte[] out, NativeLongByReference outLen);
        NativeLong C_DigestUpdate(NativeLong h, byte[] in, NativeLong inLen);
        NativeLong C_DigestKey(NativeLong h, NativeLong key);
        NativeLong C_DigestFinal(NativeLong h, byte[] out, NativeLongByReference outLen);
        NativeLong C_SignInit(NativeLong h, Pointer mech, NativeLong key);
        NativeLong C_Sign(NativeLong h, byte[] in, NativeLong inLen, byte[] out, NativeLongByReference outLen);
        NativeLong C_SignUpdate(NativeLong h, byte[] in, NativeLong inLen);
        NativeLong C_SignFinal(NativeLong h, byte[] out, NativeLongByReference outLen);
        NativeLong C_SignRecoverInit(NativeLong h, Pointer mech, NativeLong key);
        NativeLong C_SignRecover(NativeLong h, byte[] in, NativeLong inLen, byte[] out, NativeLongByReference outLen);
        NativeLong C_VerifyInit(NativeLong h, Pointer mech, NativeLong key);
        NativeLong C_Verify(NativeLong h, byte[] in, NativeLong inLen, byte[] sig, NativeLong sigLen);
        NativeLong C_VerifyUpdate(NativeLong h, byte[] in, NativeLong inLen);
        NativeLong C_VerifyFinal(NativeLong h, byte[] sig, NativeLong sigLen);
        NativeLong C_VerifyRecoverInit(NativeLong h, Pointer mech, NativeLong key);
        NativeLong C_VerifyRecover(NativeLong h, byte[] in, NativeLong inLen, byte[] out, NativeLongByReference outLen);
        NativeLong C_DigestEncryptUpdate(NativeLong h, byte[] in, NativeLong inLen, byte[] out, NativeLongByReference outLen);
        NativeLong C_DecryptDigestUpdate(NativeLong h, byte[] in, NativeLong inLen, byte[] out, NativeLongByReference outLen);
        NativeLong C_SignEncryptUpdate(NativeLong h, byte[] in, NativeLong inLen, byte[] out, NativeLongByReference outLen);
        NativeLong C_DecryptVerifyUpdate(NativeLong h, byte[] in, NativeLong inLen, byte[] out, NativeLongByReference outLen);
        NativeLong C_GenerateKey(NativeLong h, Pointer mech, Pointer tmpl, NativeLong n, NativeLongByReference key);
        NativeLong C_GenerateKeyPair(NativeLong h, Pointer mech, Pointer pubTmpl, NativeLong pubN,
            Pointer privTmpl, NativeLong privN, NativeLongByReference pub, NativeLongByReference priv);
        NativeLong C_WrapKey(NativeLong h, Pointer mech, NativeLong wrapping, NativeLong key, byte[] out, NativeLongByReference outLen);
        NativeLong C_UnwrapKey(NativeLong h, Pointer mech, NativeLong unwrapping, byte[] in, NativeLong inLen,
            Pointer tmpl, NativeLong n, NativeLongByReference key);
        NativeLong C_DeriveKey(NativeLong h, Pointer mech, NativeLong base, Pointer tmpl, NativeLong n, NativeLongByReference key);
        NativeLong C_SeedRandom(NativeLong h, byte[] in, NativeLong inLen);
        NativeLong C_GenerateRandom(NativeLong h, byte[] out, NativeLong outLen);
        NativeLong C_GetFunctionStatus(NativeLong h);
        NativeLong C_CancelFunction(NativeLong h);
    }

    // the shapes shared by several C_ functions
    interface Io { NativeLong f(NativeLong h, byte[] in, NativeLong inLen, byte[] out, NativeLongByReference outLen); }
    /**
     * Out covers the Final calls and C_GetOperationState: a buffer whose capacity is passed in and
     * whose produced length the module writes back.
     */
    interface Out { NativeLong f(NativeLong h, byte[] out, NativeLongByReference outLen); }
    /**
     * In covers the Update calls that produce no output.
     */
    interface In { NativeLong f(NativeLong h, byte[] in, NativeLong inLen); }
    /**
     * Init covers every Init call that takes a mechanism and a key handle; C_DigestInit takes no
     * key, so it is called directly.
     */
    interface Init { NativeLong f(NativeLong h, Pointer mech, NativeLong key); }

    // sizes in a CK_ATTRIBUTE (and CK_MECHANISM, laid out alike): type, pointer, length
    static final int ULONG_SIZE = NativeLong.SIZE, ATTRIBUTE_SIZE = 2 * ULONG_SIZE + Native.POINTER_SIZE;

    /**
     * Bound once in the constructor and shared by every Slot, Session and Obj created from this
     * instance.
     */
    final Module m;

    public NativePKCS11(String modulePath) {
        // Native.load opens the shared library and returns a proxy whose methods call the symbols
        // of the same name.
        m = Native.load(modulePath, Module.class);
    }

    static void ck(NativeLong rv) {
        // Any nonzero CK_RV becomes a PKCS11Exception carrying its low 32 bits; zero returns
        // without effect.
        if (rv.longValue() != 0) {
            throw new PKCS11Exception(rv.intValue());
        }
    }

    static NativeLong ul(long v) {
        // Builds an unsigned NativeLong from the low 32 bits, so an int such as -1 becomes
        // 0xffffffff rather than a negative long; this is how Java ints carry CK_ULONG values.
        return new NativeLong(v & 0xffffffffL, true);
    }

    static byte[] copy(byte[] b, int off, int len) {
        // JNA passes an array starting at its first element, so a slice given as offset and length
        // must be copied out; null stays null.
        return b == null ? null : Arrays.copyOfRange(b, off, off + len);
    }

    static byte[] pin(Object o) {
        // Raw bytes pass through unchanged, and anything else goes through its toString in UTF-8,
        // so a String PIN or label works; null passes through and len then reports 0.
        return o == null || o instanceof byte[] ? (byte[])o : o.toString().getBytes(UTF_8);
    }

    static NativeLong len(byte[] b) {
        // Null counts as length 0, matching what pin and copy return for null input.
        return ul(b == null ? 0 : b.length);
    }

    static byte[] ulBytes(long v) {
        // Lays v out as a CK_ULONG in native byte order and width, 4 or 8 bytes, so the module
        // reads it as its own unsigned long; with 4 bytes the high half is dropped.
        ByteBuffer b = ByteBuffer.allocate(ULONG_SIZE).order(ByteOrder.nativeOrder());
        return (ULONG_SIZE == 8 ? b.putLong(v) : b.putInt((int)v)).array();
    }

    /**
     * A template value or mechanism parameter as its bytes: Integer as CK_ULONG, Boolean as
     * CK_BBOOL, String in UTF-8, BigInteger unsigned big-endian, a PKCS11Object as its handle.
     */
    static byte[] value(Object o) {
        // Null yields a null buffer, which tmpl turns into a null pointer with length 0, the
        // size-query form that C_GetAttributeValue expects.
        if (o == null || o instanceof byte[]) {
            return (byte[])o;
        } else if (o instanceof Integer) {
            // Masking keeps the value unsigned before widening, so Integer -1 is stored as four
            // 0xff bytes, or as 0x00000000ffffffff in 8 bytes.
            return ulBytes(((Integer)o).intValue() & 0xffffffffL);
        } else if (o instanceof Boolean) {
            return new byte[] { (byte)(((Boolean)o).booleanValue() ? 1 : 0) };
        } else if (o instanceof String) {
            return ((String)o).getBytes(UTF_8);
        } else if (o instanceof BigInteger) {
            byte[] b = ((BigInteger)o).toByteArray();
            // toByteArray adds a leading zero byte when the top bit is set; dropping it gives the
            // unsigned form, so 255 becomes {0xFF} rather than {0x00, 0xFF}, while zero keeps its
            // single byte.
            return b[0] == 0 && b.length > 1 ? copy(b, 1, b.length - 1) : b;
        } else if (o instanceof Obj) {
            // A PKCS11Object value stands for its handle, written as a CK_ULONG, for attributes or
            // parameters that name another object.
            return ulBytes(((Obj)o).h.longValue());
        }
        // Any other type fails here with code 0, before any native call is made.
        throw new PKCS11Exception("no encoding for " + o.getClass().getName());
    }

    /**
     * A CK_ATTRIBUTE array with the values in the same block after it (null for no attributes).
     * A CK_MECHANISM is the one-element form.
     */
    static Memory tmpl(int[] types, Object[] values) {
        int n = types == null ? 0 : types.length, size = n * ATTRIBUTE_SIZE;
        // Null or empty types give a null template, and callers pass a count of 0 with it; this
        // also avoids allocating a zero-sized Memory.
        if (n == 0) {
            return null;
        }
        byte[][] v = new byte[n][];
        for (int i = 0; i < n; i++) {
            // Values go after the attribute array, each rounded up to a multiple of 8 so the next
            // one stays aligned. Because + binds tighter than &, this is (length + 7) & ~7: 5
            // bytes reserve 8, 8 reserve 8, and 9 reserve 16.
            size += (v[i] = value(values[i])) == null ? 0 : v[i].length + 7 & ~7;
        }
        Memory t = new Memory(size);
        // at starts just past the n attribute records and advances by the same rounded sizes that
        // were summed into size, so every value lands inside the block.
        for (int i = 0, at = n * ATTRIBUTE_SIZE; i < n; i++) {
            t.setNativeLong(i * ATTRIBUTE_SIZE, ul(types[i]));
            // share(at) points into this same block, so one Memory owns the whole template and the
            // values need no separate allocation.
            t.setPointer(i * ATTRIBUTE_SIZE + ULONG_SIZE, v[i] == null ? null : t.share(at));
            // A null value gets length 0; otherwise the length is the real byte count, not the
            // padded size.
            t.setNativeLong(i * ATTRIBUTE_SIZE + ULONG_SIZE + Native.POINTER_SIZE, len(v[i]));
            if (v[i] != null) {
                t.write(at, v[i], 0, v[i].length);
                at += v[i].length + 7 & ~7;
            }
        }
        return t;
    }

    static Memory mech(int type, Object param) {
        // A CK_MECHANISM has the same type, pointer and length layout, so a one-attribute template
        // doubles as one; a null param gives a null parameter pointer with length 0.
        return tmpl(new int[] { type }, new Object[] { param });
    }

    static NativeLong h(PKCS11Object o) {
        // Null maps to handle 0; any non-null object must be an Obj from this binding, or the cast
        // throws ClassCastException.
        return o == null ? ul(0) : ((Obj)o).h;
    }

    static PKCS11Object[] objs(Session s, NativeLongByReference... h) {
        // Wraps each returned handle in an Obj bound to session s, in argument order, so
        // generateKeyPair gets the public key first and the private key second.
        PKCS11Object[] r = new PKCS11Object[h.length];
        for (int i = 0; i < h.length; i++) {
            r[i] = new Obj(s, h[i].getValue());
        }
        return r;
    }

    /** Reads a CK_..._INFO structure field by field, CK_ULONGs aligned as in C. */
    static class Info {
        /**
         * Fixed 256-byte capacity for every info structure read here; the module writes into it,
         * and the readers below walk it with the cursor o.
         */
        final Memory p = new Memory(256);
        /**
         * Byte offset of the next field; each reader advances it past what it read, so fields must
         * be read in structure order.
         */
        int o;

        String s(int n) {
            // Fixed-width, blank-padded text fields have no terminator; trim removes the padding.
            String r = new String(p.getByteArray(o, n), UTF_8).trim();
            o += n;
            return r;
        }

        int v() {
            // A CK_VERSION is two bytes, major then minor, packed here as major << 8 | minor for
            // versionString.
            o += 2;
            return (p.getByte(o - 2) & 0xff) << 8 | p.getByte(o - 1) & 0xff;
        }

        int u() {
            // Rounds o up to the next multiple of ULONG_SIZE, then steps past the field and reads
            // it. In getInfo, after the 2-byte version and the 32-byte manufacturer, o is 34, so
            // with 8-byte longs the flags are read at 40 and o becomes 48.
            o = (o + ULONG_SIZE - 1) / ULONG_SIZE * ULONG_SIZE + ULONG_SIZE;
            return p.getNativeLong(o - ULONG_SIZE).intValue();
        }
    }

    public void libInitialize() {
        // CK_C_INITIALIZE_ARGS with no mutex functions and CKF_OS_LOCKING_OK: Java calls from
        // several threads
        Memory args = new Memory(5 * Native.POINTER_SIZE + ULONG_SIZE);
        // Memory is allocated natively and is not zeroed, so clear is what makes the four mutex
        // function pointers and the reserved pointer null.
        args.clear();
        // The flags field follows the four function pointers, at offset 4 * POINTER_SIZE.
        args.setNativeLong(4 * Native.POINTER_SIZE, ul(2));
        ck(m.C_Initialize(args));
    }

    public void libFinalize() {
        // C_Finalize takes a reserved pointer that must be null.
        ck(m.C_Finalize(null));
    }

    public String getInfo() {
        Info i = new Info();
        ck(m.C_GetInfo(i.p));
        // The appends read the CK_INFO fields strictly in order, because each Info reader moves
        // the shared cursor; reordering them would misread every later field.
        return new StringBuffer("PKCS11Info:\n")
            .append("    Cryptoki version:  ").append(versionString(i.v())).append("\n")
            .append("    Manufacturer:      ").append(i.s(32)).append("\n")
            .append("    Flags:             ").append(i.u()).append("\n")
            .append("    Description:       ").append(i.s(32)).append("\n")
            .append("    Library version:   ").append(versionString(i.v()))
            .toString();
    }

    public PKCS11Slot[] getSlotList(boolean tokenPresent) {
        // A CK_BBOOL is one byte: 1 lists only the slots that hold a token.
        byte tp = (byte)(tokenPresent ? 1 : 0);
        NativeLongByReference n = new NativeLongByReference(ul(0));
        // The first call, with a null buffer, asks only for the count; the second fills ids and
        // rewrites n with the number actually written, and it fails through ck if more slots
        // appeared in between.
        ck(m.C_GetSlotList(tp, null, n));
        // One spare CK_ULONG keeps the allocation nonzero when the count is 0.
        Memory ids = new Memory(ULONG_SIZE * (n.getValue().longValue() + 1));
        ck(m.C_GetSlotList(tp, ids, n));
        // Sized from the second call's count, which is the number actually written.
        PKCS11Slot[] slots = new PKCS11Slot[n.getValue().intValue()];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new Slot(ids.getNativeLong(i * ULONG_SIZE));
        }
        return slots;
    }

    /**
     * Inner class, so its calls use the enclosing module m; id is the CK_SLOT_ID passed to every
     * slot-level call.
     */
    class Slot extends PKCS11Slot {
        final NativeLong id;

        Slot(NativeLong id) {
            this.id = id;
        }

        public void closeAllSessions() {
            // Closes every session the module has on this slot, including ones whose Session
            // objects are still held in Java.
            ck(m.C_CloseAllSessions(id));
        }

        /**
         * The module gets no callback: PKCS11Notifyable has no members to call.
         */
        public PKCS11Session openSession(int flags, PKCS11Notifyable callback, Object applicationData) {
            NativeLongByReference h = new NativeLongByReference();
            // The application and notify pointers are always null; flags go through unchanged, so
            // any flag bits PKCS #11 requires must already be set by the caller.
            ck(m.C_OpenSession(id, ul(flags), null, null, h));
            return new Session(this, h.getValue());
        }

        /**
         * The label is blank-padded to the 32 bytes C_InitToken takes.
         */
        public void initToken(Object soPIN, Object label) {
            // Both the PIN and the label go through pin, so either may be a String or a byte[];
            // labels longer than 32 bytes are cut to 32.
            byte[] p = pin(soPIN), l = new byte[32], t = pin(label);
            Arrays.fill(l, (byte)' ');
            // A 4-byte label leaves 28 trailing blanks.
            System.arraycopy(t, 0, l, 0, Math.min(t.length, 32));
            ck(m.C_InitToken(id, p, len(p), l));
        }

        public PKCS11MechanismInfo getMechanismInfo(int type) {
            Info i = new Info();
            ck(m.C_GetMechanismInfo(id, ul(type), i.p));
            // The three CK_ULONG fields of CK_MECHANISM_INFO, read in order: minimum key size,
            // maximum key size, then flags.
            return new PKCS11MechanismInfo(i.u(), i.u(), i.u());
        }

        public int[] getMechanismList() {
            NativeLongByReference n = new NativeLongByReference(ul(0));
            // Same count-then-fill pattern as getSlotList, with one spare entry so that a count of
            // 0 still allocates.
            ck(m.C_GetMechanismList(id, null, n));
            Memory t = new Memory(ULONG_SIZE * (n.getValue().longValue() + 1));
            ck(m.C_GetMechanismList(id, t, n));
            int[] types = new int[n.getValue().intValue()];
            for (int i = 0; i < types.length; i++) {
                types[i] = t.getNativeLong(i * ULONG_SIZE).intValue();
            }
            return types;
        }

        /**
         * utcTime is null unless the token has a clock (CLOCK_ON_TOKEN).
         */
        public PKCS11TokenInfo getTokenInfo() {
            Info i = new Info();
            ck(m.C_GetTokenInfo(id, i.p));
            // The four text fields total 96 bytes, which is already aligned for a CK_ULONG, so the
            // flags are read right after them.
            String label = i.s(32), maker = i.s(32), model = i.s(16), serial = i.s(16);
            int flags = i.u();
            // Ten CK_ULONG counters and sizes follow the flags, then the hardware and firmware
            // versions. Java evaluates arguments left to right, which keeps the cursor in
            // structure order, and utcTime is read only when the flag says it is present.
            return new PKCS11TokenInfo(label, maker, model, serial, flags,
                i.u(), i.u(), i.u(), i.u(), i.u(), i.u(), i.u(), i.u(), i.u(), i.u(), i.v(), i.v(),
                (flags & PKCS11TokenInfo.CLOCK_ON_TOKEN) != 0 ? i.s(16) : null);
        }

        public PKCS11SlotInfo getInfo() {
            Info i = new Info();
            ck(m.C_GetSlotInfo(id, i.p));
            // The description takes 64 bytes and the manufacturer 32, so the flags are read at
            // offset 96, followed by the two versions.
            return new PKCS11SlotInfo(i.s(64), i.s(32), i.u(), i.v(), i.v());
        }

        public PKCS11 getPKCS11() {
            // Returns the enclosing binding, the one whose m this slot calls.
            return NativePKCS11.this;
        }
    }

    /**
     * Static, so it reaches the module through its session; h is the CK_OBJECT_HANDLE passed
     * together with the session handle s.h on every object call.
     */
    static class Obj extends PKCS11Object {
        final Session s;
        final NativeLong h;

        Obj(Session s, NativeLong h) {
            this.s = s;
            this.h = h;
        }

        /**
         * The attribute's template after C_GetAttributeValue: the value at ATTRIBUTE_SIZE, its
         * length at ATTRIBUTE_SIZE - ULONG_SIZE.
         */
        Memory get(int type) {
            // The first call, with a null value pointer, makes the module write only the value
            // length into the template.
            Memory t = tmpl(new int[] { type }, new Object[] { null });
            ck(s.m().C_GetAttributeValue(s.h, h, t, ul(1)));
            // A second template with a buffer of exactly that length then receives the value,
            // which sits right after the single attribute record, at ATTRIBUTE_SIZE.
            t = tmpl(new int[] { type }, new Object[] { new byte[t.getNativeLong(ATTRIBUTE_SIZE - ULONG_SIZE).intValue()] });
            ck(s.m().C_GetAttributeValue(s.h, h, t, ul(1)));
            return t;
        }

        public int getIntAttributeValue(int type) {
            // Reads a CK_ULONG from the value area, for attributes such as CLASS, KEY_TYPE or
            // MODULUS_BITS.
            return get(type).getNativeLong(ATTRIBUTE_SIZE).intValue();
        }

        public boolean getBoolAttributeValue(int type) {
            // A CK_BBOOL is one byte, and any nonzero byte counts as true.
            return get(type).getByte(ATTRIBUTE_SIZE) != 0;
        }

        public byte[] getByteArrayAttributeValue(int type) {
            Memory t = get(type);
            // Uses the length the module wrote back, not the padded size of the block.
            return t.getByteArray(ATTRIBUTE_SIZE, t.getNativeLong(ATTRIBUTE_SIZE - ULONG_SIZE).intValue());
        }

        public BigInteger getBigIntegerAttributeValue(int type) {
            // Signum 1 reads the bytes as an unsigned big-endian magnitude, matching how value
            // writes a BigInteger, so a leading 0x80 byte still gives a positive number.
            return new BigInteger(1, getByteArrayAttributeValue(type));
        }

        public String getStringAttributeValue(int type) {
            // Decodes as UTF-8 without trimming, unlike Info.s.
            return new String(getByteArrayAttributeValue(type), UTF_8);
        }

        public void setAttributeValue(int type, Object value) {
            // The value is encoded by the same rules as templates, so its Java type decides the
            // bytes: Integer 1 writes a CK_ULONG, and Boolean.TRUE writes a single byte.
            ck(s.m().C_SetAttributeValue(s.h, h, tmpl(new int[] { type }, new Object[] { value }), ul(1)));
        }

        public void destroy() {
            ck(s.m().C_DestroyObject(s.h, h));
        }

        public PKCS11Session getSession() {
            return s;
        }
    }

    /**
     * Inner class of the binding; h is the CK_SESSION_HANDLE passed first to every session call,
     * and slot is the Slot that opened it.
     */
    class Session extends PKCS11Session {
        final Slot slot;
        final NativeLong h;

        Session(Slot slot, NativeLong h) {
            this.slot = slot;
            this.h = h;
        }

        Module m() {
            // Gives the static Obj class access to the enclosing module m.
            return m;
        }

        int io(Io f, byte[] in, int inOff, int inLen, byte[] out, int outOff) {
            // Output goes through a scratch array sized to the room left after outOff, because JNA
            // writes from the start of the array; for example, out.length 256 and outOff 16 give a
            // 240-byte buffer.
            byte[] o = new byte[out.length - outOff];
            // n carries the capacity in and the produced length back out.
            NativeLongByReference n = new NativeLongByReference(len(o));
            ck(f.f(h, copy(in, inOff, inLen), ul(inLen), o, n));
            int outLen = n.getValue().intValue();
            // Only the reported bytes are copied back, so the rest of out is untouched; if the
            // module needs more room it returns an error, and ck throws before this copy.
            System.arraycopy(o, 0, out, outOff, outLen);
            return outLen;
        }

        int out(Out f, byte[] out, int outOff) {
            // Same scratch-buffer scheme as io, but with no input.
            byte[] o = new byte[out.length - outOff];
            NativeLongByReference n = new NativeLongByReference(len(o));
            ck(f.f(h, o, n));
            int outLen = n.getValue().intValue();
            System.arraycopy(o, 0, out, outOff, outLen);
            return outLen;
        }

        void in(In f, byte[] in, int off, int len) {
            // The slice is copied so that the module sees it starting at index 0.
            ck(f.f(h, copy(in, off, len), ul(len)));
        }

        void init(Init f, int mechanism, Object parameter, PKCS11Object key) {
            // The mechanism block is built for this call only, and a null key becomes handle 0.
            ck(f.f(h, mech(mechanism, parameter), h(key)));
        }

        /** CKR_SIGNATURE_INVALID is the answer false. */
        boolean valid(NativeLong rv) {
            // Only this return code maps to false; every other nonzero code still throws through
            // ck.
            if (rv.intValue() == 0xC0) {
                return false;
            }
            ck(rv);
            return true;
        }

        public void findObjectsFinal() {
            // Ends the search begun by findObjectsInit; PKCS #11 allows one active search per
            // session, so this must run before the next findObjectsInit.
            ck(m.C_FindObjectsFinal(h));
        }

        public PKCS11Object findObject() {
            NativeLongByReference o = new NativeLongByReference(), n = new NativeLongByReference();
            // Asks for at most one handle per call; call it repeatedly after findObjectsInit until
            // it returns null.
            ck(m.C_FindObjects(h, o, ul(1), n));
            return n.getValue().intValue() == 0 ? null : new Obj(this, o.getValue());
        }

        public void findObjectsInit(int[] types, Object[] attributes) {
            // A null types array searches with an empty template, which matches every object the
            // session can see.
            ck(m.C_FindObjectsInit(h, tmpl(types, attributes), ul(types == null ? 0 : types.length)));
        }

        public PKCS11Object createObject(int[] types, Object[] attributes) {
            NativeLongByReference o = new NativeLongByReference();
            // Unlike the other template calls, this one needs types to be non-null.
            ck(m.C_CreateObject(h, tmpl(types, attributes), ul(types.length), o));
            return objs(this, o)[0];
        }

        public void cancelFunction() {
            ck(m.C_CancelFunction(h));
        }

        public boolean getFunctionStatus() {
            // Any failing code throws, so the method returns true whenever it returns at all.
            ck(m.C_GetFunctionStatus(h));
            return true;
        }

        public void generateRandom(byte[] buf, int offset, int length) {
            // The module fills a fresh array of exactly length bytes, which is then copied into
            // buf at offset.
            byte[] b = new byte[length];
            ck(m.C_GenerateRandom(h, b, ul(length)));
            System.arraycopy(b, 0, buf, offset, length);
        }

        public void seedRandom(byte[] buf, int offset, int length) {
            in(m::C_SeedRandom, buf, offset, length);
        }

        public PKCS11Object deriveKey(int type, Object param, PKCS11Object baseKey, int[] types, Object[] attributes) {
            NativeLongByReference k = new NativeLongByReference();
            // The new key's handle comes back in k and is wrapped as an Obj of this session.
            ck(m.C_DeriveKey(h, mech(type, param), h(baseKey), tmpl(types, attributes),
                ul(types == null ? 0 : types.length), k));
            return objs(this, k)[0];
        }

        public PKCS11Object unwrapKey(int type, Object param, PKCS11Object unwrappingKey, byte[] keyData, int offset, int length, int[] types, Object[] attributes) {
            NativeLongByReference k = new NativeLongByReference();
            // The wrapped bytes are copied from keyData at offset, and the template supplies the
            // attributes of the unwrapped key.
            ck(m.C_UnwrapKey(h, mech(type, param), h(unwrappingKey), copy(keyData, offset, length),
                ul(length), tmpl(types, attributes), ul(types == null ? 0 : types.length), k));
            return objs(this, k)[0];
        }

        public int wrapKey(int type, Object param, PKCS11Object wrappingKey, PKCS11Object key, byte[] keyData, int offset) {
            // The lambda adapts C_WrapKey to the Out shape by supplying the mechanism and both key
            // handles; out then writes the wrapped key into keyData at offset and returns its
            // length.
            return out((handle, o, n) -> m.C_WrapKey(handle, mech(type, param), h(wrappingKey), h(key), o, n),
                keyData, offset);
        }

        public PKCS11Object[] generateKeyPair(int type, Object param, int[] publicTypes, Object[] publicAttributes, int[] privateTypes, Object[] privateAttributes) {
            NativeLongByReference pub = new NativeLongByReference(), priv = new NativeLongByReference();
            // Each template's count is 0 when its types array is null, matching the null block
            // that tmpl returns.
            ck(m.C_GenerateKeyPair(h, mech(type, param),
                tmpl(publicTypes, publicAttributes), ul(publicTypes == null ? 0 : publicTypes.length),
                tmpl(privateTypes, privateAttributes), ul(privateTypes == null ? 0 : privateTypes.length), pub, priv));
            // Index 0 holds the public key and index 1 the private key.
            return objs(this, pub, priv);
        }

        public PKCS11Object generateKey(int type, Object param, int[] types, Object[] attributes) {
            NativeLongByReference k = new NativeLongByReference();
            ck(m.C_GenerateKey(h, mech(type, param), tmpl(types, attributes),
                ul(types == null ? 0 : types.length), k));
            return objs(this, k)[0];
        }

        public int decryptVerifyUpdate(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
            // The dual-function updates all share io: the input slice is copied, and the output is
            // placed at outOff.
            return io(m::C_DecryptVerifyUpdate, in, inOff, inLen, out, outOff);
        }

        public int signEncryptUpdate(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
            return io(m::C_SignEncryptUpdate, in, inOff, inLen, out, outOff);
        }

        public int decryptDigestUpdate(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
            return io(m::C_DecryptDigestUpdate, in, inOff, inLen, out, outOff);
        }

        public int digestEncryptUpdate(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
            return io(m::C_DigestEncryptUpdate, in, inOff, inLen, out, outOff);
        }

        public int verifyRecover(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
            return io(m::C_VerifyRecover, in, inOff, inLen, out, outOff);
        }

        public void verifyRecoverInit(int type, Object param, PKCS11Object key) {
            init(m::C_VerifyRecoverInit, type, param, key);
        }

        public boolean verifyFinal(byte[] signature, int offset, int length) {
            // The module checks the signature slice; a mismatch answers false through valid
            // instead of throwing.
            return valid(m.C_VerifyFinal(h, copy(signature, offset, length), ul(length)));
        }

        public void verifyUpdate(byte[] data, int offset, int length) {
            in(m::C_VerifyUpdate, data, offset, length);
        }

        public boolean verify(byte[] data, int dataOffset, int dataLength, byte[] signature, int offset, int length) {
            // Single-part verify: the data and signature slices are both copied, and this call
            // ends the operation begun by verifyInit.
            return valid(m.C_Verify(h, copy(data, dataOffset, dataLength), ul(dataLength),
                copy(signature, offset, length), ul(length)));
        }

        public void verifyInit(int type, Object param, PKCS11Object key) {
            init(m::C_VerifyInit, type, param, key);
        }

        public int signRecover(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
            return io(m::C_SignRecover, in, inOff, inLen, out, outOff);
        }

        public void signRecoverInit(int type, Object param, PKCS11Object key) {
            init(m::C_SignRecoverInit, type, param, key);
        }

        public int signFinal(byte[] data, int offset) {
            // Writes the signature into data at offset and returns its length.
            return out(m::C_SignFinal, data, offset);
        }

        public void signUpdate(byte[] data, int offset, int length) {
            in(m::C_SignUpdate, data, offset, length);
        }

        public int sign(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
            return io(m::C_Sign, in, inOff, inLen, out, outOff);
        }

        public void signInit(int type, Object param, PKCS11Object key) {
            init(m::C_SignInit, type, param, key);
        }

        public int digestFinal(byte[] data, int offset) {
            return out(m::C_DigestFinal, data, offset);
        }

        public void digestKey(PKCS11Object key) {
            // Feeds the key's value into the running digest by handle only, so the key bytes never
            // pass through Java.
            ck(m.C_DigestKey(h, h(key)));
        }

        public void digestUpdate(byte[] data, int offset, int length) {
            in(m::C_DigestUpdate, data, offset, length);
        }

        public int digest(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
            return io(m::C_Digest, in, inOff, inLen, out, outOff);
        }

        public void digestInit(int type, Object param) {
            // Digest mechanisms take no key, so this calls C_DigestInit directly rather than
            // through init.
            ck(m.C_DigestInit(h, mech(type, param)));
        }

        public int decryptFinal(byte[] data, int offset) {
            return out(m::C_DecryptFinal, data, offset);
        }

        public int decryptUpdate(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
            return io(m::C_DecryptUpdate, in, inOff, inLen, out, outOff);
        }

        public int decrypt(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
            return io(m::C_Decrypt, in, inOff, inLen, out, outOff);
        }

        public void decryptInit(int type, Object param, PKCS11Object key) {
            init(m::C_DecryptInit, type, param, key);
        }

        public int encryptFinal(byte[] data, int offset) {
            return out(m::C_EncryptFinal, data, offset);
        }

        public int encryptUpdate(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
            return io(m::C_EncryptUpdate, in, inOff, inLen, out, outOff);
        }

        public int encrypt(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
            // Single-part form; out must have room from outOff for the whole result, because no
            // size query is made first.
            return io(m::C_Encrypt, in, inOff, inLen, out, outOff);
        }

        public void encryptInit(int type, Object param, PKCS11Object key) {
            init(m::C_EncryptInit, type, param, key);
        }

        public void setPIN(Object oldPIN, Object newPIN) {
            // Both PINs go through pin, so a String or a byte[] is accepted, and a null PIN is
            // sent as a null pointer with length 0.
            byte[] o = pin(oldPIN), n = pin(newPIN);
            ck(m.C_SetPIN(h, o, len(o), n, len(n)));
        }

        public void initPIN(Object pin) {
            byte[] p = pin(pin);
            // Sets the normal user's PIN; PKCS #11 requires the session to be logged in as the
            // security officer for this.
            ck(m.C_InitPIN(h, p, len(p)));
        }

        public void logout() {
            ck(m.C_Logout(h));
        }

        /**
         * CKU_USER (1) when user is set, else CKU_SO (0).
         */
        public void login(boolean user, Object pin) {
            byte[] p = pin(pin);
            // A null PIN is passed as a null pointer with length 0, the form PKCS #11 uses for a
            // protected authentication path.
            ck(m.C_Login(h, ul(user ? 1 : 0), p, len(p)));
        }

        public void setOperationState(byte[] operationState, PKCS11Object encryptionKey, PKCS11Object authenticationKey) {
            // operationState is passed whole, unlike the other buffers, and each key handle
            // becomes 0 when its key is null.
            ck(m.C_SetOperationState(h, operationState, len(operationState), h(encryptionKey), h(authenticationKey)));
        }

        public byte[] getOperationState() {
            NativeLongByReference n = new NativeLongByReference(ul(0));
            // The first call, with a null buffer, returns only the state length; out then fills a
            // buffer of that size.
            ck(m.C_GetOperationState(h, null, n));
            byte[] state = new byte[n.getValue().intValue()];
            // The length actually returned can be smaller than the first answer, so the state is
            // trimmed to it.
            return copy(state, 0, out(m::C_GetOperationState, state, 0));
        }

        public PKCS11SessionInfo getInfo() {
            Info i = new Info();
            ck(m.C_GetSessionInfo(h, i.p));
            // Skips the slot ID, the first field of CK_SESSION_INFO; the state, flags and device
            // error follow it.
            i.u();
            return new PKCS11SessionInfo(i.u(), i.u(), i.u());
        }

        public void close() {
            // Closes only this session; PKCS #11 destroys the session objects it created along
            // with it.
            ck(m.C_CloseSession(h));
        }

        public PKCS11Slot getSlot() {
            // The Slot that opened this session.
            return slot;
        }
    }
}
