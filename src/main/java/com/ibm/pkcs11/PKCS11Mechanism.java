/*
 * Maps each mechanism type code to the Java class its parameter must have, and to a printable
 * name. paramClass switches on the code. Mechanisms without parameters give null, and codes with
 * the high bit set also give null. Other listed codes give a class that loadClass resolves by name
 * on first request and keeps in one of the static fields, while unlisted codes raise
 * PKCS11Exception. typeToString and main walk the private types array alongside typenames and rely
 * on both arrays holding matching entries at the same index. main feeds every listed code through
 * paramClass and prints an HTML table of names and parameter types to standard output.
 */
package com.ibm.pkcs11;

/**
 *   Class for definition of mechanism-related constants and types.
 */
public abstract class PKCS11Mechanism {

    // parameter classes, loaded on first use
    static Class pbeParamClass;
    static Class rc5GenmacParamClass;
    static Class rc5CbcParamClass;
    static Class rc5ParamClass;
    static Class rc2GenmacParamClass;
    static Class rc2CbcParamClass;
    static Class rc2ParamClass;
    /**
     * Shared by two case groups in paramClass (the CBC-style codes and the SKIPJACK, BATON and
     * JUNIPER codes), so whichever group is queried first loads it for both.
     */
    static Class byteArrayClass;
    /**
     * Only CONCATENATE_BASE_AND_KEY fills and reads this field.
     */
    static Class pkcs11ObjectClass;
    /**
     * Shared by the MAC_GENERAL and SSL3 MAC group and by EXTRACT_KEY_FROM_KEY, which all resolve
     * to the same cached class.
     */
    static Class integerClass;
    static Class bigIntegerClass;

    // mechanism types and their names, at matching indices
    
    private static final String typenames [] = {
	"RSA_PKCS_KEY_PAIR_GEN", "RSA_PKCS", "RSA_9796", "RSA_X_509",
	"MD2_RSA_PKCS", "MD5_RSA_PKCS", "SHA1_RSA_PKCS", "DSA_KEY_PAIR_GEN",
	"DSA", "DSA_SHA1", "DH_PKCS_KEY_PAIR_GEN", "DH_PKCS_DERIVE",
	"RC2_KEY_GEN", "RC2_ECB", "RC2_CBC", "RC2_MAC",
	"RC2_MAC_GENERAL", "RC2_CBC_PAD", "RC4_KEY_GEN", "RC4",
	"DES_KEY_GEN", "DES_ECB", "DES_CBC", "DES_MAC",
	"DES_MAC_GENERAL", "DES_CBC_PAD", "DES2_KEY_GEN", "DES3_KEY_GEN",
	"DES3_ECB", "DES3_CBC", "DES3_MAC", "DES3_MAC_GENERAL",
	"DES3_CBC_PAD", "CDMF_KEY_GEN", "CDMF_ECB", "CDMF_CBC",
	"CDMF_MAC", "CDMF_MAC_GENERAL", "CDMF_CBC_PAD", "MD2",
	"MD2_HMAC", "MD2_HMAC_GENERAL", "MD5", "MD5_HMAC",
	"MD5_HMAC_GENERAL", "SHA_1", "SHA_1_HMAC", "SHA_1_HMAC_GENERAL",
	"CAST_KEY_GEN", "CAST_ECB", "CAST_CBC", "CAST_MAC",
	"CAST_MAC_GENERAL", "CAST_CBC_PAD", "CAST3_KEY_GEN", "CAST3_ECB",
	"CAST3_CBC", "CAST3_MAC", "CAST3_MAC_GENERAL", "CAST3_CBC_PAD",
	"CAST5_KEY_GEN", "CAST5_ECB", "CAST5_CBC", "CAST5_MAC",
	"CAST5_MAC_GENERAL", "CAST5_CBC_PAD", "RC5_KEY_GEN", "RC5_ECB",
	"RC5_CBC", "RC5_MAC", "RC5_MAC_GENERAL", "RC5_CBC_PAD",
	"IDEA_KEY_GEN", "IDEA_ECB", "IDEA_CBC", "IDEA_MAC",
	"IDEA_MAC_GENERAL", "IDEA_CBC_PAD", "GENERIC_SECRET_KEY_GEN", "CONCATENATE_BASE_AND_KEY",
	"CONCATENATE_BASE_AND_DATA", "CONCATENATE_DATA_AND_BASE", "XOR_BASE_AND_DATA", "EXTRACT_KEY_FROM_KEY",
	"SSL3_PRE_MASTER_KEY_GEN", "SSL3_MASTER_KEY_DERIVE", "SSL3_KEY_AND_MAC_DERIVE", "SSL3_MD5_MAC",
	"SSL3_SHA1_MAC", "MD5_KEY_DERIVATION", "MD2_KEY_DERIVATION", "SHA1_KEY_DERIVATION",
	"PBE_MD2_DES_CBC", "PBE_MD5_DES_CBC", "PBE_MD5_CAST_CBC", "PBE_MD5_CAST3_CBC",
	"PBE_MD5_CAST5_CBC", "PBE_SHA1_CAST5_CBC", "PBE_SHA1_RC4_128", "PBE_SHA1_RC4_40",
	"PBE_SHA1_DES3_EDE_CBC", "PBE_SHA1_DES2_EDE_CBC", "PBE_SHA1_RC2_128_CBC", "PBE_SHA1_RC2_40_CBC",
	"PBA_SHA1_WITH_SHA1_HMAC", "KEY_WRAP_LYNKS", "KEY_WRAP_SET_OAEP", "SKIPJACK_KEY_GEN",
	"SKIPJACK_ECB64", "SKIPJACK_CBC64", "SKIPJACK_OFB64", "SKIPJACK_CFB64",
	"SKIPJACK_CFB32", "SKIPJACK_CFB16", "SKIPJACK_CFB8", "SKIPJACK_WRAP",
	"SKIPJACK_PRIVATE_WRAP", "SKIPJACK_RELAYX", "KEA_KEY_PAIR_GEN", "KEA_KEY_DERIVE",
	"FORTEZZA_TIMESTAMP", "BATON_KEY_GEN", "BATON_ECB128", "BATON_ECB96",
	"BATON_CBC128", "BATON_COUNTER", "BATON_SHUFFLE", "BATON_WRAP",
	"ECDSA_KEY_PAIR_GEN", "ECDSA", "ECDSA_SHA1", "MAYFLY_KEY_PAIR_GEN",
	"MAYFLY_KEY_DERIVE", "JUNIPER_KEY_GEN", "JUNIPER_ECB128", "JUNIPER_CBC128",
	"JUNIPER_COUNTER", "JUNIPER_SHUFFLE", "JUNIPER_WRAP", "FASTHASH",
	"RIPEMD128_RSA_PKCS", "RIPEMD160_RSA_PKCS", "RSA_PKCS_OAEP", "RIPEMD128",
	"RIPEMD128_HMAC", "RIPEMD128_HMAC_GENERAL", "RIPEMD160", "RIPEMD160_HMAC",
	"RIPEMD160_HMAC_GENERAL", "PKCS5_PBKD2"
    };
    

