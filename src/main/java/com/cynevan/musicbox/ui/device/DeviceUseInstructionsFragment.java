/*
 * Lists three help rows, for EQ, mic and more, and each row opens an in-app web article in Chinese
 * or English depending on the app language. Which rows are shown depends on the scheme number
 * received through a SchemeNoChangedEvent. Registration happens in onCreate and unregistration in
 * onDestroy, so events can arrive before the view exists. For this reason updateUI checks the row
 * fields for null, and onCreateView calls updateUI again once the rows exist.
 */
package com.cynevan.musicbox.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.WPWebViewActivity;
import com.cynevan.musicbox.base.view.ModuleCommonTextText;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.LanguageManager;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceUseInstructionsFragment extends Fragment {

    /**
     * This stays null until the first event arrives. With null, the more row is hidden and the mic
     * row is shown.
     */
    private String schemeNo;
    private ModuleCommonTextText micUseText;
    private ModuleCommonTextText moreUseText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.deivce_use_instructions_fragment, container, false);
        // The EQ row is kept in a local variable because it is always visible, so updateUI never
        // needs it.
        ModuleCommonTextText eqUseText = view.findViewById(R.id.eq_set_instructions_text);
        eqUseText.setTitle(getString(R.string.device_instruction_eq));
        eqUseText.setText(null);
        eqUseText.setArrowVisible(true);
        eqUseText.setOnRightClickListener(() -> eqUseTextClick());

        micUseText = view.findViewById(R.id.mic_set_instructions_text);
        micUseText.setTitle(getString(R.string.device_instruction_mic));
        micUseText.setText(null);
        micUseText.setArrowVisible(true);
        micUseText.setOnRightClickListener(() -> micUseTextClick());

        moreUseText = view.findViewById(R.id.more_set_instructions_text);
        moreUseText.setTitle(getString(R.string.device_instruction_more));
        moreUseText.setText(null);
        moreUseText.setArrowVisible(true);
        moreUseText.setOnRightClickListener(() -> moreUseTextClick());
        // Applies any scheme number received before this view was created.
        updateUI();
        return view;
    }

    public void updateUI() {
        if (moreUseText != null) {
            // Only schemes "15" and "16" show the more row. Objects.equals keeps a null schemeNo
            // from throwing.
            if (Objects.equals(schemeNo, "15") || Objects.equals(schemeNo, "16")){
                moreUseText.setVisibility(View.VISIBLE);
            } else {
                moreUseText.setVisibility(View.GONE);
            }
        }
        if (micUseText != null) {
            // Only scheme "24" hides the mic row, and every other value, including null, shows it.
            if (Objects.equals(schemeNo, "24")){
                micUseText.setVisibility(View.GONE);
            } else {
                micUseText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void eqUseTextClick() {
        String url;
        // The two URLs differ only in the language path segment, cn or en, which is chosen by the
        // app language.
        if (isChineseLanguage()) {
            url = "https://help.device-guide.example/article/cn/3e81ec2e4c1a4cebba1a2e3a6caabd49";
        } else {
            url = "https://help.device-guide.example/article/en/3e81ec2e4c1a4cebba1a2e3a6caabd49";
        }
        // WPWebViewActivity receives the URL and the row's title as extras.
        Intent intent = new Intent(requireContext(), WPWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", getString(R.string.device_instruction_eq));
        startActivity(intent);
    }

    private void micUseTextClick() {
        String url;
        // Same language choice as the EQ row, applied to the mic article.
        if (isChineseLanguage()) {
            url = "https://help.device-guide.example/article/cn/ff51f9dd5a71b21dd311fb890f255dfa";
        } else {
            url = "https://help.device-guide.example/article/en/ff51f9dd5a71b21dd311fb890f255dfa";
        }
        Intent intent = new Intent(requireContext(), WPWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", getString(R.string.device_instruction_mic));
        startActivity(intent);
    }

    private void moreUseTextClick() {
        String url;
        // Same language choice as the EQ row, applied to the more-instructions article.
        if (isChineseLanguage()) {
            url = "https://help.device-guide.example/article/cn/ce7e61f48d58217e654e5d73e3cfdbd7";
        } else {
            url = "https://help.device-guide.example/article/en/ce7e61f48d58217e654e5d73e3cfdbd7";
        }
        Intent intent = new Intent(requireContext(), WPWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", getString(R.string.device_instruction_more));
        startActivity(intent);
    }

    private boolean isChineseLanguage() {
        // Check language using LanguageManager
        return LanguageManager.isChineseLang();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate. Unregistering only here means events keep
        // arriving while the view is torn down, and updateUI then works on the old row references.
        EventBus.getDefault().unregister(this);  // Unregister from EventBus
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSchemeNoChanged(DeviceEvent.SchemeNoChangedEvent event) {
        // The value is stored first so that a view created later can apply it, and the current
        // rows are then updated at once.
        this.schemeNo = event.getSchemeNo();
        updateUI();
    }

}
