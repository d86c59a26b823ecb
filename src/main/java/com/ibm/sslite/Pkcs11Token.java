package com.ibm.sslite;

import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;
import com.ibm.pkcs11.PKCS11SessionInfo;
import com.ibm.pkcs11.PKCS11Slot;
import com.ibm.pkcs11.PKCS11SlotInfo;
import com.ibm.pkcs11.nat.NativePKCS11;

import java.math.BigInteger;

/** An implementation of {@link CertStore} that stores certificates,
  * public keys, and private keys in a generic PKCS#11 crypto token.
  */

public class Pkcs11Token extends CertStore {

    /** PIN state returned by {@link #securityLevel}: no PIN warning
      * flag is set.
      */
    public static final int LEVEL_THIRD = 3;

    /** PIN state returned by {@link #securityLevel}: the PIN count
      * is low.
      */
    public static final int LEVEL_SECOND = 2;

    /** PIN state returned by {@link #securityLevel}: the next PIN
      * attempt is the final one.
      */
    public static final int LEVEL_FIRST = 1;

    /** PIN state returned by {@link #securityLevel}: the PIN is locked.
      */
    public static final int LEVEL_NONE = 0;

    PKCS11Session session;
    PKCS11Slot slot;
    static final BigInteger PUBLIC_EXPONENT =
        BigInteger.valueOf(65537);
    static final BigInteger THREE = BigInteger.valueOf(3);

    /**
     * Entries are kept in groups of four slots: label, application name, value, and the token data
     * object. Removing a group destroys its token object first, then shifts the later groups down
     * by four; a label that is not present is ignored.
     */
    public void removeEntry(String dname) {
        int i;

        if ((i = indexOfEntry(dname)) < 0) {
            return;
        }
        PKCS11Object dobj = (PKCS11Object)super.entries[i + 3];

        dobj.destroy();
        // Example: with entrySlots 12 and the entry at i = 4, the four slots from 8 move to 4 and
        // entrySlots becomes 8.
        System.arraycopy(super.entries, i + 4, super.entries, i,
            (super.entrySlots -= 4) - i);
    }

    public void putEntry(String dname, byte[] name, byte[] value) {
        // An existing entry with the same label is destroyed in the token first, so a label is
        // never held twice.
        removeEntry(dname);
        super.entries = CertStore.extend(super.entries, super.entrySlots, 12);
        super.entries[super.entrySlots] = dname;
        super.entries[super.entrySlots + 1] = name;
        super.entries[super.entrySlots + 2] = value;
        // The token object is created before entrySlots is advanced, so if creation throws, the
        // slots just written are not counted as an entry.
        super.entries[super.entrySlots + 3] =
            createDataObject(dname, name, value);
        super.entrySlots += 4;
    }

    /**
     * With internal set, only a plain certificate that matches a private key already in this store
     * is attached to it; otherwise the result is null and nothing is written.
     */
    public synchronized X509Certificate addCertificate(X509Certificate ref,
            String alias) {
        return importCertificate(ref, alias, true);
    }

    /** Create a new RSA key pair in the token.
      * @param type the key type; only 1 (RSA) is accepted
      * @param numBits the modulus length in bits
      * @param publicExp the public exponent: null or the bytes
      *     1, 0, 1 for 65537, or the single byte 3 for 3
      * @param alias the key token object label, a user-friendly
      *     string used to later locate and identify the generated keys.
      * @exception AlertException if the parameters are not supported
      */
    public synchronized X509Certificate generateKeyPair(int type,
            int numBits, byte[] publicExp, String alias) {
        // Only type 1 is accepted, with exponent null or 1,0,1 (65537) or the single byte 3; every
        // other combination raises alert 1.
        if (type != 1
                || publicExp != null && publicExp.length != 1
                        && publicExp.length != 3
                || publicExp != null && publicExp.length == 1
                    && publicExp[0] != 3
                || publicExp != null && publicExp.length == 3
                    && (publicExp[0] != 1 || publicExp[1] != 0
                        || publicExp[2] != 1)) {
            throw new AlertException(1);
        } else {
            // The public key is a session object (TOKEN false), so only the private key stays in
            // the token; a later certificate pairs with it through the ID.
            int[] publics =
                    { PKCS11Object.LABEL, PKCS11Object.MODULUS_BITS, PKCS11Object.PUBLIC_EXPONENT,
                      PKCS11Object.TOKEN };
            Object[] pubVals =
                    { makeLabel(alias, null), new Integer(numBits),
                      (publicExp != null && publicExp.length == 1) ? THREE : PUBLIC_EXPONENT, PKCS11Object.FALSE };
            int[] privates =
                    { PKCS11Object.LABEL, PKCS11Object.SENSITIVE, PKCS11Object.TOKEN, PKCS11Object.PRIVATE, PKCS11Object.SIGN };
            Object[] privVals =
                    { makeLabel(alias, null), PKCS11Object.TRUE, PKCS11Object.TRUE, PKCS11Object.TRUE, PKCS11Object.TRUE };
            // Mechanism 0 is RSA PKCS key pair generation.
            PKCS11Object[] keys =
                session.generateKeyPair(0,
                null, publics, pubVals, privates, privVals);
            // keys[0] is the public key and keys[1] the private key, in the order of the two
            // templates; the modulus is read from the public half.
            BigInteger modulus =
                keys[0].getBigIntegerAttributeValue(PKCS11Object.MODULUS);

            // The ID derived from the modulus lets a certificate that is
            // imported later be matched up with this private key.

            keys[1].setAttributeValue(PKCS11Object.ID, makeID(modulus));

            // Depth 8 marks a private-key-only entry, the same value login and importCertificate
            // use.
            TokenKey key = new TokenKey(this, alias, keys[1]);
            key.flags = 8;
            return addCert(key);
        }
    }

