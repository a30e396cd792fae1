/*
 * Feeds incoming media packets into a native FIFO and runs a native decoder that hands decoded
 * images and sound back to Java callbacks. writeFifoBuf and writeFifoBuf2 queue each packet's
 * length and audio flag, push the bytes through writeFifo, and once enough bytes have built up
 * they start startVideoDecoder once on a new audio-priority thread. The native side gets iobuf and
 * fifo at construction, and AllocateBuf creates the output buffer that NewImage and NewSoundTrack
 * rewind and pass on. Consumers read the queue head with getFrameSize and then pop it with
 * isAudioFrame, so those calls go in that order. releaseDecoder stops the decoder and clears the
 * queue and sizes.
 */
package com.mivelor.cam;

import android.os.Process;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class Decoder {
	public static final String DEC="Decoder";
	public ByteBuffer buf = null;
	/**
	 * Set by the static block when the library fails to load; the constructor then skips buffer
	 * allocation and nativeInit.
	 */
	public static boolean loadError=false;
	/**
	 * Running total of bytes written to the FIFO, compared against the start threshold;
	 * releaseDecoder sets it back to 0.
	 */
	private long bufLen = 0;
	
	private UserService.NewImageCallback imageCallBack = null;
	private TWAudioDecoder audioCallBack = null;
	/**
	 * Set to true before the decoder thread starts so that only one thread is launched; only
	 * releaseDecoder and finalize clear it, after stopDecoder.
	 */
	private boolean threadIsRunning=false;
	private ByteBuffer iobuf = null;
	private ByteBuffer fifo= null;
	public int width, height;
	
	/**
	 * One queued packet: writeFifoBuf always records isAudio as 1, and writeFifoBuf2 records the
	 * caller's flag.
	 */
	private class DataPacketType {
		int size=0;
		int isAudio=0;
		DataPacketType(int size, int isAudio) { this.size=size; this.isAudio=isAudio; }
	}

	private LinkedList<DataPacketType> frameSizeArray = new LinkedList<DataPacketType>();	//Tracks frame sizes as they come in and dispatches them as requested
	
	/**
	 * Despite the name, this sums raw bytes received in the current one-second window; frameRate
	 * counts NewImage calls in the same window.
	 */
	private int kbps=0; 
	private int frameRate=0;
	private long systemTime=0;	
	
	private int audioSampleRate=0;
	public void setImageSize(int width, int height) {
		this.width=width;
		this.height=height;
	}
	
	
	public void setAudioSampleRate(int sr) { audioSampleRate=sr;}
	
	public Decoder(int width, int height) {
		if (!loadError) {
			iobuf=ByteBuffer.allocateDirect(15360);	//Just a working buffer
			fifo=ByteBuffer.allocateDirect(500*1024);
			this.width=width;
			this.height=height;
			nativeInit(iobuf, fifo);
		}
	}
	
	protected void finalize() throws Throwable {
	    LogManager.i(DEC,"finalize");
	    if (threadIsRunning) {
	    	stopDecoder();
	    	threadIsRunning=false;
	    }
	    iobuf=null;
	    fifo=null;
		buf=null;
		System.gc();
		super.finalize();
	}

	
	public void releaseDecoder() {
		LogManager.d(DEC,"releaseDecoder");
		if (threadIsRunning) {
			stopDecoder();
	    	threadIsRunning=false;
	    }
		// Other threads read and write this list under the same lock, so it is cleared while
		// holding it.
		synchronized(frameSizeArray) {frameSizeArray.clear();}
		LogManager.d(DEC,"releaseDecoder done");
		imageCallBack=null;
		bufLen = 0;
		width = 0;
		height = 0;
		fifoReset();
	}
	
	

	public void addImageCallBack(UserService.NewImageCallback cb, int imageWidth, int imageHeight) {
		width=imageWidth; height=imageHeight;
		imageCallBack = cb;
	}

	public void addAudioCallBack(TWAudioDecoder cb) {
		audioCallBack = cb;
	}

	
	/**
	 * Counting here feeds the frame rate that writeFifoBuf2 reports. Rewinding lets the callback
	 * read buf from position 0.
	 */
	public void NewImage(long time) {	//JNI Callback
		frameRate++;
		
		buf.rewind();
		if (null != imageCallBack) {
			imageCallBack.NewImageReady(buf, time);
		}
	}

	public void NewSoundTrack(int length, long uiPTS) {	//JNI Callback
		buf.rewind();
		if (null != imageCallBack) {
			imageCallBack.NewSoundTrackReady(buf, length,uiPTS);
		}
		if (null != audioCallBack) {
			audioCallBack.NewSoundTrackReady(buf, length,uiPTS);
		}
	}
	
	//ImageConverter calls
	public native void reduceImageCount();
	public native void fifoNoMoreData();

	/**
	 * Peeks without removing, so repeated calls return the same size until isAudioFrame pops the
	 * entry; returns -1 when the queue is empty.
	 */
	public int getFrameSize() {
		synchronized(frameSizeArray) {
			if (frameSizeArray.size() > 0)
				return frameSizeArray.peekFirst().size;
		}

		return -1;
		
		
	}

	/**
	 * Removes the head entry; an empty queue returns 0, the same value as a video packet.
	 */
	public int isAudioFrame() {
		synchronized(frameSizeArray) {
			if (frameSizeArray.size() > 0)
				return frameSizeArray.removeFirst().isAudio;
		}
		return 0;
	}

	/**
	 * Replaces buf with a new direct buffer of bufferSize and updates the image size; StartAudio
	 * is requested for any hasAudio other than -1.
	 */
	public ByteBuffer AllocateBuf(int bufferSize, int videoWidth, int videoHeight, int hasAudio, int audio) {//hasAudio=-1 means we don't start the audio
		LogManager.i(DEC,"hasAudio = " + hasAudio + " width = " + videoWidth + " height = " +  videoHeight + " audio = " + audio);
		if (hasAudio != -1) {
			if (null != imageCallBack) {
				imageCallBack.StartAudio();
			}
		}
				
		buf = ByteBuffer.allocateDirect(bufferSize);
		width=videoWidth;
		height=videoHeight;
		return buf;
	}
	
	
	//------------------------------
	public void setVideoInfo(int kbps, int fr) {//Negative values are sent to the UI as 0.
		// Both values are clamped separately before being passed on.
		if (fr<0) fr=0; if (kbps<0) kbps=0;
		if (null != imageCallBack) {
			imageCallBack.SetVideoInfo(kbps, fr);
		}
	}
	//------------------------------


    public int writeFifoBuf(byte[] buffer, int length) {
    	synchronized(frameSizeArray) {
    		frameSizeArray.add(new DataPacketType(length,1));
    	}
    	
    	int bytes=writeFifo(buffer, length);
	    bufLen+=length;
	   	// The threshold is 5*1024 = 5120 bytes: three 2000-byte packets give 6000 after the third,
	   	// which starts the thread.
	   	if (bufLen > (5*1024) && !threadIsRunning) {
	   		threadIsRunning=true;
	   		Thread ts = new Thread (new Runnable() { public void run() { 
	   			Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);	//request higher thread priority
	   			
	   			LogManager.d(DEC,"w = "+width+" h = "+height);
	   			// Height goes before width, matching the native signature; a -1 result is reported
	   			// through decoderFailed.
	   			if (-1 == startVideoDecoder(height,width,audioSampleRate)) {//Start decoding thread
	   				if (null != imageCallBack) 
	   					imageCallBack.decoderFailed();
	   			}
	   		}});
	   		ts.start();
	   		
	    }
	   	return bytes;
    }

    public int writeFifoBuf2(byte[] buffer, int length, int isAudio) {
    	synchronized(frameSizeArray) {
    		frameSizeArray.add(new DataPacketType(length,isAudio));
    	}
	   	
	   	// Adds the whole array length, not length, so unused trailing bytes are counted too.
	   	kbps+=buffer.length;
	   	long now = System.currentTimeMillis();
	   	if (systemTime==0) systemTime=now;
	   	else {
	   		// Example: dt = 1000 ms, 250000 bytes and 24 frames give 250000/1000 = 250 and
	   		// (24+1)*1000/1000 = 25. With no frames, nothing is sent, but the window still resets.
	   		int dt=(int) (now-systemTime);
	   		if ((dt)>=1000) {
	   			if (frameRate>0) 
	   				setVideoInfo(kbps/dt,((frameRate+1)*1000)/dt);
	   			kbps=0; frameRate=0; systemTime=now;
	   		}
	   	}
	   	
	   	int bytes=writeFifo(buffer, length);
	    bufLen+=length;

	   	// This path waits for 15*1024 = 15360 bytes, the same as the iobuf size, before starting
	   	// the decoder.
	   	if (bufLen > (15*1024) && !threadIsRunning) {
	   		threadIsRunning=true;
	   		Thread ts = new Thread (new Runnable() { public void run() { 
	   			Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);	//request higher thread priority
	   			LogManager.d(DEC,"w = "+width+" h = "+height);
	   			if (-1 == startVideoDecoder(height,width,audioSampleRate)) {//Start decoding thread
	   				if (null != imageCallBack) 
	   					imageCallBack.decoderFailed();
	   			}
	   		}});
	   		ts.start();
	    }
	   	return bytes;
    }

    
	//-----------------------------
	public native int startDecoder(int width, int height, int oksend);
	public native int startVideoDecoder(int height, int width, int audioSampleRate);
	private native int nativeInit(ByteBuffer iobuf, ByteBuffer fifo); 
	private native void nativeDestroy();
	private native void stopDecoder();
	private native void fifoReset();
	private native int writeFifo(byte[] buffer, int length);
		
	//--------------------------------
    static {
    	// A missing library is recorded in loadError rather than thrown, so the class still loads.
    	try {
    		System.loadLibrary("decoder");
    	} catch (UnsatisfiedLinkError e) {
    		loadError=true;
    	}
    }
}
