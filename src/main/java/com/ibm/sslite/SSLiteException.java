/*
 * Carries SSL failure details as an IOException: a numeric reason, a numeric alert code, an
 * optional wrapped exception, and public address and data fields that callers may fill in. The
 * message is rebuilt on every call from the current reason, alert and cause, so later changes to
 * those public fields show up in getMessage.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.net.InetAddress;

public class SSLiteException extends IOException
{
	public InetAddress address;
	public Object data;
	/**
	 * Kept apart from Throwable's own cause, so getCause does not return it; getMessage prints it
	 * through string concatenation, giving "null" when absent.
	 */
	public Exception cause;
	public int alert;
	public int reason;

	public static final int FAILURE_SEVERE				= 4;
	public static final int FAILURE_MAJOR				= 3;
	public static final int FAILURE_MINOR				= 2;
	public static final int FAILURE_NOTICE				= 1;
	
	public static final int USER_CANCELED                       		= 90;
	public static final int INTERNAL_ERROR                       		= 80;
	public static final int INSUFFICIENT_SECURITY                 		= 71;
	public static final int PROTOCOL_VERSION                       		= 70;
	public static final int EXPORT_RESTRICTION                    		= 60;
	public static final int DECRYPT_ERROR                   		= 51;
	public static final int DECODE_ERROR                       		= 50;
	public static final int ACCESS_DENIED                       		= 49;
	public static final int UNKNOWN_CA                       		= 48;
	public static final int ILLEGAL_PARAMETER                   		= 47;
	public static final int CERTIFICATE_UNKNOWN                   		= 46;
	public static final int CERTIFICATE_EXPIRED                   		= 45;
	public static final int CERTIFICATE_REVOKED                   		= 44;
	public static final int UNSUPPORTED_CERTIFICATE                 	= 43;
	public static final int BAD_CERTIFICATE                     		= 42;
	public static final int NO_CERTIFICATE                       		= 41;
	public static final int HANDSHAKE_FAILURE                   		= 40;
	public static final int DECOMPRESSION_FAILURE                 		= 30;
	public static final int RECORD_OVERFLOW                       		= 22;
	public static final int DECRYPTION_FAILED                   		= 21;
	public static final int BAD_RECORD_MAC                       		= 20;
	public static final int UNEXPECTED_MESSAGE                   		= 10;
        
	public String getMessage(){
		return "reason=" + reason + "; alert=" + alert + "; exception=" + cause;
	}
        
	/**
	 * Puts level into reason and code into alert; for example (3, 40, null) yields the message
	 * "reason=3; alert=40; exception=null".
	 */
	SSLiteException(int level, int code, Exception ex){
		reason = level;
		alert = code;
		cause = ex;
	}
        
	public SSLiteException(){}
}
