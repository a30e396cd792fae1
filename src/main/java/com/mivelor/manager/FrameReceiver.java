/*
 * Turns raw peer-to-peer messages from receivedFrames into events for the ComManager's listener,
 * dispatching on the first byte: 'p' image segments, 'a' audio, 'r' resend requests and 'A'
 * two-way audio. Image segments are collected in FrameBuf entries kept in ascending frame-id
 * order. When the oldest buffer holds every segment, its segments are joined into one JPEG array
 * and sent as EVENT_USER_NEW_IMAGE2. Gaps in frame or segment ids cause resend requests through
 * sendP2p, and buffers older than one second are delivered if complete or dropped otherwise. The
 * loop runs until close() sets the stop flag and wakes it.
 */
package com.mivelor.manager;

import com.mivelor.cam.LogManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Thread that processes received p2p data: reassembles image segments into frames,
 * passes audio data on and requests resends of missing segments.
 */
public
class FrameReceiver extends Thread{
    /**
     * Set only by close(). It is checked on every loop pass and again just before waiting, so a
     * close that comes between those checks does not leave the thread blocked.
     */
    private boolean stop = false;
    /**
     * Frame id from the latest image header, reset to 0 when parsing fails. Id 0 is never above
     * lastMajorId, so a segment with an unreadable id is usually not stored.
     */
    private long majorId = 0L;
    /**
     * Highest frame id seen so far. When the buffer list is empty, only an id above this starts a
     * new buffer, so late segments of frames already delivered or dropped are ignored.
     */
    private long lastMajorId = 0L;
    private int segId = 0;
    private long currentTimeStamp = 0L;
    /**
     * Touched only by this thread. Index 0 always holds the oldest frame, and frames are delivered
     * in that order.
     */
    private ArrayList<FrameBuf> frameBufArray = new ArrayList<>();

    public static Object NewFrameLock = new Object();
    /**
     * Messages are read from index 0 under the list's own lock, so the read and the removal happen
     * as one step.
     */
    public List<byte[]> receivedFrames = Collections.synchronizedList(new LinkedList<byte[]>());
    private ComManager comManager;

    FrameReceiver(ComManager comManager){
        this.comManager = comManager;
    }

