/*
 * Pairs a byte array, stored as given, with an integer PTS and an optional isGPSPacket flag.
 */
package com.pelvevan.vpai.VrPlayer;

public final class MediaPacket{

	byte[] mData;
    int mPTS;
    public boolean isGPSPacket = false;
    
    public MediaPacket(byte[] d,int pts) {
    	mData = d;
        mPTS = pts;
    }
    
    public MediaPacket(byte[] d,int pts,boolean gps) {
        mData = d;
        mPTS = pts;
        isGPSPacket = gps;
    }
    
}
