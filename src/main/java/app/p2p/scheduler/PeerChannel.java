/*
 * Wraps one WebRTC peer connection and its single data channel for one remote peer, named by a
 * label. The offering side creates the data channel and an offer in the constructor; the answering
 * side gets the offer through handleSignal, answers it, and receives the channel in onDataChannel.
 * Local descriptions and ICE candidates become JSON and leave through the listener's sendSignal,
 * and the remote's signals come back in through handleSignal. ICE and data channel state drive a
 * shared connected flag, which gates incoming messages. close and dispose clear that flag, then
 * hand release work to a cached thread pool shared by every instance.
 */
package app.p2p.scheduler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cdnbye.sdk.P2pConfig;
import com.orhanobut.logger.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class PeerChannel implements SdpObserver, PeerConnection.Observer, DataChannel.Observer {

    /**
     * Two STUN URLs, turned into ICE servers only when the config supplies no WebRTC configuration
     * of its own.
     */
    private static final String[] stunServers = new String[]{"stun:stun.l.google.com:19302", "stun:global.stun.twilio.com:3478?transport=udp"};

    /**
     * Static, so one pool serves all channels; close and dispose only queue their release tasks
     * here and return at once.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Assigned in the constructor and read from WebRTC callback threads; volatile makes the latest
     * reference visible to them.
     */
    volatile PeerConnection peerConnection;
    /**
     * Null until the offerer creates the channel or the answerer receives it in onDataChannel;
     * until then both send methods return false.
     */
    volatile DataChannel dataChannel;
    /**
     * Stays null when a WebRTC configuration comes from the config.
     */
    private List<PeerConnection.IceServer> iceServers;
    /**
     * One empty constraint set, reused for both createOffer and createAnswer.
     */
    private MediaConstraints constraints = new MediaConstraints();

    /**
     * Set true on ICE CONNECTED or data channel OPEN. Cleared on ICE DISCONNECTED or FAILED and by
     * close and dispose. Read by onMessage and by the ICE CLOSED branch.
     */
    private volatile boolean connected;

    /**
     * Holds the id given to the constructor; it names the offerer's data channel and is passed to
     * every listener callback.
     */
    private String label;

    private ChannelListener listener;

    public PeerChannel(String id, boolean isOffer, P2pConfig p2pConfig, ChannelListener listener) {
        label = id;
        PeerConnection.RTCConfiguration configuration;
        if (p2pConfig.getWebRTCConfig() != null) {
            configuration = p2pConfig.getWebRTCConfig();
        } else {
            this.iceServers = new ArrayList<>();
            for (String s : stunServers) {
                this.iceServers.add(PeerConnection.IceServer.builder(s).createIceServer());
            }
            configuration = new PeerConnection.RTCConfiguration(this.iceServers);
        }
        // createPeerConnection may return null; then no channel or offer is created below.
        peerConnection = PeerConnectionFactoryHolder.getInstance().getFactory().createPeerConnection(configuration, this);
        // Assigned after the connection exists, so any callback that fires before this line finds
        // a null listener and just logs or skips.
        this.listener = listener;
        // Only the offering side opens the channel; the answering side gets it through
        // onDataChannel once negotiation succeeds.
        if (isOffer && peerConnection != null) {
            Logger.i(label + " create offer");
            DataChannel.Init dataChannelInit = new DataChannel.Init();
            // negotiated=false announces the channel in-band, which is what makes the remote's
            // onDataChannel fire; delivery is ordered, with at most 30 retransmissions per
            // message.
            dataChannelInit.negotiated = false;
            dataChannelInit.ordered = true;
            dataChannelInit.maxRetransmits = 30;
            this.dataChannel = peerConnection.createDataChannel(this.label, dataChannelInit);
            // Without this registration the offerer's channel would never reach onStateChange or
            // onMessage.
            this.dataChannel.registerObserver(this);
            // The resulting offer arrives in onCreateSuccess through this SdpObserver.
            peerConnection.createOffer(this, constraints);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public void onSetSuccess() {

    }

    @Override
    public void onCreateFailure(String s) {

    }

    @Override
    public void onSetFailure(String s) {

    }

    /**
     * Both offers and answers arrive here. Each becomes {"type":..., "sdp":...}, for example an
     * OFFER gives type "offer", and is sent to the remote before it is set as the local
     * description. If the listener is null, the method returns before setLocalDescription runs.
     */
    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Logger.d("create sdp success", sessionDescription.description);
        try {
            JSONObject newJson = new JSONObject();
            newJson.put("type", sessionDescription.type.canonicalForm());
            newJson.put("sdp", sessionDescription.description);
            if (listener == null) {
                Logger.e("listener is null");
                return;
            }
            // The listener must really be a Peer, or this cast throws ClassCastException.
            Peer peer = (Peer) listener;
            peer.sendSignal(newJson);
            peerConnection.setLocalDescription(this, sessionDescription);
        } catch (JSONException e) {
            Logger.e("onCreateSuccess error:", e.getMessage());
        }

    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {

    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Logger.d("onIceConnectionChange : " + iceConnectionState.name());
        // DISCONNECTED only clears the flag; unlike FAILED, it sends nothing to the listener.
        if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
            connected = false;
            Logger.d(label + " IceConnectionState.DISCONNECTED");
        } else if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
            connected = false;
            Logger.d(label + " IceConnectionState.FAILED");
            if (listener != null) {
                ((Peer)listener).onIceFailed(label);
            }
        } else if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
            connected = true;
        } else if (iceConnectionState == PeerConnection.IceConnectionState.CLOSED) {
            Logger.d(label + " IceConnectionState.CLOSED");
            // The close is reported only while still connected. close and dispose clear the flag
            // first, so a teardown they start sends no onChannelClosed.
            if (connected) {
                if (listener != null) {
                    ((Peer)listener).onChannelClosed(label);
                }
            }
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {

    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {

    }

    /**
     * Sends {"candidate":{"sdpMLineIndex","sdpMid","candidate"}}. It has no "type" key, so the
     * remote's handleSignal routes it to the candidate branch, which reads this same shape.
     */
    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        try {
            JSONObject iceCandidateJSON = new JSONObject();
            JSONObject candidateJSON = new JSONObject();
            iceCandidateJSON.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            iceCandidateJSON.put("sdpMid", iceCandidate.sdpMid);
            iceCandidateJSON.put("candidate", iceCandidate.sdp);
            candidateJSON.put("candidate", iceCandidateJSON);
            if (listener == null) {
                Logger.e("listener is null");
                return;
            }
            Peer peer = (Peer)listener;
            peer.sendSignal(candidateJSON);
        } catch (JSONException e) {
            Logger.e("onIceCandidate error:", e.getMessage());
        }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

    }

    @Override
    public void onAddStream(MediaStream mediaStream) {

    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {

    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        // Answering side: adopts the channel the offerer announced and routes its events to this
        // object.
        this.dataChannel = dataChannel;
        this.dataChannel.registerObserver(this);
    }

    @Override
    public void onRenegotiationNeeded() {

    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

    }

    @Override
    public void onBufferedAmountChange(long l) {

    }

    /**
     * Only OPEN changes state and notifies the listener; CLOSED is only logged.
     */
    @Override
    public void onStateChange() {
        if (dataChannel != null) {
            Logger.d("onDataChannel onStateChange:" + dataChannel.state());
            switch (dataChannel.state()) {
                case CLOSED:
                    Logger.i("DataChannel 关闭 " + label);
                    break;
                case OPEN:
                    connected = true;
                    if (listener != null) {
                        ((Peer)listener).onChannelOpened(label);
                    }
                    Logger.i("DataChannel 通道打开 " + label);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onMessage(final DataChannel.Buffer buffer) {
        // Messages that arrive before OPEN or CONNECTED, or after close or dispose, are dropped.
        if (!connected)
            return;
        final ByteBuffer bb = buffer.data;
        // Copies the remaining bytes into a new array, so the listener gets a buffer separate from
        // the one WebRTC passed in.
        final byte[] bytes = new byte[bb.remaining()];
        bb.get(bytes);
        if (buffer.binary) {
            if (listener != null) {
                ByteBuffer bf = ByteBuffer.wrap(bytes);
                ((Peer)listener).onBinaryMessage(bf);
            }
        } else {
            // Text frames must hold a JSON object; any other text is dropped.
            final JSONObject messageJSON;
            try {
                // Decodes with the platform default charset, the same one sendJson uses to encode;
                // a null parse result is skipped below.
                messageJSON = JSON.parseObject(new String(bytes));
            } catch (JSONException e) {
                Logger.e("bad message " + e.getMessage());
                return;
            }
            if (listener != null && messageJSON != null)
                ((Peer)listener).onJsonMessage(messageJSON);
        }
    }

    /**
     * Like close, clears the flag first so later messages and CLOSED events are ignored; it only
     * differs in the release task it queues.
     */
    public void dispose() {
        Logger.i("dispose simplechannel " + label);
        connected = false;
        executor.execute(new DisposableReleaseTask(this));

    }

    public void close() {
        connected = false;
        Logger.i("close simplechannel " + label);
        executor.execute(new ObserverReleaseTask(this));
    }

    /**
     * Sent as a text frame (binary=false), so the remote's onMessage takes the JSON branch.
     * Returns false if there is no channel yet or the send fails.
     */
    public boolean sendJson(JSONObject json) {
        String strmsg = json.toJSONString();
        byte[] bytes = strmsg.getBytes();
        ByteBuffer src = ByteBuffer.wrap(bytes);
        DataChannel.Buffer message = new DataChannel.Buffer(src, false);
        if (dataChannel == null) {
            Logger.e("sendJsonMessage err: dataChannel is null");
            return false;
        }
        boolean result = dataChannel.send(message);
        if (!result) {
            Logger.e("sendJsonMessage err");
        }
        return result;
    }

    /**
     * Sent as a binary frame, which the remote's onMessage passes on as onBinaryMessage.
     */
    public boolean sendBinary(ByteBuffer src) {
        DataChannel.Buffer message = new DataChannel.Buffer(src, true);
        if (null == dataChannel) {
            Logger.e("sendBinaryMessage err:dataChannel is null");
            return false;
        }
        boolean result = dataChannel.send(message);
        if (!result) {
            Logger.e("sendJsonMessage err");
        }
        return result;
    }

    /**
     * Dispatches on "type". An "offer" sets the remote description and calls createAnswer, whose
     * answer goes out through onCreateSuccess. An "answer" only sets the remote description. Any
     * other type matches no case and is ignored.
     */
    public void handleSignal(JSONObject jsonObject) {
        String type = jsonObject.getString("type");
        // a signal without a type is treated as an ICE candidate
        if (type == null || "".equals(type.trim())) {
            type = "candidate";
        }
        switch (type) {
            case "offer":
                try {
                    String sdp = jsonObject.getString("sdp");
                    SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp);
                    peerConnection.setRemoteDescription(this, sessionDescription);
                    peerConnection.createAnswer(this, constraints);
                } catch (JSONException e) {
                    Logger.e("onReceiveOffer error:", e.getMessage());
                }
                break;
            case "answer":
                try {
                    String sdpString = jsonObject.getString("sdp");
                    SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdpString);
                    peerConnection.setRemoteDescription(this, sessionDescription);
                } catch (Exception e) {
                    Logger.e("onReceiveAnswer error:", e.getMessage());
                }
                break;
            case "candidate":
                try {
                    JSONObject iceCandidateJson = jsonObject.getJSONObject("candidate");
                    String sdp = iceCandidateJson.getString("candidate");
                    // getIntValue yields 0 when the field is missing.
                    int sdpMLineIndex = iceCandidateJson.getIntValue("sdpMLineIndex");
                    String sdpMid = iceCandidateJson.getString("sdpMid");
                    // A candidate that arrives before any remote description is logged and
                    // discarded, not queued.
                    if (peerConnection.getRemoteDescription() != null) {
                        IceCandidate candidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
                        peerConnection.addIceCandidate(candidate);
                    } else {
                        Logger.e("addIceCandidate error");
                    }
                } catch (Exception e) {
                    Logger.e("onReceiveCandidate error:", e.getMessage());
                }
        }
    }
}
