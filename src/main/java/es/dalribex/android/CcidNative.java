package es.dalribex.android;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

/**
 * Backend CCID nativo (C) para Android.
 *
 * Carga {@code libdriverccid.so} y delega en ella la comunicacion CCID.
 *
 * <h3>Formato SetParameters T=1:</h3>
 * <pre>  [A=TA1, B=CRC/convencion, C=TC1, D=BWI/CWI, E=0, F=IFSC, G=0]</pre>
 *
 * <h3>PPS (Protocol and Parameters Selection):</h3>
 * Cuando el protocolo preferido es T=1, se envia un PPS para
 * negociar los parametros de velocidad ANTES del SetParameters.
 */
public class CcidNative implements CcidBackend {

    private static final String TAG = "CcidNative";


    /** Handle en memoria nativa; 0 si no inicializado. */
    private long handle;

    /** Puente de E/S USB hacia Java. */
    private final UsbBridge bridge;

    private static boolean sLoaded = false;
    private static boolean sLoadFailed = false;

    @Override
    public String backendName() {
        return "Native (libdriverccid.so)";
    }

    static {
        // A load failure is only logged, never thrown, so callers must check isAvailable() before
        // constructing; otherwise the first native call fails.
        loadNativeLibrary();
    }

    private static void loadNativeLibrary() {
        try {
            System.loadLibrary("driverccid");
            sLoaded = true;
            Log.i(TAG, "libdriverccid.so cargada");
        } catch (UnsatisfiedLinkError e) {
            sLoadFailed = true;
            Log.e(TAG, "No se pudo cargar libdriverccid.so: " + e.getMessage());
        }
    }

    /** {@code true} si la biblioteca nativa se cargo correctamente. */
    public static boolean isAvailable() { return sLoaded && !sLoadFailed; }

    /**
     * Stays null until set; while null, transmit() makes no recovery attempt.
     */
    private byte[] lastAtrForRetry = null;

    @Override
    public void setLastAtrForRetry(byte[] atr) { lastAtrForRetry = atr; }

    /** Crea el backend nativo. Lanza si {@code nativeInit()} no tiene exito. */
    public CcidNative(
            UsbDeviceConnection connection,
            UsbEndpoint bulkOut,
            UsbEndpoint bulkIn,
            int slot,
            int dwFeaturesHigh,
            int dwFeaturesLow,
            int clockHz,
            int dataRate) {
        this.bridge = new UsbBridge(connection, bulkOut, bulkIn);

        // Each half is masked to 16 bits before joining, e.g. high 0x0004 and low 0x00BA give
        // 0x000400BA.
        int dwFeatures = (dwFeaturesHigh & 0xFFFF) << 16 | (dwFeaturesLow & 0xFFFF);

        // The native methods take no handle argument; handle is only checked here for 0 and
        // cleared in close().
        handle = nativeInit(bridge, dwFeatures, clockHz, dataRate, slot);
        if (handle == 0) {
            throw new RuntimeException("CcidNative.nativeInit devolvi\u00f3 0");
        }
    }

    @Override
    public byte[] powerOn() throws Exception {
        byte[] atr = nativePowerOn();
        if (atr == null) throw new Exception("nativePowerOn devolvi\u00f3 null");
        return atr;
    }

    /** Configura los parametros del protocolo indicado. Lanza si el comando falla. */
    public void setParameters(int protocol, byte[] params) throws Exception {
        int ok = nativeSetParameters(protocol, params);
        if (ok != 0) {
            throw new Exception("nativeSetParameters T=" + protocol + " fall\u00f3");
        }
    }

    /**
     * Envia PPS (Protocol and Parameters Selection) a la tarjeta via XfrBlock CCID.
     * @return Respuesta PPS de la tarjeta, o null si fallo
     */
    public byte[] sendPPS(byte[] ppsRequest) {
        try {
            byte[] response = nativeSendPPS(ppsRequest);
            if (response != null) {
                StringBuilder sb = new StringBuilder();
                for (byte b : response) sb.append(String.format("%02X ", b & 0xFF));
                Log.i(TAG, "PPS response: " + sb.toString().trim());
            } else {
                Log.w(TAG, "PPS sin respuesta (chip puede no soportar PPS via XfrBlock)");
            }
            return response;
        } catch (Throwable t) {
            Log.w(TAG, "sendPPS exception: " + t.getMessage());
            return null;
        }
    }

