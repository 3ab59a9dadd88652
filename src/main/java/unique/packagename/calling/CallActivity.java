/*
 * Turns each intent into an ISipCall, stores it in mCalls by id and asks the SIP client to create
 * it. The signalling callbacks then build a peer connection per call, and the local descriptions
 * it produces are sent back through SIP in the step each state calls for. Callbacks arrive on the
 * SIP service's thread and PeerConnectionClient's thread, so mCalls and mAcceptVideo are
 * concurrent maps and screen updates are posted with runOnUiThread. The screen finishes when the
 * peer connections close or none is left with a live call. onDestroy releases audio, sensor,
 * receiver and calls only when onCreate got as far as starting a call.
 */
package unique.packagename.calling;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalvatra.calling.AbstractSipCall;
import com.jalvatra.calling.AppRTCClient;
import com.jalvatra.calling.SipCall;
import com.jalvatra.calling.SipRTCClient;
import com.jalvatra.contacts.Contact;
import com.jalvatra.media.audio.AudioController;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.dialer.BaseDialerFragment;
import unique.packagename.dialer.DialerFragmentActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.notification.CallNotificationBuilder;
import unique.packagename.service.ServiceExecutorProvider;
import unique.packagename.service.ServiceRunnable;
import unique.packagename.service.SipService;
import unique.packagename.sip.ParkingSipCall;
import unique.packagename.util.KeyguardUtil;

/**
 * The call screen: it runs the calls of SipRTCClient (SIP signalling) with the peer connections of
 * PeerConnectionClient (media), and shows them in its call fragment. The intent names the call:
 * EXTRA_CALL_TYPE 0 incoming (EXTRA_CALL_ID from the engine), 1 outgoing, 2 incoming through a push
 * (answered by a parked call); a call screen already running takes a further call in onNewIntent.
 */
