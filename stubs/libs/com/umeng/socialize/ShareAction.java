// Stand-in for the UMeng share SDK (com.umeng.socialize): a share board (DialogX BottomMenu) that reports the chosen platform to the listener; nothing is sent anywhere.
package com.umeng.socialize;

import android.app.Activity;
import android.view.View;

import com.kongzue.dialogx.dialogs.BottomDialog;
import com.kongzue.dialogx.dialogs.BottomMenu;
import com.kongzue.dialogx.interfaces.DialogLifecycleCallback;
import com.kongzue.dialogx.interfaces.OnBottomMenuButtonClickListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ShareAction {

    private static ShareAction openAction;

    private final Activity activity;
    private final List<SHARE_MEDIA> displayList = new ArrayList<>();
    private UMWeb media;
    private UMShareListener listener;
    private BottomMenu board;
    private boolean answered;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withMedia(UMWeb media) {
        this.media = media;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... platforms) {
        displayList.clear();
        displayList.addAll(Arrays.asList(platforms));
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void open() {
        open(null);
    }

    /**
     * Shows the board. Picking a platform reports onStart and onResult for it; closing the board
     * any other way reports onCancel.
     */
    public void open(ShareBoardConfig config) {
        boolean chinese = "zh".equals(Locale.getDefault().getLanguage());
        List<CharSequence> names = new ArrayList<>();
        for (SHARE_MEDIA platform : displayList) {
            names.add(platform.getShowName());
        }
        String cancelText = config != null && config.getCancelButtonText() != null
                ? config.getCancelButtonText() : (chinese ? "取消" : "Cancel");
        answered = false;
        openAction = this;
        board = BottomMenu.build().setMenuList(names);
        if (config != null && config.isTitleVisible() && config.getTitleText() != null) {
            board.setTitle(config.getTitleText());
        }
        board.setOnMenuItemClickListener((menu, text, index) -> {
            // true: the board is closed by select, not a second time by DialogX.
            select(displayList.get(index));
            return true;
        });
        board.setCancelButton(cancelText, new OnBottomMenuButtonClickListener<BottomMenu>() {
            @Override
            public boolean onClick(BottomMenu menu, View v) {
                cancel();
                return true;
            }
        });
        board.setDialogLifecycleCallback(new DialogLifecycleCallback<BottomDialog>() {
            @Override
            public void onDismiss(BottomDialog dialog) {
                cancel();
            }
        });
        board.show(activity);
    }

    /** The action whose board is open, or null. Tests pick a platform or cancel through it. */
    public static ShareAction getOpenAction() {
        return openAction;
    }

    public UMWeb getMedia() {
        return media;
    }

    public List<SHARE_MEDIA> getDisplayList() {
        return new ArrayList<>(displayList);
    }

    /** Shares to the platform as a tap on its board item does. */
    public void select(SHARE_MEDIA platform) {
        if (!finish()) return;
        if (listener != null) {
            listener.onStart(platform);
            listener.onResult(platform);
        }
    }

    /** Closes the board without sharing, as its cancel button does. */
    public void cancel() {
        if (!finish()) return;
        if (listener != null) {
            // No platform was chosen.
            listener.onCancel(null);
        }
    }

    /** Marks the board answered and closes it; false when it was answered already. */
    private boolean finish() {
        if (answered) return false;
        answered = true;
        if (openAction == this) openAction = null;
        if (board != null) board.dismiss();
        return true;
    }
}
