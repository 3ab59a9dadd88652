/*
 * Base fragment that keeps the open calls in a map keyed by call id and tracks which call is
 * active. Each call event (added, relocated, removed, or a video session change) updates the map
 * or the active id, then calls the abstract onCallsMapChanged so a subclass can redraw. It also
 * gives subclasses helpers to show a call's name, avatar and status text or timer. The avatar
 * retriever is created in onCreate and destroyed in onDestroy.
 */
package unique.packagename.calling;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipCall;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactAvatarRetriever;
import unique.packagename.util.IImageRepository;

public abstract class CallBaseFragment extends Fragment implements IOnCallChanged {

    private ContactAvatarRetriever mAvatarRetriever;

    /**
     * Keyed by call id. onCallRelocated moves an entry when its id changes.
     */
    private Map<Integer, ISipCall> mCallsMap = new HashMap<Integer, ISipCall>();

    /**
     * -1 means no call has been active yet. After the last call is removed, it keeps the removed
     * call's id.
     */
    private int mActiveCallId = -1;
    private String mActiveDisplayName = null;

    /**
     * Bound to the Looper of the thread that constructs the fragment. The avatar retriever
     * receives it.
     */
    private Handler mHandler = new Handler();

    protected ISipCall getActiveCall() {
        return mCallsMap.get(mActiveCallId);
    }

    protected int getActiveCallId() {
        return mActiveCallId;
    }

    protected String getActiveDisplayName() {
        return mActiveDisplayName;
    }

    protected Map<Integer, ISipCall> getCallsMap() {
        return mCallsMap;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAvatarRetriever = new ContactAvatarRetriever();
    }

    @Override
    public void onDestroy() {
        mAvatarRetriever.destroy();

        super.onDestroy();
    }

    @Override
    public void onCallAdded(ISipCall call) {
        //the first call or an outgoing call becomes active
        if (mCallsMap.isEmpty() || call.isOutgoingCall()) {
            mActiveCallId = call.getId();
        }

        mCallsMap.put(call.getId(), call);

        onCallsMapChanged();
    }

    @Override
    public void onCallRelocated(int oldId, int callId) {
        // Unknown old ids are ignored and trigger no redraw.
        ISipCall call = mCallsMap.remove(oldId);
        if (call != null) {
            mCallsMap.put(callId, call);

            //if active call is updated too
            if (oldId == getActiveCallId()) {
                mActiveCallId = callId;
            }

            onCallsMapChanged();
        }
    }

    @Override
    public void onCallRemoved(ISipCall call) {
        // When the active call is removed, one of the remaining calls becomes active.
        mCallsMap.remove(call.getId());
        // The replacement is the first key in HashMap iteration order. If no calls remain,
        // mActiveCallId is left pointing at the removed call.
        if (call.getId() == mActiveCallId && !mCallsMap.isEmpty()) {
            mActiveCallId = mCallsMap.keySet().iterator().next();
        }

        onCallsMapChanged();
    }

    @Override
    public void onCallsSessionChanged(boolean videoSessionActive, int activeCallId, boolean speakerOn) {
        // Acts only when a video session is active and names a different call. The speakerOn flag
        // is not used here.
        if (videoSessionActive) {
            if (activeCallId != getActiveCallId()) {
                mActiveCallId = activeCallId;

                onCallsMapChanged();
                return;
            }
        }
    }

    protected void updateDisplayName(ISipCall call, final TextView label, final boolean updateActive) {
        String displayName;
        // A contact's display name is shown as is. Only URI-based names fall back to the user part
        // and then go through the voicemail check or VippieApplication.getDisplayName.
        if (call.getContact() != null) {
            displayName = call.getContact().getDisplayName();
        } else {
            displayName = call.getUri().getDisplayName();
            if (TextUtils.isEmpty(displayName)) {
                displayName = call.getUri().getUser();
            }

            // Do not display voicemail system number (950msg)
            if (displayName.startsWith("950msg")) {
                displayName = getString(R.string.voicemail_notification_title);
            } else {
                displayName = VippieApplication.getDisplayName(displayName);
            }
        }

        label.setText(displayName);

        //active display name
        if (updateActive) {
            mActiveDisplayName = displayName;
        }
    }

