/*
 * Runs the in-call screen: it inflates a layout of panels, binds each view into small holder
 * objects, and refreshes button states and click handlers when the base fragment reports a change
 * to the calls map, a call's state, a media session or the speaker. User actions go to the hosting
 * activity through the ICallControllingEvents it must implement, which is set in onAttach. The
 * call from getActiveCall fills the top panel and owns the main buttons. When the map holds more
 * than one call, another call fills the second panel with its own accept, reject or switch
 * controls. A digits-only dialpad can be toggled over the screen, and its key presses are sent as
 * DTMF.
 */
package unique.packagename.calling;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;

import java.util.Iterator;

import org.webrtc.RendererCommon;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.dialer.widget.Dialpad;
import unique.packagename.dialer.widget.ScreenLock;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.notification.CallNotificationBuilder;
import unique.packagename.util.KeyguardUtil;

public class CallFragment extends CallBaseFragment {

	private static final String TAG = "CallFragment";
	/**
	 * The holders start empty and get their views in onCreateView, so no update method may run
	 * before the view is created.
	 */
	private ViewCallPanel viewActivePanel = new ViewCallPanel();
	private ViewCallPanel viewSecondPanel = new ViewCallPanel();
	private ViewMainButtons viewMainButtons = new ViewMainButtons();
	private ViewOperationsButtons viewOperationsButtons = new ViewOperationsButtons();
	private ViewBottomButtons viewBottomButtons = new ViewBottomButtons();
	private ViewScreenLock viewScreenLock = new ViewScreenLock();
	private Dialpad mDialpad;

	/**
	 * Set in onAttach and used by every click handler; all call actions pass through it instead of
	 * touching the calls directly.
	 */
	private ICallControllingEvents mCallEvents;
	private DialpadListener mDialpadListener = new DialpadListener();

	/**
	 * Connects the in-call dialpad to the controller; only digit entry and hiding have behaviour
	 * here, and the other callbacks are ignored during a call.
	 */
	private class DialpadListener implements Dialpad.DialpadListener {

		@Override
		public void onNumberChanged(String number, int cursorPosition) {
			// Only a change made with cursor position 0 sends a tone, and then only the last
			// character is sent: for the number "123" the length is 3 and substring(2, 3) sends
			// "3".
			if (cursorPosition == 0) {
				final int length = number.length();
				mCallEvents.sendDTMF(number.substring(length - 1, length));
			}
		}

		@Override
		public void onHideDialpad() {
			// Goes through the toggle without animation; the dialpad is visible at this point, so
			// the toggle hides it.
			dialpad(false);
		}

		@Override
		public void onKeyPressed(int Key) {
		}

		@Override
		public void onRateResult(ICheckRateHandler.RateInfo rate) {
		}

		@Override
		public void isVippieNumber(boolean res) {

		}

		@Override
		public void onVoiceMail() {
		}
	};

	/**
	 * Holds the views of one call row. The switch, accept and reject fields are looked up only for
	 * viewSecondPanel, so in viewActivePanel they stay null.
	 */
	private class ViewCallPanel {
		private View panel;
		private ImageView avatar;
		private TextView displayName;
		private Chronometer callTime;

		// for second
		private ImageView switchBtn;
		private ImageView acceptAudioBtn;
		private ImageView acceptVideoBtn;
		private ImageView rejectBtn;
	}

	private class ViewOperationsButtons {
		private View panel;
		private ImageView speaker;
		private ImageView mic;
		private ImageView hold;
		private ImageView video;
		private ImageView videoFullScreenChange;
		private ImageView videoChangeCamera;
	}

	private class ViewMainButtons {
		private View panel;
		private ImageView acceptCall;
		private ImageView acceptVideo;
		private ImageView endCall;
	}

	private class ViewBottomButtons {
		private View panel;
		private ImageView chat;
		private ImageView addOrMergeCall;
		private ImageView transfer;
		private ImageView dialpad;
	}

	private class ViewScreenLock {
		private View panel;
		private ScreenLock callOperations;
	}