    /**
     * Any failure, including a negative length, gives null rather than an exception.
     */
    public synchronized byte[] random(int length) {
        try {
            byte[] bytes = new byte[length];
            session.generateRandom(bytes, 0, length);
            return bytes;
        } catch (Throwable x) {
            return null;
        }
    }

    /**
     * Closing every session on the slot also ends the login; the in-memory certificate list is
     * emptied to match.
     */
    public synchronized void logout() {
        slot.closeAllSessions();
        session = null;
        super.count = 0;
        acceptedIssuers = null;
    }

    public synchronized void login(String password) {
        // Earlier sessions and entries are dropped first, so a failed login never leaves stale
        // entries.
        slot.closeAllSessions();
        super.count = 0;
        acceptedIssuers = null;

        try {
            // Flags 6: serial read/write session.
            session = slot.openSession(6, null, null);
            // The user login must succeed before any search, because private token objects are
            // only visible to a logged-in user.
            session.login(true, password);

            PKCS11Object cobj, kobj;
            Object[] certPool = null;
            Object[] certIds = null;
            Object[] keyPool = null;
            Object[] keyIds = null;
            int certCount = 0;
            int keyCount = 0;

            // Data entries are rebuilt from the token below.
            super.entrySlots = 0;

            session.findObjectsInit(null, null);
            // Only token objects are loaded; session objects are skipped. Certificates and RSA
            // private keys go into parallel pool and ID arrays for pairing.
            while ((cobj = session.findObject()) != null) {
                if (cobj.getIntAttributeValue(PKCS11Object.CLASS) ==
                    PKCS11Object.CERTIFICATE.intValue() &&
                    cobj.getIntAttributeValue(PKCS11Object.CERTIFICATE_TYPE) ==
                    PKCS11Object.X_509.intValue() &&
                    cobj.getBoolAttributeValue(PKCS11Object.TOKEN)) {
                    certPool = CertStore.extend(certPool,
                        certCount + 1, 8);
                    certPool[certCount] = cobj;
                    certIds = CertStore.extend(certIds, certCount + 1, 8);
                    certIds[certCount++] =
                        cobj.getByteArrayAttributeValue(PKCS11Object.ID);
                } else if (cobj.getIntAttributeValue(PKCS11Object.CLASS) ==
                    PKCS11Object.PRIVATE_KEY.intValue() &&
                    cobj.getIntAttributeValue(PKCS11Object.KEY_TYPE) ==
                    PKCS11Object.RSA.intValue() &&
                    cobj.getBoolAttributeValue(PKCS11Object.TOKEN)) {
                    keyPool = CertStore.extend(keyPool,
                        keyCount + 1, 8);
                    keyPool[keyCount] = cobj;
                    keyIds = CertStore.extend(keyIds, keyCount + 1, 8);
                    keyIds[keyCount++] =
                        cobj.getByteArrayAttributeValue(PKCS11Object.ID);
                } else if (cobj.getIntAttributeValue(PKCS11Object.CLASS) ==
                    PKCS11Object.DATA.intValue() &&
                    cobj.getBoolAttributeValue(PKCS11Object.TOKEN)) {
                    // The base method stores the entry without creating a token object, and the
                    // last slot of the new group then receives the object that already exists, so
                    // nothing is duplicated.
                    super.putEntry(cobj.getStringAttributeValue(PKCS11Object.LABEL),
                        cobj.getByteArrayAttributeValue(PKCS11Object.APPLICATION),
                        cobj.getByteArrayAttributeValue(PKCS11Object.VALUE));
                    super.entries[super.entrySlots - 1] = cobj;
                }
            }
            session.findObjectsFinal();

            // Pair each certificate with the private key of the same ID.

            check:
            for (int i = 0; i < certCount; i++) {
                cobj = (PKCS11Object)certPool[i];
                String name = cobj.getStringAttributeValue(PKCS11Object.LABEL);
                byte[] encoded = cobj.getByteArrayAttributeValue(PKCS11Object.VALUE);
                byte[] certId, keyId;

                for (int j = 0; j < keyCount; j++) {
                    // A null ID or a length mismatch never pairs.
                    if ((certId = (byte[])certIds[i]) == null ||
                        (keyId = (byte[])keyIds[j]) == null ||
                        keyId.length != certId.length) {
                        continue;
                    }
                    int m = certId.length;
                    // m ends at -1 only when every byte matched; a mismatch breaks with m still at
                    // least 0. Example: 20 equal bytes leave m at -1.
                    for (int k = 0, l = 0; --m >= 0; ) {
                        if (certId[k++] != keyId[l++]) {
                            break;
                        }
                    }
                    if (m < 0) {
                        // The leading trust-flag character, if any, is stripped from the label.
                        TokenKey key = new TokenKey(this, cobj,
                            (name != null && name.length() > 0 &&
                            name.charAt(0) >= 0x80 ? name.substring(1) : name),
                            encoded, (PKCS11Object)keyPool[j]);
                        key.flags = 4;
                        addCert(key);
                        // A matched key is cleared so it cannot pair with a second certificate and
                        // is not added again as key-only.
                        keyIds[j] = null;
                        keyPool[j] = null;
                        continue check;
                    }
                }
                // For a certificate without a key, the label prefix written by makeLabel gives the
                // flags back: 0x81 gives 2, 0x83 gives 0, no prefix gives 1. Any other character of
                // 0x80 or more is stripped but leaves flags at 1.
                int flags = 1;
                char ch;
                if (name != null && name.length() > 0 &&
                    (ch = name.charAt(0)) >= 0x80) {
                    if (ch == 0x81) {
                        flags = 2;
                    } else if (ch == 0x83) {
                        flags = 0;
                    }
                    name = (name != null && name.length() > 0 &&
                        name.charAt(0) >= 0x80 ? name.substring(1) : name);
                }
                TokenKey key = new TokenKey(this, cobj, name, encoded);
                key.flags = flags;
                addCert(key);
            }
            // Keys still unmatched become key-only entries with flags 8.
            for (int i = 0; i < keyCount; i++) {
                if (keyPool[i] == null) {
                    continue;
                }
                kobj = (PKCS11Object)keyPool[i];
                String name =
                    kobj.getStringAttributeValue(PKCS11Object.LABEL);

                TokenKey key = new TokenKey(this,
                    (name != null && name.length() > 0 &&
                    name.charAt(0) >= 0x80 ? name.substring(1) : name),
                    kobj);
                key.flags = 8;
                addCert(key);
            }
        } catch (PKCS11Exception x) {
            // The session and list are cleared as in logout, so isReady reports false, and the
            // exception is rethrown.
            slot.closeAllSessions();
            session = null;
            super.count = 0;
            throw x;
        }
    }

