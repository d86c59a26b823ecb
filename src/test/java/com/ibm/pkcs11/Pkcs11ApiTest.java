/*
 * Exercises the PKCS11 Java API end to end against the SoftHSM2 module, checking token results
 * against the JDK's own providers where it can. softhsm() must run before the module is
 * initialised, because the module reads its configuration from the process environment. open()
 * then initialises the library, claims a free slot for a token labelled "api" and has the SO set
 * the user PIN. One shared session is kept in static fields for all tests. login() and logout()
 * wrap every test, so each test body runs with the user logged in, and the session stays open
 * until close().
 */
package com.ibm.pkcs11;

import static com.ibm.pkcs11.PKCS11Object.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.pkcs11.nat.NativePKCS11;
import com.sun.jna.Library;
import com.sun.jna.Native;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class Pkcs11ApiTest {
    /**
     * MODULE is the library path given to NativePKCS11; SO and USER are the PINs that token() and
     * open() set and then log in with.
     */
    public static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so", SO = "so-pin", USER = "user-pin";
    /**
     * Null until softhsm() first runs and the config file path afterwards, which turns later calls
     * into no-ops.
     */
    static String conf;

    /**
     * JNA binding for the C library's setenv, since the JDK cannot change the real process
     * environment that the native module reads.
     */
    interface LibC extends Library {
        int setenv(String name, String value, int overwrite);
    }

    /**
     * Points SoftHSM2 at a fresh token directory, once per JVM. The module reads SOFTHSM2_CONF
     * from the process environment when C_Initialize runs, so it is set there (libc setenv).
     */
    public static synchronized void softhsm() throws Exception {
        // Each JVM gets a new empty temporary directory that serves as the token directory, so
        // runs never see tokens left by an earlier run.
        if (conf == null) {
            Path dir = Files.createTempDirectory("softhsm");
            Path f = Files.writeString(dir.resolve("softhsm2.conf"), "directories.tokendir = " + dir
                + "\nobjectstore.backend = file\nlog.level = ERROR\nslots.removable = false\n");
            // The overwrite argument 1 replaces any SOFTHSM2_CONF inherited from the caller; the
            // assignment inside the call records the path in conf at the same time.
            Native.load("c", LibC.class).setenv("SOFTHSM2_CONF", conf = f.toString(), 1);
        }
    }

    /** Initialises a token with this label in the module's free slot and returns its slot. */
    public static PKCS11Slot token(PKCS11 p, String label) {
        // First pass: only the first slot whose token lacks TOKEN_INITIALIZED is initialised. If
        // none is free, nothing is initialised and the second pass must find the label among
        // existing tokens.
        for (PKCS11Slot s : p.getSlotList(true)) {
            if ((s.getTokenInfo().flags() & PKCS11TokenInfo.TOKEN_INITIALIZED) == 0) {
                s.initToken(SO, label);
                break;
            }
        }
        // The slot list is read again because initToken changes the token info. Matching is on the
        // exact label, so the first token already carrying it is returned.
        for (PKCS11Slot s : p.getSlotList(true)) {
            if (s.getTokenInfo().label().equals(label)) {
                return s;
            }
        }
        // Reached when no free slot existed and no token has this label.
        throw new AssertionError(label);
    }

    /**
     * Shared by every test: one module, one slot and one session, all set up in open(); no test
     * may close the session.
     */
    static PKCS11 p11;
    static PKCS11Slot slot;
    static PKCS11Session s;

    @BeforeAll
    static void open() throws Exception {
        softhsm();
        p11 = new NativePKCS11(MODULE);
        // Another test class may already have initialised the module in this JVM, so a
        // PKCS11Exception is tolerated only with code 0x191; any other code fails the assertion.
        try {
            p11.libInitialize();
        } catch (PKCS11Exception e) {
            assertEquals(0x191, e.getCode());
        }
        slot = token(p11, "api");
        // A read-write session is needed because tests create and destroy token objects.
        s = slot.openSession(PKCS11SessionInfo.RW_SESSION | PKCS11SessionInfo.SERIAL_SESSION, null, null);
        // The SO login (false) is required for initPIN. Logging out afterwards leaves the session
        // public, so login() can log the user in before each test.
        s.login(false, SO);
        s.initPIN(USER);
        s.logout();
    }

    @AfterAll
    static void close() {
        slot.closeAllSessions();
    }

    @BeforeEach
    void login() {
        // Paired with logout(), so every test starts with exactly one user login, and a test that
        // fails part-way still logs out.
        s.login(true, USER);
    }

    @AfterEach
    void logout() {
        s.logout();
    }

    @Test
    void sessionLogsInGeneratesSignsVerifiesEncryptsDigestsAndWraps() throws Exception {
        // Public template first, then private template, each given as parallel arrays of attribute
        // types and values; raw hex types are named in the inline comments. By how it is used
        // below, [0] is the public key (modulus, verify, encrypt, wrap) and [1] is the private key
        // (sign, decrypt, unwrap).
        PKCS11Object[] rsa = s.generateKeyPair(PKCS11Mechanism.RSA_PKCS_KEY_PAIR_GEN, null,
            new int[] { TOKEN, MODULUS_BITS, PUBLIC_EXPONENT, 0x10A /*VERIFY*/, 0x104 /*ENCRYPT*/, 0x106 /*WRAP*/ },
            new Object[] { FALSE, 1024, BigInteger.valueOf(65537), true, true, true },
            new int[] { TOKEN, SIGN, DECRYPT, 0x107 /*UNWRAP*/, LABEL, ID },
            new Object[] { false, true, true, true, "rsa", new byte[] { 7, 8 } });
        BigInteger n = rsa[0].getBigIntegerAttributeValue(MODULUS);
        assertEquals(1024, rsa[0].getIntAttributeValue(MODULUS_BITS));
        assertEquals(BigInteger.valueOf(65537), rsa[1].getBigIntegerAttributeValue(PUBLIC_EXPONENT));
        assertFalse(rsa[1].getBoolAttributeValue(TOKEN));
        assertEquals("rsa", rsa[1].getStringAttributeValue(LABEL));
        assertArrayEquals(new byte[] { 7, 8 }, rsa[1].getByteArrayAttributeValue(ID));
        // Reading PRIVATE_EXPONENT of the private key must throw with code 0x11 instead of
        // returning bytes.
        assertEquals(0x11, assertThrows(PKCS11Exception.class,
            () -> rsa[1].getByteArrayAttributeValue(PRIVATE_EXPONENT)).getCode(), "sensitive");

        // sign on the token, verify there and with the JDK
        byte[] text = "signed text".getBytes(), sig = new byte[130];
        // The signature is written at offset 2 of a 130-byte buffer to prove the offset is
        // honoured. A 1024-bit key gives 128 bytes, which fill bytes 2 to 129, and copyOfRange
        // drops the two leading bytes.
        s.signInit(PKCS11Mechanism.SHA1_RSA_PKCS, null, rsa[1]);
        assertEquals(128, s.sign(text, 0, text.length, sig, 2));
        sig = Arrays.copyOfRange(sig, 2, 130);
        Signature v = Signature.getInstance("SHA1withRSA");
        // The JDK rebuilds the public key from the token's modulus and exponent 65537, so a pass
        // shows the token made a standard SHA1withRSA signature.
        v.initVerify(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, BigInteger.valueOf(65537))));
        v.update(text);
        assertTrue(v.verify(sig));
        // Every verify call gets its own verifyInit, because a single-part verify ends the
        // operation.
        s.verifyInit(PKCS11Mechanism.SHA1_RSA_PKCS, null, rsa[0]);
        assertTrue(s.verify(text, 0, text.length, sig, 0, 128));
        // A single flipped bit must make verify return false rather than throw.
        sig[5] ^= 1;
        s.verifyInit(PKCS11Mechanism.SHA1_RSA_PKCS, null, rsa[0]);
        assertFalse(s.verify(text, 0, text.length, sig, 0, 128));

        // encrypt and decrypt
        byte[] ct = new byte[128], pt = new byte[128];
        s.encryptInit(PKCS11Mechanism.RSA_PKCS, null, rsa[0]);
        // RSA_PKCS output is always the 128-byte modulus length, even for the 11-byte input;
        // decrypt strips the padding and reports the 11 plaintext bytes.
        assertEquals(128, s.encrypt(text, 0, text.length, ct, 0));
        s.decryptInit(PKCS11Mechanism.RSA_PKCS, null, rsa[1]);
        assertEquals(text.length, s.decrypt(ct, 0, 128, pt, 0));
        assertArrayEquals(text, Arrays.copyOf(pt, text.length));

        // digest, in one part and in two
        byte[] md = new byte[20];
        // SHA-1 gives 20 bytes. The one-part digest and the two-part digest (split after 3 bytes)
        // must both match the JDK.
        s.digestInit(PKCS11Mechanism.SHA_1, null);
        assertEquals(20, s.digest(text, 0, text.length, md, 0));
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(text), md);
        s.digestInit(PKCS11Mechanism.SHA_1, null);
        s.digestUpdate(text, 0, 3);
        s.digestUpdate(text, 3, text.length - 3);
        // Clearing md makes sure the second comparison checks new output, not the first digest
        // left in the buffer.
        Arrays.fill(md, (byte)0);
        assertEquals(20, s.digestFinal(md, 0));
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(text), md);

        // wrap a DES3 key under the RSA key, unwrap it again
        PKCS11Object des = des3();
        // des3() makes the key extractable and non-sensitive, which wrapping and the later VALUE
        // reads both need. The wrapped block is one 128-byte RSA block.
        byte[] wrapped = new byte[128];
        assertEquals(128, s.wrapKey(PKCS11Mechanism.RSA_PKCS, null, rsa[0], des, wrapped, 0));
        // The unwrap template rebuilds a session secret DES3 key; equal VALUE bytes prove the
        // round trip.
        PKCS11Object back = s.unwrapKey(PKCS11Mechanism.RSA_PKCS, null, rsa[1], wrapped, 0, 128,
            new int[] { CLASS, KEY_TYPE, TOKEN, 0x162 /*EXTRACTABLE*/ },
            new Object[] { 4 /*SECRET_KEY*/, 0x15 /*DES3*/, false, true });
        assertArrayEquals(des.getByteArrayAttributeValue(VALUE), back.getByteArrayAttributeValue(VALUE));

        // create, find, change and destroy a token object
        PKCS11Object data = s.createObject(
            new int[] { CLASS, TOKEN, PRIVATE, LABEL, VALUE },
            new Object[] { DATA, true, true, "api-data", new byte[] { 1, 2, 3 } });
        // Renaming before the search lets the search prove that setAttributeValue took effect. The
        // object is PRIVATE, so it is only visible while the user is logged in.
        data.setAttributeValue(LABEL, "api-data2");
        s.findObjectsInit(new int[] { LABEL }, new Object[] { "api-data2" });
        // findObject gives one handle per call and null once the matches run out, so the null
        // shows that exactly one object has the new label.
        PKCS11Object found = s.findObject();
        assertNull(s.findObject());
        s.findObjectsFinal();
        assertArrayEquals(new byte[] { 1, 2, 3 }, found.getByteArrayAttributeValue(VALUE));
        // After destroy, the same search must come back empty, showing the token object is gone.
        found.destroy();
        s.findObjectsInit(new int[] { LABEL }, new Object[] { "api-data2" });
        assertNull(s.findObject());
        s.findObjectsFinal();
    }

    /**
     * A session key (TOKEN false) that is extractable and non-sensitive, so its VALUE can be
     * handed to the JDK. It lasts until it is destroyed or the session closes.
     */
    static PKCS11Object des3() {
        return s.generateKey(PKCS11Mechanism.DES3_KEY_GEN, null,
            new int[] { TOKEN, 0x104 /*ENCRYPT*/, DECRYPT, 0x162 /*EXTRACTABLE*/, SENSITIVE },
            new Object[] { false, true, true, true, false });
    }

    @Test
    void des3CbcRoundTripAgreesWithTheJdk() throws Exception {
        PKCS11Object key = des3();
        // The 40 bytes are a multiple of the 8-byte DES block, as DES3_CBC adds no padding.
        byte[] iv = { 1, 2, 3, 4, 5, 6, 7, 8 }, text = new byte[40], ct = new byte[40], pt = new byte[40];
        Arrays.fill(text, (byte)'x');
        s.encryptInit(PKCS11Mechanism.DES3_CBC, iv, key);
        // k counts bytes written so far. CBC emits only whole blocks, so an update may hold back a
        // partial block and encryptFinal writes the rest; one possible split is 16, then 24, then
        // 0. The sum must come to 40.
        int k = s.encryptUpdate(text, 0, 20, ct, 0);
        k += s.encryptUpdate(text, 20, 20, ct, k);
        assertEquals(40, k + s.encryptFinal(ct, k));
        // NoPadding matches DES3_CBC, and the JDK uses the key bytes read from the token and the
        // same IV.
        Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getByteArrayAttributeValue(VALUE), "DESede"), new IvParameterSpec(iv));
        assertArrayEquals(c.doFinal(text), ct);
        s.decryptInit(PKCS11Mechanism.DES3_CBC, iv, key);
        assertEquals(40, s.decrypt(ct, 0, 40, pt, 0));
        assertArrayEquals(text, pt);
        // a parameter class without members has no encoding
        assertEquals(0, assertThrows(PKCS11Exception.class,
            () -> s.encryptInit(PKCS11Mechanism.RC2_CBC, new PKCS11MechPar_RC2_CBC(), key)).getCode());
        key.destroy();
    }

    @Test
    void mechanismsAndInfoComeFromTheModule() {
        // The module must list every mechanism the other tests use; typeToString names a missing
        // one in the failure message.
        int[] list = slot.getMechanismList();
        for (int m : new int[] { PKCS11Mechanism.RSA_PKCS_KEY_PAIR_GEN, PKCS11Mechanism.RSA_PKCS, PKCS11Mechanism.SHA_1,
                PKCS11Mechanism.MD5, PKCS11Mechanism.DES3_KEY_GEN, PKCS11Mechanism.DES3_CBC }) {
            assertTrue(Arrays.stream(list).anyMatch(x -> x == m), PKCS11Mechanism.typeToString(m));
        }
        PKCS11MechanismInfo gen = slot.getMechanismInfo(PKCS11Mechanism.RSA_PKCS_KEY_PAIR_GEN);
        // The flags must equal GENERATE_KEY_PAIR exactly, and the key-size range must cover both
        // 1024 and 4096.
        assertEquals(PKCS11MechanismInfo.GENERATE_KEY_PAIR, gen.flags());
        assertTrue(gen.minKeySize() <= 1024 && gen.maxKeySize() >= 4096, gen.toString());
        // toString ends with the decoded flag names, and SHA_1 must offer only DIGEST.
        assertTrue(slot.getMechanismInfo(PKCS11Mechanism.SHA_1).toString().endsWith("flags=DIGEST"));
        // VENDOR_DEFINED | 1 is unknown to the module, so the query must fail with code 0x70.
        assertEquals(0x70, assertThrows(PKCS11Exception.class,
            () -> slot.getMechanismInfo(PKCS11Mechanism.VENDOR_DEFINED | 1)).getCode(), "CKR_MECHANISM_INVALID");

        // getInfo returns text. (?s) lets .* cross the lines between manufacturer and library
        // version, and \\d+ leaves the minor version numbers open.
        assertTrue(p11.getInfo().matches("(?s)PKCS11Info:\n    Cryptoki version:  2\\.\\d+\n    Manufacturer:      SoftHSM\n.*"
            + "    Library version:   2\\.\\d+"), p11.getInfo());
        assertTrue(slot.getInfo().toString().contains("Flags:             TOKEN_PRESENT\n"), slot.getInfo().toString());
        PKCS11TokenInfo t = slot.getTokenInfo();
        assertEquals("api", t.label());
        assertEquals("SoftHSM project", t.manufacturer());
        // The mask keeps only the two flags under test, so other token flags may vary.
        assertEquals(PKCS11TokenInfo.TOKEN_INITIALIZED | PKCS11TokenInfo.USER_PIN_INITIALIZED,
            t.flags() & (PKCS11TokenInfo.TOKEN_INITIALIZED | PKCS11TokenInfo.USER_PIN_INITIALIZED));
        // The module gives the UNAVAILABLE_INFORMATION marker here, not a real session count.
        assertEquals(PKCS11TokenInfo.UNAVAILABLE_INFORMATION, t.sessionCount());
        assertTrue(t.toString().contains("Max sessions:      EFFECTIVELY_INFINITE\n"), t.toString());
        // The slot must hold the very module object it came from.
        assertSame(p11, slot.getPKCS11());
    }
}
