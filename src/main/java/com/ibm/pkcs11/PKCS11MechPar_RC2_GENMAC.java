package com.ibm.pkcs11;

/**
 * The parameter class that PKCS11Mechanism.paramClass names for the RC2_GENMAC mechanisms.
 */
public class PKCS11MechPar_RC2_GENMAC {
}
