/*
 * Holds settings shared by SSL connections: enabled protocol versions, the selected cipher suites,
 * three timeouts and a growable list of CertStore objects used as certificate sources. Suite names
 * and short codes map through the index-aligned cipherSuiteNames and cipherSuiteCodes arrays, and
 * getTokens parses space-separated names. Certificate searches and peer checks walk the CertStore
 * list, then fall back to protected hooks a subclass may override to load, pick, accept or reject
 * certificates.
 */
package com.ibm.sslite;

import java.util.StringTokenizer;

public class SslContext implements Cloneable
{
	public boolean                                  tls1Enabled;
	public boolean                                  ssl3Enabled;
	public boolean                                  ssl2Enabled;
	public boolean                                  resumeEnabled = true;
	public boolean                                  verifyPeer;
	public boolean                                  multipleCertificates;
	public boolean                                  allowSessionReuse;
	public boolean                                  debugEnabled;
	public boolean                                  strictMode;
	public int                                      retryCount;
	public boolean                                  clientAuthEnabled;
	boolean						sessionsChanged;
	int						sessionCount;
	int						contextId;
	byte[]						sessionId;
	int[]						timeouts;
	CertStore[]					sessions;
	short[]						cipherSuiteIds;
	/**
	 * Allowed range in seconds for each timeout index, checked by setTimeout; index 1, for
	 * example, accepts 0 to 86400.
	 */
	private static final int[][]			timeoutLimits = {{0, 3600}, {0, 86400}, {0, 600}};
	private static int				contextCounter;
	/**
	 * Built with getTokens in plain-token mode, which never reads cipherSuiteCodes; that array is
	 * still null here because it is declared below.
	 */
	static String[]					cipherSuiteNames = (String[])getTokens("SSL_RSA_WITH_RC4_128_MD5 SSL_RSA_WITH_RC4_128_SHA SSL_RSA_WITH_DES_CBC_SHA SSL_RSA_WITH_3DES_EDE_CBC_SHA SSL_DHE_RSA_WITH_DES_CBC_SHA SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA SSL_DHE_DSS_WITH_RC4_128_SHA SSL_DHE_DSS_WITH_DES_CBC_SHA SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA SSL_RSA_EXPORT1024_WITH_RC4_56_SHA SSL_RSA_EXPORT1024_WITH_DES_CBC_SHA SSL_RSA_EXPORT_WITH_RC4_40_MD5 SSL_RSA_EXPORT_WITH_DES40_CBC_SHA SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5 SSL_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA SSL_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA SSL_RSA_WITH_NULL_MD5 SSL_RSA_WITH_NULL_SHA SSL_DH_anon_WITH_RC4_128_MD5 SSL_DH_anon_WITH_DES_CBC_SHA SSL_DH_anon_WITH_3DES_EDE_CBC_SHA SSL_DH_anon_EXPORT_WITH_RC4_40_MD5 SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA ",
							null, false);
	/**
	 * Pairs one-to-one with the 25 entries of cipherSuiteNames, so reordering either array changes
	 * the mapping.
	 */
	static final short[]				cipherSuiteCodes = {
							4, 5, 9, 10, 21, 22, 102, 18, 19, 100, 98,
							3, 8, 6, 101, 20, 99, 17, 1, 2, 24, 26, 27,
							23, 25};
	
	static final String[]				compressionMethods = {"NULL"};	
	static final byte[] emptyBytes = new byte[1];
        
	public static final int CLIENT_AUTH_REQUIRED = 2;
	public static final int CLIENT_AUTH_WANTED = 1;
	public static final int CLIENT_AUTH_NONE = 0;
        
	public static final String VERSION = "SSLite 2.17 (Apr02) - JSSE";
	/**
	 * returns the protocol version with the highest priority
	 */
	public final int getProtocolVersion(){
		// The first enabled flag wins in the order tls1, ssl3, ssl2; 0 means none is enabled.
		if(tls1Enabled) return 769;
		if(ssl3Enabled) return 768;
		if(ssl2Enabled) return 512;
                return 0;
	}
	
	public Object clone(){
		try{
			Object o = null;
			try{
				o = super.clone();
			} catch(CloneNotSupportedException e){}
			((SslContext)o).timeouts = (int[])timeouts.clone();
			((SslContext)o).sessions = (CertStore[])sessions.clone();
			return o;                
		} finally {}
	}

