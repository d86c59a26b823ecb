/*
 * Holds one token's description as passed to the constructor: label and identity strings, a flag
 * bit mask, session and PIN limits, memory figures, version numbers and an optional clock string.
 * toString renders it as an indented multi-line report, turning the mask into names through the
 * parallel flagNames and flagList tables and PKCS11.flagsToString. Count and memory fields may
 * carry the sentinels EFFECTIVELY_INFINITE or UNAVAILABLE_INFORMATION, which the helpers infinite
 * and unavailable print by name. Nothing is changed after construction.
 */
package com.ibm.pkcs11;

public class PKCS11TokenInfo {

    private String label;
    private String manufacturer;
    private String model;
    private String serialNumber;
    /**
     * flags is a bit mask, tested against the constants below.
     */
    private int flags;
    /**
     * toString treats the two maximum counts as possibly EFFECTIVELY_INFINITE or
     * UNAVAILABLE_INFORMATION, and the current counts, like the memory figures below, as possibly
     * UNAVAILABLE_INFORMATION.
     */
    private int maxSessionCount;
    private int sessionCount;
    private int maxRwSessionCount;
    private int rwSessionCount;
    private int maxPinLen;
    private int minPinLen;
    private int totalPublicMemory;
    private int freePublicMemory;
    private int totalPrivateMemory;
    private int freePrivateMemory;
    /**
     * Versions are kept as single ints and decoded for display by PKCS11.versionString.
     */
    private int hardwareVersion;
    private int firmwareVersion;
    /**
     * This may be null, in which case toString leaves out the UTC time line.
     */
    private String utcTime;

    // Flag definitions
    public final static int EFFECTIVELY_INFINITE = 0;
    public final static int UNAVAILABLE_INFORMATION = -1;
    /**
     * The named bits are 0 to 11 and 16 to 23.
     */
    public final static int SO_PIN_TO_BE_CHANGED = (1 <<  23);
    public final static int SO_PIN_LOCKED = (1 << 22);
    public final static int SO_PIN_FINAL_TRY = (1 << 21);
    public final static int SO_PIN_COUNT_LOW = (1 << 20);
    public final static int USER_PIN_TO_BE_CHANGED = (1 << 19);
    public final static int USER_PIN_LOCKED = (1 << 18);
    public final static int USER_PIN_FINAL_TRY = (1 << 17);
    public final static int USER_PIN_COUNT_LOW = (1 << 16);
    public final static int SECONDARY_AUTHENTICATION = (1 << 11);
    public final static int TOKEN_INITIALIZED = (1 << 10);
    public final static int DUAL_CRYPTO_OPERATIONS = (1 <<  9);
    public final static int PROTECTED_AUTHENTICATION_PATH = (1 <<  8);
    public final static int SUPPORTS_PARALLEL = (1 << 7);
    public final static int CLOCK_ON_TOKEN = (1 << 6);
    public final static int RESTORE_KEY_NOT_NEEDED = (1 << 5);
    public final static int EXCLUSIVE_EXISTS = (1 << 4);
    public final static int USER_PIN_INITIALIZED = (1 << 3);
    public final static int LOGIN_REQUIRED = (1 << 2);
    public final static int WRITE_PROTECTED = (1 << 1);
    public final static int RNG = (1 << 0);

    // For pretty printing
    static final String[] flagNames = {
        "RNG",
        "WRITE_PROTECTED",
        "LOGIN_REQUIRED",
        "USER_PIN_INITIALIZED",
        "EXCLUSIVE_EXISTS",
        "RESTORE_KEY_NOT_NEEDED",
        "CLOCK_ON_TOKEN",
        "SUPPORTS_PARALLEL",
        "PROTECTED_AUTHENTICATION_PATH",
        "DUAL_CRYPTO_OPERATIONS",
        "TOKEN_INITIALIZED",
        "SECONDARY_AUTHENTICATION",
        "USER_PIN_COUNT_LOW",
        "USER_PIN_FINAL_TRY",
        "USER_PIN_LOCKED",
        "USER_PIN_TO_BE_CHANGED",
        "SO_PIN_COUNT_LOW",
        "SO_PIN_FINAL_TRY",
        "SO_PIN_LOCKED",
        "SO_PIN_TO_BE_CHANGED",
    };

    /**
     * Lists the named constants rather than literals, so it follows any change to their values.
     */
    static final int[] flagList = {
        RNG,
        WRITE_PROTECTED,
        LOGIN_REQUIRED,
        USER_PIN_INITIALIZED,
        EXCLUSIVE_EXISTS,
        RESTORE_KEY_NOT_NEEDED,
        CLOCK_ON_TOKEN,
        SUPPORTS_PARALLEL,
        PROTECTED_AUTHENTICATION_PATH,
        DUAL_CRYPTO_OPERATIONS,
        TOKEN_INITIALIZED,
        SECONDARY_AUTHENTICATION,
        USER_PIN_COUNT_LOW,
        USER_PIN_FINAL_TRY,
        USER_PIN_LOCKED,
        USER_PIN_TO_BE_CHANGED,
        SO_PIN_COUNT_LOW,
        SO_PIN_FINAL_TRY,
        SO_PIN_LOCKED,
        SO_PIN_TO_BE_CHANGED,
    };

