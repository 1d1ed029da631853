/*
 * Keeps one app-wide monitor that plays microphone input back live, with gain and light filtering.
 * init picks a sample rate: it reuses MBAudioLevelManager's rate when that manager is ready,
 * otherwise it probes SAMPLE_RATES. startMonitoring then starts the level manager's shared
 * recorder if needed and passes monitoring and gain to it. MonitorTask holds a read, process,
 * write loop between an AudioRecord and an AudioTrack. That loop shares the atomic flags and
 * filter state with the outer methods. init must run before startMonitoring, and startMonitoring
 * also fails unless MBAudioLevelManager has been initialized.
 */
package com.cynevan.musicbox.manager.device.cb;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

import com.cynevan.musicbox.manager.device.ThreadUtil;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 音频监听管理器
 * 支持音量调节和降噪处理
 */
public class MBAudioMonitorManager {

    private static final String TAG = "MBAudioMonitorManager";
    /**
     * Ordered highest first; init keeps the first rate for which both the record and playback
     * minimum buffer sizes are positive, since getMinBufferSize returns a negative error code for
     * an unsupported configuration.
     */
    private static final int[] SAMPLE_RATES = {48000, 44100, 32000, 22050, 16000, 11025, 8000};
    private static final float MIN_GAIN = 0.1f;
    private static final float MAX_GAIN = 5.0f;
    
    private Context mContext;
    private Handler mHandler;
    private ExecutorService mWorkQueue;
    
    /**
     * May hold the level manager's shared recorder; releaseResources and MonitorTask's finally
     * block compare it by reference to decide whether to stop or release it.
     */
    private AudioRecord mAudioRecord;
    private AudioTrack mAudioTrack;
    /**
     * Stays 44100, with both buffer sizes left at 0, if no probed rate passes in init.
     */
    private int sampleRateInHz = 44100;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Size in bytes from getMinBufferSize; MonitorTask turns it into a read length of a quarter of
     * this, counted in shorts, with at least 1024.
     */
    private int inputBufferSize;
    private int outputBufferSize;
    
    /**
     * Set by startMonitoring and cleared by stopMonitoring; MonitorTask's loop polls it to know
     * when to exit.
     */
    private AtomicBoolean isMonitoring = new AtomicBoolean(false);
    private AtomicBoolean isInitialized = new AtomicBoolean(false);
    /**
     * Only releaseResources sets this, and nothing shown clears it, so after a release the monitor
     * loop ends at its next check.
     */
    private AtomicBoolean isReleased = new AtomicBoolean(false);
   
    /**
     * Set by MonitorTask on any failure that ends it, and cleared only by reset.
     */
    private AtomicBoolean hasError = new AtomicBoolean(false);
    
  
    /**
     * Multiplier applied to each sample in processAudioData; the gain pass is skipped when this is
     * exactly 1.0.
     */
    private float mGain = 1.0f;
    
    
    /**
     * High-pass filter memory: the previous input and output sample, carried across calls so the
     * filter runs on without a break from one buffer to the next.
     */
    private float mPrevInput = 0;
    private float mPrevOutput = 0;
    private short[] mProcessBuffer;
    private short[] mCleanBuffer;

    /**
     * Assigned in init; stays null until then, which setGain and stopMonitoring check for.
     */
    private MBAudioLevelManager mAudioLevelManager;


    private MBAudioMonitorManager() {
        mWorkQueue = ThreadUtil.newSingleQueueTask();
    }
    
    /**
     * Holder idiom: the JVM creates INSTANCE on the first getInstance call, and class
     * initialization is thread-safe.
     */
    private static class SingletonHolder {
        private static final MBAudioMonitorManager INSTANCE = new MBAudioMonitorManager();
    }
    
