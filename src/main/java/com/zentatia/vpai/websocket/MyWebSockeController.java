/*
 * Commands a caller can issue to the remote device; MediaWebSocketClient implements each one by
 * queueing a JSON request and returning at once.
 */
package com.zentatia.vpai.websocket;

public interface MyWebSockeController {
	public int toggleRecord();
	public int startRecord();
	public int stopRecord();
	public int startPreview();
	public int stopPreview();
	public int takePicture();
	public int seek(int progress, int len);
	public int getVideoInfo();
	public int setAudioOn(int on);
	public int setResolution(int w, int h);
	public int disconnect();
	/**
	 * cb receives the raw reply text carrying this request's cookie, on the main thread.
	 */
	public int startLiveStream(String streamurl, String streamid, int width, int height, String title, long time, MediaWebSocketClient.OnWebsocketMessageCallback cb);
	public int stopLiveStream(String streamid, MediaWebSocketClient.OnWebsocketMessageCallback cb);
	public int getLiveStreamStatus(MediaWebSocketClient.OnWebsocketMessageCallback cb);
	public int updateLocation(double latitude, double longitude);
}