    /**
     * Prints -1 as UNAVAILABLE_INFORMATION and any other value in decimal, so 4096 prints as
     * "4096".
     */
    String unavailable(int i) {
        if(i == UNAVAILABLE_INFORMATION) {
            return "UNAVAILABLE_INFORMATION";
        } else {
            return Integer.toString(i);
        }
    }

    /**
     * Checks for 0 before delegating, so 0 prints as EFFECTIVELY_INFINITE, -1 as
     * UNAVAILABLE_INFORMATION through unavailable, and 16 as "16". It is applied only to the two
     * maximum session counts.
     */
    String infinite(int i) {
        if(i == EFFECTIVELY_INFINITE) {
            return "EFFECTIVELY_INFINITE";
        } else {
            return unavailable(i);
        }
    }

    public String flagsToString(String separator) {
        return PKCS11.flagsToString(flags, flagList, flagNames, separator);
    }

    /**
     * Current session counts go through unavailable rather than infinite, so a sessionCount of 0
     * prints as "0"; PIN lengths are printed raw with no sentinel check. Flags are joined with " |
     * ", including spaces, unlike the bare "|" of the other info classes.
     */
    public String toString() {
        return new StringBuffer()
            .append("PKCS11TokenInfo:\n")
            .append("    Label:             ").append(label).append("\n")
            .append("    Manufacturer:      ").append(manufacturer).append("\n")
            .append("    Model:             ").append(model).append("\n")
            .append("    Serial:            ").append(serialNumber).append("\n")
            .append("    Flags:             ").append(flagsToString(" | ")).append("\n")
            .append("    Max sessions:      ").append(infinite(maxSessionCount)).append("\n")
            .append("    Sessions:          ").append(unavailable(sessionCount)).append("\n")
            .append("    Max RW sessions:   ").append(infinite(maxRwSessionCount)).append("\n")
            .append("    RW sessions:       ").append(unavailable(rwSessionCount)).append("\n")
            .append("    Max PIN len:       ").append(maxPinLen).append("\n")
            .append("    Min PIN len:       ").append(minPinLen).append("\n")
            .append("    Total public mem:  ").append(unavailable(totalPublicMemory)).append("\n")
            .append("    Free public mem:   ").append(unavailable(freePublicMemory)).append("\n")
            .append("    Total private mem: ").append(unavailable(totalPrivateMemory)).append("\n")
            .append("    Free private mem:  ").append(unavailable(freePrivateMemory)).append("\n")
            .append("    Hardware version:  ").append(PKCS11.versionString(hardwareVersion)).append("\n")
            .append("    Firmware version:  ").append(PKCS11.versionString(firmwareVersion))
            .append((utcTime != null) ? "\n    UTC time:          "
                + utcTime : "")
            .toString();
    }

    // Accessors

    public String utcTime() { return utcTime; }
    public int firmwareVersion() { return firmwareVersion; }
    public int hardwareVersion() { return hardwareVersion; }
    public int freePrivateMemory() { return freePrivateMemory; }
    public int totalPrivateMemory() { return totalPrivateMemory; }
    public int freePublicMemory() { return freePublicMemory; }
    public int totalPublicMemory() { return totalPublicMemory; }
    public int minPinLen() { return minPinLen; }
    public int maxPinLen() { return maxPinLen; }
    public int rwSessionCount() { return rwSessionCount; }
    public int maxRwSessionCount() { return maxRwSessionCount; }
    public int sessionCount() { return sessionCount; }
    public int maxSessionCount() { return maxSessionCount; }
    public int flags() { return flags; }
    public String serialNumber() { return serialNumber; }
    public String model() { return model; }
    public String manufacturer() { return manufacturer; }
    public String label() { return label; }

    /**
     * Stores every argument as given without range checks, so sentinel values and a null utcTime
     * pass straight through to the accessors and toString.
     */
    public PKCS11TokenInfo(
        String label,
        String manufacturer,
        String model,
        String serialNumber,
        int flags,
        int maxSessionCount,
        int sessionCount,
        int maxRwSessionCount,
        int rwSessionCount,
        int maxPinLen,
        int minPinLen,
        int totalPublicMemory,
        int freePublicMemory,
        int totalPrivateMemory,
        int freePrivateMemory,
        int hardwareVersion,
        int firmwareVersion,
        String utcTime
     ) {
        this.label = label;
        this.manufacturer = manufacturer;
        this.model = model;
        this.serialNumber = serialNumber;
        this.flags = flags;
        this.maxSessionCount = maxSessionCount;
        this.sessionCount = sessionCount;
        this.maxRwSessionCount = maxRwSessionCount;
        this.rwSessionCount = rwSessionCount;
        this.maxPinLen = maxPinLen;
        this.minPinLen = minPinLen;
        this.totalPublicMemory = totalPublicMemory;
        this.freePublicMemory = freePublicMemory;
        this.totalPrivateMemory = totalPrivateMemory;
        this.freePrivateMemory = freePrivateMemory;
        this.hardwareVersion = hardwareVersion;
        this.firmwareVersion = firmwareVersion;
        this.utcTime = utcTime;
    }

}
