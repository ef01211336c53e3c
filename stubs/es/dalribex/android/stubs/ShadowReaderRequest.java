package es.dalribex.android.stubs;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for interrupt-IN requests on a {@link ShadowReaderConnection} (Robolectric shadow,
 * listed in robolectric.properties; Robolectric's own one only works with its own connection).
 * Requests queue and never complete: the stand-in reader sends no interrupt messages.
 */
@Implements(UsbRequest.class)
public class ShadowReaderRequest {

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer) {
        return true;
    }

    @Implementation
    protected void close() {
    }
}
