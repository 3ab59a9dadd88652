/*
 * Shows a call bar with two panels: one for a call whose URI user starts with "88881", and one for
 * any other call. The base class keeps the calls map and calls onCallsMapChanged after each
 * change. That method rebinds each call to its panel, then picks which panels and buttons are
 * visible. User clicks go to the host activity through ICallControllingEvents. Merge hands the two
 * calls to CallGroupChatActivity.
 */
package unique.packagename.calling;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.sip.ISipCall;

import java.util.Iterator;

import unique.packagename.R;

public class CallBarFragment extends CallBaseFragment {

    private static final String TAG = "CallBarFragment";
    /**
     * Set in onAttach from the host activity. onCreateView and every click handler use it, so the
     * fragment must be attached before its view is built.
     */
    private ICallControllingEvents mCallEvents;

    /**
     * Holders only group view references. They are filled in onCreateView, and every update method
     * assumes that has already happened.
     */
    private ViewCallPanel viewMainPanel = new ViewCallPanel();
    private ViewSecondCallPanel viewSecondPanel = new ViewSecondCallPanel();
    private ImageView mergeCalls;


    /**
     * Views for the call whose URI user lacks the "88881" prefix. It also holds the accept
     * buttons, which updateSecondCallState shows only while that call is incoming and ringing.
     */
    private class ViewSecondCallPanel {
        private TextView displayName;
        private View controlPanel;
        private ImageView acceptAudioBtn;
        private ImageView acceptVideoBtn;
        private ImageView avatar;

        private ImageView mic;
        private ImageView speaker;
        private ImageView rejectBtn;
        private View panel;
        private Chronometer callTime;


    }

    /**
     * Views for the call whose URI user starts with "88881". Its speaker and mic are hidden while
     * the second panel is also shown.
     */
    private class ViewCallPanel {

        private View panel;
        private ImageView mic;
        private ImageView speaker;
        private ImageView reject;
        private Chronometer callTime;

    }


