/*
 * Writes and checks the 12-byte header that starts every packet on the USB link, and returns total
 * sizes that callers pass straight to a sender. parseHeader fills a reusable Packet with the
 * command, payload length and parameter. For a payload, the caller places it at offset 12 before
 * or after writing the header.
 */
package com.velbevia;

import android.util.Log;

/**
 * Packet header for the TCP/USB link: a 5-byte magic, a 1-byte command,
 * a 2-byte payload length and a 4-byte parameter, little-endian.
 */
final class Packet {
    /**
     * 5 magic bytes, then 1 command byte, 2 length bytes and 4 parameter bytes.
     */
    public static final int HEADER_LENGTH = 12;
    /**
     * Largest payload length parseHeader accepts. The read loops also size their buffers with it.
     */
    public static final int MAX_PACKET_SIZE = 16384;
    byte command;
    short length;
    int param;
    byte [] data;

    static int writeHeader(byte[] data, byte command, int param) {
        return writeHeaderWithLength(data, command, param, 0);
    }

    /**
     * size is cast to short, and the return value counts header plus payload: a 10-byte payload
     * gives 22.
     */
    static int writeHeaderWithLength(byte[] data, byte command, int param, int size) {
        // magic
        data[0] = (byte)0xAC;
        data[1] = (byte)0xBD;
        data[2] = (byte)0x83;
        data[3] = 0x3;
        data[4] = 0x0;
        data[5] = command;
        ByteUtils.writeShort((short) size, data, 6);
        ByteUtils.writeInt(param, data, 8);
        return HEADER_LENGTH + size;
    }

    static int writeHeaderWithTrailer(byte[] data, byte command, int param, int trailer) {
        // The trailer int goes at offset 12 as a 4-byte payload, so the result is 16.
        ByteUtils.writeInt(trailer, data, HEADER_LENGTH);
        return writeHeaderWithLength(data, command, param, 4);
    }

    /**
     * Returns false on any magic mismatch. The array must hold 12 bytes from offset.
     */
    final static boolean parseHeader(byte[] data, int offset, Packet packet) {
        if ( data[offset ] != (byte)0xAC
                || data[offset + 1 ] !=  (byte)0xBD
                || data[offset + 2 ] !=  (byte)0x83
                || data[offset + 3 ] !=  (byte)0x3
                || data[offset + 4 ] !=  (byte)0x0
                ) {
            return false;
        }

        packet.command = data[offset + 5];
        packet.length = ByteUtils.readShort(data, offset + 6);
        // The length is read as a signed short, so values from 0x8000 up come back negative and
        // are rejected, as are 16385 to 32767. On this failure, command and length in packet are
        // already overwritten.
        if ( packet.length <0 || packet.length > Packet.MAX_PACKET_SIZE ) {
            Log.e("VELBEVIA", "bad head size:" + packet.length);
            return false;
        }

        packet.param = ByteUtils.readInt(data, offset + 8);
        return true;
    }
}
