/*
 * Acts as a single process-wide coordinator for the USB device manager, a Room database and MMKV
 * key-value storage, and it republishes device callbacks as DeviceEvent posts on EventBus. init
 * must run first: it stores the context that getDb reads, registers this object as the
 * MBDeviceManager listener and opens the database. Cloud EQ lists are fetched in preset/custom
 * pairs, marked against a selected tag kept in MMKV, cached into one shared table on a worker
 * thread and then filtered for the caller. Device commands are routed by the current scheme number
 * to a CX31993 sender on one shared executor, to a CB1100AU sender, or to the WPCB sender, with
 * AppManager as the default result callback. The public deviceEQTag field is overwritten by every
 * current and audition tag setter, DAC and ADC alike.
 */
package com.cynevan.musicbox.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.google.gson.Gson;
import com.tencent.mmkv.MMKV;
import com.cynevan.musicbox.data.AppDatabase;
import com.cynevan.musicbox.data.EqConfig;
import com.cynevan.musicbox.data.api.CloudEQAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.BaseRes;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.flutter.FlutterEngineManager;
import com.cynevan.musicbox.manager.device.LogUtil;
import com.cynevan.musicbox.manager.device.MBDevice;
import com.cynevan.musicbox.manager.device.MBDeviceManager;
import com.cynevan.musicbox.manager.device.bp1532.Bp1532BleManager;
import com.cynevan.musicbox.manager.device.cb.IMBDataCallback;
import com.cynevan.musicbox.manager.device.cb.MBCmd;
import com.cynevan.musicbox.manager.device.cb.MBDataCallbackImpl;
import com.cynevan.musicbox.manager.device.cb.MBEQParam;
import com.cynevan.musicbox.manager.device.cb.MBEQTag;
import com.cynevan.musicbox.manager.device.cb.WPCBDataSender;
import com.cynevan.musicbox.manager.device.cb1100au.CB1100AUDataSender;
import com.cynevan.musicbox.manager.device.cx31993.CX31993DataSender;
import com.cynevan.musicbox.manager.device.cx31993.CX31993Protocol;
import com.cynevan.musicbox.manager.device.dah8972.Dah8972BleManager;
import com.cynevan.musicbox.manager.device.kt.WPKTDataSender;
import com.cynevan.musicbox.ui.device.adapter.MBDataCallbackAdapter;
import com.cynevan.musicbox.ui.device.model.EQListDataRes;
import com.cynevan.musicbox.ui.device.model.ShareEQDataRes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 应用级别的单例类，负责管理和协调整个应用的功能。
 * 该类处理设备连接、数据库操作和各种设备交互。
 */
public class AppManager extends MBDataCallbackImpl implements MBDeviceManager.MBDeviceListener {

    /**
     * ADC EQ 试听用的 TAG key。
     */
    private static final String ADC_EQ_AUDITION_TAG = "audition_index_adc_tag";

    /**
     * ADC EQ 的 Tag key 前缀（无需序列化）。
     */
    private static final String ADC_EQ_TAG_KEY_PREFIX = "current_selected_adc_eq_tag";

    /**
     * 用于存储用户是否已接受同意书的键。
     */
    private static final String AGREEMENT_KEY = "user_agreement_accepted";
    /**
     * 用户访问令牌的键。
     */
    private static final String ACCESSTOKEN_KEY = "user_accesstoken";
    
    /**
     * 当前设备EQ的TAG标签。
     */
    public int deviceEQTag;
    
    /**
     * EQ TAG 的前缀 key（无需序列化）。
     */
    private static final String EQ_TAG_KEY_PREFIX = "current_selected_eq_tag";
    
    /**
     * EQ 试听用的 TAG key。
     */
    private static final String EQ_AUDITION_TAG = "audition_index_tag";

    /**
     * 数据库实例。
     */
    private AppDatabase db;
    /**
     * 应用上下文。
     */
    private Context ctx;

    /**
     * A single worker thread shared by every CX31993 call, so band writes, flash saves and offset
     * writes run one at a time, in the order they were submitted, and off the caller's thread.
     * Their results are only logged and are never passed back through a callback.
     */
    private static final ExecutorService cx31993Executor = Executors.newSingleThreadExecutor();
    