    /**
     * Builds the whole table in one buffer and prints it only after the loop finishes, so output
     * appears all at once or not at all.
     */
    public static void main (String args[])
    {
	StringBuffer sb = new StringBuffer (1024);
	
	// Every emitted line begins with "  * ", the form of a line inside a block comment, so the
	// output can sit inside one unchanged.
	sb.append ("  * <TABLE BORDER RULES=ALL CELLPADDING=3>\n");
	sb.append ("  * "
		   + "<TR> <TH> mechnism type"
		   + "     <TH> parameter type\n");
	// The bound is types.length, but typenames is read with the same index. typenames must
	// therefore have at least as many entries as types, and entry i of each must describe the same
	// mechanism, or rows come out mislabelled or the loop throws ArrayIndexOutOfBoundsException.
	for (int i = 0; i < types.length; i++) {
	    sb.append ("  * <TR> <TD> <TT>")
		.append (typenames [i])
		.append ("</TT> <TD> ");
	    try {
		// None of the codes in types has the sign bit set, so a null here always means a mechanism
		// that takes no parameter, not a vendor-defined code.
		Class c = paramClass (types [i]);
		String s;

		// A null class is shown as the literal text "null" rather than left blank.
		if (c == null)
		    s = "null";
		else {
		    // getName returns the binary name, so "java.math.BigInteger" becomes "BigInteger"
		    // after cutting at the last dot. For byte[] the name is "[B" with no dot: lastIndexOf
		    // gives -1, substring(0) keeps the whole string, and the following check rewrites it
		    // to "byte[]".
		    s = c.getName ();
		    s = s.substring (s.lastIndexOf ('.') + 1);
		    if (s.equals ("[B"))
			s = "byte[]";
		}
		sb.append ("<TT>").append (s).append ("</TT>");
	    } catch (PKCS11Exception e) {
		// Only PKCS11Exception is caught. A NoClassDefFoundError from loadClass ends the whole run.
		sb.append ("<I>not yet defined</I>");
	    }
	    sb.append ("\n");
	}
	// Closes the table and adds a paragraph break after it.
	sb.append ("  * </TABLE> <P>\n");
	
	System.out.println (sb.toString ());
    }

