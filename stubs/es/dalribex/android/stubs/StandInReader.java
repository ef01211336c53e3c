package es.dalribex.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for a USB CCID smart-card reader (a device these machines lack), plugged in behind
 * UsbManager and UsbDeviceConnection by the shadows in this folder. One interface of class 0x0B
 * (bulk OUT, bulk IN of 64 bytes, interrupt IN) and a CCID class descriptor. It rebuilds each
 * message from its dwLength and answers it, echoing bSeq: IccPowerOn, IccPowerOff, GetSlotStatus,
 * XfrBlock, SetParameters (with bmTCCKST0 of 0x00 or 0x02 and bmTCCKST1 of 0x10 to 0x13, as CCID
 * fixes them), GetParameters and ResetParameters. At the APDU level it passes APDUs
 * whole to the card; at the TPDU level it passes T=1 blocks or T=0 TPDUs, as the protocol in
 * force says. A protocol in force that the card does not speak fails XfrBlock (bError 0).
 */
public final class StandInReader {

    public static final int FEATURES_SHORT_APDU = 0x000200BA;
    public static final int FEATURES_TPDU = 0x00010030;
    public static final int MAX_MESSAGE = 271;
    public static final int DEFAULT_CLOCK_KHZ = 4000;
    public static final int DATA_RATE = 10752;

    private static final Map<String, StandInReader> PLUGGED = new ConcurrentHashMap<>();

    public final UsbDevice device;
    private final int dwFeatures;
    private final StandInCard card;

    private boolean powered;
    private int protocolInForce;
    private byte[] params;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private final Deque<byte[]> replies = new ArrayDeque<>();
    private int replyOffset;
    private final List<byte[]> xfrPayloads = new ArrayList<>();
    private boolean claimed;
    private int openConnections;

    private StandInReader(UsbDevice device, int dwFeatures, StandInCard card) {
        this.device = device;
        this.dwFeatures = dwFeatures;
        this.card = card;
    }

