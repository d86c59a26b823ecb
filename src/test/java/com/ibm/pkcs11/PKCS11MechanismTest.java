/*
 * Tests PKCS11Mechanism's HTML table printer and parameter-class lookup, then the toString text of
 * the token, slot, session and mechanism info classes. The output checks match exact substrings,
 * so the spacing and separators in those formats are part of what these tests pin down.
 */
package com.ibm.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class PKCS11MechanismTest {

    @Test
    void mainPrintsARowPerMechanismWithItsParameterClass() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // main writes to System.out, so the stream is swapped for a buffer and restored in
        // finally, even if main throws, to keep later output normal.
        System.setOut(new PrintStream(buf));
        try {
            PKCS11Mechanism.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String table = buf.toString();
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts every
        // occurrence of the row marker, giving 150 rows.
        assertEquals(150, table.split("<TR> <TD>", -1).length - 1);
        assertTrue(table.contains("<TT>DES3_CBC</TT> <TD> <TT>byte[]</TT>"));
        assertTrue(table.contains("<TT>RC2_CBC</TT> <TD> <TT>PKCS11MechPar_RC2_CBC</TT>"));
        assertTrue(table.contains("<TT>PBE_MD5_DES_CBC</TT> <TD> <TT>PKCS11MechPar_PBE</TT>"));
        assertTrue(table.contains("<TT>RSA_PKCS</TT> <TD> <TT>null</TT>"));
        assertTrue(table.contains("<TT>RSA_PKCS_OAEP</TT> <TD> <I>not yet defined</I>"));
        assertTrue(table.trim().endsWith("</TABLE> <P>"));
    }

    @Test
    void paramClassRefusesATypeWithoutMapping() {
        // A known type with no parameter mapping throws, while a vendor-defined code yields null
        // instead.
        assertThrows(PKCS11Exception.class, () -> PKCS11Mechanism.paramClass(PKCS11Mechanism.XOR_BASE_AND_DATA));
        assertNull(PKCS11Mechanism.paramClass(PKCS11Mechanism.VENDOR_DEFINED | 5));
        assertEquals(Integer.class, PKCS11Mechanism.paramClass(PKCS11Mechanism.SHA_1_HMAC_GENERAL));
    }

    @Test
    void infoClassesPrintTheirFlagsAndVersions() {
        PKCS11TokenInfo token = new PKCS11TokenInfo("label", "maker", "model", "42",
            PKCS11TokenInfo.RNG | PKCS11TokenInfo.LOGIN_REQUIRED | PKCS11TokenInfo.TOKEN_INITIALIZED,
            0, 1, -1, 0, 255, 4, -1, -1, -1, -1, 0x0102, 0x020a, null);
        String s = token.toString();
        assertTrue(s.contains("Flags:             RNG | LOGIN_REQUIRED | TOKEN_INITIALIZED\n"), s);
        assertTrue(s.contains("Max sessions:      EFFECTIVELY_INFINITE\n"), s);
        assertTrue(s.contains("Max RW sessions:   UNAVAILABLE_INFORMATION\n"), s);
        // Versions print as high byte dot low byte in decimal: 0x0102 gives 1.2 and 0x020a gives
        // 2.10.
        assertTrue(s.endsWith("Hardware version:  1.2\n    Firmware version:  2.10"), s);

        PKCS11SlotInfo slot = new PKCS11SlotInfo("slot", "maker",
            PKCS11SlotInfo.TOKEN_PRESENT | PKCS11SlotInfo.REMOVABLE_DEVICE, 0x0300, 0);
        assertTrue(slot.tokenPresent());
        assertTrue(slot.toString().contains("Flags:             TOKEN_PRESENT | REMOVABLE_DEVICE\n"));

        // Session flags are joined by a bare bar, unlike the spaced separator in the token and
        // slot output.
        assertEquals("state=7, flags=RW_SESSION|SERIAL_SESSION, deviceError=0",
            new PKCS11SessionInfo(7, PKCS11SessionInfo.RW_SESSION | PKCS11SessionInfo.SERIAL_SESSION, 0).toString());
        assertEquals("minKeySize=512, maxKeySize=4096, flags=SIGN|VERIFY|EXTENSION",
            new PKCS11MechanismInfo(512, 4096, PKCS11MechanismInfo.SIGN | PKCS11MechanismInfo.VERIFY
                | PKCS11MechanismInfo.EXTENSION).toString());
    }
}
