package com.ibm.pkcs11;

/**
 * The parameter class that PKCS11Mechanism.paramClass names for the RC5_CBC mechanisms.
 */
public class PKCS11MechPar_RC5_CBC {
}