    /**
     * Returns the class a caller must supply as this mechanism's parameter. For example, DES_CBC
     * (0x0122) gives byte[], DH_PKCS_DERIVE (0x0021) gives BigInteger, and RSA_PKCS (0x0001) gives
     * null. Codes that no case handles throw PKCS11Exception, and a class that cannot be found
     * surfaces as NoClassDefFoundError from loadClass, which is not declared.
     */
    public static Class paramClass (int type)
	throws PKCS11Exception {

	// VENDOR_DEFINED is just the sign bit, so any negative code, such as 0x80000001, returns null
	// here without reaching the switch. Callers cannot tell such a code apart from a parameterless
	// mechanism.
	if ((type & VENDOR_DEFINED) != 0)
	    return null;

	Class c;
	
	// The CAST128 constants share their values with the CAST5 ones, so the CAST5 labels below also
	// handle them. Adding a CAST128 label beside its CAST5 twin would be a duplicate case label
	// and would not compile.
	switch (type) {

	    /* null params if none are needed */
	case RSA_PKCS_KEY_PAIR_GEN:
	case RSA_PKCS:
	case RSA_9796:
	case RSA_X_509:
	case MD2_RSA_PKCS:
	case MD5_RSA_PKCS:
	case SHA1_RSA_PKCS:
	case DSA_KEY_PAIR_GEN:
	case DSA:
	case DSA_SHA1:
	case DH_PKCS_KEY_PAIR_GEN:
	case RC2_KEY_GEN:
	case RC4_KEY_GEN:
	case RC4:
	case DES_KEY_GEN:
	case DES_ECB:
	case DES_MAC:
	case DES2_KEY_GEN:
	case DES3_KEY_GEN:
	case DES3_ECB:
	case DES3_MAC:
	case CDMF_KEY_GEN:
	case CDMF_ECB:
	case CDMF_MAC:
	case MD2:
	case MD2_HMAC:
	case MD5:
	case MD5_HMAC:
	case SHA_1:
	case SHA_1_HMAC:
	case RIPEMD128:
	case RIPEMD128_HMAC:
	case RIPEMD160:
	case RIPEMD160_HMAC:
	case CAST_KEY_GEN:
	case CAST_ECB:
	case CAST_MAC:
	case CAST3_KEY_GEN:
	case CAST3_ECB:
	case CAST3_MAC:
	case CAST5_KEY_GEN:
	case CAST5_ECB:
	case CAST5_MAC:
	case RC5_KEY_GEN:
	case IDEA_KEY_GEN:
	case IDEA_ECB:
	case IDEA_MAC:
	case GENERIC_SECRET_KEY_GEN:
	case MD5_KEY_DERIVATION:
	case MD2_KEY_DERIVATION:
	case SHA1_KEY_DERIVATION:
	case KEY_WRAP_LYNKS:
	case SKIPJACK_KEY_GEN:
	case SKIPJACK_WRAP:
	case KEA_KEY_PAIR_GEN:
	case FORTEZZA_TIMESTAMP:
	case BATON_KEY_GEN:
	case BATON_WRAP:
	case ECDSA_KEY_PAIR_GEN:
	case ECDSA:
	case ECDSA_SHA1:
	case JUNIPER_KEY_GEN:
	case JUNIPER_WRAP:
	case RIPEMD128_RSA_PKCS:
	case RIPEMD160_RSA_PKCS:
	case FASTHASH:
	    // Null here is a deliberate answer meaning "no parameter", distinct from the default
	    // branch, which throws.
	    c = null;
	    break;
	
	    // key-exchange
	case DH_PKCS_DERIVE:
	    // Each branch loads its class on first use and caches it in a static field. There is no
	    // synchronization, so concurrent first calls may each run loadClass, and the last write stays
	    // in the field.
	    c = (bigIntegerClass != null) ? bigIntegerClass
		: (bigIntegerClass =
			 loadClass ("java.math.BigInteger"));
	    break;
	    
	    // byte array
	case DES_CBC:
	case DES_CBC_PAD:
	case DES3_CBC:
	case DES3_CBC_PAD:
	case CDMF_CBC:
	case CDMF_CBC_PAD:
	case CAST_CBC:
	case CAST_CBC_PAD:
	case CAST3_CBC:
	case CAST3_CBC_PAD:
	case CAST5_CBC:
	case CAST5_CBC_PAD:
	case IDEA_CBC:
	case IDEA_CBC_PAD:
	    // Class.forName accepts the binary name "[B" and returns the class object for byte[].
	    c = (byteArrayClass != null) ? byteArrayClass
		: (byteArrayClass =
			 loadClass ("[B"));
	    break;
	    
	    /* integer params */
	case DES_MAC_GENERAL:
	case DES3_MAC_GENERAL:
	case CDMF_MAC_GENERAL:
	case RIPEMD128_HMAC_GENERAL:
	case MD2_HMAC_GENERAL:
	case MD5_HMAC_GENERAL:
	case SHA_1_HMAC_GENERAL:
	case RIPEMD160_HMAC_GENERAL:
	case CAST_MAC_GENERAL:
	case CAST3_MAC_GENERAL:
	case CAST5_MAC_GENERAL:
	case IDEA_MAC_GENERAL:
	case SSL3_MD5_MAC:
	case SSL3_SHA1_MAC:
	    // The SSL3 MAC codes share this branch and this cached field with the MAC_GENERAL group.
	    c = (integerClass != null) ? integerClass
		: (integerClass =
			 loadClass ("java.lang.Integer"));
	    break;
	    
	    /* PKCS11MechPar_RC2_GENMAC param */
	case RC2_MAC_GENERAL:
	    c = (rc2GenmacParamClass != null) ? rc2GenmacParamClass
		: (rc2GenmacParamClass =
			 loadClass ("com.ibm.pkcs11.PKCS11MechPar_RC2_GENMAC"));
	    break;
	    
	    /* PKCS11MechPar_RC2 param */
	case RC2_ECB:
	case RC2_MAC:
	    c = (rc2ParamClass != null) ? rc2ParamClass
		: (rc2ParamClass =
			 loadClass ("com.ibm.pkcs11.PKCS11MechPar_RC2"));
	    break;
	    
	    /* PKCS11MechPar_RC2_CBC vector param */
	case RC2_CBC:
	case RC2_CBC_PAD:
	    c = (rc2CbcParamClass != null) ? rc2CbcParamClass
		: (rc2CbcParamClass =
			 loadClass ("com.ibm.pkcs11.PKCS11MechPar_RC2_CBC"));
	    break;
	    
	// Repeats the Integer lookup above and uses the same integerClass field, so it returns the
	// identical class object.
	case EXTRACT_KEY_FROM_KEY:
	    c = (integerClass != null) ? integerClass
		: (integerClass =
			 loadClass ("java.lang.Integer"));
	    break;
	    
	    // object
	case CONCATENATE_BASE_AND_KEY:
	    // Only this concatenation code has a case. CONCATENATE_BASE_AND_DATA,
	    // CONCATENATE_DATA_AND_BASE and XOR_BASE_AND_DATA reach the default branch and throw.
	    c = (pkcs11ObjectClass != null) ? pkcs11ObjectClass
		: (pkcs11ObjectClass =
			 loadClass ("com.ibm.pkcs11.PKCS11Object"));
	    break;
	    
	    /* password-based parameter */
	case PBE_MD2_DES_CBC:
	case PBE_MD5_DES_CBC:
	case PBE_MD5_CAST_CBC:
	case PBE_MD5_CAST3_CBC:
	case PBE_MD5_CAST5_CBC:
	case PBE_SHA1_CAST5_CBC:
	case PBE_SHA1_RC4_128:
	case PBE_SHA1_RC4_40:
	case PBE_SHA1_DES3_EDE_CBC:
	case PBE_SHA1_DES2_EDE_CBC:
	case PBE_SHA1_RC2_128_CBC:
	case PBE_SHA1_RC2_40_CBC:
	case PBA_SHA1_WITH_SHA1_HMAC:
	    // PKCS5_PBKD2 is not among these labels, even though it sits in the same numeric range, so
	    // it throws rather than returning the PBE class.
	    c = (pbeParamClass != null) ? pbeParamClass
		: (pbeParamClass =
			 loadClass ("com.ibm.pkcs11.PKCS11MechPar_PBE"));
	    break;

	    // byte array
	case SKIPJACK_ECB64:
	case SKIPJACK_CBC64:
	case SKIPJACK_OFB64:
	case SKIPJACK_CFB64:
	case SKIPJACK_CFB32:
	case SKIPJACK_CFB16:
	case SKIPJACK_CFB8:
	case BATON_ECB128:
	case BATON_ECB96:
	case BATON_CBC128:
	case BATON_COUNTER:
	case BATON_SHUFFLE:
	case JUNIPER_ECB128:
	case JUNIPER_CBC128:
	case JUNIPER_COUNTER:
	case JUNIPER_SHUFFLE:
	    c = (byteArrayClass != null) ? byteArrayClass
		: (byteArrayClass =
			 loadClass ("[B"));
	    break;

	    /* PKCS11MechPar_RC5_GENMAC */
	case RC5_MAC_GENERAL:
	    c = (rc5GenmacParamClass != null) ? rc5GenmacParamClass
		: (rc5GenmacParamClass =
			 loadClass ("com.ibm.pkcs11.PKCS11MechPar_RC5_GENMAC"));
	    break;
	    
	    /* PKCS11MechPar_RC5_CBC */
	case RC5_CBC:
	case RC5_CBC_PAD:
	    c = (rc5CbcParamClass != null) ? rc5CbcParamClass
		: (rc5CbcParamClass =
			 loadClass ("com.ibm.pkcs11.PKCS11MechPar_RC5_CBC"));
	    break;
	    
	    /* PKCS11MechPar_RC5 */
	case RC5_ECB:
	case RC5_MAC:
	    c = (rc5ParamClass != null) ? rc5ParamClass
		: (rc5ParamClass = loadClass("com.ibm.pkcs11.PKCS11MechPar_RC5"));
	    break;
	    	
	// Reached by SSL3_PRE_MASTER_KEY_GEN, SSL3_MASTER_KEY_DERIVE, SSL3_KEY_AND_MAC_DERIVE,
	// KEY_WRAP_SET_OAEP, SKIPJACK_PRIVATE_WRAP, SKIPJACK_RELAYX, KEA_KEY_DERIVE, both MAYFLY
	// codes, RSA_PKCS_OAEP, PKCS5_PBKD2 and any other non-negative code not named in a case. main
	// reports these as not yet defined.
	default:
	    throw new PKCS11Exception ("no parameter encoding available yet!");
	}

	return c;
    }