    /**
     * The call goes in the arguments only when non-null. onCreateView then replays it through
     * onCallAdded, so the panels start filled in.
     */
    public static CallBarFragment newInstance(ISipCall sipCall) {
        CallBarFragment fragment = new CallBarFragment();
        if (sipCall != null) {
            Bundle args = new Bundle();
            args.putParcelable("call", sipCall);
            fragment.setArguments(args);
        }
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rv = inflater.inflate(R.layout.call_bar_fragment, container, false);

        //main call panel
        viewMainPanel.panel = rv.findViewById(R.id.call_panel);
        viewMainPanel.mic = (ImageView) rv.findViewById(R.id.call_mute_btn);
        viewMainPanel.speaker = (ImageView) rv.findViewById(R.id.call_speaker_btn);
        viewMainPanel.speaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallEvents.changeSpeaker();
            }
        });

        viewMainPanel.reject = (ImageView) rv.findViewById(R.id.call_end_btn);
        viewMainPanel.callTime = (Chronometer) rv.findViewById(R.id.call_time);
        viewMainPanel.callTime.setText("");

        //second call panel
        viewSecondPanel.panel = rv.findViewById(R.id.call_second_container);
        viewSecondPanel.controlPanel = rv.findViewById(R.id.control_panel);
        viewSecondPanel.displayName = (TextView) rv.findViewById(R.id.call_second_uri);
        viewSecondPanel.acceptAudioBtn = (ImageView) rv.findViewById(R.id.call_second_audio_btn);
        viewSecondPanel.acceptVideoBtn = (ImageView) rv.findViewById(R.id.call_second_video_btn);
        viewSecondPanel.avatar = (ImageView) rv.findViewById(R.id.call_second_avatar);
        viewSecondPanel.mic = (ImageView) rv.findViewById(R.id.mute_btn);
        viewSecondPanel.speaker = (ImageView) rv.findViewById(R.id.speaker_btn);
        viewSecondPanel.rejectBtn = (ImageView) rv.findViewById(R.id.call_second_end_btn);
        viewSecondPanel.callTime = (Chronometer) rv.findViewById(R.id.call_second_time);

        mergeCalls = (ImageView) rv.findViewById(R.id.merge_btn);
        // Stays disabled until updateSecondCallState sees a second call that is no longer ringing.
        // onCallsMapChanged disables it again whenever only one kind of call is left.
        mergeCalls.setEnabled(false);
        mergeCalls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ISipCall mainCall = null;
                ISipCall secondCall = null;
                // With two or more calls, a call whose user starts with "88881" is taken as
                // secondCall and any other as mainCall. If several calls fall into one group, the
                // last one iterated wins, so HashMap order decides. Merging needs one call of each
                // kind.
                if (getCallsMap().values().size() > 1) {
                    for (ISipCall sipCall : getCallsMap().values()) {
                        if (sipCall.getUri().getUser().startsWith("88881")) {
                            secondCall = sipCall;
                        } else {
                            mainCall = sipCall;
                        }
                    }
                    // The cast assumes the host is a CallGroupChatActivity. The merge gets the
                    // mainCall id and both URIs.
                    if(mainCall != null && secondCall != null) {
                        ((CallGroupChatActivity)getActivity()).mergeToGroupChat(mainCall.getId(), mainCall.getUri(), secondCall.getUri());
                    }


                }
            }
        });

        // Set call events listeners
        View.OnClickListener changeSpeakerListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallEvents.changeSpeaker();
            }
        };
        // This shared listener replaces the one attached to the main speaker above. Both speaker
        // buttons now act the same way.
        viewMainPanel.speaker.setOnClickListener(changeSpeakerListener);
        viewSecondPanel.speaker.setOnClickListener(changeSpeakerListener);

        // Sets the starting selection from the activity's current speaker state. Later changes
        // arrive through onSpeakerChanged.
        if (mCallEvents.isSpeakerOn()) {
            viewMainPanel.speaker.setSelected(true);
            viewSecondPanel.speaker.setSelected(true);
        } else {
            viewMainPanel.speaker.setSelected(false);
            viewSecondPanel.speaker.setSelected(false);
        }

        View.OnClickListener muteListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the activity's mute state and marks both mic buttons from that one value,
                // so the panels cannot disagree.
                boolean mute = !mCallEvents.isMicrophoneMute();
                mCallEvents.setMicrophoneMute(mute);
                viewMainPanel.mic.setSelected(mute);
                viewSecondPanel.mic.setSelected(mute);
            }
        };

        viewMainPanel.mic.setOnClickListener(muteListener);
        viewSecondPanel.mic.setOnClickListener(muteListener);

        // Runs last, after every view and listener is bound. onCallAdded leads to
        // onCallsMapChanged, which touches all of them.
        if (getArguments() != null) {
            ISipCall sipCall = getArguments().getParcelable("call");
            if (sipCall != null) {
                //update UI
                onCallAdded(sipCall);
            }
        }

        return rv;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement ICallControllingEvents.
        mCallEvents = (ICallControllingEvents) activity;
    }


    @Override
    public void onSpeakerChanged(boolean enable) {
        // Updates both panels, so whichever panel is showing reflects the speaker state.
        viewMainPanel.speaker.setSelected(enable);
        viewSecondPanel.speaker.setSelected(enable);
    }

    @Override
    public void onConferenceStatusChanged(ISipCall call) {

    }

    @Override
    public void onVideoSessionChanged(boolean enable, boolean isRemote) {
    }

    @Override
    protected void onCallsMapChanged() {
        // Every call in the map is bound to a panel by its URI prefix. If several calls share a
        // group, the last one iterated overwrites the earlier ones.
        boolean hasSecondCall = false;
        boolean hasMainCall = false;
        for (ISipCall call : getCallsMap().values()) {
            if (call.getUri().getUser().startsWith("88881")) {
                //main conference call uri starts with 88881
                updateCallStatus(call, viewMainPanel.callTime);
                // The final copy lets the click listener hang up the call that was current when
                // the panel was last bound.
                final ISipCall finalCall = call;
                viewMainPanel.reject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mCallEvents.onCallHangUpAndChangeActive(finalCall.getId());
                    }
                });
                updateOnClickPanel(call.getId(), viewMainPanel.panel);
                hasMainCall = true;
            } else {
                //second call info
                initSecondCallViews(call);
                // These run before the visibility block below. The setEnabled(false) calls there
                // override the merge enabling done in updateSecondCallState.
                updateSecondCallState(call);
                updateCallStatus(call, viewSecondPanel.callTime);
                updateOnClickPanel(call.getId(), viewSecondPanel.panel);
                hasSecondCall = true;

            }
        }

        // With both kinds of call, the main panel drops its speaker and mic. The second panel's
        // control panel carries those controls instead.
        if (hasMainCall && hasSecondCall) {
            viewMainPanel.panel.setVisibility(View.VISIBLE);
            viewMainPanel.speaker.setVisibility(View.GONE);
            viewMainPanel.mic.setVisibility(View.GONE);
            viewSecondPanel.panel.setVisibility(View.VISIBLE);
            viewSecondPanel.controlPanel.setVisibility(View.VISIBLE);

        } else if (hasMainCall) {
            viewMainPanel.panel.setVisibility(View.VISIBLE);
            viewMainPanel.speaker.setVisibility(View.VISIBLE);
            viewMainPanel.mic.setVisibility(View.VISIBLE);
            viewSecondPanel.panel.setVisibility(View.GONE);
            viewSecondPanel.controlPanel.setVisibility(View.GONE);
            mergeCalls.setEnabled(false);
        } else {
            // Also reached when the map is empty. The main panel is hidden and the second panel
            // stays visible with its last content.
            viewMainPanel.panel.setVisibility(View.GONE);
            viewSecondPanel.panel.setVisibility(View.VISIBLE);
            viewSecondPanel.controlPanel.setVisibility(View.VISIBLE);
            mergeCalls.setEnabled(false);
        }
    }

    @Override
    public void onCallStateChanged(int callId, int state) {
        // Ids not in the map are ignored. Otherwise the stored call's state is changed in place
        // before its panel status is redrawn.
        ISipCall call = getCallsMap().get(callId);
        if (call != null) {
            call.setState(state);
            if (call.getUri().getUser().startsWith("88881")) {
                //main conference call uri starts with 88881
                //update main panel
                updateCallStatus(call, viewMainPanel.callTime);
            } else {
                //update second panel
                updateSecondCallState(call);
                updateCallStatus(call, viewSecondPanel.callTime);
            }
        }
    }

    /**
     * Each listener captures this call, so a new listener must be set each time the second panel
     * is bound to a different call.
     */
    private void initSecondCallViews(final ISipCall secondCall) {
        updateDisplayName(secondCall, viewSecondPanel.displayName, false);
        updateAvatar(secondCall, viewSecondPanel.avatar);

        // listeners
        viewSecondPanel.acceptAudioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallEvents.onCallAccept(secondCall.getId(), false);
            }
        });

        viewSecondPanel.acceptVideoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallEvents.onCallAccept(secondCall.getId(), true);
            }
        });

        viewSecondPanel.rejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallEvents.onCallHangUpAndChangeActive(secondCall.getId());
            }
        });
    }

    private void updateOnClickPanel(int callId, View view) {
        // The active call's panel is not clickable. Clicking any other panel drops ended calls,
        // then asks the activity to switch calls.
        if (callId == getActiveCallId()) {
            view.setOnClickListener(null);
        } else {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes ended calls through the iterator, which avoids
                    // ConcurrentModificationException. It does not call onCallsMapChanged, so the
                    // panels refresh only on the next map event.
                    Iterator<ISipCall> iterator = getCallsMap().values().iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next().isEnded()) {
                            iterator.remove();
                        }
                    }

                    mCallEvents.switchCall();
                }
            });
        }

    }

    /**
     * Update views of the second call panel for its current state.
     */
    private void updateSecondCallState(ISipCall call) {
        if (call.isIncomingCall() && call.isRinging()) {
            viewSecondPanel.acceptAudioBtn.setVisibility(View.VISIBLE);
            if (call.isVideoRequested()) {
                viewSecondPanel.acceptVideoBtn.setVisibility(View.VISIBLE);
            } else {
                viewSecondPanel.acceptVideoBtn.setVisibility(View.GONE);
            }

        } else {
            viewSecondPanel.acceptAudioBtn.setVisibility(View.GONE);
            viewSecondPanel.acceptVideoBtn.setVisibility(View.GONE);
            // Merge is enabled only once the second call is not an incoming call that is still
            // ringing.
            mergeCalls.setEnabled(true);
        }

    }


}