	/**
	 * A null call leaves the fragment without arguments, so onCreateView then has no call to hand
	 * on and the screen waits for onCallsMapChanged.
	 */
	public static CallFragment newInstance(ISipCall call) {

		CallFragment f = new CallFragment();

		if (call != null) {
			Bundle argsBundle = new Bundle();
			argsBundle.putParcelable("call", call);
			f.setArguments(argsBundle);
		}

		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity does not implement
		// ICallControllingEvents. Attachment comes before onCreateView, so the field is set before
		// any listener can use it.
		mCallEvents = (ICallControllingEvents) activity;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The lock widget exists only after onCreateView, and this check covers a resume without a
		// created view.
		if (viewScreenLock.callOperations != null) {
			viewScreenLock.callOperations.onResume();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.new_calling_active_call,
				container, false);

		// init views

		// active panel
		viewActivePanel.panel = rootView
				.findViewById(R.id.active_call_info_panel);
		viewActivePanel.avatar = (ImageView) rootView
				.findViewById(R.id.active_call_avatar);
		viewActivePanel.displayName = (TextView) rootView
				.findViewById(R.id.active_call_uri);
		viewActivePanel.callTime = (Chronometer) rootView
				.findViewById(R.id.active_call_time);
		// Clears the timer text so nothing shows before the first status update.
		viewActivePanel.callTime.setText("");

		// second panel
		viewSecondPanel.panel = rootView
				.findViewById(R.id.second_call_info_panel);
		viewSecondPanel.avatar = (ImageView) rootView
				.findViewById(R.id.second_call_avatar);
		viewSecondPanel.displayName = (TextView) rootView
				.findViewById(R.id.second_call_uri);
		viewSecondPanel.callTime = (Chronometer) rootView
				.findViewById(R.id.second_call_time);
		viewSecondPanel.switchBtn = (ImageView) rootView
				.findViewById(R.id.second_switch_btn);
		viewSecondPanel.acceptAudioBtn = (ImageView) rootView
				.findViewById(R.id.second_call_audio_btn);
		viewSecondPanel.acceptVideoBtn = (ImageView) rootView
				.findViewById(R.id.second_call_video_btn);
		viewSecondPanel.rejectBtn = (ImageView) rootView
				.findViewById(R.id.second_call_end_btn);

		// operation buttons panel
		viewOperationsButtons.panel = rootView
				.findViewById(R.id.active_call_operations_panel);
		viewOperationsButtons.speaker = (ImageView) rootView
				.findViewById(R.id.active_call_toggle_speaker);
		viewOperationsButtons.mic = (ImageView) rootView
				.findViewById(R.id.active_call_toggle_mic);
		viewOperationsButtons.hold = (ImageView) rootView
				.findViewById(R.id.active_call_toggle_hold);
		// Hold and video stay disabled until onCallsSessionChanged reports a started session.
		viewOperationsButtons.hold.setEnabled(false);
		viewOperationsButtons.video = (ImageView) rootView
				.findViewById(R.id.active_call_toggle_video);
		viewOperationsButtons.video.setEnabled(false);

		// video buttons
		viewOperationsButtons.videoFullScreenChange = (ImageView) rootView
				.findViewById(R.id.video_full_screen);
		// The camera and full-screen controls stay hidden until onVideoSessionChanged reports a
		// started video session.
		viewOperationsButtons.videoFullScreenChange.setVisibility(View.GONE);
		viewOperationsButtons.videoChangeCamera = (ImageView) rootView
				.findViewById(R.id.video_change_camera);
		viewOperationsButtons.videoChangeCamera.setVisibility(View.GONE);

		// bottom buttons panel
		viewBottomButtons.panel = rootView
				.findViewById(R.id.active_call_bottom_panel);
		viewBottomButtons.chat = (ImageView) rootView
				.findViewById(R.id.active_call_chat);
		viewBottomButtons.dialpad = (ImageView) rootView
				.findViewById(R.id.active_call_dialpad);
		viewBottomButtons.addOrMergeCall = (ImageView) rootView
				.findViewById(R.id.calling_more_add_call);
		viewBottomButtons.transfer = (ImageView) rootView
				.findViewById(R.id.calling_more_transfer);

		// main buttons at bottom panel
		viewMainButtons.panel = rootView
				.findViewById(R.id.calling_main_buttons_panel);
		viewMainButtons.acceptCall = (ImageView) rootView
				.findViewById(R.id.active_main_accept_call);
		viewMainButtons.acceptVideo = (ImageView) rootView
				.findViewById(R.id.active_main_accept_video);
		viewMainButtons.endCall = (ImageView) rootView
				.findViewById(R.id.active_main_call_end);

		// screen lock panel for incoming calls
		viewScreenLock.panel = rootView
				.findViewById(R.id.active_call_screenlock_incoming_call_operations_panel);
		viewScreenLock.callOperations = (ScreenLock) rootView
				.findViewById(R.id.active_call_screenlock_incoming_call_operations);
		// INVISIBLE rather than GONE, so the first incoming call under a lock screen passes the
		// visibility check in showAnswerCallButtonsIfIncomingCall and shows the panel.
		viewScreenLock.panel.setVisibility(View.INVISIBLE);

		// dialpad
		mDialpad = (Dialpad) rootView.findViewById(R.id.calling_dialpad);
		// The dialpad is restricted to digits and set up for in-call use before any call is handed
		// in, so digits can be sent as DTMF.
		mDialpad.setOnlyDigits(true);
		mDialpad.setListener(mDialpadListener);
		mDialpad.setUpCallingDialpad();

		// search for active call
		if (getArguments() != null) {
			ISipCall preciedActiveCall = (ISipCall) getArguments()
					.getParcelable("call");
			if (preciedActiveCall != null) {
				onCallAdded(preciedActiveCall);
			}
		}

		return rootView;
	}

