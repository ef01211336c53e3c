package es.dalribex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import es.dalribex.android.stubs.Phone;
import es.dalribex.android.stubs.StandInCard;
import es.dalribex.android.stubs.StandInReader;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the DriverUsb jobs rest on: ATR and class-descriptor parsing, reader quirks and
 *  the generic-error recovery of XfrBlock. */
@RunWith(RobolectricTestRunner.class)
public class CcidRulesTest {

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    @Test
    public void parseAtrReadsTheInterfaceGroups() {
        // TA1, TD1 (T=1), TD2 (T=1), then TA3 (IFSC) and TB3 (BWI/CWI).
        CcidProtocol.AtrInfo t1 = CcidProtocol.parseAtr(bytes(0x3B, 0x94, 0x96, 0x81, 0x31, 0x20, 0x45, 'D', 'L', 'R', 'X', 0xD5));
        assertEquals(1, t1.preferredProtocol);
        assertTrue(t1.indicatesT1);
        assertEquals(0x96, t1.ta1);
        assertEquals(0x20, t1.ifsc);
        assertEquals(0x45, t1.bwi_cwi);
        assertTrue(t1.directConvention);
        assertFalse(t1.t1UsesCrc);

        // Inverse convention; TC2 after a TD1 naming T=1 selects CRC.
        CcidProtocol.AtrInfo crc = CcidProtocol.parseAtr(bytes(0x3F, 0x80, 0xC1, 0x01, 0x01));
        assertFalse(crc.directConvention);
        assertTrue(crc.t1UsesCrc);
        assertEquals(1, crc.preferredProtocol);
        // TD1 names T=0 and TD2 T=15, whose group holds global parameters: T=0 stays preferred.
        assertEquals(0, CcidProtocol.parseAtr(bytes(0x3B, 0x80, 0x80, 0x1F, 0x07, 0x18)).preferredProtocol);

        // T=0 only, and an ATR cut short after TA1: the rest keeps its defaults.
        CcidProtocol.AtrInfo t0 = CcidProtocol.parseAtr(bytes(0x3B, 0x02, 0x14, 0x50));
        assertEquals(0, t0.preferredProtocol);
        assertEquals(0x11, t0.ta1);
        // T0 0x9F promises TA1, TD1 and fifteen historical bytes, but only TA1 follows; the parser
        // keeps T=0 and IFSC 32 instead of failing.
        CcidProtocol.AtrInfo cut = CcidProtocol.parseAtr(bytes(0x3B, 0x9F, 0x18));
        assertEquals(0x18, cut.ta1);
        assertEquals(0, cut.preferredProtocol);
        assertEquals(32, cut.ifsc);
        assertEquals(0x11, CcidProtocol.parseAtr(null).ta1);
    }

