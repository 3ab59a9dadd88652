/*
 * Runs the group chat conference call screen on top of CallActivity. Static factories build
 * intents for outgoing and incoming group calls. onCreate loads the cached group data, starts an
 * asynchronous refresh and adds a GroupChatFragment beside the call fragment. mGroupChatThreadData
 * is shared state: the refresh callback replaces it, and conference status updates change it and
 * drive the toolbar's speaking indicator. When no peer connections remain, the call bar is hidden
 * and a menu item to reconnect appears; a conference invite request goes out at most once per
 * activity instance, on an ICE connection, if the launching intent asked for it.
 */
package unique.packagename.calling;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.messages.GroupChatFragment;
import unique.packagename.messages.groupchat.GroupChatInfoActivity;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.messages.groupchat.action.GcJoinToConferenceRequestAction;
import unique.packagename.util.StringUtils;
import unique.packagename.widget.GroupChatActionBarView;

public class CallGroupChatActivity extends CallActivity {

	private static final String TAG = "CallGroupChatAc";

	private static final String EXTRA_SEND_CONFERENCE_INVITE = "EXTRA_CONFERENCE_INVITE";

	private MenuItem mCallMenuItem;
	private GroupChatThreadData mGroupChatThreadData;
	private GroupChatActionBarView mToolbar;
	/**
	 * Guards onIceConnected so the invite request is sent at most once, even if ICE connects again
	 * later.
	 */
	private boolean isAlreadySentConferenceInvite = false;
	private LinearLayout sensor;

	/**
	 * EXTRA_URI carries the bare group id, while EXTRA_CALL_URI dials it with the 88881 prefix, so
	 * gcId "abc" dials "88881abc". Call type is 1 here and 0 for incoming calls. REORDER_TO_FRONT
	 * brings an existing instance forward instead of stacking another.
	 */
	public static Intent newGroupChatCall(Context context, String gcId, boolean sendConferenceInvite) {
		Intent intent = new Intent(context, CallGroupChatActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		intent.putExtra("EXTRA_URI", new SipUri(gcId));
		intent.putExtra("EXTRA_CALL_URI", new SipUri("88881" + gcId));
		intent.putExtra("EXTRA_CALL_VIDEO", false);
		intent.putExtra("EXTRA_CALL_SPEAKER", true);
		intent.putExtra(EXTRA_SEND_CONFERENCE_INVITE, sendConferenceInvite);
		intent.putExtra("EXTRA_CALL_TYPE", 1);

		return intent;
	}

	public static Intent newIncomingGroupChatCall(Context context, SipUri inviteSipUri) {
		Intent intent = new Intent(context, CallGroupChatActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		// strip the group chat call prefix to get the group chat id
		if (inviteSipUri.getUser().startsWith("88881")) {
			// substring(5) drops exactly the five prefix characters, so "88881abc" gives "abc". If
			// the user part lacks the prefix, no EXTRA_URI is set, and onCreate shows an error and
			// finishes.
			intent.putExtra("EXTRA_URI", new SipUri(inviteSipUri.getUser().substring(5)));
		}
		intent.putExtra("EXTRA_CALL_URI", inviteSipUri);
		intent.putExtra("EXTRA_CALL_VIDEO", false);
		intent.putExtra("EXTRA_CALL_SPEAKER", true);
		intent.putExtra("EXTRA_CALL_TYPE", 0);

		return intent;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_conference_call;
	}

	@Override
	protected void initFragments(ISipCall call) {
		// A ringing incoming call gets the answer screen; anything else gets the call bar.
		// onCallStateChanged later swaps in the call bar once an incoming call is confirmed.
		if (call.isIncomingCall() && call.isRinging()) {
			mCallFragment = IncomingCallFragment.newInstance(call);
		} else {
			mCallFragment = CallBarFragment.newInstance(call);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		SipUri gcSipUri = getIntent().getParcelableExtra("EXTRA_URI");
		if (gcSipUri == null) {
			// super.onCreate must still run before finishing, because Android throws if an
			// activity's onCreate skips it.
			super.onCreate(savedInstanceState);
			Toast.makeText(this, "Cannot open GroupChat without address", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		String gcId = gcSipUri.getUser();
		mGroupChatThreadData = GroupEntityImpl.getInstance().fetchGroup(getContext(), gcId);
		// After this call mGroupChatThreadData is non-null, because downloadGroupInfo creates a
		// fresh instance when the cache had none; initToolbar dereferences it directly.
		downloadGroupInfo(gcId);

		super.onCreate(savedInstanceState);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The chat content goes into page_fragment_container, separate from
		// call_fragment_container, which switchContent replaces.
		transaction.add(R.id.page_fragment_container, new GroupChatFragment(), "calling.extraContentFragment");
		transaction.commit();

		sensor = (LinearLayout) findViewById(R.id.sensor);
	}

	@Override
	protected void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		mToolbar = (GroupChatActionBarView) findViewById(R.id.toolbar_header_view);
		mToolbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mGroupChatThreadData != null) {
					startActivity(GroupChatInfoActivity.newInstance(CallGroupChatActivity.this, mGroupChatThreadData));
				}
			}
		});
		mToolbar.refresh(mGroupChatThreadData.getGcId(), mGroupChatThreadData);
	}

