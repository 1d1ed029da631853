/*
 * Builds a reverb control panel from the module_reverb layout, with a tap-to-toggle switch icon
 * and a seek bar for levels 0 to 9 that is inserted into the layout's container. The on/off state
 * lives in isEnabled, and every change to it refreshes the icon and either enables the seek bar or
 * greys it out. User taps and seek-bar moves are reported through the two listener interfaces.
 * setReverbSwitchState and setReverbLevel let the owner apply values from elsewhere, and
 * setReverbSwitchState does not call the switch listener.
 */
package com.cynevan.musicbox.ui.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.view.ModuleSeeBar;

public class ReverbModule {
    private View rootView;
    private ImageView switchImage;
    private LinearLayout seekbarContainer;
    private ModuleSeeBar reverbSeekBar;
    /**
     * Starts off, so the seek bar is disabled until this becomes true.
     */
    private boolean isEnabled = false;
    private Context context;
    
    private OnReverbSwitchListener switchListener;
    private OnReverbLevelChangeListener levelChangeListener;
    
    public interface OnReverbSwitchListener {
        void onReverbSwitchChanged(boolean isEnabled);
    }
    
    public interface OnReverbLevelChangeListener {
        void onReverbLevelChanged(int level);
    }
    
    public ReverbModule(Context context) {
        this.context = context;
        init();
    }
    
    private void init() {
        // Inflated with a null parent, so the view takes whatever layout parameters the container
        // it is later added to assigns.
        rootView = LayoutInflater.from(context).inflate(R.layout.module_reverb, null);
        switchImage = rootView.findViewById(R.id.reverb_switch_image);
        seekbarContainer = rootView.findViewById(R.id.reverb_seekbar_container);
        
        initReverbSeekBar();
        
        switchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local state flips and the UI updates before the listener runs, so the
                // listener sees the new value and can read the current level through
                // getReverbLevel.
                isEnabled = !isEnabled;
                updateSwitchState();
                updateUIState();
                if (switchListener != null) {
                    switchListener.onReverbSwitchChanged(isEnabled);
                }
            }
        });
        // Puts the seek bar into its disabled, grey state to match isEnabled starting false; the
        // switch icon is not set here.
        updateUIState();
    }
    
    private void initReverbSeekBar() {
        reverbSeekBar = new ModuleSeeBar(context, false);
        reverbSeekBar.setMin(0f);
        // Levels run from 0 to 9 in steps of 1, starting at 5 until another value is applied.
        reverbSeekBar.setMax(9f);
        reverbSeekBar.setStep(1f);
        reverbSeekBar.setValueType(0);
        reverbSeekBar.setProgress(5f);
        reverbSeekBar.setTickMarkTextSpacing(30f);
        reverbSeekBar.setPadding(30, 0, 30, 0);
        reverbSeekBar.setBackgroundColor(context.getResources().getColor(R.color.global_line_color));
        reverbSeekBar.setProgressColor(context.getResources().getColor(R.color.login_privacy_color));
        reverbSeekBar.setEnabled(false);
        
        reverbSeekBar.setOnProgressChangeListener(new ModuleSeeBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(float progress) {
                if (levelChangeListener != null) {
                    // The float progress is cast to int, which truncates toward zero; for example
                    // 5.0 becomes 5.
                    levelChangeListener.onReverbLevelChanged((int) progress);
                }
            }
        });
        
        seekbarContainer.addView(reverbSeekBar);
    }
    
    private void updateSwitchState() {
        int resourceId = isEnabled ? R.drawable.ic_switch_on : R.drawable.ic_switch_off;
        switchImage.setImageResource(resourceId);
    }
    
    private void updateUIState() {
        if (reverbSeekBar != null) {
            reverbSeekBar.setEnabled(isEnabled);
            if (isEnabled) {
                reverbSeekBar.setProgressColor(context.getResources().getColor(R.color.login_privacy_color));
            } else {
                reverbSeekBar.setProgressColor(context.getResources().getColor(R.color.view_color));
            }
        }
    }
    
    public View getView() {
        return rootView;
    }
    
    public LinearLayout getSeekbarContainer() {
        return seekbarContainer;
    }
    
    public void setOnReverbSwitchListener(OnReverbSwitchListener listener) {
        this.switchListener = listener;
    }
    
    public void setOnReverbLevelChangeListener(OnReverbLevelChangeListener listener) {
        this.levelChangeListener = listener;
    }
    
    public void setReverbSwitchState(boolean enabled) {
        // Applies state from outside without calling switchListener, so nothing is reported back
        // through that listener.
        this.isEnabled = enabled;
        updateSwitchState();
        updateUIState();
    }
    
    public void setReverbLevel(int level) {
        if (reverbSeekBar != null) {
            reverbSeekBar.setProgress(level);
        }
    }
    
    public boolean isReverbSwitchEnabled() {
        return isEnabled;
    }
    
    public int getReverbLevel() {
        // Returns 0 only when the seek bar has not been created.
        if (reverbSeekBar != null) {
            return (int) reverbSeekBar.getProgress();
        }
        return 0;
    }
}
