package com.ibm.pkcs11;

/**
 * The parameter class that PKCS11Mechanism.paramClass names for the RC5_GENMAC mechanisms.
 */
public class PKCS11MechPar_RC5_GENMAC {
}
