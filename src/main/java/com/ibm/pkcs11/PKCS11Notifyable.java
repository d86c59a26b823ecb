package com.ibm.pkcs11;

/**
 * The callback type of PKCS11Slot.openSession.
 */
public interface PKCS11Notifyable {
}
