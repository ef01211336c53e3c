/*
 * Routes a UsbDeviceConnection's claim, descriptor and bulk-transfer calls to the StandInReader of
 * its device.
 */
package es.dalribex.android.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the USB connection to a stand-in reader (Robolectric shadow, listed in
 * robolectric.properties): bulk transfers go to the {@link StandInReader} of the connection's
 * device. The reader sends nothing on interrupt IN, so requestWait returns null once the
 * connection is closed, or after a cap.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection {

    private static final long REQUEST_WAIT_CAP_MS = 30000;

    @RealObject private UsbDeviceConnection realConnection;
    private boolean closed;

    private StandInReader reader() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return StandInReader.of(device);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        reader().claim(!isClosed());
        return !isClosed();
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        reader().claim(false);
        return true;
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        return reader().rawDescriptors();
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (isClosed()) return -1;
        return endpoint.getDirection() == UsbConstants.USB_DIR_OUT
                ? reader().write(buffer, offset, length)
                : reader().read(buffer, offset, length);
    }

    @Implementation
    protected UsbRequest requestWait() {
        return requestWait(REQUEST_WAIT_CAP_MS);
    }

    /**
     * Android's timed requestWait throws TimeoutException when nothing completes; this one returns
     * null after close or the wait.
     */
    @Implementation
    protected synchronized UsbRequest requestWait(long timeout) {
        long deadline = System.currentTimeMillis() + Math.min(timeout, REQUEST_WAIT_CAP_MS);
        try {
            while (!closed && System.currentTimeMillis() < deadline) {
                wait(Math.max(1, deadline - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    @Implementation
    protected void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            notifyAll();
        }
        reader().connectionClosed();
    }

    private synchronized boolean isClosed() {
        return closed;
    }
}
