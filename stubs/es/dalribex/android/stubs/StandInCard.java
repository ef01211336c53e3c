package es.dalribex.android.stubs;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a smart card (a device these machines lack). It works out every answer from its
 * own small file system: SELECT by file id, READ BINARY, GET RESPONSE (T=0); any other INS gives
 * 6D00. It speaks whole APDUs (for APDU-level readers), the T=0 procedure (61xx, 6Cxx) and T=1
 * blocks (chaining both ways up to the IFS, R-block acknowledgements, an IFS request).
 */
public final class StandInCard {

    private final byte[] atr;
    /** The protocol the card really speaks, 0 for T=0 or 1 for T=1. */
    private final int protocol;
    /** The IFSC that a T=1 card's ATR gives (TA3 of {@link #t1()}). */
    private static final int ATR_IFSC = 32;
    /** The largest INF field the card takes (T=1); announced by an IFS request when it differs
     *  from the IFSC that the ATR gives. */
    private final int ifsCapacity;
    private final Map<Integer, byte[]> files = new HashMap<>();

    private byte[] selected;
    private byte[] pendingResponse = new byte[0];
    // T=1 state.
    private int ifsd;
    private boolean ifsAnnounced;
    private int hostSeq;
    private int cardSeq;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private byte[] outgoing;
    private int outgoingOffset;
    private byte[] lastSent;

    public StandInCard(byte[] atr, int protocol, int ifsCapacity) {
        this.atr = atr.clone();
        this.protocol = protocol;
        this.ifsCapacity = ifsCapacity;
    }

    /** A T=0 card: its ATR offers T=0 only. */
    public static StandInCard t0() {
        return new StandInCard(new byte[] {0x3B, 0x02, 0x14, 0x50}, 0, 0);
    }

    /** A T=1 card: its ATR gives TA1=0x96 and IFSC 32; it takes 64 and says so by an IFS request. */
    public static StandInCard t1() {
        byte[] atr = {0x3B, (byte) 0x94, (byte) 0x96, (byte) 0x81, 0x31, 0x20, 0x45, 'D', 'L', 'R', 'X', 0};
        for (int i = 1; i < atr.length - 1; i++) atr[atr.length - 1] ^= atr[i];
        return new StandInCard(atr, 1, 64);
    }

    public StandInCard withFile(int fileId, byte[] content) {
        files.put(fileId, content.clone());
        return this;
    }

    public int protocol() { return protocol; }

    /** Cold reset: returns the ATR and starts every exchange afresh. */
    public byte[] powerOn() {
        selected = null;
        pendingResponse = new byte[0];
        ifsd = 32;
        ifsAnnounced = false;
        hostSeq = 0;
        cardSeq = 0;
        received.reset();
        outgoing = null;
        lastSent = null;
        return atr.clone();
    }

    /** A valid PPS request (PPSS FF, length from PPS0, check byte) is echoed; null otherwise. */
    public static byte[] ppsEcho(byte[] request) {
        if (request.length < 3 || (request[0] & 0xFF) != 0xFF) return null;
        int pps0 = request[1] & 0xFF;
        int expected = 3 + Integer.bitCount(pps0 & 0x70);
        int check = 0;
        for (byte b : request) check ^= b;
        return request.length == expected && check == 0 ? request.clone() : null;
    }

    // ─── APDU level ───

    /** Answers a whole command APDU (ISO/IEC 7816-4 cases 1 to 4) with data and status word. */
    public byte[] apdu(byte[] cmd) {
        if (cmd.length < 4) return sw(0x6700);
        int lc = 0;
        int le = -1;
        if (cmd.length == 5) {
            le = cmd[4] & 0xFF;
        } else if (cmd.length > 5) {
            lc = cmd[4] & 0xFF;
            if (cmd.length == 6 + lc) le = cmd[cmd.length - 1] & 0xFF;
            else if (cmd.length != 5 + lc) return sw(0x6700);
        }
        return process(cmd, Arrays.copyOfRange(cmd, Math.min(5, cmd.length), 5 + lc), le);
    }

    private byte[] process(byte[] cmd, byte[] data, int le) {
        int ins = cmd[1] & 0xFF;
        switch (ins) {
            case 0xA4: {
                byte[] file = data.length == 2 ? files.get((data[0] & 0xFF) << 8 | (data[1] & 0xFF)) : null;
                if (file == null) return sw(0x6A82);
                selected = file;
                if (le < 0) return sw(0x9000);
                // Short FCI: the file's size.
                return concat(new byte[] {0x62, 0x04, (byte) 0x80, 0x02,
                        (byte) (file.length >> 8), (byte) file.length}, sw(0x9000));
            }
            case 0xB0: {
                if (selected == null) return sw(0x6986);
                int offset = (cmd[2] & 0x7F) << 8 | (cmd[3] & 0xFF);
                if (offset > selected.length) return sw(0x6B00);
                int available = Math.min(selected.length - offset, 256);
                int wanted = le <= 0 ? 256 : le;
                if (wanted > available) return sw(0x6C00 | (available & 0xFF));
                return concat(Arrays.copyOfRange(selected, offset, offset + wanted), sw(0x9000));
            }
            default:
                return sw(0x6D00);
        }
    }

