/*
 * Declares the status codes and callback types the USB code and TCPProxy share. Received packets
 * and link resets go to a PacketListener, outgoing bytes go through a PacketSender, and
 * AccessoryInformation carries the six strings that enableAccessoryMode sends.
 */
package com.velbevia;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;

public class UsbTransfer {
	public static final int Status_Disconnected = 0;
	public static final int Status_Probe_Start = 1;
	public static final int Status_Probe_Error = 2;
	public static final int Status_Connected = 100;
	public static final int Status_NoPermission = -500;

	interface PacketListener {
		public void onPacketReceived(Packet p);

		public void onUSBReset();
	}

	interface PacketSender {
		/**
		 * Sends the first len bytes of buf. TCPProxy lets some failures propagate and swallows
		 * others during teardown.
		 */
		void send(byte[] buf, int len) throws Exception;
	}

	public static final class AccessoryInformation {
		/**
		 * enableAccessoryMode sends these in declaration order under indexes 0 to 5; a null field
		 * throws there.
		 */
		public String manufacturer, model, description, version, url, serial;
	}

	public interface DeviceListener {
		int checkDeviceMode(UsbDevice device);

		AccessoryInformation getAccessoryInformation();

		void onUSBDeviceStatus(String identify, int status);

		void onCustomCommand(byte command, byte[] data);
	}

	public interface AccessoryListener {
		boolean isOurAccessory(UsbAccessory accessory);

		String getUSBSnoopString();

		void onUSBAccessoryStatus(String identify, int status);
	}
}
