package es.dalribex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import es.dalribex.android.stubs.Page;
import es.dalribex.android.stubs.Phone;
import es.dalribex.android.stubs.StandInCard;
import es.dalribex.android.stubs.StandInReader;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/** DriverUsb as the page calls it, through MainActivity and Capacitor's bridge, with the
 *  stand-in readers of the start: ACR38U (1002, APDU level, T=0 card) and Realtek (1003, TPDU
 *  level, T=1 card, no permission at first). */
@RunWith(RobolectricTestRunner.class)
public class DriverUsbPluginTest {

    private static final String SELECT_EF0002 = "00A4020C020002";
    private static final String READ_16 = "00B0000010";

    private StandInReader acr;
    private StandInReader realtek;
    private ActivityController<MainActivity> controller;
    private Page page;

    @Before
    public void setUp() {
        // The WebView package and the readers must be in place before the activity is built, since
        // Capacitor's bridge checks the WebView version when it starts.
        Phone.installWebView();
        StandInReader[] readers = Phone.plugInReaders();
        acr = readers[0];
        realtek = readers[1];
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        page = new Page(controller.get());
    }

    private JSONObject call(String method, String options) throws Exception {
        // options is pasted in as raw JSON text, so callers pass "{}" or an object literal; Page
        // adds the callbackId.
        return page.call("{\"pluginId\":\"DriverUsb\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    private JSONObject resolved(String method, String options) throws Exception {
        JSONObject reply = call(method, options);
        // The whole reply is the assertion message, so a failure shows the plugin's error.
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.optJSONObject("data");
    }

    private String rejection(String method, String options) throws Exception {
        JSONObject reply = call(method, options);
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    private JSONObject open(int deviceId) throws Exception {
        return resolved("openDevice", "{\"deviceId\":" + deviceId + "}");
    }

    private String transmit(int handle, String apduHex) throws Exception {
        // NO_WRAP keeps the Base64 on one line inside the JSON string.
        String apdu = Base64.encodeToString(hex(apduHex), Base64.NO_WRAP);
        JSONObject data = resolved("transmit", "{\"handle\":" + handle + ",\"apdu\":\"" + apdu + "\"}");
        // rapduLen must equal the byte count of rapduHex, at two hex digits per byte.
        assertEquals(data.getString("rapduHex").length() / 2, data.getInt("rapduLen"));
        return data.getString("rapduHex");
    }

    private static byte[] hex(String s) {
        byte[] out = new byte[s.length() / 2];
        // Reads two hex digits per byte; an odd trailing digit is dropped.
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    private static String counting(int from, int to) {
        StringBuilder sb = new StringBuilder();
        // Gives the hex of the bytes from "from" up to but not including "to": counting(0x20,
        // 0x40) is the 32 bytes 20 through 3F, as Phone.withSampleFiles stores them in EF 0501.
        for (int i = from; i < to; i++) sb.append(String.format("%02X", i));
        return sb.toString();
    }

    @Test
    public void listDevicesReportsEachReader() throws Exception {
        JSONArray devices = resolved("listDevices", "{}").getJSONArray("devices");
        assertEquals(2, devices.length());
        for (int i = 0; i < 2; i++) {
            JSONObject d = devices.getJSONObject(i);
            // Readers plugged in as 2 and 3 appear as device ids 1002 and 1003, and only 1002 has
            // permission at start.
            boolean isAcr = d.getInt("deviceId") == 1002;
            assertEquals(isAcr ? 0x072F : 0x0BDA, d.getInt("vendorId"));
            assertEquals(isAcr ? 0x90CC : 0x0169, d.getInt("productId"));
            assertEquals("Stand-in", d.getString("manufacturerName"));
            assertTrue(d.getBoolean("isCcid"));
            assertEquals(isAcr, d.getBoolean("hasPermission"));
        }
    }

    @Test
    public void requestPermissionIsGrantedAtOnceOrByTheSystemsAnswer() throws Exception {
        assertTrue(resolved("requestPermission", "{\"deviceId\":1002}").getBoolean("granted"));

        // For 1003 the reply comes only after the system's answer, and it names the device.
        JSONObject answer = resolved("requestPermission", "{\"deviceId\":1003}");
        assertTrue(answer.getBoolean("granted"));
        assertEquals(1003, answer.getInt("deviceId"));
        JSONArray devices = resolved("listDevices", "{}").getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) assertTrue(devices.getJSONObject(i).getBoolean("hasPermission"));

        assertEquals("Device not found: 4242", rejection("requestPermission", "{\"deviceId\":4242}"));
    }

    @Test
    public void openDeviceOnTheApduLevelReader() throws Exception {
        JSONObject opened = open(1002);
        // A fresh activity hands out 1 as its first handle.
        assertEquals(1, opened.getInt("handle"));
        assertEquals("ACS ACR38U", opened.getString("readerLabel"));
        assertEquals("3B021450", opened.getString("atrHex"));
        assertEquals("OwIUUA==", opened.getString("atr"));
        assertEquals("SHORT_APDU", opened.getString("exchangeLevel"));
        // The card's ATR names no protocol, so SetParameters picks T=0.
        assertEquals("OK T=0", opened.getString("setParameters"));
        assertEquals(0, opened.getInt("selectedProtocol"));
        // 0x000200BA includes 0x00020000, the CCID short APDU flag, which matches exchangeLevel
        // SHORT_APDU.
        assertEquals("0x000200BA", opened.getString("dwFeatures"));
        assertEquals(271, opened.getInt("dwMaxMsg"));
        assertTrue(acr.isClaimed());
        assertTrue(acr.isPowered());
    }

    @Test
    public void openDeviceOnTheTpduReaderAfterPermission() throws Exception {
        assertEquals("No permission for device 1003", rejection("openDevice", "{\"deviceId\":1003}"));
        // Without permission the device is not even opened.
        assertFalse(realtek.isOpen());

        resolved("requestPermission", "{\"deviceId\":1003}");
        JSONObject opened = open(1003);
        assertEquals("Realtek RTS5158/5169 (chip OEM, TPDU T=1)", opened.getString("readerLabel"));
        assertEquals("TPDU", opened.getString("exchangeLevel"));
        assertEquals("OK T=1", opened.getString("setParameters"));
        assertEquals(1, opened.getInt("selectedProtocol"));
        assertEquals("3B949681312045444C5258D5", opened.getString("atrHex"));
        // The reader holds the ATR's T=1 parameters, with bmTCCKST1 0x10 (LRC, direct convention).
        assertArrayEquals(hex("96100045002000"), realtek.parameters());
    }

    @Test
    public void openDeviceRejectsAnUnknownDeviceAndAnEmptyReader() throws Exception {
        assertEquals("Device not found: 77", rejection("openDevice", "{\"deviceId\":77}"));

        // A reader with no card, plugged in as 4, opens as device 1004. IccPowerOn fails, and the
        // checks below show the interface released and the connection closed again.
        StandInReader empty = StandInReader.plugIn(4, 0x1234, 0x5678, "Empty", StandInReader.FEATURES_SHORT_APDU, null, true);
        assertTrue(rejection("openDevice", "{\"deviceId\":1004}").startsWith("IccPowerOn failed"));
        assertFalse(empty.isClaimed());
        assertFalse(empty.isOpen());
    }

    @Test
    public void transmitAtTheApduLevel() throws Exception {
        int handle = open(1002).getInt("handle");
        assertEquals("9000", transmit(handle, SELECT_EF0002));
        // After SELECT of EF 0002, READ BINARY of 16 bytes returns the 16 bytes
        // Phone.withSampleFiles stored there, then 9000.
        assertEquals("44414C52494245582D434152442D3031" + "9000", transmit(handle, READ_16));
        // At this level, a Le of 0 reaches the page as 6C10 with no second try; compare the TPDU
        // T=0 test below.
        assertEquals("6C10", transmit(handle, "00B0000000"));
        // 6A82 means the file id is not on the card, and 6D00 means the instruction is not
        // supported.
        assertEquals("6A82", transmit(handle, "00A4020C023F99"));
        assertEquals("6D00", transmit(handle, "00CA000000"));
    }

    @Test
    public void transmitAtTheTpduLevelWithT1ChainingBothWaysAndAnIfsRequest() throws Exception {
        resolved("requestPermission", "{\"deviceId\":1003}");
        int handle = open(1003).getInt("handle");
        // SELECT with Le: the card's short FCI gives the file's size.
        assertEquals("6204800200649000", transmit(handle, "00A4020002050100"));
        // 100 bytes come back in blocks of 32 (the host's IFSD), each acknowledged by an R-block.
        assertEquals(counting(0, 100) + "9000", transmit(handle, "00B0000064"));
        // Offset 0x20 and Le 0x20 give bytes 32 through 63.
        assertEquals(counting(0x20, 0x40) + "9000", transmit(handle, "00B0002020"));

        // The card announced IFS 64 (its ATR says 32): a 105-byte command goes as 64 + 41.
        assertTrue(realtek.xfrPayloads().stream().anyMatch(p -> (p[1] & 0xFF) == 0xE1 && p[3] == 64));
        int before = realtek.xfrPayloads().size();
        // The command is 4 header bytes, Lc 0x64 and 100 data bytes, 105 in all, so it goes as 64
        // bytes, then 105 - 64 = 41.
        assertEquals("6D00", transmit(handle, "00DA0000" + "64" + counting(0, 100)));
        List<byte[]> blocks = realtek.xfrPayloads().subList(before, realtek.xfrPayloads().size());
        assertEquals(2, blocks.size());
        // 0x20 in the first I-block's PCB is the more-data bit, set because a second block
        // follows.
        assertEquals(0x20, blocks.get(0)[1] & 0x20);
        assertEquals(64, blocks.get(0)[2]);
        assertEquals(41, blocks.get(1)[2]);
    }

    @Test
    public void transmitAtTheTpduLevelWithT0GetResponseAndCorrectedLe() throws Exception {
        StandInReader.plugIn(4, 0x1234, 0x5678, "T=0 TPDU", StandInReader.FEATURES_TPDU,
                Phone.withSampleFiles(StandInCard.t0()), true);
        JSONObject opened = open(1004);
        // Id 1234:5678 has no quirk entry, so the label falls to "Desconocido".
        assertEquals("Desconocido", opened.getString("readerLabel"));
        int handle = opened.getInt("handle");
        // 61xx: the FCI is fetched with GET RESPONSE.
        assertEquals("6204800200109000", transmit(handle, "00A4020002000200"));
        // 6Cxx: the command is sent again with the Le that the card gives.
        assertEquals("44414C52494245582D434152442D3031" + "9000", transmit(handle, "00B0000000"));
    }

    @Test
    public void transmitRecoversFromAGenericErrorWithTheOtherProtocol() throws Exception {
        // The card's ATR names T=1, but it speaks T=0: XfrBlock fails with bStatus 0x40, bError 0.
        StandInCard card = new StandInCard(StandInCard.t1().powerOn(), 0, 0);
        StandInReader.plugIn(4, 0x1234, 0x5678, "Wrong ATR", StandInReader.FEATURES_SHORT_APDU,
                Phone.withSampleFiles(card), true);
        JSONObject opened = open(1004);
        // SetParameters still reports T=1 from the ATR; the recovery happens inside transmit, and
        // the page sees only 9000.
        assertEquals("OK T=1", opened.getString("setParameters"));
        assertEquals("9000", transmit(opened.getInt("handle"), SELECT_EF0002));
    }

    @Test
    public void openTransmitAndCloseThroughTheNativeBackend() throws Exception {
        // useNative asks for the native backend; nativeAvailable and the log line confirm that it
        // was chosen.
        JSONObject opened = resolved("openDevice", "{\"deviceId\":1002,\"useNative\":true}");
        assertTrue(opened.getBoolean("nativeAvailable"));
        assertTrue(ShadowLog.getLogsForTag("DriverUsbPlugin").stream()
                .anyMatch(log -> log.msg.equals("Backend activo: Native (libdriverccid.so)")));
        assertEquals("3B021450", opened.getString("atrHex"));
        assertEquals("OK T=0", opened.getString("setParameters"));
        int handle = opened.getInt("handle");
        assertEquals("9000", transmit(handle, SELECT_EF0002));
        assertEquals("44414C52494245582D434152442D3031" + "9000", transmit(handle, READ_16));
        resolved("close", "{\"handle\":" + handle + "}");
        // Closing through the native backend also powers the card off and closes the connection.
        assertFalse(acr.isPowered());
        assertFalse(acr.isOpen());
    }

    @Test
    public void transmitRejectsAnInvalidHandle() throws Exception {
        // Handle 9 was never issued by openDevice.
        assertEquals("Invalid handle", rejection("transmit", "{\"handle\":9,\"apdu\":\"AKQAAA==\"}"));
    }

    @Test
    public void closePowersOffAndReleasesAndResolvesTwice() throws Exception {
        int handle = open(1002).getInt("handle");
        resolved("close", "{\"handle\":" + handle + "}");
        assertFalse(acr.isPowered());
        assertFalse(acr.isClaimed());
        assertFalse(acr.isOpen());
        // A second close of the same handle still resolves, but the handle no longer works for
        // transmit.
        resolved("close", "{\"handle\":" + handle + "}");
        assertEquals("Invalid handle", rejection("transmit", "{\"handle\":" + handle + ",\"apdu\":\"AKQAAA==\"}"));
    }

    @Test
    public void destroyUnregistersTheReceiverAndFreesEverySession() throws Exception {
        resolved("requestPermission", "{\"deviceId\":1003}");
        open(1002);
        open(1003);
        // Destroying the activity must free both open sessions and unregister the USB_PERMISSION
        // receiver, as checked below.
        controller.pause().stop().destroy();
        for (StandInReader reader : new StandInReader[] {acr, realtek}) {
            assertFalse(reader.isClaimed());
            assertFalse(reader.isOpen());
        }
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(w.getIntentFilter().hasAction("es.dalribex.android.USB_PERMISSION"));
        }
    }
}
