/*
 * Lists the supported languages, highlights the one LanguageManager has saved, and on a tap saves
 * the new choice, relaunches the app's launch activity and closes itself. Two parallel lists hold
 * the language codes and their display names, matched by index. onCreate builds the lists, then
 * finds the saved language's index, then builds the view, because each step reads what the one
 * before it produced. The adapter is an inner class that reads and writes the activity's
 * selectedPosition.
 */
package com.cynevan.musicbox.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.manager.LanguageManager;
import com.cynevan.musicbox.util.GridSpacingItemDecoration;

import java.util.Arrays;
import java.util.List;

public class LanguageSettingsActivity extends BaseActivity {

    /**
     * Codes parallel to languageNames by index; the adapter looks up a clicked row's code with the
     * same index.
     */
    private List<String> mLanguageList;
    private List<String> languageNames;
    /**
     * -1 means the saved language matched no code, so no row is highlighted.
     */
    private int selectedPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: findSelectedPosition needs mLanguageList, and initView hands both lists
        // to the adapter.
        initData();
        findSelectedPosition();
        initView();
    }

    @Override
    public int getLayoutID() {
        return R.layout.mine_language_activity;
    }

    @Override
    public void initView() {
        titleBar = findViewById(R.id.titlebar);
        titleBar.setTitle(getString(R.string.mine_language_setting));
        titleBar.setRightIcon(null);
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                finish();
            }
        });

        RecyclerView recyclerView = findViewById(R.id.language_recycler_view);

        recyclerView.addItemDecoration(
                new GridSpacingItemDecoration(LanguageSettingsActivity.this, 1, 15, true));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new LanguageAdapter(languageNames, mLanguageList));
    }

    @Override
    public void initData() {
        // Index 0 is Chinese ("zh-rCN") and index 1 is English ("en"); keep the names list in the
        // same order.
        mLanguageList = Arrays.asList("zh-rCN", "en");
        languageNames = Arrays.asList(getString(R.string.language_chinese), getString(R.string.language_english));
    }

    private void findSelectedPosition() {
        // Exact string match: a saved "en" gives position 1; any value not in the list, such as
        // "fr", leaves -1.
        String currentLanguage = LanguageManager.getSavedLanguage(this);
        for (int i = 0; i < mLanguageList.size(); i++) {
            if (mLanguageList.get(i).equals(currentLanguage)) {
                selectedPosition = i;
                break;
            }
        }
    }

    private class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder> {
        private List<String> languageNames;
        private List<String> languageCodes;

        public class LanguageViewHolder extends RecyclerView.ViewHolder {
            TextView tvLanguageName;

            public LanguageViewHolder(View itemView) {
                super(itemView);
                tvLanguageName = itemView.findViewById(R.id.tv_language_name);
            }
        }

        public LanguageAdapter(List<String> languageNames, List<String> languageCodes) {
            this.languageNames = languageNames;
            this.languageCodes = languageCodes;
        }

        @Override
        public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_language_type, parent, false);
            return new LanguageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(LanguageViewHolder holder, int position) {
            String language = languageNames.get(position);
            holder.tvLanguageName.setText(language);

            // Only the background differs between the two branches; both set the text to a white
            // colour resource.
            if (position == selectedPosition) {
                holder.itemView.setBackgroundResource(R.drawable.rounded_back_purple_8dp);
                holder.tvLanguageName.setTextColor(getResources().getColor(android.R.color.white));
            } else {
                holder.itemView.setBackgroundResource(R.drawable.round_back_8dp);
                holder.tvLanguageName.setTextColor(getResources().getColor(R.color.white));
            }

            holder.itemView.setOnClickListener(v -> {
                // The position is read at click time rather than captured at bind time, because a
                // holder's position can change after binding.
                int clickedPosition = holder.getAdapterPosition();
                if (clickedPosition != RecyclerView.NO_POSITION) {
                    selectedPosition = clickedPosition;
                    // Rebinding every row moves the highlight off the previously selected row.
                    notifyDataSetChanged();

                    // 获取点击的语言代码
                    String selectedLanguageCode = languageCodes.get(clickedPosition);

                    // 设置语言
                    LanguageManager.setLanguage(LanguageSettingsActivity.this, selectedLanguageCode);

                    // 重新打开应用启动界面
                    Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                    // CLEAR_TOP removes activities above an existing launch activity in the task,
                    // so the screens are rebuilt with the new language.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);

                    // 关闭当前 Activity
                    finish();
                }
            });

        }

        @Override
        public int getItemCount() {
            // The count comes from the names list, so the codes list must be at least as long for
            // the click lookup to succeed.
            return languageNames.size();
        }
    }
}
