/*
 * Routes EQ, gain, monitor, flash and version requests from the app to one of four device-specific
 * USB senders in an external SDK, choosing among them by an integer scheme number. initConnection
 * records the scheme, releases whatever sender was active, then fetches and connects the sender
 * for that scheme. Every later call re-checks schemeNo against the same branch table (17/22, 30,
 * 19/23, 999) and forwards to that sender if it is set. The SDK declares separate listener and
 * monitor-callback types for each sender, so read methods wrap the app's listener in an anonymous
 * listener of the sender's type, and monitor methods use one adapter that implements all four
 * callback interfaces. Before initConnection, after a null connection, or for any scheme outside
 * the table, calls do nothing and no listener is ever invoked.
 */
package com.cynevan.musicbox.manager.device.kt;

import android.util.Log;

import com.cynevan.musicbox.manager.device.cb.IMBDataCallback;
import com.cynevan.musicbox.manager.device.cb.MBConnection;
import com.melnemex.sdk.kt.h20.WpKT02H20DataSender;
import com.melnemex.sdk.kt.h20.WpKTMonitorCallback;
import com.melnemex.sdk.kt.kt0210.WpKT0210DataSender;
import com.melnemex.sdk.kt.kt0230h.WpKT0230HDataSender;
import com.melnemex.sdk.kt.kt0231.WpKT0231DataSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Callers share the scheme number and active sender through getInstance. The fields are
 * per-instance, so an object built with new would keep its own separate routing state.
 */
public class WPKTDataSender {
    /**
     * Created lazily under the class lock in getInstance. volatile makes the assigned reference
     * visible to other threads.
     */
    private static volatile WPKTDataSender instance;

    /**
     * After initConnection, at most one of these four fields is non-null: the one for the current
     * schemeNo. clearConnection leaves the others null.
     */
    private WpKT0210DataSender kt0210Sender;
    private com.melnemex.sdk.kt.kt0231.WpKT0231DataSender kt0231Sender;
    private com.melnemex.sdk.kt.h20.WpKT02H20DataSender kt02h20Sender;
    private com.melnemex.sdk.kt.kt0230h.WpKT0230HDataSender kt0230hSender;

    /**
     * Defaults to 17, so calls made before initConnection take the first branch, where the null
     * sender check turns them into no-ops.
     */
    private int schemeNo = 17;

    /**
     * The first call creates the instance and every later call returns that same object.
     */
    public static synchronized WPKTDataSender getInstance() {
        if (instance == null) {
            instance = new WPKTDataSender();
        }
        return instance;
    }

    public synchronized void initConnection(MBConnection conn, int deviceSchemeNo) {
        // Stored before the null check on conn. A null connection still switches the routing
        // scheme but leaves no sender, so every call is a no-op until a new connection arrives.
        this.schemeNo = deviceSchemeNo;
        // Releasing every sender first means a scheme change, for example from 17 to 30, clears
        // the previous sender's connection instead of leaving it beside the new one.
        clearConnection();
        if (conn == null) return;

        // Schemes 17 and 22 share one sender, and so do 19 and 23. This same pairing is repeated
        // in each routing method below, so a new scheme needs a branch in every one of them.
        if (deviceSchemeNo == 17 || deviceSchemeNo == 22) {
            kt02h20Sender = com.melnemex.sdk.kt.h20.WpKT02H20DataSender.getInstance();
            kt02h20Sender.initConnection(conn.usbDeviceConnection, conn.usbOutEndpoint, conn.usbInEndpoint);
        } else if (deviceSchemeNo == 30) {
            Log.d("WPKT", "初始化KT0230H连接");
            kt0230hSender = com.melnemex.sdk.kt.kt0230h.WpKT0230HDataSender.getInstance();
            kt0230hSender.initConnection(conn.usbDeviceConnection, conn.usbOutEndpoint, conn.usbInEndpoint);
        } else if (deviceSchemeNo == 19 || deviceSchemeNo == 23) {
            kt0231Sender = com.melnemex.sdk.kt.kt0231.WpKT0231DataSender.getInstance();
            kt0231Sender.initConnection(conn.usbDeviceConnection, conn.usbOutEndpoint, conn.usbInEndpoint);
        } else if (deviceSchemeNo == 999) {
            kt0210Sender = WpKT0210DataSender.getInstance();
            // Only the 999 sender is also given the scheme number when it connects.
            kt0210Sender.initConnection(conn.usbDeviceConnection, conn.usbOutEndpoint, conn.usbInEndpoint, deviceSchemeNo);
        }
    }

