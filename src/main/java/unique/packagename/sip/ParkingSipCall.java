/*
 * Models a call that starts in the incoming state and, when accepted, places an outgoing call to a
 * parking URI carrying the stored replaces header. A 30-second timer ends the call if it is not
 * accepted in time; accept and end both cancel it. If the SIP service has no account yet, accept
 * registers a manager listener instead. When accounts become ready, that listener places the
 * parking call on the service executor and unregisters itself. Only the replaces header survives
 * parceling; the timer and listener do not.
 */
package unique.packagename.sip;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.calling.SipCall;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import unique.packagename.VippieApplication;
import unique.packagename.service.ServiceExecutorProvider;
import unique.packagename.service.ServiceRunnable;
import unique.packagename.service.SipService;

public class ParkingSipCall extends SipCall {
    /**
     * Delay in milliseconds (30 000 = 30 s) before an unanswered call is ended.
     */
    private static final int ANSWER_TIMeOUT_VALUE = 30000;
    private Timer mAnswerTimeoutTimer;
    private String mReplacesHeader;
    /**
     * Non-null only after accept had to defer the parking call; end and the deferred run use it to
     * unregister.
     */
    private ISipManager.SipManagerListener mlistener;

    public ParkingSipCall(SipUri uri, Contact contact, int state, String replacesHeader, boolean withVideo) {
        super(uri, contact, state, withVideo);
        this.mReplacesHeader = replacesHeader;
        // incoming state
        this.setState(3);

        // Starts the answer countdown as soon as the call object exists.
        scheduleAnswerTimeoutTimer();
    }

    @Override
    public int make(SipService service) {
        //not supported
        return -1;
    }

    /**
     * Each call creates its own Timer thread. cancelAnswerTimeoutTimer stops it and drops the
     * reference, so a second cancel does nothing.
     */
    private void scheduleAnswerTimeoutTimer() {
        mAnswerTimeoutTimer = new Timer();
        mAnswerTimeoutTimer.schedule(new AnswerTimoutTimerTask(), ANSWER_TIMeOUT_VALUE);
    }

    private void cancelAnswerTimeoutTimer() {
        if (mAnswerTimeoutTimer != null) {
            mAnswerTimeoutTimer.cancel();
            mAnswerTimeoutTimer = null;
        }
    }

    @Override
    public void end(SipService service) {
        // The listener is removed before ending, so a later onAccounts cannot place a parking call
        // for a call that has already ended.
        unregisterListener();
        super.end(service);
        Log.d("ParkingSipCall end");
        cancelAnswerTimeoutTimer();
    }

    @Override
    public int accept(SipService service, boolean enableVideo) {
        // Cancelled first so the timeout cannot end the call while the parking call is being
        // placed.
        cancelAnswerTimeoutTimer();

        Log.d("ParkingSipCall accept. Make parking call to:" + getUri().getFullUriString());

        final SipUri newUri = getUri();
        // Keeps the host, display name and params of the original URI but replaces the user part
        // with a fixed value.
        SipUri parkingUri = new SipUri("9999", newUri.getHost(), newUri.getDisplayName(), newUri.getParams());

        return callParking(service, enableVideo, parkingUri);
    }

    /**
     * Returns the new call id when the service has an account. Otherwise it returns -1 and
     * registers a listener; the id is then set later through setId once the deferred call is made.
     */
    private int callParking(SipService service, boolean video, SipUri newUri) {
        int callId = -1;
        // A null service or a negative account id both count as not ready.
        final boolean ready = service != null && hasAccount(service);
        if (ready) {
            Log.d("ParkingSipCall pjsip stack is ready, calling parking now");
            callId = callParkingAndSetId(video, newUri, service);
        } else {
            Log.d("ParkingSipCall pjsip stack is not ready, registering callback");
            mlistener = getParkingFlowSipManagerListener(video, newUri);
            VippieApplication.getSipManager().registerListener(mlistener);
        }
        return callId;
    }

    /**
     * Only onAccounts acts; the other callbacks are empty. Its work is posted to the service
     * executor so it runs with a SipService instance, and the listener unregisters itself right
     * after placing the call.
     */
    private ISipManager.SipManagerListener getParkingFlowSipManagerListener(final boolean video, final SipUri newUri) {
        return new ISipManager.SipManagerListener() {
            @Override
            public void onRegistrationStarted(ISipManager sipManager) {
            }

            @Override
            public void onRegistrationResult(ISipManager sipManager, int success, int account, String message) {
            }

            @Override
            public void onReady(ISipManager sipManager) {
            }

            @Override
            public void onOpen(ISipManager sipManager) {
            }

            @Override
            public void onClose(ISipManager sipManager) {
            }

            @Override
            public void onAccounts(ISipManager sipManager) {
                Log.e("ParkingSipCall pjsip stack and accounts ready, make parking call");
                ServiceExecutorProvider.getServiceExecutor().execute(new ServiceRunnable() {
                    @Override
                    public void run(SipService service) {
                        callParkingAndSetId(video, newUri, service);
                        unregisterListener();
                    }
                });
            }
        };
    }

    private boolean hasAccount(SipService service) {
        return service.getAccountID() >= 0;
    }

    private int callParkingAndSetId(boolean video, SipUri parkingUri, SipService service) {
        // The id from the service becomes this call's id, whether the call was placed at once or
        // deferred.
        final int callId = service.makeCallToParking(parkingUri, video, mReplacesHeader);
        setId(callId);
        return callId;
    }

    private void unregisterListener() {
        if (mlistener != null) {
            VippieApplication.getSipManager().unregisterListener(mlistener);
            Log.e("ParkingSipCall unregistering listener");
        }
    }

    @Override
    public String toString() {
        return "Parking"+super.toString();
    }

    // parcelable implementation

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written after the base class fields; the Parcel constructor reads in the same order.
        super.writeToParcel(dest, flags);

        dest.writeString(mReplacesHeader);
    }

    /**
     * Unlike the public constructor, this does not set the incoming state or schedule the answer
     * timer.
     */
    protected ParkingSipCall(Parcel parcel) {
        super(parcel);

        mReplacesHeader = parcel.readString();
    }

    public static final Parcelable.Creator<ParkingSipCall> CREATOR = new Parcelable.Creator<ParkingSipCall>() {
        @Override
        public final ParkingSipCall createFromParcel(final Parcel source) {
            return new ParkingSipCall(source);
        }

        @Override
        public final ParkingSipCall[] newArray(final int size) {
            return new ParkingSipCall[size];
        }
    };

    /**
     * Runs on the Timer thread and hands the end over to the service executor, which supplies the
     * SipService that end needs.
     */
    private class AnswerTimoutTimerTask extends TimerTask {
        @Override
        public void run() {
            ServiceExecutorProvider.getServiceExecutor().execute(new ServiceRunnable() {
                @Override
                public void run(SipService service) {
                    ParkingSipCall.this.end(service);
                }
            });
        }
    }

}