    public X509Certificate findCertificate(X509Cert toFind,
            boolean internal) throws AlertException {
        if (internal) {
            throw new AlertException(1);
        }
        return super.findCertificate(toFind, false);
    }

    public synchronized X509Certificate importStrict(X509Certificate c,
            String alias) throws AlertException {
        return importCertificate(c, alias, false);
    }

    /**
     * The label is rewritten on both token objects. Only entries in state 0 get a flag prefix from
     * makeLabel, and those hold no private key, so the prefix only ever lands on a certificate
     * object.
     */
    public synchronized void setAlias(X509Certificate x, String alias) throws AlertException {
        super.setAlias(x, alias);
        TokenKey tk = (TokenKey)x;
        if (tk.certificate != null) {
            tk.certificate.setAttributeValue(PKCS11Object.LABEL, makeLabel(alias, tk));
        }
        if (tk.privateKey != null) {
            tk.privateKey.setAttributeValue(PKCS11Object.LABEL, makeLabel(alias, tk));
        }
    }

    public void setFlags(X509Certificate x, int flags) throws AlertException {
        int prev = x.flags;
        super.setFlags(x, flags);
        // Only bits 0 and 1 of the flags change the label prefix, so the label is rewritten only
        // when one of them changes. Example: prev 1, flags 3 give 2, so the label is rewritten.
        if (((prev ^ flags) & 0x03) != 0) {
            setAlias(x, x.alias);
        }
    }

