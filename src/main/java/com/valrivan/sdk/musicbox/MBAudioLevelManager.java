/*
 * Measures microphone loudness and reports it to a listener on the main thread. init must run
 * before start, because it stores the context and a main-looper Handler and also picks the sample
 * rate and buffer size. start opens an AudioRecord and hands a read loop to a single-thread queue;
 * about every 100 ms the loop turns a buffer into a decibel figure and posts it through the
 * Handler. stop only raises a flag, and the loop releases the recorder itself.
 */
package com.valrivan.sdk.musicbox;

import com.cynevan.musicbox.manager.device.LogUtil;
import com.cynevan.musicbox.manager.device.ThreadUtil;
import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import androidx.core.app.ActivityCompat;

import java.util.concurrent.ExecutorService;

public class MBAudioLevelManager {
    private static final int[] SAMPLE_RATES = new int[]{44100, 22050, 16000, 11025, 8000};

    private int sampleRateInHz = 8000;
    /**
     * This is the fallback when no rate passes the check in init; getMinBufferSize returns a
     * negative error code for an unsupported configuration.
     */
    private int bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz,
            AudioFormat.CHANNEL_IN_DEFAULT,
            AudioFormat.ENCODING_PCM_16BIT);

    /**
     * Volatile because the worker loop compares its own recorder with this field to notice that a
     * later start has replaced it.
     */
    private volatile AudioRecord mAudioRecord;
    private MBAudioLevelListener mMBAudioLevelListener = null;
    private ExecutorService mWorkQueue = null;
    private volatile boolean isStopped = false;
    private Context mContext;
    private Handler mHandler;

    public static MBAudioLevelManager getInstance() {
        return MBAudioLevelManager.InnerClass.instance;
    }

    private static class InnerClass {
        public static MBAudioLevelManager instance = new MBAudioLevelManager();
    }

    public MBAudioLevelManager() {
        mWorkQueue = ThreadUtil.newSingleQueueTask();
    }

    public void setMBAudioLevelListener(MBAudioLevelListener listener) {
        mMBAudioLevelListener = listener;
    }

    public void init(Context context) {
        mContext = context;
        mHandler = new Handler(context.getMainLooper());

        //尝试 获取 设备可支持的 采样频率
        for (int rate : SAMPLE_RATES) {
            //取到最小录音缓冲区大小
            final int bufferSize = AudioRecord.getMinBufferSize(rate,
                    AudioFormat.CHANNEL_IN_DEFAULT,
                    AudioFormat.ENCODING_PCM_16BIT);
            // A non-positive result is an error code for an unsupported rate. Every rate that
            // passes overwrites the previous choice, so the last supported entry in the list is
            // kept.
            if (bufferSize > 0) {
                sampleRateInHz = rate;
                this.bufferSize = bufferSize;
            }
        }
    }

    public void start() {
        doStart();
    }

    public void stop() {
        isStopped = true;
    }

    /**
     * 初始化引擎录音设备
     *
     * @return 是否初始化成功
     */
    private boolean initAudio() {
        // Without microphone permission no recorder is made, and start returns silently with no
        // listener callback.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz,
                AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // A recorder that failed to initialize is released at once so its native resources are not
        // held.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            return false;
        }
        mAudioRecord = record;
        return true;
    }


    private void doStart() {

        if (!initAudio()) {
            return;
        }
        // The flag is reset so that a start after stop runs; an older loop still running exits
        // because mAudioRecord now points at the new recorder.
        isStopped = false;
        final AudioRecord record = mAudioRecord;

        mWorkQueue.execute(new Runnable() {
            @Override
            public void run() {
                record.startRecording();
                short[] buffer = new short[bufferSize];

                notifyAudioLevelStarted();
                while (!isStopped && record == mAudioRecord) {
                    final int audioRead = record.read(buffer, 0, bufferSize);
                    // A zero or negative count is an empty read or an error code, so the loop
                    // waits and retries without computing a level.
                    if (audioRead <= 0) {
                        ThreadUtil.sleep(100);
                        continue;
                    }
                    long v = 0;
                    boolean isClipping = false;
                    // 将 buffer 内容取出，进行平方和运算
                    for (short aBuffer : buffer) {
                        // The int product of two shorts is at most 32768 squared, 1073741824, so
                        // it cannot overflow before being added to the long.
                        v += aBuffer * aBuffer;
                        // A short never goes past these bounds, so this only flags samples sitting
                        // exactly at full scale.
                        if (aBuffer >= 32767 || aBuffer <= -32768) {
                            isClipping = true;
                        }
                    }
                    // 平方和除以读取到的长度，得到音量大小。
                    final float mean = (float) v / audioRead;
                    // Example: a mean of 1000 gives 20 * 3 = 60. A mean of 0 gives negative
                    // infinity, which casts to Integer.MIN_VALUE.
                    final int db = (int) (20 * Math.log10(mean));

                    // Means below 1, silence included, give a negative value and produce no
                    // callback.
                    if (db >= 0) {
                        notifyAudioLevelChanged(db, isClipping);
                    }
                    ThreadUtil.sleep(100);
                }

                // The recorder is released on the worker thread once the loop sees isStopped or a
                // newer recorder, after the read in progress returns.
                record.stop();
                record.release();
                // The field is cleared only if no later start has replaced it, so a newer recorder
                // is kept.
                if (mAudioRecord == record) {
                    mAudioRecord = null;
                }
                LogUtil.d("录音结束");
                notifyAudioLevelStoped();
            }
        });
    }

    public int getSampleRate() {
        return sampleRateInHz;
    }

    private void notifyAudioLevelStarted() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the post runs, so the current listener at that moment
                // receives the event.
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

    private void notifyAudioLevelChanged(final int db, final boolean isClipping) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mMBAudioLevelListener != null) {
                    mMBAudioLevelListener.onAudioLevelChanged(db, isClipping);
                }
            }
        });
    }

    public interface MBAudioLevelListener {
        void onAudioLevelStarted();

        void onAudioLevelStoped();

        void onAudioLevelChanged(int db, boolean isClipping);
    }
}