    /**
     * Selecciona el protocolo y configura los parametros en la tarjeta via SetParameters.
     * Si falla, reintenta con el otro protocolo; si ambos fallan, lanza el último error.
     *
     * @param rawAtr ATR crudo para extraer TA1/TC1/BWI/CWI
     * @return protocolo seleccionado (0=T=0, 1=T=1)
     */
    @Override
    public int setParametersFromAtr(byte[] rawAtr) throws Exception {
        CcidProtocol.AtrInfo atr = CcidProtocol.parseAtr(rawAtr);
        int protocol = atr.preferredProtocol;

        if (protocol == 1) {
            // Construir PPS request: FF | PPS0 | TA1 | PCK
            // PPS0: bit4=1 (PPS1 presente), bits3-0 = protocolo (1=T=1)
            int pps0 = 0x10 | (protocol & 0x0F); // 0x11 para T=1
            int pps1 = atr.ta1 & 0xFF;
            // Example: TA1 0x96 gives PCK 0xFF ^ 0x11 ^ 0x96 = 0x78, so the four bytes XOR to
            // zero.
            int pck  = 0xFF ^ pps0 ^ pps1;        // XOR de todos los bytes previos
            byte[] ppsRequest = { (byte)0xFF, (byte)pps0, (byte)pps1, (byte)pck };
            Log.i(TAG, String.format("Enviando PPS T=%d: %02X %02X %02X %02X",
                    protocol, 0xFF, pps0, pps1, pck));
            byte[] ppsResponse = sendPPS(ppsRequest);
            // Only the leading 0xFF and the echoed PPS1 are compared; PPS0 and PCK are not. The
            // result is only logged and SetParameters runs either way.
            if (ppsResponse != null && ppsResponse.length >= 4
                    && (ppsResponse[0] & 0xFF) == 0xFF
                    && (ppsResponse[2] & 0xFF) == pps1) {
                Log.i(TAG, "PPS aceptado por la tarjeta (echo correcto)");
            } else {
                Log.w(TAG, "PPS no echoed correctamente \u2014 continuamos con SetParameters");
            }
        }

        byte[] params;
        if (protocol == 1) {
            byte crc = (byte) (atr.t1UsesCrc ? 0x01 : 0x00);
            // Bits 7-2 are fixed at 000100, bit 0 selects CRC, bit 1 inverse convention; CRC with
            // inverse convention gives 0x13.
            byte bmTCCKST1 = (byte) (0x10 | crc | (atr.directConvention ? 0x00 : 0x02));
            params = new byte[]{
                (byte) atr.ta1, bmTCCKST1, (byte) atr.tc1, (byte) atr.bwi_cwi, 0x00,
                (byte) atr.ifsc, 0x00
            };
        } else {
            // T=0 takes five bytes, T=1 seven; the fixed fourth byte is used whatever the ATR
            // says.
            params = new byte[]{(byte) atr.ta1, 0x00, (byte) atr.tc1, 0x0A, 0x00};
        }

        try {
            setParameters(protocol, params);
            Log.i(TAG, "Native SetParameters T=" + protocol + " OK");
            return protocol;
        } catch (Exception e) {
            // On failure the other protocol is tried with fixed values; for T=1 the flags byte is
            // 0x10 and IFSC is 0x20 (32), ignoring the ATR's CRC and convention.
            int fb = (protocol == 1) ? 0 : 1;
            byte[] fbParams;
            if (fb == 1) {
                fbParams = new byte[]{(byte) atr.ta1, 0x10, (byte) atr.tc1, 0x4D, 0x00, 0x20, 0x00};
            } else {
                fbParams = new byte[]{(byte) atr.ta1, 0x00, (byte) atr.tc1, 0x0A, 0x00};
            }
            try {
                setParameters(fb, fbParams);
                Log.i(TAG, "Native SetParameters T=" + fb + " (fallback) OK");
                return fb;
            } catch (Exception e2) {
                Log.w(TAG, "Native SetParameters fall\u00f3 en ambos protocolos");
                // When both attempts fail the last failure is thrown, so no protocol is reported
                // as configured.
                throw e2;
            }
        }
    }

    @Override
    public byte[] transmit(byte[] apdu) throws Exception {
        byte[] resp = nativeTransmit(apdu);
        // Recovery is a single attempt: set parameters for the protocol opposite the ATR's
        // preferred one, wait 50 ms and resend. The SetParameters status is ignored and any
        // exception ends in the same generic failure.
        if (resp == null) {
            // Recovery: re-configurar parámetros y reintentar
            if (lastAtrForRetry != null) {
                Log.w(TAG, "nativeTransmit devolvió null — intento recovery");
                try {
                    CcidProtocol.AtrInfo atr = CcidProtocol.parseAtr(lastAtrForRetry);
                    int fb = (atr.preferredProtocol == 1) ? 0 : 1;
                    byte[] fbParams;
                    if (fb == 1) {
                        fbParams = new byte[]{(byte) atr.ta1, 0x10, (byte) atr.tc1, 0x4D, 0x00, 0x20, 0x00};
                    } else {
                        fbParams = new byte[]{(byte) atr.ta1, 0x00, (byte) atr.tc1, 0x0A, 0x00};
                    }
                    nativeSetParameters(fb, fbParams);
                    Thread.sleep(50);
                    resp = nativeTransmit(apdu);
                    if (resp != null) return resp;
                } catch (Exception ignored) {}
            }
            throw new Exception("nativeTransmit devolvió null");
        }
        return resp;
    }

