/*
 * Measures microphone loudness on a work queue and, when monitoring is enabled, plays the
 * processed input back through an AudioTrack. init must run first: it stores the context, creates
 * a main-looper Handler and probes sample rates. start then queues a task that opens an
 * AudioRecord through initAudio and, on each pass, reads a block, converts its mean square to a dB
 * value and posts it with a clipping flag to the listener on the main thread, then sleeps 100 ms.
 * stop only sets isStopped; the loop sees it on its next pass, and stopAudioRecord releases the
 * track and recorder. The recorder, sample rate and buffer size are shared fields, also exposed
 * through getSharedAudioRecord and getSampleRate.
 */
package com.cynevan.musicbox.manager.device.cb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.cynevan.musicbox.manager.device.ThreadUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * RECORD_AUDIO is checked in initAudio before any AudioRecord is built, and the suppression covers
 * the recorder calls. getInstance returns one shared instance, but the public constructor can
 * still make others, each with its own work queue.
 */
@SuppressLint("MissingPermission")
public class MBAudioLevelManager {

    /**
     * Read on the main thread when each posted callback runs, so a listener swapped or cleared in
     * between receives, or drops, callbacks that were already queued.
     */
    private MBAudioLevelListener mMBAudioLevelListener = null;
    private Handler mHandler = null;
    private Context mContext = null;
    private AudioRecord mAudioRecord = null;
    /**
     * Replaced in init by the probed rate and again by initAudio with the rate it actually opened;
     * getSampleRate reports whichever of the two ran last.
     */
    private int sampleRateInHz = 48000; // Default sample rate
    /**
     * Byte count from getMinBufferSize; initAudio later stores twice the chosen minimum here, and
     * the worker sizes its sample arrays from this value.
     */
    private int bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
    /**
     * Highest first: initAudio opens the first rate that works, while init keeps the last positive
     * one, so a device supporting both 96000 and 8000 gets 8000 from init and 96000 from
     * initAudio.
     */
    private static final int[] SAMPLE_RATES = { 96000, 48000, 44100, 22050, 16000, 11025, 8000 };

    private static class SingletonHolder {
        /**
         * Created when SingletonHolder is first loaded, that is on the first getInstance call;
         * class initialization makes this happen once across threads.
         */
        public static MBAudioLevelManager instance = new MBAudioLevelManager();
    }

    public static MBAudioLevelManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Read once when a worker run starts, to decide whether an AudioTrack is built, and again
     * before each block's playback write.
     */
    private AtomicBoolean isMonitoring = new AtomicBoolean(false);
    private AudioTrack mAudioTrack = null;
    private short[] mProcessBuffer = null;
    private short[] mCleanBuffer = null;
    private int outputBufferSize;
    /**
     * Linear multiplier applied in processAudioDataForMonitoring; setMonitoringGain keeps it
     * within MIN_GAIN to MAX_GAIN.
     */
    private float mGain = 1.0f;
    private static final float MIN_GAIN = 0.1f;
    private static final float MAX_GAIN = 5.0f;
    /**
     * Previous input and output of the high-pass filter, carried from block to block so the filter
     * runs continuously; startMonitoring resets both to zero.
     */
    private float mPrevInput = 0.0f;
    private float mPrevOutput = 0.0f;

    /**
     * Every recording task from doStart is queued here, and a running task stays in its read loop
     * until isStopped becomes true.
     */
    private ExecutorService mWorkQueue = null;
    /**
     * True means no loop should run: it starts true, doStart clears it, and stop and every failure
     * path in the worker set it again.
     */
    private AtomicBoolean isStopped = new AtomicBoolean(true);
    private AtomicBoolean isInitialized = new AtomicBoolean(false);
    /**
     * Set only by pauseForBackground and cleared only by resumeFromBackground, which restarts
     * recording exactly when the flag was set.
     */
    private final AtomicBoolean pausedInBackground = new AtomicBoolean(false);

