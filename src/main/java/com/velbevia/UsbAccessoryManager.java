/*
 * Runs the accessory end of the USB link as a single shared instance. init registers a receiver
 * for attach, detach and permission broadcasts, then tries the accessories already attached.
 * tryOpenAccessory either requests permission or opens the descriptor, wraps it in streams and
 * starts the read thread (run). The read thread sends the listener's string, replies to sync
 * requests and hands other packets to the packet listener. closeAccessory closes the descriptor
 * and waits on this object's monitor until the read thread clears reading. Status callbacks go
 * through a proxy that posts them to a handler created in init.
 */
package com.velbevia;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Accessory side of the USB link: opens our accessory and runs the packet read loop.
 */
class UsbAccessoryManager implements UsbTransfer.PacketSender, Runnable {
    /**
     * Created on the first getInstance call.
     */
    private static UsbAccessoryManager instance;

    private FileInputStream inputStream;
    private FileOutputStream outputStream;
    private UsbAccessory accessory;
    private ParcelFileDescriptor descriptor;
    private Context context;
    private UsbManager usbManager;
    private UsbTransfer.AccessoryListener listener;
    private Handler handler;
    private UsbTransfer.PacketListener transferListener;
    /**
     * Set before the read thread starts and cleared in its finally block. closeAccessory waits on
     * this monitor until it is false.
     */
    private boolean reading;