	public synchronized void removeSession(CertStore session){
		if(session != null)			
		for(int i = 0;i < sessionCount;i++){
			if(session != sessions[i]) continue;
			// Pre-decrement shrinks the count; the tail is shifted left only when the match was
			// not the last used slot, so removing index 0 of 3 copies entries 1 and 2 down.
			if(i != --sessionCount)
			System.arraycopy(sessions, i + 1, sessions, i, sessionCount - i);
			return;
		}
		// Reached for a null session or one not in the list.
		throw new AlertException(1);
	}
	
	public synchronized void addSession(CertStore session){
		if(session != null){
			int i = 0;
			while(i < sessionCount && session != sessions[i]) i++;
			// Only a new session is appended; a duplicate still feeds the seed and marks the list
			// changed.
			if(i == sessionCount){
				if(sessions.length == sessionCount)
				System.arraycopy(sessions, 0, sessions = new CertStore[i + 2], 0, i);
				sessions[sessionCount++] = session;
			}
			byte[] rand;
			if((rand = session.random(32)) != null)
			CryptoUtil.addSeed(rand, 0, 32);
		}
		sessionsChanged = true;
	}
        
	public synchronized int getTimeout(int i){
		if(i < 0 || i >= 3)	throw new AlertException(1);
		// Stored in milliseconds but read and written in seconds: setTimeout(2, 120) stores 120000
		// and this returns 120.
		return timeouts[i] / 1000;
	}
	
	public synchronized void setTimeout(int i, int j) throws AlertException{
		if(i < 0 || i >= 3 || j < timeoutLimits[i][0] ||
			j > timeoutLimits[i][1]){
			throw new AlertException(1);
		}
		timeouts[i] = j * 1000;
	}
	
	public synchronized String[] getCompressionMethods(){
		return compressionMethods;	
	}
	
	public synchronized void setCipherSuites(String suites) throws AlertException {	        
	        // An unknown, duplicate or empty list throws from getTokens before the assignment,
	        // leaving the previous selection in place.
	        cipherSuiteIds = (short[])getTokens(suites, cipherSuiteNames, false);
	}
	
	public synchronized String[] getCertificateAuthorities(){	
		return null;	
	}
        
	public synchronized String[] getCipherSuites(){
		String[] names = new String[cipherSuiteIds.length];
		for(int i = 0; i < cipherSuiteIds.length; i++) {
                       names[i]=getCipherSuite(cipherSuiteIds[i]); 
		}
		return names;	
	}
        
	public SslContext(){		
		
		timeouts = new int[3];
		// Defaults are 0, 3600 and 120 seconds for indexes 0 to 2, all inside timeoutLimits.
		timeouts[1] = 3600000;
		timeouts[2] = 120000;
		// the suites before the export, null and anonymous ones
		System.arraycopy(cipherSuiteCodes, 0, cipherSuiteIds = new short[9], 0, 9);
		sessionId = emptyBytes;
		ssl2Enabled = false;
		ssl3Enabled = true;
		tls1Enabled = true;
		sessions = new CertStore[2];
		CryptoUtil.addSeed(null, 0, 0);
		contextId = newContextId();                
	}
        
	protected synchronized X509Certificate findPrivateCertificate(Object obj, byte[] names, int offset, int len, int keyType, boolean strict){
		X509Certificate[] certs = null;
		X509Certificate cert;
		do{
			// Cleared at the start of each pass; if addSession runs during the pass, the whole
			// search repeats.
			sessionsChanged = false;
			for(int i = 0; i < sessionCount; i++){
				// An exception from one store is swallowed so the remaining stores are still
				// tried.
				try{
					// In multiple mode every store's matches are collected and selectCertificate
					// picks one after the scan; otherwise the first store returning a certificate
					// ends the search.
					if(multipleCertificates){
						X509Certificate[] found;
						if((found = sessions[i].getPrivateCertificates(names,
							offset, len, keyType, names == null)) != null){
                                                    if(certs == null)
							certs = found;
                                                    else{
                                                        int length2;
							// Grows certs to hold both arrays, old entries first; lengths 2 and 3
							// give a new array of 5.
							System.arraycopy(certs, 0, certs = new X509Certificate[(length2 = certs.length) + found.length], 0, length2);
							System.arraycopy(found, 0, certs, length2, found.length);                                                        
                                                   }
        
                                                }
					} else{                                            
						if((cert = sessions[i].getPrivateCertificate(keyType, strict,
								names == null)) != null) return cert;
                                        }
				} catch(Exception ex){}
			}
		if(certs != null) return selectCertificate(obj, certs);
		// The loadPrivateCertificate hook is tried only when no store matched; by default it
		// returns null.
		if((cert = loadPrivateCertificate(obj, names, offset, len, keyType, strict)) != null) return cert;
		} while(sessionsChanged);
                return null;
	}
	