    public MBAudioLevelManager() {
        mWorkQueue = ThreadUtil.newSingleQueueTask();
    }

    /**
     * All three callbacks arrive through mHandler on the main looper of the context given to init,
     * never on the recording thread.
     */
    public interface MBAudioLevelListener {
        void onAudioLevelChanged(int value, boolean isClipping);
        void onAudioLevelStarted();
        void onAudioLevelStoped();
    }

    public void setMBAudioLevelListener(MBAudioLevelListener listener) {
        mMBAudioLevelListener = listener;
    }

    public void init(Context context) {
        // init may be called again; each call replaces the context and the handler used by later
        // starts and callbacks.
        mContext = context;
        mHandler = new Handler(context.getMainLooper());
        // Set before probing; the loop below only reads buffer sizes and opens no recorder, so
        // init completes even when no rate is supported and the defaults stay.
        isInitialized.set(true);

        // Keep the last supported sample rate from the list
        for (int rate : SAMPLE_RATES) {
            int minBufSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code for an unsupported rate, so only
            // positive results are recorded.
            if (minBufSize > 0) {
                sampleRateInHz = rate;
                bufferSize = minBufSize;
            }
        }
    }

    /**
     * Without init, mContext and mHandler are still null and the worker would fail in initAudio or
     * when posting, so start only logs.
     */
    public void start() {
        if (isInitialized.get()) {
            doStart();
        } else {
            Log.w("MBAudioLevelManager", "Attempting to start without initialization");
        }
    }

    public void stop() {
        // Only signals the loop and returns at once; the worker releases the recorder and posts
        // onAudioLevelStoped after its current read or sleep. A task queued but not yet run
        // returns without opening anything.
        isStopped.set(true);
    }

    /**
     * Stops the recording loop while the app is in background;
     * {@link #resumeFromBackground()} restarts it.
     */
    public void pauseForBackground() {
        // Nothing is running and nothing is held, so the flag stays clear and a later resume will
        // not start recording that the caller had stopped.
        if (isStopped.get() && mAudioRecord == null) {
            return;
        }
        // Set before stop so the later resume sees that recording was active when the app went to
        // background.
        pausedInBackground.set(true);
        stop();
    }

    public void resumeFromBackground() {
        // compareAndSet clears the flag atomically, so repeated resume calls start recording once.
        if (pausedInBackground.compareAndSet(true, false)) {
            start();
        }
    }

    public boolean isPausedInBackground() {
        return pausedInBackground.get();
    }

    private boolean initAudio() {
        // Without RECORD_AUDIO nothing is opened, and the worker aborts its start with isStopped
        // set back to true.
        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // Ensure previous instance is released
        if (mAudioRecord != null) {
            // stop is attempted only while recording, and a failure there is logged so that
            // release still runs.
            if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                try {
                    mAudioRecord.stop();
                } catch (IllegalStateException e) {
                    Log.e("MBAudioLevelManager", "Error stopping AudioRecord", e);
                }
            }
            mAudioRecord.release();
            mAudioRecord = null;
        }

        // Configurations to try, in order of preference
        int[] channelConfigs = new int[]{AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO};
        // Together with SAMPLE_RATES this gives 7 x 3 x 2 = 42 combinations, tried rate by rate,
        // then channel layout, then encoding, so a lower rate is tried only after every layout and
        // encoding at a higher one has failed.
        int[] audioFormats = new int[]{AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT};


