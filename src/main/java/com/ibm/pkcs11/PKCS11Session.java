/*
 * Declares, as an abstract contract with no behaviour of its own, the operations available on one
 * open session with a token. Most cryptographic work follows the PKCS #11 multi-part pattern: an
 * Init call takes the mechanism, its parameter and, except for digests, a key. After that, either
 * a single-call method runs, or a run of Update calls ends with Final. Objects and keys travel as
 * PKCS11Object handles, and templates are passed as a types array alongside an attributes array.
 */
package com.ibm.pkcs11;

public abstract class PKCS11Session {
    /**
     * In the PKCS #11 search sequence, this ends the search begun by findObjectsInit, after
     * findObject has been called as often as needed.
     */
    abstract public void findObjectsFinal() throws PKCS11Exception;
    abstract public PKCS11Object findObject() throws PKCS11Exception;
    /**
     * Starts a search with the given types and attributes; findObject and findObjectsFinal depend
     * on this call coming first.
     */
    abstract public void findObjectsInit(int[] types, Object[] attributes) throws PKCS11Exception;
    abstract public PKCS11Object createObject(int[] types, Object[] attributes) throws PKCS11Exception;
    abstract public void cancelFunction() throws PKCS11Exception;
    abstract public boolean getFunctionStatus() throws PKCS11Exception;
    /**
     * Both random methods work on the slice of buf starting at offset and running for length
     * bytes: generateRandom fills it, and seedRandom passes it to the token's generator.
     */
    abstract public void generateRandom(byte[] buf, int offset, int length) throws PKCS11Exception;
    abstract public void seedRandom(byte[] buf, int offset, int length) throws PKCS11Exception;
    /**
     * The key-creating methods return PKCS11Object handles built from the given types and
     * attributes; generateKeyPair takes separate public and private templates and returns an array
     * rather than a single object.
     */
    abstract public PKCS11Object deriveKey(int mechanism, Object mechanismParameter, PKCS11Object baseKey, int[] types, Object[] attributes) throws PKCS11Exception;
    abstract public PKCS11Object unwrapKey(int mechanism, Object mechanismParameter, PKCS11Object unwrappingKey, byte[] keyData, int offset, int length, int[] types, Object[] attributes) throws PKCS11Exception;
    abstract public int wrapKey(int mechanism, Object mechanismParameter, PKCS11Object wrappingKey, PKCS11Object key, byte[] keyData, int offset) throws PKCS11Exception;
    abstract public PKCS11Object[] generateKeyPair(int mechanism, Object mechanismParameter, int[] publicTypes, Object[] publicAttributes, int[] privateTypes, Object[] privateAttributes) throws PKCS11Exception;
    abstract public PKCS11Object generateKey(int mechanism, Object mechanismParameter, int[] types, Object[] attributes) throws PKCS11Exception;
    /**
     * Each of the four dual-function updates reads inputLength bytes from inputOffset and writes
     * to outputBuffer from outputOffset. In PKCS #11, both matching operations must be initialised
     * first, such as decryptInit and verifyInit for decryptVerifyUpdate.
     */
    abstract public int decryptVerifyUpdate(byte[] inputBuffer, int inputOffset, int inputLength, byte[] outputBuffer, int outputOffset) throws PKCS11Exception;
    abstract public int signEncryptUpdate(byte[] inputBuffer, int inputOffset, int inputLength, byte[] outputBuffer, int outputOffset) throws PKCS11Exception;
    abstract public int decryptDigestUpdate(byte[] inputBuffer, int inputOffset, int inputLength, byte[] outputBuffer, int outputOffset) throws PKCS11Exception;
    abstract public int digestEncryptUpdate(byte[] inputBuffer, int inputOffset, int inputLength, byte[] outputBuffer, int outputOffset) throws PKCS11Exception;
    /**
     * verifyRecover and signRecover are single calls that need verifyRecoverInit or
     * signRecoverInit first; neither has an Update or Final form here.
     */
    abstract public int verifyRecover(byte[] inputBuffer, int inputOffset, int inputLength, byte[] outputBuffer, int outputOffset) throws PKCS11Exception;
    abstract public void verifyRecoverInit(int mechanism, Object mechanismParameter, PKCS11Object key) throws PKCS11Exception;
    abstract public boolean verifyFinal(byte[] signature, int offset, int length) throws PKCS11Exception;
    abstract public void verifyUpdate(byte[] data, int offset, int length) throws PKCS11Exception;
    abstract public boolean verify(byte[] data, int dataOffset, int dataLength, byte[] signature, int offset, int length) throws PKCS11Exception;
    abstract public void verifyInit(int mechanism, Object mechanismParameter, PKCS11Object key) throws PKCS11Exception;
    abstract public int signRecover(byte[] dataIn, int inOffset, int inLength, byte[] dataOut, int outOffset) throws PKCS11Exception;
    abstract public void signRecoverInit(int mechanism, Object mechanismParameter, PKCS11Object key) throws PKCS11Exception;
    /**
     * The Final methods take only an output buffer and offset, because their input has already
     * been passed through the Update calls.
     */
    abstract public int signFinal(byte[] data, int offset) throws PKCS11Exception;
    abstract public void signUpdate(byte[] data, int offset, int length) throws PKCS11Exception;
    abstract public int sign(byte[] dataIn, int inOffset, int inLength, byte[] dataOut, int outOffset) throws PKCS11Exception;
    abstract public void signInit(int mechanism, Object mechanismParameter, PKCS11Object key) throws PKCS11Exception;
    abstract public int digestFinal(byte[] data, int offset) throws PKCS11Exception;
    /**
     * In line with the PKCS #11 call of the same name, this adds a key's value to the running
     * digest between digestInit and digestFinal.
     */
    abstract public void digestKey(PKCS11Object key) throws PKCS11Exception;
    abstract public void digestUpdate(byte[] data, int offset, int length) throws PKCS11Exception;
    abstract public int digest(byte[] dataIn, int inOffset, int inLength, byte[] dataOut, int outOffset) throws PKCS11Exception;
    abstract public void digestInit(int mechanism, Object mechanismParameter) throws PKCS11Exception;
    abstract public int decryptFinal(byte[] data, int offset) throws PKCS11Exception;
    abstract public int decryptUpdate(byte[] dataIn, int inOffset, int inLength, byte[] dataOut, int outOffset) throws PKCS11Exception;
    abstract public int decrypt(byte[] dataIn, int inOffset, int inLength, byte[] dataOut, int outOffset) throws PKCS11Exception;
    abstract public void decryptInit(int mechanism, Object mechanismParameter, PKCS11Object key) throws PKCS11Exception;
    abstract public int encryptFinal(byte[] data, int offset) throws PKCS11Exception;
    abstract public int encryptUpdate(byte[] dataIn, int inOffset, int inLength, byte[] dataOut, int outOffset) throws PKCS11Exception;
    abstract public int encrypt(byte[] dataIn, int inOffset, int inLength, byte[] dataOut, int outOffset) throws PKCS11Exception;
    abstract public void encryptInit(int mechanism, Object mechanismParameter, PKCS11Object key) throws PKCS11Exception;
    /**
     * PIN arguments are typed Object, so the accepted PIN form is left to each subclass.
     */
    abstract public void setPIN(Object oldPIN, Object newPIN) throws PKCS11Exception;
    abstract public void initPIN(Object pin) throws PKCS11Exception;
    abstract public void logout() throws PKCS11Exception;
    abstract public void login(boolean user, Object pin) throws PKCS11Exception;
    /**
     * This takes bytes earlier returned by getOperationState; in PKCS #11 the saved operation may
     * need its encryption and authentication keys supplied again.
     */
    abstract public void setOperationState(byte[] operationState, PKCS11Object encryptionKey, PKCS11Object authenticationKey) throws PKCS11Exception;
    abstract public byte[] getOperationState() throws PKCS11Exception;
    abstract public PKCS11SessionInfo getInfo() throws PKCS11Exception;
    abstract public void close() throws PKCS11Exception;
    abstract public PKCS11Slot getSlot();

    /**
     * The constructor is protected, so sessions come only from subclasses.
     */
    protected PKCS11Session() {
    }
}
