/*
 * An unchecked exception that carries only a numeric alert code, which callers read from the
 * public field.
 */
package com.ibm.sslite;

/**
 * An error with a numeric code, unchecked: 1 bad argument or state, 2 bad encoding, 10 name
 * mismatch, 11 unsupported algorithm, 12 not yet valid, 13 expired, 14 bad signature, 22 no
 * stored certificate accepts the CRL, 24 CRL repeated or expired, 25 revoked, 26 CRL chain broken.
 */
public class AlertException extends RuntimeException
{
	public int code;

	/**
	 * The message is built from the code alone; for example, code 25 gives alert=25.
	 */
	public String getMessage(){
		return "alert=" + code;
	}

	public AlertException(int code){
		this.code = code;
	}
}
