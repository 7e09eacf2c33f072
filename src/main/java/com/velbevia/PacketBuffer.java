/*
 * Accumulates link bytes in a fixed 32768-byte array and cuts out one packet per call. Bytes are
 * skipped one at a time until a 12-byte header parses and, in snoop mode, matches the accepted
 * commands and param.
 */
package com.velbevia;

import android.util.Log;

//缓存读到的数据，解析内容
class PacketBuffer {
	private final byte[] data;
	private int writePos;

	PacketBuffer() {
		this.data = new byte[32768];
	}

	/**
	 * If the new bytes would reach the array's end, everything already buffered is dropped and
	 * writing restarts at 0.
	 */
	void append(byte[] buf, int len) {
		// 检查错误，超过缓冲区的长度异常
		if (this.writePos + len >= this.data.length) {
			Log.e("VELBEVIA", "reader buf overflow:" + writePos + ",len=" + len);
			writePos = 0;
		}
		System.arraycopy(buf, 0, this.data, this.writePos, len);
		this.writePos += len;
	}

	/**
	 * During the scan, writePos counts the bytes left from offset, so each skipped byte moves
	 * offset up and writePos down. Returns true only when a whole payload was copied into p.data.
	 */
	boolean extractPacket(boolean snoop, Packet p) {
		boolean found = false;

		// 找到一个解包地址
		int offset = 0;
		while (writePos >= 12) {
			if (!Packet.parseHeader(data, offset, p)) {
				if (offset == 0)
					Log.e("VELBEVIA", "loop unmatch magic:" + this.data[offset] + "," + offset);
			} else {
				if (snoop && (p.command != 1 && p.command != 2)) {
					if (offset == 0)
						Log.d("VELBEVIA", "Not snoop packet:" + p.command + ",off=" + offset + "/size=" + writePos);
				} else if (snoop && p.param != 665838296) {
					if (offset == 0)
						Log.d("VELBEVIA", "Not snoop socketid:" + p.param + ",off=" + offset + "/size=" + writePos);
				} else {
					// A header whose payload has not fully arrived stops the scan and keeps its
					// bytes for a later call. For example, 40 bytes holding 3 junk bytes, then a
					// header and a 20-byte payload, give offset 35 and writePos 5.
					int totalLen = p.length + 12;
					if (writePos < totalLen) {
						Log.w("VELBEVIA", "Not Enough Data Left, needed:" + totalLen + ",Left:" + writePos);
					} else {
						found = true;
						System.arraycopy(data, offset + 12, p.data, 0, p.length);
						writePos -= totalLen;
						offset += totalLen;
					}
					break;
				}
			}
			offset++;
			writePos--;
		}

		// Moves the unscanned tail to index 0 so the next append and scan continue from it.
		if (offset > 0) {
			if (writePos > 0)
				System.arraycopy(data, offset, data, 0, writePos);
		}
		return found;
	}
}