public class CallActivity extends InnerActivity implements ICallControllingEvents, AppRTCClient.SignalingEvents,
		PeerConnectionEvents {

	public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";
	public static final String EXTRA_CALL_URI = "EXTRA_CALL_URI";
	public static final String EXTRA_CALL_TYPE = "EXTRA_CALL_TYPE";
	public static final String EXTRA_CALL_VIDEO = "EXTRA_CALL_VIDEO";
	public static final String EXTRA_CALL_SPEAKER = "EXTRA_CALL_SPEAKER";
	public static final String EXTRA_CONTACT = "contact";
	public static final String EXTRA_PUSH_HEADER = "calling.push.header";
	public static final String EXTRA_LAUNCH_FROM_NOTIFICATION = "calling.launch.from.notification";

	private static final String MAIN_FRAGMENT_TAG = "calling.mainFragment";
	private static final int REQUEST_TRANSFER_NUMBER = 1;

	// Local video: full screen until the remote video shows, then a corner picture (percent).
	private static final int LOCAL_X = 72;
	/**
	 * These are percent of the video view: the corner picture spans 72 to 97 on both axes, which
	 * leaves a 3 percent margin at the bottom right.
	 */
	private static final int LOCAL_Y = 72;
	private static final int LOCAL_SIZE = 25;

	/**
	 * Volatile because isRunning is read from other threads. It becomes true once onCreate has a
	 * call, and false in onDestroy's teardown.
	 */
	private static volatile boolean sRunning;

	protected Fragment mCallFragment;
	protected PeerConnectionClient peerConnectionClient;
	protected ProximitySensor proximitySensor;
	protected float lastSeenBrightness;

	private AppRTCClient mRTCClient;
	private AudioController mAudioController;
	private AudioManager mAudioManager;
	private Ringtone mRingtone;
	/**
	 * Written from the signalling thread (added, removed, relocated calls) while the UI thread
	 * iterates it, hence a ConcurrentHashMap.
	 */
	private final Map<Integer, ISipCall> mCalls = new ConcurrentHashMap<Integer, ISipCall>();
	/**
	 * Records whether the user accepted each call with video. onLocalDescription reads it when the
	 * answer is ready, which is after onCallAccept returns.
	 */
	private final Map<Integer, Boolean> mAcceptVideo = new ConcurrentHashMap<Integer, Boolean>();
	private List<PeerConnection.IceServer> mIceServers;
	/**
	 * Set by initTransferring and read when the dialer returns a number; -1 means no transfer has
	 * been asked for.
	 */
	private int mTransferCallId = -1;

	private GLSurfaceView mVideoView;
	private VideoRenderer.Callbacks localRender;
	private VideoRenderer.Callbacks remoteRender;
	private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
	/**
	 * Together with mRemoteVideo, this decides whether the video view shows and whether the
	 * proximity sensor may dim the screen.
	 */
	private boolean mLocalVideo;
	private boolean mRemoteVideo;

	public static Class<?> getClassInstance() {
		return CallActivity.class;
	}

	public static boolean isRunning() {
		return sRunning;
	}

	public static void makeOutgoingCall(Context context, SipUri uri, boolean video) {
		makeOutgoingCall(context, uri, null, video);
	}

	/**
	 * Calls uri as it is: a SIP user, or a phone number where uri is external.
	 */
	public static void makeOutgoingCall(Context context, SipUri uri, Contact contact, boolean video) {
		Intent intent = new Intent(context, getClassInstance());
		intent.putExtra(EXTRA_CALL_URI, uri);
		intent.putExtra(EXTRA_CALL_TYPE, 1);
		intent.putExtra(EXTRA_CALL_VIDEO, video);
		intent.putExtra(EXTRA_CONTACT, contact);
		// A context that is not an Activity, such as a service or the application, can only start
		// an activity in a new task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * A free call to another user of the service.
	 */
	public static void makeOutgoingSipToSipCall(Context context, SipUri uri, Contact contact, boolean video) {
		// This changes the caller's own uri object, which the caller sees afterwards.
		uri.setExternal(false);
		makeOutgoingCall(context, uri, contact, video);
	}

	/**
	 * A paid voice call to a phone number.
	 */
	public static void makeOutgoingSipToGsmCall(Context context, SipUri uri, Contact contact) {
		uri.setExternal(true);
		makeOutgoingCall(context, uri, contact, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A null result means the intent has no EXTRA_CALL_URI. super.onCreate still runs before
		// finish, because Android requires it of every created activity.
		ISipCall call = newCall(getIntent());
		if (call == null) {
			// Nothing to call, for example the ongoing-call notification after the calls ended.
			super.onCreate(savedInstanceState);
			finish();
			return;
		}
		sRunning = true;
		initFragments(call);
		super.onCreate(savedInstanceState);
		KeyguardUtil.addUnlockParams(this);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mAudioManager.setMicrophoneMute(false);
		// The speaker starts on if the intent asks for it or the call is a video call.
		mAudioManager.setSpeakerphoneOn(getIntent().getBooleanExtra(EXTRA_CALL_SPEAKER, false) || call.isVideoRequested());
		mAudioController = new AudioController(this);
		mAudioController.init();
		mAudioController.initActivity(this);
		// The sensor runs this only when the near or far reading flips, not on every sample.
		proximitySensor = new ProximitySensor(this, new Runnable() {
			@Override
			public void run() {
				onProximitySensorChangedState();
			}
		});
		proximitySensor.start();

		// A shared instance whose factory reports to this activity as its PeerConnectionEvents
		// listener.
		peerConnectionClient = PeerConnectionClient.getInstance();
		peerConnectionClient.createPeerConnectionFactory(getApplicationContext(), this);
		mRTCClient = new SipRTCClient(getApplicationContext(), this);
		// It is unregistered in onDestroy under the same mRTCClient check, because both are set up
		// only on this path.
		registerReceiver(mCallCanceledReceiver, new IntentFilter("push.on_call_canceled"));
		// Comes last, because signalling callbacks may start as soon as the call is created and
		// expect everything above to be in place.
		startCall(call);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		ISipCall call = newCall(intent);
		// An intent without a call (the notification) only brings the screen back.
		if (call != null && mRTCClient != null) {
			startCall(call);
		}
	}

	private ISipCall newCall(Intent intent) {
		SipUri uri = intent.getParcelableExtra(EXTRA_CALL_URI);
		if (uri == null) {
			return null;
		}
		Contact contact = intent.getParcelableExtra(EXTRA_CONTACT);
		boolean video = intent.getBooleanExtra(EXTRA_CALL_VIDEO, false);
		// Any type other than 0 or 2 falls through to an outgoing call. A type 0 intent without
		// EXTRA_CALL_ID gets SipCall.ID_UNKNOWN.
		switch (intent.getIntExtra(EXTRA_CALL_TYPE, 1)) {
		case 0:
			return new SipCall(intent.getIntExtra(EXTRA_CALL_ID, SipCall.ID_UNKNOWN), uri, contact, 0, video);
		case 2:
			return new ParkingSipCall(uri, contact, 2, intent.getStringExtra(EXTRA_PUSH_HEADER), video);
		default:
			return new SipCall(uri, contact, 1, video);
		}
	}

	private void startCall(ISipCall call) {
		if (call.isIncomingCall() && mRTCClient.hasRejectIncomingCall(call.getUri())) {
			// The same caller is already here: the new invitation is refused.
			mRTCClient.endCall(call.getId());
			return;
		}
		Log.d("CallActivity start " + call);
		// The call is stored before createCall, so callbacks about it can already find it by id.
		mCalls.put(call.getId(), call);
		mRTCClient.createCall(call);
	}

	@Override
	protected void onDestroy() {
		// Calls are closed before peer connections, and the speaker is switched off only after the
		// audio controller is released.
		if (mRTCClient != null) {
			stopRinging();
			unregisterReceiver(mCallCanceledReceiver);
			proximitySensor.stop();
			mRTCClient.closeCalls();
			peerConnectionClient.close();
			mAudioController.release();
			AudioController.broadcastAudioNormal(this);
			mAudioManager.setSpeakerphoneOn(false);
			new CallNotificationBuilder().hide(this);
			sRunning = false;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back hides an open dialpad first. It leaves the screen running while any call is live,
		// and closes it only when none is.
		if (mCallFragment instanceof CallFragment && ((CallFragment) mCallFragment).isDialpadVisible()) {
			((CallFragment) mCallFragment).hideDialpad(true);
		} else if (hasLiveCalls()) {
			// The calls go on; the ongoing-call notification brings the screen back.
			moveTaskToBack(true);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void setupContentView() {
		setContentView(getLayoutId());
		initToolbar();
		mVideoView = (GLSurfaceView) findViewById(R.id.call_video_view);
		// A layout without the video view leaves both renderers null, so video and EGL context are
		// skipped everywhere. Both renderers start out full screen.
		if (mVideoView != null) {
			VideoRendererGui.setView(mVideoView, null);
			remoteRender = VideoRendererGui.create(0, 0, 100, 100, scalingType, false);
			localRender = VideoRendererGui.create(0, 0, 100, 100, scalingType, true);
		}
	}

	protected int getLayoutId() {
		return R.layout.call_activity;
	}

	/**
	 * The call screen has no title bar.
	 */
	protected void initToolbar() {
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
	}

	protected void initFragments(ISipCall call) {
		mCallFragment = CallFragment.newInstance(call);
	}

	@Override
	public Fragment getFragment() {
		return mCallFragment;
	}

	@Override
	protected void switchContent(Fragment fragment) {
		if (fragment != null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.call_fragment_container, fragment, MAIN_FRAGMENT_TAG);
			transaction.commit();
		}
	}

	/**
	 * Whether the peer connections report their statistics (the calls' transferred bytes).
	 */
	protected boolean isEnabledStatistics() {
		return true;
	}

	/**
	 * Near the ear in a call on the earpiece, the screen goes dark and the controls hide, so a cheek
	 * presses nothing.
	 */
	protected void onProximitySensorChangedState() {
		View controls = findViewById(R.id.call_fragment_container);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// 0.0F doubles as "not yet captured", so the window's brightness (usually -1, the system
		// default) is saved once and restored when the ear moves away.
		if (lastSeenBrightness == 0.0F) {
			lastSeenBrightness = params.screenBrightness;
		}
		// The screen dims only when the ear is near, audio is on the earpiece and there is no
		// video.
		if (proximitySensor.sensorReportsNearState() && !isSpeakerOn() && !mLocalVideo && !mRemoteVideo) {
			params.screenBrightness = 0.1F;
			controls.setVisibility(View.INVISIBLE);
		} else {
			params.screenBrightness = lastSeenBrightness;
			controls.setVisibility(View.VISIBLE);
		}
		getWindow().setAttributes(params);
	}

	/**
	 * Calls the conference again after its peer connections ended.
	 */
	protected void reConnectPeerConnection() {
		// This always redials the intent's original uri as an outgoing voice call, with a new
		// fragment.
		SipUri uri = getIntent().getParcelableExtra(EXTRA_CALL_URI);
		ISipCall call = new SipCall(uri, (Contact) getIntent().getParcelableExtra(EXTRA_CONTACT), 1, false);
		initFragments(call);
		switchContent(mCallFragment);
		startCall(call);
	}

	protected void transferCall(int callId, SipUri uri) {
		mRTCClient.transferCallTo(callId, uri);
	}

	/**
	 * Answers the ringing call (a Bluetooth headset's answer).
	 */
	public void acceptCurrentCall() {
		// Only voice is accepted. If several calls ring at once, the map's unspecified iteration
		// order decides which one is answered.
		for (ISipCall call : mCalls.values()) {
			if (call.isIncomingCall() && !call.isConfirmed() && !call.isEnded()) {
				onCallAccept(call.getId(), false);
				return;
			}
		}
	}

	/**
	 * The caller gave up (the "mc" push): the pushed call not yet answered ends.
	 */
	private final BroadcastReceiver mCallCanceledReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			for (ISipCall call : mCalls.values()) {
				// Type 2 is the push-parked call built in newCall. Only such calls that were not
				// yet answered are hung up.
				if (call.getType() == 2 && !call.isConfirmed() && !call.isEnded()) {
					onCallHangUp(call.getId());
				}
			}
		}
	};

	/**
	 * Callers skip their UI update when this returns null.
	 */
	private IOnCallChanged getCallFragment() {
		// Until its view exists the fragment takes its call from its arguments.
		if (mCallFragment instanceof IOnCallChanged && mCallFragment.getView() != null) {
			return (IOnCallChanged) mCallFragment;
		}
		return null;
	}

	private ISipCall getActiveCall() {
		// This picks the peer connection's active call, or falls back to the only call there is.
		// With two calls and no match it returns null, and DTMF, hold and merge then do nothing.
		ISipCall call = mCalls.get(peerConnectionClient.getActiveCallId());
		if (call == null && mCalls.size() == 1) {
			call = mCalls.values().iterator().next();
		}
		return call;
	}

	private boolean hasLiveCalls() {
		for (ISipCall call : mCalls.values()) {
			if (!call.isEnded()) {
				return true;
			}
		}
		return false;
	}

	private void startRinging() {
		// Only one ringtone plays at a time. If neither the setting nor the default resolves,
		// mRingtone stays null and a later ring tries again.
		if (mRingtone == null) {
			Uri uri = VippieApplication.getSettings().getRingtoneUri();
			mRingtone = RingtoneManager.getRingtone(this,
					uri != null ? uri : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			if (mRingtone != null) {
				mRingtone.setStreamType(AudioManager.STREAM_RING);
				mRingtone.play();
			}
		}
	}

	private void stopRinging() {
		if (mRingtone != null) {
			mRingtone.stop();
			mRingtone = null;
		}
	}

	private void updateVideoView() {
		// Posted to the UI thread because its callers include the signalling and peer connection
		// threads.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mVideoView == null) {
					return;
				}
				mVideoView.setVisibility(mLocalVideo || mRemoteVideo ? View.VISIBLE : View.GONE);
				// The remote picture always fills the view. The local one fills it only until
				// remote video arrives, then shrinks to the corner.
				VideoRendererGui.update(remoteRender, 0, 0, 100, 100, scalingType, false);
				if (mRemoteVideo) {
					VideoRendererGui.update(localRender, LOCAL_X, LOCAL_Y, LOCAL_SIZE, LOCAL_SIZE,
							RendererCommon.ScalingType.SCALE_ASPECT_FIT, true);
				} else {
					VideoRendererGui.update(localRender, 0, 0, 100, 100, scalingType, true);
				}
				IOnCallChanged fragment = getCallFragment();
				if (fragment != null) {
					fragment.onVideoSessionChanged(mLocalVideo || mRemoteVideo, mRemoteVideo);
				}
			}
		});
	}

	// ICallControllingEvents

	@Override
	public void changeSpeaker() {
		// Flips whatever the speaker state is now, then tells the fragment the new state.
		boolean speakerOn = !isSpeakerOn();
		mAudioManager.setSpeakerphoneOn(speakerOn);
		IOnCallChanged fragment = getCallFragment();
		if (fragment != null) {
			fragment.onSpeakerChanged(speakerOn);
		}
	}

	@Override
	public boolean isSpeakerOn() {
		return mAudioManager.isSpeakerphoneOn();
	}

	@Override
	public boolean isMicrophoneMute() {
		return mAudioManager.isMicrophoneMute();
	}

	@Override
	public void setMicrophoneMute(boolean mute) {
		mAudioManager.setMicrophoneMute(mute);
	}

	@Override
	public void onCallHangUp(int callId) {
		stopRinging();
		mRTCClient.endCall(callId);
	}

	@Override
	public void onCallHangUpAndChangeActive(int callId) {
		onCallHangUp(callId);
		// switchCall is handed to the peer connection client under ACTION_DISCONNECT instead of
		// running here, behind the hang-up just sent.
		peerConnectionClient.postExecutor(PeerConnectionClient.ACTION_DISCONNECT, new Runnable() {
			@Override
			public void run() {
				switchCall();
			}
		});
	}

	@Override
	public void onCallAccept(int callId, boolean video) {
		stopRinging();
		// Stored first, because the answer's local description comes back later and
		// onLocalDescription reads this flag to accept with or without video.
		mAcceptVideo.put(callId, video);
		// A video answer also moves audio to the speaker.
		if (video && !isSpeakerOn()) {
			changeSpeaker();
		}
		peerConnectionClient.onCallAccept(callId, video);
	}

	@Override
	public void switchCall() {
		peerConnectionClient.switchCall();
	}

	@Override
	public void sendDTMF(final String tones) {
		final ISipCall call = getActiveCall();
		if (call == null) {
			return;
		}
		// Sent on the service executor with the service in hand. A failure is logged and the tones
		// are dropped.
		ServiceExecutorProvider.getServiceExecutor().execute(new ServiceRunnable() {
			@Override
			public void run(SipService service) {
				try {
					((AbstractSipCall) call).sendDTMF(tones, service);
				} catch (Exception e) {
					Log.w("CallActivity DTMF " + tones + " not sent", e);
				}
			}
		});
	}

	@Override
	public boolean onCallInitHold() {
		ISipCall call = getActiveCall();
		if (call == null) {
			return false;
		}
		// Toggles from the call's own hold state and returns the new one: a held call gives false,
		// which asks to resume.
		boolean hold = !call.isLocalHeld();
		peerConnectionClient.initCallHold(hold);
		return hold;
	}

	@Override
	public void initEnableVideo(boolean enable) {
		// The peer connection client reports which call it applied this to, and that call's SIP
		// side is told.
		int callId = peerConnectionClient.initEnableVideo(enable);
		mRTCClient.onVideoLocalChange(callId, enable);
		mLocalVideo = enable;
		updateVideoView();
	}

	@Override
	public void onCameraSwitch() {
		peerConnectionClient.switchCamera();
	}

	@Override
	public RendererCommon.ScalingType onVideoScalingSwitch() {
		// Toggles between fill and fit, then redraws both renderers with the new type.
		scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL.equals(scalingType)
				? RendererCommon.ScalingType.SCALE_ASPECT_FIT : RendererCommon.ScalingType.SCALE_ASPECT_FILL;
		updateVideoView();
		return scalingType;
	}

	/**
	 * Joins the two parties: the active call is transferred to the other one (attended transfer).
	 */
	@Override
	public void mergeCalls() {
		final ISipCall active = getActiveCall();
		ISipCall other = null;
		for (ISipCall call : mCalls.values()) {
			// The loop keeps overwriting other, so with three live calls the last one iterated
			// becomes the transfer target.
			if (active != null && call.getId() != active.getId() && !call.isEnded()) {
				other = call;
			}
		}
		if (other == null) {
			return;
		}
		final ISipCall target = other;
		ServiceExecutorProvider.getServiceExecutor().execute(new ServiceRunnable() {
			@Override
			public void run(SipService service) {
				((AbstractSipCall) active).transfer(service, (AbstractSipCall) target);
			}
		});
	}

	/**
	 * Opens the dialer; the number called there comes back here as a further call.
	 */
	@Override
	public void addCall() {
		startActivity(new Intent(this, DialerFragmentActivity.class));
	}

	/**
	 * Asks the dialer for the number to transfer the call to.
	 */
	@Override
	public void initTransferring(int callId) {
		// Remembered because the chosen number only arrives later, in onActivityResult.
		mTransferCallId = callId;
		Intent intent = new Intent(this, DialerFragmentActivity.class);
		intent.setAction(BaseDialerFragment.ACTION_GET_NUMBER);
		startActivityForResult(intent, REQUEST_TRANSFER_NUMBER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_TRANSFER_NUMBER && resultCode == RESULT_OK && data != null) {
			String number = data.getStringExtra(BaseDialerFragment.EXTRA_NUMBER);
			// The dialled number serves as both user and display name. Marking it external makes
			// the transfer go to a phone number.
			SipUri uri = new SipUri(number, "", number, "");
			uri.setExternal(true);
			transferCall(mTransferCallId, uri);
		}
	}

	@Override
	public void onChatEnter(SipUri uri, Contact contact) {
		startActivity(MessagesFragmentActivity.newInstance(this, uri, contact));
	}

	// AppRTCClient.SignalingEvents (from the SIP service's thread)

	@Override
	public void onConnectedToRoom(AppRTCClient.SignalingParameters params) {
		// Kept for delegateToNewPeerConnection, which builds a later peer connection without
		// signalling parameters.
		mIceServers = params.iceServers;
		// Call type 1 is outgoing. A second outgoing call puts the existing one on hold before its
		// own peer connection is made.
		if (params.callType == 1 && hasOtherLiveCall(params.callId)) {
			// A further outgoing call: the current one waits on hold.
			peerConnectionClient.initCallHold(true);
		}
		peerConnectionClient.createPeerConnection(mVideoView != null ? VideoRendererGui.getEGLContext() : null,
				localRender, remoteRender, params.callType, params.videoRequested, params.iceServers);
		if (params.initiator) {
			peerConnectionClient.createOffer();
		} else if (params.offerSdp != null) {
			// The answer is made once the user accepts the call.
			peerConnectionClient.setRemoteDescription(params.callId, params.offerSdp, false);
		}
		// An outgoing video call shows the local preview at once, without waiting for ICE.
		if (params.videoRequested && params.callType == 1) {
			mLocalVideo = true;
			updateVideoView();
		}
	}

	private boolean hasOtherLiveCall(int callId) {
		for (ISipCall call : mCalls.values()) {
			if (call.getId() != callId && !call.isEnded()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onRemoteDescription(int callId, SessionDescriptionParser sdp) {
		// An offer from the other side (a re-invite) is answered at once.
		peerConnectionClient.setRemoteDescription(callId, sdp, true);
		return true;
	}

	@Override
	public void onChannelClose(int callId) {
		peerConnectionClient.close(callId);
	}

	@Override
	public void onChannelClose() {
		peerConnectionClient.close();
	}

	@Override
	public void onChannelError(String description) {
		Log.e("CallActivity signalling error: " + description);
		// A signalling error is handled like a closed channel: every peer connection closes.
		onChannelClose();
	}

	@Override
	public void onCallAdded(final ISipCall call) {
		// Stored on the calling thread before the UI update is posted, so lookups by id work at
		// once.
		mCalls.put(call.getId(), call);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IOnCallChanged fragment = getCallFragment();
				if (fragment != null) {
					fragment.onCallAdded(call);
				}
			}
		});
	}

	@Override
	public void onCallRemoved(final ISipCall call) {
		mCalls.remove(call.getId());
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IOnCallChanged fragment = getCallFragment();
				if (fragment != null) {
					fragment.onCallRemoved(call);
				}
			}
		});
	}

	@Override
	public void onCallStateChanged(final ISipCall call, int oldCallState, final int callState, boolean multipleCalls) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Another live call means this one is waiting, and a waiting call does not ring.
				if (call.isIncomingCall() && call.isRinging() && !hasOtherLiveCall(call.getId())) {
					startRinging();
					AudioController.broadcastAudioRinging(CallActivity.this);
				} else if (call.isConfirmed()) {
					stopRinging();
					AudioController.broadcastAudioInCall(CallActivity.this);
				} else if (call.isEnded()) {
					stopRinging();
				}
				IOnCallChanged fragment = getCallFragment();
				if (fragment != null) {
					fragment.onCallStateChanged(call.getId(), callState);
				}
			}
		});
		// This part runs on the signalling thread. The takeover is queued before this call's peer
		// connection is closed.
		if (call.isEnded()) {
			if (hasOtherLiveCall(call.getId())) {
				// A call waiting on hold takes over once this one's connection is closed.
				peerConnectionClient.postExecutor(PeerConnectionClient.ACTION_DISCONNECT, new Runnable() {
					@Override
					public void run() {
						switchCall();
					}
				});
			}
			peerConnectionClient.close(call.getId());
		}
	}

	@Override
	public void onCallRelocated(final int oldCallId, final int newCallId) {
		// Both maps are re-keyed, so the stored accept-video flag follows the call to its new id.
		ISipCall call = mCalls.remove(oldCallId);
		if (call != null) {
			mCalls.put(newCallId, call);
		}
		Boolean video = mAcceptVideo.remove(oldCallId);
		if (video != null) {
			mAcceptVideo.put(newCallId, video);
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IOnCallChanged fragment = getCallFragment();
				if (fragment != null) {
					fragment.onCallRelocated(oldCallId, newCallId);
				}
			}
		});
	}

	@Override
	public void noAllowedCalls() {
		onChannelClose();
	}

	@Override
	public void onCallMediaStateChanged(ISipCall call) {
		// Both flags are taken from the call itself, which overrides anything set locally before.
		mRemoteVideo = call.isVideoRemoteEnable();
		mLocalVideo = call.isVideoLocalEnable();
		updateVideoView();
	}

	@Override
	public void onTransferFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CallActivity.this, R.string.call_state_failed, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Only the conference call screen shows the conference's state.
	 */
	@Override
	public void onConferenceStatusChanged(JSONObject data) {
	}

	// PeerConnectionEvents (from PeerConnectionClient's thread)

	@Override
	public void onPeerConnectionError(String description) {
		Log.e("CallActivity peer connection error: " + description);
		// Every live call is ended through SIP; the signalling callbacks then close their
		// connections.
		for (ISipCall call : mCalls.values()) {
			if (!call.isEnded()) {
				mRTCClient.endCall(call.getId());
			}
		}
	}

	@Override
	public void onPeerConnectionClosed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	@Override
	public void endCall(int callId) {
		ISipCall call = mCalls.get(callId);
		if (call != null && !call.isEnded()) {
			mRTCClient.endCall(callId);
		}
	}

	@Override
	public void noActivePeerConnections() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Re-checked on the UI thread, because a call may have been added since the peer
				// connection client reported.
				if (!hasLiveCalls()) {
					finish();
				}
			}
		});
	}

	/**
	 * Counts the active call's transferred bytes, which go to the calls log.
	 */
	@Override
	public void onPeerConnectionStatsReady(StatsReport[] reports) {
		// Values are summed over all reports: two reports with bytesSent 1000 and 500 give 1500. A
		// value that is not a number makes Long.parseLong throw.
		long sent = 0;
		long received = 0;
		for (StatsReport report : reports) {
			for (StatsReport.Value value : report.values) {
				if ("bytesSent".equals(value.name)) {
					sent += Long.parseLong(value.value);
				} else if ("bytesReceived".equals(value.name)) {
					received += Long.parseLong(value.value);
				}
			}
		}
		// The totals go only to the active call, and replace that call's earlier counts.
		ISipCall call = mCalls.get(peerConnectionClient.getActiveCallId());
		if (call != null) {
			call.setSentBytes(sent);
			call.setReceivedBytes(received);
		}
	}

	@Override
	public void acceptPushCall(final int callId, final boolean video) {
		// It waits for the local offer, which this very thread makes: so it waits elsewhere.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mRTCClient.acceptPushCall(callId, video);
			}
		}, "acceptPushCall").start();
	}

	@Override
	public void delegateToNewPeerConnection(int callId, SessionDescriptionParser sdp) {
		ISipCall call = mCalls.get(callId);
		// The new peer connection is made as incoming (type 0) with the call's own video request,
		// then takes over the call's session. The remote offer is answered at once.
		peerConnectionClient.createPeerConnection(mVideoView != null ? VideoRendererGui.getEGLContext() : null,
				localRender, remoteRender, 0, call != null && call.isVideoRequested(), mIceServers);
		peerConnectionClient.moveSession(callId);
		peerConnectionClient.setRemoteDescription(callId, sdp, true);
	}

	@Override
	public void onRemoteVideoAnswer(int callId, boolean accepted) {
		// The remote answer decides whether remote video is on, which also moves the local picture
		// into or out of the corner.
		mRTCClient.onVideoRemoteChange(callId, accepted);
		mRemoteVideo = accepted;
		updateVideoView();
	}

	@Override
	public void onVideoStateChanged(int callId, boolean enabled) {
		mRTCClient.onVideoLocalChange(callId, enabled);
	}

	@Override
	public void onSessionStateChanged(final boolean active, final int callId, final boolean localHold, boolean remoteHold) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IOnCallChanged fragment = getCallFragment();
				if (fragment != null) {
					// A held session is still up: its hold button takes the call back.
					fragment.onCallsSessionChanged(active, callId, isSpeakerOn());
				}
			}
		});
	}

	@Override
	public void onIceConnected(boolean hasVideo) {
		peerConnectionClient.enableStatsEvents(isEnabledStatistics());
		if (hasVideo) {
			mLocalVideo = true;
			updateVideoView();
		}
	}

	/**
	 * The local description goes out in the signalling step its peer connection's state calls for.
	 */
	@Override
	public void onLocalDescription(int callId, PeerConnection.CallState state, SessionDescription sdp) {
		// Every local description is passed to signalling first; what happens next depends on the
		// state and on whether it is an offer or an answer.
		mRTCClient.onLocalSdpReady(callId, state, sdp);
		ISipCall call = mCalls.get(callId);
		if (SessionDescription.Type.OFFER.equals(sdp.type)) {
			switch (state) {
			case SENDING_OFFER:
				// An outgoing call is placed only once, while its state is still 0 and it has not
				// ended.
				if (call != null && !call.isEnded() && call.getState() == 0) {
					mRTCClient.makeCall(callId);
				}
				break;
			case LOCAL_HOLD:
				mRTCClient.holdCall(callId);
				break;
			case SENDING_REINVITE:
				mRTCClient.reInvite(callId);
				break;
			default:
				// PUSH: the offer waits for acceptPushCall.
				break;
			}
		} else if (call != null && call.isIncomingCall() && !call.isConfirmed() && !call.isEnded()) {
			mRTCClient.answerCallReady(callId);
			mRTCClient.acceptCall(callId, Boolean.TRUE.equals(mAcceptVideo.get(callId)));
		}
	}

	@Override
	public void onSetSdpFailure() {
		mRTCClient.setLocalSdpFailed();
	}

	/**
	 * Tells whether something (an ear) is near the screen.
	 */
	protected static class ProximitySensor implements SensorEventListener {

		private final SensorManager mSensorManager;
		private final Sensor mSensor;
		private final Runnable mOnChange;
		private boolean mNear;

		/**
		 * A device without a proximity sensor leaves mSensor null; start then registers nothing,
		 * and near is never reported.
		 */
		ProximitySensor(Context context, Runnable onChange) {
			mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			mOnChange = onChange;
		}

		void start() {
			if (mSensor != null) {
				mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}

		void stop() {
			mSensorManager.unregisterListener(this);
		}

		public boolean sensorReportsNearState() {
			return mNear;
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Near means a reading below the sensor's maximum range: with a 5 cm range, 0 is near
			// and 5 is far. Only a change runs the callback.
			boolean near = event.values[0] < mSensor.getMaximumRange();
			if (near != mNear) {
				mNear = near;
				mOnChange.run();
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}
}
