package es.dalribex.android;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

/**
 * Implementación del protocolo CCID sobre bulk-USB: IccPowerOn / IccPowerOff /
 * XfrBlock / GetSlotStatus / GetParameters / SetParameters / ResetParameters.
 *
 * Estructura CCID (10 bytes de cabecera):
 *   [0]      bMessageType
 *   [1..4]   dwLength (LE)
 *   [5]      bSlot
 *   [6]      bSeq
 *   [7]      bStatus (salida) / bParam1 (entrada)
 *   [8]      bError  (salida) / bPRFU   (entrada)
 *   [9]      bChainParameter (salida) / bPRFU (entrada)
 */
public class CcidProtocol implements CcidBackend {

    private static final String TAG = "CcidProtocol";

    // Tipos de mensaje Host -> lector
    public static final byte PC_TO_RDR_ICC_POWER_ON        = 0x62;
    public static final byte PC_TO_RDR_ICC_POWER_OFF       = 0x63;
    public static final byte PC_TO_RDR_GET_SLOT_STATUS     = 0x65;
    public static final byte PC_TO_RDR_XFR_BLOCK           = 0x6F;
    public static final byte PC_TO_RDR_SET_PARAMETERS      = 0x61;

    @Override public byte[] powerOn() throws Exception { return iccPowerOn(); }
    @Override public void powerOff() throws Exception { iccPowerOff(); }
    /**
     * transmit goes through the generic-error recovery, and powerOn goes through the voltage
     * fallback.
     */
    @Override public byte[] transmit(byte[] cmd) throws Exception { return xfrBlockWithRetry(cmd); }
    @Override public String backendName() { return "Java (CcidProtocol)"; }
    public static final byte PC_TO_RDR_GET_PARAMETERS      = 0x6C;
    public static final byte PC_TO_RDR_RESET_PARAMETERS    = 0x6D;

    // Tipos de mensaje lector -> Host
    public static final byte RDR_TO_PC_DATA_BLOCK          = (byte) 0x80;
    public static final byte RDR_TO_PC_SLOT_STATUS         = (byte) 0x81;
    public static final byte RDR_TO_PC_PARAMETERS          = (byte) 0x82;
    public static final byte RDR_TO_PC_ESCAPE              = (byte) 0x83;

    // Posiciones en el buffer de entrada
    public static final int ERROR_OFFSET  = 8;
    public static final int STATUS_OFFSET = 7;

    // Máscaras de bits de bStatus
    public static final int CCID_ICC_STATUS_MASK     = 0x03; // bits 0-1
    public static final int CCID_COMMAND_STATUS_MASK = 0xC0; // bits 6-7
    public static final int CCID_COMMAND_FAILED      = 0x40;
    public static final int CCID_COMMAND_OK          = 0x00;
    public static final int CCID_TIME_EXTENSION      = 0x80;

    // dwFeatures: nivel de intercambio del lector
    public static final int CCID_CLASS_TPDU         = 0x00010000;
    public static final int CCID_CLASS_SHORT_APDU   = 0x00020000;
    public static final int CCID_CLASS_EXTENDED_APDU= 0x00040000;
    public static final int CCID_CLASS_EXCHANGE_MASK= CCID_CLASS_TPDU | CCID_CLASS_SHORT_APDU | CCID_CLASS_EXTENDED_APDU;
    public static final int CCID_CLASS_CHARACTER    = 0x00000000; // ninguno de los tres bits → carácter por carácter

    public static final int DEFAULT_MAX_CCID_MSG_LEN = 271; // 261 + 10
    public static final int DEFAULT_READ_TIMEOUT_MS  = 3000;
    public static final int CCID_HEADER_LEN          = 10;

    // Último frame hex visto por la capa CCID (para diagnóstico)
    public static String lastCcidFrameHex = "";

    private final UsbDeviceConnection conn;
    private final UsbEndpoint bulkOut;
    private final UsbEndpoint bulkIn;
    private int readTimeoutMs;

    private int dwMaxCCIDMessageLength = DEFAULT_MAX_CCID_MSG_LEN;
    private int dwFeatures = CCID_CLASS_SHORT_APDU;
    private byte seq = 0;

    // Modo TPDU: el APDU se envuelve aquí como TPDU (ISO 7816-3).
    private boolean forceTpdu = false;
    private int cardProtocol = 0; // 0=T=0, 1=T=1 — debe setearse antes de xfrBlock

    // ── T=1 state (ISO/IEC 7816-3 block chaining) ─────────────────────────
    // N(S) alternante host->card; se conserva entre bloques.
    private int t1HostSeq = 0;
    // N(R) enviado en los R-blocks de acuse durante el encadenado de la tarjeta.
    private int t1CardSeq = 0;
    // IFSC de la tarjeta (por defecto 32). Se actualiza si la tarjeta pide
    // otro IFS vía S-block.
    private int t1Ifsc = 32;
    // Hex del último frame T=1 recibido (diagnóstico).
    private String lastT1FrameHex = "";

    /**
     * Backend USB hacia el lector. Un timeout <= 0 usa el valor por defecto.
     */
    public CcidProtocol(UsbDeviceConnection conn, UsbEndpoint bulkOut, UsbEndpoint bulkIn,
                                             int readTimeoutMs) {
        this.conn = conn;
        this.bulkOut = bulkOut;
        this.bulkIn = bulkIn;
        // A timeout of zero or less falls back to 3000 ms.
        this.readTimeoutMs = readTimeoutMs > 0 ? readTimeoutMs : DEFAULT_READ_TIMEOUT_MS;
    }

    /** Permite ajustar el límite de mensaje una vez leído el CCID descriptor. */
    public void setMaxMessageLength(int len) {
        // Sólo se aceptan valores mayores que el límite por defecto de 271 bytes.
        if (len > DEFAULT_MAX_CCID_MSG_LEN) {
            this.dwMaxCCIDMessageLength = len;
        }
    }

    /** Permite ajustar las features (dwFeatures) del CCID descriptor. */
    public void setDwFeatures(int features) {
        this.dwFeatures = features;
    }

    /**
     * Descarta los bytes pendientes en el endpoint bulk-IN (hasta 10 lecturas).
     * Tras un SetParameters puede quedar una respuesta stale del nivel anterior
     * que desplaza la secuencia de respuestas del siguiente comando.
     */
    public void drainBulkIn() {
        // Each read takes at most one packet and waits up to 50 ms. The drain stops at the first
        // empty or failed read, or after 10 reads.
        byte[] tmp = new byte[bulkIn.getMaxPacketSize()];
        for (int i = 0; i < 10; i++) {
            int n = conn.bulkTransfer(bulkIn, tmp, tmp.length, 50);
            if (n <= 0) break;
            Log.d(TAG, "drainBulkIn: descartando " + n + " bytes huérfanos");
        }
    }

