/*
 * A growable byte buffer whose front bytes can be handed out and removed.
 */
package com.velbevia;

import java.io.ByteArrayOutputStream;

// 读取数据
class DrainableBuffer extends ByteArrayOutputStream {
	public DrainableBuffer(int size) {
		super(size);
	}

	/**
	 * Copies up to dst.length front bytes into dst and shifts the rest down. For example, 5000
	 * buffered with a 4096-byte dst returns 4096 and keeps 904.
	 */
	int drainTo(byte[] dst) {
		if (this.count > dst.length) {
			int len = dst.length;
			System.arraycopy(this.buf, 0, dst, 0, dst.length);
			System.arraycopy(this.buf, len, this.buf, 0, this.count - len);
			this.count -= len;
			return len;
		} else {
			int len = this.count;
			System.arraycopy(this.buf, 0, dst, 0, len);
			this.count = 0;
			return len;
		}
	}
}
