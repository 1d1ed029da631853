/*
 * Lists the DAC filter modes read from the bundled dacFilter.json asset and writes the one the
 * user taps to the device. The starting highlight comes from the selected_index intent extra.
 * initView builds the adapter with no data and initData fills it, so initView must run first.
 */
package com.cynevan.musicbox.ui.device;

import android.content.Intent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.manager.device.cb.WPCBDataSender;
import com.cynevan.musicbox.ui.device.adapter.DeviceDACFilterItemAdapter;
import com.cynevan.musicbox.ui.device.adapter.MBDataCallbackAdapter;
import com.cynevan.musicbox.ui.device.model.DeviceDACFilterItem;
import com.cynevan.musicbox.util.GridSpacingItemDecoration;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.List;

public class DeviceDACFilterActivity extends BaseActivity {
    private DeviceDACFilterItemAdapter adapter;
    /**
     * Zero-based position in the filter list; the device receives this value plus one.
     */
    private int selectedIndex = 0; // 默认选中索引号

    // Intent extra key
    private static final String SELECTED_INDEX_KEY = "selected_index";

    @Override
    protected boolean isDeviceScoped() {
        return true;
    }

    @Override
    public int getLayoutID() {
        return R.layout.device_dac_filter_activity;
    }

    @Override
    public void initView() {
        Intent intent = getIntent();
        // Missing extra falls back to the first filter.
        selectedIndex = intent.getIntExtra(SELECTED_INDEX_KEY, 0);

        titleBar.setRightIcon(null);
        titleBar.setTitle(getString(R.string.device_dac_filter_title));
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                finish();
            }

            @Override
            public void onTitleClick(TitleBar titleBar) {
            }

        });
        RecyclerView recyclerView = findViewById(R.id.filter_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DeviceDACFilterItemAdapter(this, null, item -> {
            selectedIndex = item.getIndex();
            // The device's filter modes are numbered from one, so index 0 is written as mode 1.
            // The callback adds nothing to the base adapter.
            WPCBDataSender.getInstance().writeFilterMode(selectedIndex+1, new MBDataCallbackAdapter(){
                @Override
                public void onWriteFilterModeData(int result, int val) {
                    super.onWriteFilterModeData(result, val);
                }
            });

        });
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(this, 1, 15, true));
    }

    @Override
    public void initData() {
        List<DeviceDACFilterItem> items = loadDataFromJson();
        // On a read or parse failure the list is null and the adapter stays empty.
        if (items != null) {
            adapter.updateData(items);
            // 设置 Adapter 中的选中索引
            adapter.setSelectedIndex(selectedIndex);
        }
    }

    private List<DeviceDACFilterItem> loadDataFromJson() {
        List<DeviceDACFilterItem> items = null;
        try {
            InputStream is = getAssets().open("dacFilter.json");
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isr);
            StringBuilder jsonBuilder = new StringBuilder();
            String line;
            // Lines are joined without separators, which leaves JSON structure intact.
            while ((line = reader.readLine()) != null) {
                jsonBuilder.append(line);
            }
            reader.close();
            isr.close();

            Gson gson = new Gson();
            Type listType = new TypeToken<List<DeviceDACFilterItem>>(){}.getType();
            items = gson.fromJson(jsonBuilder.toString(), listType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }
}