    // ──────────────────── IccPowerOn ────────────────────
    /**
     * Enciende la tarjeta con fallback de voltaje. Prueba en orden
     * AUTO (bPowerSelect=0x00), 5V (0x01), 3V (0x02) y 1.8V (0x03) y devuelve
     * el primer ATR válido, con un delay de 50ms entre intentos. Si todos
     * fallan, lanza la última excepción.
     */
    public byte[] iccPowerOn() throws Exception {
        // The voltages are tried in this fixed order, and each attempt uses a fresh bSeq. Both a
        // failed bStatus and an exception (timeout, short frame) move on to the next voltage after
        // a 50 ms pause.
        int[] voltajeOrder = { 0, 1, 2, 3 };
        Exception lastEx = null;
        for (int vSel : voltajeOrder) {
            try {
                byte[] cmd = new byte[CCID_HEADER_LEN];
                cmd[0] = PC_TO_RDR_ICC_POWER_ON;
                cmd[5] = 0;
                cmd[6] = nextSeq();
                cmd[7] = (byte) vSel;
                cmd[8] = 0;
                cmd[9] = 0;
                writePort(cmd);
                Response r = readPort(cmd[6]);
                // Chequeo bStatus del CCID: si command failed, probar siguiente voltaje.
                if ((r.status & CCID_COMMAND_STATUS_MASK) == CCID_COMMAND_FAILED) {
                    Log.w(TAG, "IccPowerOn voltage=" + voltageLabel(vSel) + " falló (bStatus=" + hex(r.status) + " bError=" + hex(r.error) + "), probando siguiente");
                    lastEx = new Exception(formatError("IccPowerOn voltage=" + voltageLabel(vSel),
                                                       r.status, r.error));
                    // delay antes del siguiente intento
                    try { Thread.sleep(50); } catch (InterruptedException ignored) {}
                    continue;
                }
                if (vSel != 0) {
                    Log.i(TAG, "IccPowerOn OK tras fallback a voltage=" + voltageLabel(vSel));
                }
                // Any message type is accepted here; the payload is returned as the ATR.
                return r.data;
            } catch (Exception e) {
                lastEx = e;
                Log.w(TAG, "IccPowerOn voltage=" + voltageLabel(vSel) + " excepción: " + e.getMessage());
                try { Thread.sleep(50); } catch (InterruptedException ignored) {}
            }
        }
        // lastEx is set on every failed attempt. The fallback message applies only if no voltage
        // was tried.
        throw lastEx != null
              ? lastEx
              : new Exception("IccPowerOn falló en todos los voltajes");
    }

    private static String voltageLabel(int v) {
        switch (v) {
            case 0: return "AUTO";
            case 1: return "5V";
            case 2: return "3V";
            case 3: return "1.8V";
            default: return "?";
        }
    }

    // ──────────────────── IccPowerOff (bMessageType=0x63) ────────────────────
    public void iccPowerOff() throws Exception {
        byte[] cmd = new byte[CCID_HEADER_LEN];
        cmd[0] = PC_TO_RDR_ICC_POWER_OFF;
        cmd[5] = 0;
        cmd[6] = nextSeq();
        writePort(cmd);
        // Only the bSeq is matched; the power-off status is not examined.
        readPort(cmd[6]);
    }

    // ──────────────────── GetSlotStatus (bMessageType=0x65) ────────────────────
    public byte getSlotStatus() throws Exception {
        byte[] cmd = new byte[CCID_HEADER_LEN];
        cmd[0] = PC_TO_RDR_GET_SLOT_STATUS;
        cmd[5] = 0;
        cmd[6] = nextSeq();
        writePort(cmd);
        // The full bStatus is returned, with both the ICC and the command bits.
        return readPort(cmd[6]).status;
    }

    // ──────────────────── Negociación de protocolo ATR + PPS ────────────────────

    /**
     * Resultado del parseo del ATR (ISO/IEC 7816-3).
     *   - `ta1`: FiDi del primer grupo de interfaz.
     *   - `tc1`: guard time del primer grupo.
     *   - `ifsc` / `bwi_cwi` / `t1UsesCrc`: TA/TB/TC del grupo que sigue a un TD con T=1.
     *   - `directConvention`: TS=0x3B (directa).
     */
    public static class AtrInfo {
        public int preferredProtocol = 0;     // protocolo del último TD que no es T=15 (0=T=0, 1=T=1)
        /**
         * parseAtr only ever sets this to true, so it is still true for an ATR that lists only
         * T=1.
         */
        public boolean indicatesT0 = true;    // ¿la tarjeta abrió interfaz T=0?
        public boolean indicatesT1 = false;   // ¿la tarjeta abrió interfaz T=1?
        public int ta1 = 0x11;                // FiDi default
        public int tc1 = 0x00;                // guard time
        public int ifsc = 32;                 // T=1 IFSC (info field size card)
        public int bwi_cwi = 0x4D;            // BWI/CWI por defecto
        public boolean directConvention = true; // TS = 0x3B (no inversa)
        public boolean t1UsesCrc = false;     // bit0 del TC del grupo T=1: CRC en lugar de LRC
    }

    /**
     * Parsea el ATR (ISO/IEC 7816-3). Devuelve la info usada para
     * SetParameters + PPS: TA1 (FiDi), TC1, IFSC, BWI/CWI, TS (direct/inverse).
     */
    public static AtrInfo parseAtr(byte[] atr) {
        AtrInfo info = new AtrInfo();
        if (atr == null || atr.length < 2) return info;

        // Header: TS=0x3B direct, 0x3F inverse.
        int ts = atr[0] & 0xFF;
        info.directConvention = (ts == 0x3B);

        int t0 = atr[1] & 0xFF;
        int fib = (t0 >> 4) & 0x0F;
        int ia  = 2;

        // Recorrer TA/TB/TC/TD por interfaz.
        int bi  = 1; // número de la interfaz que estamos leyendo (1 → TA1/TB1/TC1/TD1)
        int lastProto = 0;
        // Each group is read only while bytes remain, so a truncated ATR leaves the rest of the
        // fields at their defaults. Historical bytes and TCK are never read.
        while (fib != 0 && ia < atr.length) {
            int ta = -1, tc = -1, td = -1;
            if ((fib & 0x01) != 0 && ia < atr.length) { ta = atr[ia++] & 0xFF; }
            // TB is not stored, but its byte is still consumed so that TC and TD stay aligned.
            if ((fib & 0x02) != 0 && ia < atr.length) { ia++; } // TB no se usa aquí
            if ((fib & 0x04) != 0 && ia < atr.length) { tc = atr[ia++] & 0xFF; }
            if ((fib & 0x08) != 0 && ia < atr.length) { td = atr[ia++] & 0xFF; }
            if (bi == 1) {
                if (ta >= 0) info.ta1 = ta;
                if (tc >= 0) info.tc1 = tc;
            }
            // Protocolo indicado en el nibble bajo de TDi; T=15 no es un protocolo (parámetros
            // globales) y no cuenta.
            if (td >= 0) {
                if ((td & 0x0F) != 15) lastProto = td & 0x0F;
                if (lastProto == 0) info.indicatesT0 = true;
                if (lastProto == 1) info.indicatesT1 = true;
            }
            // The high nibble of TD says which bytes the next group holds. A group without TD ends
            // the walk. For example, T0=0x9F reads TA1 and TD1. TD1=0x81 names T=1 and leaves only
            // TD2 in group 2; TD2=0x31 names T=1 and opens TA3 and TB3.
            fib = (td >= 0) ? ((td >> 4) & 0x0F) : 0;
            bi++;
        }
        // The protocol is taken from the last TD that names one, not the lowest one. With no TD it
        // stays 0.
        info.preferredProtocol = lastProto;
        if (lastProto == 0) info.preferredProtocol = 0;

        // Segunda pasada: parámetros específicos de T=1 (grupo que sigue a un TD con T=1).
        int fiOnly = (t0 >> 4) & 0x0F;
        ia = 2;
        int currentInterfaceProtocol = 0;
        while (fiOnly != 0 && ia < atr.length) {
            int ta = -1, tb = -1, tc = -1, td = -1;
            if ((fiOnly & 0x01) != 0 && ia < atr.length) { ta = atr[ia++] & 0xFF; }
            if ((fiOnly & 0x02) != 0 && ia < atr.length) { tb = atr[ia++] & 0xFF; }
            if ((fiOnly & 0x04) != 0 && ia < atr.length) { tc = atr[ia++] & 0xFF; }
            if ((fiOnly & 0x08) != 0 && ia < atr.length) { td = atr[ia++] & 0xFF; }
            // A group's TA, TB and TC count as T=1 parameters only when the TD before it named
            // T=1. Group 1 never qualifies. In the T0=0x9F example above, TA3 becomes ifsc and TB3
            // becomes bwi_cwi.
            if (currentInterfaceProtocol == 1) {
                if (ta >= 0) info.ifsc = ta;
                if (tb >= 0) info.bwi_cwi = tb;
                // Bit 0 of this TC selects CRC, which also sets bit 0 of bmTCCKST1.
                if (tc >= 0) info.t1UsesCrc = (tc & 0x01) != 0;
            }
            currentInterfaceProtocol = (td >= 0) ? (td & 0x0F) : 0;
            fiOnly = (td >= 0) ? ((td >> 4) & 0x0F) : 0;
        }

        return info;
    }

