/*
 * Holds a fixed table that maps a USB vendor and product ID pair to a Quirk, a set of reader
 * settings with a readable label. The static block fills the table once, when the class is first
 * initialized, by calling one adder per reader group in a set order. Each adder packs the pair
 * with key and stores a Quirk with put, so a later put on the same key replaces an earlier one.
 * The table is private and only these adders write to it. Callers read it through lookup, isKnown
 * and knownReaderCount.
 */
package es.dalribex.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Only static members are used; the map is read through the three public query methods.
 */
public final class ReaderQuirks {

    /** Flags que se aplican al abrir cada lector. */
    public static class Quirk {
        /** No enviar SET_PARAMETERS. */
        public boolean disableSetParameters = false;
        /** Voltaje forzado (0 = auto). */
        public int forceVoltage = 0; // 0 = auto
        /** ms a esperar tras el encendido de la tarjeta. */
        public int postPowerOnDelayMs = 200;
        /** ms a esperar después de SET_PARAMETERS. Default 50ms. */
        public int postSetParametersDelayMs = 50;
        /** El lector solo admite intercambio TPDU. */
        public boolean tpduOnly = false;
        /** Saltar el check {@code dwMaxMsgLength} (no respetarlo). */
        public boolean ignoreMaxMsgLength = false;
        /** Ignorar el nivel de intercambio que reporta el descriptor CCID. */
        public boolean ignoreReportedExchangeLevel = false;
        /** Lector no recomendado. */
        public boolean notRecommended = false;
        /** Lector interno del teléfono. */
        public boolean internalToPhone = false;
        /** Usar una configuración mínima del lector. */
        public boolean minimalSetup = false;
        /** Nombre legible del lector. */
        public String label = null;
    }

    /** Lookup un (vid, pid) → quirks. Quirk por defecto si no es conocido. */
    public static Quirk lookup(int vendorId, int productId) {
        // The key is packed the same way the adders packed it. A Quirk found here is the table's
        // own object, and some objects sit under several keys. Changing a field on it therefore
        // changes what later lookups return for every key that shares it.
        Quirk q = TABLE.get(key(vendorId, productId));
        // An unknown reader gets a new Quirk built on each call, with all defaults: 200 ms after
        // power-on, 50 ms after SET_PARAMETERS, every flag false, forceVoltage 0 and label null.
        // Callers can change it without touching the table.
        return (q != null) ? q : new Quirk();
    }

    /** ¿Tenemos quirks específicos para este reader? */
    public static boolean isKnown(int vendorId, int productId) {
        // Unlike lookup, this separates a listed reader from the defaults. A listed reader whose
        // Quirk sets only a label still counts as known.
        return TABLE.containsKey(key(vendorId, productId));
    }

    /** Total de lectores con quirks documentados. */
    public static int knownReaderCount() {
        // This counts keys, not distinct Quirk objects or labels. The ACR38U object is stored
        // under three product IDs, so it adds three.
        return TABLE.size();
    }

    // ─── Internos ───────────────────────────────────────────────────────────

    private static int key(int vid, int pid) {
        // The vendor ID fills the high 16 bits and the product ID the low 16. For example, vid
        // 0x072F and pid 0x9000 give 0x072F9000. Both are masked first, so larger inputs wrap: vid
        // 0x1072F gives the same key as 0x072F. A vendor ID with its top bit set makes the key
        // negative, which HashMap handles like any other Integer.
        return ((vid & 0xFFFF) << 16) | (pid & 0xFFFF);
    }

    /**
     * Every entry starts from a default Quirk. Callers then set only the fields that differ for
     * that reader.
     */
    private static Quirk q(String label) {
        Quirk quirk = new Quirk();
        quirk.label = label;
        return quirk;
    }

    // ─── Tabla de readers ───────────────────────────────────────────────────

    private static final Map<Integer, Quirk> TABLE = new HashMap<>();

    static {
        // Static initializers run in textual order. TABLE is declared above this block, so the map
        // already exists when these adders run. Moving its declaration below the block would leave
        // it null here.
        addBit4id();
        addACS();
        addOmnikey();
        addGemalto();
        addSCM();
        addMiscEuropean();
        addVasco();
        addAthena();
        addCastles();
        addTeridian();
        addAladdin();
        addChineseClones();
        addPOSReaders();
        addTachographDedicated();
    }

