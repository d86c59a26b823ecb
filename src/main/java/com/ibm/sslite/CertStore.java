package com.ibm.sslite;

import java.math.BigInteger;

/**
 * Certificates keep their flags in the flags field; alias entries are stored as flat groups of
 * four slots.
 */
public class CertStore {
    public static final int ANY          = -1;
    public static final int PRIVATE_KEY_FLAG = 0x10,
                            CA_FLAG          =  0x8,
                            PRIVATE_FLAG     =  0x4,
							TRUSTED_FLAG     =  0x2,
                            ISSUER_FLAG      =  0x1;

   /**
    * Only the first count slots are in use; addCert grows the array by 32 slots when it is full.
    */
   X509Certificate certs[] = new X509Certificate[8];
   int count,           // number of certs
       entrySlots;      // number of used entry slots, 4 per entry
   /**
    * Entry k starts at index 4*k, so entrySlots is always a multiple of 4; e.g. three entries give
    * entrySlots 12.
    */
   Object entries[];    // per entry: { alias, data, cert, unused }

  /**
   * Reset to null by addCert, setFlags and removeCertificate so that the next getAcceptedIssuers
   * call rebuilds it.
   */
  byte acceptedIssuers[];  // cached 2 byte length prefixed encoded names
  String providerName; // name of implementation

  protected String getProviderName(String algorithm, boolean mustHaveKeyGenerator) {
    return providerName;
  }
  
  /**
   * Gets a list of X.509 names of trusted certificates.
   *
   * @return the encoded X.509 names concatenated with their 2-byte length. Or null if no certificates match
   */
  public synchronized byte[] getAcceptedIssuers() {
      // The cached array itself is returned, so every caller shares the same bytes.
      if (acceptedIssuers != null)
          return acceptedIssuers;
      
      byte temp[], ret[] = null;
      int size, off, len, retlen = 0;
      // each cert is checked twice: first for ISSUER_FLAG, then for TRUSTED_FLAG
      for (int i=0, flag = ISSUER_FLAG; i < count; ) {
          X509Certificate c = certs[i];
          if ((c.flags & flag) != 0) {
              // we encode the der encoded value.
              temp = c.encoded;
              if (flag == ISSUER_FLAG) {
                  // For ISSUER_FLAG the bytes at subjectOffset/subjectLength are taken, and for
                  // TRUSTED_FLAG those at issuerOffset/issuerLength.
                  off = c.subjectOffset;
                  len = c.subjectLength;
              }
              else {
                  off = c.issuerOffset;
                  len = c.issuerLength;
              }

              // check for duplicates
              int pos;
              // Each record is a 2-byte big-endian length followed by that many bytes. A match
              // breaks out early, so pos == retlen afterwards only when no equal record exists.
              for (pos=0; pos < retlen; pos += size+2) {
                  size = ((ret[pos] & 0xff) << 8) | ( ret[pos+1] & 0xff );
                  if (size == len) {
                      // check if same
                      int tLen = len;
                      int dst=pos+2, src=off;
                      while (--tLen >= 0 && ret[dst++] == temp[src++]);
                      // tLen ends below zero only when all len bytes compared equal; a zero-length
                      // value matches any earlier zero-length record.
                      if (tLen < 0)
                          break;
                  }
              }
              if (pos == retlen) {
                  // Grows with 256 spare bytes to cut reallocations; e.g. retlen 300 and len 100
                  // give a 656-byte array.
                  if (ret == null || ret.length - retlen < len + 2) {
                      byte temp2[] = ret;
                      ret = new byte[retlen+len+256];
                      if (temp2 != null)
                          System.arraycopy(temp2, 0, ret, 0, retlen);
                  }
                  // The length is written big-endian in two bytes, so len is taken to be at most
                  // 65535; e.g. 300 becomes 0x01 0x2C.
                  ret[retlen++] = (byte) (len >>> 8);
                  ret[retlen++] = (byte) len;
                  System.arraycopy(temp, off, ret, retlen, len);
                  retlen += len;
              }
          }
          // Toggles flag. i advances only after the TRUSTED_FLAG pass, so each cert is seen with
          // both flags in turn.
          if ((flag = flag == TRUSTED_FLAG ? ISSUER_FLAG : TRUSTED_FLAG) == ISSUER_FLAG)
              i++;
      }
      // Trims to the exact length. ret stays null when no cert has either flag, and that null is
      // not cached.
      if (ret != null) {
          System.arraycopy(ret, 0, temp = new byte[retlen], 0, retlen);
          ret = temp;
      }
      acceptedIssuers = ret;
      return ret;
  }