    public static MBAudioMonitorManager getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    /**
     * 初始化音频监听管理器
     */
    public void init(Context context) {
        // Repeat calls return here, so the first context and the chosen sample rate stay.
        if (isInitialized.get()) {
            return;
        }
        
        // Keeps the application context, so a passed Activity is not held by the singleton.
        mContext = context.getApplicationContext();
        mHandler = new Handler(context.getMainLooper());

        // 尝试使用 MBAudioLevelManager 的采样率，如果未初始化则自行查找可用采样率
        mAudioLevelManager = MBAudioLevelManager.getInstance();
        // When the level manager is ready, its rate is reused so playback runs at the rate of the
        // shared recorder; otherwise the rates are probed locally.
        if (!mAudioLevelManager.isInitialized()) {
            // 找到合适的采样率用于监听
            for (int rate : SAMPLE_RATES) {
                int inputBufSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
                int outputBufSize = AudioTrack.getMinBufferSize(
                        rate,
                        AudioFormat.CHANNEL_OUT_MONO,
                        audioFormat
                );

                // Both sizes must be positive; e.g. if 48000 gives an error for input, the loop
                // moves on to 44100 and tries it the same way.
                if (inputBufSize > 0 && outputBufSize > 0) {
                    sampleRateInHz = rate;
                    inputBufferSize = inputBufSize;
                    outputBufferSize = outputBufSize;
                    break;
                }
            }
        } else {
            sampleRateInHz = mAudioLevelManager.getSampleRate();
            inputBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
            outputBufferSize = AudioTrack.getMinBufferSize(
                    sampleRateInHz,
                    AudioFormat.CHANNEL_OUT_MONO,
                    audioFormat
            );
        }
        
        isInitialized.set(true);
        Log.d(TAG, "MBAudioMonitorManager initialized with sampleRate: " + sampleRateInHz);
    }
    
    
    /**
     * 开始音频监听
     * 使用 MBAudioLevelManager 管理的 AudioRecord
     * @return true 如果监听启动成功，false 否则
     */
    public boolean startMonitoring() {
        // Required order: init, then startMonitoring.
        if (!isInitialized.get()) {
            Log.e(TAG, "Manager not initialized. Call init() first.");
            return false;
        }
        
        // A second start changes nothing and still reports success.
        if (isMonitoring.get()) {
            Log.w(TAG, "Already monitoring");
            return true;
        }
        
        // 检查必须初始化 MBAudioLevelManager
        if (mAudioLevelManager == null || !mAudioLevelManager.isInitialized()) {
            // This can fail even after init succeeded, because init's probing branch does not
            // initialize the level manager.
            Log.e(TAG, "MBAudioLevelManager not initialized");
            return false;
        }
        
        // 启动 MBAudioLevelManager
        if (!mAudioLevelManager.isAudioRecordRunning()) {
            // Starts the shared recorder, then blocks the calling thread for 200 ms so recording
            // is under way before monitoring is switched on.
            mAudioLevelManager.start();
            // 等待录音开始
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which sleep clears, and goes on starting monitoring
                // anyway.
                Thread.currentThread().interrupt();
            }
        }
        