    /**
     * No instances are made, since all state is static.
     */
    private ReaderQuirks() {} // utility class

    // ── Bit4id (chip Bit4id miniLector EVO — muy fiable) ──
    private static void addBit4id() {
        // Each call to q makes a separate Quirk, so these entries share nothing and keep the
        // default timings.
        TABLE.put(key(0x25DD, 0x3111), q("Bit4id miniLector"));
        TABLE.put(key(0x25DD, 0x3112), q("Bit4id miniLector EVO"));
        TABLE.put(key(0x25DD, 0x3203), q("Bit4id digital DNIe"));
        // Identiv uTrust
        TABLE.put(key(0x04E6, 0x5790), q("Identiv uTrust 3700F"));
        TABLE.put(key(0x04E6, 0x5791), q("Identiv uTrust 3701F"));
        TABLE.put(key(0x04E6, 0x5724), q("Identiv uTrust 4701F"));
    }

    private static void addACS() {
        // Advanced Card Systems.
        Quirk acr38u = q("ACS ACR38U");
        acr38u.tpduOnly = false;
        // One object is stored under three product IDs, so these keys return the same instance and
        // the same label.
        TABLE.put(key(0x072F, 0x9000), acr38u);
        TABLE.put(key(0x072F, 0x90CC), acr38u);
        TABLE.put(key(0x072F, 0x90CF), acr38u);
        TABLE.put(key(0x072F, 0x9540), q("ACS ACR39U"));
        // 0x9000 stays the ACR38U's; the ACR39U-N1 does not take it over.
        if (!TABLE.containsKey(key(0x072F, 0x9000))) TABLE.put(key(0x072F, 0x9000), q("ACS ACR39U-N1")); // USB-C
        TABLE.put(key(0x072F, 0x2200), q("ACS ACR122U"));
        TABLE.put(key(0x072F, 0x223B), q("ACS ACR1252"));
        TABLE.put(key(0x072F, 0x2259), q("ACS ACR1252 IMP"));
        TABLE.put(key(0x072F, 0x2301), q("ACS ACR1581"));
    }

    private static void addOmnikey() {
        // HID Global (Omnikey).
        TABLE.put(key(0x076B, 0x3021), q("OMNIKEY 3021"));
        TABLE.put(key(0x076B, 0x3031), q("OMNIKEY 3x21"));
        TABLE.put(key(0x076B, 0x3121), q("OMNIKEY 3121"));
        TABLE.put(key(0x076B, 0x5421), q("OMNIKEY 5421"));
        TABLE.put(key(0x076B, 0x5422), q("OMNIKEY 5422"));
        TABLE.put(key(0x076B, 0x5427), q("OMNIKEY 5427 CK"));
        TABLE.put(key(0x076B, 0x3821), q("OMNIKEY 3821"));
        // OMNIKEY 6121 Mobile
        Quirk q6121 = q("OMNIKEY 6121 Mobile");
        // The wait after card power-on drops from the default 200 ms to 150 ms for this reader
        // only.
        q6121.postPowerOnDelayMs = 150;
        TABLE.put(key(0x076B, 0x6632), q6121);
    }

    private static void addGemalto() {
        TABLE.put(key(0x08E6, 0x3437), q("Gemalto PC Twin"));
        TABLE.put(key(0x08E6, 0x3438), q("Gemalto IDBridge K30"));
        TABLE.put(key(0x08E6, 0x3480), q("Gemalto IDBridge CT30"));
        TABLE.put(key(0x08E6, 0x34C3), q("Gemalto Ezio CB+"));
        TABLE.put(key(0x08E6, 0x5503), q("Gemalto Prox-DU"));
        TABLE.put(key(0x08E6, 0x5504), q("Gemalto Prox-SU"));
    }

    private static void addSCM() {
        Quirk scr3500 = q("SCM SCR3500");
        // The SCR3500 waits 300 ms after power-on instead of 200 ms. The other SCM entries keep
        // the default.
        scr3500.postPowerOnDelayMs = 300;
        TABLE.put(key(0x04E6, 0x5410), scr3500);
        TABLE.put(key(0x04E6, 0x5411), q("SCM SCR3340"));
        TABLE.put(key(0x04E6, 0x5111), q("SCM SCR331-DI"));
        TABLE.put(key(0x04E6, 0x5120), q("SCM SCR331-DI-NTTCOM"));
        TABLE.put(key(0x04E6, 0x5121), q("SCM SDI010"));
        Quirk scl = q("SCM SCL011");
        // In this group only the SCL011 skips the dwMaxMsgLength check. The SCR3500 changes only
        // its delay.
        scl.ignoreMaxMsgLength = true;
        TABLE.put(key(0x04E6, 0x5293), scl);
    }

