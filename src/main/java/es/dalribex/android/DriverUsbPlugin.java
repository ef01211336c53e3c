/*
 * Capacitor plugin that lets JavaScript list USB devices, ask for permission, open a smart-card
 * reader, exchange APDUs and close it. JavaScript calls requestPermission first; the result
 * arrives later through a broadcast receiver registered in load, which resolves the stored
 * pendingPermissionCall. openDevice claims the reader's interface, reads its class descriptor,
 * applies ReaderQuirks, picks the CcidProtocol or CcidNative backend, powers the card on, and
 * stores everything in a Session under a new integer handle. transmit and close look that handle
 * up in the sessions map, and handleOnDestroy releases whatever sessions remain.
 */
package es.dalribex.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Plugin Capacitor que expone USB Host + CCID al código JS.
 *
 * Métodos (todos aceptan PluginCall):
 *  - listDevices() → { devices: [...] }
 *  - requestPermission({ deviceId }) → { granted: bool }
 *  - openDevice({ deviceId, timeoutMs }) → { handle, atr, atrHex, vendorId, productId }
 *  - transmit({ handle, apdu /* base64 *\/ }) → { rapdu /* base64 *\/ }
 *  - close({ handle })
 */
@CapacitorPlugin(name = "DriverUsb")
public class DriverUsbPlugin extends Plugin {

    /**
     * Action of the permission broadcast; requestPermission sends it and the receiver filters on
     * it, so both must use the same string.
     */
    private static final String ACTION_USB_PERMISSION = "es.dalribex.android.USB_PERMISSION";

    /** Por handle, agrupo los recursos USB y el protocolo CCID. */
    static class Session {
        /**
         * Connection and claimed interface are kept so close and handleOnDestroy can release the
         * interface and then close the connection.
         */
        UsbDeviceConnection connection;
        UsbInterface iface;
        CcidBackend ccid;
    }
    /**
     * Handle to open session; entries are added only at the end of a successful openDevice and
     * removed by close or cleared on destroy.
     */
    private final Map<Integer, Session> sessions = new HashMap<>();
    /** Llamada de permiso pendiente — se resuelve en el callback del receiver. */
    private PluginCall pendingPermissionCall;
    /** Handle incremental para identificar sesiones. */
    private int nextHandle = 1;

    /**
     * Turns the system's permission answer into the result of the stored call; answers that arrive
     * with no call waiting are dropped.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (!ACTION_USB_PERMISSION.equals(intent.getAction())) return;
            UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            // Checked after reading the extras, so a late or repeated broadcast after the call was
            // resolved or replaced does nothing.
            if (pendingPermissionCall == null) return;
            JSObject res = new JSObject();
            res.put("granted", granted);
            if (d != null) res.put("deviceId", d.getDeviceId());
            pendingPermissionCall.resolve(res);
            // Cleared so the next requestPermission does not see this finished call as still
            // pending and reject it.
            pendingPermissionCall = null;
        }
    };

    @Override
    public void load() {
        super.load();
        IntentFilter f = new IntentFilter(ACTION_USB_PERMISSION);
        // From Android 13 (TIRAMISU) a runtime receiver must state whether it is exported;
        // NOT_EXPORTED is enough because the PendingIntent targets this app's own package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(usbReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(usbReceiver, f);
        }
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is ignored so session cleanup still runs.
        try { getContext().unregisterReceiver(usbReceiver); } catch (IllegalArgumentException ignored) {}
        // Cleanup sessions
        for (Session s : sessions.values()) {
            // Each step has its own try so a failure in one does not skip releasing the rest;
            // unlike close(), no powerOff is sent here.
            try { s.ccid.close(); } catch (Exception ignored) {}
            try { s.connection.releaseInterface(s.iface); } catch (Exception ignored) {}
            try { s.connection.close(); } catch (Exception ignored) {}
        }
        sessions.clear();
    }

    private UsbManager usb() {
        return (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
    }

    // ─── Métodos JS ───

    @PluginMethod
    public void listDevices(PluginCall call) {
        UsbManager mgr = usb();
        JSArray arr = new JSArray();
        // Returns a summary for every attached device, CCID or not; isCcid lets JavaScript pick
        // readers, and hasPermission tells it whether requestPermission is needed first.
        for (UsbDevice d : mgr.getDeviceList().values()) {
            JSObject o = new JSObject();
            o.put("deviceId", d.getDeviceId());
            o.put("vendorId", d.getVendorId());
            o.put("productId", d.getProductId());
            o.put("deviceName", d.getDeviceName());
            // Manufacturer and product names may be null, so safe() turns them into empty strings.
            o.put("manufacturerName", safe(d.getManufacturerName()));
            o.put("productName", safe(d.getProductName()));
            o.put("deviceClass", d.getDeviceClass());
            o.put("isCcid", isCcidDevice(d));
            o.put("hasPermission", mgr.hasPermission(d));
            arr.put(o);
        }
        JSObject res = new JSObject();
        res.put("devices", arr);
        call.resolve(res);
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // A missing deviceId becomes -1, which findDevice does not match in practice, so the call
        // is rejected with "Device not found: -1".
        int deviceId = call.getInt("deviceId", -1);
        UsbDevice d = findDevice(deviceId);
        if (d == null) {
            call.reject("Device not found: " + deviceId);
            return;
        }
        UsbManager mgr = usb();
        // When permission is already held the call resolves at once with the same shape the
        // receiver produces, and no broadcast is involved.
        if (mgr.hasPermission(d)) {
            JSObject res = new JSObject();
            res.put("granted", true);
            res.put("deviceId", deviceId);
            call.resolve(res);
            return;
        }
        // Only one pending call is held: one still waiting is rejected before it is replaced, so
        // its promise does not hang. It is stored before asking the system, so the receiver can
        // find it even when the answer arrives right away.
        if (this.pendingPermissionCall != null) this.pendingPermissionCall.reject("Superseded by a newer permission request");
        this.pendingPermissionCall = call;
        // From Android 12 (S) the PendingIntent must be marked mutable so the USB service can add
        // EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED, which the receiver reads.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        // setPackage makes the broadcast explicit, so it reaches the not-exported receiver of this
        // app.
        PendingIntent pi = PendingIntent.getBroadcast(
            getContext(), 0, new Intent(ACTION_USB_PERMISSION).setPackage(getContext().getPackageName()), flags);
        mgr.requestPermission(d, pi);
        // El call se resuelve en el BroadcastReceiver
    }

    @PluginMethod
    public void openDevice(PluginCall call) {
        int deviceId = call.getInt("deviceId", -1);
        // Read timeout handed to CcidProtocol; 5000 ms when JavaScript does not pass one.
        int timeoutMs = call.getInt("timeoutMs", 5000);
        UsbDevice d = findDevice(deviceId);
        if (d == null) {
            call.reject("Device not found: " + deviceId);
            return;
        }
        UsbManager mgr = usb();
        if (!mgr.hasPermission(d)) {
            call.reject("No permission for device " + deviceId);
            return;
        }
        // Permission is checked before any interface work because openDevice on UsbManager needs
        // it.
        UsbInterface ccidIface = findCcidInterface(d);
        if (ccidIface == null) {
            call.reject("Device does not expose a CCID interface");
            return;
        }
        // Buscar endpoints bulk-in/out e interrupt-in en la interfaz CCID
        UsbEndpoint bulkIn = null, bulkOut = null, intIn = null;
        // If the interface has several endpoints of one kind, the last one found is used; the
        // interrupt endpoint is optional.
        for (int i = 0; i < ccidIface.getEndpointCount(); i++) {
            UsbEndpoint ep = ccidIface.getEndpoint(i);
            int type = ep.getType();
            int dir = ep.getDirection();
            if (type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (dir == UsbConstants.USB_DIR_IN) bulkIn = ep;
                else if (dir == UsbConstants.USB_DIR_OUT) bulkOut = ep;
            } else if (type == UsbConstants.USB_ENDPOINT_XFER_INT && dir == UsbConstants.USB_DIR_IN) {
                intIn = ep;
            }
        }
        // Bulk-OUT carries commands and bulk-IN replies, so the reader cannot be used without
        // both; no connection has been opened yet, so nothing needs releasing.
        if (bulkIn == null || bulkOut == null) {
            call.reject("CCID interface has no bulk-IN/bulk-OUT endpoints");
            return;
        }
        // Log de los endpoints encontrados
        Log.i("DriverUsbPlugin", "Endpoints: bulkOut=" + bulkOut + ", bulkIn=" + bulkIn +
              ", intIn=" + (intIn != null ? intIn.toString() : "NULL"));
        // Returns null when the device cannot be opened, for example if it was unplugged after the
        // earlier check.
        UsbDeviceConnection conn = mgr.openDevice(d);
        if (conn == null) {
            call.reject("manager.openDevice returned null");
            return;
        }
        // Claim CON force=TRUE para evitar conflicto si algo del kernel lo tomó
        boolean claimed = conn.claimInterface(ccidIface, true);
        // claimInterface is called with force=true; if it still fails, the connection is closed so
        // it is not left open.
        if (!claimed) {
            conn.close();
            call.reject("claimInterface failed");
            return;
        }

        // Drenaje de interrupt-IN: un hilo encola lecturas en intIn de forma continua
        // para que los mensajes asíncronos del lector no queden pendientes.
        // Termina cuando la cola o la espera fallan.
        if (intIn != null) {
            // Final copies let the anonymous Runnable capture the endpoint and connection.
            final UsbEndpoint ep = intIn;
            final UsbDeviceConnection c = conn;
            Runnable drain = new Runnable() {
                @Override public void run() {
                    try {
                        // One buffer of the endpoint's max packet size, reused for every read.
                        ByteBuffer buf = ByteBuffer.allocate(ep.getMaxPacketSize());
                        UsbRequest req = new UsbRequest();
                        req.initialize(c, ep);
                        Log.i("DriverUsbPlugin", "Drenaje interrupt-IN: hilo iniciado");
                        while (true) {
                            buf.clear();
                            // A read is queued again after each completion, so the endpoint always
                            // has a request waiting; a failed queue ends the loop.
                            if (!req.queue(buf, buf.capacity())) break;
                            UsbRequest done = c.requestWait();
                            // requestWait returns whichever request on the connection finished;
                            // anything other than this one ends the thread.
                            if (done != req) break;
                            // After a completed request the buffer position equals the number of
                            // bytes received.
                            int len = buf.position();
                            if (len > 0) {
                                // Only the first four bytes at most are logged; for example a
                                // 10-byte message logs bytes 0 to 3 as "XX XX XX XX".
                                byte[] data = new byte[Math.min(len, 4)];
                                buf.rewind(); buf.get(data);
                                StringBuilder sb = new StringBuilder();
                                for (byte b : data) sb.append(String.format("%02X ", b & 0xFF));
                                Log.d("DriverUsbPlugin", "Interrupt-IN drenado: " + sb.toString().trim());
                            }
                        }
                        req.close();
                    } catch (Throwable t) {
                        Log.w("DriverUsbPlugin", "Drenaje interrupt-IN terminó: " + t.getMessage());
                    }
                }
            };
            new Thread(drain, "ccid-interrupt-drain").start();
        } else {
            Log.w("DriverUsbPlugin", "Interface CCID sin interrupt-IN — saltamos hilo de drenaje");
        }

        // Leer el Class Descriptor CCID para saber qué formato usar (Short APDU,
        // Extended APDU, etc.).
        int dwFeatures = 0;
        // These defaults stay in place when the descriptor is missing or cannot be parsed, and
        // they are also what the response reports.
        int dwMaxMsgLen = CcidProtocol.DEFAULT_MAX_CCID_MSG_LEN;
        int dwDefaultClock = 0, dwDataRate = 0;
        String exchangeLevel = "?";
        try {
            byte[] rawDesc = conn.getRawDescriptors();
            CcidProtocol.ClassDescriptor cd = CcidProtocol.parseClassDescriptor(rawDesc);
            // A null result means no CCID class descriptor was found in the raw descriptors; the
            // else branch keeps the defaults.
            if (cd != null) {
                dwFeatures = cd.dwFeatures;
                dwMaxMsgLen = cd.dwMaxCCIDMessageLength;
                dwDefaultClock = cd.dwDefaultClock;
                dwDataRate = cd.dwDataRate;
                // When several flags are set, the first in the order SHORT_APDU, EXTENDED_APDU,
                // TPDU wins; with none set the level is CHARACTER. Only the response and logs use
                // this string.
                exchangeLevel = cd.shortApdu ? "SHORT_APDU"
                              : (cd.extendedApdu ? "EXTENDED_APDU"
                              : (cd.tpduLevel ? "TPDU" : "CHARACTER"));
                Log.i("DriverUsbPlugin", "CCID ClassDescriptor: bcdCCID=0x" +
                      Integer.toHexString(cd.bcdCCID) +
                      " dwFeatures=0x" + Integer.toHexString(cd.dwFeatures) +
                      " dwMaxMsgLen=" + cd.dwMaxCCIDMessageLength +
                      " shortApdu=" + cd.shortApdu + " extendedApdu=" + cd.extendedApdu +
                      " tpdu=" + cd.tpduLevel);
            } else {
                Log.w("DriverUsbPlugin", "CCID ClassDescriptor no encontrado — usando defaults (271 bytes, SHORT_APDU)");
                dwFeatures = 0;
                dwMaxMsgLen = CcidProtocol.DEFAULT_MAX_CCID_MSG_LEN;
            }
        } catch (Exception e) {
            Log.w("DriverUsbPlugin", "Error leyendo Class Descriptor: " + e.getMessage() + " — usando defaults");
        }

        // Lookup en la tabla de quirks por VID/PID
        ReaderQuirks.Quirk quirk = ReaderQuirks.lookup(d.getVendorId(), d.getProductId());
        // A null label means the VID/PID has no entry in the quirks table, so CCID defaults apply.
        if (quirk.label != null) {
            Log.i("DriverUsbPlugin", "Lector reconocido: " + quirk.label +
                  " (VID=" + String.format("%04X", d.getVendorId()) +
                  " PID=" + String.format("%04X", d.getProductId()) + ")");
        } else {
            Log.i("DriverUsbPlugin", "Lector NO en tabla quirks (VID=" +
                  String.format("%04X", d.getVendorId()) + " PID=" + String.format("%04X", d.getProductId()) +
                  ") — usando defaults CCID");
        }

        // Si es un device interno del móvil (controlador USB, lector NFC virtual),
        // rechazamos con mensaje claro en lugar de intentar forzar lo imposible.
        if (quirk.internalToPhone) {
            // The interface and connection are released before rejecting, because no Session will
            // exist to release them later.
            try { conn.releaseInterface(ccidIface); } catch (Exception ignored) {}
            try { conn.close(); } catch (Exception ignored) {}
            StringBuilder sb = new StringBuilder();
            sb.append("Lector NO compatible detectado: ").append(quirk.label);
            sb.append(" (VID=").append(String.format("%04X", d.getVendorId()));
            sb.append(" PID=").append(String.format("%04X", d.getProductId())).append(").\n\n");
            sb.append("Este NO es un lector USB-OTG válido — es un componente interno de tu móvil ");
            sb.append("(controller USB integrado o lector NFC virtual). ");
            sb.append("Conecta un lector de tarjeta inteligente externo via cable USB-OTG.\n\n");
            sb.append("Lectores recomendados:\n");
            for (String r : ReaderQuirks.RECOMMENDED_READERS) {
                sb.append("• ").append(r).append("\n");
            }
            call.reject(sb.toString());
            return;
        }

        // Selección de backend: Java (CcidProtocol) por defecto; Native (CcidNative)
        // si se pide useNative y la lib está disponible. Si la init nativa falla,
        // fallback transparente al Java.
        boolean useNative = call.getBoolean("useNative", false); // default: Java
        CcidBackend ccid;
        // CcidProtocol is always built and configured, even when native is asked for, so it is
        // ready as the fallback.
        CcidProtocol protoRef = new CcidProtocol(conn, bulkOut, bulkIn, timeoutMs);
        ccid = protoRef;
        // Propagar info descubierta del Class Descriptor al CcidProtocol.
        if (dwMaxMsgLen > CcidProtocol.DEFAULT_MAX_CCID_MSG_LEN && !quirk.ignoreMaxMsgLength) {
            protoRef.setMaxMessageLength(dwMaxMsgLen);
        }
        // With this quirk CcidProtocol sees only CCID_CLASS_SHORT_APDU, whatever dwFeatures the
        // descriptor gave; the reported value is still logged and returned.
        if (quirk.ignoreReportedExchangeLevel) {
            // Quirk: ignorar el dwFeatures reportado y forzar SHORT_APDU.
            protoRef.setDwFeatures(CcidProtocol.CCID_CLASS_SHORT_APDU);
            Log.i("DriverUsbPlugin", "Quirk: ignorando dwFeatures reportado (0x" + Integer.toHexString(dwFeatures) + "), forzando SHORT_APDU");
        } else {
            protoRef.setDwFeatures(dwFeatures);
        }
        // Forces TPDU exchange in CcidProtocol for readers marked tpduOnly.
        if (quirk.tpduOnly) {
            protoRef.setForceTpdu(true);
        }
        // Native is used only when JavaScript passes useNative=true and CcidNative reports the
        // library available. Example split: dwFeatures 0x000404BA gives 0x0004 as the high half
        // and 0x04BA as the low half. Only the CcidProtocol backend has its bulk-IN drained before
        // power-on.
        if (useNative && CcidNative.isAvailable()) {
            try {
                // CcidNative receives slot 0, the high and low 16 bits of dwFeatures, and the
                // descriptor's dwDefaultClock and dwDataRate (0 when none was read), exactly as
                // read. The quirk overrides above apply only to CcidProtocol.
                CcidBackend nativeCcid = new CcidNative(conn, bulkOut, bulkIn, 0,
                                                        dwFeatures >>> 16, dwFeatures & 0xFFFF,
                                                        dwDefaultClock, dwDataRate);
                // Catching Throwable also covers native loading and linking errors, and keeps
                // protoRef as the backend.
                Log.i("DriverUsbPlugin", "Backend activo: " + nativeCcid.backendName());
                ccid = nativeCcid;
            } catch (Throwable t) {
                Log.w("DriverUsbPlugin", "Native init falló (" + t.getMessage() + ") — fallback a Java");
                // Mantenemos `protoRef` (CcidProtocol) como backend
            }
        } else {
            // Logged only when the native path was not tried; after a native failure the warning
            // below is the only backend log.
            Log.i("DriverUsbPlugin", "Backend activo: " + ccid.backendName());
        }

        // Drenado del bulk-IN: si hay datos pendientes los leemos antes de mandar IccPowerOn.
        if (ccid instanceof CcidProtocol) ((CcidProtocol) ccid).drainBulkIn();

        // Power-on y leer ATR.
        byte[] atr;
        try {
            // Power-on returns the card's ATR; all later setup depends on it.
            atr = ccid.powerOn();
        } catch (Exception e) {
            // Cleanup runs in reverse order of setup: backend, then interface, then connection.
            try { ccid.close(); } catch (Exception ignored) {}
            try { conn.releaseInterface(ccidIface); } catch (Exception ignored) {}
            try { conn.close(); } catch (Exception ignored) {}
            call.reject("IccPowerOn failed: " + e.getMessage());
            return;
        }

        // Pausa tras power-on antes de cualquier comando adicional.
        try { Thread.sleep(quirk.postPowerOnDelayMs); } catch (InterruptedException ignored) {}

        // ATR is logged as uppercase hex via bytesToHex.
        Log.i("DriverUsbPlugin", "ATR recibido (" + atr.length + " bytes): " + bytesToHex(atr));

        // Parsear el ATR (IFSC, protocolo preferido, TA1).
        CcidProtocol.AtrInfo atrInfo = null;
        // A parse or setter failure is ignored and leaves atrInfo null, which disables the PPS
        // step below; ATR-derived IFSC and protocol reach only CcidProtocol.
        try { atrInfo = CcidProtocol.parseAtr(atr);
              // Propagar al CcidProtocol.
              if (ccid instanceof CcidProtocol) {
                  ((CcidProtocol) ccid).setT1Ifsc(atrInfo.ifsc);
                  ((CcidProtocol) ccid).setCardProtocol(atrInfo.preferredProtocol);
              }
        } catch (Exception ignored) {}

        // ── Setup de protocolo + clock ──
        // PPS / SetParameters antes de tomar APDUs, salvo que los quirks lo desactiven.
        int negotiatedProto = -1;
        // Every branch below assigns paramsStatus, so the response always has a setup result.
        String paramsStatus;
        // minimalSetup skips both PPS and SetParameters, and wins over tpduOnly and
        // disableSetParameters.
        if (quirk.minimalSetup) {
            // Quirk: setup mínimo. Sin SetParameters ni PPS.
            paramsStatus = "skipped (minimal setup)";
            Log.i("DriverUsbPlugin", "Quirk minimalSetup: NO SetParameters/PPS — directo a XfrBlock");
        } else {
            // Quirk TPDU-only: PPS con el protocolo preferido (antes de SetParameters).
            if (quirk.tpduOnly && atrInfo != null && ccid instanceof CcidProtocol) {
                // PPS is sent before SetParameters and only when the ATR was parsed and the
                // backend is CcidProtocol; a failed PPS does not stop the open.
                try {
                    ((CcidProtocol) ccid).sendPpsRequest(atrInfo.preferredProtocol, atrInfo.ta1);
                } catch (Exception ignored) {}
                // Fixed 100 ms pause after PPS, separate from the quirk delays.
                try { Thread.sleep(100); } catch (InterruptedException ignored) {}
            }
            // Without minimalSetup, disableSetParameters skips SetParameters while still allowing
            // the PPS above.
            if (!quirk.disableSetParameters) {
                try {
                    // Returns the protocol chosen from the ATR; a failure is reported in
                    // paramsStatus but does not reject the open, and negotiatedProto stays -1.
                    negotiatedProto = ccid.setParametersFromAtr(atr);
                    paramsStatus = "OK T=" + negotiatedProto;
                } catch (Exception e) {
                    paramsStatus = "fail: " + e.getMessage();
                }
            } else {
                paramsStatus = "skipped (disableSetParameters)";
            }
        }

        // Pausa de estabilización entre SetParameters y primera APDU.
        try { Thread.sleep(quirk.postSetParametersDelayMs); } catch (InterruptedException ignored) {}

        // Cacheamos el ATR en el backend para reintentos.
        ccid.setLastAtrForRetry(atr);

        // Handles start at 1 and are assigned only after every step succeeded, so failed opens
        // take no number; the first open gets 1 and the next gets 2.
        int handle = nextHandle++;
        Session s = new Session();
        s.connection = conn;
        s.iface = ccidIface;
        s.ccid = ccid;
        // From here the session owns the connection, interface and backend, and close or
        // handleOnDestroy releases them.
        sessions.put(handle, s);

        // ATR is sent both as NO_WRAP base64 for the caller and as hex for display.
        JSObject res = new JSObject();
        res.put("handle", handle);
        res.put("atr", Base64.encodeToString(atr, Base64.NO_WRAP));
        res.put("atrHex", bytesToHex(atr));
        res.put("setParameters", paramsStatus);
        res.put("selectedProtocol", negotiatedProto);
        // Metadata del lector detectado (para UI / diagnóstico)
        res.put("vendorId", String.format("%04X", d.getVendorId()));
        // IDs are four-digit uppercase hex; vendor ID 1208 becomes "04B8".
        res.put("productId", String.format("%04X", d.getProductId()));
        res.put("readerLabel", quirk.label != null ? quirk.label : "Desconocido");
        res.put("nativeAvailable", CcidNative.isAvailable());
        res.put("exchangeLevel", exchangeLevel);
        // dwFeatures is sent as the value read from the descriptor (or 0), not the quirk-forced
        // one; for example 0x40840 becomes "0x00040840".
        res.put("dwFeatures", String.format("0x%08X", dwFeatures));
        res.put("dwMaxMsg", dwMaxMsgLen);
        call.resolve(res);
    }

    @PluginMethod
    public void transmit(PluginCall call) {
        // A missing handle becomes -1, which no session has, since handles start at 1.
        int handle = call.getInt("handle", -1);
        String apduB64 = call.getString("apdu", "");
        // The handle is checked before decoding, so an unknown handle is rejected even when the
        // APDU is malformed.
        Session s = sessions.get(handle);
        if (s == null) {
            call.reject("Invalid handle");
            return;
        }
        // A missing apdu defaults to an empty string, which decodes to an empty array and is still
        // passed to the backend.
        byte[] apdu = Base64.decode(apduB64, Base64.NO_WRAP);
        Log.d("DriverUsbPlugin", "transmit APDU (" + apdu.length + "): " + bytesToHex(apdu));
        try {
            // The backend does the CCID framing and exchange; the reply is returned as base64, as
            // hex and as a length.
            byte[] rapdu = s.ccid.transmit(apdu);
            Log.d("DriverUsbPlugin", "transmit RAPDU (" + rapdu.length + "): " + bytesToHex(rapdu));
            JSObject res = new JSObject();
            res.put("rapdu", Base64.encodeToString(rapdu, Base64.NO_WRAP));
            res.put("rapduHex", bytesToHex(rapdu));
            res.put("rapduLen", rapdu.length);
            // Diagnóstico: CCID frame completo del último xfrBlock (siempre, no solo en error)
            res.put("ccidFrame", CcidProtocol.lastCcidFrameHex);
            // ccidFrame is read from a static field of CcidProtocol, not from this session's
            // backend.
            call.resolve(res);
        } catch (Exception e) {
            String err = "Transmit failed: " + e.getMessage();
            // Añadimos el último frame CCID, si lo hay, para diagnóstico rápido
            String ccidFrame = CcidProtocol.lastCcidFrameHex;
            // The frame is appended to the error only when one has been recorded.
            if (ccidFrame != null && !ccidFrame.isEmpty()) {
                err += " — último CCID frame: " + ccidFrame;
            }
            call.reject(err);
        }
    }

    @PluginMethod
    public void close(PluginCall call) {
        // close is idempotent: an unknown or already closed handle resolves without error.
        int handle = call.getInt("handle", -1);
        // Removing the session first means a failure in the cleanup below never leaves a stale
        // handle.
        Session s = sessions.remove(handle);
        if (s == null) {
            call.resolve();
            return;
        }
        // Order: card power-off, backend close, interface release, connection close; each step is
        // isolated so a failure does not skip the next.
        try { s.ccid.powerOff(); } catch (Exception ignored) {}
        try { s.ccid.close(); } catch (Exception ignored) {}
        try { s.connection.releaseInterface(s.iface); } catch (Exception ignored) {}
        try { s.connection.close(); } catch (Exception ignored) {}
        call.resolve();
    }

    // ─── Helpers ───

    private UsbDevice findDevice(int deviceId) {
        // Linear search of the current device list, so a device unplugged since listDevices is not
        // found.
        for (UsbDevice d : usb().getDeviceList().values()) {
            if (d.getDeviceId() == deviceId) return d;
        }
        return null;
    }

    private UsbInterface findCcidInterface(UsbDevice d) {
        // Returns the first interface of the smart-card class (USB_CLASS_CSCID).
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            UsbInterface intf = d.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
                return intf;
            }
        }
        // Falls back to interface 0 so readers that do not advertise the class can still be tried;
        // openDevice rejects it later if it lacks a bulk pair. Null only for a device with no
        // interfaces.
        return d.getInterfaceCount() > 0 ? d.getInterface(0) : null;
    }

    /**
     * True when the device class or any interface has the smart-card class, or when ReaderQuirks
     * knows the VID/PID.
     */
    private boolean isCcidDevice(UsbDevice d) {
        if (d.getDeviceClass() == UsbConstants.USB_CLASS_CSCID) return true;
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            if (d.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) return true;
        }
        // Lector no estándar pero conocido
        if (ReaderQuirks.isKnown(d.getVendorId(), d.getProductId())) return true;
        // Reached only when none of the three tests matched.
        return false;
    }

    /**
     * Maps null to an empty string for JSON fields; other strings pass through unchanged.
     */
    private String safe(String s) { return s == null ? "" : s; }

    /**
     * Returns an empty string for null so log lines and the response do not fail.
     */
    private static String bytesToHex(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff turns signed bytes into 0 to 255; byte -1 becomes 255, "ff", and a
            // one-digit value such as 0x0A gets a leading zero, "0a".
            String h = Integer.toHexString(b & 0xff);
            if (h.length() == 1) sb.append('0');
            sb.append(h);
        }
        // Uppercased at the end, so the bytes 0x0A and 0xFF give "0AFF".
        return sb.toString().toUpperCase();
    }
}
