/*
 * Builds the multi-effect screen from three modules (reverb, 3D mode settings and speaker
 * positions) plus a restore button, stacked in one container, and keeps them in step with the
 * device through the WPCBDataSender singleton. Reads are sent asynchronously. Each successful read
 * reply, arriving while the fragment is still attached, is applied to its module on the main
 * thread. User edits fire a module listener, which writes the new value to the device. The modules
 * must exist before any read is sent, because the read callbacks dereference them without null
 * checks.
 */
package com.cynevan.musicbox.ui.device;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.interfaces.OnDialogButtonClickListener;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.manager.device.cb.WPCBDataSender;
import com.cynevan.musicbox.ui.device.adapter.MBDataCallbackAdapter;

public class MultiEffectFragment extends Fragment {
    /**
     * Parent layout that initModules fills with every module view, spacer and the restore button,
     * in display order.
     */
    private LinearLayout containerLayout;
    /**
     * All three modules are assigned in initModules and stay null before it runs;
     * readAllDeviceData checks this through speakerPositionModule.
     */
    private ReverbModule reverbModule;
    private ModeConfigModule modeConfigModule;
    private SpeakerPositionModule speakerPositionModule;
    
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_multi_effect, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // The container must be found before initModules, because that method adds child views to
        // it straight away.
        containerLayout = view.findViewById(R.id.multi_effect_container);
        initModules();
        readInitialDeviceData();
    }

    private void readInitialDeviceData() {
        readAllDeviceData(false);
    }
    
    private void readAllDeviceData(boolean isInitialization) {
        // speakerPositionModule is the last module assigned in initModules, so a non-null value
        // means all three modules exist and the callbacks below can use them.
        if (speakerPositionModule == null) {
            return;
        }
        
        // The five reads are sent back to back without waiting for replies, and each reply updates
        // only its own module.
        readReverbSettings();
        readModeSwitch();
        readModeType();
        readModeGain();
        readAllSoundSourcePositions();
    }

    private void readReverbSettings() {
        WPCBDataSender.getInstance().readReverbSettings(new MBDataCallbackAdapter() {
            @Override
            public void onReverbSettingsResult(int result, boolean enabled, int level) {
                // A result of 0 means success, and any other code leaves the module unchanged. The
                // attachment check keeps getActivity from being used after the fragment has left
                // its activity, and runOnUiThread moves the view update onto the main thread.
                if (result == 0 && isAdded() && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        reverbModule.setReverbSwitchState(enabled);
                        reverbModule.setReverbLevel(level);
                    });
                }
            }
        });
    }
    
    private void readModeSwitch() {
        WPCBDataSender.getInstance().read3DModeSwitch(new MBDataCallbackAdapter() {
            @Override
            public void on3DModeSwitchResult(int result, boolean enabled) {
                if (result == 0 && isAdded() && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        modeConfigModule.setModeSwitchState(enabled);
                        // The speaker-position panel is enabled or disabled to follow the device's
                        // 3D switch, the same link that onModeSwitchChanged applies when the user
                        // taps the switch.
                        speakerPositionModule.setEnabled(enabled);
                    });
                }
            }
        });
    }
    
    private void readModeType() {
        WPCBDataSender.getInstance().read3DModeType(new MBDataCallbackAdapter() {
            @Override
            public void on3DModeTypeResult(int result, int modeType) {
                if (result == 0 && isAdded() && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        modeConfigModule.setSelectedMode(modeType);
                    });
                }
            }
        });
    }
    
    private void readModeGain() {
        WPCBDataSender.getInstance().read3DModeGain(new MBDataCallbackAdapter() {
            @Override
            public void on3DModeGainResult(int result, int gain) {
                if (result == 0 && isAdded() && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        modeConfigModule.setGainValue(gain);
                    });
                }
            }
        });
    }
    
    private void readAllSoundSourcePositions() {
        // Counts successful channel reads; the speaker view is refreshed once all eight have arrived
        final int[] completedReads = {0};
        
        // Channels are numbered 1 to 8 inclusive and each gets its own read. Every reply carries
        // its own channel number, which shadows the loop variable and decides which speaker is
        // moved.
        for (int channel = 1; channel <= 8; channel++) {
            WPCBDataSender.getInstance().readSoundSourcePosition(channel, new MBDataCallbackAdapter() {
                @Override
                public void onSoundPositionResult(int result, int channel, int angle) {
                    if (result == 0 && isAdded() && getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            speakerPositionModule.setSpeakerPosition(channel, angle);
                            // The counter only changes on the main thread, so the increments do
                            // not race. A failed channel read never increments it, and the final
                            // refresh is then skipped.
                            completedReads[0]++;
                            
                            if (completedReads[0] == 8 && getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    speakerPositionModule.forceRefreshUI();
                                });
                            }
                        });
                    }
                }
            });
        }
    }

    private void initModules() {
        reverbModule = new ReverbModule(requireContext());
        
        // This first reverb read installs the reverb listeners only after its reply arrives: after
        // the device values are applied on success, or without them on failure. Applying the
        // values therefore cannot reach a listener and send a write. If the fragment is detached
        // before the reply, the listeners are never installed.
        WPCBDataSender.getInstance().readReverbSettings(new MBDataCallbackAdapter() {
            @Override
            public void onReverbSettingsResult(int result, boolean enabled, int level) {
                if (result == 0 && isAdded() && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        reverbModule.setReverbSwitchState(enabled);
                        reverbModule.setReverbLevel(level);
                        setupReverbModuleListeners();
                    });
                } else {
                    if (isAdded() && getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            setupReverbModuleListeners();
                        });
                    }
                }
            }
        });
        
        modeConfigModule = new ModeConfigModule(requireContext());
        modeConfigModule.setOnModeSwitchListener(new ModeConfigModule.OnModeSwitchListener() {
            @Override
            public void onModeSwitchChanged(boolean isEnabled) {
                // The speaker panel is toggled locally before the write is sent, and the write's
                // reply is ignored, so a failed write leaves the UI showing the user's choice.
                speakerPositionModule.setEnabled(isEnabled);
                WPCBDataSender.getInstance().write3DModeSwitch(isEnabled, new MBDataCallbackAdapter() {
                    @Override
                    public void on3DModeSwitchResult(int result, boolean enabled) {
                    }
                });
            }
        });
        modeConfigModule.setOnModeSelectListener(new ModeConfigModule.OnModeSelectListener() {
            @Override
            public void onModeSelected(int mode) {
                // Mode type and gain writes also ignore their replies, so the module keeps
                // whatever the user picked.
                WPCBDataSender.getInstance().write3DModeType(mode, new MBDataCallbackAdapter() {
                    @Override
                    public void on3DModeTypeResult(int result, int modeType) {
                    }
                });
            }
        });
        modeConfigModule.setOnGainChangeListener(new ModeConfigModule.OnGainChangeListener() {
            @Override
            public void onGainChanged(int gain) {
                WPCBDataSender.getInstance().write3DModeGain(gain, new MBDataCallbackAdapter() {
                    @Override
                    public void on3DModeGainResult(int result, int gain) {
                    }
                });
            }
        });
        
        speakerPositionModule = new SpeakerPositionModule(requireContext());
        // Until readModeSwitch replies, the speaker panel copies the enabled state the mode config
        // module has when it is created.
        speakerPositionModule.setEnabled(modeConfigModule.isEnabled());
        speakerPositionModule.setOnSpeakerPositionChangeListener(new SpeakerPositionModule.OnSpeakerPositionChangeListener() {
            @Override
            public void onSpeakerPositionChanged(int channel, int angle) {
                // Each position change sends one channel and angle in its own write, with no
                // batching, and the reply is ignored.
                WPCBDataSender.getInstance().writeSoundSourcePosition(channel, angle, new MBDataCallbackAdapter() {
                    @Override
                    public void onSoundPositionResult(int result, int channel, int angle) {
                    }
                });
            }
        });
        
        // Display order is reverb, 15 dp gap, 3D mode settings, 15 dp gap, speaker positions, and
        // then the restore button with its own 15 dp top margin.
        containerLayout.addView(reverbModule.getView());
        
        View reverbSpaceView = new View(requireContext());
        LinearLayout.LayoutParams reverbSpaceParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(15)
        );
        reverbSpaceView.setLayoutParams(reverbSpaceParams);
        containerLayout.addView(reverbSpaceView);
        
        containerLayout.addView(modeConfigModule.getView());
        
        View spaceView = new View(requireContext());
        LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(15)
        );
        spaceView.setLayoutParams(spaceParams);
        containerLayout.addView(spaceView);
        containerLayout.addView(speakerPositionModule.getView());
        addButtonRestoreDefaultEffect();
        // Runs after the speaker module's view has been added to the container and before the read
        // that fills in the positions.
        initSpeakerPositionView();
        // All modules are assigned at this point, so the guard in readAllDeviceData passes.
        readAllDeviceData(true);
    }
    
    private void addButtonRestoreDefaultEffect() {
        Button restoreButton = new Button(requireContext());
        restoreButton.setText(getString(R.string.multi_effect_restore_default));
        restoreButton.setTextColor(getResources().getColor(R.color.title_text_color));
        restoreButton.setBackgroundResource(R.drawable.rounded_back_purple_8dp);
        
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        buttonParams.topMargin = dpToPx(15);
        restoreButton.setLayoutParams(buttonParams);
        
        // The restore starts only after the user confirms in the dialog; the cancel button just
        // lets the dialog close.
        restoreButton.setOnClickListener(v -> {
            MessageDialog.show(
                   getString(R.string.device_factory_reset_tips),
                    getString(R.string.device_multi_reset),
                    getString(R.string.device_factory_reset_yes),
                    getString(R.string.cancel)
            ).setOkButtonClickListener(new OnDialogButtonClickListener<MessageDialog>() {
                @Override
                public boolean onClick(MessageDialog dialog, View v) {
                    // On success the toast is followed by a full re-read, so every module shows
                    // the device's restored values. On failure the modules keep their current
                    // values.
                    WPCBDataSender.getInstance().restoreDefaultEffectSettings(new MBDataCallbackAdapter() {
                        @Override
                        public void onRestoreDefaultEffectSettingsResult(int result) {
                            // Unlike the read callbacks, the result is checked inside the UI
                            // runnable, so a failure also reaches the user as a toast.
                            if (isAdded() && getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    if (result == 0) {
                                        Toast.makeText(getContext(), getString(R.string.multi_effect_restore_success), Toast.LENGTH_SHORT).show();
                                        readAllDeviceData(false);
                                    } else {
                                        Toast.makeText(getContext(), getString(R.string.multi_effect_restore_failed), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                    // Returning false lets DialogX close the dialog after the click.
                    return false;
                }
            }).setCancelButtonClickListener(new OnDialogButtonClickListener<MessageDialog>() {
                @Override
                public boolean onClick(MessageDialog dialog, View v) {
                    return false;
                }
            });
        });
        
        containerLayout.addView(restoreButton);
    }

    private void initSpeakerPositionView() {
        speakerPositionModule.initSpeakerPositionView(requireContext());
    }

    private void setupReverbModuleListeners() {
        reverbModule.setOnReverbSwitchListener(new ReverbModule.OnReverbSwitchListener() {
            @Override
            public void onReverbSwitchChanged(boolean isEnabled) {
                // The switch write also carries the level currently on the seek bar, because
                // writeReverbSettings sets both values in one call.
                int currentLevel = reverbModule.getReverbLevel();
                WPCBDataSender.getInstance().writeReverbSettings(isEnabled, currentLevel, new MBDataCallbackAdapter() {
                    @Override
                    public void onReverbSettingsResult(int result, boolean enabled, int level) {
                        // Applies the values the device reports back once the write succeeds.
                        if (result == 0 && isAdded() && getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                reverbModule.setReverbSwitchState(enabled);
                                reverbModule.setReverbLevel(level);
                            });
                        }
                    }
                });
            }
        });
        
        reverbModule.setOnReverbLevelChangeListener(new ReverbModule.OnReverbLevelChangeListener() {
            @Override
            public void onReverbLevelChanged(int level) {
                // A level change sends the current switch state with it for the same reason.
                // Inside the reply, the level parameter shadows the one passed in, so the seek bar
                // takes the value the device reports.
                boolean currentSwitchState = reverbModule.isReverbSwitchEnabled();
                WPCBDataSender.getInstance().writeReverbSettings(currentSwitchState, level, new MBDataCallbackAdapter() {
                    @Override
                    public void onReverbSettingsResult(int result, boolean enabled, int level) {

                        if (result == 0 && isAdded() && getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                reverbModule.setReverbSwitchState(enabled);
                                reverbModule.setReverbLevel(level);
                            });
                        }
                    }
                });
            }
        });
    }
    
    private int dpToPx(int dp) {
        // The result is truncated toward zero: 15 dp at a density of 2.75 gives 41.25, which
        // becomes 41 pixels.
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }
}