    /**
     * Negocia el protocolo con la tarjeta a partir del ATR:
     *   1. SetParameters MIN (TA1=0x11); si falla, ResetParameters y un reintento.
     *   2. SetParameters MAX (TA1 real del ATR), si difiere de 0x11.
     *   3. PPS Request vía XfrBlock ("FF <PPS0> <PPS1> <PCK>") con TA1 MIN y,
     *      si difiere, con TA1 MAX. PPS0 = 0x10 | T.
     *
     * Devuelve el protocolo elegido (preferredProtocol del ATR).
     */
    @Override
    public int setParametersFromAtr(byte[] atr) throws Exception {
        AtrInfo info = parseAtr(atr);
        int protocol = info.preferredProtocol;
        int ta1 = info.ta1 & 0xFF;
        // Only the low nibble of the protocol is kept; bit 4 flags that PPS1 follows. T=1 gives
        // 0x11 and T=0 gives 0x10.
        int pps0 = (protocol & 0x0F) | 0x10; // 0x11 = T=1, 0x10 = T=0 con PPS1

        // 1. SetParameters MIN: TA1=0x11 (default, sin velocidad alta)
        byte[] paramsMin = buildParamsForProtocolTa1(protocol, 0x11, info);
        try {
            Log.i(TAG, "[DCR-flow] SetParameters T=" + protocol + " MIN (TA1=0x11): " + bytesToHex(paramsMin));
            // MIN is set before MAX, so if MAX is refused the reader stays on the TA1=0x11 profile
            // that was already accepted.
            setParametersRaw(protocol, paramsMin);
        } catch (Exception e) {
            Log.w(TAG, "[DCR-flow] SetParameters MIN falló: " + e.getMessage());
            // Volver al perfil por defecto y reintentar una vez; un fallo aquí no es fatal.
            try {
                // A single reset and retry is made. Its failure is only logged, so negotiation
                // still goes on to the MAX step and the PPS.
                resetParameters();
                setParametersRaw(protocol, paramsMin);
            } catch (Exception e2) {
                Log.w(TAG, "[DCR-flow] reintento MIN falló: " + e2.getMessage());
            }
        }

        // 2. SetParameters MAX: TA1 real
        if (ta1 != 0x11) {
            byte[] paramsMax = buildParamsForProtocolTa1(protocol, ta1, info);
            try {
                Log.i(TAG, "[DCR-flow] SetParameters T=" + protocol + " MAX (TA1=0x" + Integer.toHexString(ta1) + "): " + bytesToHex(paramsMax));
                setParametersRaw(protocol, paramsMax);
            } catch (Exception e) {
                Log.w(TAG, "[DCR-flow] SetParameters MAX falló — sigo en MIN: " + e.getMessage());
            }
        }

        // 3. PPS Request vía XfrBlock (errores no fatales)
        sendPpsViaXfrBlock(pps0, 0x11, "MIN");
        // PPS MAX, like SetParameters MAX, is sent only when the ATR's TA1 differs from 0x11.
        if (ta1 != 0x11) sendPpsViaXfrBlock(pps0, ta1, "MAX");
        return protocol;
    }

    /**
     * Construye los bytes de parámetros para un protocolo + TA1 específico.
     * Igual que buildParamsForProtocol, pero con el TA1 indicado (MIN/MAX).
     */
    private byte[] buildParamsForProtocolTa1(int protocol, int ta1, AtrInfo info) {
        if (protocol == 1) {
            // This value goes into byte 1 (bmTCCKST1), not byte 0. Bits 7-2 are fixed at 000100, bit
            // 0 means CRC and bit 1 means inverse convention, so CRC with inverse convention gives
            // 0x13.
            int bmTCCKST1 = 0x10 | (info.t1UsesCrc ? 1 : 0) | (info.directConvention ? 0 : 2); // bit0 CRC, bit1 convención inversa
            return new byte[] {
                (byte) (ta1 & 0xFF),   // bmFindexDindex
                (byte) bmTCCKST1,      // bmTCCKST1
                (byte) info.tc1,       // bGuardTimeT1
                (byte) info.bwi_cwi,   // bWaitingIntegersT1
                0x00,                  // bClockStop
                (byte) info.ifsc,      // bIFSC
                0x00                   // bNadValue
            };
        } else {
            // Direct convention gives 0 and inverse gives 2. bWaitingIntegerT0 is always sent as
            // 10.
            int bmProtocolTypes = info.directConvention ? 0 : 2; // convención inversa -> bit1
            return new byte[] {
                (byte) (ta1 & 0xFF),   // bmFindexDindex
                (byte) bmProtocolTypes,// bmTCCKST0
                (byte) info.tc1,       // bGuardTimeT0
                0x0A,                  // bWaitingIntegerT0 = 10
                0x00                   // bClockStop
            };
        }
    }

    /**
     * Envía un PPS Request vía XfrBlock: FF <PPS0> <PPS1> <PCK>, con
     * PCK = FF ^ PPS0 ^ PPS1.
     *
     * No lanza excepción si el PPS falla: se loguea y se sigue.
     */
    private void sendPpsViaXfrBlock(int pps0, int ta1, String label) {
        try {
            byte[] ppsReq = new byte[4];
            ppsReq[0] = (byte) 0xFF;
            ppsReq[1] = (byte) (pps0 & 0xFF);
            ppsReq[2] = (byte) (ta1 & 0xFF);
            // The check byte makes the XOR of all four bytes zero. For example, PPS0=0x11 and
            // PPS1=0x18 give 0xFF^0x11^0x18 = 0xF6, so the frame is FF 11 18 F6.
            ppsReq[3] = (byte) ((ppsReq[1] ^ ppsReq[2]) ^ 0xFF);
            Log.i(TAG, "[DCR-flow] PPS " + label + " (PPS0=0x" + Integer.toHexString(pps0) + ", TA1=0x" + Integer.toHexString(ta1) + "): " + bytesToHex(ppsReq));
            byte[] resp = xfrBlock(ppsReq);
            if (resp != null && resp.length > 0) {
                Log.i(TAG, "[DCR-flow] PPS " + label + " respuesta: " + bytesToHex(resp));
            }
        } catch (Exception e) {
            Log.w(TAG, "[DCR-flow] PPS " + label + " falló (continuamos): " + e.getMessage());
        }
    }