    @Override
    public void run(){
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

        while(!stop){

            currentTimeStamp = System.currentTimeMillis();
            // Each buffer's ts is its creation time. For example, if buffers made 1500 ms and 400
            // ms ago are queued, only the first is flushed and the inner loop stops at the second.
            if(!frameBufArray.isEmpty() && (currentTimeStamp - frameBufArray.get(0).ts) > 1000) { //check 1 second
                while (frameBufArray.size() > 0) {
                    if ((currentTimeStamp - frameBufArray.get(0).ts) > 1000) {
                        if (frameBufArray.get(0).missingId.size() <= 0 && frameBufArray.get(0).totalSegments != -1 && comManager.getEventListener() != null) {
                            // only draw the frame when all missing segments get filled
                            // combine segments into jpeg data

                            int frameSize = 0;
                            for (int i = 0; i < frameBufArray.get(0).totalSegments; i++) {
                                frameSize += frameBufArray.get(0).bufArray[i].length;
                            }

                            byte[] jpeg = new byte[frameSize];

                            int currentPos = 0;
                            for (int i = 0; i < frameBufArray.get(0).totalSegments; i++) {
                                System.arraycopy(frameBufArray.get(0).bufArray[i], 0, jpeg, currentPos, frameBufArray.get(0).bufArray[i].length);
                                currentPos += frameBufArray.get(0).bufArray[i].length;
                            }
                            comManager.getEventListener().handleCommEvents(ComManager.EVENT_USER_NEW_IMAGE2, null, jpeg);
                        }
                        // The buffer is removed whether or not it was complete, so an incomplete
                        // frame that times out is dropped.
                        frameBufArray.remove(0);
                    } else {
                        break;
                    }
                }
            }

        try {
            byte[] data = null;
            // After a wait, data stays null and the loop starts again, so the timeout flush runs
            // before the next message is taken.
            if(receivedFrames.isEmpty()){
                synchronized (this) {
                    try {
                        if (receivedFrames.isEmpty() && !stop) wait(); // wait until notified of new data (checked again under the lock it is notified with)
                    } catch (InterruptedException e) {}
                }
            }else{
                synchronized (receivedFrames){
                    data = receivedFrames.get(0);
                    receivedFrames.remove(0);
                }
            }

            if(data == null){continue;}
            
            // The header runs up to the first '-'. For example, "p7:2_5-<bytes>" gives frame 7,
            // segment 2 of 5 segments. A header without ':' or '_' makes substring throw
            // StringIndexOutOfBoundsException, and the outer catch drops the message.
            if( data[0] == 112/*p*/){
                for(int i = 1; i < data.length; i++){
                    // process image segments

                    if( data[i] == 45 ){

                        byte[] headerArray = new byte[i];
                        System.arraycopy(data, 0, headerArray, 0, i);
                        String header = new String(headerArray,"UTF-8");

                        int imageDatasize = data.length - i - 1;  // ascii code for '-'is 45
                        byte[] imageArray = new byte[imageDatasize];
                        System.arraycopy(data, i + 1, imageArray, 0, imageDatasize);

                        try {
                            majorId = Long.parseLong(header.substring(1, header.indexOf(":")));
                            segId = Integer.parseInt(header.substring(header.indexOf(":")+1, header.indexOf("_")));
                        } catch (NumberFormatException e) {majorId = 0L;}

                        // With no buffers pending, a new frame starts only if its id is above
                        // every id seen before.
                        if (frameBufArray.size() == 0) {
                            if (majorId > lastMajorId) {
                                int segCount = parseSegCount(header);
                                FrameBuf fBuf = new FrameBuf(System.currentTimeMillis(), majorId, segCount);
                                frameBufArray.add(fBuf);
                                frameBufArray.get(frameBufArray.size() - 1).setData(imageArray, segId);
                            }
                        } else if (frameBufArray.get(frameBufArray.size() - 1).majorId >= majorId) {
                            for (int j = 0; j < frameBufArray.size(); j++) {
                                if (frameBufArray.get(j).majorId == majorId) {
                                    if (frameBufArray.get(j).totalSegments == -1) {
                                        int segCount = parseSegCount(header);
                                        frameBufArray.get(j).setTotalSegments(segCount);
                                    }
                                    frameBufArray.get(j).setData(imageArray, segId);
                                    break;
                                }
                            }
                        } else {
                            // A newer frame has arrived, so each segment still missing from the
                            // newest buffer is requested again. For example, with frame 7 missing
                            // segment 3 the request is "r1-7:3".
                            if (!frameBufArray.get(frameBufArray.size()-1).missingId.isEmpty() && frameBufArray.get(frameBufArray.size()-1).totalSegments != -1) {
                                // missing image segments found in the previous frame buffer, request for resend
                                // 'r1-' is followed by majorId:segId of the missing segment
                                for (int j = 0; j < frameBufArray.get(frameBufArray.size()-1).missingId.size(); j++) {
                                    comManager.sendP2p(("r1-" + frameBufArray.get(frameBufArray.size()-1).majorId + ":" + frameBufArray.get(frameBufArray.size()-1).missingId.get(j)).getBytes());
                                }
                            }
                            //handle missed frames
                            if ((majorId - frameBufArray.get(frameBufArray.size()-1).majorId) > 1) {
                                // If the newest buffer is frame 7 and frame 10 arrives, missed is
                                // 2. Placeholders for frames 8 and 9 are appended, and "r0-8" and
                                // "r0-9" are sent.
                                long missed = majorId - frameBufArray.get(frameBufArray.size()-1).majorId - 1;
                                long lastMId = frameBufArray.get(frameBufArray.size()-1).majorId;
                                for (long s = 1; s <= missed; s++) {
                                    // all missed images need to be injected to the frameBuf
                                    FrameBuf fb = new FrameBuf(System.currentTimeMillis(), s + lastMId);
                                    frameBufArray.add(fb);
                                    comManager.sendP2p(("r0-" + (s + lastMId)).getBytes());
                                }
                            }

                            // A negative or non-numeric count throws NumberFormatException here,
                            // so the frame is not added. Any placeholders added just before it
                            // remain.
                            int segCount = parseSegCount(header);
                            FrameBuf fBuf = new FrameBuf(System.currentTimeMillis(), majorId, segCount);
                            frameBufArray.add(fBuf);
                            frameBufArray.get(frameBufArray.size() - 1).setData(imageArray, segId);
                        }

                        if (majorId > lastMajorId) {
                            lastMajorId = majorId;
                        }

                        // Only complete frames at the front are delivered, so a complete later
                        // frame waits until the earlier frames fill in or time out. With no
                        // listener set, complete frames are still removed, without being
                        // delivered.
                        while (frameBufArray.size() > 0 && frameBufArray.get(0).missingId.isEmpty() && frameBufArray.get(0).totalSegments != -1) {
                            if (comManager.getEventListener() != null) {
                                // combine segments into jpeg data
                                int finalImageSize = 0;
                                for (int s = 0; s < frameBufArray.get(0).totalSegments; s++) {
                                    finalImageSize += frameBufArray.get(0).bufArray[s].length;
                                }

                                byte[] jpeg1 = new byte[finalImageSize];

                                int curPos = 0;
                                for (int s = 0; s < frameBufArray.get(0).totalSegments; s++) {
                                    System.arraycopy(frameBufArray.get(0).bufArray[s], 0, jpeg1, curPos, frameBufArray.get(0).bufArray[s].length);
                                    curPos += frameBufArray.get(0).bufArray[s].length;
                                }
                                comManager.getEventListener().handleCommEvents(ComManager.EVENT_USER_NEW_IMAGE2, null, jpeg1);
                            }
                            frameBufArray.remove(0);
                        }

                        // Only the first '-' ends the header, so later 45 bytes are kept as image
                        // data.
                        break;
                    }
                }
            }
            else if( data[0] == 97/*a*/){
                // process audio

                int audioDatasize = data.length - 2;
                // The first two bytes are removed, and the rest is passed on as audio.
                byte[] audioArray = new byte[audioDatasize];
                System.arraycopy(data, 2, audioArray, 0, audioDatasize);

                if (comManager.getEventListener() != null) {
                    comManager.getEventListener().handleCommEvents(ComManager.EVENT_USER_NEW_AUDIO2, null, audioArray);
                }
            }
            else if (data[0] == 114/*r*/) {
                //cam udp retry case
                String message = new String(data, 0, data.length, "UTF-8");
                // The whole message, including the leading 'r', goes to the listener in the
                // matchName argument.
                if (comManager.getEventListener() != null) {
                    comManager.getEventListener().handleCommEvents(ComManager.EVENT_CAM_UDP_RETRY, message, null);
                }
            }
            else if( data[0] == 65/*A*/){
                //process tw audio
                for( int i=1; i < data.length; i++ ){
                    // The bytes after the first '-' go to newTWAudioData. If no '-' is found, the
                    // message is ignored.
                    if( data[i] == 45 ){
                        int recordingDataSize = data.length - i -1;  // ascii code for '-'is 45
                        byte[] comingData	= new byte[recordingDataSize];
                        System.arraycopy(data, i + 1, comingData, 0, recordingDataSize);
                        comManager.newTWAudioData(comingData);
                        break;
                    }
                }
            }
	    }catch (IOException e1) {
            // This comes from building a String with the "UTF-8" charset name. The message is
            // dropped and the loop goes on.
            LogManager.d(ComManager.TAG, "IOException");
	    }catch (StringIndexOutOfBoundsException e){
	    }catch (NumberFormatException e){
	    }
	}
	
	// Once stopped, any partly assembled frames and queued messages are discarded.
	frameBufArray.clear();

    synchronized (receivedFrames){
        receivedFrames.clear();
    }

	LogManager.d(ComManager.TAG, "stopped");
}