    // loads a class by name, turning a missing class into an error
    static Class loadClass(String className) {
	// Class.forName with only a name resolves through the calling class's loader and initializes
	// the class on success.
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException ex) {
	    // Turns the checked exception into an unchecked Error, so paramClass needs no throws
	    // clause for it. Only the message is passed on, not the original exception as its cause.
	    throw new NoClassDefFoundError(ex.getMessage());
	}
    }

    /**
     * Scans types from the start and returns the name at the first matching index, so aliased
     * values come back under the name that types lists. For example, CAST128_KEY_GEN (0x0320)
     * yields "CAST5_KEY_GEN". Never returns null.
     */
    public static String typeToString (int type)
    {
	for (int i = 0; i < types.length; i++)
	    if (types [i] == type)
		return typenames [i];
	// Fallback for codes missing from types: lowercase hex with no zero padding, so 0x03b1 gives
	// "0x3b1". Negative codes print as unsigned, so VENDOR_DEFINED gives "0x80000000".
	return "0x" + Integer.toHexString (type);
    }

    /**
     * As an int this equals Integer.MIN_VALUE, so the bit test in paramClass matches every
     * negative code.
     */
    public static final int VENDOR_DEFINED = 0x80000000;
    public static final int RSA_PKCS_KEY_PAIR_GEN   = 0x0000;
    public static final int RSA_PKCS                = 0x0001;
    public static final int RSA_9796                = 0x0002;
    public static final int RSA_X_509               = 0x0003;
    public static final int MD2_RSA_PKCS            = 0x0004;
    public static final int MD5_RSA_PKCS            = 0x0005;
    public static final int SHA1_RSA_PKCS           = 0x0006;
    public static final int DSA_KEY_PAIR_GEN        = 0x0010;
    public static final int DSA                     = 0x0011;
    public static final int DSA_SHA1                = 0x0012;
    public static final int DH_PKCS_KEY_PAIR_GEN    = 0x0020;
    public static final int DH_PKCS_DERIVE          = 0x0021;
    public static final int RC2_KEY_GEN             = 0x0100;
    public static final int RC2_ECB                 = 0x0101;
    public static final int RC2_CBC                 = 0x0102;
    public static final int RC2_MAC                 = 0x0103;
    public static final int RC2_MAC_GENERAL         = 0x0104;
    public static final int RC2_CBC_PAD             = 0x0105;
    public static final int RC4_KEY_GEN             = 0x0110;
    public static final int RC4                     = 0x0111;
    public static final int DES_KEY_GEN             = 0x0120;
    public static final int DES_ECB                 = 0x0121;
    public static final int DES_CBC                 = 0x0122;
    public static final int DES_MAC                 = 0x0123;
    public static final int DES_MAC_GENERAL         = 0x0124;
    public static final int DES_CBC_PAD             = 0x0125;
    public static final int DES2_KEY_GEN            = 0x0130;
    public static final int DES3_KEY_GEN            = 0x0131;
    public static final int DES3_ECB                = 0x0132;
    public static final int DES3_CBC                = 0x0133;
    public static final int DES3_MAC                = 0x0134;
    public static final int DES3_MAC_GENERAL        = 0x0135;
    public static final int DES3_CBC_PAD            = 0x0136;
    public static final int CDMF_KEY_GEN            = 0x0140;
    public static final int CDMF_ECB                = 0x0141;
    public static final int CDMF_CBC                = 0x0142;
    public static final int CDMF_MAC                = 0x0143;
    public static final int CDMF_MAC_GENERAL        = 0x0144;
    public static final int CDMF_CBC_PAD            = 0x0145;
    public static final int MD2                     = 0x0200;
    public static final int MD2_HMAC                = 0x0201;
    public static final int MD2_HMAC_GENERAL        = 0x0202;
    public static final int MD5                     = 0x0210;
    public static final int MD5_HMAC                = 0x0211;
    public static final int MD5_HMAC_GENERAL        = 0x0212;
    public static final int SHA_1                   = 0x0220;
    public static final int SHA_1_HMAC              = 0x0221;
    public static final int SHA_1_HMAC_GENERAL      = 0x0222;
    public static final int RIPEMD128               = 0x0230;
    public static final int RIPEMD128_HMAC          = 0x0231;
    public static final int RIPEMD128_HMAC_GENERAL  = 0x0232;
    public static final int RIPEMD160               = 0x0240;
    public static final int RIPEMD160_HMAC          = 0x0241;
    public static final int RIPEMD160_HMAC_GENERAL  = 0x0242;
    public static final int CAST_KEY_GEN            = 0x0300;
    public static final int CAST_ECB                = 0x0301;
    public static final int CAST_CBC                = 0x0302;
    public static final int CAST_MAC                = 0x0303;
    public static final int CAST_MAC_GENERAL        = 0x0304;
    public static final int CAST_CBC_PAD            = 0x0305;
    public static final int CAST3_KEY_GEN           = 0x0310;
    public static final int CAST3_ECB               = 0x0311;
    public static final int CAST3_CBC               = 0x0312;
    public static final int CAST3_MAC               = 0x0313;
    public static final int CAST3_MAC_GENERAL       = 0x0314;
    public static final int CAST3_CBC_PAD           = 0x0315;
    public static final int CAST5_KEY_GEN           = 0x0320;
    /**
     * Alias sharing the value of CAST5_KEY_GEN. The following CAST128 constants likewise mirror
     * the CAST5 constant just above each of them.
     */
    public static final int CAST128_KEY_GEN         = 0x0320;
    public static final int CAST5_ECB               = 0x0321;
    public static final int CAST128_ECB             = 0x0321;
    public static final int CAST5_CBC               = 0x0322;
    public static final int CAST128_CBC             = 0x0322;
    public static final int CAST5_MAC               = 0x0323;
    public static final int CAST128_MAC             = 0x0323;
    public static final int CAST5_MAC_GENERAL       = 0x0324;
    public static final int CAST128_MAC_GENERAL     = 0x0324;
    public static final int CAST5_CBC_PAD           = 0x0325;
    public static final int CAST128_CBC_PAD         = 0x0325;
    public static final int RC5_KEY_GEN             = 0x0330;
    public static final int RC5_ECB                 = 0x0331;
    public static final int RC5_CBC                 = 0x0332;
    public static final int RC5_MAC                 = 0x0333;
    public static final int RC5_MAC_GENERAL         = 0x0334;
    public static final int RC5_CBC_PAD             = 0x0335;
    public static final int IDEA_KEY_GEN            = 0x0340;
    public static final int IDEA_ECB                = 0x0341;
    public static final int IDEA_CBC                = 0x0342;
    public static final int IDEA_MAC                = 0x0343;
    public static final int IDEA_MAC_GENERAL        = 0x0344;
    public static final int IDEA_CBC_PAD            = 0x0345;
    public static final int GENERIC_SECRET_KEY_GEN  = 0x0350;
    public static final int CONCATENATE_BASE_AND_KEY = 0x0360;
    public static final int CONCATENATE_BASE_AND_DATA = 0x0362;
    public static final int CONCATENATE_DATA_AND_BASE = 0x0363;
    public static final int XOR_BASE_AND_DATA       = 0x0364;
    public static final int EXTRACT_KEY_FROM_KEY    = 0x0365;
    public static final int SSL3_PRE_MASTER_KEY_GEN = 0x0370;
    public static final int SSL3_MASTER_KEY_DERIVE  = 0x0371;
    public static final int SSL3_KEY_AND_MAC_DERIVE = 0x0372;
    public static final int SSL3_MD5_MAC            = 0x0380;
    public static final int SSL3_SHA1_MAC           = 0x0381;
    public static final int MD5_KEY_DERIVATION      = 0x0390;
    public static final int MD2_KEY_DERIVATION      = 0x0391;
    public static final int SHA1_KEY_DERIVATION     = 0x0392;
    public static final int PBE_MD2_DES_CBC         = 0x03a0;
    public static final int PBE_MD5_DES_CBC         = 0x03a1;
    public static final int PBE_MD5_CAST_CBC        = 0x03a2;
    public static final int PBE_MD5_CAST3_CBC       = 0x03a3;
    /**
     * Equals PBE_MD5_CAST5_CBC, and PBE_SHA1_CAST128_CBC equals PBE_SHA1_CAST5_CBC. Only the CAST5
     * spellings appear in types, so typeToString reports those names.
     */
    public static final int PBE_MD5_CAST128_CBC     = 0x03a4;
    public static final int PBE_MD5_CAST5_CBC       = 0x03a4;
    public static final int PBE_SHA1_CAST5_CBC      = 0x03a5;
    public static final int PBE_SHA1_CAST128_CBC    = 0x03a5;
    public static final int PBE_SHA1_RC4_128        = 0x03a6;
    public static final int PBE_SHA1_RC4_40         = 0x03a7;
    public static final int PBE_SHA1_DES3_EDE_CBC   = 0x03a8;
    public static final int PBE_SHA1_DES2_EDE_CBC   = 0x03a9;
    public static final int PBE_SHA1_RC2_128_CBC    = 0x03aa;
    public static final int PBE_SHA1_RC2_40_CBC     = 0x03ab;
    /**
     * Listed in types and typenames, so typeToString names it, but paramClass has no case for it
     * and throws.
     */
    public static final int PKCS5_PBKD2             = 0x03b0;
    public static final int PBA_SHA1_WITH_SHA1_HMAC = 0x03c0;
    public static final int KEY_WRAP_LYNKS          = 0x0400;
    public static final int KEY_WRAP_SET_OAEP       = 0x0401;
    public static final int SKIPJACK_KEY_GEN        = 0x1000;
    public static final int SKIPJACK_ECB64          = 0x1001;
    public static final int SKIPJACK_CBC64          = 0x1002;
    public static final int SKIPJACK_OFB64          = 0x1003;
    public static final int SKIPJACK_CFB64          = 0x1004;
    public static final int SKIPJACK_CFB32          = 0x1005;
    public static final int SKIPJACK_CFB16          = 0x1006;
    public static final int SKIPJACK_CFB8           = 0x1007;
    public static final int SKIPJACK_WRAP           = 0x1008;
    public static final int SKIPJACK_PRIVATE_WRAP   = 0x1009;
    public static final int SKIPJACK_RELAYX         = 0x100a;
    public static final int KEA_KEY_PAIR_GEN        = 0x1010;
    public static final int KEA_KEY_DERIVE          = 0x1011;
    public static final int FORTEZZA_TIMESTAMP      = 0x1020;
    public static final int BATON_KEY_GEN           = 0x1030;
    public static final int BATON_ECB128            = 0x1031;
    public static final int BATON_ECB96             = 0x1032;
    public static final int BATON_CBC128            = 0x1033;
    public static final int BATON_COUNTER           = 0x1034;
    public static final int BATON_SHUFFLE           = 0x1035;
    public static final int BATON_WRAP              = 0x1036;
    public static final int ECDSA_KEY_PAIR_GEN      = 0x1040;
    public static final int ECDSA                   = 0x1041;
    public static final int ECDSA_SHA1              = 0x1042;
    public static final int MAYFLY_KEY_PAIR_GEN     = 0x1050;
    public static final int MAYFLY_KEY_DERIVE       = 0x1051;
    public static final int JUNIPER_KEY_GEN         = 0x1060;
    public static final int JUNIPER_ECB128          = 0x1061;
    public static final int JUNIPER_CBC128          = 0x1062;
    public static final int JUNIPER_COUNTER         = 0x1063;
    public static final int JUNIPER_SHUFFLE         = 0x1064;
    public static final int JUNIPER_WRAP            = 0x1065;
    public static final int FASTHASH                = 0x1070;
    /**
     * These three values (7, 8 and 9) fall inside the RSA block between SHA1_RSA_PKCS and
     * DSA_KEY_PAIR_GEN, although types lists them near its end. Their position in the array only
     * affects search order in typeToString.
     */
    public static final int RIPEMD128_RSA_PKCS      = 0x0007;
    public static final int RIPEMD160_RSA_PKCS      = 0x0008;
    public static final int RSA_PKCS_OAEP           = 0x0009;

    /**
     * Kept parallel to typenames: entry i here is the code whose name is entry i there. A new
     * mechanism must be inserted at the same index in both arrays, or typeToString and main pair
     * codes with the wrong names.
     */
    private static final int types[] = {
	RSA_PKCS_KEY_PAIR_GEN, RSA_PKCS, RSA_9796, RSA_X_509,
	MD2_RSA_PKCS, MD5_RSA_PKCS, SHA1_RSA_PKCS, DSA_KEY_PAIR_GEN,
	DSA, DSA_SHA1, DH_PKCS_KEY_PAIR_GEN, DH_PKCS_DERIVE,
	RC2_KEY_GEN, RC2_ECB, RC2_CBC, RC2_MAC,
	RC2_MAC_GENERAL, RC2_CBC_PAD, RC4_KEY_GEN, RC4,
	DES_KEY_GEN, DES_ECB, DES_CBC, DES_MAC,
	DES_MAC_GENERAL, DES_CBC_PAD, DES2_KEY_GEN, DES3_KEY_GEN,
	DES3_ECB, DES3_CBC, DES3_MAC, DES3_MAC_GENERAL,
	DES3_CBC_PAD, CDMF_KEY_GEN, CDMF_ECB, CDMF_CBC,
	CDMF_MAC, CDMF_MAC_GENERAL, CDMF_CBC_PAD, MD2,
	MD2_HMAC, MD2_HMAC_GENERAL, MD5, MD5_HMAC,
	MD5_HMAC_GENERAL, SHA_1, SHA_1_HMAC, SHA_1_HMAC_GENERAL,
	CAST_KEY_GEN, CAST_ECB, CAST_CBC, CAST_MAC,
	CAST_MAC_GENERAL, CAST_CBC_PAD, CAST3_KEY_GEN, CAST3_ECB,
	CAST3_CBC, CAST3_MAC, CAST3_MAC_GENERAL, CAST3_CBC_PAD,
	CAST5_KEY_GEN, CAST5_ECB, CAST5_CBC, CAST5_MAC,
	CAST5_MAC_GENERAL, CAST5_CBC_PAD, RC5_KEY_GEN, RC5_ECB,
	RC5_CBC, RC5_MAC, RC5_MAC_GENERAL, RC5_CBC_PAD,
	IDEA_KEY_GEN, IDEA_ECB, IDEA_CBC, IDEA_MAC,
	IDEA_MAC_GENERAL, IDEA_CBC_PAD, GENERIC_SECRET_KEY_GEN, CONCATENATE_BASE_AND_KEY,
	CONCATENATE_BASE_AND_DATA, CONCATENATE_DATA_AND_BASE, XOR_BASE_AND_DATA, EXTRACT_KEY_FROM_KEY,
	SSL3_PRE_MASTER_KEY_GEN, SSL3_MASTER_KEY_DERIVE, SSL3_KEY_AND_MAC_DERIVE, SSL3_MD5_MAC,
	SSL3_SHA1_MAC, MD5_KEY_DERIVATION, MD2_KEY_DERIVATION, SHA1_KEY_DERIVATION,
	PBE_MD2_DES_CBC, PBE_MD5_DES_CBC, PBE_MD5_CAST_CBC, PBE_MD5_CAST3_CBC,
	PBE_MD5_CAST5_CBC, PBE_SHA1_CAST5_CBC, PBE_SHA1_RC4_128, PBE_SHA1_RC4_40,
	PBE_SHA1_DES3_EDE_CBC, PBE_SHA1_DES2_EDE_CBC, PBE_SHA1_RC2_128_CBC, PBE_SHA1_RC2_40_CBC,
	PBA_SHA1_WITH_SHA1_HMAC, KEY_WRAP_LYNKS, KEY_WRAP_SET_OAEP, SKIPJACK_KEY_GEN,
	SKIPJACK_ECB64, SKIPJACK_CBC64, SKIPJACK_OFB64, SKIPJACK_CFB64,
	SKIPJACK_CFB32, SKIPJACK_CFB16, SKIPJACK_CFB8, SKIPJACK_WRAP,
	SKIPJACK_PRIVATE_WRAP, SKIPJACK_RELAYX, KEA_KEY_PAIR_GEN, KEA_KEY_DERIVE,
	FORTEZZA_TIMESTAMP, BATON_KEY_GEN, BATON_ECB128, BATON_ECB96,
	BATON_CBC128, BATON_COUNTER, BATON_SHUFFLE, BATON_WRAP,
	ECDSA_KEY_PAIR_GEN, ECDSA, ECDSA_SHA1, MAYFLY_KEY_PAIR_GEN,
	MAYFLY_KEY_DERIVE, JUNIPER_KEY_GEN, JUNIPER_ECB128, JUNIPER_CBC128,
	JUNIPER_COUNTER, JUNIPER_SHUFFLE, JUNIPER_WRAP, FASTHASH,
	RIPEMD128_RSA_PKCS, RIPEMD160_RSA_PKCS, RSA_PKCS_OAEP, RIPEMD128,
	RIPEMD128_HMAC, RIPEMD128_HMAC_GENERAL, RIPEMD160, RIPEMD160_HMAC,
	RIPEMD160_HMAC_GENERAL, PKCS5_PBKD2
    };

}
