/*
 * Drives the platform audio mode, stream muting, audio focus and Bluetooth headset link as a call
 * moves between ringing, in-call and normal states. The static broadcast helpers send one of three
 * action intents. The receiver registered in init hands each action to a single-thread executor,
 * which records it as the last action and applies the matching state. A Bluetooth disconnect
 * queues a run with no action: it asks the registered call activity to accept the current call and
 * re-applies the last recorded state. init must run before broadcasts are handled or
 * setAudioNormal is called, and release stops the receiver, Bluetooth and all queued tasks.
 */
package com.jalvatra.media.audio;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.jalvatra.media.audio.AudioDeviceConfiguration.Configuration;
import com.jalvatra.media.audio.bluetooth.Bluetooth;
import com.jalvatra.media.audio.bluetooth.IBluetoothListener;
import com.jalvatra.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.util.VersionManager;

public class AudioController {
    private Bluetooth mBluetooth;
    private AudioManager mAudioManager;
    private ScheduledExecutorService mExecutor;
    /**
     * Holds the delayed normal-mode re-apply from setAudioNormal. setAudioInCall cancels it so it
     * cannot switch a just-started call back to MODE_NORMAL.
     */
    private ScheduledFuture<?> mNormalModeTask;
    /**
     * Focus changes are only logged, so losing focus changes neither mode nor muting. The same
     * listener object is passed to abandonAudioFocus, which uses it to pick the request to drop.
     */
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d("AudioController onAudioFocusChange: " + focusChange);
        }
    };

    /**
     * These strings serve both as broadcast actions and as the values kept in mLastAction. The
     * receiver's filter lists all three.
     */
    public static final String ACTION_AUDIO_RINGING = "com.jalvatra.audio.RINGING";
    public static final String ACTION_AUDIO_IN_CALL = "com.jalvatra.audio.IN_CALL";
    public static final String ACTION_AUDIO_NORMAL = "com.jalvatra.audio.NORMAL";

    /**
     * Starts nothing itself; broadcasts are not handled until init runs. Because it overwrites the
     * static instance, getInstance returns the most recently constructed controller.
     */
    public AudioController(Context context) {
        mContext = context;
        mBluetooth = new Bluetooth(context);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        instance = this;
    }

    public void init() {
        Log.d("AudioController initializing...");
        // Actions run on this executor rather than on the thread that delivers the broadcast. With
        // a single thread, queued actions run one at a time in order.
        mExecutor = Executors.newSingleThreadScheduledExecutor();
        // The executor is created before the receiver is registered, so a broadcast that arrives
        // at once already has a queue to run on.
        registerBroadcastReceiver();
        mBluetooth.init();
        mBluetooth.setListener(mBluetoothListener);
        Log.d("AudioController initialized");
    }

    public void release() {
        Log.d("AudioController releasing...");
        if (mBluetooth != null) {
            mBluetooth.setListener(null);
            mBluetooth.release();
        }
        unregisterBroadcastReceiver();
        // shutdownNow drops queued actions and the pending normal-mode task and interrupts a
        // running one. After this, scheduleActionHandle only logs rejected submissions, and
        // setAudioNormal throws RejectedExecutionException.
        releaseExecutor();
        Log.d("AudioController released");
    }

    private void releaseExecutor() {
        try {
            mExecutor.shutdownNow();
        } catch (Exception e) {
            Log.w("AudioController release executor error: " + e);
        }
    }

    public void setAudioInCall() {
        // The device configuration is read again on every call, so its flags decide each step
        // below.
        Configuration configuration = AudioDeviceConfiguration.getConfigurationForThisDevice();
        Log.i(String.format("AudioController device %s model: %s (%s)", VersionManager.getManufacturer(), VersionManager.getModel(), VersionManager.getPlatformVersion()));
        Log.i("AudioController configuration " + configuration);
        // cancel(false) stops a re-apply that is still waiting but lets one that is already
        // running finish.
        if (mNormalModeTask != null) {
            mNormalModeTask.cancel(false);
        }
        muteNonCallStreams(configuration);
        setMicrophoneMute(configuration, false);
        requestAudioFocus(configuration);
        setAudioMode(configuration);
        unmuteCallStream(configuration);
    }

    @SuppressWarnings("deprecation")
    private void setMicrophoneMute(Configuration configuration, boolean mute) {
        // hack 8 leaves microphone and stream muting untouched
        if (!configuration.isHackEnabled(8)) {
            mAudioManager.setMicrophoneMute(mute);
        }
    }

    @SuppressWarnings("deprecation")
    private void unmuteCallStream(Configuration configuration) {
        if (!configuration.isHackEnabled(8)) {
            mAudioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, false);
        }
    }

    private void requestAudioFocus(Configuration configuration) {
        if (configuration.isAudioFocusEnabled()) {
            try {
                Log.d("AudioController requesting audio focus");
                // The result code is only logged. A denied request does not stop the remaining
                // in-call steps.
                int integer = mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
                Log.d("AudioController requested audio focus result: " + integer);
            } catch (Exception e) {
                Log.w("AudioController request audio focus error: " + e);
            }
        }
    }

    private void abandonAudioFocus(Configuration configuration) {
        if (configuration.isAudioFocusEnabled()) {
            int integer = mAudioManager.abandonAudioFocus(mAudioFocusListener);
            Log.d("AudioController abandoned audio focus result: " + integer);
        }
    }

    private void setAudioModeBasingOnLastAction() {
        // A null last action counts as NORMAL. For example, a Bluetooth disconnect before any
        // broadcast sets normal mode and drops the headset link. The three constants differ, so at
        // most one branch runs.
        String action = mLastAction == null ? ACTION_AUDIO_NORMAL : mLastAction;
        if (ACTION_AUDIO_IN_CALL.equals(action)) {
            setAudioInCall();
        }
        if (ACTION_AUDIO_NORMAL.equals(action)) {
            setAudioNormal();
            // Only the normal branch drops the headset link. In-call leaves it as it is, and
            // ringing tries to connect it.
            disableBluetooth();
        }
        if (ACTION_AUDIO_RINGING.equals(action)) {
            setAudioRinging();
        }
    }

    /**
     * Unlike the in-call path, this sets MODE_NORMAL without checking Bluetooth. It throws
     * NullPointerException if called before init, because mExecutor is still unset.
     */
    public void setAudioNormal() {
        Configuration config = AudioDeviceConfiguration.getConfigurationForThisDevice();
        abandonAudioFocus(config);
        setAudioMode(AudioManager.MODE_NORMAL);
        unmuteNonCallStreams(config);
        // set normal mode once more after 5 s
        mNormalModeTask = mExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                setAudioMode(AudioManager.MODE_NORMAL);
                if (mAudioManager.getMode() != AudioManager.MODE_NORMAL) {
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                }
            }
        }, 5000, TimeUnit.MILLISECONDS);
    }

    /**
     * Ringing only tries to bring up the Bluetooth link. Mode, muting and focus are left
     * unchanged.
     */
    public void setAudioRinging() {
        enableBluetoothIfAvailable();
    }

    @SuppressWarnings("deprecation")
    private void muteNonCallStreams(Configuration configuration) {
        if (!configuration.isHackEnabled(8)) {
            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        }
    }

    @SuppressWarnings("deprecation")
    private void unmuteNonCallStreams(Configuration configuration) {
        if (!configuration.isHackEnabled(8)) {
            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
    }

    private void setAudioMode(Configuration configuration) {
        Log.d("AudioController set audio mode for configuration");
        // The tone step runs even while Bluetooth is connected; only the mode change below is
        // skipped in that case.
        applyToneHackIfNeeded(configuration);
        if (!mBluetooth.connected()) {
            int mode = configuration.getAudioMode();
            // With hack 1 on and a configured mode other than MODE_IN_CALL, such as
            // MODE_IN_COMMUNICATION, the manager is first set to MODE_IN_CALL and then at once to
            // the configured mode on the next line.
            applyGalaxyHackIfNeeded(configuration);
            setAudioMode(mode);
        } else {
            Log.d("AudioController set audio mode for configuration skipped (bluetooth connected)");
        }
    }

    private void applyGalaxyHackIfNeeded(Configuration configuration) {
        int mode = configuration.getAudioMode();
        boolean GalaxyHack = configuration.isHackEnabled(1);
        if (mode != AudioManager.MODE_IN_CALL && GalaxyHack) {
            Log.i("AudioController applying galaxy hack");
            setAudioMode(AudioManager.MODE_IN_CALL);
        }
    }

    private void applyToneHackIfNeeded(Configuration configuration) {
        boolean mHackStartTone = configuration.isHackEnabled(2);
        if (mHackStartTone) {
            // play and stop a short tone on the voice call stream
            ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 1);
            toneGen.startTone(41);
            toneGen.stopTone();
            // The generator is released right away, so a fresh one is built on each in-call
            // switch.
            toneGen.release();
        }
    }

    private void setAudioMode(final int mode) {
        Log.v("AudioController setting audio manager mode: " + mode);
        mAudioManager.setMode(mode);
    }

    /**
     * A null action means a Bluetooth disconnect. Broadcasts always carry an action, because the
     * filter matches on action.
     */
    private void scheduleActionHandle(final String action) {
        try {
            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    if (action == null) {
                        // The activity is only set through initActivity. Without it, a disconnect
                        // just re-applies the last state.
                        if (activity != null) {
                            activity.acceptCurrentCall();
                        }
                    }
                    if (action != null) {
                        // A null action keeps the previous mLastAction, so a disconnect re-applies
                        // the state already in effect.
                        mLastAction = action;
                    }
                    setAudioModeBasingOnLastAction();
                }
            });
        } catch (Exception e) {
            Log.w("AudioController submit action error: " + e);
        }
    }

    private void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_AUDIO_RINGING);
        intentFilter.addAction(ACTION_AUDIO_IN_CALL);
        intentFilter.addAction(ACTION_AUDIO_NORMAL);
        try {
            // If registration fails it is only logged, and no action broadcasts will reach this
            // controller.
            mContext.registerReceiver(receiver, intentFilter);
        } catch (Exception e) {
            Log.w("AudioController error registering broadcast receiver: " + e);
        }
    }

    private void unregisterBroadcastReceiver() {
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which is caught here so release still finishes.
            mContext.unregisterReceiver(receiver);
        } catch (Exception e) {
            Log.w("AudioController error unregistering broadcast receiver: " + e);
        }
    }

    /**
     * These helpers need only a Context, not a controller. Delivery is asynchronous, so the state
     * change happens later on the executor.
     */
    public static void broadcastAudioRinging(Context context) {
        Intent intent = new Intent(ACTION_AUDIO_RINGING);
        sendBroadcast(context, intent);
    }

    public static void broadcastAudioInCall(Context context) {
        Intent intent = new Intent(ACTION_AUDIO_IN_CALL);
        sendBroadcast(context, intent);
    }

    public static void broadcastAudioNormal(Context context) {
        Intent intent = new Intent(ACTION_AUDIO_NORMAL);
        sendBroadcast(context, intent);
    }

    private static void sendBroadcast(Context context, Intent intent) {
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Log.w(String.format("AudioController error sending broadcast:%s e:%s", intent.getAction(), e));
        }
    }

    /**
     * Registered without a handler, onReceive runs on the main thread. It only queues the action,
     * which keeps audio calls off that thread.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("AudioController action: " + action);
            scheduleActionHandle(action);
        }
    };

    private IBluetoothListener mBluetoothListener = new IBluetoothListener() {

        @Override
        public void onBluetoothConnected(boolean connected) {
            if (connected) {
                handleBluetoothConnected();
            } else {
                handleBluetoothDisconnected();
            }
        }
    };

    private void handleBluetoothConnected() {
        Log.i("AudioController handle bluetooth connected");
    }

    private void handleBluetoothDisconnected() {
        Log.w("AudioController handle bluetooth disconnected");
        // For example, with IN_CALL as the last action, this accepts the current call and runs
        // setAudioInCall again.
        scheduleActionHandle(null);
    }

    private void enableBluetoothIfAvailable() {
        Log.d("Bluetooth checking...");
        boolean supported = Bluetooth.isBluetoothSupported();
        boolean enabled = VippieApplication.getSettings().isBluetoothEnable();
        Log.d(String.format("Bluetooth supported:%b enabled:%b", supported, enabled));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on devices without Bluetooth. A connect is requested only
        // when an adapter exists and is switched on.
        if (adapter != null && adapter.isEnabled()) {
            mBluetooth.connect(true);
        }
    }

    public void disableBluetooth() {
        // A disconnect is requested only while Bluetooth reports a connection.
        if (mBluetooth.connected()) {
            mBluetooth.connect(false);
        }
    }
    private Context mContext;
    /**
     * Written and read only inside executor tasks, so every access happens on that single thread.
     */
    private String mLastAction;
    private CallActivity activity;

    /**
     * This is null until the first controller is constructed.
     */
    public static AudioController instance;

    public static AudioController getInstance() {
        return instance;
    }

    public void initActivity(CallActivity callActivity) {
        this.activity = callActivity;
    }

}
