/*
 * Runs the host end of the USB link as a single shared instance. init registers a receiver and
 * scans attached devices on a background thread. tryOpenDevice requests permission or calls
 * openDevice, which acts on the listener's checkDeviceMode result: it switches a device into
 * accessory or bulk mode, or claims interface 0 and starts the read thread (run). The read loop
 * sends a command 1 request, treats a command 2 reply as the connection, forwards custom commands,
 * and forwards other packets only after that reply. closeDevice tears everything down under the
 * monitor and waits for the read thread. Listener callbacks for status and custom commands are
 * posted to a handler created in init.
 */
package com.velbevia;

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
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;

/**
 * Host side of the USB link: opens our device, claims its interface and runs the packet read loop.
 */
class UsbHostManager implements UsbTransfer.PacketSender, Runnable {
    /**
     * Created on the first getInstance call.
     */
    static UsbHostManager instance;

    private  UsbDeviceConnection connection;
    private  UsbInterface usbInterface;
    private  UsbEndpoint outEndpoint;
    private  UsbEndpoint inEndpoint;
    private UsbDevice device;
    /**
     * True from the read thread's start until its finally block or closeDevice's finally block
     * clears it. closeDevice waits on it.
     */
    private boolean reading;
    private boolean receiverRegistered;
    private UsbManager usbManager;
    private Context context;
    /**
     * Set from the device's command 2 reply. A non-null value means Connected was reported, so
     * closeDevice reports Disconnected once and then clears it.
     */
    private String snoopString;
    private Handler handler;
    private UsbTransfer.PacketListener transferListener;
    private UsbTransfer.DeviceListener deviceListener;

    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice device;

            Log.d("VELBEVIA_HOST", "UsbActionReceiver recv:" + intent);

