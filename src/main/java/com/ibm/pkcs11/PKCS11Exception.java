/*
 * Unchecked exception for PKCS #11 failures; the code constructor shows the return value in hex,
 * while the message constructor never sets code.
 */
package com.ibm.pkcs11;

/**
 * A failed PKCS #11 call, carrying the CK_RV code the module returned (0 when the error was
 * found on the Java side).
 */
public class PKCS11Exception extends RuntimeException {

    private int code;

    public int getCode() { return code; }

    public PKCS11Exception(String message) {
        super(message);
    }

    public PKCS11Exception(int code) {
        super("CKR 0x" + Integer.toHexString(code));
        this.code = code;
    }
}
