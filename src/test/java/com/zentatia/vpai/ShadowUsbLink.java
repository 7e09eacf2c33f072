package com.zentatia.vpai;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import standin.usb.UsbCameraStandIn;

/**
 * The host's USB plumbing for the tests and the start command: bulk and control transfers on a
 * UsbDeviceConnection reach the USB camera stand-in (Robolectric's own shadow takes IN transfers
 * as writes).
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbLink extends ShadowUsbDeviceConnection {
    public static volatile UsbCameraStandIn device;

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return device != null;
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return device == null ? -1 : device.control(requestType, request, buffer, length);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (device == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return device.toHost(buffer, length, Math.min(timeout, 200));
        }
        return device.fromHost(buffer, length);
    }
}