    /**
     * Construye el payload de SetParameters adaptado al protocolo, con el TA1 del ATR.
     *
     * T=0: 5 bytes:
     *   [0] bmFindexDindex  (TA1 del ATR)
     *   [1] bmTCCKST0       (bit1=1 si convención inversa)
     *   [2] bGuardTimeT0    (TC1 del ATR)
     *   [3] bWaitingIntegerT0 (0x0A)
     *   [4] bClockStop      (0)
     *
     * T=1: 7 bytes:
     *   [0] bmFindexDindex  (TA1 del ATR)
     *   [1] bmTCCKST1       (0x10 | bit0=1 CRC; bit1=1 convención inversa)
     *   [2] bGuardTimeT1    (TC1 del ATR)
     *   [3] bWaitingIntegersT1 (BWI/CWI del ATR)
     *   [4] bClockStop      (0)
     *   [5] bIFSC           (IFSC del ATR)
     *   [6] bNadValue       (0)
     */
    private byte[] buildParamsForProtocol(int protocol, AtrInfo info) {
        if (protocol == 1) {
            int bmTCCKST1 = 0x10 | (info.t1UsesCrc ? 1 : 0) | (info.directConvention ? 0 : 2);
            return new byte[] {
                (byte) info.ta1,
                (byte) bmTCCKST1,
                (byte) info.tc1,
                (byte) info.bwi_cwi,
                0x00,
                (byte) info.ifsc,
                0x00
            };
        }
        int bmTCCKST0 = info.directConvention ? 0 : 2;
        return new byte[] { (byte) info.ta1, (byte) bmTCCKST0, (byte) info.tc1, 0x0A, 0x00 };
    }

    /**
     * GetParameters (cmd 0x6C): devuelve params + protocolo vigente.
     * La respuesta llega como RDR_to_PC_Parameters (0x82).
     */
    public ReaderParams getParameters() throws Exception {
        byte[] cmd = new byte[CCID_HEADER_LEN];
        cmd[0] = PC_TO_RDR_GET_PARAMETERS;
        cmd[5] = 0;
        cmd[6] = nextSeq();
        writePort(cmd);
        Response r = readPort(cmd[6], RDR_TO_PC_PARAMETERS);
        if ((r.status & CCID_COMMAND_STATUS_MASK) == CCID_COMMAND_FAILED) {
            throw new Exception(formatError("GetParameters", r.status, r.error));
        }
        ReaderParams out = new ReaderParams();
        out.params = r.data != null ? r.data : new byte[0];
        // The protocol is inferred from the payload size alone: 7 or more bytes count as the T=1
        // layout, fewer as T=0.
        out.protocol = out.params.length >= 7 ? 1 : 0;
        return out;
    }

    /**
     * ResetParameters (cmd 0x6D): devuelve los parámetros del lector a su
     * perfil por defecto.
     */
    public void resetParameters() throws Exception {
        byte[] cmd = new byte[CCID_HEADER_LEN];
        cmd[0] = PC_TO_RDR_RESET_PARAMETERS;
        cmd[5] = 0;
        cmd[6] = nextSeq();
        writePort(cmd);
        Response r = readPort(cmd[6], RDR_TO_PC_PARAMETERS);
        if ((r.status & CCID_COMMAND_STATUS_MASK) == CCID_COMMAND_FAILED) {
            throw new Exception(formatError("ResetParameters", r.status, r.error));
        }
    }

    /** Resultado de GetParameters. protocol=0/1 según tamaño del payload. */
    public static class ReaderParams {
        public int protocol;     // 0 = T=0, 1 = T=1
        public byte[] params;
    }

    /** Nombre legible del bMessageType CCID (útil para logs/UI). */
    private static String ccidTypeName(byte t) {
        int v = t & 0xFF;
        switch (v) {
            case 0x80: return "RDR_to_PC_DataBlock";
            case 0x81: return "RDR_to_PC_SlotStatus";
            case 0x82: return "RDR_to_PC_Parameters";
            case 0x83: return "RDR_to_PC_Escape";
            case 0x84: return "RDR_to_PC_DataRateAndClockFrequency";
            case 0x50: return "RDR_to_PC_NotifySlotChange (interrupt)";
            case 0x51: return "RDR_to_PC_HardwareError";
            default:   return "unknown";
        }
    }

