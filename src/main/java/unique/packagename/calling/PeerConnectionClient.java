/*
 * Runs WebRTC audio and video calls through one shared client that holds at most two peer
 * connections: a primary, active call and a second call kept alongside it. Public methods queue
 * Runnables on one LooperExecutor, and those tasks call the private *Internal methods, so the
 * factory, both connections, the local tracks and the error flag are mostly changed from that
 * queue. The expected order is createPeerConnectionFactory, then createPeerConnection, then
 * offers, setRemoteDescription or onCallAccept, and finally close. Remote SDP is rewritten before
 * it is applied, and the two observer classes report local descriptions, session states and errors
 * through PeerConnectionEvents. Named signals passed to triggerState and executeOnSignal order
 * hold, call switching and the waits for ICE gathering.
 */
package unique.packagename.calling;

import android.content.Context;
import android.opengl.EGLContext;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.util.List;
import java.util.Locale;

import org.webrtc.AudioTrack;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaSdp;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import unique.packagename.VippieApplication;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.util.LooperExecutor;

public class PeerConnectionClient {
	/**
	 * Eager singleton: the private constructor starts the executor when the class loads, so every
	 * caller shares one queue and one set of connection fields.
	 */
	private static final PeerConnectionClient instance = new PeerConnectionClient();
	private final static String TAG = "PCRTCClient";
	private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
	private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
	private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
	private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
	private static final String MAX_VIDEO_WIDTH_CONSTRAINT = "maxWidth";
	private static final String MIN_VIDEO_WIDTH_CONSTRAINT = "minWidth";
	private static final String MAX_VIDEO_HEIGHT_CONSTRAINT = "maxHeight";
	private static final String MIN_VIDEO_HEIGHT_CONSTRAINT = "minHeight";
	private static final String MAX_VIDEO_FPS_CONSTRAINT = "maxFrameRate";
	private static final String MIN_VIDEO_FPS_CONSTRAINT = "minFrameRate";
	private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";
	private static final String ICE_RESTART_CONSTRAINT = "IceRestart";
	private static final int HD_VIDEO_WIDTH = 1280;
	private static final int HD_VIDEO_HEIGHT = 720;
	private static final int MAX_VIDEO_WIDTH = 640;
	private static final int MAX_VIDEO_HEIGHT = 640;
	private static final int MAX_VIDEO_FPS = 15;
	private static final String VIDEO_CODEC_VP8 = "vp8";
	private static final String VIDEO_CODEC_H264 = "h264";
	private static final String VIDEO_CODEC_PARAM_START_BITRATE = "x-google-start-bitrate";
	private static final String AUDIO_CODEC_OPUS = "opus";
	private static final String AUDIO_CODEC_PARAM_BITRATE = "maxaveragebitrate";
	private static final String FIELD_TRIAL_VP9 = "WebRTC-SupportVP9/Enabled/";
	/**
	 * Triggered at the end of closeInternal(int) unless the last connection was closed there;
	 * package-private so other classes in the package can wait on this signal name.
	 */
	static final String ACTION_DISCONNECT = "CALL_DISCONNECT";

	public static final String VIDEO_TRACK_ID = "ARDAMSv0";
	public static final String AUDIO_TRACK_ID = "ARDAMSa0";

	/**
	 * Every Runnable in this class runs through this executor, including stats polling and the
	 * waits keyed by signal names.
	 */
	private final LooperExecutor executor;

	private PeerConnectionFactory factory;
	private PeerConnection peerConnection;
	/**
	 * Slot for a second concurrent call. It is filled only when a primary already exists, and
	 * switchPeerConnection swaps it with the primary.
	 */
	private PeerConnection peerSecondConnection;
	/**
	 * Applied when the factory is built if non-null. closeInternal() resets it to null, so it has
	 * to be set again before the next createPeerConnectionFactory.
	 */
	PeerConnectionFactory.Options options = null;

	private PeerConnectionParameters pcParameters;
	private PeerConnectionEvents events;
	/**
	 * Set by reportError's queued task. It blocks connection creation, offers, answers, hold,
	 * video toggling and stats. Only createPeerConnectionFactory and its internal step clear it.
	 */
	private boolean isError;
	private VideoRenderer.Callbacks localRender;
	private VideoRenderer.Callbacks remoteRender;
	private MediaConstraints pcConstraints;
	private int numberOfCameras;
	private VideoCapturerAndroid videoCapturer;

	private VideoTrack localVideoTrack;
	private AudioTrack localAudioTrack;
	private VideoSource videoSource;
	/**
	 * Shared by both PCObservers, so it holds the last gathering state that either connection
	 * reported. onSetLocalSuccess reads it to decide whether to wait for gathering.
	 */
	private PeerConnection.IceGatheringState iceGatheringState;
	/**
	 * Lets stopVideoSource and startVideoSource each act only when the source is in the opposite
	 * state, so repeated calls do nothing.
	 */
	private boolean videoSourceStopped;
	/**
	 * Set just before the re-offer in createAgainOffer and cleared after each local description is
	 * set. While it is true, onSetLocalSuccess does not schedule another re-offer for that
	 * re-offer's own description.
	 */
	private boolean offerCreateAgain = false;
	/**
	 * Chooses how many rflx candidates onIceCandidate needs before it fires a signal: more than 3
	 * with video, more than 1 without.
	 */
	private boolean videoRequested = false;
	// indicates that video was rejected in an SDP answer (video port 0)
	private boolean mRejectedVideoState = false;

	private PeerConnectionClient() {
		executor = new LooperExecutor();
		executor.requestStart();
	}

	public static PeerConnectionClient getInstance() {
		return instance;
	}

	public void setPeerConnectionFactoryOptions(PeerConnectionFactory.Options options) {
		this.options = options;
	}

