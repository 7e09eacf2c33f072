/*
 * Events and replies MediaWebSocketClient delivers, namely connection state, per-command results
 * keyed by the reply's "cmd", pushed status changes and media frames.
 */
package com.zentatia.vpai.websocket;

import java.nio.ByteBuffer;

public interface MyWebSocketListener {
	public int onWebSocketConnected();
	public int onWebSocketDisconnected();
	public int onWebSocketError();
	public void onStartPreviewCallback(int ret);
	public void onStopPreviewCallback(int ret);
	public void onStartRecordCallback(int ret, int recordtime, String detail);
	public void onStopRecordCallback(int ret, String file);
	public void onTakePictureCallback(int ret, String file, int flag);
	public void onSeekCallback(int ret);	
	public void onVideoInfoCallback(int ret);
	public void onVideoError(int ret);
	public void onTakingPicture(int ret);
	public void onLiveStreamStatusChanged(int status);
	/**
	 * bytes is positioned at the media payload that follows the frame's JSON header, and time and
	 * audio come from that header.
	 */
	public void onVideoDataCallback(ByteBuffer bytes, int kind, int audio, int time);
}