  /**
   * @param  type  key type, 1 for RSA or 0 for DSA
   */
  public synchronized X509Certificate getPrivateCertificate(int type, boolean hasCert2, boolean strict) {
      // Returns the first match in storage order.
      for (int i=0; i < count; i++) {
          X509Certificate c = certs[i];
          if ((c.flags & PRIVATE_FLAG) != 0 && c.keyType == type)
              return c;
      }
      return null;
  }

  /**
   * Returns the private certificates of the given key type whose issuer chain contains
   * a name of the 2-byte length prefixed list in names[offset..offset+len].
   * A null list matches every such certificate.
   */
  public synchronized X509Certificate[] getPrivateCertificates(byte names[], int offset, int len, int type, boolean strict) {
      int found = 0;
      Object list[] = null;
      for (int i=0; i < count; i++) {
          X509Certificate c = certs[i];
          if ((c.flags & PRIVATE_FLAG) != 0 && c.keyType == type) {
              // Leaving this block with break match adds c; reaching the continue below skips it.
              match: {
                  // A null list adds every private cert of the type, while a non-null list with
                  // len 0 adds none.
                  if (names != null) {
                      if (len != 0) {
                          for (int pos = 0;;) {
                              int start = offset + pos;
                              // Each list entry is a 2-byte big-endian length followed by the name
                              // bytes.
                              int size = ((names[start] & 0xff) << 8) | (names[start+1] & 0xff);
                              pos += 2;
                              // An empty entry, or one running past len, ends the walk and fails
                              // the length check below.
                              if (len - pos >= size && size > 0) {
                                  // walk the issuer chain
                                  X509Certificate chain = c;
                                  // Compares the entry with the issuer name of c and of each
                                  // issuer above it. The walk stops at a self-issued cert or a
                                  // missing link.
                                  do {
                                      if (size == chain.issuerLength) {
                                          byte encoded[] = chain.encoded;
                                          int src = chain.issuerOffset, dst = offset + pos, tLen = size;
                                          while (--tLen >= 0 && encoded[src++] == names[dst++]);
                                          if (tLen < 0)
                                              break match;
                                      }
                                  } while (chain.issuer != chain && (chain = chain.issuer) != null);
                                  // Another entry is read only while more than five bytes remain;
                                  // a shorter tail leaves pos below len.
                                  if ((pos += size) + 5 < len)
                                      continue;
                              }
                              // Leftover bytes raise AlertException(2), even when earlier certs
                              // already matched.
                              if (pos != len)
                                  throw new AlertException(2);
                              break;
                          }
                      }
                      continue;
                  }
              }
              (list = extend(list, found, 4))[found++] = c;
          }
      }
      // Returns null rather than an empty array when nothing matches.
      X509Certificate ret[] = null;
      if (list != null)
          System.arraycopy(list, 0, ret = new X509Certificate[found], 0, found);
      return ret;
  }

  /**
   * @return true if leaf matches a trusted certificate or is issued by an issuer certificate.
   */
	public synchronized boolean verify(X509Certificate leaf, boolean strict) {
		// For each cert the exact-encoding trust check runs before issuer verification; an empty
		// store returns false.
		for (int i=0; i < count; i++) {
			X509Certificate c = certs[i];
			if ((c.flags & TRUSTED_FLAG)!=0) {
				if (leaf.sameEncoding(c))
					return true;
			}

			if ( (c.flags & ISSUER_FLAG)!=0 ) {
				try {
					// An exception from verifyIssuer counts as no match, and the scan goes on.
					if (c.verifyIssuer(leaf, false))
						return true;
				}
				catch (Exception e) {}
			}
		}
		return false;
	}