	/**
	 * Resets state on the caller's thread, then builds the factory on the executor. New
	 * PeerConnectionParameters read the settings now, so a settings change takes effect only at
	 * the next factory creation.
	 */
	public void createPeerConnectionFactory(final Context context, final PeerConnectionEvents events) {
		this.events = events;
		factory = null;
		peerConnection = null;
		videoSourceStopped = false;
		isError = false;
		videoCapturer = null;
		localVideoTrack = null;
		pcParameters = new PeerConnectionParameters();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				createPeerConnectionFactoryInternal(context);
			}
		});
	}

	/**
	 * The renderers are stored at once, but the constraints and the connection are built in one
	 * queued task. This way pcConstraints exists before createPeerConnectionInternal reads it.
	 */
	public void createPeerConnection(final EGLContext renderEGLContext, final VideoRenderer.Callbacks localRender,
			final VideoRenderer.Callbacks remoteRender, final int callType, final boolean videoRequested, final List<PeerConnection.IceServer> iceServers) {
		this.localRender = localRender;
		this.remoteRender = remoteRender;
		this.videoRequested = videoRequested;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				createMediaConstraintsInternal();
				createPeerConnectionInternal(renderEGLContext, callType, videoRequested, iceServers);
			}
		});

	}

	public void close() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				closeInternal();
			}
		});
	}

	public void close(final int callId) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				closeInternal(callId);
			}
		});
	}

	/**
	 * Same as close(int), but the delay is passed to the executor with the task.
	 */
	public void close(final int callId, long delay) {
		executor.execute(delay, new Runnable() {
			@Override
			public void run() {
				closeInternal(callId);
			}

		});
	}

	/**
	 * A failed initializeAndroidGlobals is reported to events, but the factory is still created
	 * and isError is not set here.
	 */
	private void createPeerConnectionFactoryInternal(Context context) {
		isError = false;
		PeerConnectionFactory.initializeFieldTrials(null);

		if (!PeerConnectionFactory.initializeAndroidGlobals(context, true, true, true)) {
			events.onPeerConnectionError("Failed to initializeAndroidGlobals");
		}
		factory = new PeerConnectionFactory();
		if (options != null) {

			Log.d(TAG, "Factory networkIgnoreMask option: " + options.networkIgnoreMask);
			factory.setOptions(options);
		}
	}

	/**
	 * Builds offer and answer constraints. Worked cases: (true, false) gives receive audio true
	 * and video false; (true, true) gives both true; (false, any) gives both false, which is what
	 * the hold offer sends.
	 */
	private MediaConstraints createSdpConstraints(boolean videoEnable, boolean hackWithWrongSdp) {
		MediaConstraints sdpConstraints = new MediaConstraints();
		sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", Boolean.toString(videoEnable)));
		if (hackWithWrongSdp) {
			sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", Boolean.toString(videoEnable)));
		} else {
			sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", Boolean.toString(false)));

		}
		return sdpConstraints;
	}

	private void createMediaConstraintsInternal() {
		pcConstraints = new MediaConstraints();
		// DTLS-SRTP key agreement is added as an optional constraint on every connection, not a
		// mandatory one.
		pcConstraints.optional.add(new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, "true"));
	}

	/**
	 * If a primary already exists, the new connection goes into the second slot, and callType 1
	 * then swaps it in as the new primary. Only callType 1 or 2 with video requested adds a video
	 * track here; an answered call (type 0) adds video later in createAnswer.
	 */
	private void createPeerConnectionInternal(EGLContext renderEGLContext, int callType, boolean videoEnable, List<PeerConnection.IceServer> iceServers) {
		if (factory == null || isError) {
			Log.e(TAG, "Peerconnection factory is not created");
			return;
		}

		PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers);
		// ECDSA is chosen as the key type for the DTLS certificate of the connection.
		configuration.keyType = PeerConnection.KeyType.ECDSA;
		Log.d(TAG, "PCConstraints: " + pcConstraints.toString());
		Log.d(TAG, "EGLContext: " + renderEGLContext);

		// Hands the renderer's EGL context to the factory for hardware video codecs before the
		// connection is created.
		factory.setVideoHwAccelerationOptions(renderEGLContext);
		PeerConnection.CallState currentCallState = null;
		// callType 0 maps to SENDING_ANSWER, 2 to PUSH, and any other value, including 1, to
		// SENDING_OFFER. The observers later read this state to choose their path.
		switch (callType) {
			case 0:
				currentCallState = PeerConnection.CallState.SENDING_ANSWER;
				break;
			case 2:
				currentCallState = PeerConnection.CallState.PUSH;
				break;
			default:
				currentCallState = PeerConnection.CallState.SENDING_OFFER;
		}

		if (peerConnection != null) {
			createSecondPeerConnectionInternal(currentCallState, configuration, videoEnable, callType);
			if (callType == 1) {
				switchPeerConnection();
			}
		} else {
			peerConnection = factory.createPeerConnection(configuration, pcConstraints, new PCObserver(), currentCallState, new SDPObserver());

			MediaStream mediaStream = factory.createLocalMediaStream("ARDAMS");

			if (videoEnable && (callType == 1 || callType == 2)) {
				VideoTrack videoTrack = initVideo();
				if (videoTrack != null) {
					mediaStream.addTrack(videoTrack);
				}
			}

			// The second connection's stream reuses this audio track (see
			// createSecondPeerConnectionInternal), so one microphone track feeds both calls.
			localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, factory.createAudioSource(new MediaConstraints()));
			mediaStream.addTrack(localAudioTrack);
			peerConnection.addStream(mediaStream);
			// Creates the DTMF sender on the stream's audio track, which sendDtmf later uses on
			// the primary.
			peerConnection.createDtmfSender(mediaStream.getAudioTrack());
		}

	}

	/**
	 * Creates the camera capturer and local track once; later calls return the cached
	 * localVideoTrack. The first device is used unless there is more than one camera, a front
	 * camera exists and the setting asks for FRONT. Example: two cameras with FRONT selected gives
	 * the front device. With zero cameras it returns the current localVideoTrack, which is null
	 * before any track exists.
	 */
	private VideoTrack initVideo() {
		numberOfCameras = CameraEnumerationAndroid.getDeviceCount();

		if (videoCapturer == null && numberOfCameras > 0) {
			String videoCameraDeviceName = CameraEnumerationAndroid.getDeviceName(0);
			String frontCameraDeviceName = CameraEnumerationAndroid.getNameOfFrontFacingDevice();
			int videoDevice = VippieApplication.getSettings().getVideoCamera();
			videoCameraDeviceName = (numberOfCameras > 1 && frontCameraDeviceName != null && videoDevice == Settings.VideoCamera.FRONT) ? frontCameraDeviceName
					: videoCameraDeviceName;
			videoCapturer = VideoCapturerAndroid.create(videoCameraDeviceName, null);

			if (videoCapturer == null) {
				// reportError sets isError only when its queued task runs, so the caller sees null
				// now, but the flag changes later.
				reportError("Failed to open camera");
				return null;
			}

			if (localVideoTrack == null) {
				localVideoTrack = createVideoTrack(videoCapturer);
			}
		}

		return localVideoTrack;
	}

	private void closeInternal() {
		// Stats are stopped first so that no queued GetStats touches a connection disposed below.
		// After that, both connections, the video source and the factory are released.
		enableStatsEvents(false);
		if (peerConnection != null) {
			peerConnection.dispose();
			peerConnection = null;
		}
		if (peerSecondConnection != null) {
			peerSecondConnection.dispose();
			peerSecondConnection = null;
		}
		if (videoSource != null) {
			videoSource.dispose();
			videoSource = null;
		}
		if (factory != null) {
			factory.dispose();
			factory = null;
		}
		options = null;
		// events comes from createPeerConnectionFactory, so that method must have run before
		// close().
		events.onPeerConnectionClosed();
	}

	/**
	 * Used when another connection stays open: it detaches the first local stream before dispose
	 * and reports endCall. The last-connection path in closeInternal(int) disposes directly.
	 */
	private void disposePeerConnection(PeerConnection peerConnection, int callId){
		if (peerConnection.hasAnyStreams()) {
			peerConnection.removeStream(peerConnection.getFirstStream());
		}

		peerConnection.dispose();
		events.endCall(callId);
	}
	/**
	 * assignCallId runs first so that a connection still at -1 can take this id and be closed. If
	 * only the primary matches and there is no second, the method returns early and does not
	 * trigger ACTION_DISCONNECT. Closing the primary while a second exists leaves the primary slot
	 * null; switchCall later promotes the second.
	 */
	private void closeInternal(int callId) {
		assignCallId(callId);
		if (peerConnection != null && peerConnection.getCallId() == callId) {
			if (peerSecondConnection == null) {
				peerConnection.dispose();
				peerConnection = null;
				events.endCall(callId);
				events.noActivePeerConnections();
				return;
			} else {
				disposePeerConnection(peerConnection, callId);
				peerConnection = null;
			}

		}

		if (peerSecondConnection != null && peerSecondConnection.getCallId() == callId) {
			disposePeerConnection(peerSecondConnection, callId);
			peerSecondConnection = null;
		}

		if (!isActivePeerConnections()) {
			events.noActivePeerConnections();
		}

		executor.triggerState(ACTION_DISCONNECT);
	}

	public boolean isActivePeerConnections() {
		return peerConnection != null || peerSecondConnection != null;
	}

	private void getStats() {
		// Polls only the primary; the second connection produces no stats.
		if (peerConnection == null || isError) {
			return;
		}

		// Reports come back through the StatsObserver callback; the false return only means the
		// request was not accepted, and that is just logged.
		if (!peerConnection.getStats(new StatsObserver() {
			@Override
			public void onComplete(StatsReport[] reports) {
				events.onPeerConnectionStatsReady(reports);
			}
		}, null)) {
			Log.e(TAG, "getStats() returns false!");
		}
	}

	boolean isInMultiCall(){
		if (peerConnection == null || peerSecondConnection == null){
			return false;
		} else {
			return true;
		}
	}
	/**
	 * With enable, a GetStats task is queued under its class-name tag with 0 as its delay
	 * argument. Disabling clears tasks under that same tag, which ends the self-rescheduling
	 * chain.
	 */
	public void enableStatsEvents(boolean enable) {
		if (enable) {
			executor.execute(GetStats.class.getSimpleName(), 0, new GetStats());
		} else {
			executor.clearQueue(GetStats.class.getSimpleName());
		}

	}

	public void createOffer() {
		createOffer(true);
	}

	private void createOffer(final boolean mediaOn) {
		createOffer(mediaOn, false);
	}

	/**
	 * mediaOn false makes the constraints ask to receive neither audio nor video, which is the
	 * hold offer. Video receive is offered only when the primary already has a video track.
	 * restartIce adds the IceRestart constraint.
	 */
	private void createOffer(final boolean mediaOn, final boolean restartIce) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (peerConnection != null && !isError) {
					Log.d(TAG, "PC Create OFFER with media enabled:" + mediaOn + " restartIce:" + restartIce);
					MediaConstraints sdpMediaConstraints = createSdpConstraints(mediaOn, peerConnection.hasVideoTrack());
					if (restartIce) {
						sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(ICE_RESTART_CONSTRAINT, "true"));
					}

					peerConnection.createOffer(sdpMediaConstraints);

				}
			}
		});
	}

	// Send Answer SDP to the other participant.
	private void createAnswer(int callId, boolean videoEnable) {
		// Runs inside onCallAccept's task. It first adds or removes the local video track to match
		// videoEnable. With a remote offer pending, it answers with audio on and video receive set
		// by videoEnable. A PUSH connection with no offer yet passes acceptance to
		// events.acceptPushCall instead.
		if (peerConnection == null || isError) {
			return;
		}

		PeerConnection pc = getPeerConnection(callId);
		PeerConnection.SignalingState sessionState = pc.signalingState();

		MediaStream localMediaStream = pc.getFirstStream();

		if (videoEnable) {
			if (!localMediaStream.hasVideoTrack()) {
				VideoTrack videoTrack = initVideo();
				if (videoTrack != null) {
					localMediaStream.addTrack(videoTrack);
				}
			}
		} else {
			if (localMediaStream.hasVideoTrack()) {
				// Removes the shared localVideoTrack from this stream; the track itself stays
				// alive for other uses.
				localMediaStream.removeTrack(localVideoTrack);
			}
		}

		if (PeerConnection.SignalingState.HAVE_REMOTE_OFFER.equals(sessionState)) {
			pc.createAnswer(createSdpConstraints(true, videoEnable));
		} else {
			if (pc.getCallState() == PeerConnection.CallState.PUSH) {
				events.acceptPushCall(callId, videoEnable);
			} else {
				Log.w(TAG, "cannot answer without remote offer. Current state:" + sessionState);
			}

		}
	}

	/**
	 * Steps inside the task: resolve and bind the connection for callId, check for a DTLS change,
	 * rewrite the SDP through the filter builder, apply it, auto-answer if asked, and finally
	 * record whether our video offer was rejected.
	 */
	public void setRemoteDescription(final int callId, final SessionDescriptionParser parsedSdp, final boolean executeAnswer) {
		executor.execute(new Runnable() {
			@Override
			public void run() {

				PeerConnection peerConn = getPeerConnection(callId);
				if (peerConn == null) {
					return;
				}

				// If the audio fingerprint changed, the old connection is already disposed and
				// handed to delegateToNewPeerConnection, so nothing is applied here.
				if (isNewSdpSession(callId, peerConn, parsedSdp)) {
					return;
				}

				SessionDescriptionParser.FilterBuilder filterBuilder = parsedSdp.getFilterBuilder();
				SessionDescription sessionDescription = parsedSdp.getDescription();

				// RTP/AVP is replaced with RTP/AVPF in remote offers and with UDP/TLS/RTP/SAVPF in
				// remote answers. Example: an offered audio line using RTP/AVP is applied as
				// RTP/AVPF.
				if (SessionDescription.Type.OFFER.equals(sessionDescription.type)) {
					if (filterBuilder.getAudioFilter() != null) {
						filterBuilder.getAudioFilter().replace(MediaSdp.Field.TRANSPORT, "RTP/AVP", "RTP/AVPF");
					}

					if (filterBuilder.getVideoFilter() != null) {
						filterBuilder.getVideoFilter().replace(MediaSdp.Field.TRANSPORT, "RTP/AVP", "RTP/AVPF");
					}

				} else {
					if (filterBuilder.getAudioFilter() != null) {
						filterBuilder.getAudioFilter().replace(MediaSdp.Field.TRANSPORT, "RTP/AVP", "UDP/TLS/RTP/SAVPF");
					}

					if (filterBuilder.getVideoFilter() != null) {
						filterBuilder.getVideoFilter().replace(MediaSdp.Field.TRANSPORT, "RTP/AVP", "UDP/TLS/RTP/SAVPF");
					}
				}

				// Set the Opus rtpmap
				if (filterBuilder.getAudioFilter() != null) {
					filterBuilder.getAudioFilter().addOrModifyCodecParam(MediaSdp.Field.RTPMAP, AUDIO_CODEC_OPUS, "opus/48000/2");
				}

				// override ICE
				if (!sessionDescription.description.contains("a=candidate")) {

					if (VippieApplication.getSettings().isTurnForced()) {
						filterBuilder.append("a=ice-relay");
					} else {
						filterBuilder.append("a=ice-fake");
					}

					if (filterBuilder.getAudioFilter() != null) {
						appendFakeIce("audio", filterBuilder.getAudioFilter(), parsedSdp.getAudioSdp().getPort(), parsedSdp.getConnection());
					}

					if (filterBuilder.getVideoFilter() != null) {
						appendFakeIce("video", filterBuilder.getVideoFilter(), parsedSdp.getVideoSdp().getPort(), parsedSdp.getConnection());
					}
				}

				// SDPObserver.onCreateSuccess reads the noFingerprint flag and then strips
				// fingerprint attributes from the local offers of this connection.
				if (sessionDescription.description.contains("a=fingerprint")) {
					peerConn.removeParameter("noFingerprint");
				} else {
					peerConn.putParameter("noFingerprint", null);
				}

				if (filterBuilder.getAudioFilter() != null) {
					// Set audioSdp bandwidth
					int audioBitrate = pcParameters.audioBitrate;
					if (audioBitrate > 0) {
						filterBuilder.getAudioFilter().addOrModifyCodecParam(MediaSdp.Field.FMTP, AUDIO_CODEC_OPUS, AUDIO_CODEC_PARAM_BITRATE + "=" + (audioBitrate * 1000));
					}

				}

				if (filterBuilder.getVideoFilter() != null) {
					// Set received video videoSdp parameters
					int videoBitrate = pcParameters.videoBitrate;
					if (videoBitrate > 0) {
						filterBuilder.getVideoFilter().addOrModifyCodecParam(MediaSdp.Field.FMTP, VIDEO_CODEC_VP8, VIDEO_CODEC_PARAM_START_BITRATE + "=" + videoBitrate);
						filterBuilder.getVideoFilter().addOrModifyCodecParam(MediaSdp.Field.FMTP, VIDEO_CODEC_H264, VIDEO_CODEC_PARAM_START_BITRATE + "=" + videoBitrate);
					} else if (!pcParameters.isVp8HwSupported) {
						filterBuilder.getVideoFilter().addOrModifyCodecParam(MediaSdp.Field.FMTP, VIDEO_CODEC_VP8, VIDEO_CODEC_PARAM_START_BITRATE + "=" + 256);
					}
				}

				// build applies the queued edits; it must run before getModifiedDescription, or
				// the original text would be used.
				filterBuilder.build();

				SessionDescription newSdp = parsedSdp.getModifiedDescription();
				Log.d(TAG, "Set remote SDP " + newSdp.type + " [callId:" + callId + "]" + " sdp:" + newSdp.description);
				peerConn.setRemoteDescription(newSdp);

				// Auto-answer asks to receive video only when the remote video media state is
				// SENDRECV or SENDONLY; a missing video section or any other state gives audio
				// only.
				if (executeAnswer && SessionDescription.Type.OFFER.equals(parsedSdp.getType())) {
					boolean remoteVideo = false;

					if (parsedSdp.getVideoSdp() != null) {
						switch (parsedSdp.getVideoSdp().getMediaState()) {
							case SENDRECV:
							case SENDONLY:
								remoteVideo = true;
								break;
							default:
								remoteVideo = false;
								break;
						}
					}

					peerConn.createAnswer(createSdpConstraints(true, remoteVideo));
				}

				// Applies only to an answer to our own offer that has a video section. Port 0
				// means the video was rejected: the local track is disabled, and
				// mRejectedVideoState lets initEnableVideo later re-offer with video.
				if (SessionDescription.Type.ANSWER.equals(parsedSdp.getType())
						&& PeerConnection.CallState.SENDING_OFFER.equals(peerConn.getCallState()) && parsedSdp.getVideoSdp() != null) {
					if (parsedSdp.getVideoSdp().getPort() == 0) {
						mRejectedVideoState = true;
						localVideoTrack.setEnabled(false);
						events.onRemoteVideoAnswer(callId, false);
					} else {
						events.onRemoteVideoAnswer(callId, true);
					}
				}
			}
		});
	}

	/**
	 * Audio and video get separate fixed ICE credentials. Each gets an RTP candidate (component 1)
	 * on portBase and an RTCP candidate (component 2) on portBase + 1. Example: port 4000 gives
	 * candidates on 4000 and 4001.
	 */
	private void appendFakeIce(String mediaType, MediaSdp.FilterBuilder filterBuilder, int portBase, String connection) {

		if ("audio".equals(mediaType)) {
			filterBuilder.append("a=ice-ufrag:71hefSG23SxcFfJ2");
			filterBuilder.append("a=ice-pwd:aHy8+GCN7g8ZGUdvNylp991h");
		} else {
			filterBuilder.append("a=ice-ufrag:4zZ4zwgJneJPenyc");
			filterBuilder.append("a=ice-pwd:By34hpFeEJNLW6v//cNpLyWc");
		}

		filterBuilder.append(String.format(Locale.US, "a=candidate:lite-rtp 1 udp 2130706431 %s %d typ host", connection, portBase));
		filterBuilder.append(String.format(Locale.US, "a=candidate:lite-rctp 2 udp 2130706430 %s %d typ host", connection, (portBase + 1)));
	}

	/**
	 * -1 marks a connection not yet bound to a call. The primary is filled before the second.
	 * Example: primary 7, second -1, callId 9 gives the second 9; callId 7 changes nothing.
	 */
	private void assignCallId(int callId) {
		// An id that a connection already has is not given to the other one.
		if (getActiveCallId() == callId || (peerSecondConnection != null && peerSecondConnection.getCallId() == callId)) {
			return;
		}
		if (peerConnection != null && (peerConnection.getCallId() == -1)) {
			peerConnection.setCallId(callId);
		} else if (peerSecondConnection != null && (peerSecondConnection.getCallId() == -1)) {
			peerSecondConnection.setCallId(callId);
		}
	}

	/**
	 * This lookup can bind callId to an unbound connection as a side effect, so an unknown id may
	 * claim a free slot before it is matched.
	 */
	private PeerConnection getPeerConnection(int callId) {
		assignCallId(callId);
		if (peerConnection != null && peerConnection.getCallId() == callId) {
			return peerConnection;
		} else if (peerSecondConnection != null && peerSecondConnection.getCallId() == callId) {
			return peerSecondConnection;
		} else {
			return null;
		}
	}

	public void stopVideoSource() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (videoSource != null && !videoSourceStopped) {
					// The event carries the primary's call id, even though videoSource is
					// whichever source createVideoTrack last made.
					events.onVideoStateChanged(peerConnection.getCallId(), false);
					videoSource.stop();
					videoSourceStopped = true;
				}
			}
		});
	}

	public void startVideoSource() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (videoSource != null && videoSourceStopped) {
					events.onVideoStateChanged(peerConnection.getCallId(), true);
					videoSource.restart();
					videoSourceStopped = false;
				}
			}
		});
	}

	/**
	 * Logs at once, but the flag and the callback are queued. Only the first error after a reset
	 * reaches onPeerConnectionError, and later ones are just logged until the factory is created
	 * again.
	 */
	private void reportError(final String errorMessage) {
		Log.e(TAG, "Peerconnection error: " + errorMessage);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (!isError) {
					events.onPeerConnectionError(errorMessage);
					isError = true;
				}
			}
		});
	}

	private VideoTrack createVideoTrack(VideoCapturerAndroid capturer) {
		// Overwrites the videoSource field, which the stop, start and close methods then use.
		videoSource = factory.createVideoSource(capturer, pcParameters.getVideoConstraints());

		VideoTrack videoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
		videoTrack.setEnabled(true);
		videoTrack.addRenderer(new VideoRenderer(localRender));

		return videoTrack;
	}

	private void switchCameraInternal() {
		// Needs a video track on the primary, at least two cameras, no error and an existing
		// capturer; otherwise it only logs.
		if (!peerConnection.hasVideoTrack() || numberOfCameras < 2 || isError || videoCapturer == null) {
			Log.e(TAG, "Failed to switch camera. Video: " + peerConnection.hasVideoTrack() + ". " + "Error : " + isError + ". Number of cameras: " + numberOfCameras);
			return;
		}

		videoCapturer.switchCamera(null);

	}

	public void switchCamera() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				switchCameraInternal();
			}
		});
	}

	/**
	 * Snapshot of the settings, taken when the factory is created. Low data usage replaces the
	 * configured bitrates with 48 (video) and 32 (audio).
	 */
	private class PeerConnectionParameters {
		public Settings.VideoSize videoSize;
		public int videoFPS;
		public int videoBitrate;
		public int audioBitrate;
		public boolean isLowDataUsageEnabled;
		public boolean isVp8HwSupported;

		public PeerConnectionParameters() {
			AndroidSettings settings = VippieApplication.getSettings();
			isVp8HwSupported = MediaCodecVideoEncoder.isVp8HwSupported();
			isLowDataUsageEnabled = settings.isLowDataUsageEnabled();
			videoFPS = settings.getVideoFPS();
			videoSize = settings.getVideoSize();

			if (!isLowDataUsageEnabled) {
				videoBitrate = settings.getVideoBPS();
				audioBitrate = settings.getAudioBPS();
			} else {
				videoBitrate = 48;
				audioBitrate = 32;
			}

			Log.d(TAG, "PC parameters: audioB:" + audioBitrate + " videoB:" + videoBitrate + " videoSize:" + videoSize.width + "x" + videoSize.height + " fps:"
					+ videoFPS);
		}

		/**
		 * Sets min equal to max, so each limit asks for one exact value. Low data gives 10 fps at
		 * 320x240. Otherwise a setting of 0 falls back to 20 fps and 640x480 with a VP8 hardware
		 * encoder, or MAX_VIDEO_FPS (15) and 320x240 without one. Values other than
		 * isLowDataUsageEnabled are read through the outer pcParameters, which is this same object
		 * when createVideoTrack calls it.
		 */
		public MediaConstraints getVideoConstraints() {
			MediaConstraints videoMediaConstraints = new MediaConstraints();

			// FPS
			if (isLowDataUsageEnabled) {
				videoMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MAX_VIDEO_FPS_CONSTRAINT, "10"));
				videoMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MIN_VIDEO_FPS_CONSTRAINT, "10"));
			} else {
				if (pcParameters.videoFPS == 0) {
					if (pcParameters.isVp8HwSupported) {
						videoMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MAX_VIDEO_FPS_CONSTRAINT, "20"));
						videoMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MIN_VIDEO_FPS_CONSTRAINT, "20"));
					} else {
						videoMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MAX_VIDEO_FPS_CONSTRAINT, Integer.toString(MAX_VIDEO_FPS)));
						videoMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MIN_VIDEO_FPS_CONSTRAINT, Integer.toString(MAX_VIDEO_FPS)));
					}
				} else {
					videoMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MAX_VIDEO_FPS_CONSTRAINT, Integer.toString(pcParameters.videoFPS)));
					videoMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MIN_VIDEO_FPS_CONSTRAINT, Integer.toString(pcParameters.videoFPS)));
				}
			}

			// Resolution
			if (isLowDataUsageEnabled) {
				videoMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MIN_VIDEO_WIDTH_CONSTRAINT, "320"));
				videoMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MAX_VIDEO_WIDTH_CONSTRAINT, "320"));
				videoMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MIN_VIDEO_HEIGHT_CONSTRAINT, "240"));
				videoMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MAX_VIDEO_HEIGHT_CONSTRAINT, "240"));
			} else {
				if (pcParameters.videoSize.width == 0 || pcParameters.videoSize.height == 0) {
					if (pcParameters.isVp8HwSupported) {
						videoMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MIN_VIDEO_WIDTH_CONSTRAINT, "640"));
						videoMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MAX_VIDEO_WIDTH_CONSTRAINT, "640"));
						videoMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MIN_VIDEO_HEIGHT_CONSTRAINT, "480"));
						videoMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MAX_VIDEO_HEIGHT_CONSTRAINT, "480"));
					} else {
						videoMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MIN_VIDEO_WIDTH_CONSTRAINT, "320"));
						videoMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MAX_VIDEO_WIDTH_CONSTRAINT, "320"));
						videoMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MIN_VIDEO_HEIGHT_CONSTRAINT, "240"));
						videoMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MAX_VIDEO_HEIGHT_CONSTRAINT, "240"));
					}
				} else {
					videoMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MIN_VIDEO_WIDTH_CONSTRAINT, Integer.toString(pcParameters.videoSize.width)));
					videoMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MAX_VIDEO_WIDTH_CONSTRAINT, Integer.toString(pcParameters.videoSize.width)));
					videoMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MIN_VIDEO_HEIGHT_CONSTRAINT, Integer.toString(pcParameters.videoSize.height)));
					videoMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MAX_VIDEO_HEIGHT_CONSTRAINT, Integer.toString(pcParameters.videoSize.height)));
				}
			}

			return videoMediaConstraints;
		}
	}

	/**
	 * One observer per connection. Its callbacks dereference peerConnectionInternal, so
	 * setPeerConnection must have run before any state callback arrives.
	 */
	private class PCObserver implements PeerConnection.Observer {
		private PeerConnection peerConnectionInternal;
		/**
		 * Counts candidates whose SDP contains rflx; it is reset when gathering reports COMPLETE.
		 */
		private int icaCandidateCounts = 0;

		@Override
		public void onSignalingChange(PeerConnection.SignalingState newState) {
			// CLOSED only updates the call state. In STABLE with a local description, the audio
			// direction picks the flags: SENDRECV gives (true, id, false, false), SENDONLY (true,
			// id, true, false), RECVONLY (true, id, false, true); other directions report nothing.
			// Any other state reports false.
			if (PeerConnection.SignalingState.CLOSED.equals(newState)) {
				peerConnectionInternal.setCallState(PeerConnection.CallState.CLOSED);
			} else if (peerConnectionInternal.getLocalDescription() != null) {
				SessionDescriptionParser sdpParser = SessionDescriptionParser.parseSdp(peerConnectionInternal.getLocalDescription().description);
				if (PeerConnection.SignalingState.STABLE.equals(newState)) {
					if (MediaSdp.MediaState.SENDRECV.equals(sdpParser.getAudioSdp().getMediaState())) {
						events.onSessionStateChanged(true, peerConnectionInternal.getCallId(), false, false);

					} else if (MediaSdp.MediaState.SENDONLY.equals(sdpParser.getAudioSdp().getMediaState())) {
						events.onSessionStateChanged(true, peerConnectionInternal.getCallId(), true, false);

					} else if (MediaSdp.MediaState.RECVONLY.equals(sdpParser.getAudioSdp().getMediaState())) {
						events.onSessionStateChanged(true, peerConnectionInternal.getCallId(), false, true);

					}
				} else {
					events.onSessionStateChanged(false, peerConnectionInternal.getCallId(), false, false);
				}
			}
		}

		@Override
		public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
			// Queued on the executor; CONNECTED reports whether the primary's first stream has an
			// enabled video track, and FAILED goes through reportError.
			executor.execute(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "IceConnectionState: " + newState);
					if (newState == PeerConnection.IceConnectionState.CONNECTED) {
						events.onIceConnected(hasVideoActive());
					} else if (newState == PeerConnection.IceConnectionState.FAILED) {
						reportError("ICE connection failed.");
					}
				}
			});
		}

		@Override
		public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
			Log.d(TAG, "IceGatheringState: " + newState);
			iceGatheringState = newState;
			if (newState.equals(PeerConnection.IceGatheringState.COMPLETE)) {
				icaCandidateCounts = 0;
			}

			// Every gathering change fires both the createOfferAgain signal and a signal named
			// after the new state, which releases waits registered in onSetLocalSuccess.
			executor.triggerState("createOfferAgain");
			executor.triggerState(newState.name());
		}

		@Override
		public void onIceConnectionReceivingChange(boolean receiving) {
		}

		@Override
		public void onIceCandidate(final IceCandidate candidate) {
			// The candidate itself is not forwarded; it reaches the peer only inside the local
			// description sent later. Outside SENDING_REINVITE, enough rflx candidates fire
			// COMPLETE early. Example: audio only, the second rflx candidate makes the count 2,
			// which is more than 1. During a reinvite they fire createOfferAgain instead.
			if (candidate.sdp.contains("rflx")) {
				icaCandidateCounts++;
			}

			if (!peerConnectionInternal.getCallState().equals(PeerConnection.CallState.SENDING_REINVITE)) {
				if (videoRequested) {
					if (icaCandidateCounts > 3) {
						executor.triggerState(PeerConnection.IceGatheringState.COMPLETE.name());
					}
				} else {
					if (icaCandidateCounts > 1) {
						executor.triggerState(PeerConnection.IceGatheringState.COMPLETE.name());
					}
				}
			} else {
				if (videoRequested) {
					if (icaCandidateCounts > 3) {
						executor.triggerState("createOfferAgain");
					}
				} else {
					if (icaCandidateCounts > 1) {
						executor.triggerState("createOfferAgain");
					}
				}
			}
		}

		@Override
		public void onAddStream(final MediaStream stream) {
			Log.d(TAG, "onAddStream " + stream);
			executor.execute(new Runnable() {
				@Override
				public void run() {
					// More than one audio or video track in a remote stream is treated as an
					// error.
					if (stream.audioTracks.size() > 1 || stream.videoTracks.size() > 1) {
						reportError("Weird-looking stream: " + stream);
						return;
					}
					// One remote video track is rendered. If the remote stream has no video but
					// this connection has a video track, the local video track is disabled
					// instead.
					if (stream.videoTracks.size() == 1) {
						VideoTrack remoteVideoTrack = stream.videoTracks.get(0);
						remoteVideoTrack.setEnabled(true);
						remoteVideoTrack.addRenderer(new VideoRenderer(remoteRender));
					} else if (peerConnectionInternal.hasVideoTrack()) {
						localVideoTrack.setEnabled(false);
					}
				}
			});
		}

		@Override
		public void onRemoveStream(final MediaStream stream) {
			Log.d(TAG, "onRemoveStream " + stream);
		}

		@Override
		public void onDataChannel(final DataChannel dc) {
			// Any incoming data channel is reported as an error.
			reportError("AppRTC doesn't use data channels, but got: " + dc.label() + " anyway!");
		}

		@Override
		public void onRenegotiationNeeded() {

		}

		@Override
		public void setPeerConnection(PeerConnection pc) {
			this.peerConnectionInternal = pc;
		}
	}

	public class SDPObserver implements SdpObserver {
		private PeerConnection peerConnectionInternal;
		/**
		 * Sets offerCreateAgain before re-offering, so the description made by this offer is not
		 * re-offered again in onSetLocalSuccess.
		 */
		Runnable createAgainOffer = new Runnable() {
			@Override
			public void run() {
				offerCreateAgain = true;
				createOffer(true);
			}
		};

		@Override
		public void onCreateSuccess(final SessionDescription origSdp) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					// Ignored after an error or once the connection is CLOSED.
					if (peerConnectionInternal == null || isError || PeerConnection.CallState.CLOSED.equals(peerConnectionInternal.getCallState())) {
						return;
					}

					Log.d(TAG, "Set local SDP from " + origSdp.type + " sdp:" + origSdp.description);

					// A local answer with video port 0 marks video as rejected. A local offer on a
					// connection flagged noFingerprint has its fingerprint attributes filtered out
					// before it is set.
					if (SessionDescription.Type.ANSWER.equals(origSdp.type)) {
						SessionDescriptionParser sdpParser = SessionDescriptionParser.parseSdp(origSdp.description);
						if (sdpParser.getVideoSdp() != null && sdpParser.getVideoSdp().getPort() == 0) {
							mRejectedVideoState = true;
						}
					} else if (SessionDescription.Type.OFFER.equals(origSdp.type) && peerConnectionInternal.hasParameter("noFingerprint")) {
						SessionDescriptionParser sdpParser = SessionDescriptionParser.parseSdp(origSdp.description);
						SessionDescriptionParser.FilterBuilder filterBuilder = sdpParser.getFilterBuilder();

						if (filterBuilder.getAudioFilter() != null) {
							filterBuilder.getAudioFilter().addFilterOutAttr("fingerprint");
						}
						if (filterBuilder.getVideoFilter() != null) {
							filterBuilder.getVideoFilter().addFilterOutAttr("fingerprint");
						}
						filterBuilder.build();
						origSdp.description = sdpParser.getModifiedDescription().description;
					}
					peerConnectionInternal.setLocalDescription(origSdp);
					offerCreateAgain = false;
				}
			});
		}

		@Override
		public void onSetLocalSuccess() {
			Runnable localDescriptionRunnable = new Runnable() {
				@Override
				public void run() {
					if (isError || peerConnectionInternal == null || PeerConnection.CallState.CLOSED.equals(peerConnectionInternal.getCallState())) {
						return;
					}
					events.onLocalDescription(peerConnectionInternal.getCallId(), peerConnectionInternal.getCallState(), peerConnectionInternal.getLocalDescription());
				}
			};

			// If gathering is already COMPLETE, the description is sent at once. Otherwise a
			// reinvite that has not yet re-offered waits for createOfferAgain so the offer is
			// built again with the gathered candidates. Every other case waits for the COMPLETE
			// signal.
			if (PeerConnection.IceGatheringState.COMPLETE.equals(iceGatheringState)) {
				// ICE gathering already finished before setLocalDescription

				executor.execute(localDescriptionRunnable);
			} else {

				if (!offerCreateAgain && peerConnectionInternal.getCallState() == PeerConnection.CallState.SENDING_REINVITE) {
					executor.executeOnSignal("createOfferAgain", createAgainOffer);
				} else {
					// IceGatheringState is CALLBACK : onIceGatheringChange
					executor.executeOnSignal(PeerConnection.IceGatheringState.COMPLETE.name(), localDescriptionRunnable);
				}
			}
		}

		@Override
		public void onSetRemoteSuccess() {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					if (peerConnectionInternal == null || isError) {
						return;
					}

					// Only LOCAL_HOLD acts here. It fires the LOCAL_HOLD signal that initCallHold,
					// switchCall and onCallAccept wait on, so those steps run only after the
					// remote hold answer is applied.
					switch (peerConnectionInternal.getCallState()) {
						case LOCAL_HOLD:
							executor.triggerState(PeerConnection.CallState.LOCAL_HOLD.name());
							break;

						default:
							break;
					}
				}
			});
		}

		@Override
		public void onCreateFailure(final String error) {
			reportError("createSDP error: " + error);
		}

		@Override
		public void onSetFailure(final String error) {
			// reportError is queued, but onSetSdpFailure runs at once on the callback thread.
			reportError("setSDP error: " + error);
			events.onSetSdpFailure();
		}

		@Override
		public void setPeerConnection(PeerConnection pc) {
			this.peerConnectionInternal = pc;
		}
	}

	/**
	 * Each run polls stats, then queues a fresh GetStats under the same tag with
	 * STAT_CALLBACK_PERIOD. The chain continues until enableStatsEvents(false) clears that tag.
	 */
	private class GetStats implements Runnable {
		private static final int STAT_CALLBACK_PERIOD = 1000;

		@Override
		public void run() {
			getStats();
			executor.execute(GetStats.class.getSimpleName(), STAT_CALLBACK_PERIOD, new GetStats());
		}
	}

	public int getActiveCallId() {
		// -1 is returned when there is no primary; it matches the unbound marker used in
		// assignCallId.
		return peerConnection != null ? peerConnection.getCallId() : -1;
	}

	/**
	 * True only when the primary's first stream has a video track that is enabled.
	 */
	public boolean hasVideoActive() {
		if (peerConnection != null) {
			MediaStream stream = peerConnection.getFirstStream();
			if (stream != null && stream.hasVideoTrack()) {
				VideoTrack videoTrack = stream.getVideoTrack();
				return videoTrack.enabled();
			}
		}
		return false;
	}

	/**
	 * Hold: sets LOCAL_HOLD, offers with media off, and holds the stream only after the LOCAL_HOLD
	 * signal. Unhold: releases the stream at once and offers with media on. The check and the
	 * state change run on the caller's thread, but the offer itself is queued.
	 */
	public void initCallHold(final boolean offerHold) {

		if (peerConnection == null || isError) {
			return;
		}

		peerConnection.setCallState(PeerConnection.CallState.LOCAL_HOLD);
		if (offerHold) {
			createOffer(false);
			executor.executeOnSignal(PeerConnection.CallState.LOCAL_HOLD.name(), new Runnable() {
				@Override
				public void run() {
					peerConnection.holdStream(true);
				}
			});
		} else {
			peerConnection.holdStream(false);
			createOffer(true);
		}

	}

	/**
	 * Marks the primary SENDING_REINVITE and offers with an ICE restart. That state sends
	 * onIceCandidate and onSetLocalSuccess down the createOfferAgain path.
	 */
	public void initCallReConnect(final boolean justAudio) {

		if (peerConnection == null || isError) {
			return;
		}

		peerConnection.setCallState(PeerConnection.CallState.SENDING_REINVITE);
		if (justAudio) {
			createOffer(true, true);
		} else {
			createOffer(true, true);
		}

	}

	/**
	 * The second call gets its own stream label. The video track, shared with the primary through
	 * initVideo, is added disabled; the shared audio track follows.
	 */
	private void createSecondPeerConnectionInternal(PeerConnection.CallState currentCallState, PeerConnection.RTCConfiguration configuration,
			boolean videoEnable, int callType) {
		peerSecondConnection = factory.createPeerConnection(configuration, pcConstraints, new PCObserver(), currentCallState, new SDPObserver());
		MediaStream mediaStream = factory.createLocalMediaStream("ARDAMS1");
		if (videoEnable && (callType == 1 || callType == 2)) {
			VideoTrack videoTrack = initVideo();
			if (videoTrack != null) {
				videoTrack.setEnabled(false);
				mediaStream.addTrack(videoTrack);
			}
		}

		// audio is added after video
		mediaStream.addTrack(localAudioTrack);

		peerSecondConnection.addStream(mediaStream);

	}

	private void switchPeerConnection() {
		PeerConnection tmp = peerConnection;
		peerConnection = peerSecondConnection;
		peerSecondConnection = tmp;
	}

	/**
	 * With both calls present, the current one is put on hold, and after the hold is confirmed the
	 * slots swap and the new primary is resumed. With no primary, as after closing it, the second
	 * is promoted and resumed at once.
	 */
	public void switchCall() {
		if (peerSecondConnection != null && peerConnection != null && !isError) {
			initCallHold(true);
			executor.executeOnSignal(PeerConnection.CallState.LOCAL_HOLD.name(), new Runnable() {
				@Override
				public void run() {
					switchPeerConnection();
					initCallHold(false);
				}
			});
		} else if (peerConnection == null && !isError) {
			switchPeerConnection();
			initCallHold(false);
		}

	}

	/**
	 * Returns true when a connection for callId is found. The lookup may first bind callId to an
	 * unbound slot.
	 */
	public boolean setCallState(int callId, PeerConnection.CallState callState) {
		boolean stateChanged = false;

		Log.d(TAG, "PC set state:" + callState + " for callId:" + callId);
		PeerConnection pc = getPeerConnection(callId);
		if (pc != null) {
			pc.setCallState(callState);
			stateChanged = true;
		}
		return stateChanged;
	}

	/**
	 * Lets other classes queue work on one of this executor's named signals, such as LOCAL_HOLD or
	 * ACTION_DISCONNECT.
	 */
	public void postExecutor(String state, Runnable runnable) {
		executor.executeOnSignal(state, runnable);
	}

	/**
	 * If the primary has the id, the call is answered directly. If the second has it, the primary
	 * is put on hold, and after LOCAL_HOLD the slots swap and the second is answered as the new
	 * primary.
	 */
	public void onCallAccept(final int callId, final boolean videoCall) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (peerConnection != null) {
					if (peerConnection.getCallId() == callId) {
						createAnswer(callId, videoCall);
					} else if (peerSecondConnection != null && peerSecondConnection.getCallId() == callId) {
						initCallHold(true);
						executor.executeOnSignal(PeerConnection.CallState.LOCAL_HOLD.name(), new Runnable() {
							@Override
							public void run() {
								switchPeerConnection();
								createAnswer(callId, videoCall);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Returns false for the first remote SDP, when there is no current remote description, and
	 * when the audio fingerprints match. A different fingerprint disposes this connection, passes
	 * the SDP to delegateToNewPeerConnection and returns true.
	 */
	private boolean isNewSdpSession(int callId, PeerConnection peerConn, SessionDescriptionParser sdpParser) {
		// if first connect OR same fingerprint
		SessionDescription currentSdp = peerConn.getRemoteDescription();
		if (currentSdp != null) {
			SessionDescriptionParser currentSdpParser = SessionDescriptionParser.parseSdp(currentSdp.description);
			String currentDtls = currentSdpParser.getAudioSdp() != null ? currentSdpParser.getAudioSdp().getFingerprint() : "";

			String newDtls = sdpParser.getAudioSdp() != null ? sdpParser.getAudioSdp().getFingerprint() : "";
			if (!currentDtls.equals(newDtls)) {

				// handover call to another dtls
				if (peerConn.hasAnyStreams()) {
					peerConn.removeStream(peerConn.getFirstStream());
				}
				peerConn.dispose();

				events.delegateToNewPeerConnection(callId, sdpParser);

				return true;
			}
		}

		return false;
	}

	/**
	 * The primary reference is dropped without dispose, the second is promoted, and the second
	 * slot becomes null. assignCallId then binds callId if the promoted connection still has -1.
	 */
	public void moveSession(final int callId) {

		executor.execute(new Runnable() {
			@Override
			public void run() {
				peerConnection = null;
				switchPeerConnection();
				assignCallId(callId);

			}
		});
	}

	public void sendDtmf(final String tones) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "SendDtmf tones:" + tones);
				// Always sends on the primary's DTMF sender, created in
				// createPeerConnectionInternal.
				peerConnection.sendDtmf(tones);
			}
		});
	}

	/**
	 * The returned id is read on the calling thread before the queued task runs. Enabling with a
	 * track after a rejection re-enables it and sends a reinvite offer with ICE restart and video
	 * receive. Enabling with a track otherwise only re-enables it. Enabling with no track creates
	 * one and sends a reinvite offer. Disabling only disables the track, with no new offer.
	 */
	public int initEnableVideo(final boolean videoEnable) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (peerConnection != null && !isError) {
					MediaStream localMediaStream = peerConnection.getFirstStream();

					if (videoEnable) {
						if (localMediaStream.hasVideoTrack()) {
							if (mRejectedVideoState) {
								// recover from rejected video
								localVideoTrack.setEnabled(true);
								peerConnection.setCallState(PeerConnection.CallState.SENDING_REINVITE);
								MediaConstraints sdpMediaConstraints = createSdpConstraints(true, true);
								sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(ICE_RESTART_CONSTRAINT, "true"));
								peerConnection.createOffer(sdpMediaConstraints);

								mRejectedVideoState = false;
							} else {
								localVideoTrack.setEnabled(true);
							}
						} else {
							VideoTrack videoTrack = initVideo();
							if (videoTrack != null) {
								localMediaStream.addTrack(videoTrack);
							}
							peerConnection.setCallState(PeerConnection.CallState.SENDING_REINVITE);
							peerConnection.createOffer(createSdpConstraints(true, true));
						}
					} else {
						if (localMediaStream.hasVideoTrack()) {
							localVideoTrack.setEnabled(false);
						}
					}

				}

			}
		});

		return getActiveCallId();
	}
}
