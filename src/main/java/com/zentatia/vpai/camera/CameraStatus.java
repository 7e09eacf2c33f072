/*
 * Integer result codes for media recording, grouped by range: -1 to -5 cover recording state,
 * storage and clip length, -10 to -13 source and encoder setup, -20 and -21 seeking, then -30 and
 * -100 for the remaining errors.
 */
package com.zentatia.vpai.camera;

public class CameraStatus {
/**
 * Zero is the only non-error value; every error code is negative.
 */
public static final int MEDIA_RECORDER_ERROR_NO_ERROR = 0;

	/** 已经开始录振，请先停止当前录影 */
	public static final int MEDIA_RECORDER_ERROR_ALREADY_START = -1;

	/** 录影文件还没有开始录，请先开始录影 */
	public static final int MEDIA_RECORDER_ERROR_NOT_START = -2;

	/** 存储设备出错 */
	public static final int MEDIA_RECORDER_ERROR_STORAGE = -3;

	/** 存储容量不够 */
	public static final int MEDIA_RECORDER_ERROR_STORAGE_NOT_ENOUGH = -4;

	/** 录影长度太短 */
	public static final int MEDIA_RECORDER_ERROR_TOO_SHORT = -5;

	/** 视频输入源设置错误 */
	public static final int MEDIA_RECORDER_ERROR_VIDEO_SOURCE = -10;

	/** 视频编码器设置错误 */
	public static final int MEDIA_RECORDER_ERROR_VIDEO_ENCODER = -11;

	/** 音频输入源设置错误 */
	public static final int MEDIA_RECORDER_ERROR_AUDIO_SOURCE = -12;

	/** 音频编码器设置错误 */
	public static final int MEDIA_RECORDER_ERROR_AUDIO_ENCODER = -13;

	/** 拖动文件失败 */
	public static final int MEDIA_RECORDER_ERROR_SEEK = -20;
	
	/** 拖动的文件已经不存在 */
	public static final int MEDIA_RECORDER_ERROR_SEEK_MISS_FILE = -21;

	public static final int MEDIA_RECORDER_ERROR_FFMPEG = -30;
	/** 未知错误 */
	public static final int MEDIA_RECORDER_ERROR_UNKNOWN = -100;
}
