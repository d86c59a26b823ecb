/*
 * Declares static native methods for key pairs, certificate stores, signing, random bytes and
 * queries, all served by one native library. The static initializer decides whether that library
 * is loaded and records in unavailable whether the loading step threw. A native method whose
 * library was never loaded fails with UnsatisfiedLinkError when called.
 */
package com.ibm.sslite;

/**
 * Native MS CryptoAPI methods.
 **/

public class MscapiNative {

    /**
     * Passed to System.loadLibrary, which maps it to a platform file name, for example mscapi.dll
     * on Windows.
     */
    private static final String LIBRARY_NAME = "mscapi";
    /**
     * Written once by the static initializer and true only when something in that block threw. A
     * failed class lookup is caught inside the block and does not set it.
     */
    public static boolean unavailable;
    
    static {
        try {
            // The native library is only loaded when neither of these
            // security manager classes is present.
            Class pm = null;
            try {
                // Class.forName throws ClassNotFoundException when the class is absent. Catching
                // Throwable here keeps that out of the outer handler.
                pm = Class.forName("netscape.security.PrivilegeManager");
            } catch (Throwable t) {
                try {
                    // Tried only when the first lookup threw, so at most one of the two classes is
                    // looked up successfully.
                    pm = Class.forName("com.ms.security.PermissionID");
                } catch (Throwable t2) {}
             }
        
            // pm is null only when both lookups threw, so the library is loaded only when neither
            // class exists.
            if (pm == null)
                System.loadLibrary(LIBRARY_NAME);

            // Reached both after a successful load and when loading was skipped because one of the
            // classes was found.
            unavailable = false;
        }
        catch (Throwable t) {
            // Catches errors from System.loadLibrary, such as UnsatisfiedLinkError when the
            // library cannot be found, or a SecurityException.
            unavailable = true;
        }
    } 

    /**
     * Generate a key pair.
     */
    public static native byte[] generateKeyPair(String algName,
                                                String algParams,
                                                int keyType,
                                                int keySize)
        throws Exception;

    /**
     * Delete a key pair.
     */
    public static native void deleteKeyPair(String containerName,
                                            String algParams)
        throws Exception;

    public static native void deleteCertFromStore(byte[] thumbprint,
                                                  byte[] storeName,
                                                  int flags)
        throws Exception;

    public static native void setFlags(byte[] thumbprint,
									   byte[] storeName,
									   byte[] containerName,
									   int flags)
        throws Exception;

    public static native void setFriendlyName(String storeName,
                                              byte[] containerName,
                                              byte[] thumbprint,
											  int addFlags)
        throws Exception;

    /**
     * Import a key pair.
     */
    public static native void importKeyPair(String algName,
                                            String algParams,
                                            int keyType,
                                            byte[] isRSA,
                                            int keySize,
                                            int bitlen,
                                            byte[] modulus,
                                            byte[] pubExp,
                                            byte[] privateExponent,
                                            byte[] p,
                                            byte[] q,
                                            byte[] pubY)
        throws Exception;

    /**
     * Add an X.509 certificate to a store.
     */
    public static native byte[] addCertToStore(byte[] certEncoded,
                                               String containerName,
                                               String algParams,
                                               int privateKey,
                                               String containerBody,
                                               int privateExponent)
        throws Exception;

    /**
     * Sign data.
     */
    public static native byte[] sign(String algName,
									   String algParams,
                                       int keyType,
                                       byte[] data,
                                       int signLen,
                                       int moduleLen)
        throws Exception;

    public static native byte[] generateRandom(String algName,
                                               int length)
        throws Exception;

    public static native byte[] queryKeyPairs()
        throws Exception;

    public static native byte[] queryProviders() throws Exception;

    public static native byte[] queryCerts(int keystore)
        throws Exception;
}