  /**
   * @param keyType 1 for RSA or 0 for DSA
   * @param publicKeyExponent RSA public exponent, or for DSA an encoded certificate or PKCS8 key holding the parameters
   * @return the new certificate added to this store
   */
    public synchronized X509Certificate generateKeyPair(int keyType, int modulusLen, byte publicKeyExponent[], String alias) {
    	BigInteger keyValues[] = null, keyComponents[] = null;
        
         // RSA needs a bit length divisible by 8 and an exponent that is null, the single byte 3,
         // or three bytes equal to 65537; e.g. 2048 bits gives 256 bytes.
         if (keyType == 1) { // RSA
            // Verify we can import these params
		 	if (modulusLen > 0 && modulusLen % 8 == 0 && 
	          (publicKeyExponent == null || (publicKeyExponent.length == 1 && publicKeyExponent[0] == 3) ||
				publicKeyExponent.length == 3 && CryptoUtil.bytesToInt(publicKeyExponent, 0, 3) == 65537)) {
                
             // The last argument is false only for exponent 3.
             keyComponents = CryptoUtil.generateRSAKeys(modulusLen/8, true, publicKeyExponent == null || publicKeyExponent.length == 3);
             keyValues = new BigInteger[2];
             keyValues[0] = keyComponents[0];
             keyValues[1] = keyComponents[2];
            }
         }
         else if (keyType == 0) { // DSA
          // DSA sizes run from 512 to 1024 bits in steps of 64; e.g. 768 bits gives 96 bytes.
          if (modulusLen >= 512 && modulusLen <= 1024 && modulusLen % 64 == 0) {
        	  
            if (publicKeyExponent != null) {
                // Parameters are read from a certificate first, then as PKCS8 if that throws. A
                // parsed certificate of another key type leaves keyValues null.
                try {
                  X509Certificate paramsCert = new X509Certificate(publicKeyExponent, null);
                  if (paramsCert.keyType == 0) 
                    keyValues = paramsCert.keyValues;
                }
                catch (Throwable e) {
                	try {
                        keyValues = CryptoUtil.readPKCS8(publicKeyExponent, 0, null);
                	}
                	catch (Throwable t) {}
                }
                // Rejects parameters whose first value is not exactly modulusLen bits long.
                if (keyValues == null || keyValues[0].bitLength() != modulusLen)
                    throw new AlertException(1);
            }
        	keyComponents = CryptoUtil.generateDSAKeys(modulusLen/8, keyValues);
        	keyValues = new BigInteger[4];
        	keyValues[0] = keyComponents[0];
        	keyValues[1] = keyComponents[1];
        	keyValues[2] = keyComponents[2];
        	keyValues[3] = keyComponents[4];
          }
         }

    	// An unknown key type, a bad size or an unaccepted exponent all end here with
    	// AlertException(1).
    	if (keyComponents == null)
    	    throw new AlertException(1);
    	
    	X509Certificate ret = new X509Certificate(keyValues, keyComponents, alias);
    	ret.holder = this;
   		// New key pairs start with only CA_FLAG set.
   		ret.flags = CA_FLAG;
   		return addCert(ret);
    }
     /** @param n bytes of random   */
    public byte[] random(int n) {
        return null;
    }

    public void setAlias(X509Certificate c, String alias) throws AlertException {
        if (c == null || c.holder != this)
            throw new AlertException(1);
        c.alias = alias;
    }
    
    /**
     * @param flags  CA_FLAG PRIVATE_FLAG TRUSTED_FLAG ISSUER_FLAG
     */
    public void setFlags(X509Certificate c, int flags) throws AlertException {
        if (c == null || c.holder != this)
            throw new AlertException(1);
        c.flags = flags;
        acceptedIssuers = null;
    }

    public int getFlags(X509Certificate c) throws AlertException {
        if (c == null || c.holder != this)
            throw new AlertException(1);
        return c.flags;
    }
    
    public synchronized void removeCertificate(X509Certificate c) throws AlertException {
        if (c == null || c.holder != this)
            throw new AlertException(1);
        X509Certificate cert;
        loop: {
            // Walks from the end so that shifting the tail after a removal never skips an
            // unvisited slot. Certs issued by c are unlinked in the same pass.
            for (int i=count;;) {
                while (--i < 0)
                    break loop;
                if ((cert = certs[i]) == c) {
                    cert.holder = null;
                    cert.issuer = null;
                    acceptedIssuers = null;
                    // count drops first, so count-i slots move; e.g. count 5 and i 1 move 3 slots.
                    System.arraycopy(certs, i+1, certs, i, (--count)-i);
                }
                else if (cert.issuer == c) { // unlink certs issued by the removed one
                    cert.issuer = null;
                }
            }
        }
    }
    /**
     * Returns the stored certificate that accepts the given entry.
     */
    public synchronized X509Certificate findCertificate(X509Cert source, boolean addPrivate) throws AlertException {
    	// errCode 1 applies when the source's parent belongs to another store, and 22 when no
    	// stored cert accepts it.
    	int i = count, errCode = 1;
        find: {
            if (source.parentCert == null || source.parentCert.holder == this) {
            	errCode = 22;
            	int status;
            	do {
                    if (--i < 0)
                        break find;
                    // addEntry returning 0 accepts, and 24 or 3 (not its signer) moves on to the
                    // next stored cert. Any other code stops the search and is thrown.
                    if ((status = certs[i].addEntry(source, addPrivate, false)) == 0)
                        return certs[i];
                } while (status == 24 || status == 3);
            	errCode = status;
            }
        }
        throw new AlertException(errCode);
    }
    
