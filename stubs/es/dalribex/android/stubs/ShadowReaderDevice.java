package es.dalribex.android.stubs;

import android.hardware.usb.UsbDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the kernel's USB device numbering (Robolectric shadow, listed in
 * robolectric.properties): /dev/bus/usb/BBB/DDD has the id BBB * 1000 + DDD, as on a phone.
 */
@Implements(UsbDevice.class)
public class ShadowReaderDevice {

    @Implementation
    protected static int native_get_device_id(String name) {
        String[] parts = name.split("/");
        return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
    }

    @Implementation
    protected static String native_get_device_name(int id) {
        return String.format("/dev/bus/usb/%03d/%03d", id / 1000, id % 1000);
    }
}
