/*
 * Converts shorts and ints to and from little-endian bytes at a given array offset, for building
 * and parsing packet headers. It also offers a sleep that ignores interrupts and close helpers
 * that ignore null and swallow any exception from close, so cleanup code can call them on fields
 * that may already be gone.
 */
package com.velbevia;

import android.os.ParcelFileDescriptor;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

final class ByteUtils {
    /**
     * Low byte first: 0x1234 puts 0x34 at dstpos and 0x12 at dstpos + 1. The array needs two bytes
     * from dstpos.
     */
    final static void writeShort(short value, byte[] dst, int dstpos) {
        dst[dstpos + 0] = (byte) (value & 0x00FF);
        dst[dstpos + 1] = (byte) ((value >> 8) & 0x00FF);
    }

    final static short readShort(byte[] src, int p) {
        // The masks stop a negative low byte from sign-extending into the high byte: bytes 0x34,
        // 0x12 read as 0x1234, and bytes 0xFF, 0xFF read as -1.
        return (short) (((( (short)(src[p+1]<<8)) &0x0000ff00) | (src[p] & 0x000000ff)));
    }

    final static void writeInt(int v, byte[] dst, int dstpos) {
        dst[dstpos + 0] = (byte) (v & 0xFF);
        dst[dstpos + 1] = (byte) ((v >> 8) & 0xFF);
        dst[dstpos + 2] = (byte) ((v >> 16) & 0xFF);
        dst[dstpos + 3] = (byte) ((v >> 24) & 0xFF);
    }

    final static int readInt(byte[] src, int p) {
        // Each shifted byte is masked to its own lane so a negative byte cannot spread sign bits
        // upward. For example, bytes 01 00 00 80 give 0x80000001.
        return (src[p + 3] << 24) & 0xff000000
                | (src[p + 2] << 16) & 0x00ff0000
                | (src[p + 1]<<8) & 0x0000ff00
                | ((src[p] & 0x000000ff));

    }

    static public void sleep(int time) {
        try {
            // An interrupt ends the sleep early and is not rethrown, so the caller cannot tell a
            // short sleep from a full one.
            Thread.sleep(time);
        } catch (InterruptedException e) {
            //do nothing
        }
    }

    static public void closeDescriptor(ParcelFileDescriptor descriptor) {
       try {
            if ( descriptor != null ) {
                descriptor.close();
            }
        } catch ( Exception e) {
            // ignore
        }
     }

    static public void closeInputStream(InputStream ins) {
        try {
            if ( ins != null ) {
                ins.close();
            }
        } catch ( Exception e) {
            // ignore
        }
    }


    static public void closeOutputStream(OutputStream out) {
        try {
            if ( out != null ) {
                out.close();
            }
        } catch ( Exception e) {
            // ignore
        }
    }

    static public void closeSocket(Socket s) {
        try {
            if ( s != null ) {
                s.close();
            }
        } catch ( Exception e) {
            // ignore
        }
    }
}
