package com.mivelor.cam;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TWAudioDecoder {
    public static final String TWADec = "TWAudioDec";

    private List<SoundSet> mSoundCollection;
    /**
     * Static and shared by all instances. A new instance releases and reconfigures the existing
     * decoder instead of creating another.
     */
    private static Decoder mDecoder = null;
    private long lastTime;
    private int mAudioSampleRate;
    private AudioTrack audioTrack;

    private SoundPresenter soundPresenter;
    private boolean restarted;

    private class SoundSet {
        public long pts;
        public byte[] sound;

        SoundSet(long pts, byte[] sound) {
            this.pts = pts;
            this.sound = sound;
        }
    }

    public TWAudioDecoder(int sampleRate) {
        LogManager.d(TWADec, "create TWAudioDecoder. sample rate = " + sampleRate);

        mSoundCollection = Collections.synchronizedList(new ArrayList<SoundSet>());

        lastTime = 0;
        mAudioSampleRate = sampleRate;
        if (mDecoder == null) {
            mDecoder = new Decoder(640, 480);
        } else {
            mDecoder.releaseDecoder();
        }
        // Set sound information before start thread
        mDecoder.setImageSize(640, 480);
        mDecoder.setAudioSampleRate(sampleRate);
        mDecoder.addAudioCallBack(this);    //여기로 콜백 달아놓으면 디코딩한 사운드 회신해준다.
    }

    // 사운드 들어오면 쓰레드 만들어서 플레이
    public void NewSoundTrackReady(ByteBuffer sound, int remainBytes, long pts) {
        LogManager.d(TWADec, "NewSoundTrackReady");
        byte[] outData = new byte[remainBytes];
        sound.get(outData);

        synchronized (mSoundCollection) {
            mSoundCollection.add(new SoundSet(pts, outData));
        }

        // The first chunk (lastTime 0), and the first after the player thread ended idle, creates
        // the AudioTrack and the player thread. Every chunk refreshes lastTime for the idle
        // timeout. After stop() it is -1, so a later chunk does not start playback again.
        if (lastTime == 0) {
            lastTime = System.currentTimeMillis();
            int audioBufSize = AudioTrack.getMinBufferSize(mAudioSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mAudioSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, audioBufSize, AudioTrack.MODE_STREAM);
            if (audioTrack != null) {
                if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                    audioTrack.play();
            }
            soundPresenter = new SoundPresenter();
            soundPresenter.start();
        }
        lastTime = System.currentTimeMillis();
    }


    // 사운드 받으면 디코더로 넘겨준다
    public void receivedAudioRawData(byte[] d) {
        LogManager.d(TWADec, "received " + d.length + " bytes");
        if (mDecoder != null) {
            mDecoder.writeFifoBuf(d, d.length);
        }
    }

    //종료
    public void stop() {
        if (mDecoder != null) mDecoder.releaseDecoder();
        if (soundPresenter != null) {
            soundPresenter.stopped = true;
            lastTime = -1;
        }
    }

    private class SoundPresenter extends Thread {
        public boolean stopped;

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);

            // A chunk is played only while at least two are queued, so the newest always waits.
            // After stop it drains down to one.
            while (!stopped || mSoundCollection.size() > 1) {
                if (mSoundCollection.size() > 1) {
                    byte[] sound = mSoundCollection.get(0).sound;
                    audioTrack.write(sound, 0, sound.length);
                    synchronized (mSoundCollection) {
                        mSoundCollection.remove(0);
                    }
                } else {
                    try {
                        sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // 5000 ms with no new chunk ends the thread, which then stops and releases the
                    // track, and the next chunk makes new ones.
                    if (System.currentTimeMillis() - lastTime > 5000) {
                        stopped = true;
                    }
                }
            }
            //스레드 끝냄.
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
            // ended idle, not by stop(): the next chunk starts playback again
            if (lastTime != -1) {
                lastTime = 0;
            }
        }
    }
}