        // 启动监听
        mAudioLevelManager.startMonitoring();
        // The flag is set only after the level manager has taken over monitoring; playback itself
        // is routed there.
        isMonitoring.set(true);
        Log.d(TAG, "Audio monitoring started (using shared AudioRecord)");
        return true;
    }
    
    /**
     * 停止音频监听
     */
    public void stopMonitoring() {
        // Makes stop a no-op when nothing is running, so it can be called repeatedly.
        if (!isMonitoring.get()) {
            return;
        }
        
        // Cleared before the level manager is told to stop, so a running MonitorTask loop sees
        // false on its next check and exits.
        isMonitoring.set(false);
        
        // 停止 MBAudioLevelManager 的监听
        if (mAudioLevelManager != null) {
            mAudioLevelManager.stopMonitoring();
        }
        
        Log.d(TAG, "Audio monitoring stopped");
    }
    
    /**
     * 重置监听状态
     */
    private void reset() {
        Log.d(TAG, "Resetting audio monitor");
        // 停止监听
        stopMonitoring();
        
        // 清除错误标志
        hasError.set(false);
        
        // 等待线程完全停止
        try {
            // Gives a monitor loop about 100 ms to notice the cleared flag and finish its finally
            // block.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * 清除音频缓冲区
     */
    private void clearAudioBuffers() {
        try {
            // 清空处理缓冲区
            if (mProcessBuffer != null) {
                Arrays.fill(mProcessBuffer, (short) 0);
            }
            if (mCleanBuffer != null) {
                Arrays.fill(mCleanBuffer, (short) 0);
            }
            
            // 重置音频处理参数
            mPrevInput = 0;
            // Zeroing the filter memory keeps the first sample after a clear from being filtered
            // against stale history.
            mPrevOutput = 0;
            
            // 清空AudioTrack缓冲区
            if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                int playState = mAudioTrack.getPlayState();
                // AudioTrack.flush only discards queued data while the track is paused or stopped,
                // so a playing track is paused, flushed and resumed.
                if (playState == AudioTrack.PLAYSTATE_PLAYING) {
                    // 暂停并清空缓冲区
                    mAudioTrack.pause();
                    mAudioTrack.flush();
                    // 重新开始播放
                    mAudioTrack.play();
                } else {
                    mAudioTrack.flush();
                }
            }
            
            Log.d(TAG, "Audio buffers cleared");
        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so callers continue.
            Log.e(TAG, "Error clearing audio buffers", e);
        }
    }
    
    
    /**
     * 释放音频资源（内部方法）
     */
    private void releaseResources() {
        // Set first so that a running monitor loop fails its condition and stops touching the
        // objects released below.
        isReleased.set(true);
        
        try {
            // 共享的 AudioRecord 不释放，自己的实例需要释放
            if (mAudioRecord != null) {
                // 检查是否是共享的 AudioRecord
                AudioRecord sharedRecord = mAudioLevelManager != null 
                        ? mAudioLevelManager.getSharedAudioRecord() : null;
                // A reference match means the level manager owns this recorder; only the field is
                // cleared and the recorder keeps running.
                if (sharedRecord == mAudioRecord) {
                    // 是共享的，不需要释放
                    Log.d(TAG, "AudioRecord is shared, not releasing");
                } else {
                    // 是自己的实例，需要释放
                    if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                        try {
                            // Stops only a recorder that is recording; release still follows
                            // whatever state it is in.
                            if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                                mAudioRecord.stop();
                            }
                        } catch (IllegalStateException e) {
                            Log.w(TAG, "Error stopping AudioRecord", e);
                        }
                    }
                    mAudioRecord.release();
                    Log.d(TAG, "AudioRecord released (own instance)");
                }
                mAudioRecord = null;
            }
            
            if (mAudioTrack != null) {
                if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    try {
                        // 停止前先清空缓冲区
                        mAudioTrack.flush();
                        
                        if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                            mAudioTrack.stop();
                        }
                    } catch (IllegalStateException e) {
                        Log.w(TAG, "Error stopping AudioTrack", e);
                    }
                }
                // Release runs for any non-null track, even one that never reached
                // STATE_INITIALIZED.
                mAudioTrack.release();
                mAudioTrack = null;
            }
            
            // 清空缓冲区，帮助GC回收
            mProcessBuffer = null;
            mCleanBuffer = null;
        } catch (Exception e) {
            Log.e(TAG, "Error releasing resources", e);
        }
    }
    
    /**
     * 监听任务
     */
    private class MonitorTask implements Runnable {
        /**
         * Validates both objects, starts them, then loops read, process, write until monitoring
         * stops, a release happens, the thread is interrupted, or errors pile up; the finally
         * block stops what it started.
         */
        @Override
        public void run() {
            try {
                // 检查AudioRecord是否有效
                if (mAudioRecord == null || mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    Log.e(TAG, "AudioRecord not properly initialized");
                    hasError.set(true);
                    return;
                }
                
                // 检查AudioTrack是否有效
                if (mAudioTrack == null || mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                    Log.e(TAG, "AudioTrack not properly initialized");
                    hasError.set(true);
                    return;
                }
                
                // 启动AudioRecord（如果还没有启动）
                // 注意：如果使用共享的 AudioRecord，可能已经在其他地方启动
                if (!mAudioLevelManager.isAudioRecordRunning()) {
                    // Starts recording here only when the level manager reports that its recorder
                    // is not already running.
                    try {
                        mAudioRecord.startRecording();
                        Log.d(TAG, "AudioRecord started recording in monitor task");
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "Failed to start AudioRecord recording", e);
                        hasError.set(true);
                        return;
                    }
                } else {
                    Log.d(TAG, "Using shared AudioRecord, already recording");
                }
                
                // 启动AudioTrack播放
                try {
                    mAudioTrack.play();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Failed to start AudioTrack playing", e);
                    hasError.set(true);
                    return;
                }
                
                // 计算合适的缓冲区大小
                int minBufferSize = Math.max(inputBufferSize / 4, 1024);
                // Length in shorts: e.g. an input minimum of 3840 bytes gives 3840 / 4 = 960,
                // which is raised to 1024.
                short[] audioData = new short[minBufferSize];
                
                // 监听循环
                int invalidOperationCount = 0;
                // Each pass re-reads the flags, so stopMonitoring or releaseResources ends the
                // loop after the current read and write.
                while (isMonitoring.get() && !isReleased.get() && !Thread.currentThread().isInterrupted()) {
                    // 检查是否有错误
                    if (invalidOperationCount > 10) {
                        // The counter resets on every successful read, so this fires after more
                        // than 10 failures with no good read in between.
                        Log.e(TAG, "Too many errors occurred, stopping monitoring");
                        hasError.set(true);
                        break;
                    }
                    
                    // 检查AudioRecord状态
                    if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        // 检查是否还在监听中
                        if (!isMonitoring.get() || isReleased.get()) {
                            // Flags are checked again before restarting, so a stop issued
                            // meanwhile exits rather than restarting the recorder.
                            break;
                        }
                        
                        Log.w(TAG, "AudioRecord is not in recording state, trying to restart");
                        try {
                            // A failed restart counts an error, waits 50 ms and skips this pass's
                            // read.
                            mAudioRecord.startRecording();
                        } catch (IllegalStateException e) {
                            Log.e(TAG, "Failed to restart AudioRecord", e);
                            invalidOperationCount++;
                            ThreadUtil.sleep(50);
                            continue;
                        }
                    }
                    
                    // 检查AudioTrack状态
                    if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                        // 检查是否还在监听中
                        if (!isMonitoring.get() || isReleased.get()) {
                            break;
                        }
                        
                        Log.w(TAG, "AudioTrack is not in playing state, trying to restart");
                        try {
                            mAudioTrack.play();
                        } catch (IllegalStateException e) {
                            Log.e(TAG, "Failed to restart AudioTrack", e);
                            invalidOperationCount++;
                            ThreadUtil.sleep(50);
                            continue;
                        }
                    }
                
                    // Reads up to minBufferSize shorts; the return value is the number of shorts
                    // read, or a negative error code.
                    int readResult = mAudioRecord.read(audioData, 0, minBufferSize);
                    // Only the readResult samples actually read are processed and written, not the
                    // whole array.
                    if (readResult > 0) {
                        // 重置错误计数
                        invalidOperationCount = 0;
                        
                        // 应用音频处理
                        processAudioData(audioData, readResult);
                        
                        // 写入播放缓冲区
                        int writeResult = mAudioTrack.write(audioData, 0, readResult);
                        // A negative write result is an error code and counts toward the limit.
                        if (writeResult < 0) {
                            Log.w(TAG, "AudioTrack write error: " + writeResult);
                            invalidOperationCount++;
                        }
                    } else {
                        // 处理读取错误
                        if (readResult == AudioRecord.ERROR_INVALID_OPERATION) {
                            // Invalid-operation and bad-value errors count, then wait 50 ms to
                            // avoid a tight failure loop.
                            Log.w(TAG, "AudioRecord read error: INVALID_OPERATION (-38)");
                            invalidOperationCount++;
                            
                            // 检查是否还在监听中
                            if (!isMonitoring.get() || isReleased.get()) {
                                break;
                            }
                            
                            // 等待一段时间，避免短时间内多次失败
                            ThreadUtil.sleep(50);
                        } else if (readResult == AudioRecord.ERROR_BAD_VALUE) {
                            Log.w(TAG, "AudioRecord read error: BAD_VALUE (-2)");
                            invalidOperationCount++;
                            if (!isMonitoring.get() || isReleased.get()) {
                                break;
                            }
                            ThreadUtil.sleep(50);
                        } else if (readResult == AudioRecord.ERROR_DEAD_OBJECT) {
                            // A dead recorder cannot recover in place, so the loop ends at once
                            // without retrying.
                            Log.w(TAG, "AudioRecord read error: DEAD_OBJECT (-6)");
                            hasError.set(true);
                            break;
                        } else if (readResult < 0) {
                            // A read of 0 matches no branch here, so the loop goes around again at
                            // once without counting or sleeping.
                            Log.w(TAG, "AudioRecord read error: " + readResult);
                            invalidOperationCount++;
                            if (!isMonitoring.get() || isReleased.get()) {
                                break;
                            }
                            ThreadUtil.sleep(50);
                        }
                    }
                }
            } catch (Exception e) {
                // Any unexpected exception ends the task and sets hasError.
                Log.e(TAG, "Error in monitor task", e);
                hasError.set(true);
            } finally {
                // 确保在循环结束后停止AudioTrack
                try {
                    // The shared recorder is left running for its owner; only a recorder of this
                    // class's own is stopped.
                    AudioRecord sharedRecord = mAudioLevelManager != null 
                            ? mAudioLevelManager.getSharedAudioRecord() : null;
                    boolean isSharedRecord = (sharedRecord == mAudioRecord);
                    
                    if (mAudioRecord != null && mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                        // 如果不是共享的 AudioRecord，才停止它
                        if (!isSharedRecord) {
                            if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                                mAudioRecord.stop();
                            }
                        }
                    }
                    if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                        // 停止后清空缓冲区，避免残留数据
                        if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                            mAudioTrack.stop();
                        }
                        // Flushing after stop discards unplayed samples so none of them sound on
                        // the next play.
                        mAudioTrack.flush();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error stopping audio components", e);
                }
            }
        }
        
        /**
         * 处理音频数据
         * 支持音量调节、高通滤波、软限幅和低电平衰减
         */
        private void processAudioData(short[] audioData, int length) {
            // Works in place on the first length samples in four passes: gain, high-pass mix, soft
            // limit, then low-level damping; each pass takes the previous pass's output.
            try {
                // 应用音量调节
                if (mGain != 1.0f) {
                    // Each product is clamped before the cast, because a plain cast to short
                    // wraps: 20000 at gain 2.0 gives 40000, clamped to 32767 rather than wrapping
                    // to a negative value.
                    for (int i = 0; i < length; i++) {
                        // 应用增益
                        float amplified = audioData[i] * mGain;
                        
                        // 防止溢出
                        audioData[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, amplified));
                    }
                }
                
                
                // 一阶高通滤波（去除直流分量），再与原信号混合
                for (int i = 0; i < length; i++) {
                    // Trace for a constant 1000 from zeroed state: filtered is 0.95 * 1000 = 950
                    // and the output is 0.85 * 1000 + 0.15 * 950 = 992.5, stored as 992; filtered
                    // then decays toward 0, so the output settles at 850.
                    float currentInput = audioData[i];
                    
                    // y[n] = 0.95 * (y[n-1] + x[n] - x[n-1])
                    float filtered = 0.95f * (mPrevOutput + currentInput - mPrevInput);
                    
                    // 更新滤波器状态
                    mPrevInput = currentInput;
                    // This state outlives the call, so the filter continues across buffers.
                    mPrevOutput = filtered;
                    
                    // 原信号与滤波结果按权重混合
                    float processed = 0.85f * currentInput + 0.15f * filtered;
                    
                    // 防止溢出和爆音
                    // The value is clamped to the short range before narrowing, for the same
                    // wrap-around reason as the gain loop.
                    audioData[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, processed));
                }
                
                // 软限幅：压缩超过阈值的部分
                final float noiseThreshold = Short.MAX_VALUE * 0.85f;
                // The threshold is 0.85 * 32767 ≈ 27852; the part above it is quartered, e.g.
                // 32767 gives 27852 + 4915 / 4 ≈ 29080, which is about the largest magnitude this
                // pass lets through.
                for (int i = 0; i < length; i++) {
                    // 使用平滑过渡而不是硬切
                    float value = audioData[i];
                    float absValue = Math.abs(value);
                    
                    if (absValue > noiseThreshold) {
                        // 平滑过渡而不是硬切
                        float excess = absValue - noiseThreshold;
                        float smoothedExcess = excess / 4.0f; // 缩小高于阈值的部分，减少爆音
                        float limitedValue = noiseThreshold + smoothedExcess;
                        
                        // The cast truncates toward zero, and the sign of the original sample is
                        // put back.
                        audioData[i] = (short)(value >= 0 ? limitedValue : -limitedValue);
                    }
                }
                
                // 最后衰减极低电平信号
                for (int i = 0; i < length; i++) {
                    // 对低电平信号应用衰减
                    if (Math.abs(audioData[i]) < 50) {
                        // Compound assignment narrows the float product back to short, truncating
                        // toward zero: 49 becomes 14 and -40 becomes -12; only magnitudes below 50
                        // are touched.
                        audioData[i] *= 0.3f; // 衰减系数
                    }
                }
                
                
            } catch (Exception e) {
                // On an exception the buffer is left partly processed and the loop still writes
                // it.
                Log.w(TAG, "Error processing audio data", e);
            }
        }
    }
    
    /**
     * 设置音量增益
     * @param gain 增益值
     */
    public void setGain(float gain) {
        // The value is used as given and takes effect from the next buffer that processAudioData
        // handles.
        mGain = gain;
        // 更新 MBAudioLevelManager 的监听增益
        if (mAudioLevelManager != null) {
            // The gain is stored and forwarded. Before init, mAudioLevelManager is null and only
            // the stored value changes.
            mAudioLevelManager.setMonitoringGain(gain);
        }
    }

    public float getGain() {
        return mGain;
    }
    
    /**
     * 是否正在监听
     */
    public boolean isMonitoring() {
        return isMonitoring.get();
    }
    
    /**
     * 获取采样率
     */
    public int getSampleRate() {
        // Returns 44100 before init, or after init if no probed rate passed.
        return sampleRateInHz;
    }
    
    /**
     * 是否有错误发生
     */
    public boolean hasError() {
        // Stays true after a failure until reset clears it; stopMonitoring does not.
        return hasError.get();
    }
    
   
}