	private void hideButtonsOnGreetings(final ISipCall call) {
		SipUri userCall = call.getUri();
		// For a call whose URI user is exactly "750" or starts with "950msg", video is hidden and
		// chat disabled. The check runs after updateChatButton, so it overrides the chat state
		// that method set.
		if (userCall.getUser().equals("750")
				|| userCall.getUser().startsWith("950msg")) {
			viewOperationsButtons.video.setVisibility(View.INVISIBLE);
			viewBottomButtons.chat.setEnabled(false);
		}
	}

	/**
	 * Rebinds all main, lock-screen and operation handlers to the given call on each map change.
	 * The main-button and lock-screen handlers act on this captured call, while the chat and
	 * transfer handlers read the active call again when clicked.
	 */
	private void updateActiveCall(final ISipCall call) {
		viewMainButtons.endCall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				endCall(call);
			}
		});

		viewMainButtons.acceptCall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				acceptCall(call, false);
			}
		});
		viewMainButtons.acceptVideo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				acceptCall(call, true);
			}
		});

		viewScreenLock.callOperations
				.setScreenLockListener(new ScreenLock.ScreenLockListener() {

					@Override
					public void endCall() {
						CallFragment.this.endCall(call);
					}

					@Override
					public void acceptVideo() {
						CallFragment.this.acceptCall(call, true);
					}

					@Override
					public void acceptCall() {
						CallFragment.this.acceptCall(call, false);
					}
				});
		// Keeps the lock-screen widget's video option in line with whether this call requested
		// video.
		final boolean needVideo = call.isVideoRequested();
		viewScreenLock.callOperations.setVideoEnabled(needVideo);

		viewOperationsButtons.speaker.setSelected(mCallEvents.isSpeakerOn());
		viewOperationsButtons.speaker.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCallEvents.changeSpeaker();
			}
		});
		viewOperationsButtons.mic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips the controller's mute flag and then reads it back through updateMicButton,
				// so the button shows the controller's state and not a guess.
				mCallEvents.setMicrophoneMute(!mCallEvents
						.isMicrophoneMute());
				updateMicButton(call);
			}
		});
		viewOperationsButtons.hold.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The selected state comes from the value onCallInitHold returns, not from
				// flipping the button.
				viewOperationsButtons.hold.setSelected(mCallEvents
						.onCallInitHold());
			}
		});
		viewOperationsButtons.video.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Here the button's own selected flag is the source of truth: a deselected button
				// asks for video and becomes selected at once. onVideoSessionChanged later sets
				// the flag from the real session.
				boolean initVideo = !viewOperationsButtons.video.isSelected();
				mCallEvents.initEnableVideo(initVideo);
				viewOperationsButtons.video.setSelected(initVideo);
			}
		});
		viewOperationsButtons.videoChangeCamera
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mCallEvents.onCameraSwitch();
					}
				});
		viewOperationsButtons.videoFullScreenChange
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						RendererCommon.ScalingType scalingType = mCallEvents
								.onVideoScalingSwitch();
						// The controller returns the new scaling type. SCALE_ASPECT_FILL gets the
						// return-from-full-screen icon, and any other type, including null, gets
						// the full-screen icon.
						if (RendererCommon.ScalingType.SCALE_ASPECT_FILL.equals(scalingType)) {
							viewOperationsButtons.videoFullScreenChange
									.setImageResource(R.drawable.ic_action_return_from_full_screen);
						} else {
							viewOperationsButtons.videoFullScreenChange
									.setImageResource(R.drawable.ic_action_full_screen);
						}
					}
				});
		viewBottomButtons.addOrMergeCall
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The choice is made from the map size at click time: with two or more
						// calls the button merges them, and with fewer it starts adding a new
						// call.
						if (getCallsMap().size() > 1) {
							mCallEvents.mergeCalls();
						} else {
							mCallEvents.addCall();
						}
					}
				});
		viewBottomButtons.transfer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCallEvents.initTransferring(getActiveCallId());
			}
		});
		viewBottomButtons.chat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The active call is looked up twice at click time, for its URI and its contact.
				mCallEvents.onChatEnter(getActiveCall().getUri(),
						getActiveCall().getContact());
			}
		});
		viewBottomButtons.dialpad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialpad(true);
			}
		});

	}

	/**
	 * The call's id is sent together with the video flag. The main buttons, the lock-screen widget
	 * and, through the same controller method, the second panel's accept buttons all reach
	 * onCallAccept.
	 */
	public void acceptCall(ISipCall call, boolean needVideo) {
		mCallEvents.onCallAccept(call.getId(), needVideo);
	}

	public void endCall(ISipCall call) {
		mCallEvents.onCallHangUp(call.getId());
	}

	// without a call the mic button is shown as muted
	private void updateMicButton(final ISipCall call) {
		final boolean micMuted = call == null || mCallEvents.isMicrophoneMute();
		viewOperationsButtons.mic.setSelected(micMuted);
	}

	/**
	 * Chat is enabled only once the call is confirmed.
	 */
	private void updateChatButton(final ISipCall call) {
		if (call.isConfirmed()) {
			viewBottomButtons.chat.setEnabled(true);
		} else {
			viewBottomButtons.chat.setEnabled(false);
		}
	}

	private void updateDialpadButton(ISipCall call) {
		viewBottomButtons.dialpad.setEnabled(call.isConfirmed());
	}

	/**
	 * Accept buttons appear only for a call that is neither confirmed nor outgoing, and video
	 * accept only if the call requested video. In every case the end-call button is visible.
	 */
	private void updateMainActionButton(ISipCall call) {

		if (!call.isConfirmed() && !call.isOutgoingCall()) {
			viewMainButtons.endCall.setVisibility(View.VISIBLE);
			viewMainButtons.acceptCall.setVisibility(View.VISIBLE);
			if (call.isVideoRequested()) {
				viewMainButtons.acceptVideo.setVisibility(View.VISIBLE);
			} else {
				viewMainButtons.acceptVideo.setVisibility(View.GONE);
			}
		} else {
			viewMainButtons.endCall.setVisibility(View.VISIBLE);
			viewMainButtons.acceptCall.setVisibility(View.GONE);
			viewMainButtons.acceptVideo.setVisibility(View.GONE);
		}
	}

	private void showAnswerCallButtonsIfIncomingCall(ISipCall call) {
		// An incoming, unconfirmed call that has not ended hides the in-call controls. With a lock
		// screen set, the main buttons are replaced by the lock widget; without one, the normal
		// accept and reject buttons are used. Any other state restores the in-call panels.
		if (call.isIncomingCall() && !call.isConfirmed() && !call.isEnded()) {
			viewBottomButtons.panel.setVisibility(View.INVISIBLE);
			viewOperationsButtons.panel.setVisibility(View.INVISIBLE);

			if (KeyguardUtil.isScreenLockEnabled(getActivity())) {
				// The switch to the lock widget happens only once: after the panel is VISIBLE,
				// later updates for the same ringing call leave the layout alone.
				if (viewScreenLock.panel.getVisibility() != View.VISIBLE) {
					viewBottomButtons.panel.setVisibility(View.GONE);
					viewOperationsButtons.panel.setVisibility(View.GONE);
					viewMainButtons.panel.setVisibility(View.GONE);
					viewScreenLock.panel.setVisibility(View.VISIBLE);
					final boolean needVideo = call.isVideoRequested();
					viewScreenLock.callOperations.setVideoEnabled(needVideo);
				}

			} else {
				viewScreenLock.panel.setVisibility(View.GONE);
				updateMainActionButton(call);
			}
		} else {
			// The accept buttons are hidden again here, so a call that became confirmed or ended
			// no longer shows them.
			viewMainButtons.acceptCall.setVisibility(View.GONE);
			viewMainButtons.acceptVideo.setVisibility(View.GONE);
			viewScreenLock.panel.setVisibility(View.INVISIBLE);
			viewOperationsButtons.panel.setVisibility(View.VISIBLE);
			viewMainButtons.panel.setVisibility(View.VISIBLE);
			viewBottomButtons.panel.setVisibility(View.VISIBLE);

		}
	}

	@Override
	public void onCallsMapChanged() {
		// Runs when the set of calls changes. It rebinds handlers, posts the call notification and
		// refreshes both panels from getActiveCall; with no active call, nothing is updated.
		ISipCall activeCall = getActiveCall();

		if (activeCall != null) {
			updateActiveCall(activeCall);

			new CallNotificationBuilder().show(getActivity(), activeCall);

			// view update
			updateDisplayName(activeCall, viewActivePanel.displayName, true);
			updateAvatar(activeCall, viewActivePanel.avatar);
			updateCallStatus(activeCall, viewActivePanel.callTime);

			if (getCallsMap().size() > 1) {

				// init second call if there is 2 call in map
				for (ISipCall call : getCallsMap().values()) {
					if (call.getId() != activeCall.getId()) {
						initSecondCallViews(call);
						updateSecondCallState(call);
						updateCallStatus(call, viewSecondPanel.callTime);
					}
				}

			} else {

				// hide second panel if there is no second call
				viewSecondPanel.panel.setVisibility(View.GONE);
			}

			// Order matters: hideButtonsOnGreetings comes after updateChatButton so its chat
			// disabling wins, and showAnswerCallButtonsIfIncomingCall runs last so its panel
			// visibility overrides updateMainActionButton.
			updateMicButton(activeCall);
			updateChatButton(activeCall);
			updateDialpadButton(activeCall);
			hideButtonsOnGreetings(activeCall);
			updateMainActionButton(activeCall);
			updateAddCallOption(activeCall, getCallsMap().size() > 1);

			updateTransferCallOption(activeCall);

			showAnswerCallButtonsIfIncomingCall(activeCall);

		}
	}

	@Override
	public void onCallsSessionChanged(boolean started, int callId,
			boolean videoChat) {
		super.onCallsSessionChanged(started, callId, videoChat);
		// Any started session enables hold and video, but only a stopped session of the active
		// call disables them, so a second call ending does not lock the controls.
		if (started) {
			viewOperationsButtons.hold.setEnabled(true);
			viewOperationsButtons.video.setEnabled(true);
		} else if (callId == getActiveCallId()) {
			viewOperationsButtons.hold.setEnabled(false);
			viewOperationsButtons.video.setEnabled(false);
		}
	}

	@Override
	public void onVideoSessionChanged(boolean started, boolean fullScreenEnabled) {
		// A stopped video session still keeps the full-screen control if fullScreenEnabled is
		// true; the camera switch is always hidden then.
		if (started) {
			viewOperationsButtons.video.setSelected(true);
			viewOperationsButtons.videoChangeCamera.setVisibility(View.VISIBLE);
			viewOperationsButtons.videoFullScreenChange.setVisibility(View.VISIBLE);
		} else {
			viewOperationsButtons.video.setSelected(false);
			viewOperationsButtons.videoChangeCamera.setVisibility(View.GONE);
			if (fullScreenEnabled) {
				viewOperationsButtons.videoFullScreenChange.setVisibility(View.VISIBLE);
			} else {
				viewOperationsButtons.videoFullScreenChange.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onSpeakerChanged(boolean speaker) {
		viewOperationsButtons.speaker.setSelected(speaker);
	}

	@Override
	public void onCallStateChanged(int id, int state) {
		// The new state is stored on the call held in the map before any refresh, because the
		// update methods read the call's flags.
		ISipCall call = getCallsMap().get(id);
		if (call != null) {
			call.setState(state);
			if (id == getActiveCallId()) {
				// main call
				updateMainActionButton(call);
				updateDialpadButton(call);
				updateAddCallOption(call, getCallsMap().size() > 1);

				updateTransferCallOption(call);
				updateChatButton(call);
				showAnswerCallButtonsIfIncomingCall(call);

				updateCallStatus(call, viewActivePanel.callTime);
				// After an active-call change, the second panel is clickable when the active call
				// is ended or confirmed. After a second-call change, it is clickable only when
				// that call is confirmed.
				viewSecondPanel.panel.setClickable(call.isEnded() || call.isConfirmed());
			} else {
				// second call
				updateSecondCallState(call);
				updateCallStatus(call, viewSecondPanel.callTime);
				viewSecondPanel.panel.setClickable(call.isConfirmed());
			}
		}
	}

	@Override
	public void onCallRemoved(ISipCall call) {
		// Removal of the active call is ignored here; only other calls are passed to the base
		// class, so the active call's entry stays in the map.
		if (call.getId() != getActiveCallId()) {
			super.onCallRemoved(call);
		}
	}

	// if a second call is present, the button merges calls and shows the merge icon
	private void updateAddCallOption(ISipCall call, boolean refresh) {

		// An unconfirmed active call disables the button in both modes; refresh is true when the
		// map holds more than one call.
		if (call.isConfirmed()) {
			if (refresh) {
				viewBottomButtons.addOrMergeCall
						.setImageResource(R.drawable.ic_calling_merge_call_active);
				viewBottomButtons.addOrMergeCall.setEnabled(true);
			} else {
				viewBottomButtons.addOrMergeCall
						.setImageResource(R.drawable.button_calling_add_call);
				viewBottomButtons.addOrMergeCall.setEnabled(true);
			}

		} else {
			viewBottomButtons.addOrMergeCall.setEnabled(false);
		}
	}

	/**
	 * Transfer, like add or merge and chat, needs a confirmed call.
	 */
	private void updateTransferCallOption(ISipCall call) {
		if (call.isConfirmed()) {
			viewBottomButtons.transfer.setEnabled(true);
		} else {
			viewBottomButtons.transfer.setEnabled(false);
		}
	}

	/**
	 * Accept and reject target the captured second call's id. The video accept button gets a
	 * handler, but updateSecondCallState keeps it GONE in both branches.
	 */
	private void initSecondCallViews(final ISipCall secondCall) {
		viewSecondPanel.panel.setVisibility(View.VISIBLE);
		updateDisplayName(secondCall, viewSecondPanel.displayName, false);
		updateAvatar(secondCall, viewSecondPanel.avatar);

		// call buttons
		viewSecondPanel.acceptAudioBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCallEvents.onCallAccept(secondCall.getId(), false);
			}
		});
		viewSecondPanel.acceptVideoBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCallEvents.onCallAccept(secondCall.getId(), true);
			}
		});

		viewSecondPanel.rejectBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCallEvents.onCallHangUp(secondCall.getId());
			}
		});

	}

	private void updateSecondCallState(final ISipCall call) {
		// A ringing incoming second call shows audio accept and reject, and the panel's click
		// listener is cleared. Otherwise the switch icon appears, and tapping the panel swaps
		// calls.
		if (call.isIncomingCall() && call.isRinging()) {
			viewSecondPanel.acceptAudioBtn.setVisibility(View.VISIBLE);
			viewSecondPanel.acceptVideoBtn.setVisibility(View.GONE);
			viewSecondPanel.rejectBtn.setVisibility(View.VISIBLE);
			viewSecondPanel.switchBtn.setVisibility(View.GONE);
			viewSecondPanel.panel.setOnClickListener(null);
		} else {
			viewSecondPanel.acceptAudioBtn.setVisibility(View.GONE);
			viewSecondPanel.acceptVideoBtn.setVisibility(View.GONE);
			viewSecondPanel.rejectBtn.setVisibility(View.GONE);
			viewSecondPanel.switchBtn.setVisibility(View.VISIBLE);
			viewSecondPanel.panel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// drop ended calls before switching
					for (Iterator<ISipCall> it = getCallsMap().values().iterator(); it.hasNext();) {
						// This local call shadows the method parameter; the loop removes through
						// the iterator, which avoids a ConcurrentModificationException while
						// walking the map's values.
						ISipCall call = it.next();
						if (call.isEnded()) {
							it.remove();
						}
					}

					mCallEvents.switchCall();
				}
			});

		}
	}

	public boolean isDialpadVisible() {
		// Any state other than VISIBLE, including INVISIBLE, counts as hidden.
		return mDialpad.getVisibility() == View.VISIBLE;
	}

	/**
	 * Does nothing if the dialpad is already visible. Vibration and tone settings are read again
	 * from the application settings on every show.
	 */
	public void showDialpad(boolean animate) {
		if (!isDialpadVisible()) {
			mDialpad.setVisibility(View.VISIBLE);

			// start the animation
			if (animate) {
				Animation dialpadAnimation = AnimationUtils.loadAnimation(
						getActivity(), R.anim.dialpad_animation2);
				mDialpad.startAnimation(dialpadAnimation);
			}

			// call settings
			Settings settings = VippieApplication.getSettings();
			mDialpad.setVibration(settings.isButtonsVibrationEnabled());
			mDialpad.setSounds(settings.isDialpadButtonsToneEnabled());
		}

	}

	public void hideDialpad(boolean animate) {
		if (isDialpadVisible()) {
			// Feedback is turned off before hiding, so showDialpad must restore it from the
			// settings next time.
			mDialpad.setVibration(false);
			mDialpad.setSounds(false);

			// start the animation
			if (animate) {
				Animation dialpadAnimation = AnimationUtils.loadAnimation(
						getActivity(), R.anim.dialpad_animation);
				mDialpad.startAnimation(dialpadAnimation);
			}

			mDialpad.setVisibility(View.GONE);
		}
	}

	/**
	 * Toggles between the two states; the onHideDialpad callback and the bottom dialpad button
	 * both go through here.
	 */
	private void dialpad(boolean animate) {
		if (isDialpadVisible()) {
			hideDialpad(animate);
		} else {
			showDialpad(animate);
		}
	}

}
