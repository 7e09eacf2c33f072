/*
 * Builds a UsbDevice the way Android would list it and registers it with Robolectric's UsbManager
 * shadow, so the app finds it when it asks for connected devices. The caller's product id decides
 * which of the two products the device reports: the filter product or the bulk-mode product. The
 * device has one vendor-class interface with a bulk IN and a bulk OUT endpoint, and ShadowUsbLink
 * routes transfers on these endpoints by their direction.
 */
package com.zentatia.vpai;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Plugs a USB device into the phone, as Android lists it. */
public final class UsbTestSupport {
    public static final int VENDOR = 0x040D;
    /** the product the camera shows before it is switched to bulk mode (xml/device_filter) */
    public static final int FILTER_PRODUCT = 0x300a;
    public static final int BULK_PRODUCT = 0x300b;

    private UsbTestSupport() {
    }

    /**
     * Each call builds a new device. The path uses the product's low four bits, so 0x300a gives 10
     * and 0x300b gives 11, and the two products get distinct paths. The true passed to
     * addOrUpdateUsbDevice marks the device as permitted.
     */
    public static UsbDevice plug(int product) {
        UsbInterface intf = new UsbInterface(0, 0, "bulk", 0xff, 0, 0);
        // By the USB standard, address 0x81 has the direction bit set, so it is the IN endpoint,
        // and 0x01 is the OUT endpoint. Type 2 is bulk, and 512 is the maximum packet size.
        intf.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x01, 2, 512, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "camera", 0, 100);
        config.setInterfaces(new UsbInterface[] {intf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + (product & 0xf), VENDOR, product, 0, 0, 0,
                "standin", "V720", "1.0", new UsbConfiguration[] {config}, "SI0002",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SI0002";
                    }
                });
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(usb).addOrUpdateUsbDevice(device, true);
        return device;
    }
}