	protected synchronized boolean verifyPeerCertificate(Object obj, X509Certificate cert, boolean strict) throws AlertException{
		for(int i = 0; i < sessionCount; i++){
			// Only the first store that verifies the certificate is used; its chain is then
			// checked link by link.
			if(sessions[i].verify(cert, strict)){
				X509Certificate chainCert = cert;
				do{
					try{
						chainCert.checkValidity(true);
					} catch(AlertException ex){
						// A validity failure with code 2 is always rethrown; any other is rethrown
						// unless handleInvalidPeerCertificate accepts it.
						if(ex.code == 2 || !handleInvalidPeerCertificate(obj, cert, chainCert, ex))							
						throw ex;
					}
					int status;
                                        AlertException ex;
					if((status = chainCert.getStatus()) != 0 &&	!handleInvalidPeerCertificate(obj, cert, chainCert,
						ex = new AlertException(status))) throw ex;
				} while(chainCert.issuer != chainCert && (chainCert = chainCert.issuer) != null);
				return isPeerAccepted(obj, cert);
			}
		}
		// No store vouched for the certificate, so the hook decides; its default false rejects the
		// peer.
		return handlePeerCertificate(obj, cert);
	}
	
	protected X509Certificate loadPrivateCertificate(Object obj, byte[] names, int offset, int len, int keyType, boolean strict){
		return null;
	}
        
	protected X509Certificate selectCertificate(Object obj, X509Certificate[] p){
		return p[0];
	}
	
	protected boolean handleNoPeerAuthentication(Object obj){
            return false;
	}
	
	protected boolean handleInvalidPeerCertificate(Object obj, X509Certificate cert, X509Certificate chainCert, AlertException ex){
            return false;	
	}
	
	protected boolean isPeerAccepted(Object obj, X509Certificate cert){
            return true;        
	}
	
	protected boolean handlePeerCertificate(Object obj, X509Certificate cert){
            return false;
	}
       
	protected boolean handleConnection(Object context, SessionState session, byte[] id){
            return true;
	}
        
	protected boolean handleSession(Object context, SessionState session){
            return true;
	}
	
	protected boolean acceptSession(Object context){
            return true;	
	}
	
	protected void onSessionExpired(Object context, long sessionId){	
		
	}
	
	/**
	 *  gets the cipher suite string name fron the id
	 */
	static final String getCipherSuite(short code){
		int j = 0;
                do {
                    // Linear search over the index-aligned arrays; a code with no match gives
                    // "<UNKNOWN>".
                    if(code == cipherSuiteCodes[j]) return cipherSuiteNames[j];
                    j++;
                } while(j < cipherSuiteCodes.length);
                    return "<UNKNOWN>";
        }
		
	static final Object getTokens(String text, String[] cipherSuites, boolean names){
		StringTokenizer tok = new StringTokenizer(text);
		int len = tok.countTokens();
		// Empty or blank text has no tokens and ends in AlertException.
		if(len > 0){
			String[] tokens = null;
			short[] codes = null;
			if(cipherSuites == null)
				tokens = new String[len];
			else codes = new short[len];
			int i = 0;	
			
			scan:
			while(i < len){
				String token = tok.nextToken();
				if(cipherSuites != null){                                        
					int j = 0;
					int k;
                                        do {
                                            // A name not in the list stops the scan early, leaving
                                            // i below len so the exception follows.
                                            if(j >= cipherSuites.length) break scan;
                                            if(token.compareTo(cipherSuites[j]) != 0){                                            
                                                   j++;
                                                   continue;
                                            }
                                            codes[i] = cipherSuiteCodes[j];
                                            // reject duplicate cipher suites
                                            for(k = 0; codes[k] != codes[i]; k++);
                                            break;
                                        } while(true);                                        
					// A suite listed twice makes k smaller than i on its second appearance, ending
					// the scan with AlertException.
					if(k != i) break;
				} else tokens[i] = token;
				i++;
			}
                        
			if(i == len){
				if(cipherSuites == null) return tokens;
				return codes;
			}
		}
                
		throw new AlertException(1);
	}
        
	/**
	 * Static and synchronized so contexts built on different threads each get a distinct id from
	 * the shared counter.
	 */
	private static synchronized int newContextId(){	
		return contextCounter++;	
        }
        
}
