/*
 * Exercises Pkcs11Token against a SoftHSM2 module through the native PKCS#11 binding: opening by
 * label or slot index, PINs and security levels, key generation, certificate and data entries, and
 * shutdown. The module and its PKCS11 handle are set up once and shared by all tests. Each test
 * then works on a freshly created token with a unique label. The after-each hook logs out whatever
 * token the test left in t. Tests that check persistence log out and back in, so what they assert
 * comes from the token and not from objects held in memory.
 */
package com.ibm.sslite;

import static com.ibm.pkcs11.Pkcs11ApiTest.MODULE;
import static com.ibm.pkcs11.Pkcs11ApiTest.SO;
import static com.ibm.pkcs11.Pkcs11ApiTest.USER;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.pkcs11.PKCS11;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Slot;
import com.ibm.pkcs11.Pkcs11ApiTest;
import com.ibm.pkcs11.nat.NativePKCS11;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class Pkcs11TokenTest {
    static PKCS11 p11;
    /**
     * Counter shared by every test in the class, so labels run sslite1, sslite2 and so on, and no
     * test reuses a token.
     */
    static int n;
    String label;
    Pkcs11Token t;

    @BeforeAll
    static void module() throws Exception {
        Pkcs11ApiTest.softhsm();
        p11 = new NativePKCS11(MODULE);
    }

    /** Each test gets a new token, its user PIN set by initPin, and logs in. */
    @BeforeEach
    void token() {
        // libInitialize fails with 0x191 when the module was already initialised by an earlier
        // test; any other code fails the setup.
        try {
            p11.libInitialize();
        } catch (PKCS11Exception e) {
            assertEquals(0x191, e.getCode());
        }
        Pkcs11ApiTest.token(p11, label = "sslite" + ++n);
        t = new Pkcs11Token(MODULE + ":" + label); // the module is already initialised (401)
        t.initPin(SO, USER);
        t.login(USER);
    }

    @AfterEach
    void logout() {
        // shutdown() leaves slot null, so logging out is skipped then; a test that replaces t gets
        // its new token logged out here.
        if (t.slot != null) {
            t.logout();
        }
    }

    static void alert(int code, Executable x) {
        assertEquals(code, assertThrows(AlertException.class, x).code);
    }

    /**
     * Maps alias to state*100 + flags, so 204 reads as state 2 with flags 4 as long as flags stay
     * below 100; the TreeMap keeps toString alphabetical for the string comparisons.
     */
    static Map<String, Integer> entries(Pkcs11Token t) {
        Map<String, Integer> m = new TreeMap<>();
        for (X509Certificate c : t.getCertificatesByFlags(CertStore.ANY)) {
            m.put(c.getAlias(), c.getState() * 100 + t.getFlags(c));
        }
        return m;
    }

    @Test
    void opensByModuleLabelOrIndex() {
        PKCS11Slot[] slots = p11.getSlotList(false);
        int i = slots.length;
        while (!slots[--i].getTokenInfo().label().equals(label)) ;
        assertEquals(label, new Pkcs11Token(MODULE + ":" + i).slot.getTokenInfo().label());
        // With no suffix after the module, the first slot of the list is opened.
        assertEquals(slots[0].getInfo().toString(), new Pkcs11Token(MODULE).slot.getInfo().toString());
        alert(1, () -> new Pkcs11Token(MODULE + ":no-such-token"));
        // slots.length is one past the last index, so it is rejected just like an unknown label.
        alert(1, () -> new Pkcs11Token(MODULE + ":" + slots.length));
    }

    @Test
    void pinsLoginAndLevels() {
        assertTrue(t.isReady());
        assertTrue(t.isTokenPresent());
        // A second initPin while the user is logged in is refused with alert code 1.
        alert(1, () -> t.initPin(SO, "other-pin"));
        // Logged in after initPin, the token reports LEVEL_THIRD.
        assertEquals(Pkcs11Token.LEVEL_THIRD, t.securityLevel(false));
        t.setPin(USER, "new-pin");
        t.logout();
        assertFalse(t.isReady());
        // After setPin the old user PIN fails with code 0xA0, and the failed login leaves the
        // token not ready.
        assertEquals(0xA0, assertThrows(PKCS11Exception.class, () -> t.login(USER)).getCode());
        assertFalse(t.isReady());
        assertEquals(Pkcs11Token.LEVEL_SECOND, t.securityLevel(false));
        t.login("new-pin");
        assertTrue(t.isReady());
        t.logout();
        // A wrong SO PIN makes initPin fail with the same code 0xA0.
        assertEquals(0xA0, assertThrows(PKCS11Exception.class, () -> t.initPin("bad-so-pin", "x")).getCode());
        assertEquals(Pkcs11Token.LEVEL_SECOND, t.securityLevel(true));
        t.initPin(SO, USER);
        // A successful initPin brings the level back to LEVEL_THIRD even before the next login.
        assertEquals(Pkcs11Token.LEVEL_THIRD, t.securityLevel(true));
        t.login(USER);
        assertTrue(t.isReady());
    }

    @Test
    void generatedKeysSignAndDecryptOnTheToken() {
        // The text is 36 bytes, the size of an MD5 plus SHA-1 handshake hash; the secret is 48
        // bytes with a leading 3, the shape of an SSL pre-master secret.
        byte[] text = "thirty-six bytes of handshake hash!!".getBytes(), secret = new byte[48];
        X509Certificate k = t.generateKeyPair(1, 1024, null, "gen");
        assertEquals(BigInteger.valueOf(65537), k.keyValues[1]);
        assertEquals(1024, k.getKeySize());
        // cipherBlock signs with the private key on the token, and flipping one bit of the
        // signature must then fail verifyBlock.
        byte[] sig = k.cipherBlock(text, 0, text.length, 0);
        assertTrue(k.verifyBlock(text, 0, text.length, 0, sig, 0, sig.length));
        sig[9] ^= 1;
        assertFalse(k.verifyBlock(text, 0, text.length, 0, sig, 0, sig.length));
        secret[0] = 3;
        // Encrypted outside the token with the public values in keyValues, so getting the secret
        // back proves the private key decrypts on the token.
        byte[] enc = CryptoUtil.rsa(true, 2, k.keyValues, secret, 0, secret.length);
        assertArrayEquals(secret, ((TokenKey)k).privateDecrypt(enc, 0, enc.length));

        // Exponent bytes are big-endian: {1, 0, 1} is 0x010001 = 65537. Only 3 and 65537 are
        // accepted; 5, 0x010003 and 0x0101 are refused, as is a first argument of 0.
        assertEquals(BigInteger.valueOf(3), t.generateKeyPair(1, 1024, new byte[] { 3 }, "e3").keyValues[1]);
        assertEquals(BigInteger.valueOf(65537), t.generateKeyPair(1, 1024, new byte[] { 1, 0, 1 }, "f4").keyValues[1]);
        alert(1, () -> t.generateKeyPair(0, 1024, null, "dsa"));
        alert(1, () -> t.generateKeyPair(1, 1024, new byte[] { 5 }, "e5"));
        alert(1, () -> t.generateKeyPair(1, 1024, new byte[] { 1, 0, 3 }, "e"));
        alert(1, () -> t.generateKeyPair(1, 1024, new byte[] { 1, 1 }, "e"));
    }

    @Test
    void importsAndEditsSurviveANewLogin() throws Exception {
        X509Certificate ca = t.importStrict(Certs.cert("ca"), "ca");
        // Importing the same certificate again returns the existing entry rather than adding one
        // under the new alias.
        assertSame(ca, t.importStrict(Certs.cert("ca"), "again"));
        t.importStrict(Certs.withKey("leaf"), "leaf");
        alert(1, () -> t.addCertificate(Certs.cert("dsaleaf"), "dsa"));
        // While its private key is not on the token, leaf512 is not added; once the key is
        // imported, the same call returns an entry with state 2.
        assertNull(t.addCertificate(Certs.cert("leaf512"), "l512"));
        X509Certificate key = t.importStrict(new X509Certificate(null, Certs.read("leaf512.key"), "k"), "k512");
        assertEquals(BigInteger.valueOf(65537), key.keyValues[1]); // read back from the token
        assertEquals(2, t.addCertificate(Certs.cert("leaf512"), "l512").getState());
        assertNull(key.getHolder());
        t.generateKeyPair(1, 512, null, "gen");
        t.setFlags(ca, CertStore.TRUSTED_FLAG);
        Map<String, Integer> before = entries(t);
        // Read through entries(): ca has state 0 and flags 2 after TRUSTED_FLAG, gen has state 5
        // and flags 8, and both leaves have state 2 and flags 4.
        assertEquals("{ca=2, gen=508, l512=204, leaf=204}", before.toString());

        assertNotNull(t.getAcceptedIssuers());
        t.logout();
        // While logged out no certificate is visible and there are no accepted issuers.
        assertEquals(0, t.getCertificatesByFlags(CertStore.ANY).length);
        assertNull(t.getAcceptedIssuers());
        t.login(USER);
        assertEquals(before, entries(t));
        // Every private-key entry, imported or generated, still signs after the new login.
        for (X509Certificate c : t.getCertificatesByFlags(CertStore.PRIVATE_FLAG)) {
            byte[] sig = c.cipherBlock(new byte[20], 0, 20, 0);
            assertTrue(c.verifyBlock(new byte[20], 0, 20, 0, sig, 0, sig.length), c.getAlias());
        }

        for (X509Certificate c : t.getCertificatesByFlags(CertStore.ANY)) {
            if (c.getAlias().equals("ca")) {
                t.setFlags(c, 0);
                t.setAlias(c, "root");
            } else if (c.getAlias().equals("leaf")) {
                t.removeCertificate(c);
            }
        }
        t.logout();
        t.login(USER);
        // The flag and alias changes and the removal of leaf were written to the token, as the
        // fresh login shows.
        assertEquals("{gen=508, l512=204, root=0}", entries(t).toString());
    }

    @Test
    void dataEntriesLiveOnTheToken() {
        // Writing "a" a second time replaces its data and certificate, and removing the absent
        // "none" is not an error.
        t.putEntry("a", "app".getBytes(), "one".getBytes());
        t.putEntry("b", "app".getBytes(), "two".getBytes());
        t.putEntry("a", "app2".getBytes(), "three".getBytes());
        t.putEntry("c", "app".getBytes(), "four".getBytes());
        t.removeEntry("b");
        t.removeEntry("none");
        t.logout();
        t.login(USER);
        String[] names = t.getEntryNames();
        // getEntryNames has no set order, hence the sort.
        Arrays.sort(names);
        assertArrayEquals(new String[] { "a", "c" }, names);
        assertEquals("app2", new String(t.getEntryData("a")));
        assertEquals("three", new String(t.getEntryCert("a")));
        t.removeEntry("a");
        t.logout();
        t.login(USER);
        assertArrayEquals(new String[] { "c" }, t.getEntryNames());
    }

    @Test
    void randomInfoCrlLookupAndShutdown() throws Exception {
        assertEquals(16, t.random(16).length);
        // A negative length gives null rather than an exception.
        assertNull(t.random(-1));
        String s = t.toString();
        assertTrue(s.startsWith("PKCS11Info:\n") && s.contains("PKCS11SlotInfo:\n") && s.contains("Label:             " + label + "\n"), s);
        X509Cert crl = new X509Cert(Certs.read("ca.crl"));
        // Before ca is on the token, the lookup with true fails with alert 1; with false it
        // returns the imported ca object itself.
        alert(1, () -> t.findCertificate(crl, true));
        X509Certificate ca = t.importStrict(Certs.cert("ca"), "ca");
        assertSame(ca, t.findCertificate(crl, false));
        // shutdown clears slot; a new Pkcs11Token on the same label opens the token again and
        // accepts the user PIN.
        t.shutdown();
        assertNull(t.slot);
        t = new Pkcs11Token(MODULE + ":" + label);
        t.login(USER);
        assertTrue(t.isReady());
    }
}