    /**
     * Builds a 54-byte descriptor of type 0x21 with bcdCCID stored low byte first. Clock, data
     * rate, features and max message length go in as 32-bit little-endian values at offsets 10,
     * 19, 40 and 44. For example, 4000 (0x0FA0) becomes A0 0F 00 00 at offset 10; every other byte
     * stays 0.
     */
    private static byte[] ccidDescriptor(int dwFeatures, int maxMessage) {
        byte[] d = new byte[54];
        d[0] = 54;
        d[1] = 0x21;
        d[2] = 0x10;
        d[3] = 0x01;
        int[][] fields = {{10, 4000}, {19, 10752}, {40, dwFeatures}, {44, maxMessage}};
        for (int[] f : fields) {
            for (int i = 0; i < 4; i++) d[f[0] + i] = (byte) (f[1] >> (8 * i));
        }
        return d;
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    @Test
    public void parseClassDescriptorFindsTheCcidDescriptorAmongOthers() {
        // Configuration and interface descriptors come first, so the parser has to step over
        // descriptors by their length byte to reach the CCID one.
        byte[] config = bytes(9, 0x02, 0, 0, 1, 1, 0, 0x80, 50);
        byte[] iface = bytes(9, 0x04, 0, 0, 3, 0x0B, 0, 0, 0);
        // A HID descriptor shares type 0x21 but is too short to be CCID's.
        byte[] hid = bytes(9, 0x21, 0x11, 0x01, 0, 1, 0x22, 0x40, 0);
        CcidProtocol.ClassDescriptor d = CcidProtocol.parseClassDescriptor(
                join(config, iface, hid, ccidDescriptor(0x00010030, 1034)));
        assertEquals(0x0110, d.bcdCCID);
        assertEquals(0x00010030, d.dwFeatures);
        assertEquals(1034, d.dwMaxCCIDMessageLength);
        assertEquals(4000, d.dwDefaultClock);
        assertEquals(10752, d.dwDataRate);
        // In dwFeatures 0x00010030 the 0x00010000 bit is the CCID TPDU-level flag; below,
        // 0x00060000 includes 0x00040000, the extended APDU flag.
        assertTrue(d.tpduLevel);
        assertFalse(d.shortApdu);
        assertTrue(CcidProtocol.parseClassDescriptor(ccidDescriptor(0x00060000, 271)).extendedApdu);

        byte[] cut = join(config, ccidDescriptor(0x00020000, 271));
        // Dropping the last byte leaves the CCID descriptor shorter than its own length of 54, and
        // this must give null rather than a partial read.
        assertNull(CcidProtocol.parseClassDescriptor(Arrays.copyOf(cut, cut.length - 1)));
        // A leading descriptor whose length byte is 0 cannot be stepped over, so null is expected
        // even though a valid CCID descriptor follows.
        assertNull(CcidProtocol.parseClassDescriptor(join(bytes(0, 0x02), ccidDescriptor(0x00020000, 271))));
        assertNull(CcidProtocol.parseClassDescriptor(null));
    }

    @Test
    public void readerQuirksForKnownSharedAndUnknownIds() {
        ReaderQuirks.Quirk acr = ReaderQuirks.lookup(0x072F, 0x90CC);
        assertEquals("ACS ACR38U", acr.label);
        assertFalse(acr.tpduOnly);
        // Two product ids return the same Quirk object, so one entry serves several ids; the
        // TPDU-only entry below does the same.
        assertSame(acr, ReaderQuirks.lookup(0x072F, 0x90CF));

        ReaderQuirks.Quirk realtek = ReaderQuirks.lookup(0x0BDA, 0x0169);
        assertTrue(realtek.tpduOnly);
        assertSame(realtek, ReaderQuirks.lookup(0x0BDA, 0x5158));
        assertEquals(150, ReaderQuirks.lookup(0x076B, 0x6632).postPowerOnDelayMs);

        ReaderQuirks.Quirk unknown = ReaderQuirks.lookup(0x1234, 0x5678);
        assertNull(unknown.label);
        assertEquals(200, unknown.postPowerOnDelayMs);
        // An unknown id gets a new default Quirk on each call, with a null label and 200 ms after
        // power-on.
        assertNotSame(unknown, ReaderQuirks.lookup(0x1234, 0x5678));
        assertFalse(ReaderQuirks.isKnown(0x1234, 0x5678));
        assertTrue(ReaderQuirks.isKnown(0x0BDA, 0x0165));
        // Only the low 16 bits of each id count.
        assertTrue(ReaderQuirks.isKnown(0x1072F, 0x190CC));
    }

    @Test
    public void xfrBlockWithRetryRecoversOnlyFromAGenericErrorWithAStoredAtr() throws Exception {
        // The card's ATR names T=1 while it speaks T=0: after SetParameters T=1, XfrBlock fails
        // with bStatus 0x40, bError 0.
        StandInCard card = Phone.withSampleFiles(new StandInCard(StandInCard.t1().powerOn(), 0, 0));
        StandInReader reader = StandInReader.plugIn(5, 0x1234, 0x5678, "Wrong ATR",
                StandInReader.FEATURES_SHORT_APDU, card, true);
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        UsbInterface iface = reader.device.getInterface(0);
        CcidProtocol protocol = new CcidProtocol(usb.openDevice(reader.device), iface.getEndpoint(0), iface.getEndpoint(1), 1000);
        byte[] atr = protocol.iccPowerOn();
        // The returned 1 is the protocol that was set, taken from the T=1 the ATR names.
        assertEquals(1, protocol.setParametersFromAtr(atr));
        byte[] select = bytes(0x00, 0xA4, 0x02, 0x0C, 0x02, 0x00, 0x02);

        Exception generic = assertThrows(Exception.class, () -> protocol.xfrBlockWithRetry(select));
        assertEquals("XfrBlock falló (bStatus=0x40 bError=0x00)", generic.getMessage());

        protocol.setLastAtrForRetry(atr);
        assertArrayEquals(bytes(0x90, 0x00), protocol.xfrBlockWithRetry(select));

        // Another error (a card that is present but not powered) is thrown as it is.
        protocol.iccPowerOff();
        // The ATR stored above is still set, so this shows that the retry is not taken for
        // ICC_MUTE.
        Exception mute = assertThrows(Exception.class, () -> protocol.xfrBlockWithRetry(select));
        assertEquals("Tarjeta muda (ICC_MUTE)", mute.getMessage());
    }
}