    private static void addMiscEuropean() {
        TABLE.put(key(0x046A, 0x0005), q("Cherry XX33"));
        TABLE.put(key(0x046A, 0x003E), q("Cherry ST2000"));
        TABLE.put(key(0x046A, 0x0010), q("Cherry XX44"));
        TABLE.put(key(0x046A, 0x00A1), q("Cherry KC1000SC"));
        TABLE.put(key(0x046A, 0x00A7), q("Cherry Smart Terminal XX44"));
        TABLE.put(key(0x096E, 0x060D), q("Feitian R502 Dual"));
        TABLE.put(key(0x0C4B, 0x0300), q("REINER SCT cyberJack"));
        TABLE.put(key(0x0D46, 0x3010), q("Kobil TriBank"));
        TABLE.put(key(0x0D46, 0x301D), q("Kobil IDToken"));
        TABLE.put(key(0x0D46, 0x4289), q("Kobil mIDentity"));
        TABLE.put(key(0x09D8, 0x0427), q("Elatec TWN4 CDC"));
        TABLE.put(key(0x09D8, 0x0428), q("Elatec TWN4 CCID"));
        TABLE.put(key(0x058F, 0x9540), q("AlcorMicro AU9540"));
        TABLE.put(key(0x2CE3, 0x9567), q("Alcor Link AK9567"));
        TABLE.put(key(0x2CE3, 0x9573), q("Alcor Link AK9572"));
        TABLE.put(key(0x0424, 0x1202), q("Microchip SEC1210"));
        TABLE.put(key(0x0424, 0x1104), q("Microchip SEC1100"));
        TABLE.put(key(0x0BF8, 0x1017), q("Fujitsu Smart Keyboard"));
        TABLE.put(key(0x0BF8, 0x1024), q("Fujitsu D323"));
        TABLE.put(key(0x0529, 0x0620), q("SafeNet eToken 5100"));
        Quirk o2 = q("O2Micro OZ776");
        o2.ignoreMaxMsgLength = true;
        // Both product IDs share this one object, so they always carry the same flags and label.
        TABLE.put(key(0x0B97, 0x7762), o2);
        TABLE.put(key(0x0B97, 0x7772), o2);
        TABLE.put(key(0x413C, 0x2100), q("Dell SK"));
        TABLE.put(key(0x413C, 0x2101), q("Dell SCRK"));
        // HP Smart Card Reader Keyboard
        TABLE.put(key(0x03F0, 0x1024), q("HP Smart Card Keyboard"));
        TABLE.put(key(0x03F0, 0x0036), q("HP CCID Keyboard"));
    }

    private static void addVasco() {
        // VASCO DIGIPASS.
        TABLE.put(key(0x1A44, 0x0001), q("Vasco DIGIPASS 870"));
        TABLE.put(key(0x1A44, 0x0002), q("Vasco DIGIPASS 920"));
        TABLE.put(key(0x1A44, 0x0061), q("Vasco DIGIPASS Key 200"));
    }

    private static void addAthena() {
        TABLE.put(key(0x0DC3, 0x0900), q("Athena ASEDrive IIIe USB V2"));
        TABLE.put(key(0x0DC3, 0x0901), q("Athena ASEDrive IIIe Mini"));
        TABLE.put(key(0x0DC3, 0x0902), q("Athena ASEDrive IIIe KB USB"));
        TABLE.put(key(0x0DC3, 0x1004), q("Athena ASEKey"));
        TABLE.put(key(0x0DC3, 0x1010), q("Athena ASEDrive CCID"));
    }

    private static void addCastles() {
        // Castles
        TABLE.put(key(0x0B00, 0x0044), q("Castles VEGA3000"));
        TABLE.put(key(0x0B00, 0x0061), q("Castles MP200"));
        TABLE.put(key(0x0982, 0x0008), q("Castles VEGA Alpha"));
    }