            // A granted permission passes the device to tryOpenDevice, which now finds permission
            // and opens it. A denied one reports Status_NoPermission with an empty identifier.
            if ("com.velbevia.usbhost.USB_PERMISSION".equals(action)) {
                device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (permission) {
                    if ( device != null ) {
                        tryOpenDevice(device);
                    }
                } else {
                    Log.w("VELBEVIA_HOST", "no permisson for such device:" + device);
                    deviceListener.onUSBDeviceStatus("", UsbTransfer.Status_NoPermission);
                }

            } else if (action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
                // An attach is only logged. Devices are opened from the init scan or from a
                // permission result.
                device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                 Log.d("VELBEVIA_HOST", "attached device:"  + device);
            } else if (action == UsbManager.ACTION_USB_DEVICE_DETACHED) {
                device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                Log.d("VELBEVIA_HOST", "detached device:" + device);
                // Closes when the detached device is the same object as the open one, or one the
                // listener recognises with a mode of 0 or more.
                if ( UsbHostManager.this.device == device || deviceListener.checkDeviceMode(device) >= 0 ) {
                    closeDevice();
                }
            }
        }
    };

    public static UsbHostManager getInstance() {
        if ( instance == null ) instance = new UsbHostManager();
        return instance;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
        usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * The Handler belongs to the calling thread's looper, so callbacks land there.
     * receiverRegistered lets deinit unregister just once.
     */
    public void init(Context ctx, UsbTransfer.DeviceListener l, UsbTransfer.PacketListener pl) {

        if ( context == null ) {
            context = ctx.getApplicationContext();
        }

        if ( usbManager == null ) {
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        }

        deviceListener = new DeviceListenerProxy(l);

        transferListener = pl;
        handler = new Handler();

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction("com.velbevia.usbhost.USB_PERMISSION");
        context.registerReceiver(usbReceiver, filter);
        receiverRegistered = true;

        // open already attached devices on a separate thread
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                openAttachedDevices();
            }
        });
        t.start();
    }

    /**
     * Returns true only when the claim branch finds both endpoints and starts the read thread.
     * Every other path returns false.
     */
    private boolean openDevice(UsbDevice usbd) {
        int mode = deviceListener.checkDeviceMode(usbd);
        if ( mode == -1 ) {
            return false;
        }

        // Mode 0 asks the device to switch to accessory mode and then closes the connection. It
        // returns false whether or not the switch worked.
        if ( mode == 0 ) {
            UsbDeviceConnection connection = usbManager.openDevice(usbd);
            if ( connection == null  ) {
                Log.w("VELBEVIA_HOST", "can't openDevice:" + usbd);
            } else {
                if ( !AccessoryProtocol.enableAccessoryMode(connection,deviceListener.getAccessoryInformation() ) ) {
                    Log.w("VELBEVIA_HOST", "can't set accessory mode" + usbd);
                }
                connection.close();
            }
        } else if ( mode == 2 ) {
            UsbDeviceConnection connection = usbManager.openDevice(usbd);
            if ( connection!= null ) {
                if ( !AccessoryProtocol.enableBulkMode(connection) ) {
                    Log.w("VELBEVIA_HOST", "can't set bulk mode" + usbd);
                }
                connection.close();
            }
        }  else {
            // Any other mode claims the device. A device already open is closed first, which waits
            // for its read thread.
            closeDevice();

            try {
                final int interfaceCount = usbd.getInterfaceCount();
                Log.i("VELBEVIA_HOST", "interfaceCount = " + interfaceCount);
                if (interfaceCount> 0) {
                    // Connection, interface and endpoints are set under the monitor that send and
                    // closeDevice also take.
                    synchronized (this) {
                        // A null connection makes claimInterface throw, which ends in the catch
                        // block: Status_Probe_Error, then close.
                        connection = usbManager.openDevice(usbd);

                        // Only interface 0 is used.
                        usbInterface = usbd.getInterface(0);

                        if ( !connection.claimInterface(usbInterface, false) ) {
                            Log.e("VELBEVIA_HOST", "claimInterface error, we will continue to run....");
                            deviceListener.onUSBDeviceStatus("", UsbTransfer.Status_Probe_Error);
                            closeDevice();
                        } else {

                            Log.d("VELBEVIA_HOST", "Inertface 0 has endpoint count = " + usbInterface.getEndpointCount());
                            // If several endpoints share a direction, the last one found wins.
                            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                                UsbEndpoint ep = usbInterface.getEndpoint(i);
                                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                                    inEndpoint = ep;
                                    Log.d("VELBEVIA_HOST", "endpoint " + i + " is IN endpoint");
                                }

                                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                                    outEndpoint = ep;
                                    Log.d("VELBEVIA_HOST", "endpoint " + i + " is OUT endpoint");
                                }
                            }

                            if (inEndpoint != null && outEndpoint != null) {
                                device = usbd;
                                // Cleared so that Connected is reported only from this device's
                                // own reply.
                                snoopString = null;
                                reading = true;
                                // reading is set before the thread starts, so a close right after
                                // the open waits for the thread.
                                new Thread(this, "UsbReadLoop").start();
                                Log.i("VELBEVIA_HOST", "open usb device ok:" + usbd);
                                return true;
                            } else {
                                Log.e("VELBEVIA_HOST", "endpoins in both direction not found");
                                deviceListener.onUSBDeviceStatus("", UsbTransfer.Status_Probe_Error);
                                closeDevice();
                            }
                        }
                    }//synch
                }

            } catch (Exception e) {
                Log.e("VELBEVIA_HOST", "openUsbDevice", e);
                deviceListener.onUSBDeviceStatus("", UsbTransfer.Status_Probe_Error);
                Log.i("VELBEVIA_HOST", "open usb device fail:" + usbd);
                closeDevice();
            }
        }
        return false;
    }

    private void openAttachedDevices() {
        // A null list is only logged; an empty map runs no iterations.
        HashMap<String,UsbDevice> deviceList = usbManager.getDeviceList();
        if ((deviceList ==null) ) {
            Log.d("VELBEVIA_HOST", "No Device List Found");
        } else {
            for ( UsbDevice usbd : deviceList.values() ) {
                // The scan goes on until a device is opened; HashMap order is unspecified.
                if ( tryOpenDevice(usbd) ) {
                    break;
                }
            }
        }
    }

    /**
     * Can be called more than once: each step checks for null, and Disconnected is reported only
     * while snoopString is set.
     */
    private void closeDevice() {
        synchronized (this) {
            UsbDeviceConnection con = null;
            try {
                if ( device != null ) {
                    Log.i("VELBEVIA_HOST", "device " + snoopString + " closed");
                    device = null;
                }

                if ( snoopString != null ) {
                    deviceListener.onUSBDeviceStatus(snoopString, UsbTransfer.Status_Disconnected);
                    snoopString = null;
                }

                // connection is taken and cleared first, so the read loop's while test fails and
                // send throws from now on.
                con = connection;

                connection = null;

                if ( usbInterface != null ) {
                    if ( con != null) {
                        con.releaseInterface(usbInterface);
                    }

                    usbInterface =( null);
                }

                // The connection is closed before the wait, so the read thread's bulk transfer can
                // end.
                if ( con != null) {
                    con.close();
                }

                //wait for read thread exit
                while (reading) {
                    Log.d("VELBEVIA_HOST", "wait thread to exit ...");
                    this.wait();
                    Log.d("VELBEVIA_HOST", "wait thread wait exited");
                }

            } catch (Exception e) {
                Log.e("VELBEVIA_HOST", "closeUsbDevice", e);
            } finally {
                usbInterface =(null);
                connection = (null);
                inEndpoint = outEndpoint = ( null);
                device = ( null);
                reading = (false);
                snoopString = null;
                transferListener.onUSBReset();
            }
        }
    }

    @Override
    public void send(byte[] data, int size) throws Exception {
        if ( size > Packet.MAX_PACKET_SIZE ) {
            throw new RuntimeException("Length too big:" + size);
        }
        synchronized (this) {
            UsbDeviceConnection con = connection;

            if ( con!=null ) {
                int ret = con.bulkTransfer(outEndpoint, data, size, 10000);
                if ( ret != size ) {
                    Log.w("VELBEVIA_HOST", "write length error " + ret + " != " + size);
                    throw new RuntimeException("bulkTransfer error");
                }
            } else {
                throw new RuntimeException("bulkTransfer connection is null");
            }
        }
    }

    // opens the device or requests permission for it; true only when it was opened
    public boolean tryOpenDevice(UsbDevice usbd) {
        // Without permission, the request reply arrives later as the permission broadcast, and
        // false is returned now.
        if ( usbManager.hasPermission(usbd) )  {
            Log.d("VELBEVIA_HOST", "tryOpenOurUsbDevice call With Permission");
            return openDevice(usbd);
        } else {
            Log.d("VELBEVIA_HOST", "tryOpenOurUsbDevice call Without Permission, request Permission");
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(
                     "com.velbevia.usbhost.USB_PERMISSION"), 0);
            usbManager.requestPermission(usbd, permissionIntent);
        }
        return false;
    }

    /**
     * receiverRegistered is cleared, so a second deinit does not unregister twice and a later init
     * registers the receiver again.
     */
    public void deinit() {
        Log.d("VELBEVIA_HOST", "deinit host side");
        // Guarded by the monitor so the check and the clear cannot interleave with another deinit.
        synchronized (this) {
            if ( receiverRegistered ) {
                context.unregisterReceiver(usbReceiver);
                receiverRegistered = false;
            }
        }
        // The device is closed after unregistering, so no broadcast can reopen it during teardown.
        closeDevice();
    }

    /* sends a snoop request, then dispatches packets read from the device */
    @Override
    public void run() {
        byte[] buffer = new byte[Packet.MAX_PACKET_SIZE];
        Log.i("VELBEVIA_HOST", "readLoop enter");

        PacketBuffer packetBuffer= new PacketBuffer();
        // Captured at the start so the finally block can tell whether connection still belongs to
        // this thread.
        UsbDeviceConnection link = connection;
        try {
            Log.d("VELBEVIA_HOST", "send snoop request to device...");
            // The request has command 1 and no payload, so 12 bytes are sent.
            int size = Packet.writeHeader(buffer, (byte) 1, 665838296);

            send(buffer, size);

            Packet packet = new Packet();
            packet.data = buffer;
            boolean firstPacket = true;
            int timeoutTimes = 0;

            while ( connection != null) {
                // Each read waits up to one hour. A result of 0 or less counts as a timeout or an
                // error.
                int length = connection.bulkTransfer(inEndpoint, buffer, buffer.length, 3600000);
                if ( length>0  ) {
                    packetBuffer.append(buffer, length);
                    while (packetBuffer.extractPacket(firstPacket, packet) ) {
                        // The command 2 payload is decoded as UTF-8 to form the identifier. Then
                        // the state is reset, Connected is reported, and later ordinary packets
                        // are forwarded.
                        if ( packet.command == 2 ) {
                            snoopString = new String(packet.data , 0, packet.length, "UTF-8");
                            Log.d("VELBEVIA_HOST", "snoop response is :" + snoopString);
                            transferListener.onUSBReset();
                            deviceListener.onUSBDeviceStatus(snoopString, UsbTransfer.Status_Connected);
                            firstPacket = false;
                        } else if ( packet.command >= 80 ) {
                            deviceListener.onCustomCommand(packet.command, packet.data);
                        } else {
                            // Ordinary packets arriving before the command 2 reply are dropped.
                            if ( !firstPacket ) {
                                transferListener.onPacketReceived(packet);
                            } else {
                                Log.d("VELBEVIA_HOST", "ignore un-sync command:" + packet.command );
                            }
                        }
                    }
                    // Any read with data resets the failure count.
                    timeoutTimes = 0;
                } else {
                    Log.d("VELBEVIA_HOST", "read timeout or error, ret:" + length +" timeoutTimes =" + timeoutTimes);
                    Thread.sleep(10);
                    timeoutTimes ++;
                    // 500 failed reads in a row, each followed by a 10 ms sleep, take at least 5
                    // seconds of sleep. Then the loop ends and the device is closed.
                    if ( timeoutTimes >= 500 ) {
                        Log.d("VELBEVIA_HOST", "read timeout or error break the loop");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("VELBEVIA_HOST", "usb readLoop error" + e);
        } finally {
            // Reading is cleared before closeDevice, so closeDevice does not wait on its own
            // thread. Only this thread's own link is closed: once another close has taken it, a
            // new open may already have put the next device's link in place.
            synchronized (this) {
                Log.i("VELBEVIA_HOST", "will exit read thread now...");
                reading = false;
                this.notifyAll();
                if (connection == link) {
                    closeDevice();
                }
            }
        }


        Log.i("VELBEVIA_HOST", "readLoop exited");
    }


    /** Posts device status and custom command callbacks to the handler created in init. */
    final class DeviceListenerProxy implements UsbTransfer.DeviceListener {
        UsbTransfer.DeviceListener listener;

        public DeviceListenerProxy(UsbTransfer.DeviceListener listener ) {
            this.listener = listener;
        }

        @Override
        public UsbTransfer.AccessoryInformation getAccessoryInformation() {
           return listener.getAccessoryInformation();
        }


        @Override
        public int checkDeviceMode(UsbDevice device) {
            return listener.checkDeviceMode(device);
        }

        @Override
        public void onCustomCommand(byte command, byte[] data) {
            if ( listener != null ) {
                // The log reads data[0] and data[4], so data needs at least five bytes. The read
                // loop passes its 16384-byte buffer.
                Log.d("VELBEVIA_HOST", String.format("onCustomCommand %d, %d, %d", command, data[0], data[4]));
                handler.post(new CustomCommandTask(command, data) );
            }
        }


        @Override
        public void onUSBDeviceStatus(final String identify, final int status) {
            if ( listener!= null  ) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUSBDeviceStatus(identify, status);
                    }
                });
            }
        }

        private class CustomCommandTask implements Runnable {
            public byte command;
            public byte[] data;

            public  CustomCommandTask(byte command, byte[] data) {
                this.command = command;
                // Copied because the read loop reuses its buffer while the post waits. The whole
                // array is copied, not just the payload.
                this.data = new byte[data.length];
                System.arraycopy(data, 0, this.data, 0, data.length);
            }

            @Override
            public void run() {
                if ( listener!= null  ) {
                    listener.onCustomCommand(command, data);
                }
            }
        }
    }
}