    /**
     * Attach leads to an open attempt, and detach closes the accessory if it is ours. A granted
     * permission leads to an open attempt; a denied one reports Status_NoPermission with an empty
     * identifier.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbAccessory accessory;

            Log.d("VELBEVIA", "UsbActionReceiver recv:" + intent);

            if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
                accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                tryOpenAccessory(accessory);
            } else if (action == UsbManager.ACTION_USB_ACCESSORY_DETACHED) {
                accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                closeAccessory(accessory);
            } else if (action == "com.velbevia.usbdevice.USB_PERMISSION") {
                accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (permission) {
                    tryOpenAccessory(accessory);
                } else {
                    Log.w("VELBEVIA", "no permisson for such accessory:" + accessory);
                    listener.onUSBAccessoryStatus("", UsbTransfer.Status_NoPermission);
                }
            }
        }
    };

    public static UsbAccessoryManager getInstance() {
        if ( instance == null ) instance = new UsbAccessoryManager();
        return instance;
    }

    /**
     * Optional before init, which fills context and usbManager only when they are still unset.
     */
    public void setContext(Context context) {
        this.context = context.getApplicationContext();
        usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * The Handler created here belongs to the calling thread's looper, so this must run on a
     * looper thread, and status callbacks are delivered there. The listener is wrapped so its
     * status calls are posted.
     */
    public void init(Context ctx, UsbTransfer.AccessoryListener l, UsbTransfer.PacketListener pl) {

        if (context == null) {
            context = ctx.getApplicationContext();
        }

        if ( usbManager == null ) {
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        }
        transferListener = pl;
        handler = new Handler();
        listener = new AccessoryListenerProxy(l);

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        filter.addAction("com.velbevia.usbdevice.USB_PERMISSION");
        context.registerReceiver(usbReceiver, filter);

        // if a accessory has attached, try open it
        openAttachedAccessories();

        Log.d("VELBEVIA", "init OK");
    }

    /**
     * Places the listener's string after the header, using the platform default charset, and sends
     * it as a command 2 packet with a length. It overwrites buffer from offset 0, and a string
     * longer than the buffer minus 12 bytes makes arraycopy throw.
     */
    private void writeSnoopResponse(byte[] buffer, boolean first) throws Exception {
        String snoopString = listener.getUSBSnoopString();
        byte[] deviceNameBytes = snoopString.getBytes();
        System.arraycopy(deviceNameBytes, 0, buffer, Packet.HEADER_LENGTH, deviceNameBytes.length);
        int len = Packet.writeHeaderWithLength(buffer, (byte) 2, 665838296, deviceNameBytes.length);
        send(buffer, len);
        Log.d("VELBEVIA", "write snoop response:" + snoopString + " ,first= " + first);
    }

    // return false if can't open it
    private boolean tryOpenAccessory(UsbAccessory usbAccessory) {

        // Accessories the listener rejects return false. Without permission, a request is sent and
        // false is returned; the open happens later, when the receiver gets a granted result.
        if (listener.isOurAccessory(usbAccessory)) {
            boolean havePermission = usbManager.hasPermission(usbAccessory);
            if (!havePermission) {
                PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.velbevia.usbdevice.USB_PERMISSION"), 0);
                usbManager.requestPermission(usbAccessory, permissionIntent);
            } else {
                synchronized (this) {
                    // If the same accessory is already open, it returns true without reopening.
                    if ( accessory!= null && accessory.equals(usbAccessory) ) {
                        return true;
                    }
                    //close current attached accessory first
                    closeAccessory(accessory);

                    descriptor = usbManager.openAccessory(usbAccessory);
                    if (descriptor == null) {
                        Log.w("VELBEVIA", "can't open accessroy:" + usbAccessory);
                    } else {
                        FileDescriptor fd = descriptor.getFileDescriptor();
                        outputStream = new FileOutputStream(fd);
                        inputStream = new FileInputStream(fd);

                        // The packet state is reset before Connected is reported, so the listener
                        // starts from a clean state.
                        transferListener.onUSBReset();
                        listener.onUSBAccessoryStatus(usbAccessory.getVersion(), UsbTransfer.Status_Connected);

                        accessory = usbAccessory;
                        // Set before the thread starts, so a close that comes right after the open
                        // still waits for the thread.
                        reading = true;

                        new Thread(this, "ReadLoop").start();
                        Log.i("VELBEVIA", "open accessory OK:" + accessory);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Stops at the first accessory that opens. A null or empty list is only logged.
     */
    private void openAttachedAccessories() {
        UsbAccessory[] accessoryList = usbManager.getAccessoryList();
        if ((accessoryList == null) || (accessoryList.length == 0)) {
            Log.e("VELBEVIA", "No Accessory List Found");
        } else {
            for (UsbAccessory usbAccessory : accessoryList) {
                if(tryOpenAccessory(usbAccessory))
                    break;
            }
        }
    }

    /**
     * Ignores null and accessories the listener rejects. The reset runs before the lock is taken.
     */
    private void closeAccessory(UsbAccessory closedAccessory) {
        if (closedAccessory == null || !listener.isOurAccessory(closedAccessory)) {
            return;
        }

        transferListener.onUSBReset();

        synchronized (this) {
            String version = closedAccessory.getVersion();

            accessory = null;
            // The descriptor is closed before the wait, so the read thread's blocked read can end
            // and let that thread clear reading.
            ByteUtils.closeDescriptor(descriptor);
            descriptor = null;
            outputStream = null;

            //wait for read thread exit
            while (reading) {
                try {
                    Log.d("VELBEVIA", "wait thread to exit...");
                    this.wait();
                    Log.d("VELBEVIA", "wait thread to exit done");
                } catch (InterruptedException e) {
                    //ignore
                }
            }

            inputStream = null;
            listener.onUSBAccessoryStatus(version, UsbTransfer.Status_Disconnected);
            Log.d("VELBEVIA", "close accessory OK");
        }
    }

    @Override
    public void send(byte[] data, int len) throws Exception {
        synchronized (this) {
            outputStream.write(data, 0, len);
        }
    }

    @Override
    public void run() {
        Log.i("VELBEVIA", "usb readLoop enter");
        // The same buffer receives reads and builds the outgoing reply packets.
        byte[] buffer = new byte[Packet.MAX_PACKET_SIZE];
        PacketBuffer packetBuffer= new PacketBuffer();
        Packet packet = new Packet();
        packet.data = buffer;

        boolean firstPacket = true;
        int len;

        transferListener.onUSBReset();
        try {
            // The listener's string is sent once before the first read.
            writeSnoopResponse(buffer, false);
            // A read result of 0 or -1 ends the loop as well as an exception does.
            while ((len = inputStream.read(buffer)) > 0) {
                packetBuffer.append(buffer, len);
                while (packetBuffer.extractPacket(false, packet)) {
                    // A command 1 packet, or whichever packet arrives first after opening, resets
                    // state and gets the string as reply. So the first packet is never passed to
                    // onPacketReceived.
                    if ( packet.command == 1 || firstPacket) {
                        transferListener.onUSBReset();
                        writeSnoopResponse(buffer, firstPacket);
                    } else {
                        transferListener.onPacketReceived(packet);
                    }
                    firstPacket = false;
                }
            }
            Log.w("VELBEVIA", "usb read return " + len);
        } catch (Exception e) {
            Log.e("VELBEVIA", "usb readLoop error:" + e);
        } finally {
            synchronized (this) {
                Log.i("VELBEVIA", "usb read thread will exit");
                // Clearing reading and notifying releases any closeAccessory waiting in another
                // thread.
                reading = false;
                this.notifyAll();
                // If another close already ran, accessory is null and this returns at once.
                // Otherwise this is the close for a read failure or end of stream, with reading
                // already false.
                closeAccessory(accessory);
            }
        }
        Log.i("VELBEVIA", "usb readLoop exited");
    }

    /** Posts accessory status callbacks to the handler created in init. */
    final class AccessoryListenerProxy implements UsbTransfer.AccessoryListener {
        UsbTransfer.AccessoryListener listener;

        public AccessoryListenerProxy(UsbTransfer.AccessoryListener listener ) {
            this.listener = listener;
        }
        @Override
        public String getUSBSnoopString() {
            return listener.getUSBSnoopString();
        }

        @Override
        public boolean isOurAccessory(UsbAccessory ac) {
            return listener.isOurAccessory(ac);
        }

        @Override
        public void onUSBAccessoryStatus(final String identify, final int status) {
            if ( listener!= null  ) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUSBAccessoryStatus(identify, status);
                    }
                });
            }
        }
    }
}