    private static void addTeridian() {
        // Teridian
        TABLE.put(key(0x1862, 0x0001), q("Teridian 73S1217F"));
        TABLE.put(key(0x1862, 0x0002), q("Teridian 73S8024RN"));
    }

    private static void addAladdin() {
        // SafeNet eToken (Aladdin).
        TABLE.put(key(0x0529, 0x0600), q("SafeNet eToken 5100/PRO"));
        TABLE.put(key(0x0529, 0x050C), q("SafeNet eToken 5110"));
        TABLE.put(key(0x0529, 0x0700), q("SafeNet eToken 5300"));
    }

    private static void addChineseClones() {
        // Clones genéricos chinos — algunos necesitan tweaks.
        Quirk clone = q("Lector chino genérico");
        // This is double the default 200 ms wait. It applies to the single ID this object is
        // stored under, together with ignoring dwMaxMsgLength.
        clone.postPowerOnDelayMs = 400;
        clone.ignoreMaxMsgLength = true;
        TABLE.put(key(0x1A86, 0x7523), clone);
        // The vendor ID 0x1FC9 is reused in addTachographDedicated with a different product ID, so
        // neither group overwrites the other.
        TABLE.put(key(0x1FC9, 0x0142), q("NXP TDA8029"));
        TABLE.put(key(0x1FC9, 0x0148), q("NXP CCID"));
        TABLE.put(key(0x0BDA, 0x0161), q("Realtek RTS9701 CCID"));
        // Realtek RTS5158/5169: solo TPDU (T=1).
        Quirk realtek = q("Realtek RTS5158/5169 (chip OEM, TPDU T=1)");
        // This is the only entry that sets tpduOnly to true. The object is shared by three product
        // IDs; 0x0161 stays the RTS9701's.
        realtek.tpduOnly = true;
        TABLE.put(key(0x0BDA, 0x0165), realtek);
        TABLE.put(key(0x0BDA, 0x0169), realtek);
        TABLE.put(key(0x0BDA, 0x5158), realtek);
        if (!TABLE.containsKey(key(0x0BDA, 0x0161))) TABLE.put(key(0x0BDA, 0x0161), realtek);
        TABLE.put(key(0x05E3, 0x0716), q("Genesys Logic CCID"));
    }

    private static void addPOSReaders() {
        // POS-style readers
        TABLE.put(key(0x0ACD, 0x0500), q("ID Tech Unipay 1.5"));
        TABLE.put(key(0x0ACD, 0x2400), q("ID Tech VP3300"));
        TABLE.put(key(0x11CA, 0x0207), q("Verifone P200"));
        // Vendor ID 0x0B00 also appears in addCastles. The distinct product IDs keep the keys
        // apart, so this group, added later, replaces none of those entries.
        TABLE.put(key(0x0B00, 0x0093), q("Ingenico iSC250"));
    }

    private static void addTachographDedicated() {
        // Lectores específicos de tacógrafo.
        TABLE.put(key(0x1FC9, 0x010F), q("Continental VDO DLD Wide-Range"));
        TABLE.put(key(0x16D0, 0x076B), q("Stoneridge SE5000"));
        // Vendor ID 0x076B is the one used in addOmnikey. Product ID 0x0596 is not among those, so
        // this adds a new key and does not replace an OMNIKEY entry.
        TABLE.put(key(0x076B, 0x0596), q("Continental Smartcard Reader"));
        // This group runs last in the static block, so it would win on any duplicate key. With the
        // IDs shown, every key here is new.
        TABLE.put(key(0x0E6A, 0x6500), q("Tachograph Reader generic"));
    }

    /** Listado de lectores CCID recomendados. */
    public static final String[] RECOMMENDED_READERS = {
        "Sveon SCT022 / SCT022M (DNIe y tarjeta tacógrafo)",
        "Bit4id miniLector EVO (chip Bit4id, muy fiable)",
        "ACS ACR38U PocketMate II (CCID estándar, compatible Android)",
        "ACS ACR39U-N1 (USB-C, ideal para móviles modernos)",
        "OMNIKEY 3121 (HID Global, profesional)",
        "OMNIKEY 6121 Mobile (USB-C nativo)",
        "Gemalto IDBridge K30",
        "Identiv uTrust 3700F",
        "SCM SCR3500",
    };
}