    synchronized X509Certificate importCertificate(X509Certificate c, String alias, boolean strict) throws AlertException {
        // A cert already held by this store cannot be imported again.
        if (c==null || c.holder == this)
            throw new AlertException(1);
        for (int i=count;;) {
            // An identical encoding returns the stored copy; in strict mode this happens only when
            // its state is 2, otherwise the result is null.
            while (--i >= 0)
                if (c.sameEncoding(certs[i])) {
                    if (strict && certs[i].state != 2)
                        return null;
                    return certs[i]; 
                }
            // look for a stored entry in state 5 holding the same public key
            if (c.state == 0 && !(this instanceof Pkcs11Token)) {
                // This runs before the strict check, so strict callers can also get a replaced
                // entry.
                i = count;
                // Key values are compared at index 3 for keyType 0 and at index 0 otherwise.
                int keyIndex = (c.keyType != 0 ? 0 : 3);
                while (--i >= 0) {
                	if (certs[i].state != 5)
                		continue;
                    if (certs[i].keyType == c.keyType && c.keyValues[keyIndex].equals(certs[i].keyValues[keyIndex])) {
                        // replace it, and change state;
                        X509Certificate master = certs[i];
                        // The new cert takes the old slot, the old alias when none is given, and
                        // the old private components; the old cert is released from the store.
                        certs[i] = c = new X509Certificate(c.encoded, null, alias != null ? alias : master.alias);
                        c.holder = this;
                        c.keyComponents = master.keyComponents;
                        c.state = 2;
                        c.flags = PRIVATE_FLAG;
                        
                        linkIssuers(c);
                        
                        master.holder = null;
                        return c;
                    }
                }
            }
            if (strict) 
                return null;
            
            // Other certs are rebuilt from their encoding so the store keeps its own object. State
            // 5 becomes CA_FLAG, state 2 becomes PRIVATE_FLAG with its private key, and anything
            // else gets no flags. TokenKey instances are stored as given.
            if (!(c instanceof TokenKey)) {
            int state;
           
                byte encoded[] = c.getEncoded();
                if ((state = c.state) == 5 || state == 2) {
                    c = new X509Certificate(encoded, c.getPrivateKeyEncoded(), alias);
                    c.flags = state == 5 ? CA_FLAG : PRIVATE_FLAG;
                }
                else {
	    		    c = new X509Certificate(encoded, alias);
                    c.flags = 0;
                }
            }
            c.holder = this;
	        break;
        }
        return addCert(c);
    }

    /**
     * Returns the stored copy of c, or null if there is none.
     */
    public X509Certificate addCertificate(X509Certificate c, String alias) {
        return importCertificate(c, alias, true);
    }
    
    /**
     * Adds c to the store unless it is already present.
     * @return certificate in the store
     */
    public X509Certificate importStrict(X509Certificate c, String alias) throws AlertException {
        return importCertificate(c, alias, false);
    }
    /**
     * Returns the certificates having any of the given flags, or all certificates for ANY.
     */
    public X509Certificate[] getCertificatesByFlags(int flags) throws AlertException {
        X509Certificate ret[] = null;
        int len = 0, next = 0;

        // Two passes: the first counts matches and the second fills an array of that size; next =
        // -1 becomes 0 after next++. The result is never null, only empty, and ANY also takes
        // certs with no flags.
        for (;;next++) {
            if (next == count) {
                if (ret == null) {
                    ret = new X509Certificate[len];
                    len = 0;
                    next = -1;
                }
                else 	
                	break;
            }
            else if (flags == ANY || (certs[next].flags & flags) != 0) {
                if (ret != null)
                    ret[len] = certs[next];
                len++;
            }
        }
        
        return ret;
    }