    protected void updateAvatar(ISipCall call, final ImageView avatar) {
        if (call.getContact() != null) {

            IImageRepository.IImageRepositoryCallback<Contact> callback =
                    new IImageRepository.IImageRepositoryCallback<Contact>() {
                        @Override
                        public void onImageReady(Contact info, final Bitmap image) {
                            final Activity activity = getActivity();
                            if (activity != null && !activity.isFinishing()) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        avatar.setImageBitmap(image);
                                    }
                                });
                            }
                        }
                    };

            // The repository may return a photo at once. Otherwise the placeholder shows until the
            // callback posts the image on the UI thread, and only while the activity is alive and
            // not finishing.
            Bitmap photo = VippieApplication.getContactsRepository().getContactPhoto(call.getContact(), callback);
            if (photo != null) {
                avatar.setImageBitmap(photo);
            } else {
                avatar.setImageDrawable(getResources().getDrawable(R.drawable.ic_contact_round));
            }
        } else {
            String uri = call.getUri().getDisplayName();
            // Calls without a contact are looked up by the URI display name through the retriever.
            mAvatarRetriever.loadAvatar(uri, null, avatar, getActivity(), mHandler);
        }

    }

    protected void updateCallStatus(ISipCall call, Chronometer status) {
        // Stopped first so a running timer cannot overwrite the text states below. States not
        // listed in the switch leave the stopped chronometer's text unchanged.
        status.stop();
        switch (call.getState()) {
            case 1: // dialing
                setText(status, R.string.call_state_dialing);
                break;
            case 4: // connecting
                setText(status, R.string.call_state_connecting);
                break;
            case 5: // connected

                if (call.getId() == getActiveCallId()) {
                    status.setTextColor(getResources().getColor(R.color.vippie_dark_gray));
                    // elapsed is wall-clock time minus time since boot, which is the wall-clock
                    // time at boot. Subtracting it converts the confirm time into the
                    // elapsedRealtime base that Chronometer needs. Example: wall 1,000,000 ms,
                    // uptime 200,000 ms, offset 800,000; a confirm time of 990,000 gives base
                    // 190,000, so the timer shows 10 s.
                    long elapsed = Calendar.getInstance().getTimeInMillis() - SystemClock.elapsedRealtime();
                    status.setBase(call.getConfirmTime() - elapsed);
                    status.start();
                } else {
                    setText(status, R.string.switch_call);
                }
                break;
            case 6: // disconnected

                // A positive last error shows the call as failed rather than a normal disconnect.
                if (call.getLastError() > 0) {
                    setText(status, R.string.call_state_failed);
                } else {
                    setText(status, R.string.call_state_disconnected);
                }
                break;
            case 2: // incoming
                setText(status, R.string.call_state_incoming);
                break;
            case 3: // ringing

                if (call.isIncomingCall()) {
                    setText(status, R.string.call_state_incoming);
                } else {
                    setText(status, R.string.call_state_outgoing);
                }
                break;
        }
    }

    private void setText(TextView text, int resId, int resColorId) {
        text.setText(resId);
        text.setTextColor(getResources().getColor(resColorId));
    }

    /**
     * Resets the color to dark gray each time, undoing any color set before.
     */
    private void setText(TextView text, int resId) {
        text.setText(resId);
        text.setTextColor(getResources().getColor(R.color.vippie_dark_gray));
    }

    private void setText(TextView text, String str) {
        text.setText(str);
        text.setTextColor(getResources().getColor(R.color.vippie_dark_gray));
    }

    /**
     * Empty default so subclasses override only if they react to conference changes.
     */
    public void onConferenceStatusChanged(ISipCall call) {
    }

    /**
     * Invoked when calls map changes.
     */
    abstract void onCallsMapChanged();
}