    /**
     * The entry leaves the base store first, then both token objects are destroyed and their
     * references cleared.
     */
    public synchronized void removeCertificate(X509Certificate x) throws AlertException {
        super.removeCertificate(x);
        TokenKey tk = (TokenKey)x;
        if (tk.privateKey != null) {
            tk.privateKey.destroy();
            tk.privateKey = null;
        }
        if (tk.certificate != null) {
            tk.certificate.destroy();
            tk.certificate = null;
        }
    }

    /** Report the state of the security officer PIN (soPin true) or
      * of the user PIN, from the token information flags.
      */
    public synchronized int securityLevel(boolean soPin) {
        int flags =
            slot.getTokenInfo().flags();

        // Within each PIN, the locked bit is tested first, so the most severe state wins when
        // several bits are set.
        if (soPin) {
            if ((flags &
                    0x400000) != 0) {  // SO PIN locked
                return LEVEL_NONE;
            } else if ((flags &
                    0x200000) != 0) {  // SO PIN final try
                return LEVEL_FIRST;
            } else if ((flags &
                    0x100000) != 0) {  // SO PIN count low
                return LEVEL_SECOND;
            } else {
                return LEVEL_THIRD;
            }
        } else {
            if ((flags &
                    0x40000) != 0) {   // user PIN locked
                return LEVEL_NONE;
            } else if ((flags &
                    0x20000) != 0) {   // user PIN final try
                return LEVEL_FIRST;
            } else if ((flags &
                    0x10000) != 0) {   // user PIN count low
                return LEVEL_SECOND;
            } else {
                return LEVEL_THIRD;
            }
        }
    }

    public synchronized void initPin(String soPin, String userPin) {
        PKCS11Session s = null;

        // Refused while logged in, because the finally block closes every session on the slot,
        // including the login session.
        if (session != null) {
            throw new AlertException(1);
        }
        try {
            s = slot.openSession(6, null, null);
            // The first argument is checked as the security officer PIN; the second becomes the
            // user PIN.
            s.login(false, soPin);
            s.initPIN(userPin);
        } finally {
            slot.closeAllSessions();
        }
    }

    /**
     * Requires a prior login, since it uses the login session.
     */
    public synchronized void setPin(String oldPin, String newPin) {
        session.setPIN(oldPin, newPin);
    }

    public synchronized boolean isReady() {
        try {
            // True only with a token present and a session in a user-logged-in state; any
            // exception counts as not ready.
            if (slot.getInfo().tokenPresent() && session != null) {
                slot.getInfo();
                int state = session.getInfo().state();
                // States 1 and 3: read-only or read/write user session.
                return
                    state == PKCS11SessionInfo.RO_USER_FUNCTIONS ||
                    state == PKCS11SessionInfo.RW_USER_FUNCTIONS;
            } else {
                return false;
            }
        } catch (Exception x) {
            return false;
        }
    }

    public synchronized boolean isTokenPresent() {
        return slot.getInfo().tokenPresent();
    }

    /**
     * The library is finalized and the slot cleared, so this object cannot be used afterwards.
     */
    public synchronized void shutdown() {
        slot.getPKCS11().libFinalize();
        slot = null;
    }

    public String toString() {
        PKCS11SlotInfo slotp =
            slot.getInfo();

        // Token information is only read when a token is present.
        return new StringBuffer(String.valueOf(slot.getPKCS11().getInfo())).append("\n\n").append(slotp).append("\n\n").append(slotp.tokenPresent() ? slot.getTokenInfo().toString() : "No token present.").toString();
    }