    public void removeEntry(String alias) {
        int index;
        if ((index = indexOfEntry(alias)) < 0)
            return;
        // entrySlots drops first, so the tail length is computed against the new size; e.g.
        // entrySlots 12 and index 4 move slots 8..11 to 4..7.
        System.arraycopy(entries, index+4, entries, index, (entrySlots -=4 )-index);
    }
    /**
     * Stores data and cert under alias, replacing an existing entry.
     */
    public void putEntry(String alias, byte data[], byte encodedChain[]) {
        int index;
        if ((index = indexOfEntry(alias)) < 0)
            entries = extend(entries, index=(entrySlots+=4)-4, 3*4); 
        entries[index] = alias;
        entries[index+1] = data;
        entries[index+2] = encodedChain;
    }
    
    /**
     * Returns the cert stored under alias, or null.
     */
    public byte[] getEntryCert(String alias) {
        int index;
        if ((index = indexOfEntry(alias)) < 0)
            return null;
        return (byte[])entries[index + 2];
    }

    /**
     * Returns the data stored under alias, or null.
     */
    public byte[] getEntryData(String alias) {
        int index;
        if ((index = indexOfEntry(alias)) < 0)
            return null;
        return (byte[])entries[index + 1];
    }
    /**
     * Returns the aliases of all entries.
     */
    public String[] getEntryNames() {
        String[] list = new String[entrySlots/4];
        int i = list.length;
        // Names come back in storage order.
        for (int index = entrySlots;;) {
            if ((index -= 4) < 0)
                return list;
            list[--i] = (String)entries[index];
        }
    }

    int indexOfEntry(String search) {
       int index = entrySlots;
       for (;;) {
            if ((index -= 4) < 0)
                return -1;
            // search must not be null; the scan runs from the last entry down.
            if (search.equals(entries[index]))
                break;
       }   
        return index;
    }
    
    public static byte[] getRandom(int len) {
        byte[] ret = new byte[len];
        CryptoUtil.fillRandom(ret, 0, len);
        return ret;
    }
    
    /**
     * @return c param if is owned by this.
     */
    final X509Certificate checkOwned(X509Certificate c) throws AlertException {
    	if (c == null || c.holder != this)
    		throw new AlertException(1);
    	return c;
    }
    
	/**
	 * Links newCert with the stored certificates it issues or is issued by.
	 */
	final void linkIssuers(X509Certificate newCert) {
		// Certs in state 5 are never linked, either here or from addCert.
		if (newCert.state == 5)
			return;
        
        for (int i=count;;) {
            while (--i >= 0) {
            	X509Certificate verifyAgainst = certs[i];
	            // newCert is already in certs, so it is also tried against itself. newCert is
	            // tried as the issuer of each unlinked stored cert. When that fails, or the stored
	            // cert already has an issuer, the stored cert is tried as the issuer of newCert
	            // while newCert still has none.
	            if (verifyAgainst.state != 5 && 
               	(verifyAgainst.issuer != null || !newCert.verifyIssuer(verifyAgainst, false))) {
	    	    	if (newCert.issuer == null)
	                	verifyAgainst.verifyIssuer(newCert, false);
	        	}
	        }
	        break;
        }		
	}

	final X509Certificate addCert(X509Certificate c) {
        // Grows by 32 slots; e.g. 8 becomes 40.
        if (count >= certs.length) {
            X509Certificate temp[] = new X509Certificate[count+32];
            System.arraycopy(certs, 0, temp, 0, count);
            certs = temp;
        }
        // Stored before linking so that linkIssuers sees it in the array.
        certs[count++] = c;
        
        if (c.state != 5) {
	        // link parents
    	    linkIssuers(c);
        
        	acceptedIssuers = null;
        }
        return c;
	}

    /**
     * Callers must keep the returned array, since it may be new; a null array becomes one of
     * increment slots.
     */
    static final Object[] extend(Object data[], int len, int increment) {
        if (data == null)
            return new Object[increment];
        if (len >= data.length) {
            Object[] temp = new Object[len+increment];
            System.arraycopy(data, 0, temp, 0, len);
            data = temp;
        }
        return data;
    }
}
