/*
 * Records mono 16-bit PCM from the microphone into the Encoder's audioBuf, encodes it in 2048-byte
 * steps and sends the resulting frames through ComManager. The constructor builds the Encoder,
 * registers this object for audio frames and starts recording at once, after announcing the sample
 * rate. Recording callbacks run on a HandlerThread. AddFrame sends encoded frames either raw or
 * with an indexed header, depending on ComManager's P2P status. stopAudioEncoder raises the
 * stopped flag first, so an in-flight callback stops encoding, then releases the recorder and
 * quits the thread.
 */
package com.mivelor.cam;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.mivelor.manager.ComManager;

import java.nio.Buffer;
import java.nio.BufferOverflowException;

public class TWAudioEncoder {
    public static final String TWAEnc = "TWAudioEnc";

    private AudioRecord mAudioRecorder = null;
    private boolean stopped = false;
    private Encoder mEncoder = null;
    private ComManager comManager;
    /**
     * Holds the last value WriteAudioFrame returned; it is only logged.
     */
    private double audio_pts;
    /**
     * Numbers frames sent over P2P; it advances only on that path, not when sendFrame is used.
     */
    private int frameIndex = 0;
    private int mAudioBufSize;
    private int mAudioSampleRate;
    private HandlerThread recordingThread;

    //오디오 녹음하고 인코딩하고 전송.
    public TWAudioEncoder(int sampleRate, ComManager manager) {
        LogManager.d(TWAEnc, "start TWAudioEncoder. sampleRate = " + sampleRate);

        mAudioSampleRate = sampleRate;
        comManager = manager;
        audio_pts = 0;
        frameIndex = 0;

        mEncoder = new Encoder(640, 480, mAudioSampleRate == 0, 35, mAudioSampleRate);

        mEncoder.addAudioFrameCallBack(this);
        startAudioEncoder();
    }

    // 오디오 녹음 + Command 전송
    private void startAudioEncoder() {
        // With a 16000 Hz rate the command sent before recording starts is "A0-16000".
        String cmd = "A0-" + mAudioSampleRate;
        comManager.sendMsg(cmd, null);
        mAudioBufSize = AudioRecord.getMinBufferSize(mAudioSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        // The recorder's buffer is 20 times the minimum size, so it can hold a backlog while the
        // callback thread drains it.
        mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, mAudioSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mAudioBufSize * 20);

        if (mAudioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
            // The period is in frames of 2 bytes each, so half the minimum size in bytes fires
            // once per mAudioBufSize bytes, which is one read of audioData; for example, 1280
            // bytes gives 640 frames.
            mAudioRecorder.setPositionNotificationPeriod(mAudioBufSize / 2);

            final byte[] audioData = new byte[mAudioBufSize];
            ((Buffer) mEncoder.audioBuf).rewind();

            // Callbacks go to this thread's looper, so reads and encoding run off the main thread.
            recordingThread = new HandlerThread("AudioRecoderThread", Process.THREAD_PRIORITY_URGENT_DISPLAY);
            recordingThread.start();

            mAudioRecorder.setRecordPositionUpdateListener(new AudioRecord.OnRecordPositionUpdateListener() {
                @Override
                public void onPeriodicNotification(AudioRecord record) {
                    if (stopped)
                        return;

                    try {
                        int audioSize = mAudioRecorder.read(audioData, 0, mAudioBufSize);
                        // A failed read with a negative size, or a full audioBuf, throws here, and
                        // that chunk is dropped.
                        mEncoder.audioBuf.put(audioData, 0, audioSize);

                    } catch (BufferOverflowException | IndexOutOfBoundsException | NullPointerException e) {
                        // Ignore this exception.
                    }
                    int remaining = mEncoder.audioBuf.position();
                    // Each pass encodes, then moves the bytes after the first 2048 to the front;
                    // for example, position 5000 becomes 2952, then 904, and the loop stops.
                    while (!stopped && remaining > 2048) {
                        audio_pts = mEncoder.WriteAudioFrame(0);
                        LogManager.d(TWAEnc, "audio_pts = " + audio_pts);
                        ((Buffer) mEncoder.audioBuf).rewind();
                        mEncoder.audioBuf.get(mEncoder.tempAudioBuf, 0, mEncoder.audioBuf.remaining());
                        ((Buffer) mEncoder.audioBuf).rewind();
                        mEncoder.audioBuf.put(mEncoder.tempAudioBuf, 2048, remaining - 2048);
                        remaining = mEncoder.audioBuf.position();
                    }
                }

                @Override
                public void onMarkerReached(AudioRecord record) {
                    //do nothing
                }
            }, new Handler(recordingThread.getLooper()));

            mAudioRecorder.startRecording();
            // One read straight after start takes the first buffer's worth without encoding it.
            mAudioRecorder.read(audioData, 0, mAudioBufSize);
        } else {
            // A recorder that fails to initialize is released and set to null, so no thread starts
            // and stopAudioEncoder skips the release steps.
            mAudioRecorder.release();
            mAudioRecorder = null;
        }
    }


    // Audio 녹음 중지
    public void stopAudioEncoder() {
        LogManager.d(TWAEnc, "stop TWAudioEncoder");
        stopped = true;

        if (mAudioRecorder != null) {
            mAudioRecorder.setRecordPositionUpdateListener(null);
            mAudioRecorder.stop();
            mAudioRecorder.release();
            mAudioRecorder = null;
            recordingThread.quit();
        }
    }

    public void AddFrame(byte[] encodedFrame) {
        // For status -1 or 6 the frame goes through sendFrame with a "tw-" prefix, and frameIndex
        // is not advanced.
        if (comManager.getP2PComStatus() == -1 || comManager.getP2PComStatus() == 6) {
            comManager.sendFrame("tw-", encodedFrame, 0);
            return;
        }

        // With frameIndex 3 the packet is the bytes of "A3-" followed by the encoded frame.
        String cmd = "A" + frameIndex + "-";
        byte[] dataCmd = new byte[cmd.length() + encodedFrame.length];
        byte[] cmdBytes = cmd.getBytes();

        // Set cmd string in byte array
        System.arraycopy(cmdBytes, 0, dataCmd, 0, cmdBytes.length);

        // Copy encoded data beyond the first N byte
        System.arraycopy(encodedFrame, 0, dataCmd, cmdBytes.length, encodedFrame.length);

        comManager.sendP2p(dataCmd);
        frameIndex++;
    }
}
