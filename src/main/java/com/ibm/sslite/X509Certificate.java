/*
 * Parses a DER X.509 certificate, a bare public key or a private key into offsets and big-integer
 * key values. It then uses those values to verify and make RSA or DSA signatures and to encrypt
 * and decrypt with RSA. It also links certificates into issuer chains and looks up a certificate's
 * serial in its issuer's entry list. The constructor records offsets into encoded rather than
 * copying fields, and later methods read the names, serial and signature straight from those
 * offsets. Chains are built lazily: verifyIssuer sets issuer links after checking names and
 * signatures, and isTrustAnchor and getEncodedLength walk those links. The state field decides
 * which calls are allowed, and chain operations need a state of 2 or less.
 */
package com.ibm.sslite;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class X509Certificate
 {
	// fields written by wTime after its leading year digits
	private static int[] calendarFields = new int[] {Calendar.YEAR, Calendar.MONTH,
		Calendar.DATE, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

	/**
	 * In status, bit 1 means isTrustAnchor has already run and bit 2 holds its answer. dateOffset
	 * is the position after the matched date inside a revoked element, or 0 if nothing follows the
	 * date.
	 */
	int status, flags, dateOffset;
	/**
	 * entryList is a singly linked list kept in descending notBefore order. scanStart remembers
	 * which list head locateDate last scanned, so a new head forces a rescan.
	 */
	X509Cert entryList, scanStart, matchedEntry;
	/**
	 * Compared against the first public value of a self-issued RSA certificate in isTrustAnchor.
	 */
	static final BigInteger oidConstant = new BigInteger(1, CryptoUtil.parseBytes(""));
	String alias, label, source;
	Date notAfter, notBefore, parsedDate;
	CertStore holder;
	X509Certificate issuer;
	/**
	 * keyValues holds the public values: two for RSA with the modulus first, or four for DSA with
	 * the public value last. keyComponents holds the private set, either 8 (RSA) or 5 (DSA)
	 * values, and is null when no private key was given.
	 */
	BigInteger[] keyValues, keyComponents;
	byte[] encoded;
	/**
	 * state is 0 for a certificate only, 2 for a certificate with a private key, 5 for a key pair
	 * without a certificate, and 6 for a bare public key.
	 */
	int signatureAlgorithm, keyType, state, serialOffset, extensionsOffset;
	int subjectLength, modulusLength, serialLength, issuerLength;
	int issuerOffset, signatureOffset, signatureLength, subjectOffset;
	/**
	 * encodedSize caches getEncodedLength and is 0 until that method first runs.
	 */
	int tbsOffset, tbsLength, chainError, encodedSize;
	boolean chainResolved;

	public static final int TYPE_DSA = 0, TYPE_RSA = 1, MASK_16M = 16777216;
	public static final int MASK_64K = 65536, ALG_SHA1_RSA = 5, ALG_MD5_RSA = 4;
	/**
	 * ALG_DSA and ALG_SHA1_RSA share the value 5, so buildBlock digests DSA input with SHA-1.
	 */
	public static final int ALG_MD2_RSA = 2, ALG_EC = 6, ALG_DSA = 5, ALG_RSA = 2, ALG_NONE = 0;

	/**
	 * Scans the extensions SEQUENCE for an extension whose OID hashes to oid. It returns the
	 * content start of that extension's value, or 0 if none matches. result[1] gets the critical
	 * BOOLEAN's value byte, or 0 when the flag is absent.
	 */
	static int findExt (byte[] der, int offset, int oid, int[] result)
	{
		int off, ext;

		offset = ckL (der, offset, result);
		off = result[0];
		do {
			// off is the SEQUENCE end, so running past it means no extension matched.
			if (offset >= off) return 0;
			ext = ckL (der, offset, result);
			offset = result[0];
		} while (rdOID (der, ext, result) != oid);

		// A tag of 1 is a BOOLEAN, the optional critical flag that sits between the OID and the
		// value.
		if (der[result[0]] == 1) {
			result[1] = der[ckL (der, result[0], result)];
		} else result[1] = 0;
		return ckL (der, result[0], result);
	}

	/**
	 * Writes a complete UTCTime or GeneralizedTime TLV backwards so that it ends just before
	 * outOffs, and returns the offset where it starts. For UTCTime, 12 digits plus 'Z' follow the
	 * 2-byte header, filling outOffs-15 through outOffs-1.
	 */
	static final int wTime (Date time, int type, byte[] outBuff, final int outOffs) {
		TimeZone tz;
		GregorianCalendar calendar;
		int r, off, pos, i, year;

		if ((tz = TimeZone.getTimeZone ("UTC")) == null) tz = new SimpleTimeZone (0, "UTC");
		calendar = new GregorianCalendar (tz);
		calendar.setTime (time);

		year = calendar.get (Calendar.YEAR);
		// type 0 picks UTCTime (23) before 2050 and GeneralizedTime (24) from then on
		if (type != 23 && (type != 0 || year >= 2050)) {
			type = 24;
			// GeneralizedTime writes the century digits first with r = -1, then year % 100 once r
			// reaches 0, giving 14 digits plus 'Z'.
			year /= 100;
			r = -1;
			i = 15;
		}
		else {
			type = 23;
			year %= 100;
			r = 0;
			i = 13;
		}

		off = outOffs - (i + 2);
		outBuff[off] = (byte) type;
		outBuff[off + 1] = (byte) i;
		pos = off;
		while (true) {
			pos += 2;
			outBuff[pos] = (byte) ((year / 10) + 0x30);
			outBuff[pos + 1] = (byte) ((year % 10) + 0x30);
			if (++ r == calendarFields.length) break;
			// The +1 at r == 1 turns Calendar's zero-based month into the 1-12 value that is
			// written.
			year = (calendar.get (calendarFields[r]) + ((r == 1) ? 1 : 0)) % 100;
		}
		outBuff[pos + 2] = 'Z';
		return off;
	}

	/**
	 * Decodes a UTCTime or GeneralizedTime at offset into a UTC Date. It leaves result[0] at the
	 * end of the TLV. The slots in timeA are year, month, day, hour, minute, second, milliseconds,
	 * offset hours and offset minutes.
	 */
	static Date rdTime (final byte[] encoded, int offset, int[] result)
	 {
		int[] timeA = new int[9];
		TimeZone tz;
		GregorianCalendar calendar;
		int i = 0, digits, signum = 1, type = encoded[offset];

		if (type != 23 && type != 24) throw new AlertException (2);
		offset = ckL (encoded, offset, result);

		// UTCTime carries a two-digit year
		if (type == 23) {
			digits = 2;
			// timeA[0] is seeded with 19 and then gets two more digits, so "99" becomes 1999 and
			// "24" becomes 1924. Any value below 1950 is later moved forward by 100.
			timeA[0] = 19;
		}
		else digits = 4;

		do
		{
			byte c = encoded[offset];

			// In UTCTime, a non-digit where the seconds would be means the seconds are missing,
			// and there is never a fraction, so parsing jumps straight to the zone slot.
			if (type == 23 && (i == 6 || (i == 5 && (c < 0x30 || c > 0x39)))) {
				i = 7;
			}

			if (type == 24 && i == 6) {
				if (c != '.' && c != ',') i ++;
				else {
					// The fraction reads up to three digits as milliseconds.
					digits = 3;
					offset ++;
				}
			}

			if (i == 7) {
				// A '+' zone is subtracted to reach UTC and a '-' zone is added. Any other
				// character, such as 'Z', ends parsing with no offset.
				if (c == '+') signum = -1;
				else if (c != '-') break;
				offset ++;
			}

			while ((c = encoded[offset]) >= 0x30 && c <= 0x39) {
				timeA[i] = (timeA[i] * 10) + (c & 15);
				offset ++;
				if ((-- digits) <= 0) break;
			}

			while (i == 6 && digits-- > 0) timeA[i] *= 10;
			timeA[i++] *= signum;
			digits = 2;
		}
		 while (i < 9);

		if (type == 23 && timeA[0] < 1950) timeA[0] += 100;
		if ((tz = TimeZone.getTimeZone ("UTC")) == null) tz =
			new SimpleTimeZone (0, "UTC");
		calendar = new GregorianCalendar (tz);
		// The offsets are added to the hour and minute fields, and GregorianCalendar's lenient
		// mode carries any overflow into the day.
		calendar.set (timeA[0], timeA[1] - 1, timeA[2],
			timeA[3] + timeA[7], timeA[4] + timeA[8], timeA[5]);
		calendar.set (Calendar.MILLISECOND, timeA[6]);
		return calendar.getTime ();
	}

	/**
	 * Hashes the OID content bytes with oid = (oid >>> 16) + oid * 61 + byte. The result is
	 * compared with fixed hash values elsewhere instead of with the decoded arc numbers.
	 */
	static int rdOID (byte[] encoded, int offset, int[] result)
	 {
		int offs, oid, length;

		offs = ckL (encoded, offset, result);
		length = result[0]; oid = 0;

		while (offs < length) {
			oid = (oid >>> 16) + (oid * 61) + (encoded[offs++] & 255);
		}
		return oid;
	}

	/**
	 * Renders a string or other value TLV. When sb is given, it appends to sb and returns null;
	 * otherwise it returns a new String.
	 */
	static String rdStr (int type, StringBuffer sb, byte[] encoded, int offset, int[] result)
	 {
		StringBuffer out;
		int length, pos, tag = encoded[offset];

		pos = ckL (encoded, offset, result);
		length = result[0];

		out = (sb == null) ? new StringBuffer (length - pos) : sb;

		if ((tag >= 19 && tag <= 22) || tag == 26 || tag == 27 || tag == 30) {
			String special = "";
			// Tag 30 (BMPString) holds two bytes per character; the other string tags hold one.
			int ul = tag == 30 ? 2 : 1;

			for (; pos < length; pos += ul) {
				char c = (char)CryptoUtil.bytesToInt (encoded, pos, ul);

				// type 1 escapes control characters as \XX
				if (type == 1 && (special.indexOf (c) >= 0 || (c >= 0 && c < 0x20))) {
					out.append ('\\');
					out.append ("0123456789ABCDEF".charAt (c >>> 4));
					out.append ("0123456789ABCDEF".charAt (c & 15));
				}
				else {
					out.append (c);
				}
			}
		}
		else {
			int hex = 4;

			// type 1 dumps the whole TLV as #hex
			if (type == 1) {
				out.append ('#');
				pos = offset;
			}
			while (pos < length) {
				out.append ("0123456789ABCDEF".charAt ((encoded[pos] >> hex) & 15));
				// hex alternates between 4 and 0, so each byte gives its high nibble and then its
				// low one before pos advances; 0x3A gives "3A".
				if ((hex ^= 4) == 4) pos ++;
			}
		}
		return (sb == null) ? out.toString () : null;
	}

	/**
	 * The result is computed once and cached in status. It walks the issuer chain looking for one
	 * specific extension and, inside it, one specific policy OID. The answer is true only if that
	 * OID was found, the chain reaches a self-issued root, and that root's key is RSA with a first
	 * value equal to oidConstant.
	 */
	public boolean isTrustAnchor ()
	 {
		if (state > 2) throw new AlertException (1);

		if ((status & 1) == 0)
		{
			int[] result = new int[2];
			X509Certificate next = this;
			boolean ins = false, isBV = false;
			int t, end;

			while (true)
			{
				if (isBV == false && next.extensionsOffset > 0
				 && (t = findExt (next.encoded, next.extensionsOffset, 318091, result)) > 0) {
					t = ckL (next.encoded, t, result);
					for (end = result[0]; t < end; t = result[0]) {
						if (rdOID (next.encoded, t, result) == 1155257102) {
							isBV = true;
							break;
						}
					}
				}

				if (next.issuer == next) {
					if (next.keyValues.length == 2 && next.keyValues[0].equals (oidConstant)) {
						ins = true;
					}
				}
				else if ((next = next.getIssuer ()) != null) continue;

				status |= (next != null && ins && isBV) ? 3 : 1;
				break;
			}
		}

		return (status & 2) == 2;
	}

	/**
	 * Returns null rather than an empty array when no entries exist. Otherwise it counts the list
	 * first and then copies it in order.
	 */
	public synchronized X509Cert [] getEntries ()
	 {
		X509Cert [] entries;
		X509Cert next = entryList;
		int i;

		if (next == null) return null;
		for (i = 0; next != null; i ++) next = next.next;
		entries = new X509Cert [i];

		for (i = 0, next = entryList; next != null; next = next.next) entries[i ++] = next;
		return entries;
	}

	/**
	 * 26 means the entry numbering check failed in addEntry; 24 means the newest entry's notAfter
	 * has passed.
	 */
	public synchronized int getStatus ()
	 {
		if (chainError != 0) return 26;

		if (entryList != null && entryList.notAfter != null &&
		 System.currentTimeMillis () > entryList.notAfter.getTime ()) {
			return 24;
		}
		return 0;
	}

	/**
	 * Inserts an entry whose signature verifies against this certificate's key, keeping descending
	 * notBefore order, then rechecks the numbering. It returns 0 if the entry is already attached
	 * here, 1 if it belongs to another certificate, 3 for a bad signature and 24 for a duplicate.
	 */
	public synchronized int addEntry (X509Cert entry, boolean pair, boolean throwex)
	 {
		X509Cert next, prev = null;
		long date;
		BigInteger prevNumber, one;
		int error = 0;

		add : {

		  if (entry.parentCert == this) break add;
		  if (entry.parentCert != null) {
		  error=1;
		  break add;
		  }
		  if (entry.verifySignature (this) == false) {
		error=3;
		  break add;
		  }

		  date = entry.notBefore.getTime ();
		  for (next = entryList; next != null && next.notBefore.getTime () >= date;
		   prev = next, next = next.next) {
			if ((next.notBefore.getTime () == date && next.sameEncoding (entry)) ||
			 next.crlNumbers[1] == null) {
			 error =24;
			 break add;
			}
		  }

		  // An entry without crlNumbers[1] becomes the tail, and older entries are unlinked.
		  entry.next = ((entry.crlNumbers[1] == null) ? null : next);
		  if (prev != null) prev.next = entry;
		  else entryList = entry;
		  entry.verified = pair;

		  // crlNumbers[0] must drop by one from each entry to the next
		  one = BigInteger.valueOf (1);
		  // prevNumber starts one above the head's number, so the head always passes the check.
		  // For example, 7, 6, 5 passes, but 7, 5 sets chainError 26, as does a tail whose
		  // crlNumbers[1] is not null.
		  next = entryList; prevNumber = next.crlNumbers[0].add (one);
		  for (chainError = 0; next != null && next.crlNumbers[0] != null;
		   next = next.next) {

		  if ((next.next == null && next.crlNumbers[1] != null) ||
			 prevNumber.subtract (one).equals (next.crlNumbers[0]) == false) {
			chainError = 26; break; }
		  prevNumber = next.crlNumbers[0];
		  }
		}

		if (error != 0 && throwex ==true) throw new AlertException (error);
		return error;
	}

	/**
	 * Searches the issuer's entries for this certificate's serial. On a match it caches the entry,
	 * the date that follows the serial and dateOffset. It only rescans when the issuer's list head
	 * differs from scanStart; otherwise it returns the cached result.
	 */
	public synchronized boolean locateDate ()
	 {
		int off, i, pos;
		X509Cert next;
		int[] result = null;
		byte[] der;

		if (this.issuer != null && this.scanStart != this.issuer.entryList) {

		for (next = scanStart = issuer.entryList; next != null; next = next.next)
		  {

			off = next.revokedStart;
			der = next.der;

			while (off < next.revokedEnd)
			  {
				if (result == null) result = new int[1];
				pos = ckL (der, off, result);
				// off becomes the end of this revoked element, so a continue moves to the next
				// element.
				off = result[0];

				pos = ckL (der, pos, result);
				if (result[0] - pos != serialLength) continue;

				 for (i = serialLength; --i >= 0;)
				 if (encoded[serialOffset + i] != der[pos + i]) break;
				 if (i >= 0) continue;

				Date val = rdTime (der, result[0], result);

				// A date that ends the element means no further fields follow it, which is
				// recorded as 0.
				if (result[0] >= off) result[0] = 0;
				matchedEntry = next;
				dateOffset = result[0];
				parsedDate = val;
				return true;
			  }
		  }
		parsedDate = null;
		return false;
		}

		return parsedDate != null;
	}

	/**
	 * Returns a copy so callers cannot change the cached date.
	 */
	public Date getParsedDate () {
		return locateDate () ? (new Date (parsedDate.getTime ())) : null;
	}

	/**
	 * The low 16 bits of id choose a digest, and the text is hashed first. The DigestInfo prefix
	 * is added only for RSA keys with no bits above 16. With bit 65536 set, the check goes to
	 * rsaVerify. Otherwise the raw RSA public operation must reproduce the text byte for byte. Any
	 * exception counts as a failed check.
	 */
	public boolean verifyBlock (byte[] text, int offset, int length, int id,
	 byte[] signature, int sigOffs, int sigLen)
	 {
		byte[] decoded;

		if ((id & 65535) != 0) {
			text = buildBlock (text, offset, length,
			 keyType == 0 ? ALG_DSA : id & 65535,
			 keyType != 0 && (id >>> 16) == 0 ? 1 : 0);
			offset = 0;
			length = text.length;
		}

		try {
			if (keyType == 0) {
			return CryptoUtil.dsa (((id & MASK_16M) != 0) ? 1 : 3,
				keyValues, text, offset, length, signature, sigOffs, sigLen) == signature;
			}
			if ((id & MASK_64K) != 0) {
			 return CryptoUtil.rsaVerify (keyValues, text,
					offset, length, signature, sigOffs, sigLen);
			}
			if ((decoded = CryptoUtil.rsa (false, 1, keyValues, signature, sigOffs, sigLen)) != null
			 && decoded.length == length) {
				int i = 0;
				while (--length >= 0 && text[offset ++] == decoded[i ++]) ;
				if (length < 0) return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Signs data with the private components, preparing the digest in the same way as verifyBlock.
	 * It throws alert 1 when no private key is present.
	 */
	public byte [] cipherBlock (byte[] data, int idx, int len, int id)
	 {
		if (keyComponents == null) throw new AlertException (1);
		if ((id & 65535) != 0) {
			data = buildBlock (data, idx, len, keyType == 0 ? ALG_DSA : id & 65535,
				keyType != 0 && (id >>> 16) == 0 ? 1 : 0);
			idx = 0;
			len = data.length;
		}
		if (keyType == 0) {
		return CryptoUtil.dsa (((id & MASK_16M) != 0) ? 0 : 2,
			keyComponents, data, idx, len, null, 0, 0);
		}
		else {
			return ((id & MASK_64K) != 0) ? CryptoUtil.rsa (true, 3, keyComponents, data, idx, len) :
				CryptoUtil.rsa (true, 1, keyComponents, data, idx, len);

		}
	}

	byte [] publicEncrypt (byte[] data, int idx, int len)
	 {
		if (keyType == 0) throw new AlertException (1);
		else return CryptoUtil.rsa (true, 2, keyValues, data, idx, len);
	}

	byte [] privateDecrypt (byte[] data, int idx, int len)
	 {
		if (keyComponents == null || keyType == 0) throw new AlertException (1);
		return CryptoUtil.rsa (false, 2, keyComponents, data, idx, len);
	}

	boolean isPrivateKey () {
	// Only RSA keys with a private part, in state 2 or 5, qualify.
	return keyType == TYPE_RSA && (state == 2 || state == 5);
}

	public byte[] getPrivateKeyEncoded ()
	throws AlertException
	{
		if (keyComponents == null) throw new AlertException (1);
		return CryptoUtil.encodeKey (keyComponents);
	}

	public byte[] getPublicKeyEncoded () {
	return CryptoUtil.encodeKey (keyValues);
}

	public byte[] getEncoded () {
		if (encoded == null) {
			encoded = CryptoUtil.encodeKey (keyValues);
		}
		// A clone is returned so callers cannot change the stored bytes. Key-only objects encode
		// keyValues on first use.
		return encoded.clone ();
	}

	public X509Certificate getIssuer () {
		// Resolves at most once, and only for certificates. verifyIssuer(this) can only link a
		// certificate to itself, so other issuers must be linked by calling verifyIssuer on the
		// issuer.
		if (state <= 2 && chainResolved == false && issuer == null) {
			chainResolved = true;
			verifyIssuer (this, false);
		}
		return issuer;
	}

	public byte[] getEncodedSlice (int id) {
	// Returns the digest of the whole encoding, without the DigestInfo prefix. The id must be one
	// of the three RSA digest ids, otherwise buildBlock throws.
	return buildBlock (encoded, 0, encoded.length, id, 0);
}

	/**
	 * Copies the content bytes of the first TBS field after the optional [0] version, which is the
	 * serial number in X.509.
	 */
	public byte[] getTbsBytes () {
		if (serialLength == 0) return null;

		byte[] copy = new byte [serialLength];
		System.arraycopy (encoded, serialOffset, copy, 0, copy.length);
		return copy;
	}

	public Date[] getValidity () throws AlertException {
		if (notBefore == null) return null;

		Date[] dates = new Date [2];
		dates[0] = new Date (notBefore.getTime ());
		dates[1] = new Date (notAfter.getTime ());

		return dates;
	}

	public DistinguishedName getIssuerName () {
		if (issuerLength != 0) {
		return new DistinguishedName (encoded, issuerOffset, issuerLength);
	}
		return null;
	}

	public DistinguishedName getSubjectName () {
		if (subjectLength != 0) {
		return new DistinguishedName (encoded, subjectOffset, subjectLength);
	}
		return null;
	}

	public BigInteger[] getKeyComponents () {
	return keyValues.clone ();
}

	public int getKeySize () {
	return keyValues[0].bitLength ();
}

	public int getKeyType () {
	return keyType;
}

	/**
	 * Alert 13 means expired and 12 means not yet valid. A bare key has no notBefore and throws
	 * alert 1.
	 */
	public boolean checkValidity (boolean throwex) throws AlertException
	 {
		long t;
		int error;

		if (notBefore == null) throw new AlertException (1);
		if ((t = System.currentTimeMillis ()) > notAfter.getTime ()) error = 13;
		else if (t < notBefore.getTime ()) error = 12;
		else return true;

		if (throwex) throw new AlertException (error);
		return false;
	}

	/**
	 * Treats this as the candidate issuer of origin and walks origin's chain. If this certificate
	 * already appears in the chain, the link before it is set and nothing is re-verified.
	 * Otherwise the last unlinked certificate must carry an issuer name equal to this subject byte
	 * for byte, and its signature must verify under this key. Errors are 10 for a name mismatch,
	 * 11 for an unusable algorithm, 14 for a bad signature and 25 when the serial is found in this
	 * issuer's entries.
	 */
	public boolean verifyIssuer (X509Certificate origin, boolean throwex)
	throws AlertException
	{
		X509Certificate source, next;
		int i, alg, error;

		if (state > 2 || origin.state > 2) throw new AlertException (1);

		source = next = origin;

		chain : {
		if (next != this)
		{
			while (true)
			  {
				if (sameEncoding (next)) {
					// When origin itself matches, origin copies this certificate's own issuer
					// link.
					source.issuer = ((source != next) ? this : issuer);
					if (source.locateDate () == false) return true;
					error = 25;
					break chain;
				}
				if (next.issuer == null) break;
				if (next.issuer == next) {
				 if (throwex == false) return false;
				 break;
				}
				source = next;
				next = next.getIssuer ();
			  }
		}

		if (next.issuerLength == subjectLength)
		  {
			 for (i = next.issuerLength; --i >= 0;)
			 if (next.encoded[next.issuerOffset + i] != encoded[subjectOffset + i]) break;

			 if (i < 0) {
			alg = 0;

			if (keyType == 1) {
			 // For RSA, only algorithms 2, 4 and 5 with a signature exactly the modulus length are
			 // accepted. DSA keys accept only algorithm 27, which is checked with SHA-1.
			 if (next.signatureAlgorithm <= 5 && next.signatureLength == modulusLength &&
				(alg = next.signatureAlgorithm) != ALG_MD5_RSA &&
				alg != ALG_SHA1_RSA && alg != ALG_MD2_RSA) {
					alg = 0;
				}
				}
			  else if (next.signatureAlgorithm == 27) {
				alg = ALG_SHA1_RSA;
			  }

			if (alg == 0) error = 11;
			else if (verifyBlock (next.encoded, next.tbsOffset, next.tbsLength, alg,
				next.encoded, next.signatureOffset, next.signatureLength) == false) {
					error =14;
					}
				else {
				next.issuer = this;
				if (next.locateDate () == false) return true;
				error = 25;
					}
			}
			 else error = 10;
		  }
		else error = 10;
		}

		if (throwex) throw new AlertException (error);
		return false;
	}

	public boolean sameEncoding (X509Certificate as)
	 {
	int pos;
		if (this != as) {
		if (as != null && encoded.length == as.encoded.length)
		  {
			 for (pos = encoded.length; --pos >= 0;)
			 if (encoded[pos] != as.encoded[pos]) break;
			  if (pos < 0) return true;
		  }
		return false;
		}

		return true;
	}

	public CertStore getHolder () {
	return holder;
}

	public final int getState () {
	return state;
}

	public final String getAlias ()
	 {
	return alias;
	}

	/**
	 * Parses either a certificate or a SubjectPublicKeyInfo, then an optional private key in
	 * PKCS#8 or bare form. A certificate and a private key must agree on key type. Parse failures
	 * throw alert 2, and passing neither array throws alert 1.
	 */
	public X509Certificate (byte[] encoded, byte[] priKEY, String src)
	throws AlertException
	 {
	byte[] encode = encoded;
	int cs, eEnd;
	int[] l = new int [1];

	alias = src;
	if (encoded == null && priKEY == null) throw new AlertException (1);

	this.encoded = encoded;

	readKey : {
	if (encode != null)
	  {
	 try {
	   tbsOffset = ckL (encode, 0, l);
	   cs = ckL (encode, tbsOffset, l);
	   // tbsLength covers the whole TBS TLV including its header, which is the span that gets
	   // signed.
	   tbsLength = l[0] - tbsOffset;

	  // a bare public key rather than a certificate
	  if (encode[cs] == 6) {

		if (priKEY != null) {
		encode = null;
		break readKey;
		}
		keyType = parseAlgorithm (encode, tbsOffset, l, false);
		state = 6;
		return;
		}

	  ckL (encode, l[0], l);
	  // The +1 skips the BIT STRING unused-bits byte in front of the signature.
	  eEnd = ckL (encode, l[0], l) + 1;
	  signatureOffset = eEnd;
	  signatureLength = l[0] - eEnd;

	  if (encode[cs] == (byte) 0xA0) {
		ckL (encode, cs, l);
		cs = l[0];
	  }

	  cs = ckL (encode, cs, l);
	  serialOffset = cs;
	  serialLength = l[0] - cs;

	  signatureAlgorithm = parseAlgorithm (encode, l[0], l, true);
	  cs = l[0];
	  ckL (encode, cs, l);
	  issuerOffset = cs;
	  issuerLength = l[0] - cs;

	  cs = ckL (encode, l[0], l);
	  notBefore = rdTime (encode, cs, l);
	  cs = l[0];
	  notAfter = rdTime (encode, cs, l);

	  cs = l[0];
	  ckL (encode, cs, l);
	  subjectOffset = cs;
	  subjectLength = l[0] - cs;

	  // holds the key's offset until parseAlgorithm replaces it with the key type
	  keyType = ckL (encode, l[0], l);

	  for (eEnd = 0xA1; eEnd < 0xA4; eEnd ++){
	// The optional [1], [2] and [3] fields are consumed in that order after the key, and only [3],
	// the extensions, is recorded.
	if (encode[l[0]] == (byte)eEnd) {
			 cs = ckL (encode, l[0], l);

			if (eEnd == 0xA3) {
			 extensionsOffset = cs;
			 }
			}
	}

		keyType = parseAlgorithm (encode, keyType, l, false);
	  }
		catch (Throwable e) {
		keyValues = null;
		}

	if (keyValues == null) throw new AlertException (2);
	}
	}

	  if (priKEY != null)
	 {
	 try {
		keyComponents = CryptoUtil.readPKCS8 (priKEY, 0, null);
		}
		 catch (RuntimeException e)
		  {
	 try {
		 BigInteger[] comps = new BigInteger [8];
		 int count = 0;

		 cs = ckL (priKEY, 0, l);

		 // a bare key SEQUENCE opening with INTEGER 0
		 if (priKEY[0] == 48 && l[0] == priKEY.length &&
		  CryptoUtil.bytesToInt (priKEY, cs, 3) == 0x020100)
		   {
			 for (cs += 3; cs < priKEY.length; cs = CryptoUtil.readInt (priKEY, cs, comps, count ++, l)) ;
			if (count == 8 || count == 5) {
				// For 8 RSA values, slots 1 and 2 are swapped; for 5 DSA values, slots 3 and 4.
				// This leaves the public exponent at 2 and the DSA public value at 4, which are
				// the slots used when keyValues is derived below.
				eEnd = count == 8 ? 1 : 3;
				BigInteger swap = comps[eEnd];
				comps[eEnd] = comps[eEnd+1];
				comps[eEnd+1] = swap;
			keyComponents = new BigInteger [count];
			System.arraycopy (comps, 0, keyComponents, 0, count);
				}
		   }
	}
	  catch (Exception e1) {
		 }

		// If the fallback also fails, the original PKCS#8 exception is rethrown.
		if (keyComponents == null) throw e;
	    }

		if (encode != null && ((keyType == 0 && keyComponents.length != 5)
		|| 	(keyType == 1 && keyComponents.length != 8))) {

		throw new AlertException (2);
		}
		keyType = keyComponents.length == 5 ? TYPE_DSA : TYPE_RSA;

	if (keyValues == null) {
		if (keyComponents.length == 5) {
			 eEnd = 3;
			 keyValues = new BigInteger [eEnd + 1];
			 keyValues[0] = keyComponents[0];
			 keyValues[1] = keyComponents[1];
			 keyValues[2] = keyComponents[2];
			 keyValues[eEnd] = keyComponents[4];
		   }
			 else {
				keyValues = new BigInteger [2];
				keyValues[0] = keyComponents[0];
				keyValues[1] = keyComponents[2];
			 }
			getEncoded ();
		}
		state = (encode != null) ? 2 : 5;
	 }
	 }

public X509Certificate (byte[] keyData, String origin)
 throws AlertException { this (keyData, null, origin); }

	/**
	 * A two-element array is treated as RSA and anything else as DSA. The arrays are cloned, and
	 * the resulting object is a key pair in state 5.
	 */
	X509Certificate (BigInteger[] keyValues, BigInteger[] keyComponents, String origin)
	 {
	this.keyValues = keyValues.clone ();
	keyType = keyValues.length == 2 ? 1 : 0;
	modulusLength = (this.keyValues[0].bitLength () + 7) / 8;
	getEncoded ();

	if (keyComponents != null)
	  this.keyComponents = keyComponents.clone ();

	alias = origin;
	state = 5;
}

	/**
	 * Returns the digest, optionally preceded by a prefix copied from CryptoUtil.digestInfo. For
	 * SHA-1 with a prefix the array is 15 + 20 = 35 bytes, and the digest is written from offset
	 * 15.
	 */
	byte [] buildBlock (byte[] encoded, int offset, int length, int id, int prefixLen)
	 {
		byte[] dd;
		int off;

		if (id != ALG_SHA1_RSA && id != ALG_MD5_RSA && id != ALG_MD2_RSA)
		  throw new AlertException (1);
		// a nonzero prefixLen puts the algorithm prefix in front of the digest
		if (prefixLen != 0) prefixLen = id == ALG_SHA1_RSA ? 15 : 18;

		dd = new byte [(id == ALG_SHA1_RSA ? 5 : 4) * 4 + prefixLen];
		off = 28;

		if (id == ALG_MD5_RSA)
		  CryptoUtil.md5 (null, encoded, offset, length, dd, prefixLen);
		else if (id == ALG_MD2_RSA)
		  CryptoUtil.md2 (null, encoded, offset, length, dd, prefixLen);
		else {
		  CryptoUtil.sha1 (null, encoded, offset, length, dd, prefixLen);
		  off = 46;
		}

		if (prefixLen != 0) {
		System.arraycopy (CryptoUtil.digestInfo, off, dd, 0, prefixLen);
		// MD2 reuses the MD5 prefix at offset 28, with byte 13 changed.
		if (id == ALG_MD2_RSA) dd[13] = 2;
	}
		return dd;
	}

	/**
	 * Adds 3 bytes plus the encoding length for each certificate until a self-issued or unlinked
	 * one. The sum is cached on the first call, so it reflects the chain as linked at that moment.
	 */
	int getEncodedLength ()
	 {
		if (encodedSize == 0)
		{
			X509Certificate next = this;
			do {
				encodedSize += 3 + next.encoded.length;
				next = (next.issuer == next) ? null : next.issuer;
			}
			 while (next != null);
		}
		return encodedSize;
	}

	/**
	 * Reads an AlgorithmIdentifier by OID hash. For a signature it leaves result[0] after the
	 * identifier. For a key it also fills keyValues: n and e for RSA, or p, q, g and then the
	 * public value for DSA. It sets modulusLength and returns the algorithm code, and it throws
	 * alert 2 for an unknown or mismatched OID.
	 */
	private int parseAlgorithm (byte[] encoded, int offset, int[] result, boolean signature)
	 {
		int offs, pos, alg = 0;

		parse : {

		offs = ckL (encoded, offset, result);
		if (encoded[offs] != 6) break parse;
		offset = result[0];

		switch (rdOID (encoded, offs, result))
		  {
		case -863830301:
		alg =1;
		break;
		case -863830300:
		alg =2;
		break;
		case -863830298:
		alg =4;
		break;
		case 598560482 :
		case -863830297:
		alg =5;
		break;
		case 1744466510 :
		case 598560465:
		alg =0;
		break;
		case 598560480 :
		case 1744466512 :
		case 598560466:
		alg =27;
		break;
		default   :
		break parse;
		  }

		// signature asks for a signature algorithm, otherwise a key algorithm (0 or 1) is expected
		if ((signature ^ alg <= 1) == false) break parse;

		if (alg > 1) result[0] = offset;
		else {
			// For RSA, the key is inside the following BIT STRING, after the unused-bits byte. For
			// DSA, the parameters SEQUENCE starts right after the OID.
			if (alg == 1) offs = ckL (encoded, offset, result) + 1;
			else offs = result[0];
			pos = ckL (encoded, offs, result);
			if (this.encoded[offs] == 48)
			  {
			 if (keyValues == null)
				  {
				 keyValues = new BigInteger [alg == 1 ? 2 : 4];
					}
			 int n = 0;
			 do {
				pos = CryptoUtil.readInt (this.encoded, pos, keyValues, n, result);
			  } while ((++ n) < (alg == 1 ? 2 : 3));
			  }

			if (keyValues != null) {
			 if (alg == 0) {
				// The DSA public value is the INTEGER inside the BIT STRING that follows the
				// parameters, stored as keyValues[3].
				CryptoUtil.readInt (this.encoded, ckL (encoded, pos, result) + 1, keyValues, 3, result);
				}
			 modulusLength = (keyValues[0].bitLength () + 7) / 8;
			}
			}

	 return alg;
	}

		throw new AlertException (2);
	}
	
	static final int wTLV(byte[] v, int t, int l, int off, byte[] outB ) {
		return CryptoUtil.wTLV(v, t, l, off, outB);
	}
	
	/**
	 * As used here, this returns the content start of the TLV at off and leaves its end offset in
	 * outL[0].
	 */
	static final int ckL(byte[] buff, final int off, int[] outL ){
		return CryptoUtil.ckL(buff, off, outL);
	}
}