    /**
     * 数据库迁移：从版本2到版本3的迁移，添加 scheme_no 字段到 product 表
     */
    private static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        // Room runs this only when it opens a version-2 file while the target is version 3. SQLite
        // can add a NOT NULL column to a table that already has rows only when the column also has
        // a DEFAULT, so the DEFAULT clause is required here.
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // 添加 scheme_no 字段到 product 表，设置默认值为空字符串
            database.execSQL("ALTER TABLE product ADD COLUMN scheme_no TEXT DEFAULT '' NOT NULL");
        }
    };

    /**
     * AppManager的私有构造函数，防止外部实例化。
     */
    private AppManager() {
    }

    /**
     * 单例实例的静态内部持有者类。
     */
    private static class SingletonHolder {
        /**
         * Under JVM class-initialization rules, the holder class is initialized on the first
         * getInstance call, and that initialization is thread-safe, so exactly one AppManager is
         * created without explicit locking.
         */
        private static final AppManager instance = new AppManager(); // 创建实例
    }

    /**
     * 获取AppManager的单例实例。
     *
     * @return AppManager的单例实例
     */
    public static AppManager getInstance() {
        // Every caller shares this one object, so its fields (ctx, db, deviceEQTag) are shared
        // across the app. Methods that touch ctx or the database need init to have run first.
        return SingletonHolder.instance; // 返回单例实例
    }

    /**
     * 初始化AppManager，设置应用上下文和调试模式。
     *
     * @param ctx     应用上下文
     * @param isDebug 是否启用调试模式
     */
    public void init(Context ctx, boolean isDebug) {
        // The debug flag is set before the device manager is initialized, so logging done during
        // that initialization already follows it.
        LogUtil.isDebug = isDebug;
        // ctx must be set before initDb, because getDb reads SharedPreferences through it. Calling
        // getDb before init throws a NullPointerException on ctx.
        this.ctx = ctx;
        // The device manager is initialized before the listener is attached. After that, attach,
        // detach, connect and permission callbacks arrive in the on... methods of this class.
        MBDeviceManager.getInstance().init(ctx); // 初始化设备管理器
        // From here on, device lifecycle callbacks reach this object, and each one is turned into
        // a DeviceEvent post.
        MBDeviceManager.getInstance().setMBDeviceListener(this); // 设置设备监听器
        // Opening the database at start-up runs the stored-version check once, early, instead of
        // on the first DAO call.
        initDb(); // 初始化数据库
    }

    /**
     * 初始化数据库。
     */
    public void initDb() {
        getDb(); // 调用获取数据库实例的方法
    }

    /**
     * 获取数据库实例。
     *
     * @return AppDatabase 的数据库实例
     */
    public AppDatabase getDb() {
        // 版本检测逻辑
        // 当前版本：3
        final int TARGET_VERSION = 3;
        
        // 使用 SharedPreferences 存储已处理的数据库版本
        SharedPreferences dbPrefs = ctx.getSharedPreferences("database_prefs", Context.MODE_PRIVATE);
        // The -1 default covers a preference file that was never written. Since -1 differs from 3,
        // the first call on such an install deletes any existing database file and then records 3.
        int lastHandledVersion = dbPrefs.getInt("lastHandledDbVersion", -1);
        
        // Trace: the stored value is 2, so the open handle is closed, the file is deleted and 3 is
        // written. Every later call reads 3 and skips this block, so the delete runs at most once
        // for each time the stored marker differs from the target.
        if (lastHandledVersion != TARGET_VERSION) {
            // 版本不匹配：删除旧数据库文件（销毁所有现有表）
            if (db != null) {
                // The open handle is closed before its file is deleted. Setting db to null forces
                // the builder below to create a fresh instance on the new, empty file.
                db.close();
                db = null;
            }
            
            // 删除数据库文件
            ctx.getApplicationContext().deleteDatabase("melnemex-database");
            
            // 记录已处理的版本
            dbPrefs.edit().putInt("lastHandledDbVersion", TARGET_VERSION).apply();
        }
        
        // The instance is built lazily and cached. Later calls skip the builder and return the
        // same AppDatabase.
        if (db == null) {
            // 创建数据库实例
            // 使用 MIGRATION_2_3 保留从旧版本升级时的数据，同时支持降级时重建数据库
            db = Room.databaseBuilder(ctx.getApplicationContext(),
                            AppDatabase.class, "melnemex-database")
                    .addMigrations(MIGRATION_2_3)
                    .fallbackToDestructiveMigration()
                    .allowMainThreadQueries() // 允许在主线程中进行查询（应谨慎使用，容易导致无响应）
                    .build(); // 构建数据库实例
        }
        // Callers receive the cached instance. With allowMainThreadQueries, DAO calls made on this
        // result run on whatever thread the caller is on.
        return db;
    }


    /**
     * 获取由配置准备试听的EQ Tag
     *
     * @return eq tag
     */
    public int getAuditionEQTag() {
        // MMKV 存储试听 EQ Tag
        return MMKV.defaultMMKV().decodeInt(EQ_AUDITION_TAG, 0);
    }
    
    /**
     * 判断当前设备是否为KT设备
     * @return true如果是KT设备，false否则
     */
    public boolean isKTDevice() {
        // The answer comes from product info cached by CloudAPI, not from the connected device. It
        // can therefore disagree with the scheme number that MBDeviceManager reports.
        com.cynevan.musicbox.data.api.bean.ProductInfo currentProduct = 
                com.cynevan.musicbox.data.api.CloudAPI.getInstance().getStoredProductInfo();
        
        // With no stored product, every scheme counts as non-KT.
        if (currentProduct == null) {
            return false;
        }
        
        // The test is exact string equality against the listed scheme strings, so a value with
        // extra spaces or leading zeros does not match.
        String schemeNo = currentProduct.getSchemeNo();
        return schemeNo != null && (
                "17".equals(schemeNo) || 
                "19".equals(schemeNo) || 
                "999".equals(schemeNo) || 
                "22".equals(schemeNo) || 
                "23".equals(schemeNo) || 
                "30".equals(schemeNo)
        );
    }

    /**
     * 获取由配置准备试听的 ADC EQ Tag
     *
     * @return adc eq tag
     */
    public int getAuditionAdcEQTag() {
        // MMKV 存储试听 ADC EQ Tag
        return MMKV.defaultMMKV().decodeInt(ADC_EQ_AUDITION_TAG, 0);
    }

    /**
     * KT 设备共享的 ADC Gain（dB）的存储 key。
     */
    private static final String KT_ADC_GAIN_DB_KEY = "current_kt_adc_gain_db";

    /**
     * @return MMKV 中保存的 ADC Gain（整数 dB），未设置时 null
     */
    public Integer getSharedKtAdcGainDb() {
        // MMKV is used here as the app-wide key-value store, and the gain key is shared by all KT
        // devices.
        MMKV kv = MMKV.defaultMMKV();
        // containsKey separates "never set" (null) from a stored 0. decodeInt alone would return a
        // default value and hide the difference.
        if (!kv.containsKey(KT_ADC_GAIN_DB_KEY)) {
            return null;
        }
        // The stored value was clamped on write, so it lies in 0..30.
        return kv.decodeInt(KT_ADC_GAIN_DB_KEY);
    }

    /**
     * 写入 ADC Gain（dB，限制在 0..30）。
     */
    public void setSharedKtAdcGainDb(int gainDb) {
        // Clamp trace: 35 becomes 30, -5 becomes 0, and 12 stays 12. The clamp happens before
        // storage, so readers never see values out of range.
        int clamped = Math.max(0, Math.min(30, gainDb));
        MMKV.defaultMMKV().encode(KT_ADC_GAIN_DB_KEY, clamped);
    }

    /**
     * 根据是否自定义的标志获取并匹配 EQ 数据
     *
     * @param isCustom 是否为自定义 EQ 标志
     * @param listener 云监听器，用于处理结果
     */
    public void fetchAndMatchEQData(boolean isCustom, OnCloudListener<List<EQListDataRes.EQData>> listener) {
        // Each call creates its own single-thread executor. The shutdown after execute lets the
        // submitted task finish and then lets the thread end.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            // 创建 CountDownLatch 以等待两个异步请求
            CountDownLatch latch = new CountDownLatch(2);
            // Each list is filled only by its own callback. The lists are read only after
            // latch.await returns.
            List<EQListDataRes.EQData> normalEQs = new ArrayList<>();
            List<EQListDataRes.EQData> customEQs = new ArrayList<>();
            // A one-element array is used because anonymous classes can capture only effectively
            // final locals, yet either callback must be able to set the flag.
            boolean[] hasError = {false}; // 使用数组以便在内部匿名类中修改值
            
            // 从 MMKV 获取已选择的 EQ tag
            int selectedEQTag = MMKV.defaultMMKV().decodeInt(EQ_TAG_KEY_PREFIX, 0);

            // 获取普通 EQ 列表
            fetchPresetEQData(new OnCloudListener<List<EQListDataRes.EQData>>() {
                // The selected tag read above from EQ_TAG_KEY_PREFIX defaults to 0 when unset.
                // Unlike the ADC variant, this method never consults the audition tag.
                @Override
                public void onCloudResponse(List<EQListDataRes.EQData> data) {
                    // The preset list is appended as delivered, and the latch is released whether
                    // the call succeeds or fails, so await cannot miss this branch.
                    normalEQs.addAll(data);
                    latch.countDown();
                }

                @Override
                public void onCloudError(int errorCode, String errorMessage) {
                    // The flag is set before the latch is counted down, so the worker reads it
                    // only after both responses have arrived.
                    hasError[0] = true;
                    latch.countDown();
                }
            });

            // 获取自定义 EQ 列表
            fetchCustomEQData(new OnCloudListener<List<EQListDataRes.EQData>>() {
                // The custom fetch runs at the same time as the preset fetch. Both count down the
                // same latch.
                @Override
                public void onCloudResponse(List<EQListDataRes.EQData> data) {
                    customEQs.addAll(data);
                    latch.countDown();
                }

                @Override
                public void onCloudError(int errorCode, String errorMessage) {
                    // A custom-list failure alone is enough to fail the whole request.
                    hasError[0] = true;
                    latch.countDown();
                }
            });

            try {
                // The worker blocks until both callbacks have fired once. If a callback never
                // fires, this thread stays parked.
                latch.await();
                
                // 检查是否有错误
                if (hasError[0]) {
                    // Any error drops both lists entirely: no partial result is returned and the
                    // database is left as it was.
                    listener.onCloudError(-1, "Failed to fetch EQ data from server or device.");
                    return;
                }

                // 匹配与重置逻辑
                List<EQListDataRes.EQData> eqList = new ArrayList<>();
                // Presets come first and customs after, so the caller sees presets before customs
                // within each type.
                eqList.addAll(normalEQs);
                // In the loop after this line, each entry gets selected set when its tag equals
                // the stored tag. Its type is "normal" when normalEQs.contains finds it (by
                // EQData.equals), otherwise "custom". A custom entry that compares equal to a
                // preset is therefore typed "normal".
                eqList.addAll(customEQs);

                // 唯一的 selected 逻辑：根据已选择的 tag 匹配
                for (EQListDataRes.EQData eq : eqList) {
                    // 设置选中状态：根据已选择的 tag 匹配
                eq.setSelected(eq.getTag() == selectedEQTag);
                // 填充 eq 类型标识
                eq.setType(normalEQs.contains(eq) ? "normal" : "custom");
                }

                // 保存数据到数据库
                saveEQDataToDb(eqList);

                // 根据 isCustom 参数过滤数据
                List<EQListDataRes.EQData> filteredList = new ArrayList<>();
                // Filtering goes by the type string just assigned. Example: with isCustom true and
                // two presets plus three customs, only the three customs are returned.
                for (EQListDataRes.EQData eq : eqList) {
                    if (isCustom && "custom".equals(eq.getType())) {
                    filteredList.add(eq);
                    } else if (!isCustom && "normal".equals(eq.getType())) {
                        filteredList.add(eq);
                    }
                }

                // 返回给回调函数
                listener.onCloudResponse(filteredList);
            } catch (InterruptedException e) {
                // An interrupt during the wait is reported as error -1 and nothing is saved.
                listener.onCloudError(-1, "Interrupted while fetching EQ data.");
            }
        });
        // Shutting down here does not cancel the running task. It only stops the executor from
        // accepting new work.
        executorService.shutdown();
    }

    /**
     * 获取 ADC EQ 数据：普通EQ和自定义EQ，
     * 合并保存至 DB，并根据 ADC 的选中 tag 进行 selected 标记，返回给回调函数。
     *
     * @param isCustom 是否返回自定义 ADC EQ 列表
     * @param listener 云监听器
     */
    public void fetchAndMatchAdcEQData(boolean isCustom, OnCloudListener<List<EQListDataRes.EQData>> listener) {
        // This mirrors fetchAndMatchEQData for the ADC lists. It differs only in the MMKV keys it
        // reads and in the fetch methods it calls.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            CountDownLatch latch = new CountDownLatch(2);
            List<EQListDataRes.EQData> normalEQs = new ArrayList<>();
            List<EQListDataRes.EQData> customEQs = new ArrayList<>();
            boolean[] hasError = {false};

            // 从 MMKV 获取已选择的 ADC EQ tag
            int selectedTag = MMKV.defaultMMKV().decodeInt(ADC_EQ_TAG_KEY_PREFIX, 0);
            // 优先使用试听配置
            int auditionTag = MMKV.defaultMMKV().decodeInt(ADC_EQ_AUDITION_TAG, 0);
            // A nonzero audition tag overrides the stored selection. Example: selected 5 with
            // audition 0 gives 5; audition 7 gives 7. Because 0 is treated as "none", an audition
            // tag of 0 can never override.
            if (auditionTag != 0) {
                selectedTag = auditionTag;
            }

            // fetchAdcPresetEQData reports null data as an error. fetchAdcCustomEQData, below,
            // turns null data into an empty list.
            fetchAdcPresetEQData(new OnCloudListener<List<EQListDataRes.EQData>>() {
                @Override
                public void onCloudResponse(List<EQListDataRes.EQData> data) {
                    normalEQs.addAll(data);
                    latch.countDown();
                }

                @Override
                public void onCloudError(int errorCode, String errorMessage) {
                    // Either branch can set the shared flag. The worker reads it only after await,
                    // once both branches have counted down.
                    hasError[0] = true;
                    latch.countDown();
                }
            });

            fetchAdcCustomEQData(new OnCloudListener<List<EQListDataRes.EQData>>() {
                @Override
                public void onCloudResponse(List<EQListDataRes.EQData> data) {
                    customEQs.addAll(data);
                    latch.countDown();
                }

                @Override
                public void onCloudError(int errorCode, String errorMessage) {
                    hasError[0] = true;
                    latch.countDown();
                }
            });

            try {
                // The wait lasts for both callbacks, exactly as in the non-ADC fetch.
                latch.await();

                if (hasError[0]) {
                    // On any failure, this path also saves nothing and returns no partial list.
                    listener.onCloudError(-1, "Failed to fetch ADC EQ data from server or device.");
                    return;
                }

                List<EQListDataRes.EQData> eqList = new ArrayList<>();
                eqList.addAll(normalEQs);
                eqList.addAll(customEQs);

                // The saveEQDataToDb call after this loop first clears every custom and normal
                // row. ADC results therefore replace whatever the non-ADC fetch stored, and the
                // reverse also holds.
                for (EQListDataRes.EQData eq : eqList) {
                    eq.setSelected(eq.getTag() == selectedTag);
                    // Type is decided by membership in the preset list, with the same equals-based
                    // rule as the DAC fetch.
                    eq.setType(normalEQs.contains(eq) ? "normal" : "custom");
                }

                // 保存到数据库（ADC 数据也必须保存）
                saveEQDataToDb(eqList);

                // 根据 isCustom 参数过滤
                List<EQListDataRes.EQData> filteredList = new ArrayList<>();
                // The filtering matches the DAC variant: isCustom picks "custom" rows, otherwise
                // "normal" rows.
                for (EQListDataRes.EQData eq : eqList) {
                    if (isCustom && "custom".equals(eq.getType())) {
                        filteredList.add(eq);
                    } else if (!isCustom && "normal".equals(eq.getType())) {
                        filteredList.add(eq);
                    }
                }

                // The listener is called on the temporary worker thread, not on the main thread.
                listener.onCloudResponse(filteredList);
            } catch (InterruptedException e) {
                listener.onCloudError(-1, "Interrupted while fetching ADC EQ data.");
            }
        });
        executorService.shutdown();
    }

    /**
     * 获取预制的 EQ 数据。
     *
     * @param listener 云监听器，用于处理结果
     */
    public void fetchPresetEQData(OnCloudListener<List<EQListDataRes.EQData>> listener) {
        // The cloud response is unwrapped: success needs both code 0 and non-null data.
        CloudEQAPI.getInstance().getNormalEQList(new OnCloudListener<EQListDataRes>() {
            @Override
            public void onCloudResponse(EQListDataRes result) {
                // Code 0 with null data falls to the else branch and is reported as an error using
                // the server's own code and message.
                if (result.getCode() == 0 && result.getData() != null) {
                    listener.onCloudResponse(result.getData());
                } else {
                    listener.onCloudError(result.getCode(), result.getMsg());
                }
            }

            @Override
            public void onCloudError(int errorCode, String errorMessage) {
                // Transport-level failures pass through with their original code and message.
                listener.onCloudError(errorCode, errorMessage); // 将错误信息传递给监听器
            }
        });
    }

    /**
     * 获取预制的 ADC EQ 数据。
     *
     * @param listener 云监听器，用于处理结果
     */
    public void fetchAdcPresetEQData(OnCloudListener<List<EQListDataRes.EQData>> listener) {
        // This is the same unwrapping as the preset fetch, applied to the ADC preset list.
        CloudEQAPI.getInstance().getAdcNormalEQList(new OnCloudListener<EQListDataRes>() {
            @Override
            public void onCloudResponse(EQListDataRes result) {
                // Null data counts as an error here, as it does in the other preset fetch.
                if (result.getCode() == 0 && result.getData() != null) {
                    listener.onCloudResponse(result.getData());
                } else {
                    listener.onCloudError(result.getCode(), result.getMsg());
                }
            }

            @Override
            public void onCloudError(int errorCode, String errorMessage) {
                listener.onCloudError(errorCode, errorMessage);
            }
        });
    }

    /**
     * 获取自定义 EQ 数据。
     *
     * @param listener 云监听器，用于处理结果
     */
    public void fetchCustomEQData(OnCloudListener<List<EQListDataRes.EQData>> listener) {
        // The custom list is unwrapped with the same code-0-and-non-null rule as the presets.
        CloudEQAPI.getInstance().getCustomEQList(new OnCloudListener<EQListDataRes>() {
            @Override
            public void onCloudResponse(EQListDataRes result) {
                // Unlike the ADC custom fetch, this one does not sort, so entries keep the
                // server's order.
                if (result.getCode() == 0 && result.getData() != null) {
                    listener.onCloudResponse(result.getData());
                } else {
                    listener.onCloudError(result.getCode(), result.getMsg());
                }
            }

            @Override
            public void onCloudError(int errorCode, String errorMessage) {
                listener.onCloudError(errorCode, errorMessage);
            }
        });
    }

    /**
     * 获取自定义 ADC EQ 数据。
     *
     * @param listener 云监听器，用于处理结果
     */
    public void fetchAdcCustomEQData(OnCloudListener<List<EQListDataRes.EQData>> listener) {
        CloudEQAPI.getInstance().getAdcCustomEQList(new OnCloudListener<EQListDataRes>() {
            @Override
            public void onCloudResponse(EQListDataRes result) {
                // Only code 0 is a success. Any other code is forwarded as an error carrying the
                // server message.
                if (result.getCode() == 0) {
                    List<EQListDataRes.EQData> data = result.getData();
                    // Null data with code 0 becomes an empty list, so a user with no custom ADC
                    // EQs is not treated as a failure.
                    if (data != null) {
                        // The list is sorted in place by ascending tag. Example: tags 3, 1, 2 come
                        // back as 1, 2, 3.
                        Collections.sort(data, new Comparator<EQListDataRes.EQData>() {
                            @Override
                            public int compare(EQListDataRes.EQData o1, EQListDataRes.EQData o2) {
                                return o1.getTag() - o2.getTag();
                            }
                        });
                        // This fetcher tolerates a null listener, which the other fetchers do not
                        // check for.
                        if (listener != null) listener.onCloudResponse(data);
                    } else {
                        if (listener != null) listener.onCloudResponse(new ArrayList<>());
                    }
                } else {
                    // The server code and message are passed on unchanged.
                    if (listener != null) listener.onCloudError(result.getCode(), result.getMsg());
                }
            }

            @Override
            public void onCloudError(int errorCode, String errorMessage) {
                // 处理错误
                if (listener != null) listener.onCloudError(errorCode, errorMessage);
            }
        });
    }

    /**
     * 保存或更新当前选中的 ADC EQ tag
     */
    public void setCurrentAdcEQTag(int adcEqTag) {
        // This writes the shared deviceEQTag as well as the ADC key. The CB1100AU flash save later
        // sends deviceEQTag, and it holds whichever tag setter ran last.
        deviceEQTag = adcEqTag;
        MMKV.defaultMMKV().encode(ADC_EQ_TAG_KEY_PREFIX, adcEqTag);
    }

    /**
     * 保存或更新试听的 ADC EQ tag
     */
    public void setAuditionAdcEQTag(int adcEqTag) {
        // This also overwrites deviceEQTag, so choosing an ADC audition tag changes the tag a
        // later CB1100AU saveEQ2Flash sends.
        deviceEQTag = adcEqTag;
        MMKV.defaultMMKV().encode(ADC_EQ_AUDITION_TAG, adcEqTag);
    }

    /**
     * 获取 ADC 自定义 EQ 名称（与普通 EQ 相同逻辑）
     */
    public String[] getAllCustomAdcEqNames() {
        // ADC and DAC custom EQs are read from the same custom rows, so both return identical
        // names.
        return getAllCustomEqNames();
    }

    /**
     * 获取 ADC 自定义 EQ ID（与普通 EQ 相同逻辑）
     */
    public int[] getAllCustomAdcEqID() {
        // Returns the same ids as getAllCustomEqID.
        return getAllCustomEqID();
    }

    /**
     * 获取 ADC 自定义 EQ Tag（与普通 EQ 相同逻辑）
     */
    public int[] getAllCustomAdcEQTags() {
        // Returns the same tags as getAllCustomEQTags.
        return getAllCustomEQTags();
    }


    /**
     * A null or empty list leaves the table as it was. Otherwise the write runs on its own
     * executor, so callers may get their response before the rows are stored.
     */
    private void saveEQDataToDb(List<EQListDataRes.EQData> data) {
        if (data != null && !data.isEmpty()) {
            ExecutorService dbExecutor = Executors.newSingleThreadExecutor();
            dbExecutor.execute(() -> {
                // Both types are cleared before the insert, so afterwards the table's normal and
                // custom rows are exactly the entries of this list.
                db.eqConfigDao().clearEQDataByType("custom");
                db.eqConfigDao().clearEQDataByType("normal");
                // 插入所有 EQ 数据
                for (EQListDataRes.EQData eqData : data) {
                    // Each EQData is copied field by field into a fresh entity row.
                    EqConfig eqConfig = new EqConfig();
                    eqConfig.setId(eqData.getId());
                    eqConfig.setTag(eqData.getTag());
                    eqConfig.setName(eqData.getEqName());
                    eqConfig.setNameCn(eqData.getEqNameCn());
                    eqConfig.setNameEn(eqData.getEqNameEn());
                    // Band parameters are stored as a JSON string, serialized with Gson.
                    eqConfig.setParams(new Gson().toJson(eqData.getParams()));
                    // Type is the "normal" or "custom" string the fetch loop assigned. Later
                    // queries by type depend on it.
                    eqConfig.setType(eqData.getType());
                    // The selected flag is stored so that later DB reads can restore the
                    // highlighted entry.
                    eqConfig.setSelected(eqData.isSelected());
                    db.eqConfigDao().insert(eqConfig);
                }
            });
            // As in the fetch methods, shutdown lets the queued insert run to completion.
            dbExecutor.shutdown();
        }
    }

    

    /**
     * 更新 EQ 选中状态
     *
     * @param tag    EQ tag
     * @param custom 是否自定义
     */
    public void updateEQSelectionInDb(int tag, boolean custom) {
        // The scan and updates run on a temporary worker thread, not on the caller's thread.
        ExecutorService dbExecutor = Executors.newSingleThreadExecutor();
        dbExecutor.execute(() -> {
            // Only rows of the chosen type are touched, so selecting a custom EQ leaves the normal
            // rows' selected flags as they were.
            List<EqConfig> eqDataList = custom ? db.eqConfigDao().getCustomEQData() : db.eqConfigDao().getNormalEQData();
            for (EqConfig eqData : eqDataList) {
                // Every row is rewritten. Example: tag 3 among tags 1, 2, 3 gives selected false,
                // false, true, and more than one row can end up selected if tags repeat.
                if (eqData.getTag() == tag) {
                    eqData.setSelected(true);
                    LogUtil.d("EQ Data EQ Data EQ Data EQ Data EQ Data 8：" + tag);

                } else {
                    eqData.setSelected(false);
                    LogUtil.d("EQ Data EQ Data EQ Data EQ Data EQ Data 9：" + eqData.getTag());

                }
                // update is called for each row, including rows whose flag did not change.
                db.eqConfigDao().update(eqData);
            }

            // The event is posted only after every row has been written, so subscribers that
            // re-read the table see the new flags.
            EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
        });
        dbExecutor.shutdown();
    }

    /**
     * 删除自定义 EQ 数据。
     */
    public void deleteCustomEQ(boolean isADCEQ, Map<String, Object> params, OnCloudListener<Boolean> listener) {
        // The isADCEQ flag and the params map are passed to the cloud call unchanged.
        CloudEQAPI.getInstance().delectedCustomEQ(isADCEQ,params, new OnCloudListener<BaseRes>() {
            @Override
            public void onCloudResponse(BaseRes result) {
                // A null result and a nonzero code are both reported as false rather than as an
                // error.
                if (result != null && result.code == 0) {
                    listener.onCloudResponse(true);
                    ExecutorService dbExecutor = Executors.newSingleThreadExecutor();
                    dbExecutor.execute(() -> {
                        // The local row is removed only after the server reports code 0, and after
                        // the listener has already been told true. The "id" value must be boxed as
                        // Integer, or the cast throws on this worker thread. Its value is passed
                        // to deleteById.
                        if (params.containsKey("id")) {
                            int id = (int) params.get("id");
                            db.eqConfigDao().deleteById(id);
                        }
                    });
                    dbExecutor.shutdown();
                } else {
                    // A server refusal reports false through onCloudResponse. Only transport
                    // failures use onCloudError.
                    listener.onCloudResponse(false);
                }
            }

            @Override
            public void onCloudError(int errorCode, String errorMessage) {
                listener.onCloudError(errorCode, errorMessage);
            }
        });
    }

    /**
     * 删除自定义 EQ 数据。
     */
    public void deleteCustomEQ(Map<String, Object> params, OnCloudListener<Boolean> listener) {
        // This overload always targets the non-ADC list.
        deleteCustomEQ(false, params, listener);
    }

    /**
     * 删除分享的 EQ 数据。
     *
     * @param listener 云监听器，用于处理结果
     */
    public void deleteShareEQ(boolean isADCEQ, Map<String, Object> params, OnCloudListener<Boolean> listener) {
        // Unlike deleteCustomEQ, success here removes nothing from the local database.
        CloudEQAPI.getInstance().delectedShareEQ(isADCEQ, params, new OnCloudListener<BaseRes>() {
            @Override
            public void onCloudResponse(BaseRes result) {
                // Code 0 maps to true and any other code maps to false.
                if (result.code == 0) {
                    listener.onCloudResponse(true);
                } else {
                    listener.onCloudResponse(false);
                }
            }

            @Override
            public void onCloudError(int errorCode, String errorMessage) {
                listener.onCloudError(errorCode, errorMessage);
            }
        });
    }

    /**
     * 删除分享的 EQ 数据。
     *
     * @param listener 云监听器，用于处理结果
     */
    public void deleteShareEQ(Map<String, Object> params, OnCloudListener<Boolean> listener) {
        // Defaults isADCEQ to false.
        deleteShareEQ(false, params, listener);
    }

    /**
     * The paged share list is passed straight through, with no filtering or caching.
     */
    public void fetchAdcShareEQList(int currentPage, int pageSize, OnCloudListener<ShareEQDataRes> listener) {
        CloudEQAPI.getInstance().getAdcShareEQList(currentPage, pageSize, new OnCloudListener<ShareEQDataRes>() {
            @Override
            public void onCloudResponse(ShareEQDataRes response) {
                listener.onCloudResponse(response);
            }

            @Override
            public void onCloudError(int errorCode, String errorMessage) {
                listener.onCloudError(errorCode, errorMessage);
            }
        });
    }

    /**
     * The name filter and the paging values are forwarded unchanged to the cloud call.
     */
    public void fetchAdcOnlineEQList(int currentPage, int pageSize, String eqName, com.cynevan.musicbox.data.api.OnCloudListener<ShareEQDataRes> listener) {
        CloudEQAPI.getInstance().getAdcOnlineEQList(currentPage, pageSize, eqName, new OnCloudListener<ShareEQDataRes>() {
            @Override
            public void onCloudResponse(ShareEQDataRes response) {
                listener.onCloudResponse(response);
            }

            @Override
            public void onCloudError(int errorCode, String errorMessage) {
                listener.onCloudError(errorCode, errorMessage);
            }
        });
    }

    /**
     * This runs on the caller's thread. toMap keeps the first row for each id, and the result is
     * then sorted by id. Example: rows (2,"B"), (1,"A"), (2,"C") give ["A","B"], because the later
     * id-2 row is dropped. The values come from getNameCn.
     */
    public String[] getAllCustomEqNames() {
        return getDb().eqConfigDao().getCustomEQData()
                .stream()
                .collect(Collectors.toMap(EqConfig::getId, config -> config, (existing, replacement) -> existing, LinkedHashMap::new)) // 根据唯一标识去重
                .values()
                .stream()
                .sorted(Comparator.comparingInt(EqConfig::getId))  // 按照 ID 排序
                .map(EqConfig::getNameCn)  // 获取自定义名称
                .toArray(String[]::new); // 转化为数组
    }

    /**
     * Ids are sorted and then deduplicated. Example: ids 3, 1, 3 give [1, 3].
     */
    public int[] getAllCustomEqID() {
        return getDb().eqConfigDao().getCustomEQData()
                .stream()
                .sorted(Comparator.comparingInt(EqConfig::getId)) // 先按照 ID 排序
                .mapToInt(EqConfig::getId)
                .distinct() // 去重
                .toArray(); // 转化为数组
    }

    /**
     * Tags are emitted in id order and deduplicated by tag value, keeping each first occurrence.
     * Example: id 1 tag 5 and id 2 tag 5 give ids [1,2] but tags [5], so this array and the id
     * array can differ in length.
     */
    public int[] getAllCustomEQTags() {
        return getDb().eqConfigDao().getCustomEQData()
                .stream()
                .sorted(Comparator.comparingInt(EqConfig::getId)) // 先按照 ID 排序
                .mapToInt(EqConfig::getTag)
                .distinct() // 去重
                .toArray(); // 转化为数组
    }

    /**
     * 未获得 USB 权限时调用，发布一个 DeviceEvent 通知该状态。
     */
    @Override
    public void onUsbPermissionNotGranted() {
        // Screens learn about the missing USB permission only through this event.
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DEVICE_NO_PERMISSION));
    }

    /**
     * 响应设备被移除的回调方法。
     */
    @Override
    public void onMBDeviceDetached() {
        // The event is posted first, and then the Flutter side is told about the detach.
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DEVICE_DETACHED));
        FlutterEngineManager.getInstance().onDeviceDetached();
    }

    /**
     * 响应设备被连接的回调方法。
     *
     * @param device 表示连接的设备，类型为 MBDevice。
     */
    @Override
    public void onMBDeviceConnected(MBDevice device) {
        // The connected device travels with the event, so subscribers can read it without asking
        // MBDeviceManager.
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DEVICE_CONNECTED, device));
    }

    /**
     * 当连接失败时调用此方法。
     * 此方法负责处理连接失败事件，发布相应的事件。
     */
    @Override
    public void onMBDeviceConnectFailed() {
        // Connection failures are only broadcast. No retry is started here.
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DEVICE_CONNECT_FAILED));
    }

    /**
     * 读取 MB 设备数据的结果回调方法。
     *
     * @param cmd    发出的命令
     * @param status 返回的状态码
     * @param data   返回的数据
     */
    @Override
    public void onMBDataReadResult(int cmd, int status, byte[] data) {
        // A successful EQ-data read gets special handling. Every other command, and every failed
        // status, is forwarded unchanged.
        if (cmd == MBCmd.RW_EQ_DATA && status == 0) { // 检查命令和状态是否成功
            // A successful EQ read only counts when the reply has more than 36 bytes. A shorter
            // successful reply posts no event at all.
            if (null != data && data.length > 36) {
                // Java bytes are signed, so the mask maps the byte to 0..255 before the lookup.
                // Example: byte -1 becomes tag 255.
                byte tag = data[36];
                getEqConfigByTag(tag & 0xFF);
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DEVICE_READ_RESULT, status, cmd, data)); // 发布数据读取事件
            }
        } else {
            // Failed reads arrive here too, possibly with null data. Subscribers must check status
            // before they use data.
            EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DEVICE_READ_RESULT, status, cmd, data)); // 发布其他数据读取事件
        }
    }

    /**
     * 写入 MB 设备数据的结果回调方法。
     *
     * @param cmd    发出的命令
     * @param status 返回的状态码
     */
    @Override
    public void onMBDataWriteResult(int cmd, int status) {
        // The (Object) cast boxes cmd, so it is passed as an Object argument to the DeviceEvent
        // constructor.
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DEVICE_WRITE_RESULT, status, (Object) cmd)); // 发布数据写入事件
    }

    /**
     * 判断当前设备是否为 CB1100AU 设备
     *
     * @return 如果是 CB1100AU 设备，返回 true；否则返回 false
     */
    private boolean isCb1100AuDevice() {
        // Every CB1100AU branch in this class depends on this scheme-number comparison.
        return MBDeviceManager.getInstance().getCurrentSchemeNo() == 24;
    }

    /**
     * 判断当前设备是否为 BP1532 设备
     *
     * @return 如果是 BP1532 设备，返回 true；否则返回 false
     */
    public boolean isBp1532Device() {
        // The answer comes from the live scheme number in MBDeviceManager, not from the cached
        // product info.
        return MBDeviceManager.getInstance().getCurrentSchemeNo() == Bp1532BleManager.SCHEME_NO;
    }

    /**
     * 判断当前设备是否为 DAH8972 设备
     *
     * @return 如果是 DAH8972 设备，返回 true；否则返回 false
     */
    public boolean isDah8972Device() {
        // The scheme constant defined by the DAH8972 BLE manager is used for the comparison.
        return MBDeviceManager.getInstance().getCurrentSchemeNo() == Dah8972BleManager.SCHEME_NO;
    }

    private boolean isCX31993Device() {
        // Most routing methods check this first, so CX31993 takes priority over the CB1100AU and
        // WPCB branches.
        return MBDeviceManager.getInstance().getCurrentSchemeNo() == CX31993Protocol.SCHEME_NO;
    }

    public void openDevice() {
        // Opens a device only if MBDeviceManager finds one. The outcome arrives later through the
        // listener callbacks.
        MBDeviceManager.getInstance().findAndOpenMBDeviceIfExist(); // 打开存在的设备
    }

    public void releaseDevice() {
        // The state listener is unregistered first, and then the device is released.
        MBDeviceManager.getInstance().unregisterDeviceStateLister(); // 注销设备状态监听器
        MBDeviceManager.getInstance().releaseDevice(); // 释放设备
    }


    /**
     * 更新设备的音效参数配置。
     *
     * @param eqIndex     滤波器索引
     * @param eqFreqHertz 音效频率（单位：Hz）
     * @param eqGain      音效增益（单位：dB）
     * @param eqQValue    音效Q值，控制频带宽度
     * @param eqStatus    滤波器类型
     * @param delay       偏移
     * @param channel     选中的索引
     */
    public void updateEQData(int eqIndex, int eqFreqHertz, double eqGain, double eqQValue, int eqStatus, int delay, int channel) {
        // CX31993 writes are queued on the shared executor and the method returns at once. Callers
        // get no completion callback.
        if (isCX31993Device()) {
            cx31993Executor.execute(() -> {
                CX31993DataSender sender = CX31993DataSender.getInstance();
                // CX31993 bands are numbered from 1, so eqIndex 0 is sent as band 1.
                int dacBand = eqIndex + 1;
                // The delay and channel values are not part of the CX31993 call. Only gain,
                // frequency, Q and filter type are sent.
                boolean result = sender.setDacPeq(dacBand, (float) eqGain, eqFreqHertz, (float) eqQValue, eqStatus);
                android.util.Log.d("AppManager", "CX31993 setDacPeq band=" + dacBand + ", result=" + result);
            });
            return;
        }
        // The CB1100AU and WPCB senders report to this object, so their results surface as
        // EVENT_DEVICE_WRITE_RESULT posts.
        if (isCb1100AuDevice()) {
            CB1100AUDataSender.getInstance().updateEQData(eqIndex, eqFreqHertz, eqGain, eqQValue, eqStatus, delay, channel, AppManager.this);
        } else {
            // 调用 WPCBDataSender 更新 EQ 数据
            WPCBDataSender.getInstance().updateEQData(eqIndex, eqFreqHertz, eqGain, eqQValue, eqStatus, delay, channel, AppManager.this);
        }
    }

    /**
     * 向设备发送特定的 ADC EQ 配置。
     *
     * @param index     数据索引
     * @param freq      EQ 频率
     * @param gain      EQ 增益
     * @param q         EQ 带宽
     * @param type      EQ 滤波器类型
     * @param appendTo  启用标志
     * @param playIndex EQ 索引
     */
    public void updateAdcEQData(int index, int freq, float gain, float q, int type, int appendTo, int playIndex) {
        // ADC bands on CX31993 go through the same serialized executor as DAC bands.
        if (isCX31993Device()) {
            cx31993Executor.execute(() -> {
                CX31993DataSender sender = CX31993DataSender.getInstance();
                // This is the same 1-based conversion as for the DAC bands: index 7 becomes band
                // 8.
                int adcBand = index + 1;
                boolean result = sender.setAdcPeq(adcBand, gain, freq, q, type);
                android.util.Log.d("AppManager", "CX31993 setAdcPeq band=" + adcBand + ", result=" + result);
            });
            return;
        }
        // CB1100AU sends nothing for ADC EQ writes, so no write-result event follows.
        if (isCb1100AuDevice()) {
            return;
        }
        // 调用 WPCBDataSender 更新 EQ 数据
        WPCBDataSender.getInstance().updateAdcEQData(index, freq, gain, q, type, appendTo, playIndex, AppManager.this);
    }

    /**
     * 向 KT 设备发送 EQ 频段配置。
     *
     * @param freqList EQ 频段列表
     * @param resetId  EQ 索引
     * @param isDac    是否为 DAC
     */
    public void updateKtAdcEQData(List<Map<String, Object>> freqList, int resetId, boolean isDac) {
        // This call does not check the scheme number. It always goes to the KT sender.
        WPKTDataSender.getInstance().sendAdcEqBands(freqList, resetId, isDac);
    }

    /**
     * 更新 EQ2 寄存器的状态，确保音效配置生效。
     */
    public void updateEQ2Register() {
        // CX31993 has no EQ2 register step, so this is a no-op for it.
        if (isCX31993Device()) {
            return;
        }
        // The sender's result is reported back to this object.
        if (isCb1100AuDevice()) {
            CB1100AUDataSender.getInstance().updateEQ2Register(AppManager.this);
        } else {
            // 调用 WPCBDataSender 更新 EQ2 寄存器
            WPCBDataSender.getInstance().updateEQ2Register(AppManager.this);
        }
    }

    /**
     * 更新 EQ2 寄存器（指定 eqIndex）
     *
     * @param eqIndex EQ 索引
     */
    public void updateEQ2Register(int eqIndex) {
        // Same skip as the no-argument overload.
        if (isCX31993Device()) {
            // CX31993 不使用 EQ2 寄存器
            return;
        }
        // The index is forwarded, letting the sender address a specific EQ slot.
        if (isCb1100AuDevice()) {
            CB1100AUDataSender.getInstance().updateEQ2Register(eqIndex, AppManager.this);
        } else {
            WPCBDataSender.getInstance().updateEQ2Register(eqIndex, AppManager.this);
        }
    }

    /**
     * 更新 ADCEQ2 寄存器
     */
    public void updateAdcEQ2Register() {
        // The CX31993 ADC path writes bands directly and has no register commit.
        if (isCX31993Device()) {
            return;
        }
        // CB1100AU sends nothing here.
        if (isCb1100AuDevice()) {
            // TODO: CB1100AU 的 ADC EQ 更新
        } else {
            // 调用 WPCBDataSender 更新 ADCEQ2 寄存器
            WPCBDataSender.getInstance().updateAdcEQ2Register(AppManager.this);
        }
    }

    /**
     * 更新 ADCEQ2 寄存器（指定 eqIndex）
     *
     * @param eqIndex EQ 索引
     */
    public void updateAdcEQ2Register(int eqIndex) {
        // Same routing as the no-argument ADC overload.
        if (isCX31993Device()) {
            return;
        }
        // For CB1100AU nothing is sent and no callback fires.
        if (isCb1100AuDevice()) {
            // TODO: CB1100AU 的 ADC EQ 更新
        } else {
            // 调用 WPCBDataSender 更新 ADCEQ2 寄存器
            WPCBDataSender.getInstance().updateAdcEQ2Register(eqIndex, AppManager.this);
        }
    }

    /**
     * 保存音效到闪存，持久化音效配置
     */
    public void saveEQ2Flash() {
        // CX31993 saves the DAC EQ as one command on the executor. Its result is only logged.
        if (isCX31993Device()) {
            cx31993Executor.execute(() -> {
                boolean ret = CX31993DataSender.getInstance().saveDacEq();
                android.util.Log.d("AppManager", "CX31993 saveDacEq result=" + ret);
            });
            return;
        }
        if (isCb1100AuDevice()) {
            // The CB1100AU save uses deviceEQTag, the last value written by any of the four tag
            // setters, including the ADC ones.
            CB1100AUDataSender.getInstance().saveEQ2Flash(deviceEQTag, AppManager.this);
        } else {
            // 调用 WPCBDataSender 保存 EQ2 到闪存
            WPCBDataSender.getInstance().saveEQ2Flash(AppManager.this);
        }
    }

    /**
     * 保存音效索引到闪存（使用指定索引）
     *
     * @param eqIndex 音效索引
     */
    public void saveEQ2Flash(int eqIndex) {
        // The index is not used on CX31993; the whole DAC EQ is saved.
        if (isCX31993Device()) {
            cx31993Executor.execute(() -> {
                boolean ret = CX31993DataSender.getInstance().saveDacEq();
                android.util.Log.d("AppManager", "CX31993 saveDacEq result=" + ret);
            });
            return;
        }
        if (isCb1100AuDevice()) {
            // The index is passed through, so the CB1100AU sender saves that slot instead of
            // deviceEQTag.
            CB1100AUDataSender.getInstance().saveEQ2Flash(eqIndex, AppManager.this);
        } else {
            WPCBDataSender.getInstance().saveEQ2Flash(eqIndex, AppManager.this);
        }
    }

    /**
     * 保存 ADC EQ 到闪存，持久化配置
     */
    public void saveAdcEQ2Flash() {
        // CX31993 ADC saves go through the same single thread, after any band writes that are
        // still queued.
        if (isCX31993Device()) {
            cx31993Executor.execute(() -> {
                boolean ret = CX31993DataSender.getInstance().saveAdcEq();
                android.util.Log.d("AppManager", "CX31993 saveAdcEq result=" + ret);
            });
            return;
        }
        // CB1100AU sends nothing for an ADC flash save.
        if (isCb1100AuDevice()) {
            // TODO: CB1100AU 的 ADC EQ 保存
        } else {
            // 调用 WPCBDataSender 保存 ADC EQ 到闪存
            WPCBDataSender.getInstance().saveAdcEQ2Flash(AppManager.this);
        }
    }

    /**
     * 保存 ADC EQ 到闪存（使用指定索引）
     *
     * @param arrIndex EQ 索引
     */
    public void saveAdcEQ2Flash(int arrIndex) {
        // arrIndex is not used on CX31993.
        if (isCX31993Device()) {
            cx31993Executor.execute(() -> {
                boolean ret = CX31993DataSender.getInstance().saveAdcEq();
                android.util.Log.d("AppManager", "CX31993 saveAdcEq result=" + ret);
            });
            return;
        }
        if (isCb1100AuDevice()) {
            // TODO: CB1100AU 的 ADC EQ 保存
        } else {
            // Only the WPCB sender receives the index.
            WPCBDataSender.getInstance().saveAdcEQ2Flash(arrIndex, AppManager.this);
        }
    }

    /**
     * 读取 ADC 音效数据
     */
    public void readAdcEQData(int index, IMBDataCallback callback) {
        // CB1100AU answers at once, on the caller's thread, with command 0, status -1 and null
        // data.
        if (isCb1100AuDevice()) {
            // CB1100AU 不支持，直接回调失败
            if (null != callback) callback.onMBDataReadResult(0, -1, null);
        } else {
            // 调用 WPCBDataSender 读取 ADC EQ 数据
            WPCBDataSender.getInstance().readAdcEQData(index, callback);
        }
    }

    /**
     * There are two paths. CB1100AU performs a factory reset followed by a tag save. The other
     * devices run four sender calls counted through one shared callback.
     */
    public void resetEQ2Default(final OnResetCompleteListener listener) {
        try {
            if (isCb1100AuDevice()) {
                // CB1100AU 恢复出厂设置逻辑
                AtomicBoolean completed = new AtomicBoolean(false);

                // Two callbacks are chained: the tag save starts only after the factory-reset
                // write succeeds.
                CB1100AUDataSender.getInstance().resetFactoryEQ(new MBDataCallbackAdapter() {

                    @Override
                    public void onMBDataWriteResult(int command, int status) {
                        // getAndSet lets only the first write result continue. Any later result
                        // from the same reset is ignored.
                        if (completed.getAndSet(true)) return;

                        if (status == 0) {
                            // After a successful reset, tag -1 is written to the device.
                            CB1100AUDataSender.getInstance().saveEqTagOnly(-1, true, new MBDataCallbackAdapter() {
                                @Override
                                public void onMBDataWriteResult(int command, int status) {
                                    if (status == 0) {
                                        // -1 is stored as the DAC current and audition tags. The
                                        // WPCB path stores 0 instead.
                                        deviceEQTag = -1;
                                        setCurrentEQTag(-1);
                                        setAuditionEQTag(-1);
                                        listener.onComplete();
                                    } else {
                                        // A failed tag save reports onError even though the
                                        // factory reset itself succeeded.
                                        listener.onError();
                                    }
                                }
                            });
                        } else {
                            listener.onError();
                        }
                    }
                });
                return;
            }

            // The count matches the four sender calls below. Any success delivered to the three
            // overridden methods counts, whichever call produced it.
            final AtomicInteger taskCounter = new AtomicInteger(4);
            final AtomicBoolean hasError = new AtomicBoolean(false);

            MBDataCallbackAdapter sharedCallback = new MBDataCallbackAdapter() {
                private void handleTaskComplete() {
                    // Trace: three successes bring the count to 1 and nothing happens; the fourth
                    // brings it to 0 and fires onComplete. If an error came first, onError has
                    // already fired and onComplete never does.
                    if (taskCounter.decrementAndGet() == 0 && !hasError.get()) {
                        listener.onComplete();
                    }
                }

                private void handleError() {
                    // compareAndSet ensures that several failures produce only one onError.
                    if (hasError.compareAndSet(false, true)) {
                        listener.onError();
                    }
                }

                // This is the ENC write result. A nonzero result counts as a failure.
                @Override
                public void onWriteENCData(int result, int val) {
                    if (result != 0) {
                        handleError();
                    } else {
                        handleTaskComplete();
                    }
                }

                // Generic write results from the offset write and the clear both reach this
                // method.
                @Override
                public void onMBDataWriteResult(int command, int status) {
                    if (status != 0) {
                        handleError();
                    } else {
                        handleTaskComplete();
                    }
                }

                // A nonzero restore status fails the reset.
                @Override
                public void onRestoreDefaultEffectSettingsResult(int status) {
                    if (status != 0) {
                        handleError();
                    } else {
                        handleTaskComplete();
                    }
                }
            };

            // These calls are issued without waiting for each other. Their results may arrive in
            // any order.
            WPCBDataSender.getInstance().writeENCStatus(true, sharedCallback);
            WPCBDataSender.getInstance().updateADCOffset(0f, sharedCallback);
            WPCBDataSender.getInstance().clearDeviceData(sharedCallback);
            WPCBDataSender.getInstance().restoreDefaultEffectSettings(sharedCallback);
            // The band defaults are sent at once, without waiting for the counter. They report to
            // AppManager, so their results become events rather than reaching the listener.
            processAndSendDeviceEQData();
            processAndSendAdcDeviceEQData();
        } catch (Exception e) {
            // Only exceptions thrown synchronously by these calls land here. Asynchronous failures
            // come through the callback.
            listener.onError();
        }
    }

    /**
     * This is the ADC variant of the reset. It skips restoreDefaultEffectSettings and the DAC band
     * defaults.
     */
    public void resetAdcEQ2Default(final OnResetCompleteListener listener) {
        try {
            // CB1100AU reports success at once, without sending any command.
            if (isCb1100AuDevice()) {
                // TODO: CB1100AU 的 ADC EQ 恢复出厂设置
                listener.onComplete();
                return;
            }

            // onComplete fires once three successful results have reached sharedCallback with no
            // failure before them.
            final AtomicInteger taskCounter = new AtomicInteger(3);
            final AtomicBoolean hasError = new AtomicBoolean(false);

            // This callback does not override onRestoreDefaultEffectSettingsResult, so such
            // results do not count.
            MBDataCallbackAdapter sharedCallback = new MBDataCallbackAdapter() {
                private void handleTaskComplete() {
                    // The count reaches 0 only on the third success, and only if no error was seen
                    // first.
                    if (taskCounter.decrementAndGet() == 0 && !hasError.get()) {
                        listener.onComplete();
                    }
                }

                private void handleError() {
                    // At most one onError is sent, however many failures arrive.
                    if (hasError.compareAndSet(false, true)) {
                        listener.onError();
                    }
                }

                @Override
                public void onWriteENCData(int result, int val) {
                    // Any nonzero ENC result takes the error path.
                    if (result != 0) {
                        handleError();
                    } else {
                        handleTaskComplete();
                    }
                }

                @Override
                public void onMBDataWriteResult(int command, int status) {
                    // Write failures from the offset write or the clear take the same error path.
                    if (status != 0) {
                        handleError();
                    } else {
                        handleTaskComplete();
                    }
                }
            };

            // The three counted calls go out back to back.
            WPCBDataSender.getInstance().writeENCStatus(true, sharedCallback);
            WPCBDataSender.getInstance().updateADCOffset(0f, sharedCallback);
            WPCBDataSender.getInstance().clearDeviceData(sharedCallback);
            // ADC defaults are sent outside the counter, through AppManager's own callback.
            processAndSendAdcDeviceEQData();
        } catch (Exception e) {
            // A synchronous exception from any of these calls is reported as onError.
            listener.onError();
        }
    }

    /**
     * Long messages are split into chunks of at most 4000 characters. Example: 9000 characters are
     * logged as 0–4000, 4000–8000 and 8000–9000.
     */
    public static void logLong(String tag, String msg) {
        int maxLogSize = 4000;
        if (msg.length() > maxLogSize) {
            for (int i = 0; i < msg.length(); i += maxLogSize) {
                Log.d(tag, msg.substring(i, Math.min(msg.length(), i + maxLogSize)));
            }
        } else {
            // Short messages are logged as a single entry.
            Log.d(tag, msg);
        }
    }

    /**
     * 回调接口，用于在重置操作完成时通知调用者。
     */
    public interface OnResetCompleteListener {
        /**
         * 重置操作成功时调用此方法。
         */
        void onComplete();

        /**
         * 当重置操作失败时调用此回调
         */
        void onError();
    }

    /**
     * ADC read results that reach AppManager are dropped here and are not posted as events.
     */
    @Override
    public void onReadADCData(int result, int value) {
    }

    /**
     * DAC read results that reach AppManager are also dropped.
     */
    @Override
    public void onReadDACData(int result, int value) {
    }

    /**
     * 设置 ADC 偏移
     *
     * @param val 偏移值
     */
    public void updateADCOffset(float val) {
        // CX31993 only logs a warning. No offset is sent.
        if (isCX31993Device()) {
            android.util.Log.w("AppManager", "CX31993 设备暂不支持通过 AppManager.updateADCOffset 下发 Offset");
            return;
        }
        // CB1100AU also sends nothing, and does so without a log.
        if (isCb1100AuDevice()) {
        } else {
            WPCBDataSender.getInstance().updateADCOffset(val, AppManager.this);
        }
    }

    /**
     * 读取 ADC 偏移
     */
    public void readADCOffset(IMBDataCallback cb) {
        // CB1100AU reports failure at once: command 0, status -1, null data.
        if (isCb1100AuDevice()) {
            if (null != cb) cb.onMBDataReadResult(0, -1, null);
        } else {
            // With no callback given, AppManager receives the result and posts it as a read event.
            if (null != cb) WPCBDataSender.getInstance().readADCOffset(cb);
            else WPCBDataSender.getInstance().readADCOffset(AppManager.this);
        }
    }

    /**
     * 设置 DAC 输出偏移
     *
     * @param val 偏移值
     */
    public void updateDACOffset(int val) {
        // CX31993 applies the DAC offset through setSpeakerOffset, on the shared executor.
        if (isCX31993Device()) {
            cx31993Executor.execute(() -> {
                CX31993DataSender sender = CX31993DataSender.getInstance();
                boolean ret = sender.setSpeakerOffset(val);
                android.util.Log.d("AppManager", "CX31993 setSpeakerOffset=" + val + ", result=" + ret);
            });
            return;
        }
        if (isCb1100AuDevice()) {
            // CB1100AU results come back to this object like the other writes.
            CB1100AUDataSender.getInstance().updateDACOffset(val, this);
        } else {
            WPCBDataSender.getInstance().updateDACOffset(val, AppManager.this);
        }
    }

    /**
     * On WPCB this sends the same DAC offset command as updateDACOffset.
     */
    public void updateAdcDACOffset(int val) {
        if (isCX31993Device()) {
            return;
        }
        // CB1100AU sends nothing here.
        if (isCb1100AuDevice()) {
            // TODO: CB1100AU 的 ADC DAC Offset 更新
        } else {
            WPCBDataSender.getInstance().updateDACOffset(val, AppManager.this);
        }
    }

    /**
     * 读取 DAC 偏移
     */
    public void readDACOffset() {
        // CB1100AU gets no read and no callback.
        if (isCb1100AuDevice()) {
        } else {
            // The result arrives in onMBDataReadResult and is posted as a read event.
            WPCBDataSender.getInstance().readDACOffset(AppManager.this);
        }
    }

    /**
     * 读取固件版本，失败时重试
     */
    public void readFwVersionWithRetry(final int maxRetry, final IMBDataCallback cb) {
        // CB1100AU fails at once without any attempt.
        if (isCb1100AuDevice()) {
            if (null != cb) cb.onMBDataReadResult(0, -1, null);
        } else {
            // The retry count and the callback are handled by the WPCB sender.
            WPCBDataSender.getInstance().readFwVersionWithRetry(maxRetry, cb);
        }
    }

    /**
     * When the callback is null, AppManager receives the result, so the RW_EQ_DATA handling in
     * onMBDataReadResult applies.
     */
    public void readEQData(int type, IMBDataCallback callback) {
        if (isCb1100AuDevice()) {
            // CB1100AU 读取当前设备的 EQ tag 信息
            CB1100AUDataSender.getInstance().readEQData(type, callback != null ? callback : AppManager.this);
            return;
        }

        if (callback == null) {
            WPCBDataSender.getInstance().readEQData(type, AppManager.this);
        } else {
            WPCBDataSender.getInstance().readEQData(type, callback);
        }
    }

    /**
     * 检查当前设备是否已连接
     *
     * @return 如果当前设备已连接，返回 true；否则返回 false。
     */
    public boolean curDeviceIsConnected() {
        // 返回设备连接状态
        return MBDeviceManager.getInstance().curDeviceIsConnected();
    }

    /**
     * This is a linear scan over all rows that returns the first tag match, or null. It runs on
     * the caller's thread.
     */
    public EqConfig getEqConfigByTag(int tag) {
        List<com.cynevan.musicbox.data.EqConfig> eqConfigList = getDb().eqConfigDao().getAll();
        for (com.cynevan.musicbox.data.EqConfig eqConfig : eqConfigList) {
            // DAC and ADC rows share the table, so the first row in getAll order wins when a tag
            // appears in both.
            if (eqConfig.getTag() == tag) {
                return eqConfig;
            }
        }
        return null;
    }

    /**
     * 保存或更新当前选中的 EQ tag
     *
     * @param tag EQ tag
     */
    public void setCurrentEQTag(int tag) {
        // deviceEQTag and the MMKV value are written together, so the value in memory and the
        // stored value agree after this call.
        deviceEQTag = tag;
        MMKV.defaultMMKV().encode(EQ_TAG_KEY_PREFIX, tag);
    }

    /**
     * 保存或更新试听的 EQ tag
     *
     * @param tag EQ tag
     */
    public void setAuditionEQTag(int tag) {
        // Choosing an audition tag also replaces deviceEQTag.
        deviceEQTag = tag;
        MMKV.defaultMMKV().encode(EQ_AUDITION_TAG, tag);
    }

    public void applyEQConfig(com.cynevan.musicbox.data.EqConfig config) {
    }


    /**
     * 从 MBDeviceManager 获取连接状态
     */
    public void syncDeviceStatus(UsbDevice usbDevice, UsbDeviceConnection usbDevConn) {
        // 通过 MBDeviceManager 获取当前连接的设备状态
        MBDevice connectedDevice = MBDeviceManager.getInstance().getConnectedDevice();

        if (connectedDevice != null) {
            // The status is turned into a string only to be logged and passed on.
            String deviceStatus = String.valueOf(connectedDevice.getDeviceStatus());
            LogUtil.d("Device Status: " + deviceStatus);

            // 当设备状态更新时，处理更新操作
            handleDeviceStatusUpdate(deviceStatus);
        } else {
            LogUtil.d("No connected device found.");
        }
    }

    // 处理设备状态更新
    private void handleDeviceStatusUpdate(String deviceStatus) {
    }

    /**
     * Returns false until setAgreementAccepted(true) has been stored.
     */
    public boolean isAgreementAccepted() {
        // MMKV 存储协议已接受
        return MMKV.defaultMMKV().decodeBool(AGREEMENT_KEY, false);
    }

    /**
     * The value persists across launches through MMKV.
     */
    public void setAgreementAccepted(boolean isAccepted) {
        // MMKV 存储协议已接受
        MMKV.defaultMMKV().encode(AGREEMENT_KEY, isAccepted);
    }

    /**
     * The id from CloudAPI is turned into a string.
     */
    public String getUserId() {
        return String.valueOf(com.cynevan.musicbox.data.api.CloudAPI.getInstance().getLoginedUserId());
    }

    public EqConfig getEqConfigByName(String userId, String eqConfigName) {
        return new EqConfig();
    }

    /**
     * 旧版本地 EQ 页面按用户记录选中 EQ tag 的 MMKV 键前缀，后接用户 ID
     */
    private static final String SELECTED_TAG_KEY_PREFIX = "selected_tag_";

    /**
     * 某用户在本地保存的全部 EQ 配置，按 id 升序
     */
    public EqConfig[] getAllEqConfigs(String userId) {
        // Rows for other users are not included.
        return getDb().eqConfigDao().getAllByUserId(userId).toArray(new EqConfig[0]);
    }

    /**
     * 为用户补齐默认的自定义 EQ（Custom_1..Custom_4，平直），已有的 tag 不动
     */
    public void checkAndInitUserCustomEqs(String userId) {
        // Each default config is checked on its own, so a user who already has some of the tags
        // only gets the missing ones.
        for (com.valrivan.sdk.musicbox.MBEQConfig config : com.valrivan.sdk.musicbox.MBConstants.DEFAULT_CUSTOM_EQ_CONFIGS) {
            int tag = config.tag.toInt();
            // One DAO query per tag. An existing row for the user and tag is left untouched.
            if (getDb().eqConfigDao().getOneByUserIdAndTag(userId, tag) == null) {
                EqConfig eqConfig = new EqConfig();
                eqConfig.setUserid(userId);
                eqConfig.setTag(tag);
                // The row name comes from the tag constant's name().
                eqConfig.setName(config.tag.name());
                eqConfig.setParams(config.params2JsonString());
                eqConfig.setOffset(config.offset);
                // The insert runs on the caller's thread.
                getDb().eqConfigDao().insert(eqConfig);
            }
        }
    }

    /**
     * 把用户选中的 EQ 逐段写入设备并应用；没有选中记录时不发送
     */
    public void loadAndApplyEQSettings(String userId) {
        // The key includes the user id. Example: user "42" reads "selected_tag_42". With no stored
        // value, the DEFAULT tag is used.
        int tag = MMKV.defaultMMKV().decodeInt(SELECTED_TAG_KEY_PREFIX + userId, MBEQTag.DEFAULT.toInt());
        EqConfig eqConfig = getDb().eqConfigDao().getOneByUserIdAndTag(userId, tag);
        // With no matching row, nothing is sent to the device.
        if (eqConfig == null) {
            return;
        }
        MBEQParam[] params = eqConfig.toMBEQParams();
        // Each stored band index becomes a band write. The row's offset fills the delay argument
        // and its tag fills the channel argument.
        for (int i = 0; i < params.length; i++) {
            // 本地参数不带滤波器类型，按默认类型 2 发送
            updateEQData(i, params[i].freq, params[i].gain, params[i].q, 2, eqConfig.offset, eqConfig.tag);
        }
        // The offset and the register commit follow the band writes, so they come after all band
        // commands.
        updateDACOffset(eqConfig.offset);
        updateEQ2Register();
    }

    /**
     * 设备恢复默认后，用户记录的选中 EQ 也改回 DEFAULT
     */
    public void resetSelectedEqToDefault(String userId) {
        // Only the MMKV selection is reset; the device is not touched.
        MMKV.defaultMMKV().encode(SELECTED_TAG_KEY_PREFIX + userId, MBEQTag.DEFAULT.toInt());
    }

    /**
     * Returns null when no token has been stored.
     */
    public String accessToken() {
        return MMKV.defaultMMKV().decodeString(ACCESSTOKEN_KEY, null);
    }

    /**
     * A null token would be stored as given, with no check here.
     */
    public void setAccessToken(String accessToken) {
        // MMKV 存储用户 AccessToken
        MMKV.defaultMMKV().encode(ACCESSTOKEN_KEY, accessToken);
    }


    /**
     * 处理 EQ 数据并通过设备管理器发送更新。
     * 该方法更新音频均衡器的参数，并向设备发送更新命令。
     * 捕获并记录在更新过程中可能发生的任何异常。
     */
    private void processAndSendDeviceEQData() {
        // 定义 EQ 配置参数：频率、增益、Q 值
        int[] frequencies = {20, 50, 100, 200, 500, 1000, 10000, 20000};  // 频率（Hz）
        // Eight flat bands: every gain is 0 dB and every Q is 0.75, at the listed frequencies.
        float[] gains = {0, 0, 0, 0, 0, 0, 0, 0};                        // 增益（dB）
        float[] qValues = {0.75F, 0.75F, 0.75F, 0.75F, 0.75F, 0.75F, 0.75F, 0.75f};              // Q 值

        // Each band goes through updateEQData, so the writes are routed by scheme number.
        try {
            // 更新每个频段的 EQ 设置
            for (int i = 0; i < 8; i++) {
                // 使用默认参数更新单个 EQ 段
                AppManager.getInstance().updateEQData(i, frequencies[i], gains[i], qValues[i], 2, 0, 0);
            }

            // 将更新后的 EQ 数据保存到 EQ2 寄存器
            AppManager.getInstance().updateEQ2Register();

            // resetDeviceTag
            WPCBDataSender.getInstance().resetEQ2Default(this);

            // 保存并应用重置的标签（TAG）
            AppManager.getInstance().setCurrentEQTag(0);
            // Both DAC tags become 0 here, and both calls also set deviceEQTag to 0.
            AppManager.getInstance().setAuditionEQTag(0);
        } catch (Exception e) {
            // An exception stops the remaining steps; it is printed, not rethrown.
            e.printStackTrace();  // 捕获并打印异常以便调试
        }
    }


    /**
     * 处理 ADC EQ 数据并通过设备管理器发送更新。
     * 该方法更新音频均衡器的参数，并向设备发送更新命令。
     * 捕获并记录在更新过程中可能发生的任何异常。
     */
    private void processAndSendAdcDeviceEQData() {
        // 定义 EQ 配置参数：频率、增益、Q 值
        int[] frequencies = {20, 50, 100, 200, 500, 1000, 10000, 20000};  // 频率（Hz）
        // These are the same flat defaults, applied to the ADC bands.
        float[] gains = {0, 0, 0, 0, 0, 0, 0, 0};                          // 增益（dB）
        float[] qValues = {0.75F, 0.75F, 0.75F, 0.75F, 0.75F, 0.75F, 0.75F, 0.75f};                // Q 值

        // Each band goes through updateAdcEQData, which sends nothing on CB1100AU.
        try {
            // 更新每个频段的 ADC EQ 设置
            for (int i = 0; i < 8; i++) {
                // 使用默认参数更新单个 EQ 段
                AppManager.getInstance().updateAdcEQData(i, frequencies[i], gains[i], qValues[i], 2, 0, 0);
            }

            // 将更新后的 EQ 数据保存到 ADC EQ 寄存器
            AppManager.getInstance().updateAdcEQ2Register();

            // resetADCDeviceTag
            WPCBDataSender.getInstance().resetAdcEQ2Default(this);

            // 保存并应用重置的标签（TAG）
            AppManager.getInstance().setCurrentAdcEQTag(0);
            // The ADC tags become 0, and so does deviceEQTag.
            AppManager.getInstance().setAuditionAdcEQTag(0);

        } catch (Exception e) {
            // As in the DAC variant, a failure is only printed.
            e.printStackTrace();  // 捕获并打印异常以便调试
        }
    }
    
    /**
     * 监听设备事件
     */
    @Subscribe
    public void onDeviceEvent(DeviceEvent event) {
        // EventBus calls this method only while this object is registered with it. Of the possible
        // events, only connection is handled, and only by logging.
        switch (event.what) {
            case DeviceEvent.EVENT_DEVICE_CONNECTED:
                // 设备连接成功，只记录日志，EQ数据读取和恢复交给DeviceFragment处理
                Log.d("AppManager", "Device connected, EQ data will be read in DeviceFragment");
                break;
        }
    }
    
    /**
     * 设备连接后读取EQ数据
     */
    private void readDeviceEQData() {
        // 根据当前设备类型读取相应的EQ数据
        com.cynevan.musicbox.data.api.bean.ProductInfo currentProduct = 
                com.cynevan.musicbox.data.api.CloudAPI.getInstance().getStoredProductInfo();
        
        // KT status is decided from the cached product's scheme string, using the same list as
        // isKTDevice.
        if (currentProduct != null) {
            String schemeNo = currentProduct.getSchemeNo();
            if (schemeNo != null) {
                // The string list here must match isKTDevice, or the two would classify devices
                // differently.
                if (schemeNo.equals("17") || schemeNo.equals("19") || schemeNo.equals("999") || 
                        schemeNo.equals("22") || schemeNo.equals("23") || schemeNo.equals("30")) {
                    // KT设备：调用readEqIndexAsync获取EQ索引
                    com.cynevan.musicbox.manager.device.kt.WPKTDataSender.getInstance().readEqIndexAsync(new com.cynevan.musicbox.manager.device.kt.WPKTDataSender.OnIndexReadListener() {
                        @Override
                        public void onIndexRead(int index) {
                            Log.d("AppManager", "KT设备读取到EQ索引: " + index);
                            // The KT index read from the device becomes the DAC current and
                            // audition tags.
                            deviceEQTag = index;
                            setCurrentEQTag(index);
                            setAuditionEQTag(index);
                            // 通知UI更新数据
                            org.greenrobot.eventbus.EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
                        }

                        @Override
                        public void onError(String error) {
                            // A failed index read is only logged; the stored tags stay as they
                            // were.
                            Log.e("AppManager", "KT设备读取EQ索引失败: " + error);
                        }
                    });
                } else {
                    // 普通设备：调用WPCBDataSender.readEQData
                    WPCBDataSender.getInstance().readEQData(0, new MBDataCallbackAdapter() {
                        @Override
                        public void onMBDataReadResult(int command, int status, byte[] data) {
                            // This uses the same rule as onMBDataReadResult: command RW_EQ_DATA,
                            // status 0 and more than 36 bytes.
                            if (command == MBCmd.RW_EQ_DATA && status == 0 && null != data && data.length > 36) {
                                // The mask turns the signed byte into 0..255 before it is stored
                                // as a tag.
                                int tag = data[36] & 0xFF;
                                Log.d("AppManager", "普通设备读取到EQ索引: " + tag);
                                deviceEQTag = tag;
                                setCurrentEQTag(tag);
                                setAuditionEQTag(tag);
                            } else {
                                // Any other reply is logged as a failure and leaves the tags as
                                // they were.
                                Log.e("AppManager", "普通设备读取EQ索引失败");
                            }
                        }
                    });
                }
            }
        }
    }
}