    /** Open a token given as "library" or "library:slot", where slot
      * is a token label or a slot index.
      */
    public Pkcs11Token(String library) {
        String name = library;
        String spec = null;
        {   int i = library.indexOf(':', 2);
            // A trailing colon with nothing after it is kept as part of the library name.
            if (i != -1 && i < library.length() - 1) {
                name = library.substring(0, i);
                spec = library.substring(i + 1);
            }
        }
        NativePKCS11 lib =
            new NativePKCS11(name);
        try {
            lib.libInitialize();
        }
        catch (PKCS11Exception e) {
            // 401: the library is already initialized.
            if (e.getCode() != 401) {
                throw e;
            }
        }
        PKCS11Slot[] slots =
            lib.getSlotList(false);
        int i;

        // A token label is tried first, only on slots with a token present; otherwise the text
        // must be a slot index. No spec means slot 0, and an index outside the list, including in
        // an empty list, raises alert 1.
        if (spec != null) {
            for (i = 0; i < slots.length; i += 1) {
                if (slots[i].getInfo().tokenPresent() &&
                        slots[i].getTokenInfo().label().equals(spec)) {
                    slot = slots[i];
                    return;
                }
            }
            try {
                i = Integer.parseInt(spec);
            } catch (NumberFormatException x) {
                i = -1;
            }
        } else {
            i = 0;
        }
        if (i < 0 || i >= slots.length) {
            throw new AlertException(1);
        }
        slot = slots[i];
    }

    synchronized X509Certificate importCertificate(X509Certificate x,
            String alias, boolean internal) {
        PKCS11Object cobj, kobj;

        // Only RSA certificates held elsewhere are accepted; anything
        // other than a plain certificate also needs a non-token object
        // and internal set to false.

        if (x == null || x.holder == this ||
            x.keyType != 1 ||
            x.state != 0 &&
                (internal || x instanceof TokenKey)) {
            throw new AlertException(1);
        }

        // If our certificate is already present, return that object.

        for (int i = super.count; --i >= 0; ) {
            if (x.sameEncoding(super.certs[i])) {
                return super.certs[i];
            }
        }

        if (x.state == 0) {

            // If the host has a private key with the same hash as our
            // modulus, then it's the private key and we should attach
            // the just-imported certificate to it.

            byte[] fp = makeID(x.keyValues[0]);

            check:
            for (int i = super.count; --i >= 0; ) {
                TokenKey tk =
                    ((TokenKey)super.certs[i]);
                // Only private-key-only entries (state 5) can take the certificate.
                if (tk.state != 5) {
                    continue;
                }
                byte[] fp2 =
                    ((TokenKey)super.certs[i]).
                    privateKey.getByteArrayAttributeValue(PKCS11Object.ID);
                if (fp2 == null || fp2.length != fp.length) {
                    continue;
                }
                for (int j = 0, k = 0, m = fp2.length; --m >= 0; ) {
                    if (fp2[j++] != fp[k++]) {
                        continue check;
                    }
                }
                // The key-only entry is replaced in place by a combined entry reusing the same
                // private key object. The new certificate object carries the same ID, so a later
                // login pairs them again.
                x = super.certs[i] =
                    new TokenKey(this,
                        createCertificate(x, makeLabel(alias, null)), alias, x.encoded,
                        ((TokenKey)super.certs[i]).privateKey);
                x.flags = 4;
                linkIssuers(x);
                // The replaced entry is detached from this store.
                tk.holder = null;
                return x;
            }
        }

        // If the caller doesn't want an arbitrary certificate, return null.

        if (internal) {
            return null;
        }

        // Convert our object and add it to the host.

        switch (x.state) {
        default:
            break;

        case 0:     // certificate without private key
            x = new TokenKey(this,
                createCertificate(x, makeLabel(alias, null)), alias, x.encoded);
            break;

        case 2:     // certificate with private key
            cobj = kobj = null;
            try {
                // If the private key cannot be created, the certificate object already written is
                // destroyed so no unpaired certificate is left. Errors from destroy are ignored so
                // the original exception is the one thrown.
                cobj = createCertificate(x, makeLabel(alias, null));
                kobj = createPrivateKey(x, makeLabel(alias, null));
            } catch (RuntimeException r) {
                try { if (cobj != null) cobj.destroy(); } catch (Throwable tt) {}
                throw r;
            }
            x = new TokenKey(this, cobj, alias, x.encoded, kobj);
            x.flags = 4;
            break;

        case 5:     // private key only
            x = new TokenKey(this, alias,
                createPrivateKey(x, makeLabel(alias, null)));
            x.flags = 8;
            break;
        }
        return addCert(x);
    }

