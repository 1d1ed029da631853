/*
 * Builds a device settings screen with a filter mode row, DAC work mode and output mode option
 * rows, and a left/right channel balance slider. User choices go out as write calls on the
 * WPCBDataSender singleton, and their callbacks only forward to the adapter's defaults. On every
 * resume the fragment reads the device state in a fixed chain: DAC work mode, output mode, filter
 * mode, then the left and right channel values. Each read is started from inside the previous
 * read's callback, and the UI is updated on the UI thread only while the fragment is still
 * attached to an activity.
 */
package com.cynevan.musicbox.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.view.ModuleCommonTextText;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.manager.device.LogUtil;
import com.cynevan.musicbox.manager.device.cb.WPCBDataSender;
import com.cynevan.musicbox.ui.device.adapter.MBDataCallbackAdapter;
import com.cynevan.musicbox.ui.device.view.DynamicOptionLayout;
import com.cynevan.musicbox.ui.device.view.SoundTrackControl;

import java.util.Arrays;
import java.util.List;

public class DeviceSetFragment extends Fragment {
    private DynamicOptionLayout dynamicOptionLayout2; // DAC工作模式
    private DynamicOptionLayout dynamicOptionLayout3; // 输出模式
    private SoundTrackControl soundTrackControl; // 声道控制
    private ModuleCommonTextText moduleCommonTextText; // 滤波模式
    /**
     * Holds the raw filter type last read from the device, where 1 to 5 have labels. It is reset
     * to 0 on each view creation and only replaced after a successful filter read.
     */
    private int filterIndex; // 当前滤波模式索引