    /**
     * Each sender clears its own connection before the reference is dropped. A second call does
     * nothing, because nulled fields are skipped. The senders come from the SDK's getInstance, so
     * clearing here acts on those shared sender objects.
     */
    public synchronized void clearConnection() {
        if (kt02h20Sender != null) {
            kt02h20Sender.clearConnection();
            kt02h20Sender = null;
        }
        if (kt0230hSender != null) {
            kt0230hSender.clearConnection();
            kt0230hSender = null;
        }
        if (kt0231Sender != null) {
            kt0231Sender.clearConnection();
            kt0231Sender = null;
        }
        if (kt0210Sender != null) {
            kt0210Sender.clearConnection();
            kt0210Sender = null;
        }
    }

    /**
     * 方案30的滤波类型兼容处理：把阵列内 filterTypes 为 4 的项复制后改为 0，原列表保持不变。
     */
    private List<Map<String, Object>> sanitizeEqBands(List<Map<String, Object>> bands) {
        // For any scheme other than 30, and for a null list, the same list reference is returned
        // unchanged.
        if (schemeNo != 30 || bands == null) return bands;
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> band : bands) {
            // Each band gets a shallow HashMap copy, so the caller's maps keep their original
            // filterTypes. A null element makes this copy throw NullPointerException.
            Map<String, Object> b = new HashMap<>(band);
            Object ft = b.get("filterTypes");
            // Any Number whose intValue is 4 is replaced. {filterTypes=4, freq=1000} becomes
            // {filterTypes=0, freq=1000}, and Double 4.5 truncates to 4 and is replaced too. The
            // String "4" is not a Number, so it passes through unchanged.
            if (ft instanceof Number && ((Number) ft).intValue() == 4) {
                b.put("filterTypes", 0);
            }
            out.add(b);
        }
        return out;
    }

    /**
     * Forwards bands, index and eqTypeDAC as given, except on scheme 30, where bands first pass
     * through sanitizeEqBands.
     */
    public void sendEqBands(List<Map<String, Object>> bands, int index, boolean eqTypeDAC) {
        if (schemeNo == 17 || schemeNo == 22) {
            if (kt02h20Sender != null) kt02h20Sender.sendEqBands(bands, index, eqTypeDAC);
        } else if (schemeNo == 30) {
            // Logs whether the sender exists before the null check, so a missing scheme 30
            // connection shows in the log even though the call is then dropped.
            android.util.Log.d("WPKT", "方案30 EQ路由: sender=" + (kt0230hSender != null) + ", isDac=" + eqTypeDAC + ", index=" + index);
            if (kt0230hSender != null) kt0230hSender.sendEqBands(sanitizeEqBands(bands), index, eqTypeDAC);
        } else if (schemeNo == 19 || schemeNo == 23) {
            if (kt0231Sender != null) kt0231Sender.sendEqBands(bands, index, eqTypeDAC);
        } else if (schemeNo == 999) {
            if (kt0210Sender != null) kt0210Sender.sendEqBands(bands, index, eqTypeDAC);
        }
    }

    /**
     * Same routing and the same scheme 30 band rewrite as sendEqBands, but calls each sender's ADC
     * EQ entry point.
     */
    public void sendAdcEqBands(List<Map<String, Object>> bands, int index, boolean eqTypeDAC) {
        if (schemeNo == 17 || schemeNo == 22) {
            if (kt02h20Sender != null) kt02h20Sender.sendAdcEqBands(bands, index, eqTypeDAC);
        } else if (schemeNo == 30) {
            if (kt0230hSender != null) kt0230hSender.sendAdcEqBands(sanitizeEqBands(bands), index, eqTypeDAC);
        } else if (schemeNo == 19 || schemeNo == 23) {
            if (kt0231Sender != null) kt0231Sender.sendAdcEqBands(bands, index, eqTypeDAC);
        } else if (schemeNo == 999) {
            if (kt0210Sender != null) kt0210Sender.sendAdcEqBands(bands, index, eqTypeDAC);
        }
    }

    /**
     * App-facing listener, so callers don't depend on any SDK sender's own nested listener type.
     */
    public interface OnIndexReadListener {
        void onIndexRead(int index);
        void onError(String error);
    }

    /**
     * Returns as soon as the request is handed to the sender, and results arrive later through the
     * wrapper. If no sender matches, the listener receives neither onIndexRead nor onError.
     */
    public void readEqIndexAsync(final OnIndexReadListener listener) {
        if (schemeNo == 17 || schemeNo == 22) {
            if (kt02h20Sender != null) {
                // Each wrapper forwards both outcomes to the app listener with the values
                // unchanged. The four branches differ only in which SDK listener type they
                // implement.
                kt02h20Sender.readEqIndexAsync(new com.melnemex.sdk.kt.h20.WpKT02H20DataSender.OnIndexReadListener() {
                    @Override
                    public void onIndexRead(int index) {
                        listener.onIndexRead(index);
                    }

                    @Override
                    public void onError(String error) {
                        listener.onError(error);
                    }
                });
            }
        } else if (schemeNo == 30) {
            if (kt0230hSender != null) {
                kt0230hSender.readEqIndexAsync(new com.melnemex.sdk.kt.kt0230h.WpKT0230HDataSender.OnIndexReadListener() {
                    @Override
                    public void onIndexRead(int index) {
                        listener.onIndexRead(index);
                    }

                    @Override
                    public void onError(String error) {
                        listener.onError(error);
                    }
                });
            }
        } else if (schemeNo == 19 || schemeNo == 23) {
            if (kt0231Sender != null) {
                kt0231Sender.readEqIndexAsync(new com.melnemex.sdk.kt.kt0231.WpKT0231DataSender.OnIndexReadListener() {
                    @Override
                    public void onIndexRead(int index) {
                        listener.onIndexRead(index);
                    }

                    @Override
                    public void onError(String error) {
                        listener.onError(error);
                    }
                });
            }
        } else if (schemeNo == 999) {
            if (kt0210Sender != null) {
                kt0210Sender.readEqIndexAsync(new WpKT0210DataSender.OnIndexReadListener() {
                    @Override
                    public void onIndexRead(int index) {
                        listener.onIndexRead(index);
                    }

                    @Override
                    public void onError(String error) {
                        listener.onError(error);
                    }
                });
            }
        }
    }

    /**
     * Only scheme 30 has a separate ADC index read. For 17/22, 19/23 and 999 this delegates to
     * readEqIndexAsync, so the listener gets whatever index the EQ read returns.
     */
    public void readAdcEqIndexAsync(final OnIndexReadListener listener) {
        if (schemeNo == 17 || schemeNo == 22) {
            readEqIndexAsync(listener);
        } else if (schemeNo == 30) {
            // If the scheme 30 sender is null, nothing is requested and the listener is never
            // called.
            if (kt0230hSender != null) {
                kt0230hSender.readAdcEqIndexAsync(new com.melnemex.sdk.kt.kt0230h.WpKT0230HDataSender.OnIndexReadListener() {
                    @Override
                    public void onIndexRead(int index) {
                        listener.onIndexRead(index);
                    }

                    @Override
                    public void onError(String error) {
                        listener.onError(error);
                    }
                });
            }
        } else if (schemeNo == 19 || schemeNo == 23) {
            readEqIndexAsync(listener);
        } else if (schemeNo == 999) {
            readEqIndexAsync(listener);
        }
    }

    /**
     * The float gain is forwarded without range checks. Only the scheme 30 path logs it, labelled
     * as dB.
     */
    public void writeDacGain(float gain) {
        if (schemeNo == 17 || schemeNo == 22) {
            if (kt02h20Sender != null) kt02h20Sender.writeDacGain(gain);
        } else if (schemeNo == 30) {
            android.util.Log.d("WPKT", "方案30 DAC路由: sender=" + (kt0230hSender != null) + ", dB=" + gain);
            if (kt0230hSender != null) kt0230hSender.writeDacGain(gain);
        } else if (schemeNo == 19 || schemeNo == 23) {
            if (kt0231Sender != null) kt0231Sender.writeDacGain(gain);
        } else if (schemeNo == 999) {
            if (kt0210Sender != null) kt0210Sender.writeDacGain(gain);
        }
    }

    /**
     * The integer dB value is passed through to the active sender without clamping.
     */
    public void writeAdcGainDb(int db) {
        if (schemeNo == 17 || schemeNo == 22) {
            if (kt02h20Sender != null) kt02h20Sender.writeAdcGainDb(db);
        } else if (schemeNo == 30) {
            if (kt0230hSender != null) kt0230hSender.writeAdcGainDb(db);
        } else if (schemeNo == 19 || schemeNo == 23) {
            if (kt0231Sender != null) kt0231Sender.writeAdcGainDb(db);
        } else if (schemeNo == 999) {
            if (kt0210Sender != null) kt0210Sender.writeAdcGainDb(db);
        }
    }

    /**
     * Declares a success callback only, so a failed read cannot be reported through this
     * interface.
     */
    public interface OnAdcGainDbReadListener {
        void onAdcGainDbRead(int db);
    }

    /**
     * Like readEqIndexAsync, this drops the request without notice when no sender matches, and the
     * listener is then never called.
     */
    public void readAdcGainDb(final OnAdcGainDbReadListener listener) {
        if (schemeNo == 17 || schemeNo == 22) {
            if (kt02h20Sender != null) {
                kt02h20Sender.readAdcGainDb(new com.melnemex.sdk.kt.h20.WpKT02H20DataSender.OnAdcGainDbReadListener() {
                    @Override
                    public void onAdcGainDbRead(int db) {
                        listener.onAdcGainDbRead(db);
                    }
                });
            }
        } else if (schemeNo == 30) {
            if (kt0230hSender != null) {
                kt0230hSender.readAdcGainDb(new com.melnemex.sdk.kt.kt0230h.WpKT0230HDataSender.OnAdcGainDbReadListener() {
                    @Override
                    public void onAdcGainDbRead(int db) {
                        listener.onAdcGainDbRead(db);
                    }
                });
            }
        } else if (schemeNo == 19 || schemeNo == 23) {
            if (kt0231Sender != null) {
                kt0231Sender.readAdcGainDb(new com.melnemex.sdk.kt.kt0231.WpKT0231DataSender.OnAdcGainDbReadListener() {
                    @Override
                    public void onAdcGainDbRead(int db) {
                        listener.onAdcGainDbRead(db);
                    }
                });
            }
        } else if (schemeNo == 999) {
            if (kt0210Sender != null) {
                kt0210Sender.readAdcGainDb(new WpKT0210DataSender.OnAdcGainDbReadListener() {
                    @Override
                    public void onAdcGainDbRead(int db) {
                        listener.onAdcGainDbRead(db);
                    }
                });
            }
        }
    }

    /** 将 IMBDataCallback 适配到各方案各自独立定义的 WpKTMonitorCallback 接口（结构相同但无继承关系）。 */
    private static class MonitorCbAdapter implements
            WpKTMonitorCallback,
            com.melnemex.sdk.kt.kt0230h.WpKTMonitorCallback,
            com.melnemex.sdk.kt.kt0231.WpKTMonitorCallback,
            com.melnemex.sdk.kt.kt0210.WpKTMonitorCallback {
        /**
         * Held for the adapter's lifetime. Both callbacks forward cmd, result and data to it
         * unchanged, with no thread switch.
         */
        private final IMBDataCallback appCb;
        MonitorCbAdapter(IMBDataCallback cb) { this.appCb = cb; }
        @Override public void onMBDataWriteResult(int cmd, int result) { appCb.onMBDataWriteResult(cmd, result); }
        @Override public void onMBDataReadResult(int cmd, int result, byte[] data) { appCb.onMBDataReadResult(cmd, result, data); }
    }

    public void writeMonitorStatus(boolean status, IMBDataCallback cb) {
        // A null app callback becomes a null adapter, not an adapter that wraps null. The sender
        // therefore receives null directly.
        MonitorCbAdapter adapter = cb != null ? new MonitorCbAdapter(cb) : null;
        if (schemeNo == 17 || schemeNo == 22) {
            if (kt02h20Sender != null) kt02h20Sender.writeMonitorStatus(status, adapter);
        } else if (schemeNo == 30) {
            if (kt0230hSender != null) kt0230hSender.writeMonitorStatus(status, adapter);
        } else if (schemeNo == 19 || schemeNo == 23) {
            if (kt0231Sender != null) kt0231Sender.writeMonitorStatus(status, adapter);
        } else if (schemeNo == 999) {
            if (kt0210Sender != null) kt0210Sender.writeMonitorStatus(status, adapter);
        }
    }

    /**
     * Same adapter handling and routing as writeMonitorStatus, for the read direction.
     */
    public void readMonitorStatus(IMBDataCallback cb) {
        MonitorCbAdapter adapter = cb != null ? new MonitorCbAdapter(cb) : null;
        if (schemeNo == 17 || schemeNo == 22) {
            if (kt02h20Sender != null) kt02h20Sender.readMonitorStatus(adapter);
        } else if (schemeNo == 30) {
            if (kt0230hSender != null) kt0230hSender.readMonitorStatus(adapter);
        } else if (schemeNo == 19 || schemeNo == 23) {
            if (kt0231Sender != null) kt0231Sender.readMonitorStatus(adapter);
        } else if (schemeNo == 999) {
            if (kt0210Sender != null) kt0210Sender.readMonitorStatus(adapter);
        }
    }

    /**
     * Only schemes 19 and 23 route this variant. For 17/22, 30 and 999 the call is ignored and cb
     * is never invoked, although an adapter is still built.
     */
    public void writeMonitorStatusWithCmd59(boolean status, IMBDataCallback cb) {
        MonitorCbAdapter adapter = cb != null ? new MonitorCbAdapter(cb) : null;
        if (schemeNo == 19 || schemeNo == 23) {
            if (kt0231Sender != null) kt0231Sender.writeMonitorStatusWithCmd59(status, adapter);
        }
    }

    /**
     * Read counterpart of writeMonitorStatusWithCmd59, limited to the same 19/23 sender.
     */
    public void readMonitorStatusWithCmd59(IMBDataCallback cb) {
        MonitorCbAdapter adapter = cb != null ? new MonitorCbAdapter(cb) : null;
        if (schemeNo == 19 || schemeNo == 23) {
            if (kt0231Sender != null) kt0231Sender.readMonitorStatusWithCmd59(adapter);
        }
    }

    /**
     * Carries no data, so the active sender decides what is written. No callback exists, so
     * callers get no completion or failure signal.
     */
    public void saveToFlash() {
        if (schemeNo == 17 || schemeNo == 22) {
            if (kt02h20Sender != null) kt02h20Sender.saveToFlash();
        } else if (schemeNo == 30) {
            if (kt0230hSender != null) kt0230hSender.saveToFlash();
        } else if (schemeNo == 19 || schemeNo == 23) {
            if (kt0231Sender != null) kt0231Sender.saveToFlash();
        } else if (schemeNo == 999) {
            if (kt0210Sender != null) kt0210Sender.saveToFlash();
        }
    }

    /**
     * ADC counterpart of saveToFlash, with the same routing and no callback.
     */
    public void saveAdcToFlash() {
        if (schemeNo == 17 || schemeNo == 22) {
            if (kt02h20Sender != null) kt02h20Sender.saveAdcToFlash();
        } else if (schemeNo == 30) {
            if (kt0230hSender != null) kt0230hSender.saveAdcToFlash();
        } else if (schemeNo == 19 || schemeNo == 23) {
            if (kt0231Sender != null) kt0231Sender.saveAdcToFlash();
        } else if (schemeNo == 999) {
            if (kt0210Sender != null) kt0210Sender.saveAdcToFlash();
        }
    }

    /**
     * Unlike saveAdcToFlash, passes a dB value along with the save request.
     */
    public void saveAdcGainToFlash(int db) {
        if (schemeNo == 17 || schemeNo == 22) {
            if (kt02h20Sender != null) kt02h20Sender.saveAdcGainToFlash(db);
        } else if (schemeNo == 30) {
            if (kt0230hSender != null) kt0230hSender.saveAdcGainToFlash(db);
        } else if (schemeNo == 19 || schemeNo == 23) {
            if (kt0231Sender != null) kt0231Sender.saveAdcGainToFlash(db);
        } else if (schemeNo == 999) {
            if (kt0210Sender != null) kt0210Sender.saveAdcGainToFlash(db);
        }
    }

    /**
     * Forwarded like the save methods. Nothing here confirms whether the erase ran, and for an
     * unknown scheme it is skipped.
     */
    public void eraseFlash() {
        if (schemeNo == 17 || schemeNo == 22) {
            if (kt02h20Sender != null) kt02h20Sender.eraseFlash();
        } else if (schemeNo == 30) {
            if (kt0230hSender != null) kt0230hSender.eraseFlash();
        } else if (schemeNo == 19 || schemeNo == 23) {
            if (kt0231Sender != null) kt0231Sender.eraseFlash();
        } else if (schemeNo == 999) {
            if (kt0210Sender != null) kt0210Sender.eraseFlash();
        }
    }

    /**
     * Mirrors each SDK sender's version listener, so callers receive a version string or an error
     * text through one type.
     */
    public interface OnDeviceVersionReadListener {
        void onVersionRead(String version);
        void onError(String error);
    }

    /**
     * Wraps the listener in the matching SDK listener type for the active scheme. When no sender
     * is set, neither callback is ever invoked.
     */
    public void readKTDeviceVersion(final OnDeviceVersionReadListener listener) {
        if (schemeNo == 17 || schemeNo == 22) {
            if (kt02h20Sender != null) {
                kt02h20Sender.readKTDeviceVersion(new com.melnemex.sdk.kt.h20.WpKT02H20DataSender.OnDeviceVersionReadListener() {
                    @Override
                    public void onVersionRead(String version) {
                        listener.onVersionRead(version);
                    }

                    @Override
                    public void onError(String error) {
                        listener.onError(error);
                    }
                });
            }
        } else if (schemeNo == 30) {
            if (kt0230hSender != null) {
                kt0230hSender.readKTDeviceVersion(new com.melnemex.sdk.kt.kt0230h.WpKT0230HDataSender.OnDeviceVersionReadListener() {
                    @Override
                    public void onVersionRead(String version) {
                        listener.onVersionRead(version);
                    }

                    @Override
                    public void onError(String error) {
                        listener.onError(error);
                    }
                });
            }
        } else if (schemeNo == 19 || schemeNo == 23) {
            if (kt0231Sender != null) {
                kt0231Sender.readKTDeviceVersion(new com.melnemex.sdk.kt.kt0231.WpKT0231DataSender.OnDeviceVersionReadListener() {
                    @Override
                    public void onVersionRead(String version) {
                        listener.onVersionRead(version);
                    }

                    @Override
                    public void onError(String error) {
                        listener.onError(error);
                    }
                });
            }
        } else if (schemeNo == 999) {
            if (kt0210Sender != null) {
                kt0210Sender.readKTDeviceVersion(new WpKT0210DataSender.OnDeviceVersionReadListener() {
                    @Override
                    public void onVersionRead(String version) {
                        listener.onVersionRead(version);
                    }

                    @Override
                    public void onError(String error) {
                        listener.onError(error);
                    }
                });
            }
        }
    }
}