	@Override
	protected boolean isEnabledStatistics() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.gc_call, menu);
		mCallMenuItem = menu.findItem(R.id.gc_action_call_conference);
		// Hidden until noActivePeerConnections reveals it.
		mCallMenuItem.setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.gc_action_call_conference:
				// Undoes what noActivePeerConnections did: reconnects, hides this item again and
				// shows the call fragment container.
				reConnectPeerConnection();
				mCallMenuItem.setVisible(false);
				findViewById(R.id.call_fragment_container).setVisibility(View.VISIBLE);
				return true;
			case R.id.gc_action_messages_settings:
				startActivity(GroupChatInfoActivity.newInstance(this, mGroupChatThreadData));
				// Breaks rather than returning, so the selection still reaches
				// super.onOptionsItemSelected.
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void noActivePeerConnections() {
		// This callback may arrive off the main thread, so the view changes are posted to the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mCallMenuItem.setVisible(true);
				findViewById(R.id.call_fragment_container).setVisibility(View.GONE);
				mToolbar.currentlySpeakingOff(mGroupChatThreadData);
			}
		});
	}

	@Override
	public String getName() {
		// Falls back to the generic title when the group data is absent or its subject is null or
		// empty.
		if (mGroupChatThreadData == null || StringUtils.isNullOrEmpty(mGroupChatThreadData.getSubject())) {
			return getString(R.string.gc_activity_title);
		} else {
			return mGroupChatThreadData.getSubject();
		}
	}

	public void mergeToGroupChat(int callId, SipUri participantUri, SipUri statisticsTargetUri) {
		// External participants are transferred, internal ones added to the group. In both
		// branches the current call is then switched on the peer connection executor.
		if (participantUri.isExternal()) {
			transferCall(callId, statisticsTargetUri);
		} else {
			List<GroupChatMemberData> participants = new ArrayList<>(1);
			// The participant's user part is passed for both of the first two arguments, with an
			// empty string third.
			participants.add((GroupChatMemberData.newInstance(participantUri.getUser(), participantUri.getUser(), "")));
			GroupChatNotificationEventData.newAddMember(mGroupChatThreadData.getGcId(), participants).saveForProcessing(this);
		}

		// Queued on the peer connection executor under the "CALL_DISCONNECT" key, so it runs after
		// either branch above.
		peerConnectionClient.postExecutor("CALL_DISCONNECT", new Runnable() {
			@Override
			public void run() {
				switchCall();
			}
		});
	}

	/**
	 * The response replaces the shared field and refreshes the toolbar. A WAITING status triggers
	 * a join request instead of caching; any other status saves the data to GroupEntityImpl.
	 * Conference status and error responses are ignored here.
	 */
	private void downloadGroupInfo(final String gcId) {
		if (mGroupChatThreadData == null) {
			mGroupChatThreadData = GroupChatThreadData.newInstance(gcId);
		}

		mGroupChatThreadData.requestRefreshDataAsync(this, true, false, new GroupChatThreadData.OnRefreshResponse() {
			@Override
			public void onStatusResponse(final GroupChatThreadData groupChatThreadData) {
				mGroupChatThreadData = groupChatThreadData;
				mToolbar.refresh(mGroupChatThreadData.getGcId(), mGroupChatThreadData);
				GroupChatMemberData.Status status = mGroupChatThreadData.getStatus();
				if (GroupChatMemberData.Status.WAITING.equals(status)) {
					joinToGroup();
				} else {
					GroupEntityImpl.getInstance().saveGroup(getContext(), gcId, mGroupChatThreadData);
				}
			}

			@Override
			public void onConferenceStatusResponse(GroupChatThreadData participantsData) {
			}

			@Override
			public void onError(int packageCode) {
			}
		});
	}

	private void joinToGroup() {
		// The join goes out as a notification event saved for later processing, not as a direct
		// request.
		GroupChatNotificationEventData.newJoinGroupChat(mGroupChatThreadData.getGcId())
				.saveForProcessing(this);
	}

	protected void switchContent(Fragment fragment) {
		// A null fragment is ignored and leaves the container unchanged.
		if (fragment != null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.call_fragment_container, fragment, "calling.mainFragment");
			transaction.commit();
		}
	}

	@Override
	protected void onProximitySensorChangedState() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		View decorView = getWindow().getDecorView();

		// Captures the window brightness the first time it is needed. A stored value of exactly
		// 0.0 counts as unset and is captured again. The default value, -1.0 (use the system
		// preference), is saved and restored unchanged.
		if (lastSeenBrightness == 0.0F) {
			lastSeenBrightness = params.screenBrightness;
		}

		// Near state shows the sensor overlay, dims the screen to 0.1 and hides the system bars
		// with fullscreen and sticky immersive flags.
		if (proximitySensor.sensorReportsNearState()) { // Going black
			sensor.setVisibility(View.VISIBLE);
			params.screenBrightness = 0.1F;
			params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;

			decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		} else { // Going to normal
			// Restores the saved brightness and clears the same flags that the near branch set, so
			// the two branches stay symmetric.
			params.screenBrightness = lastSeenBrightness;
			params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;

			decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
					& ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					& ~View.SYSTEM_UI_FLAG_IMMERSIVE
					& ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			sensor.setVisibility(View.GONE);
		}
		// Changes made to params only take effect once they are written back to the window.
		getWindow().setAttributes(params);
	}

	@Override
	public void onConferenceStatusChanged(final JSONObject json) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The SIP info JSON updates the shared group data on the UI thread. An empty
				// speaking login turns the indicator off; otherwise the login and display name are
				// shown.
				mGroupChatThreadData.updateViaSipInfo(json);
				if (TextUtils.isEmpty(mGroupChatThreadData.getCurrentSpeakingLogin())) {
					mToolbar.currentlySpeakingOff(mGroupChatThreadData);
				} else {
					mToolbar.currentlySpeakingOn(mGroupChatThreadData, mGroupChatThreadData.getCurrentSpeakingLogin(), mGroupChatThreadData.getCurrentSpeakingDN());
				}
			}
		});
	}

	@Override
	public void onIceConnected(boolean hasActivePeers) {
		super.onIceConnected(hasActivePeers);
		// The invite is sent only if the intent asked for it and it has not been sent yet;
		// onIceConnected may fire again after reconnecting.
		if (!isAlreadySentConferenceInvite) {
			if (getIntent().getBooleanExtra(EXTRA_SEND_CONFERENCE_INVITE, false)) {
				new HttpRequestAsyncTask(CallGroupChatActivity.this).execute(new GcJoinToConferenceRequestAction(mGroupChatThreadData));
				isAlreadySentConferenceInvite = true;
			}
		}
	}

	@Override
	public void onCallStateChanged(final ISipCall call, int callEndCode, int errorCode, final boolean checkMerge) {
		//if incoming call, replace the incoming call screen once confirmed
		super.onCallStateChanged(call, callEndCode, errorCode, checkMerge);
		if (call.isIncomingCall() && call.isConfirmed()) {
			// The instanceof check stops later state changes from replacing the call bar again.
			// The swap is posted to the UI thread because state callbacks may come from elsewhere.
			if (!(mCallFragment instanceof CallBarFragment)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mCallFragment = CallBarFragment.newInstance(call);
						switchContent(mCallFragment);
					}
				});
			}
		}
	}
}
