/*
 * Switches an attached USB device into accessory mode using vendor control transfers, each with a
 * 10-second timeout. enableAccessoryMode first reads a two-byte probe reply, then sends the six
 * AccessoryInformation strings and a switch request. enableBulkMode is an independent single
 * request.
 */
package com.velbevia;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

// 配件协议，通过允许配件协议来开启配件模式，发送配件编号
final class AccessoryProtocol {
	/**
	 * Sends the string's default-charset bytes followed by one zero byte, tagged with index; "abc"
	 * goes out as 4 bytes. A null string throws from getBytes.
	 */
	static void sendString(UsbDeviceConnection conn, int index, String string) {
		byte[] buffer = string.getBytes();
		byte[] b = new byte[buffer.length + 1];
		System.arraycopy(buffer, 0, b, 0, buffer.length);
		b[buffer.length] = 0;
		conn.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR, 52, 0, index, b, b.length, 10000);
	}

	/**
	 * Returns true whatever the transfer result is.
	 */
	static boolean enableBulkMode(UsbDeviceConnection conn) {
		conn.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR, 0x71, 0, 0, null, 0, 10000);
		Log.d("VELBEVIA", "setBulkMode Done");
		return true;
	}

	// 开启配件模式
	static boolean enableAccessoryMode(UsbDeviceConnection conn, UsbTransfer.AccessoryInformation info) {
		// The probe buffer is pre-filled, so a read the device leaves unanswered keeps both bytes
		// unchanged. The strings and switch request go out only when neither byte still holds its
		// pre-filled value.
		boolean accessoryMode = false;
		// 查看支持的协议版本
		byte[] protocol = new byte[] { (byte) 0xBA, (byte) 0xAD };
		// 获取设备支持的协议
		conn.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR, 51, 0, 0, protocol, protocol.length, 10000);
		Log.d("VELBEVIA", "protocol version " + protocol[0] + "," + protocol[1]);
		// 不准确的判断
		if (protocol[0] != (byte) 0xBA && protocol[1] != (byte) 0xAD) {
			sendString(conn, 0, info.manufacturer);
			sendString(conn, 1, info.model);
			sendString(conn, 2, info.description);
			sendString(conn, 3, info.version);
			sendString(conn, 4, info.url);
			sendString(conn, 5, info.serial);

			// The device to switch into accessory mode
			conn.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR, 53, 0, 0, null, 0, 10000);
			Log.d("VELBEVIA", "setAccessoryMode Done");
			accessoryMode = true;
		}
		// True only when the switch request was sent; the transfers' own return values are never
		// checked.
		return accessoryMode;
	}

}