    @Override
    public void powerOff() throws Exception {
        nativePowerOff();
    }

    public byte[] getSlotStatus() {
        return nativeGetSlotStatus();
    }

    @Override
    public void close() {
        nativeClose();
        // Zeroing handle is the only Java-side state change; the native calls take no handle.
        handle = 0;
    }

    /**
     * Puente USB que el driver nativo C invoca a traves de JNI.
     * El driver nativo llama estos metodos Java para bulk in/out transfers.
     */
    public static class UsbBridge {
        private final UsbDeviceConnection conn;
        private final UsbEndpoint bulkOut;
        private final UsbEndpoint bulkIn;
        private final int bulkOutMaxPacket;

        public UsbBridge(UsbDeviceConnection conn, UsbEndpoint bulkOut, UsbEndpoint bulkIn) {
            this.conn = conn;
            this.bulkOut = bulkOut;
            this.bulkIn = bulkIn;
            this.bulkOutMaxPacket = bulkOut.getMaxPacketSize();
        }

        /**
         * Bulk OUT transfer. Llamado desde C via JNI.
         * @return bytes transferidos o codigo negativo de error
         */
        public int writeBulkOut(byte[] data) {
            if (data == null) return -1;
            int sent = 0;
            // Data goes out in packets no larger than the endpoint's max size, each with a 5000 ms
            // timeout; 150 bytes on a 64-byte endpoint take 64, 64 and 22.
            while (sent < data.length) {
                int chunk = Math.min(bulkOutMaxPacket, data.length - sent);
                byte[] part;
                // A payload that fits in one packet is passed without copying.
                if (sent == 0 && chunk == data.length) {
                    part = data;
                } else {
                    part = new byte[chunk];
                    System.arraycopy(data, sent, part, 0, chunk);
                }
                int written = conn.bulkTransfer(bulkOut, part, chunk, 5000);
                // After a partial send the count so far is returned instead of the error, so
                // callers must compare it with data.length.
                if (written < 0) return sent > 0 ? sent : written;
                sent += written;
            }
            return sent;
        }

        /**
         * Bulk IN transfer. Llamado desde C via JNI.
         * @return bytes leidos o codigo negativo de error
         */
        public int readBulkIn(byte[] buf, int maxLen, int timeoutMs) {
            if (buf == null) return -1;
            // Capping at buf.length keeps a larger maxLen from reading past the buffer.
            int len = Math.min(maxLen, buf.length);
            return conn.bulkTransfer(bulkIn, buf, len, timeoutMs);
        }
    }

    // ========================================================================
    // Metodos nativos JNI — implementados en libdriverccid.so
    // ========================================================================

    /**
     * Inicializa la maquina de estados CCID con los endpoints Java.
     * @return handle nativo, o 0 si falla
     */
    private static native long nativeInit(UsbBridge bridge, int dwFeatures,
                                           int clockHz, int dataRate, int slot);

    /** Alimenta la tarjeta y devuelve el ATR crudo. */
    private static native byte[] nativePowerOn();

    /**
     * Negocia parametros de FI/DI/protocolo con la tarjeta.
     *
     * @param protocol 0=T=0, 1=T=1
     * @param params   {TA1, flags CRC/convencion, TC1, BWI_CWI, 0, IFSC, 0} para T=1
     *                 {TA1, 0, TC1, 0x0A, 0} para T=0
     * @return 0 si exito, distinto de 0 si no
     */
    private static native int nativeSetParameters(int protocol, byte[] params);

    /** Transmite un APDU completo. */
    private static native byte[] nativeTransmit(byte[] apdu);

    /** Corta alimentacion de la tarjeta. */
    private static native int nativePowerOff();

    /** Devuelve el estado del slot ICC raw. */
    private static native byte[] nativeGetSlotStatus();

    /** Libera recursos nativos del handle. */
    private static native void nativeClose();

    /** Envía PPS a la tarjeta para negociar protocolo y velocidad. */
    private static native byte[] nativeSendPPS(byte[] ppsRequest);
}