    // ─── T=0 ───

    /** Answers a T=0 TPDU (CLA INS P1 P2 P3 [data]). Response data that a command with data
     *  produces waits behind 61xx for GET RESPONSE; a wrong Le gives 6Cxx. */
    public byte[] t0(byte[] tpdu) {
        if (tpdu.length < 5) return sw(0x6700);
        int p3 = tpdu[4] & 0xFF;
        if ((tpdu[1] & 0xFF) == 0xC0) {
            if (pendingResponse.length == 0) return sw(0x6985);
            int wanted = p3 == 0 ? 256 : p3;
            if (wanted > pendingResponse.length) return sw(0x6C00 | pendingResponse.length);
            byte[] out = Arrays.copyOf(pendingResponse, wanted);
            pendingResponse = Arrays.copyOfRange(pendingResponse, wanted, pendingResponse.length);
            return concat(out, pendingResponse.length > 0 ? sw(0x6100 | Math.min(pendingResponse.length, 0xFF)) : sw(0x9000));
        }
        pendingResponse = new byte[0];
        if (tpdu.length == 5) return process(tpdu, new byte[0], p3);
        if (tpdu.length != 5 + p3) return sw(0x6700);
        // A T=0 command with data cannot return data at once: Le is taken as 256.
        byte[] rsp = process(tpdu, Arrays.copyOfRange(tpdu, 5, tpdu.length), 0);
        if (rsp.length == 2) return rsp;
        pendingResponse = Arrays.copyOf(rsp, rsp.length - 2);
        return sw(0x6100 | Math.min(pendingResponse.length, 0xFF));
    }

    // ─── T=1 ───

    /** Answers one T=1 block (NAD PCB LEN INF LRC) with the card's next block. */
    public byte[] t1(byte[] block) {
        if (block.length < 4 || block.length != (block[2] & 0xFF) + 4 || lrc(block, block.length - 1) != block[block.length - 1]) {
            return rBlock(hostSeq, 1);
        }
        int pcb = block[1] & 0xFF;
        byte[] inf = Arrays.copyOfRange(block, 3, block.length - 1);
        if ((pcb & 0x80) == 0) {
            // I-block: N(S) in bit 6, MORE in bit 5.
            if (((pcb >> 6) & 1) != hostSeq || inf.length > ifsCapacityInForce()) return rBlock(hostSeq, 2);
            hostSeq ^= 1;
            received.write(inf, 0, inf.length);
            if ((pcb & 0x20) != 0) return rBlock(hostSeq, 0);
            byte[] rsp = apdu(received.toByteArray());
            received.reset();
            outgoing = rsp;
            outgoingOffset = 0;
            if (!ifsAnnounced && ifsCapacity != ATR_IFSC) {
                ifsAnnounced = true;
                return sBlock(0xC1, ifsCapacity);
            }
            return nextIBlock();
        }
        if ((pcb & 0xC0) == 0x80) {
            // R-block: N(R) names the block the host expects, the next one or the last one again.
            if (lastSent == null) return rBlock(hostSeq, 2);
            if (((pcb >> 4) & 1) != cardSeq) return lastSent.clone();
            return outgoing != null ? nextIBlock() : rBlock(hostSeq, 2);
        }
        if (pcb == 0xE1 && inf.length == 1 && outgoing != null && outgoingOffset == 0) {
            // IFS response to our request: now the pending answer.
            return nextIBlock();
        }
        if (pcb == 0xC1 && inf.length == 1) {
            ifsd = inf[0] & 0xFF;
            return sBlock(0xE1, ifsd);
        }
        return rBlock(hostSeq, 2);
    }

    private int ifsCapacityInForce() {
        return ifsAnnounced ? ifsCapacity : ATR_IFSC;
    }

    private byte[] nextIBlock() {
        int len = Math.min(ifsd, outgoing.length - outgoingOffset);
        boolean more = outgoingOffset + len < outgoing.length;
        byte[] block = new byte[len + 4];
        block[1] = (byte) (cardSeq << 6 | (more ? 0x20 : 0));
        block[2] = (byte) len;
        System.arraycopy(outgoing, outgoingOffset, block, 3, len);
        block[len + 3] = lrc(block, len + 3);
        cardSeq ^= 1;
        outgoingOffset += len;
        if (!more) outgoing = null;
        lastSent = block;
        return block;
    }

    private static byte[] rBlock(int nr, int error) {
        byte[] block = {0, (byte) (0x80 | nr << 4 | error), 0, 0};
        block[3] = lrc(block, 3);
        return block;
    }

    private static byte[] sBlock(int pcb, int value) {
        byte[] block = {0, (byte) pcb, 1, (byte) value, 0};
        block[4] = lrc(block, 4);
        return block;
    }

    private static byte lrc(byte[] data, int len) {
        byte x = 0;
        for (int i = 0; i < len; i++) x ^= data[i];
        return x;
    }

    private static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
