/*
 * Static entry points that connect the USB transport to the shared TCP proxy singleton. The device
 * side pairs the proxy with the accessory manager, and the host side pairs it with the host
 * manager. In both, the manager is initialised with the listener and the proxy before the proxy
 * receives that manager as its transfer. init only passes a context to both managers, and
 * onNewDeviceAttach hands an attached device to the host manager to open.
 */
package com.velbevia;

import android.content.Context;
import android.hardware.usb.UsbDevice;

public final class VELBEVIA
{
    
    public static void createDeviceSide(final Context context, final UsbTransfer.AccessoryListener listener) {

        // Both the manager and the proxy receive the application context, not the one passed in.
        final Context app = context.getApplicationContext();

        final TCPProxy proxy = TCPProxy.instance();
        final UsbAccessoryManager accManager = UsbAccessoryManager.getInstance();
        // The manager gets the proxy before the proxy gets the manager through setTransfer.
        accManager.init(app, listener, proxy);
        proxy.setTransfer(app, accManager);
    }
        
    public static void createHostSide(final Context context, final UsbTransfer.DeviceListener listener) {

        final Context app = context.getApplicationContext();
        
        final TCPProxy proxy = TCPProxy.instance();
        final UsbHostManager hostManager = UsbHostManager.getInstance();
        hostManager.init(app, listener, proxy);
        proxy.setTransfer(app, hostManager);
    }
    
    /**
     * Tears down only the host manager; the proxy and the accessory manager are left unchanged.
     */
    public static void deInitHostSide() {
        
        final UsbHostManager hostManager = UsbHostManager.getInstance();
        hostManager.deinit();
    }
    
    /**
     * Passes the context exactly as given, unlike the create methods, which use its application
     * context.
     */
    public static void init(final Context context) {
        
        UsbHostManager.getInstance().setContext(context);
        UsbAccessoryManager.getInstance().setContext(context);
    }
        
    public static void onNewDeviceAttach(final UsbDevice usbDevice) {
     
        final UsbHostManager hostManager = UsbHostManager.getInstance();   
        hostManager.tryOpenDevice(usbDevice);
    }
}
