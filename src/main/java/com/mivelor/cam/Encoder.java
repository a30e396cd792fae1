/*
 * Wraps a native encoder library. The constructor allocates direct buffers and hands them to
 * nativeInit, keeping its result as the error code. WriteFrame copies encoded bytes out of buf for
 * the ProcessFrame callback. The raw video and audio methods forward arrays unchanged, and audio
 * goes to the TWAudioEncoder only when no frame callback is set. The native methods also include
 * in-place image utilities such as rotation, watermarking and motion detection on byte arrays.
 */
package com.mivelor.cam;

import java.nio.ByteBuffer;

public class Encoder {
	public static final String ENC="Encoder";
	public ByteBuffer buf, audioBuf, videoBuf = null;
	public byte tempAudioBuf[] = new byte[250000]; 
	
	public static boolean loadError=false;
	/**
	 * Holds nativeInit's return value; stays 0 when the library failed to load.
	 */
	private int errorcode = 0;	
	
	private CamService.ProcessFrame frameCallBack = null;
	private TWAudioEncoder audioframeCallBack = null;
	
	public int GetErrorCode() { return errorcode; }
	
	
	
	public Encoder(int height, int width, boolean audioDisabled, int fps, int audioSamplingRate) {
		if (!loadError) {
			// With audio disabled, null is passed to nativeInit as the audio buffer.
			audioBuf = (!audioDisabled) ? ByteBuffer.allocateDirect(250000) : null;
			buf = ByteBuffer.allocateDirect(100000);
			// Two bytes per pixel: 640x480 gives 614400 bytes.
			videoBuf = ByteBuffer.allocateDirect(width*height*2);
			errorcode = nativeInit (height, width, fps, buf, audioBuf,videoBuf,audioSamplingRate);
		}
	}

	/**
	 * Releases native state first, then drops the buffer and callback references.
	 */
	protected void finalize() throws Throwable {
		nativeDestroy();
		audioBuf = null;
		buf = null;
		videoBuf = null;
		tempAudioBuf = null;
		frameCallBack = null;
		super.finalize();
	}
	
	public void addFrameCallBack(CamService.ProcessFrame cb) {
		frameCallBack = cb;
	}
	
	
	public void addAudioFrameCallBack(TWAudioEncoder cb) {
		audioframeCallBack =cb;
	}
	
	public void removeFrameCallBack() {
		frameCallBack = null;
	}

	
	/**
	 * Copies the first length bytes into a fresh array so the callback keeps data independent of
	 * buf's later contents; a length over buf's 100000-byte capacity throws
	 * BufferUnderflowException.
	 */
	public void WriteFrame(int length) {
		byte [] tempbuf = new byte[length];
		buf.rewind();
		buf.get(tempbuf, 0, length);
		if (null != frameCallBack) {
			frameCallBack.AddFrame(tempbuf);
		}
	}
	
	public void WriteRawVideoFrame(byte[] videoData, long uiPTS_full) {
		if (null != frameCallBack) {
			frameCallBack.AddRawFrame(videoData, uiPTS_full);
		}
	}
	
	/**
	 * The frame callback takes priority, and the audio encoder receives data only when no frame
	 * callback is set.
	 */
	public void WriteRawAudioFrame(byte[] data) {
		if (null != frameCallBack) {
			frameCallBack.AddRawAudioFrame(data);
		} else {
			if (null != audioframeCallBack) {
				audioframeCallBack.AddFrame(data);
			}
			
		}
	}
	
	private native int nativeInit(int height, int width, int fps, ByteBuffer buf, ByteBuffer audiobuf,ByteBuffer videobuf, int audioSamplingRate);
	public native void rotate180 (byte b[]);	//rotates the data in place
	public native void getNightVision(byte b[]);
	public native double getAvgIntensity(byte b[]);	//Returns the average Intensity of Y (image brightness)
	public native double WriteVideoFrame(long uiPTS_full);
	public native double WriteAudioFrame(int audioAMR_length);
	public native void nativeDestroy();
	public native void addWatermark(byte b[], byte logo[], int width, int height, int brightness);
	public native int isMotionDetected(byte b[], boolean resetBackground, double thresholdLow, double thresholdHigh, double ratioLimit);
	public native int isMotionDetectedZone(byte b[], boolean resetBackground, double thresholdLow, double thresholdHigh, double ratioLimit, String gridMask, boolean mirror);
	
	static {
		try {
	    	System.loadLibrary("encoder");
		} catch (UnsatisfiedLinkError e) {
	    	loadError=true;
	    }
	}
	
	
}