    private static String bytesToHex(byte[] data) {
        if (data == null) return "null";
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            String h = Integer.toHexString(b & 0xFF);
            if (h.length() == 1) sb.append('0');
            sb.append(h);
        }
        // The output is uppercase with no separators, such as FF11.
        return sb.toString().toUpperCase();
    }

    /** SetParameters (cmd 0x61) con valores custom. */
    public void setParametersRaw(int protocol, byte[] params) throws Exception {
        // dwLength equals the parameter count, so T=0 sends 5 bytes and T=1 sends 7. bProtocolNum
        // goes in byte 7.
        byte[] cmd = new byte[CCID_HEADER_LEN + params.length];
        cmd[0] = PC_TO_RDR_SET_PARAMETERS;
        writeUint32LE(cmd, 1, params.length);
        cmd[5] = 0;
        cmd[6] = nextSeq();
        cmd[7] = (byte) protocol;
        cmd[8] = 0;
        cmd[9] = 0;
        System.arraycopy(params, 0, cmd, CCID_HEADER_LEN, params.length);
        writePort(cmd);
        // La respuesta de SetParameters llega como RDR_to_PC_Parameters=0x82,
        // no DataBlock. El error viene en bStatus/bError (idx 7/8).
        Response r = readPort(cmd[6], RDR_TO_PC_PARAMETERS);
        if ((r.status & CCID_COMMAND_STATUS_MASK) == CCID_COMMAND_FAILED) {
            throw new Exception(formatError("SetParameters", r.status, r.error));
        }
    }

    // ──────────────────── XfrBlock (TPDU/APDU) ────────────────────
    public void setForceTpdu(boolean v) { this.forceTpdu = v; }
    public void setCardProtocol(int proto) { this.cardProtocol = proto; }

    /**
     * PPS Request estándar vía XfrBlock (trama PPS = {@code FF <PPS0> <PPS1> <PCK>}).
     *
     * @param protocol protocolo pedido en PPS0 (0=T=0, 1=T=1)
     * @param ta1      PPS1 byte (FiDi)
     * @return true si la respuesta tiene al menos 3 bytes y empieza por PPSS=0xFF
     */
    public boolean sendPpsRequest(int protocol, int ta1) throws Exception {
        // Bit 4 of PPS0 announces PPS1.
        byte pps0 = (byte) ((protocol & 0x0F) | 0x10); // bit 4 = PPS1 presente
        byte pps1 = (byte) (ta1 & 0xFF);
        byte[] ppsReq = new byte[] {(byte) 0xFF, pps0, pps1,
                (byte) ((pps0 & 0xFF) ^ 0xFF ^ (pps1 & 0xFF))};
        Log.i(TAG, "PPS Request → " + bytesToHex(ppsReq));
        ccidTransmit(ppsReq, (short) 0, (byte) 0);
        byte[] rsp = ccidReceive();
        Log.i(TAG, "PPS Response ← " + bytesToHex(rsp));
        // Only the length and PPSS are checked; the echoed PPS0 and PPS1 are not compared.
        if (rsp == null || rsp.length < 3) {
            Log.w(TAG, "PPS: respuesta demasiado corta");
            return false;
        }
        if ((rsp[0] & 0xFF) != 0xFF) {
            Log.w(TAG, "PPS: PPSS incorrecto en respuesta");
            return false;
        }
        return true;
    }

    public byte[] xfrBlock(byte[] payload) throws Exception {
        // The limit applies to the whole APDU before any T=1 chaining. With the default 271 that
        // is 261 bytes.
        if (payload.length > dwMaxCCIDMessageLength - CCID_HEADER_LEN) {
            throw new Exception("APDU demasiado larga (" + payload.length
                + ") para el lector (max " + (dwMaxCCIDMessageLength - CCID_HEADER_LEN) + ")");
        }

        // Si el lector sólo trabaja a nivel TPDU (o se fuerza), el wrapping
        // T=0/T=1 se hace aquí; si no, el APDU va tal cual.
        if ((dwFeatures & CCID_CLASS_EXCHANGE_MASK) == CCID_CLASS_TPDU || forceTpdu) {
            if (cardProtocol == 1) {
                return xfrBlockTpdu_T1(payload);
            }
            return xfrBlockTpdu_T0(payload);
        }
        ccidTransmit(payload, (short) 0, (byte) 0);
        return ccidReceive();
    }

    // ──── T=1 block chaining (ISO/IEC 7816-3) ──────────────
    // El campo INF de un bloque T=1 mide como máximo IFSC bytes. APDUs más
    // largos se fragmentan en varios I-blocks con el bit MORE; la tarjeta
    // responde con R-blocks entre fragmentos y el último I-block va con MORE=0.

    public void setT1Ifsc(int ifsc) {
        // A non-positive IFSC falls back to 32.
        this.t1Ifsc = ifsc > 0 ? ifsc : 32;
    }

    public String getLastT1FrameHex() { return lastT1FrameHex; }

    private byte[] xfrBlockTpdu_T1(byte[] apdu) throws Exception {
        Log.d(TAG, "T=1 wrapping: APDU " + apdu.length + " bytes, IFSC=" + t1Ifsc);
        byte[] response = new byte[0];
        int offset = 0;
        while (offset < apdu.length) {
            // Each chunk holds at most IFSC bytes, and every chunk except the last carries MORE.
            // For example, a 70-byte APDU with IFSC 32 is sent as chunks of 32, 32 and 6.
            int chunkLen = Math.min(t1Ifsc, apdu.length - offset);
            int next = offset + chunkLen;
            boolean more = next < apdu.length;
            byte[] block = buildIBlock(t1HostSeq, more, apdu, offset, chunkLen);
            Log.i(TAG, "T=1 SEND I-block (" + block.length + "): " + bytesToHex(block));
            // N(S) is toggled before sending and kept across calls. If t1Send throws, the toggle
            // still stands.
            t1HostSeq ^= 1;
            byte[] frame = t1Send(block);
            if (more) {
                // Durante el encadenado la tarjeta debe acusar con un R-block.
                int pcb = frame[1] & 0xFF;
                // An R-block has 10 in the top two PCB bits. Anything else during host chaining
                // aborts the exchange.
                if ((frame[1] & 0xC0) != 0x80) {
                    throw new Exception("T=1 chaining: esperaba R-block, recibí PCB=0x" + Integer.toHexString(pcb)
                            + " frame=" + bytesToHex(frame));
                }
                offset = next;
                continue;
            }
            response = t1CollectResponse(frame);
            break;
        }
        if (response.length < 2) {
            throw new Exception("T=1 respuesta vacía o inválida — último frame: " + lastT1FrameHex
                    + " (payload extraído: " + bytesToHex(response) + ")");
        }
        return response;
    }

    /** I-block: NAD=0, PCB con N(S) en bit6 y MORE en bit5, LEN, INF, LRC. */
    private byte[] buildIBlock(int ns, boolean more, byte[] src, int off, int len) {
        // PCB holds N(S) in bit 6 and MORE in bit 5, so ns=1 with more gives 0x60. LEN is a single
        // byte, so len must not exceed 255.
        int pcb = (ns & 1) << 6 | (more ? 0x20 : 0);
        int lrcPos = len + 3;
        byte[] block = new byte[len + 4];
        block[0] = 0;
        block[1] = (byte) pcb;
        block[2] = (byte) len;
        System.arraycopy(src, off, block, 3, len);
        // The LRC is the XOR of NAD, PCB, LEN and INF; calcLrc covers every byte before lrcPos.
        block[lrcPos] = calcLrc(block, 0, lrcPos);
        return block;
    }

    /** R-block: PCB = 0x80 | N(R) en bit4 | código de error en bits 0-1. */
    private byte[] buildRBlock(int nr, int err) {
        byte[] block = new byte[4];
        block[0] = 0;
        // Shift and & bind tighter than |, so this is N(R) in bit 4, plus 0x80, plus the error in
        // bits 0-1. nr=1 with err=0 gives 0x90.
        block[1] = (byte) ((nr & 1) << 4 | 0x80 | err & 3);
        block[2] = 0;
        block[3] = calcLrc(block, 0, 3);
        return block;
    }

    /** S-block IFS response (PCB=0xE1) con el IFS indicado. */
    private byte[] buildSBlockIfsResp(int ifs) {
        byte[] block = new byte[5];
        block[0] = 0;
        // 0xE1 is the IFS response. It echoes the requested IFS in a one-byte INF.
        block[1] = (byte) 0xE1;
        block[2] = 1;
        block[3] = (byte) ifs;
        block[4] = calcLrc(block, 0, 4);
        return block;
    }

    private byte calcLrc(byte[] data, int off, int len) {
        byte lrc = 0;
        for (int i = 0; i < len; i++) {
            lrc ^= data[off + i];
        }
        return lrc;
    }

    private byte[] t1Send(byte[] block) throws Exception {
        ccidTransmit(block, (short) 0, (byte) 0);
        byte[] frame = ccidReceive();
        lastT1FrameHex = bytesToHex(frame);
        Log.i(TAG, "T=1 RECV (" + frame.length + "): " + lastT1FrameHex);
        // Frames shorter than 4 bytes are rejected, so later reads of frame[1], frame[2] and
        // frame[3] stay in range. Frames shorter than their declared LEN are only logged.
        if (frame.length < 4) {
            throw new Exception("T=1 respuesta demasiado corta: " + frame.length + " bytes — frame: "
                    + lastT1FrameHex);
        }
        int declaredLen = frame[2] & 0xFF;
        if (frame.length < declaredLen + 4) {
            Log.w(TAG, "T=1 frame truncado: declared len=" + declaredLen + ", got=" + frame.length);
        }
        return frame;
    }

    /**
     * Junta el INF de los I-blocks de respuesta (acusando con R-blocks mientras
     * la tarjeta encadena) y atiende S-blocks de IFS request.
     */
    private byte[] t1CollectResponse(byte[] frame) throws Exception {
        byte[] collected = new byte[0];
        while (true) {
            int pcb = frame[1] & 0xFF;
            int len = frame[2] & 0xFF;
            if ((pcb & 0x80) == 0) {
                // I-block
                int copyLen = Math.min(len, frame.length - 4);
                if (copyLen < 0) copyLen = 0;
                byte[] merged = new byte[collected.length + copyLen];
                System.arraycopy(collected, 0, merged, 0, collected.length);
                if (copyLen > 0) {
                    System.arraycopy(frame, 3, merged, collected.length, copyLen);
                }
                // Every I-block from the card toggles the N(S) expected next, so when the card
                // chains (MORE set), each part is acknowledged with an R-block asking for it.
                // t1CardSeq persists across calls.
                t1CardSeq ^= 1;
                if ((pcb & 0x20) != 0) {
                    frame = t1Send(buildRBlock(t1CardSeq, 0));
                    collected = merged;
                    continue;
                }
                return merged;
            }
            int blockType = pcb & 0xC0;
            if (blockType != 0xC0) {
                if (blockType == 0x80) {
                    throw new Exception("T=1 R-block inesperado: PCB=0x" + Integer.toHexString(pcb));
                }
                throw new Exception("T=1 PCB inválido: 0x" + Integer.toHexString(pcb));
            }
            // Only the IFS request (PCB 0xC1) with at least one INF byte is handled. Any other
            // S-block, such as PCB 0xC3, throws.
            if ((pcb & 0x3F) != 1 || len < 1) {
                throw new Exception("T=1 S-block no soportado: PCB=0x" + Integer.toHexString(pcb));
            }
            int newIfs = frame[3] & 0xFF;
            Log.i(TAG, "T=1 S-block IFS request: newIfs=" + newIfs);
            // The new IFSC stays in effect for the chunking of every later APDU.
            t1Ifsc = newIfs;
            frame = t1Send(buildSBlockIfsResp(newIfs));
        }
    }

    // ──── TPDU T=0 wrapping (ISO/IEC 7816-3) ──────────────────
    // Cada APDU se envía como TPDU; 61xx / 6Cxx se resuelven con
    // GET RESPONSE o reenviando con el Le corregido.
    private byte[] xfrBlockTpdu_T0(byte[] apdu) throws Exception {
        Log.d(TAG, "TPDU level: APDU " + apdu.length + " bytes");
        if (apdu.length < 4) throw new Exception("APDU inválida (longitud " + apdu.length + " < 4)");

        byte cla = apdu[0], ins = apdu[1], p1 = apdu[2], p2 = apdu[3];

        // Case 1 (CLA INS P1 P2) is sent as a TPDU with P3=0.
        if (apdu.length == 4) {
            return tpduExchange(new byte[] { cla, ins, p1, p2, 0x00 }, null);
        }
        if (apdu.length == 5) {
            return tpduExchange(apdu, null);
        }
        int lc = apdu[4] & 0xFF;
        // Lc=0 followed by more bytes is the extended form, which is rejected here.
        if (lc == 0 && apdu.length > 5)
            throw new Exception("APDU extended con Lc=0 no soportada en TPDU T=0");
        int expectedWithoutLe = 5 + lc;
        if (apdu.length == expectedWithoutLe) {
            return tpduExchange(apdu, null);
        }
        // Only 5+Lc bytes (case 3) and 6+Lc bytes (case 4) are accepted. For example, 00 A4 04 00
        // 02 3F 00 00 is case 4: the 7-byte TPDU is sent and Le=0x00 is kept aside.
        if (apdu.length != expectedWithoutLe + 1)
            throw new Exception("APDU con longitud inesperada: " + apdu.length + " (Lc=" + lc + ")");
        // Caso 4: el Le se separa del TPDU y se usa en el GET RESPONSE.
        byte le = apdu[apdu.length - 1];
        byte[] tpdu = new byte[expectedWithoutLe];
        System.arraycopy(apdu, 0, tpdu, 0, tpdu.length);
        return tpduExchange(tpdu, new byte[] { le });
    }

    private byte[] tpduExchange(byte[] tpdu, byte[] le) throws Exception {
        ccidTransmit(tpdu, (short) 0, (byte) 0);
        byte[] tdata = ccidReceive();

        // A reply shorter than two bytes is returned unchanged.
        while (tdata.length >= 2) {
            int sw1 = tdata[tdata.length - 2] & 0xFF;
            int sw2 = tdata[tdata.length - 1] & 0xFF;

            // On 6Cxx the original TPDU is cloned with P3 set to sw2 and sent again. The loop
            // repeats for as long as the card keeps answering 6Cxx.
            if (sw1 == 0x6C) {
                // Wrong Le, sw2 = correct Le. Resend with corrected Le.
                byte[] tpdu2 = tpdu.clone();
                tpdu2[4] = (byte) sw2;
                ccidTransmit(tpdu2, (short) 0, (byte) 0);
                tdata = ccidReceive();
                continue;
            }

            if (sw1 == 0x61 && le == null) {
                // Response Bytes Remaining: use GET RESPONSE
                return doGetResponse(tpdu[0], sw2);
            }
            if (sw1 == 0x61 && le != null) {
                // Pedir lo disponible, limitado por el Le original
                int avail = sw2;
                // The count is min(available, Le), and Le=0 takes everything available. For
                // example, sw2=0x20 with Le=0x10 asks for 0x10; with Le=0 it asks for 0x20.
                int requested = le[0] & 0xFF;
                int count = Math.min(avail, requested);
                if (count == 0) count = avail;
                return doGetResponse(tpdu[0], count);
            }
            // A case 4 reply of 9000 still carries no data, so GET RESPONSE is sent with the
            // original Le.
            if (sw1 == 0x90 && sw2 == 0x00 && le != null) {
                // Caso 4 con 9000: recuperar los datos con el Le original
                return doGetResponse(tpdu[0], le[0] & 0xFF);
            }
            // Error code or success — return as is
            return tdata;
        }
        return tdata;
    }

    private byte[] doGetResponse(byte cla, int le) throws Exception {
        // GET RESPONSE reuses the CLA of the original command, with P1=P2=0.
        byte[] getResp = new byte[] { cla, (byte) 0xC0, 0x00, 0x00, (byte) le };
        ccidTransmit(getResp, (short) 0, (byte) 0);
        return ccidReceive();
    }

    /**
     * Último ATR. Se usa para el retry automático de xfrBlock cuando un APDU
     * falla con error genérico.
     */
    private byte[] lastAtrForRetry = null;

    @Override
    public void setLastAtrForRetry(byte[] atr) {
        this.lastAtrForRetry = atr;
    }

    /**
     * Fallback automático del APDU — si el XfrBlock falla con
     * bStatus=0x40 + bError=0x00 (error genérico) y hay ATR guardado,
     * resetea parámetros, hace SetParameters con el protocolo opuesto al del
     * ATR y vuelve a intentar una vez.
     */
    public byte[] xfrBlockWithRetry(byte[] payload) throws Exception {
        try {
            return xfrBlock(payload);
        } catch (Exception firstEx) {
            String msg = firstEx.getMessage() != null ? firstEx.getMessage() : "";
            // Recovery is triggered only by the text that formatError produces, so its wording
            // must stay as it is. The message must contain "bStatus=0x40", which means the whole
            // byte is exactly 0x40 and the ICC status bits are 0; a bStatus of 0x41 does not
            // match. It must also contain "bError=0x00".
            boolean isGenericErr = msg.contains("bStatus=0x40")
                && (msg.contains("bError=0x00") || msg.contains("bError=00"));
            // Any other error, or having no stored ATR, rethrows the original exception untouched.
            if (!isGenericErr || lastAtrForRetry == null) throw firstEx;
            Log.w(TAG, "xfrBlock falló con error genérico: " + msg + " — intento recovery");
            try {
                // 1. ResetParameters para que el lector abandone el estado actual.
                resetParameters();
                // 2. Protocolo opuesto al del ATR.
                AtrInfo info = parseAtr(lastAtrForRetry);
                // Recovery switches to the protocol opposite the one in the ATR and retries once.
                // If the recovery fails, the first exception is rethrown, not the recovery one.
                int tryProto = info.preferredProtocol == 1 ? 0 : 1;
                Log.i(TAG, "Recovery: SetParameters T=" + tryProto + " (opuesto al ATR)");
                setParametersRaw(tryProto, buildParamsForProtocol(tryProto, info));
                // 3. Drain bulk-in huérfanos por si quedó algo del reset.
                Thread.sleep(50);
                drainBulkIn();
                return xfrBlock(payload);
            } catch (Exception retryEx) {
                Log.w(TAG, "Recovery falló: " + retryEx.getMessage());
                throw firstEx;
            }
        }
    }

    // ──── PC_to_RDR_XfrBlock ────
    private void ccidTransmit(byte[] payload, short additionalParam, byte presentSlot) throws Exception {
        // The header is dwLength (LE) at 1..4, bSlot 0, a new bSeq at 6, presentSlot at 7, and
        // additionalParam low then high at 8..9.
        byte[] cmd = new byte[CCID_HEADER_LEN + payload.length];
        cmd[0] = PC_TO_RDR_XFR_BLOCK;
        writeUint32LE(cmd, 1, payload.length);
        cmd[5] = 0;
        cmd[6] = nextSeq();
        cmd[7] = presentSlot;
        cmd[8] = (byte) (additionalParam & 0xFF);
        cmd[9] = (byte) ((additionalParam >> 8) & 0xFF);
        System.arraycopy(payload, 0, cmd, CCID_HEADER_LEN, payload.length);
        writePort(cmd);
    }

    /**
     * Lee respuestas CCID hasta obtener un DataBlock final:
     *   1. CCID_TIME_EXTENSION (0x80 en bStatus): multiplica el read timeout por bError.
     *   2. CCID_COMMAND_FAILED (0x40): bError 0xF0 → {0x64, 0x00}, 0xEF → {0x64, 0x01},
     *      0xFD → error de paridad, 0xFE → tarjeta ausente / muda, otro → error.
     * El timeout original se restaura al salir.
     */
    private byte[] ccidReceive() throws Exception {
        // The timeout is restored in the finally block, so a time extension never carries over to
        // later commands, even when this method throws.
        int savedTimeout = readTimeoutMs;
        try {
            while (true) {
                // Unlike readPort, this does not match bSeq. It takes the next frame and requires
                // it to be a DataBlock (0x80); any other type throws.
                Response r = readPortAny(RDR_TO_PC_DATA_BLOCK);
                int cmdStatus = r.status & CCID_COMMAND_STATUS_MASK;
                if (cmdStatus == CCID_COMMAND_FAILED) {
                    int err = r.error & 0xFF;
                    // bError 0xF0 and 0xEF are returned as two-byte status words instead of
                    // exceptions, so callers see 6400 or 6401 as if the card had answered.
                    if (err == 0xF0) return new byte[] { 0x64, 0x00 };
                    if (err == 0xEF) return new byte[] { 0x64, 0x01 };
                    if (err == 0xFD) throw new Exception("CCID parity error during exchange");
                    if (err != 0xFE) throw new Exception(formatError("XfrBlock", r.status, r.error));
                    // bError 0xFE is split by the ICC status bits: a value of 2 means no card, and
                    // anything else is reported as a mute card. For example, bStatus=0x42 with
                    // bError=0xFE gives "Tarjeta no presente".
                    if ((r.status & CCID_ICC_STATUS_MASK) == 0x02) {
                        throw new Exception("Tarjeta no presente en el lector");
                    }
                    throw new Exception("Tarjeta muda (ICC_MUTE)");
                }
                if (cmdStatus == CCID_TIME_EXTENSION) {
                    int extra = r.error & 0xFF;
                    // Time extensions compound. Starting from 3000 ms, bError=2 gives 6000 ms, and
                    // a second extension with bError=2 gives 12000 ms. A bError of 0 leaves the
                    // timeout unchanged.
                    if (extra > 0) readTimeoutMs = readTimeoutMs * extra;
                    Log.d(TAG, "Time extension: nuevo timeout " + readTimeoutMs + "ms");
                    continue;
                }
                return r.data;
            }
        } finally {
            readTimeoutMs = savedTimeout;
        }
    }

    // ──────────────────── bulk write ────────────────────
    // Escribe en paquetes de maxPacketSize; falla tras 2 errores seguidos en el mismo paquete.
    private void writePort(byte[] data) throws Exception {
        int maxPkt = bulkOut.getMaxPacketSize();
        int written = 0;
        int failures = 0;
        while (written < data.length) {
            int chunkLen = Math.min(maxPkt, data.length - written);
            byte[] chunk = new byte[chunkLen];
            System.arraycopy(data, written, chunk, 0, chunkLen);
            // Writes use the current read timeout. Two consecutive failures on the same packet
            // abort; a success resets the count. Partial writes advance by the n bytes reported.
            int n = conn.bulkTransfer(bulkOut, chunk, chunkLen, readTimeoutMs);
            if (n < 0) {
                failures++;
                if (failures >= 2) {
                    throw new Exception("Lector desconectado o cable USB-OTG defectuoso (bulk OUT falló 2 veces en offset " + written + ")");
                }
                try { Thread.sleep(50); } catch (InterruptedException ignored) {}
                continue;
            }
            written += n;
            failures = 0;
        }
    }

    // ──────────────────── bulk read with bSeq match ────────────────────
    private Response readPort(byte expectedSeq) throws Exception {
        return readPort(expectedSeq, (byte) 0);
    }

    /**
     * Lee hasta 4 frames buscando el que tenga el bSeq esperado,
     * descartando los frames huérfanos con otro bSeq.
     *
     * @param expectedSeq bSeq esperado de nuestro comando
     * @param expectedType bMessageType esperado; 0 = cualquiera
     */
    private Response readPort(byte expectedSeq, byte expectedType) throws Exception {
        // Up to 4 frames are read; frames with another bSeq are skipped. A wrong bMessageType is
        // not skipped: readRawResponse throws at once.
        final int maxAttempts = 4;
        for (int i = 0; i < maxAttempts; i++) {
            Response r = readRawResponse(expectedType);
            if (r.seq == expectedSeq) return r;
            Log.w(TAG, "ReadPort: bSeq huérfano " + (r.seq & 0xFF) + ", esperado " + (expectedSeq & 0xFF) + ", descarto");
        }
        throw new Exception("ReadPort: no se recibió respuesta con bSeq " + (expectedSeq & 0xFF));
    }

    /**
     * Lee la siguiente respuesta CCID del endpoint sin verificar bSeq.
     */
    private Response readPortAny() throws Exception {
        return readPortAny((byte) 0);
    }

    private Response readPortAny(byte expectedType) throws Exception {
        return readRawResponse(expectedType);
    }

    /**
     * Lee un frame crudo desde bulk-IN sin verificar bSeq.
     */
    private Response readRawResponse() throws Exception {
        return readRawResponse((byte) 0);
    }

    private Response readRawResponse(byte expectedType) throws Exception {
        // The first read takes at most 300 bytes. Longer payloads are completed by the
        // continuation reads below.
        int bufLen = 300;
        byte[] buf = new byte[bufLen];
        int n = conn.bulkTransfer(bulkIn, buf, bufLen, readTimeoutMs);
        if (n < 0)
            throw new Exception("Lector no responde o desconectado (bulk IN devolvió " + n + ")");
        if (n < CCID_HEADER_LEN) {
            // Guardar el frame parcial para diagnóstico antes de fallar.
            byte[] dup = new byte[Math.max(n, 0)];
            if (n > 0) System.arraycopy(buf, 0, dup, 0, n);
            lastCcidFrameHex = bytesToHex(dup);
            throw new Exception("CCID respuesta demasiado corta (" + n + " bytes): " + lastCcidFrameHex);
        }

        // Capturar hasta 64 bytes del frame en hex para diagnóstico.
        int dumpLen = Math.min(n, 64);
        byte[] rawHex = new byte[dumpLen];
        System.arraycopy(buf, 0, rawHex, 0, dumpLen);
        lastCcidFrameHex = bytesToHex(rawHex) + (n > 64 ? "..." : "");
        Log.i(TAG, "CCID RECV (" + n + " bytes): " + lastCcidFrameHex);

        // Validar el tipo de mensaje si se pidió uno concreto.
        if (expectedType != 0 && buf[0] != expectedType) {
            String gotName = ccidTypeName(buf[0]);
            throw new Exception("CCID tipo inesperado: 0x" + Integer.toHexString(buf[0] & 0xFF)
                + " (" + gotName + ") esperaba 0x" + Integer.toHexString(expectedType & 0xFF)
                + " — frame: " + lastCcidFrameHex);
        }

        int dwLength = readUint32LE(buf, 1);
        int maxPayload = dwMaxCCIDMessageLength - CCID_HEADER_LEN;
        // The declared length is bounded by the reader's limit before any allocation uses it.
        if (dwLength > maxPayload) {
            throw new Exception("CCID dwLength " + (dwLength & 0xFFFFFFFFL)
                + " excede el máximo del lector (" + maxPayload + ") — frame: " + lastCcidFrameHex);
        }

        Response resp = new Response();
        resp.bMessageType = buf[0];
        resp.seq = buf[6];
        resp.status = buf[STATUS_OFFSET];
        resp.error = buf[ERROR_OFFSET];
        int payloadLenInFirstRead = n - CCID_HEADER_LEN;
        // dwLength debe coincidir con lo recibido. Si el firmware reporta
        // un dwLength menor, truncamos; si mayor leemos el resto.
        if (payloadLenInFirstRead != dwLength) {
            Log.w(TAG, "Longitud recibida " + payloadLenInFirstRead + " no coincide con dwLength " + dwLength + " (se ajusta)");
        }
        // Bytes beyond dwLength are dropped. A shorter first read is topped up below.
        int safeLen = Math.min(payloadLenInFirstRead, dwLength);
        if (safeLen < 0) safeLen = 0;
        resp.data = new byte[safeLen];
        if (safeLen > 0) {
            System.arraycopy(buf, CCID_HEADER_LEN, resp.data, 0, safeLen);
        }
        // Si dwLength es mayor que lo recibido, leemos el resto con bulkTransfer repetido.
        if (payloadLenInFirstRead < dwLength && dwLength > 0) {
            byte[] full = new byte[dwLength];
            System.arraycopy(resp.data, 0, full, 0, safeLen);
            int got = safeLen;
            // Continuation reads stop at the first empty or failed transfer and log the
            // truncation.
            while (got < dwLength) {
                int x = conn.bulkTransfer(bulkIn, buf, bufLen, readTimeoutMs);
                if (x <= 0) {
                    Log.w(TAG, "ReadPort: truncated " + got + "/" + dwLength);
                    break;
                }
                int copy = Math.min(x, dwLength - got);
                System.arraycopy(buf, 0, full, got, copy);
                got += copy;
            }
            resp.data = full;
        }
        // Algunos lectores dejan copias stale del frame en el bulk-IN, que
        // desplazarían la respuesta del siguiente comando. Drenamos con
        // timeout corto (5ms) hasta 8 veces.
        int drained = 0;
        byte[] dummy = new byte[bufLen];
        // This runs after every response but a time extension, whose real answer follows. Each try
        // waits up to 5 ms, and at most 8 reads are discarded.
        for (int i = 0; i < 8 && (resp.status & CCID_COMMAND_STATUS_MASK) != CCID_TIME_EXTENSION; i++) {
            int extra = conn.bulkTransfer(bulkIn, dummy, bufLen, 5);
            if (extra <= 0) break;
            drained++;
            Log.d(TAG, "ReadPort: drained " + extra + " stale bytes from bulk-IN");
        }
        if (drained > 0) {
            Log.i(TAG, "ReadPort: drained " + drained + " round(s) of stale bytes (Realtek stutter mitigation)");
        }
        return resp;
    }

    // ──────────────────── CCID class descriptor parser ────────────────────
    // Recorre los descriptores buscando bDescriptorType==0x21 con bLength>=0x36;
    // dwFeatures está en el offset 40 del descriptor.
    public static class ClassDescriptor {
        public int bLength;
        public int bDescriptorType;
        public int bcdCCID;
        public int dwFeatures;
        public int dwMaxCCIDMessageLength;
        public int dwDefaultClock;
        public int dwMaximumClock;
        public int dwDataRate;
        public int dwMaxDataRate;
        public boolean shortApdu;
        public boolean extendedApdu;
        public boolean tpduLevel;
    }

    public static ClassDescriptor parseClassDescriptor(byte[] cfgDesc) {
        if (cfgDesc == null) return null;
        int i = 0;
        while (i + 1 < cfgDesc.length) {
            int bLength = cfgDesc[i] & 0xFF;
            int bDescriptorType = cfgDesc[i + 1] & 0xFF;
            // A zero bLength would never advance i, so the walk stops there.
            if (bLength == 0) break;
            // A CCID descriptor is taken only if it is at least 54 bytes long and lies fully
            // inside the array. dwFeatures is at offset 40 and dwMaxCCIDMessageLength at 44.
            if (bDescriptorType == 0x21 && bLength >= 0x36 && (i + bLength) <= cfgDesc.length) {
                ClassDescriptor d = new ClassDescriptor();
                d.bLength = bLength;
                d.bDescriptorType = bDescriptorType;
                d.bcdCCID              = readUint16LE(cfgDesc, i + 2);
                d.dwFeatures           = readUint32LE(cfgDesc, i + 40);
                d.dwMaxCCIDMessageLength = readUint32LE(cfgDesc, i + 44);
                d.dwDefaultClock       = readUint32LE(cfgDesc, i + 10);
                d.dwMaximumClock       = readUint32LE(cfgDesc, i + 14);
                d.dwDataRate           = readUint32LE(cfgDesc, i + 19);
                d.dwMaxDataRate        = readUint32LE(cfgDesc, i + 23);
                d.shortApdu    = (d.dwFeatures & CCID_CLASS_SHORT_APDU) != 0;
                d.extendedApdu = (d.dwFeatures & CCID_CLASS_EXTENDED_APDU) != 0;
                d.tpduLevel    = (d.dwFeatures & CCID_CLASS_TPDU) != 0;
                return d;
            }
            i += bLength;
        }
        return null;
    }

    // ──────────────────── helpers ────────────────────
    private byte nextSeq() { return ++seq; }

    /**
     * The low byte is written first, so 7 becomes 07 00 00 00.
     */
    private static void writeUint32LE(byte[] dst, int off, int v) {
        dst[off] = (byte) (v & 0xFF);
        dst[off + 1] = (byte) ((v >> 8) & 0xFF);
        dst[off + 2] = (byte) ((v >> 16) & 0xFF);
        dst[off + 3] = (byte) ((v >> 24) & 0xFF);
    }

    /**
     * The result is a signed int; values with bit 31 set come out negative. The bytes 00 00 01 00
     * give 0x00010000.
     */
    private static int readUint32LE(byte[] src, int off) {
        return ((src[off] & 0xFF))
             | ((src[off + 1] & 0xFF) << 8)
             | ((src[off + 2] & 0xFF) << 16)
             | ((src[off + 3] & 0xFF) << 24);
    }

    private static int readUint16LE(byte[] src, int off) {
        return ((src[off] & 0xFF)) | ((src[off + 1] & 0xFF) << 8);
    }

    private static String hex(byte b) {
        String s = Integer.toHexString(b & 0xFF);
        // This gives two lowercase hex digits, such as 0x4 becoming "04". xfrBlockWithRetry
        // matches this form.
        return s.length() == 1 ? "0" + s : s;
    }

    /**
     * For example: "XfrBlock falló (bStatus=0x40 bError=0x00)".
     */
    private static String formatError(String op, byte status, byte error) {
        return op + " falló (bStatus=0x" + hex(status) + " bError=0x" + hex(error) + ")";
    }

    static class Response {
        byte bMessageType;
        byte seq;
        byte status;
        byte error;
        byte[] data;
    }

    @Override
    public void close() {
        // Nada que cerrar aquí.
    }
}