    // 左右声道值的校正
    private int correctedLeftVolume = 0;
    /**
     * Both corrected values are the device channel values negated by reverseCompensation, and
     * calculateTotalVolume combines them into the signed slider position held in totalVolume.
     */
    private int correctedRightVolume = 0;
    private int totalVolume = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_set_fragment, container, false);
        LogUtil.d("设备进入设置页面");
        // The stored product info is needed here only for its scheme number, which decides below
        // whether the DAC work mode row is shown.
        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        // While this stays 0, goToFilterList passes -1 as the selected index.
        filterIndex = 0;

        moduleCommonTextText = view.findViewById(R.id.module_common_text_text);
        moduleCommonTextText.setTitle(getString(R.string.device_filter_mode_title));
        moduleCommonTextText.setText(getString(R.string.device_filter_fast_ll));
        moduleCommonTextText.setArrowVisible(true);
        // Tapping the row's right side opens the filter list screen instead of changing the mode
        // in place.
        moduleCommonTextText.setOnRightClickListener(this::goToFilterList);


        dynamicOptionLayout2 = view.findViewById(R.id.dynamic_option_layout_2);
        dynamicOptionLayout2.setTitle(getString(R.string.device_dac_work_mode));
        List<String> options2 = Arrays.asList("Class-H", "Class-AB");
        // The tapped option's index is written unchanged as the DAC work mode, so "Class-H" sends
        // 0 and "Class-AB" sends 1. The result callback adds nothing to the adapter's default
        // handling.
        dynamicOptionLayout2.setOptions(options2, 2, ((index, option) -> {
            WPCBDataSender.getInstance().writeDACWorkMode(index, new MBDataCallbackAdapter() {
                @Override
                public void onWriteWorkModeData(int errCode, int workMode) {
                    super.onWriteWorkModeData(errCode, workMode);
                }
            });
        }));

        // The DAC work mode row is hidden only for scheme number "18" and shown for every other
        // value.
        if(!productInfo.getSchemeNo().equals("18")){
            dynamicOptionLayout2.setVisibility(View.VISIBLE);
        }else{
            dynamicOptionLayout2.setVisibility(View.GONE);
        }

        dynamicOptionLayout3 = view.findViewById(R.id.dynamic_option_layout_3);
        dynamicOptionLayout3.setTitle(getString(R.string.device_out_put_mode));
        List<String> options3 = Arrays.asList(getString(R.string.device_out_put_low), getString(R.string.device_out_put_height));
        dynamicOptionLayout3.setOptions(options3, 2, ((index, option) -> {
            // The index is doubled before writing, so low sends 0 and high sends 2. The read in
            // onResume reverses this by mapping 2 back to option 1 and any other value to option
            // 0.
            WPCBDataSender.getInstance().writeOutputMode(index * 2, new MBDataCallbackAdapter() {
                @Override
                public void onWriteOutputModeData(int errCode, int outputMode) {
                    super.onWriteOutputModeData(errCode, outputMode);
                }
            });
        }));

        soundTrackControl = view.findViewById(R.id.sound_track_control);
        soundTrackControl.setTitle(getString(R.string.device_sound_control));
        soundTrackControl.setLeftLabel("L");
        soundTrackControl.setRightLabel("R");
        // The slider starts at the centre and is corrected only after both channel reads in
        // onResume succeed.
        soundTrackControl.setProgress(0);
        soundTrackControl.setOnProgressChangeListener(progress -> Log.d("SoundTrack", "声道控制---当前进度：" + progress));
        // Dragging only logs the position. The value is sent to the device once, when the finger
        // is lifted, and the slider progress is written as is.
        soundTrackControl.setOnTrackingEndListener(progress -> {
            Log.d("SoundTrack", "声道控制---松手下发：" + progress);
            WPCBDataSender.getInstance().writeSoundControlData(progress, new MBDataCallbackAdapter() {
                @Override
                public void onWriteSoundTrackModeData(int errCode, int soundVolumeData) {
                    super.onWriteSoundTrackModeData(errCode, soundVolumeData);
                }
            });
        });
        return view;
    }

    /**
     * Converts the 1-based filter type into a 0-based list position, so a device type of 3
     * preselects index 2. This screen does not read a result back, so the new label appears on the
     * next onResume through readFilterMode.
     */
    private void goToFilterList() {
        Intent intent = new Intent(getContext(), DeviceDACFilterActivity.class);
        intent.putExtra("selected_index", filterIndex-1);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 在onResume中读取一次DAC工作模式数据，并更新到dynamicOptionLayout2上
        WPCBDataSender.getInstance().readDACWorkMode(new MBDataCallbackAdapter() {
            @Override
            public void onReadWorkModeData(int errCode, int workMode) {
                if (errCode == 0) {
                    if (isAdded() && getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // The device's work mode value is used directly as the option index,
                            // matching the index written in onCreateView.
                            dynamicOptionLayout2.setSelectedOption(workMode);
                        });
                    }
                }
                WPCBDataSender.getInstance().readOutputMode(new MBDataCallbackAdapter() {
                    @Override
                    public void onReadOutputModeData(int errCode, int outputMode) {
                        if (errCode == 0) {
                            if (isAdded() && getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    dynamicOptionLayout3.setSelectedOption(outputMode == 2 ? 1 : 0);
                                });
                            }
                        }
                        WPCBDataSender.getInstance().readFilterMode(new MBDataCallbackAdapter() {
                            @Override
                            public void onReadFilterModeData(int errCode, int filterType) {
                                if (errCode == 0) {
                                    if (isAdded() && getActivity() != null) {
                                        getActivity().runOnUiThread(() -> {
                                            // Type values outside 1 to 5 leave the current label
                                            // unchanged, but filterIndex below still takes the new
                                            // value.
                                            if (filterType == 1) {
                                                moduleCommonTextText.setText(getString(R.string.device_filter_fast_ll));
                                            } else if (filterType == 2) {
                                                moduleCommonTextText.setText(getString(R.string.device_filter_fast_pc));
                                            } else if (filterType == 3) {
                                                moduleCommonTextText.setText(getString(R.string.device_filter_slow_ll));
                                            } else if (filterType == 4) {
                                                moduleCommonTextText.setText(getString(R.string.device_filter_slow_pc));
                                            } else if (filterType == 5) {
                                                moduleCommonTextText.setText(getString(R.string.device_filter_non_os));
                                            }
                                        });
                                        // This assignment runs on the callback's thread and does
                                        // not wait for the posted label update.
                                        filterIndex = filterType;
                                    }
                                }
                                // This is called whether or not the filter read succeeded, so the
                                // balance slider is refreshed even when the filter row is not.
                                readAndUpdateSoundControlData();
                            }
                        });
                    }
                });
            }
        });

    }

    /**
     * 读取并更新声道控制数据。
     * 该方法首先读取左声道的音量数据，并进行反向补偿处理，
     * 然后读取右声道的音量数据并进行反向补偿处理，
     * 最后计算总音量并更新到声道控制滑块上。
     */
    private void readAndUpdateSoundControlData() {
        // 读取左声道音量数据
        WPCBDataSender.getInstance().readLeftSoundControlData(new MBDataCallbackAdapter() {
            @Override
            public void onReadLeftSoundTrackModeData(int errCode, int soundVolumeData) {
                super.onReadLeftSoundTrackModeData(errCode, soundVolumeData);
                Log.d("LeftSoundTrack", "声道控制---左声道：" + soundVolumeData);
                // A failed left read ends the chain without reading the right channel. In that
                // case correctedLeftVolume, correctedRightVolume and the slider keep their
                // previous values.
                if (errCode != 0) {
                    return;
                }
                // 对左声道音量数据进行反向补偿处理
                correctedLeftVolume = reverseCompensation(soundVolumeData);
                // 继续读取右声道音量数据
                WPCBDataSender.getInstance().readRightSoundControlData(new MBDataCallbackAdapter() {
                    @Override
                    public void onReadRightSoundTrackModeData(int errCode, int soundVolumeData) {
                        super.onReadRightSoundTrackModeData(errCode, soundVolumeData);
                        Log.d("RightSoundTrack", "声道控制---右声道：" + soundVolumeData);
                        // A failed right read keeps the newly corrected left value but skips
                        // recalculation, so the slider is not moved.
                        if (errCode != 0) {
                            return;
                        }
                        // 对右声道音量数据进行反向补偿处理
                        correctedRightVolume = reverseCompensation(soundVolumeData);
                        // 计算总音量并更新声道控制滑块
                        calculateTotalVolume();
                    }
                });
            }
        });
    }

    /**
     * 计算总音量。
     * 根据修正后的左右声道音量计算总音量，
     * 并在主线程更新声道控制滑块的值。
     */
    private void calculateTotalVolume() {
        // 判断左声道音量是否为0，右声道音量不为0的情况
        if (correctedLeftVolume == 0 && correctedRightVolume != 0) {
            // 总音量为右声道音量的负值
            totalVolume = -correctedRightVolume;
        }
        // 判断右声道音量是否为0，左声道音量不为0的情况
        else if (correctedRightVolume == 0 && correctedLeftVolume != 0) {
            // 总音量为左声道音量
            totalVolume = correctedLeftVolume;
            // Only this branch is logged. When only the left channel is nonzero, for example a
            // device left value of 7, the total is -7.
            LogUtil.d("calculateTotalVolume" + totalVolume);
        }
        // 左右声道音量均为0或均不为0的情况
        else {
            // 总音量为0
            totalVolume = 0;
        }

        // 确保声道控制滑块的值更新仍在主线程
        if (isAdded() && getActivity() != null) {
            // Worked examples: device left 0 and right 10 give correctedRight -10 and a total of
            // 10, while left 7 and right 0 give a total of -7. Both channels zero, or both
            // nonzero, gives 0.
            getActivity().runOnUiThread(() -> soundTrackControl.updateProgressWithoutCallback(totalVolume));
        }
    }


    // 反向补偿：将声道值取反
    private int reverseCompensation(int volume) {
        // Negation cannot represent the positive of Integer.MIN_VALUE, so that value comes back
        // unchanged.
        return volume * -1;
    }
}
