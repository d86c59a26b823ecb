/*
 * Immutable snapshot of one slot's CK_SLOT_INFO. The constructor fills it once, and afterwards it
 * is only read, mainly by the multi-line toString.
 */
package com.ibm.pkcs11;

public class PKCS11SlotInfo {

    private String slotDescription;
    private String manufacturer;
    /**
     * Bit set tested against the constants below; bits that are not in flagList are kept but never
     * printed.
     */
    private int flags;
    private int hardwareVersion;
    private int firmwareVersion;

    // Flag definitions
    public final static int HW_SLOT = (1 << 2);
    public final static int REMOVABLE_DEVICE = (1 << 1);
    public final static int TOKEN_PRESENT = (1 << 0);

    // For pretty printing, parallel to flagList
    static final String[] flagNames = {
        "TOKEN_PRESENT",
        "REMOVABLE_DEVICE",
        "HW_SLOT",
    };

    /**
     * Must stay index-aligned with flagNames, because flagsToString pairs flagList[i] with
     * flagNames[i]; a new flag has to be added to both arrays at the same position.
     */
    static final int[] flagList = {
        TOKEN_PRESENT,
        REMOVABLE_DEVICE,
        HW_SLOT,
    };

    public String flagsToString(String separator) {
        return PKCS11.flagsToString(flags, flagList, flagNames, separator);
    }

    public String toString() {
        // Versions print through versionString, so 0x0101 shows as 1.1, and an empty flag set
        // prints as an empty string.
        return new StringBuffer()
            .append("PKCS11SlotInfo:\n")
            .append("    Description:       ").append(slotDescription).append("\n")
            .append("    Manufacturer:      ").append(manufacturer).append("\n")
            .append("    Flags:             ").append(flagsToString(" | ")).append("\n")
            .append("    Hardware version:  ").append(PKCS11.versionString(hardwareVersion)).append("\n")
            .append("    Firmware version:  ").append(PKCS11.versionString(firmwareVersion))
            .toString();
    }

    // Accessors

    public boolean tokenPresent() { return (flags & TOKEN_PRESENT) != 0; }

    public PKCS11SlotInfo(
        String slotDescription,
        String manufacturer,
        int flags,
        int hardwareVersion,
        int firmwareVersion
     ) {
        this.slotDescription = slotDescription;
        this.manufacturer = manufacturer;
        this.flags = flags;
        this.hardwareVersion = hardwareVersion;
        this.firmwareVersion = firmwareVersion;
    }
}
