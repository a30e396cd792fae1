/*
 * Sets up one end of a WebRTC data-channel link, with the role fixed by isCamera: the camera side
 * builds the offering connection and opens the channel, and the other side builds the answering
 * connection and picks the channel up when it arrives. Session descriptions leave as JSON through
 * comManager.sendMsg prefixed "ice1-" and come in through setSDP. Gathered ICE candidates leave as
 * JSON prefixed "ice2-" and come in through setCandidate. Each side uses only its own connection,
 * observers and channel field, leaving the other role's fields null. Channel traffic on both sides
 * goes to the observer comManager supplies, and finalize releases everything.
 */
package com.mivelor.manager;

import android.content.Context;
import android.util.Log;

import com.mivelor.cam.LogManager;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class PeerConnectionManager {
    private static final String TAG = "PeerConnectionManager";

    /**
     * Used by both roles to build their single connection; finalize disposes it only after the
     * connections are closed.
     */
    private PeerConnectionFactory peerConnectionFactory;
    /**
     * Offering connection, created only when isCamera is true; localSessionObserver dereferences
     * it, so it must be assigned before createOffer runs.
     */
    private PeerConnection localPeerConnection = null;
    private PeerConnection.Observer localPeerConnectionObserver;
    private SdpObserver localSessionObserver;

    /**
     * Answering connection, created only when isCamera is false and driven afterwards by setSDP.
     */
    private PeerConnection remotePeerConnection = null;
    private PeerConnection.Observer remotePeerConnectionObserver;
    private SdpObserver remoteSessionObserver;

    /**
     * Channel this end opens itself; non-null only in the camera role.
     */
    public DataChannel sendChannel = null;
    /**
     * The camera side's channel as received in onDataChannel; null in the camera role, and in the
     * answering role until that callback runs.
     */
    public DataChannel receiveChannel = null;

    private ComManager comManager;
    /**
     * Fixed at construction; every method branches on it to reach the connection that exists.
     */
    private boolean isCamera;

    // STEP 1 & 3 : 1. CALLER ,CREATE LOCAL PEER CONNECTION, & CREATE DATA CHANNEL,then send ice1 message
    //              3. CALLER, setRemoteDescription() to receive SDP,
    // CALLEE: 2. CALLEE, createPeerConnection(), receive CALLER's SDP use setRemoteDescription(), then createAnswer() ,and send ice1 message
    public PeerConnectionManager(ComManager comManager, boolean isCamera, Context context) {
        this.comManager = comManager;
        this.isCamera = isCamera;

        Log.d(TAG, "init PeerConnectionManager");
        // The result is only logged, so construction carries on even when initialization fails.
        boolean success = PeerConnectionFactory.initializeAndroidGlobals(context, true, true, true);
        Log.d(TAG, success? "Success initAndroidGlobals" : "Failed initAndroidGlobals");

        peerConnectionFactory = new PeerConnectionFactory();
        // One STUN and one TURN entry, the latter with credentials, go to whichever connection
        // this role creates.
        List<PeerConnection.IceServer> iceServers = new LinkedList<>();

        iceServers.add(new PeerConnection.IceServer("stun:stun.l.google.com:19302"));
        iceServers.add(new PeerConnection.IceServer("turn:numb.viagenie.ca:3478","turn-user@mail.example","TURN_PASSWORD_PLACEHOLDER"));

        // Only the observers for this role are built; the end of the constructor creates the
        // matching connection with them.
        if (isCamera) {
            localPeerConnectionObserver = new PeerConnection.Observer() {
                @Override
                public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                    Log.d(TAG, "localPeerConnectionObserver onSignalingChange() " + signalingState.name());
                }

                @Override
                public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                    Log.d(TAG, "localPeerConnectionObserver onIceConnectionChange() " + iceConnectionState.name());
                }

                @Override
                public void onIceConnectionReceivingChange(boolean b) {
                    Log.d(TAG, "localPeerConnectionObserver onIceConnectionReceivingChange(): " +b);
                }

                @Override
                public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                    Log.d(TAG, "localPeerConnectionObserver onIceGatheringChange() " + iceGatheringState.name());
                }

                @Override
                public void onIceCandidate(IceCandidate iceCandidate) {
                    Log.d(TAG, "localPeerConnectionObserver onIceCandidate: " +iceCandidate.toString());
                    // Each gathered candidate becomes JSON with type, sdpMLineIndex, sdpMid and
                    // candidate and is sent prefixed "ice2-"; the peer's setCandidate reads back
                    // the last three keys. A JSONException is only logged, and that candidate is
                    // not sent.
                    JSONObject json = new JSONObject();
                    try {
                        json.put("type", "candidate");
                        json.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
                        json.put("sdpMid", iceCandidate.sdpMid);
                        json.put("candidate", iceCandidate.sdp);
                        String iceCandidateJson = json.toString();
                        Log.d(TAG,"local iceCandidateJson" + iceCandidateJson);
                        comManager.sendMsg("ice2-" + iceCandidateJson, null);
                    } catch (JSONException e) {
                        Log.d(TAG, e.toString());
                    }
                }

                @Override
                public void onAddStream(MediaStream mediaStream) {

                }

                @Override
                public void onRemoveStream(MediaStream mediaStream) {

                }

                @Override
                public void onDataChannel(DataChannel dataChannel) {
                    // The camera side opens sendChannel itself, so a channel announced here is
                    // only logged and not kept.
                    Log.d(TAG, "localPeerConnectionObserver onDataChannel()");
                }

                @Override
                public void onRenegotiationNeeded() {
                    Log.d(TAG, "localPeerConnectionObserver onRenegotiationNeeded()");
                }

            };

            localSessionObserver = new SdpObserver() {
                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) {
                    Log.d(TAG, "local onCreateSuccess");
                    // The created offer becomes the local description; the set result comes back
                    // to this same observer, whose set callbacks only log.
                    localPeerConnection.setLocalDescription(localSessionObserver, sessionDescription);

                    // The offer is sent without waiting for onSetSuccess. Its type is lower-cased,
                    // so OFFER becomes "offer", the canonical form the peer's setSDP parses back
                    // with fromCanonicalForm.
                    JSONObject j= new JSONObject();
                    try {
                        j.put("type",sessionDescription.type.toString().toLowerCase());
                        j.put("sdp",sessionDescription.description);
                        String SDPstring = j.toString();
                        Log.d(TAG,SDPstring);
                        comManager.sendMsg("ice1-" + SDPstring, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onSetSuccess() {
                    // Also reached when setSDP applies the answer as the remote description,
                    // because both calls share this observer.
                    Log.d(TAG, "local onSetSuccess");
                }

                @Override
                public void onCreateFailure(String s) {
                    Log.d(TAG, "local onCreateFailure " +s);
                }

                @Override
                public void onSetFailure(String s) {
                    Log.d(TAG, "local onSetFailure " +s);
                }
            };
        }
        else {
            // These answering-side observers mirror the camera side's, except that onDataChannel
            // keeps the channel.
            remotePeerConnectionObserver = new PeerConnection.Observer() {
                @Override
                public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                    Log.d(TAG, "remotePeerConnectionObserver onSignalingChange() " + signalingState.name());
                }

                @Override
                public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                    Log.d(TAG, "remotePeerConnectionObserver onIceConnectionChange() " + iceConnectionState.name());
                }

                @Override
                public void onIceConnectionReceivingChange(boolean b) {
                    Log.d(TAG, "remotePeerConnectionObserver onIceConnectionReceivingChange(): " +b);
                }

                @Override
                public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                    Log.d(TAG, "remotePeerConnectionObserver onIceGatheringChange() " + iceGatheringState.name());
                }

                @Override
                public void onIceCandidate(IceCandidate iceCandidate) {
                    Log.d(TAG, "remotePeerConnectionObserver onIceCandidate: " +iceCandidate.toString());
                    // Same candidate JSON and "ice2-" prefix as the camera side, so setCandidate
                    // on either end reads it.
                    JSONObject json = new JSONObject();
                    try {
                        json.put("type", "candidate");
                        json.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
                        json.put("sdpMid", iceCandidate.sdpMid);
                        json.put("candidate", iceCandidate.sdp);
                        String iceCandidateJson = json.toString();
                        Log.d(TAG,"remote iceCandidateJson" + iceCandidateJson);
                        comManager.sendMsg("ice2-" + iceCandidateJson, null);
                    } catch (JSONException e) {
                        Log.d(TAG, e.toString());
                    }
                }

                @Override
                public void onAddStream(MediaStream mediaStream) {

                }

                @Override
                public void onRemoveStream(MediaStream mediaStream) {

                }

                @Override
                public void onDataChannel(DataChannel dataChannel) {
                    Log.d(TAG, "remotePeerConnectionObserver onDataChannel()");
                    // The camera side's channel arrives here during negotiation; it gets the
                    // observer from comManager.getDataChannelObserver(), as sendChannel does on
                    // the camera side.
                    receiveChannel = dataChannel;
                    receiveChannel.registerObserver(comManager.getDataChannelObserver());
                }

                @Override
                public void onRenegotiationNeeded() {
                    Log.d(TAG, "remotePeerConnectionObserver onRenegotiationNeeded()");
                }
            };

            remoteSessionObserver = new SdpObserver() {
                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) {
                    Log.d(TAG, "remote onCreateSuccess()");
                    // Runs for the answer that setSDP requested: it becomes the local description
                    // and goes back prefixed "ice1-" with type "answer", which the camera side's
                    // setSDP applies as its remote description.
                    remotePeerConnection.setLocalDescription(remoteSessionObserver, sessionDescription);

                    JSONObject j= new JSONObject();
                    try {
                        j.put("type",sessionDescription.type.toString().toLowerCase());
                        j.put("sdp",sessionDescription.description);
                        String SDPstring = j.toString();
                        Log.d(TAG,SDPstring);
                        comManager.sendMsg("ice1-" + SDPstring, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSetSuccess() {
                    // Reached both for the remote offer applied in setSDP and for the local answer
                    // set in onCreateSuccess.
                    Log.d(TAG, "remote onSetSuccess()");
                }

                @Override
                public void onCreateFailure(String s) {
                    Log.d(TAG, "remote onCreateFailure() "+s);
                }

                @Override
                public void onSetFailure(String s) {
                    Log.d(TAG, "remote onSetFailure()");
                }
            };
        }

        // Empty constraints, also reused for the camera side's createOffer.
        MediaConstraints pcConstraints = new MediaConstraints();
        if (isCamera) {
            localPeerConnection = peerConnectionFactory.createPeerConnection(iceServers,pcConstraints,localPeerConnectionObserver);
            // The channel is created before createOffer so that the offer describes it and the
            // answering side receives it in onDataChannel.
            sendChannel = localPeerConnection.createDataChannel("RTCDataChannel",new DataChannel.Init());
            sendChannel.registerObserver(comManager.getDataChannelObserver());
            // The offer arrives asynchronously in localSessionObserver.onCreateSuccess, which sets
            // and sends it.
            localPeerConnection.createOffer(localSessionObserver,pcConstraints);
        }
        else {
            // The answering side does nothing more until setSDP delivers the camera's offer.
            remotePeerConnection = peerConnectionFactory.createPeerConnection(iceServers,pcConstraints,remotePeerConnectionObserver);
        }

    }

    //STEP 2 & 4: 2. CALLEE, receive CALLER's SDP use setRemoteDescription(). then createAnswer() ,and send ice1 message
    //            4. CALLER, receive CALLEE's SDP use setRemoteDescription()
    public void setSDP(String sdp) {
        // Expects the JSON built by onCreateSuccess, e.g. {"type":"offer","sdp":"v=0..."}; bad
        // JSON or a missing key throws JSONException, which is only logged.
        try {
            // In the camera role the incoming description is the answer; applying it as the remote
            // description completes the exchange.
            if(isCamera){
                JSONObject j = new JSONObject(sdp);
                String type = j.getString("type");
                String stringSDP = j.getString("sdp");
                SessionDescription sd = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type),stringSDP);
                localPeerConnection.setRemoteDescription(localSessionObserver,sd);
            }
            else{
                // In the answering role the offer is applied and an answer is requested at once,
                // without waiting for onSetSuccess; remoteSessionObserver.onCreateSuccess then
                // sends it.
                JSONObject j = new JSONObject(sdp);
                String type = j.getString("type");
                String stringSDP = j.getString("sdp");
                SessionDescription sd = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type),stringSDP);
                remotePeerConnection.setRemoteDescription(remoteSessionObserver,sd);

                MediaConstraints mediaConstraints = new MediaConstraints();
                remotePeerConnection.createAnswer(remoteSessionObserver,mediaConstraints);
            }
            LogManager.d(TAG, "setLocalSDP succeed");
        } catch (JSONException e) {
            LogManager.e(TAG, "setLocalSDP failed", e);
        }
        catch (NullPointerException ex) {
            LogManager.e(TAG, "setLocalSDP failed", ex);
        }
    }

    /**
     * Returns the SDP text this end set as its local description. Nothing is caught here, so if no
     * local description is set yet, the dereference throws to the caller.
     */
    public String getPeerConnectionDescription() {
        if (isCamera) {
            return localPeerConnection.getLocalDescription().description;
        }
        else {
            return  remotePeerConnection.getLocalDescription().description;
        }
    }

    public void setCandidate(String candidate) {
        // Expects the JSON built by onIceCandidate, e.g.
        // {"type":"candidate","sdpMLineIndex":0,"sdpMid":"data","candidate":"candidate:..."}; the
        // "type" key is not read. Errors are only logged, as in setSDP.
        try {
            if(isCamera){
                JSONObject j = new JSONObject(candidate);
                IceCandidate ic = new IceCandidate(j.getString("sdpMid"),j.getInt("sdpMLineIndex"),j.getString("candidate"));
                localPeerConnection.addIceCandidate(ic);
            }
            else{
                JSONObject j = new JSONObject(candidate);
                IceCandidate ic = new IceCandidate(j.getString("sdpMid"),j.getInt("sdpMLineIndex"),j.getString("candidate"));
                remotePeerConnection.addIceCandidate(ic);
            }
            LogManager.d(TAG, "setCandidate");
        } catch (JSONException e) {
            LogManager.e(TAG, "setLocalSDP failed", e);
        }
        catch (NullPointerException ex) {
            LogManager.e(TAG, "setLocalSDP failed", ex);
        }
    }

    /**
     * MQTTManager calls this when it replaces the manager or disconnects; the garbage collector
     * calls it once more. Channels close before the connections that carry them, and the factory
     * is disposed last.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        LogManager.d(TAG, "finalize");

        // Each reference is nulled after release, so when finalize runs again its null checks skip
        // whatever is already released.
        if (sendChannel != null) {
            sendChannel.close();
            sendChannel.unregisterObserver();
            sendChannel = null;
        }

        if (receiveChannel != null) {
            receiveChannel.close();
            receiveChannel.unregisterObserver();
            receiveChannel = null;
        }

        if (localPeerConnection != null) {
            localPeerConnection.close();
            localPeerConnection = null;
        }

        if (remotePeerConnection != null) {
            remotePeerConnection.close();
            remotePeerConnection = null;
        }

        if (peerConnectionFactory != null) {
            peerConnectionFactory.dispose();
            peerConnectionFactory = null;
        }
    }
}