    /**
     * The segment count is the text after the first '_'. A negative count is rejected because it
     * would otherwise make the buffer's array allocation throw an exception the run loop does not
     * catch. A count of 0 is allowed and gives a buffer that is complete at once, delivered as an
     * empty array.
     */
    private static int parseSegCount(String header) {
        int segCount = Integer.parseInt(header.substring(header.indexOf("_")+1));
        if (segCount < 0) {
            throw new NumberFormatException("negative segment count: " + segCount);
        }
        return segCount;
    }

    /**
     * A totalSegments value of -1 marks a placeholder for a frame known only from a gap: its
     * bufArray is null until the count arrives. missingId holds the indexes of segments not yet
     * received, and an empty list together with a known count means the frame is complete.
     */
    private class FrameBuf {
        public long ts;
        public long majorId;
        public int totalSegments;
        public ArrayList<Integer> missingId;
        public byte[][] bufArray;

        /**
         * Builds a placeholder. It has no array and no missing ids, so it blocks delivery until
         * setTotalSegments is called or it times out.
         */
        FrameBuf(long timestamp, long id) {
            missingId = new ArrayList<Integer>();
            bufArray = null;
            ts = timestamp;
            majorId = id;
            totalSegments = -1; // unable to tell at the beginning
        }

        /**
         * Every segment index from 0 to seg - 1 starts out missing.
         */
        FrameBuf(long timestamp, long id, int seg) {
            missingId = new ArrayList<Integer>();
            ts = timestamp;
            majorId = id;
            totalSegments = seg;
            bufArray = new byte[totalSegments][];
            for (int i = 0; i < totalSegments; i++) {
                missingId.add(i);
            }
        }

        /**
         * Allocates fresh storage and marks every segment missing. This is safe only on a
         * placeholder, whose setData calls were all ignored while bufArray was null.
         */
        public void setTotalSegments(int seg) {
            totalSegments = seg;
            bufArray = new byte[totalSegments][];
            missingId.clear();
            for (int i = 0; i < totalSegments; i++) {
                missingId.add(i);
            }
        }

        /**
         * Segments for a placeholder, or with an out-of-range index, are ignored. A repeated
         * segment replaces the stored bytes and leaves missingId unchanged, since its index was
         * already removed.
         */
        public void setData(byte[] data, int segId) {
            if (bufArray == null || segId < 0 || segId >= bufArray.length) {
                return;
            }
            bufArray[segId] = data;
            for (int i = 0; i < missingId.size(); i++) {
                if (missingId.get(i) == segId) {
                    missingId.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Holding this object's monitor allows notify() to wake the run loop waiting on it. The loop
     * then sees stop and exits.
     */
    public synchronized void close() {
        stop = true;
        notify();
    }
}
