/*
 * Abstract view of one token object: typed getters and a single setter keyed by attribute type,
 * plus destroy and the owning session. The boxed constants can go straight into the Object[] value
 * arrays of templates and searches, paired with the int attribute types.
 */
package com.ibm.pkcs11;

import java.math.BigInteger;

/**
 * One object on a token. Attributes are read and written by their PKCS #11 type; the constants
 * below carry the PKCS #11 v2 values.
 */
public abstract class PKCS11Object {
    // Attribute types
    public final static int CLASS = 0x0000;
    public final static int TOKEN = 0x0001;
    public final static int PRIVATE = 0x0002;
    public final static int LABEL = 0x0003;
    public final static int APPLICATION = 0x0010;
    public final static int VALUE = 0x0011;
    public final static int CERTIFICATE_TYPE = 0x0080;
    public final static int ISSUER = 0x0081;
    public final static int SERIAL_NUMBER = 0x0082;
    public final static int KEY_TYPE = 0x0100;
    public final static int SUBJECT = 0x0101;
    public final static int ID = 0x0102;
    public final static int SENSITIVE = 0x0103;
    public final static int DECRYPT = 0x0105;
    public final static int SIGN = 0x0108;
    /**
     * RSA key components; read them with getBigIntegerAttributeValue, which treats the stored
     * bytes as an unsigned big-endian number.
     */
    public final static int MODULUS = 0x0120;
    public final static int MODULUS_BITS = 0x0121;
    public final static int PUBLIC_EXPONENT = 0x0122;
    public final static int PRIVATE_EXPONENT = 0x0123;
    public final static int PRIME_1 = 0x0124;
    public final static int PRIME_2 = 0x0125;
    public final static int EXPONENT_1 = 0x0126;
    public final static int EXPONENT_2 = 0x0127;
    public final static int COEFFICIENT = 0x0128;

    // Object classes
    public final static Integer DATA = Integer.valueOf(0);
    /**
     * Boxed so they can sit in an Object[] template next to CLASS; DATA, RSA and X_509 all have
     * the value 0 and differ only by the attribute type they are paired with.
     */
    public final static Integer CERTIFICATE = Integer.valueOf(1);
    public final static Integer PRIVATE_KEY = Integer.valueOf(3);

    // Key types
    public final static Integer RSA = Integer.valueOf(0);

    // Certificate types
    public final static Integer X_509 = Integer.valueOf(0);

    /**
     * Aliases of Boolean.TRUE and Boolean.FALSE, for boolean attributes such as TOKEN, PRIVATE,
     * SENSITIVE or SIGN in templates.
     */
    public final static Boolean TRUE = Boolean.TRUE;
    public final static Boolean FALSE = Boolean.FALSE;

    /**
     * Each getter reads one attribute of this object and throws PKCS11Exception when the module
     * returns an error for that type.
     */
    abstract public int getIntAttributeValue(int type) throws PKCS11Exception;
    abstract public boolean getBoolAttributeValue(int type) throws PKCS11Exception;
    abstract public byte[] getByteArrayAttributeValue(int type) throws PKCS11Exception;
    abstract public BigInteger getBigIntegerAttributeValue(int type) throws PKCS11Exception;
    abstract public String getStringAttributeValue(int type) throws PKCS11Exception;
    /**
     * value is an Integer, Boolean, String, byte[] or BigInteger, as in a template.
     */
    abstract public void setAttributeValue(int type, Object value) throws PKCS11Exception;
    /**
     * Removes the object from the token through its session.
     */
    abstract public void destroy() throws PKCS11Exception;
    abstract public PKCS11Session getSession();

    protected PKCS11Object() {
    }
}