    /**
     * Plugs a reader in at /dev/bus/usb/001/NNN (device id 1000 + NNN) with the given card, or
     * none (null), and the app's permission for it or not.
     */
    public static StandInReader plugIn(int address, int vendorId, int productId, String product,
                                       int dwFeatures, StandInCard card, boolean permitted) {
        UsbEndpoint bulkOut = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint bulkIn = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint interruptIn = new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 24);
        UsbInterface iface = new UsbInterface(0, 0, "CCID", UsbConstants.USB_CLASS_CSCID, 0, 0);
        iface.setEndpoints(new Parcelable[] {bulkOut, bulkIn, interruptIn});
        UsbConfiguration config = new UsbConfiguration(1, "CCID", 0x80, 50);
        config.setInterfaces(new Parcelable[] {iface});
        IUsbSerialReader serial = (IUsbSerialReader) Proxy.newProxyInstance(
                IUsbSerialReader.class.getClassLoader(), new Class<?>[] {IUsbSerialReader.class},
                (proxy, method, args) -> null);
        String name = String.format("/dev/bus/usb/001/%03d", address);
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Stand-in",
                product, "1.00", new UsbConfiguration[] {config}, null, false, false, false, false,
                false).build(serial);
        StandInReader reader = new StandInReader(device, dwFeatures, card);
        PLUGGED.put(name, reader);
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device, permitted);
        return reader;
    }

    static StandInReader of(UsbDevice device) {
        return PLUGGED.get(device.getDeviceName());
    }

    /** True while the app holds the CCID interface. */
    public synchronized boolean isClaimed() { return claimed; }

    /** True while the card is powered. */
    public synchronized boolean isPowered() { return powered; }

    /** True while the app holds an open connection to the reader. */
    public synchronized boolean isOpen() { return openConnections > 0; }

    /** The protocol data in force (abProtocolDataStructure). */
    public synchronized byte[] parameters() { return params.clone(); }

    /** The payload of every XfrBlock received, in order. */
    public synchronized List<byte[]> xfrPayloads() { return new ArrayList<>(xfrPayloads); }

    synchronized void claim(boolean on) { claimed = on; }

    synchronized void connectionOpened() { openConnections++; }

    synchronized void connectionClosed() { openConnections--; }

    /** Device, configuration, interface, CCID class and endpoint descriptors. */
    byte[] rawDescriptors() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int vid = device.getVendorId(), pid = device.getProductId();
        write(out, 18, 0x01, 0x00, 0x02, 0, 0, 0, 64, vid, vid >> 8, pid, pid >> 8, 0x00, 0x01, 1, 2, 3, 1);
        int total = 9 + 9 + 54 + 3 * 7;
        write(out, 9, 0x02, total, total >> 8, 1, 1, 0, 0x80, 50);
        write(out, 9, 0x04, 0, 0, 3, UsbConstants.USB_CLASS_CSCID, 0, 0, 0);
        byte[] ccid = new byte[54];
        ccid[0] = 54;
        ccid[1] = 0x21;
        ccid[2] = 0x10;
        ccid[3] = 0x01;
        ccid[5] = 0x07;
        le32(ccid, 6, 0x03);
        le32(ccid, 10, DEFAULT_CLOCK_KHZ);
        le32(ccid, 14, DEFAULT_CLOCK_KHZ);
        le32(ccid, 19, DATA_RATE);
        le32(ccid, 23, DATA_RATE * 32);
        le32(ccid, 28, 254);
        le32(ccid, 40, dwFeatures);
        le32(ccid, 44, MAX_MESSAGE);
        ccid[48] = (byte) 0xFF;
        ccid[49] = (byte) 0xFF;
        ccid[53] = 1;
        out.write(ccid, 0, ccid.length);
        write(out, 7, 0x05, 0x01, 0x02, 64, 0, 0);
        write(out, 7, 0x05, 0x82, 0x02, 64, 0, 0);
        write(out, 7, 0x05, 0x83, 0x03, 8, 0, 24);
        return out.toByteArray();
    }

    /** Bulk OUT: takes one piece of a message; a whole message is answered at once. */
    synchronized int write(byte[] buf, int off, int len) {
        incoming.write(buf, off, len);
        byte[] pending = incoming.toByteArray();
        while (pending.length >= 10 && pending.length >= 10 + le32(pending, 1)) {
            int end = 10 + le32(pending, 1);
            handle(Arrays.copyOf(pending, end));
            pending = Arrays.copyOfRange(pending, end, pending.length);
        }
        incoming.reset();
        incoming.write(pending, 0, pending.length);
        return len;
    }

    /** Bulk IN: the next reply, or what is left of it; -1 when nothing is waiting. */
    synchronized int read(byte[] buf, int off, int len) {
        byte[] reply = replies.peek();
        if (reply == null) return -1;
        int n = Math.min(len, reply.length - replyOffset);
        System.arraycopy(reply, replyOffset, buf, off, n);
        replyOffset += n;
        if (replyOffset == reply.length) {
            replies.poll();
            replyOffset = 0;
        }
        return n;
    }

    private void handle(byte[] msg) {
        byte seq = msg[6];
        byte[] data = Arrays.copyOfRange(msg, 10, msg.length);
        if (msg[5] != 0) {
            // One slot: bError names the offset of bSlot.
            int answer = msg[0] == 0x62 || msg[0] == 0x6F ? 0x80 : (msg[0] == 0x61 || msg[0] == 0x6C || msg[0] == 0x6D ? 0x82 : 0x81);
            reply(answer, seq, 0x40, 5, 0, null);
            return;
        }
        switch (msg[0]) {
            case 0x62: // IccPowerOn
                if (card == null) {
                    reply(0x80, seq, 0x40, 0xFE, 0, null);
                    return;
                }
                powered = true;
                resetParameters();
                reply(0x80, seq, 0, 0, 0, card.powerOn());
                return;
            case 0x63: // IccPowerOff
                powered = false;
                reply(0x81, seq, 0, 0, 0, null);
                return;
            case 0x65: // GetSlotStatus
                reply(0x81, seq, 0, 0, 0, null);
                return;
            case 0x6F: // XfrBlock
                xfrPayloads.add(data);
                xfrBlock(seq, data);
                return;
            case 0x61: { // SetParameters
                int protocol = msg[7];
                if (card == null) {
                    reply(0x82, seq, 0x40, 0xFE, 0, null);
                } else if ((protocol == 0 && data.length == 5 && (data[1] & 0xFD) == 0)
                        || (protocol == 1 && data.length == 7 && (data[1] & 0xFC) == 0x10)) {
                    protocolInForce = protocol;
                    params = data;
                    reply(0x82, seq, 0, 0, protocolInForce, params);
                } else {
                    // bError names the offset of the refused field: bmTCCKST0/1 or bProtocolNum.
                    reply(0x82, seq, 0x40, protocol == 0 || protocol == 1 ? 11 : 7, protocolInForce, params);
                }
                return;
            }
            case 0x6C: // GetParameters
                reply(0x82, seq, 0, 0, protocolInForce, params);
                return;
            case 0x6D: // ResetParameters
                resetParameters();
                reply(0x82, seq, 0, 0, protocolInForce, params);
                return;
            default: // Command not supported.
                reply(0x81, seq, 0x40, 0, 0, null);
        }
    }

    private void resetParameters() {
        protocolInForce = card != null ? card.protocol() : 0;
        params = protocolInForce == 1
                ? new byte[] {0x11, 0x10, 0, 0x4D, 0, 0x20, 0}
                : new byte[] {0x11, 0, 0, 0x0A, 0};
    }

    private void xfrBlock(byte seq, byte[] data) {
        if (card == null || !powered) {
            reply(0x80, seq, 0x40, 0xFE, 0, null);
            return;
        }
        byte[] pps = StandInCard.ppsEcho(data);
        if (pps != null) {
            reply(0x80, seq, 0, 0, 0, pps);
        } else if (protocolInForce != card.protocol()) {
            reply(0x80, seq, 0x40, 0x00, 0, null);
        } else if ((dwFeatures & 0x00070000) != 0x00010000) {
            reply(0x80, seq, 0, 0, 0, card.apdu(data));
        } else {
            reply(0x80, seq, 0, 0, 0, protocolInForce == 1 ? card.t1(data) : card.t0(data));
        }
    }

    /** bStatus gets the ICC status: 0 active, 1 present and inactive, 2 absent. */
    private void reply(int type, byte seq, int commandStatus, int error, int last, byte[] data) {
        int iccStatus = card == null ? 2 : (powered ? 0 : 1);
        byte[] out = new byte[10 + (data == null ? 0 : data.length)];
        out[0] = (byte) type;
        le32(out, 1, out.length - 10);
        out[6] = seq;
        out[7] = (byte) (commandStatus | iccStatus);
        out[8] = (byte) error;
        out[9] = (byte) last;
        if (data != null) System.arraycopy(data, 0, out, 10, data.length);
        replies.add(out);
    }

    private static void write(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes) out.write(b);
    }

    private static void le32(byte[] dst, int off, int v) {
        for (int i = 0; i < 4; i++) dst[off + i] = (byte) (v >> (8 * i));
    }

    private static int le32(byte[] src, int off) {
        return (src[off] & 0xFF) | (src[off + 1] & 0xFF) << 8 | (src[off + 2] & 0xFF) << 16 | (src[off + 3] & 0xFF) << 24;
    }
}