        for (int sampleRate : SAMPLE_RATES) {
            for (int channelConfig : channelConfigs) {
                for (int audioFormat : audioFormats) {
                    int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

                    // A non-positive result marks a combination the device rejects; it is skipped
                    // without building a recorder.
                    if (minBufferSize > 0) {
                        // Try to create AudioRecord with these parameters
                        int audioBufferSize = minBufferSize * 2;
                        try {
                            // Double the minimum gives headroom between reads: a minimum of 3840
                            // bytes gives the recorder 7680, which also becomes bufferSize.
                            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, audioBufferSize);
                            // The constructor can return an object whose native setup failed
                            // instead of throwing, so its state is checked and a failed one
                            // released before the next try.
                            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                                Log.d("MBAudioLevelManager", "AudioRecord initialized successfully with: sampleRate=" + sampleRate + ", channelConfig=" + channelConfig + ", audioFormat=" + audioFormat + ", bufferSize=" + minBufferSize);
                                // The first working combination wins, and its rate and buffer size
                                // become the shared fields read by the worker and getSampleRate.
                                mAudioRecord = audioRecord;
                                sampleRateInHz = sampleRate;
                                bufferSize = audioBufferSize;
                                return true;
                            } else {
                                audioRecord.release();
                            }
                        } catch (Exception e) {
                            Log.w("MBAudioLevelManager", "Failed to initialize AudioRecord with sampleRate=" + sampleRate + ", channelConfig=" + channelConfig + ", audioFormat=" + audioFormat, e);
                        }
                    }
                }
            }
        }
        Log.e("MBAudioLevelManager", "Failed to initialize AudioRecord with any configuration");
        return false;
    }

    private void doStart() {
        // A loop is believed to be running; isAudioRecordRunning decides whether that holds or
        // whether the recorder has silently stopped.
        if (!isStopped.get() && mAudioRecord != null) {
            // Check if AudioRecord is actually running
            if (isAudioRecordRunning()) {
                Log.d("MBAudioLevelManager", "AudioRecord is already running");
                return; // Already running
            } else {
                // AudioRecord exists but not recording - clean up state
                Log.w("MBAudioLevelManager", "AudioRecord marked running but not recording, resetting zombie state");
                // The stale recorder is released and cleared so the queued task below opens a
                // fresh one through initAudio.
                isStopped.set(true);
                try {
                    mAudioRecord.release();
                } catch (Exception e) {
                    Log.w("MBAudioLevelManager", "Error releasing zombie AudioRecord", e);
                }
                mAudioRecord = null;
            }
        }

        // Cleared before queuing, otherwise the task's first check would see true and return
        // without recording.
        isStopped.set(false);

        mWorkQueue.execute(new Runnable() {
            @Override
            public void run() {
                // The recorder is opened on the worker queue, after any earlier loop has released
                // its own; a stop requested before this task runs cancels it.
                if (isStopped.get()) {
                    return;
                }
                if (!initAudio()) {
                    Log.e("MBAudioLevelManager", "Failed to initialize AudioRecord. Aborting start.");
                    isStopped.set(true);
                    return; // Initialization failed
                }

                // Double check initialization state inside the thread
                if (mAudioRecord == null || mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    Log.e("MBAudioLevelManager", "AudioRecord is not initialized. Exiting recording thread.");
                    isStopped.set(true); // Mark as stopped if initialization failed here
                    if (mAudioRecord != null) {
                        try {
                            mAudioRecord.release();
                        } catch (Exception e) {
                            Log.w("MBAudioLevelManager", "Error releasing uninitialized AudioRecord", e);
                        }
                        mAudioRecord = null;
                    }
                    return; // Exit thread
                }

                try {
                    // A failure here leaves nothing running: the recorder is released, isStopped
                    // is set, and neither a started nor a stopped callback is posted.
                    mAudioRecord.startRecording(); // This can throw IllegalStateException or SecurityException
                    Log.d("MBAudioLevelManager", "AudioRecord started recording with sample rate: " + sampleRateInHz);
                } catch (IllegalStateException | SecurityException e) {
                    Log.e("MBAudioLevelManager", "Failed to start recording with sample rate: " + sampleRateInHz, e);
                    isStopped.set(true); // Mark as stopped
                    if (mAudioRecord != null) {
                        try {
                            mAudioRecord.release(); // Release on failure
                        } catch (Exception ex) {
                            Log.w("MBAudioLevelManager", "Error releasing AudioRecord after start failure", ex);
                        }
                        mAudioRecord = null;
                    }
                    return; // Exit thread if start fails
                }


                short[] monitorBuffer = null;
                // Sized once per run; reads request bufferSize shorts, capped at the array length.
                final short[] buffer = new short[bufferSize];
                // Monitoring is decided once per run: enabling it later has no audible effect
                // until recording is started again, because the track and monitorBuffer are only
                // made here.
                if (isMonitoring.get()) { // Only initialize AudioTrack if monitoring is enabled
                    try {
                        outputBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                        if (outputBufferSize > 0) {
                            // Mono 16-bit playback at the rate the recorder opened, with four
                            // times the track's minimum buffer; a minimum of 3840 bytes gives
                            // 15360.
                            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, outputBufferSize * 4, AudioTrack.MODE_STREAM);
                            if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                                mAudioTrack.setVolume(0.7f);
                                mAudioTrack.play();
                                
                                // Initialize buffers only once when needed
                                monitorBuffer = new short[bufferSize];
                                mProcessBuffer = new short[bufferSize];
                                mCleanBuffer = new short[bufferSize];
                                
                                Log.d("MBAudioLevelManager", "AudioTrack initialized for monitoring");
                            } else {
                                Log.e("MBAudioLevelManager", "Failed to initialize AudioTrack");
                                // On any track failure monitorBuffer stays null, which disables
                                // the playback step in the loop while level reporting continues.
                                mAudioTrack = null;
                            }
                        }
                    } catch (Exception e) {
                        Log.e("MBAudioLevelManager", "Error initializing AudioTrack", e);
                        mAudioTrack = null;
                    }
                }

                // Posted only after startRecording succeeded, so listeners never get
                // onAudioLevelStarted for a run that failed to open the microphone.
                notifyAudioLevelStarted();

                // Every error branch below also sleeps 100 ms before retrying, so a persistent
                // failure does not spin the thread.
                while (!isStopped.get()) {
                    // Check if AudioRecord is still available before reading
                    if (mAudioRecord == null) {
                        Log.w("MBAudioLevelManager", "AudioRecord is null, exiting recording loop");
                        // reinitializeAudioRecord leaves the field null when it cannot reopen the
                        // microphone, which ends the loop here.
                        break;
                    }
                    
                    // Check if recording is still active
                    if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        // When the recorder has left recording state, one restart is tried; if
                        // that throws, the recorder is rebuilt from scratch, and the next pass
                        // re-checks whatever resulted.
                        try {
                            mAudioRecord.startRecording();
                            Log.d("MBAudioLevelManager", "Restarted AudioRecord recording");
                        } catch (IllegalStateException | SecurityException e) {
                            Log.e("MBAudioLevelManager", "Failed to restart AudioRecord recording", e);
                            // Try to reinitialize
                            reinitializeAudioRecord();
                        }
                        ThreadUtil.sleep(100L);
                        continue;
                    }
                    
                    // bufferSize can grow when reinitializeAudioRecord opens a different
                    // configuration, while buffer keeps its size for the run, so the length is
                    // capped at buffer.length; result is the number of shorts read.
                    int result = mAudioRecord.read(buffer, 0, Math.min(bufferSize, buffer.length));
                    // ERROR_INVALID_OPERATION rebuilds the recorder, whereas ERROR_BAD_VALUE below
                    // only waits and retries with the same one.
                    if (result == AudioRecord.ERROR_INVALID_OPERATION) { // -3
                        Log.e("MBAudioLevelManager", "Error -38 during AudioRecord native read (ERROR_INVALID_OPERATION) with sample rate: " + sampleRateInHz);
                        // Try to reinitialize the AudioRecord
                        reinitializeAudioRecord();
                        ThreadUtil.sleep(100L);
                        continue;
                    } else if (result == AudioRecord.ERROR_BAD_VALUE) {
                        Log.e("MBAudioLevelManager", "Error during AudioRecord read (ERROR_BAD_VALUE) with sample rate: " + sampleRateInHz);
                        ThreadUtil.sleep(100L);
                        continue;
                    } else if (result <= 0) { // Includes ERROR_DEAD_OBJECT
                        // Zero samples and any other negative code only wait and retry; the
                        // recorder is kept as it is.
                        Log.w("MBAudioLevelManager", "No audio data read, result: " + result + " with sample rate: " + sampleRateInHz);
                        ThreadUtil.sleep(100L);
                        continue;
                    }

                    // --- Calculate volume and check for clipping ---
                    boolean isClipping = false;
                    long totalSquaredSum = 0; // Use long to avoid mean value overflow
                    int validSampleCount = result;
                    boolean hasValidData = false;

                    // A long is needed because two samples at -32768 already square to
                    // 2,147,483,648, one past the int range.
                    for (int i = 0; i < validSampleCount; i++) {
                        if (buffer[i] != 0) { // Simple check for potential valid data
                            hasValidData = true;
                        }
                        long sample = buffer[i];
                        totalSquaredSum += sample * sample;
                        // Check for clipping
                        if (buffer[i] >= Short.MAX_VALUE || buffer[i] <= Short.MIN_VALUE) {
                            // A sample counts as clipped only at the exact 16-bit limits, 32767 or
                            // -32768; 32766 does not set the flag.
                            isClipping = true;
                        }
                    }

                    // A block of all zeros produces no level callback at all, rather than a zero
                    // level.
                    if (!hasValidData) { // Skip processing if buffer seems empty
                        Log.w("MBAudioLevelManager", "No valid audio data detected");
                        ThreadUtil.sleep(100L);
                        continue;
                    }

                    // meanValue is the mean of the squares, not its root, so 20*log10 gives twice
                    // the usual dB figure: samples all at 100 give 10000 and a value of 80, while
                    // full-scale samples give about 180.
                    float meanValue = (float) totalSquaredSum / validSampleCount;
                    if (meanValue > 0) {
                        double volumeDB = 20 * Math.log10(meanValue);
                        int value = (int) volumeDB;
                        // A mean square below 1 yields a negative value that is not reported: one
                        // sample of 1 in a 960-sample block gives about -59.
                        if (value >= 0) {
                         notifyAudioLevelChanged(value, isClipping);
                        }
                    } else {
                        Log.w("MBAudioLevelManager", "Invalid mean value for volume calculation: " + meanValue);
                    }

                    // The block is copied so the in-place processing never alters buffer; result
                    // never exceeds monitorBuffer's length because both arrays were sized from the
                    // same bufferSize at the start of the run.
                    if (isMonitoring.get() && mAudioTrack != null && monitorBuffer != null && result > 0) {
                        // Reuse the buffer instead of creating new ones
                        System.arraycopy(buffer, 0, monitorBuffer, 0, result);

                        // Process the audio data
                        processAudioDataForMonitoring(monitorBuffer, result);

                        try {
                            int writeResult = mAudioTrack.write(monitorBuffer, 0, result);
                            if (writeResult < 0) {
                                Log.w("MBAudioLevelManager", "AudioTrack write error: " + writeResult);
                            }
                        } catch (Exception e) {
                            Log.w("MBAudioLevelManager", "Error writing to AudioTrack", e);
                        }
                    }

                    // Levels are therefore posted at most about ten times a second, one block per
                    // pass.
                    ThreadUtil.sleep(100L); 
                } 

                // Reached on stop or when the recorder became null; it releases the track first,
                // then the recorder.
                stopAudioRecord();
            }
        });
    }

    /**
     * Transforms the first length samples in place in four passes: gain, a high-pass blend, soft
     * limiting above 85% of full scale, then a gate on very quiet samples. An exception is logged
     * and leaves the buffer as far as processing got.
     */
    private void processAudioDataForMonitoring(short[] buffer, int length) {
        try {
            // Apply gain control
            if (mGain != 1.0f) {
                for (int i = 0; i < length; i++) {
                    // Products are clamped before the cast so loud samples saturate rather than
                    // wrap: 20000 at gain 2.0 becomes 32767, not a negative value.
                    buffer[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, buffer[i] * mGain));
                }
            }
            
            // Apply simple noise reduction using a high-pass filter,
            // mixed 15% into the original signal
            float alpha = 0.95f; // High-pass filter coefficient
            for (int i = 0; i < length; i++) {
                float input = buffer[i];
                // One-pole high-pass y = 0.95 * (y_prev + x - x_prev), with state kept across
                // blocks; a steady input of 1000 from rest gives 950, then 902.5, decaying toward
                // zero.
                float output = alpha * (mPrevOutput + input - mPrevInput);
                mPrevInput = input;
                mPrevOutput = output;
                // For that first sample the blend is 1000 * 0.85 + 950 * 0.15 = 992.5, stored as
                // 992.
                buffer[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, input * 0.85f + output * 0.15f));
            }
            
            // Apply simple anti-clipping (soft limiting)
            float threshold = Short.MAX_VALUE * 0.85f; // 85% of max value
            for (int i = 0; i < length; i++) {
                float sample = buffer[i];
                if (Math.abs(sample) > threshold) {
                    float sign = sample >= 0 ? 1 : -1;
                    float abs = Math.abs(sample);
                    // Above the threshold of 27851.95 the excess is divided by four: 32767 becomes
                    // 27851.95 + 4915.05 / 4 = 29080.7, stored as 29080, and negative samples
                    // mirror this.
                    float compressed = threshold + (abs - threshold) / 4.0f; // Simple compression
                    buffer[i] = (short) (sign * compressed);
                }
            }
            
            // Apply simple noise gate
            float gateThreshold = 50;
            for (int i = 0; i < length; i++) {
                // Magnitudes below 50 are scaled to 30%, so 40 becomes 12 and -49 becomes -14,
                // while 50 passes unchanged.
                if (Math.abs(buffer[i]) < gateThreshold) {
                    buffer[i] = (short) (buffer[i] * 0.3f); // Reduce quiet sounds
                }
            }
            
        } catch (Exception e) {
            Log.w("MBAudioLevelManager", "Error processing audio data for monitoring", e);
        }
    }

    /**
     * Only sets the flag and clears the filter state; the AudioTrack is built by the next worker
     * run, so monitoring a session that is already recording begins after a stop and start.
     */
    public void startMonitoring() {
        if (isMonitoring.get()) {
            Log.w("MBAudioLevelManager", "Monitoring already started");
            return;
        }
        isMonitoring.set(true);
        mPrevInput = 0;
        mPrevOutput = 0;
        Log.d("MBAudioLevelManager", "Monitoring started");
    }

    /**
     * Called from callers' threads and from the worker through stopAudioRecord; clearing the flag
     * first makes the loop skip its playback step on later passes.
     */
    public void stopMonitoring() {
        if (!isMonitoring.get()) {
            return;
        }
        isMonitoring.set(false);
        if (mAudioTrack != null) {
            try {
                // stop applies only to a playing track, and flush discards audio still queued for
                // playback; release runs whatever the state.
                if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        mAudioTrack.stop();
                    }
                    mAudioTrack.flush();
                }
                mAudioTrack.release();
            } catch (Exception e) {
                Log.w("MBAudioLevelManager", "Error releasing AudioTrack", e);
            }
            mAudioTrack = null;
        }
        
        // Clear the processing buffers
        mProcessBuffer = null;
        mCleanBuffer = null;
        
        Log.d("MBAudioLevelManager", "Monitoring stopped");
    }

    public void setMonitoringGain(float gain) {
        // Clamped rather than rejected: 10 becomes 5.0, and 0 or a negative gain becomes 0.1.
        mGain = Math.max(MIN_GAIN, Math.min(MAX_GAIN, gain));
        Log.d("MBAudioLevelManager", "Monitoring gain set to: " + mGain);
    }

    public boolean isMonitoring() {
        return isMonitoring.get();
    }

    /**
     * Reinitializes the AudioRecord after an error
     */
    private void reinitializeAudioRecord() {
        // Releases the current recorder, then runs initAudio, which may settle on a different rate
        // or buffer size, and starts the result; on any failure the field is left null, so the
        // loop exits on its next pass.
        Log.d("MBAudioLevelManager", "Attempting to reinitialize AudioRecord");
        
        // Stop current recording if running
        try {
            if (mAudioRecord != null) {
                if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    mAudioRecord.stop();
                }
                mAudioRecord.release();
                mAudioRecord = null;
            }
        } catch (Exception e) {
            Log.e("MBAudioLevelManager", "Error releasing AudioRecord", e);
            // The field is cleared even when stop or release threw, so initAudio does not try to
            // release it again.
            mAudioRecord = null;
        }
        
        // Try to reinitialize
        if (initAudio()) {
            try {
                mAudioRecord.startRecording();
                Log.d("MBAudioLevelManager", "AudioRecord reinitialized successfully");
            } catch (Exception e) {
                Log.e("MBAudioLevelManager", "Failed to restart AudioRecord after reinitialization", e);
                if (mAudioRecord != null) {
                    mAudioRecord.release();
                    mAudioRecord = null;
                }
            }
        } else {
            Log.e("MBAudioLevelManager", "Failed to reinitialize AudioRecord");
            mAudioRecord = null;
        }
    }

    private void stopAudioRecord() {
        // Stop monitoring first to clean up AudioTrack
        stopMonitoring();
        
        // onAudioLevelStoped is posted only when a recorder was held, so a run that ended because
        // the recorder became null posts no stopped callback.
        if (mAudioRecord != null) {
            try {
                // Check if AudioRecord is in a valid state before trying to stop it
                if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED && mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    // stop is skipped unless the recorder is initialized and recording, while
                    // release in the finally block runs either way.
                    mAudioRecord.stop();
                }
            } catch (IllegalStateException e) {
                // Log the error but continue with release
                Log.w("MBAudioLevelManager", "Failed to stop AudioRecord", e);
            } finally {
                // Always try to release, even if stop failed
                mAudioRecord.release();
                mAudioRecord = null;
            }
            Log.d("MBAudioLevelManager", "AudioRecord stopped and released.");
            notifyAudioLevelStoped();
        }
    }

    public int getSampleRate() {
        return sampleRateInHz;
    }

    /**
     * Returns the shared AudioRecord instance for other managers to reuse.
     * Returns null if not initialized.
     */
    public AudioRecord getSharedAudioRecord() {
        // The worker replaces this object on reinitialization and nulls it on stop, so a caller's
        // reference can end up pointing to a released recorder.
        return mAudioRecord;
    }

    /**
     * Checks if the shared AudioRecord is currently active and recording.
     */
    public boolean isAudioRecordRunning() {
        // doStart relies on this to tell a live loop from one whose recorder has stopped
        // recording.
        return mAudioRecord != null &&
               mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED &&
               mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    /**
     * Checks if the manager has been initialized.
     */
    public boolean isInitialized() {
        return isInitialized.get();
    }

    private void notifyAudioLevelStarted() {
        // Requires init to have set mHandler; the listener field is read when the runnable runs on
        // the main thread, not when it is posted.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mMBAudioLevelListener != null) {
                    mMBAudioLevelListener.onAudioLevelStarted();
                }
            }
        });
    }

    private void notifyAudioLevelStoped() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mMBAudioLevelListener != null) {
                    mMBAudioLevelListener.onAudioLevelStoped();
                }
            }
        });
    }

    private void notifyAudioLevelChanged(final int value, final boolean isClipping) {

        // The value and clipping flag are captured as finals, so each posted runnable delivers the
        // block it was computed for even when later blocks follow quickly.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mMBAudioLevelListener != null) {
                    mMBAudioLevelListener.onAudioLevelChanged(value, isClipping);
                }
            }
        });
    }
}