    PKCS11Object createPrivateKey(X509Certificate x, String textLabel) {
        int[] types =
            { PKCS11Object.CLASS,
            PKCS11Object.KEY_TYPE,
            PKCS11Object.TOKEN,
            PKCS11Object.PRIVATE,
            PKCS11Object.SENSITIVE,
            PKCS11Object.LABEL,
            PKCS11Object.ID,
            PKCS11Object.MODULUS,
            PKCS11Object.PUBLIC_EXPONENT,
            PKCS11Object.PRIVATE_EXPONENT,
            PKCS11Object.PRIME_1,
            PKCS11Object.PRIME_2,
            PKCS11Object.EXPONENT_1,
            PKCS11Object.EXPONENT_2,
            PKCS11Object.COEFFICIENT, };
        // The template order is modulus, public exponent, private exponent, the two primes, the
        // two prime exponents and the coefficient; keyComponents holds n, d, e, so e is [2]. The
        // ID is computed from the modulus exactly as createCertificate does, so the key and its
        // certificate match.
        Object[] values =
            { PKCS11Object.PRIVATE_KEY,
            PKCS11Object.RSA,
            PKCS11Object.TRUE,
            PKCS11Object.TRUE,
            PKCS11Object.TRUE,
            textLabel,
            makeID(x.keyComponents[0]),
            x.keyComponents[0],
            x.keyComponents[2],
            x.keyComponents[1],
            x.keyComponents[3],
            x.keyComponents[4],
            x.keyComponents[5],
            x.keyComponents[6],
            x.keyComponents[7], };
        return session.createObject(types, values);
    }

    PKCS11Object createDataObject(String textLabel,
            byte[] textName, byte[] textValue) {
        int[] types =
            { PKCS11Object.CLASS,
            PKCS11Object.TOKEN,
            PKCS11Object.PRIVATE,
            PKCS11Object.APPLICATION,
            PKCS11Object.LABEL,
            PKCS11Object.VALUE, };
        // The object is both token and private, so it is kept across sessions but only visible
        // after login.
        Object[] values =
            { PKCS11Object.DATA,
            PKCS11Object.TRUE,
            PKCS11Object.TRUE,
            textName,
            textLabel,
            textValue, };
        return session.createObject(types, values);
    }

    PKCS11Object createCertificate(X509Certificate x, String textLabel) {
        int[] types =
            { PKCS11Object.CLASS, PKCS11Object.CERTIFICATE_TYPE,
                PKCS11Object.TOKEN, PKCS11Object.PRIVATE, PKCS11Object.ID,
                PKCS11Object.LABEL, PKCS11Object.SUBJECT, PKCS11Object.ISSUER,
                PKCS11Object.SERIAL_NUMBER, PKCS11Object.VALUE, };
        // The ID is derived from the certificate's modulus, matching the private key created with
        // the same modulus.
        Object[] values =
            { PKCS11Object.CERTIFICATE, PKCS11Object.X_509,
                PKCS11Object.TRUE, PKCS11Object.TRUE,
                makeID(x.keyValues[0]),
                textLabel,
                x.getSubjectName().copyBytes(),
                x.getIssuerName().copyBytes(),
                x.getTbsBytes(), x.encoded, };
        return session.createObject(types, values);
    }

    static String stripFlags(String name) {
        return name != null && name.length() > 0 &&
                name.charAt(0) >= 0x80 ?
            name.substring(1) : name;
    }

    /** Build the token label for an alias; a leading 0x81 or 0x83
      * character records the trust flags of a certificate without
      * private key.
      */
    static String makeLabel(String alias, X509Certificate x) {
        if (alias == null) {
            alias = "";
        }
        // Only certificates without a private key get a prefix: bit 1 set gives 0x81, bits 0 and 1
        // both clear give 0x83, and bit 0 alone gives none. Login reads these back as flags 2, 0
        // and 1. A null alias becomes the empty string.
        if (x != null && x.state == 0) {
            if ((x.flags & 2) != 0) {
                return new StringBuffer(String.valueOf((char)0x81)).append(alias).toString();
            } else if ((x.flags & 1) == 0) {
                return new StringBuffer(String.valueOf((char)0x83)).append(alias).toString();
            }
        }
        return alias;
    }

    /**
     * Both the certificate and the private key derive their ID here, so equal moduli always give
     * equal 20-byte IDs. The digest covers the two's-complement bytes of the modulus, including
     * any leading sign byte.
     */
    static byte[] makeID(BigInteger modulus) {
        byte[] mb = modulus.toByteArray();
        byte[] id = new byte[20];
        CryptoUtil.digest(null, mb, 0, mb.length, id, 0);
        return id;
    }
}
