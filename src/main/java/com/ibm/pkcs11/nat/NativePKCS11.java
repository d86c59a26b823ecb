package com.ibm.pkcs11.nat;

import com.ibm.pkcs11.PKCS11;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Slot;

public class NativePKCS11 extends PKCS11 {
  public NativePKCS11(String modulePath) { throw new UnsupportedOperationException(); }
  public void libInitialize() throws PKCS11Exception { throw new UnsupportedOperationException(); }
  public void libFinalize() throws PKCS11Exception { throw new UnsupportedOperationException(); }
  public String getInfo() throws PKCS11Exception { throw new UnsupportedOperationException(); }
  public PKCS11Slot[] getSlotList(boolean tokenPresent) throws PKCS11Exception { throw new UnsupportedOperationException(); }
}
