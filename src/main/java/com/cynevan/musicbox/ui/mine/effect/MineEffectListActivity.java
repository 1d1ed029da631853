/*
 * Shows a paged list of effect groups that the user has either shared or collected, chosen by an
 * intent extra, and lets the user open, like, collect, delete or uncollect the effects inside
 * them. Pages come from CloudEffectAPI ten at a time. They are requested on first data load, on
 * swipe refresh and when a scroll reaches the end of the list. Each response is applied on the UI
 * thread into one list that the adapter also holds. The paging fields (currentPage, isLoading,
 * isLastPage, loadGeneration) are shared by the scroll listener, the refresh handler and the
 * network callbacks. A generation counter lets a refresh discard answers to requests made before
 * it.
 */
package com.cynevan.musicbox.ui.mine.effect;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.base.view.EQOperationItem;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.CloudEffectAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.data.api.bean.effect.BaseEffectRes;
import com.cynevan.musicbox.data.api.bean.effect.EffectGroup;
import com.cynevan.musicbox.data.api.bean.effect.EffectGroupListRes;
import com.cynevan.musicbox.data.api.bean.effect.EffectItem;
import com.cynevan.musicbox.manager.device.LogUtil;
import com.cynevan.musicbox.ui.device.bp1532.DeviceBP1532EQSettingActivity;
import com.cynevan.musicbox.ui.device.kt1213.DeviceKT1213EQSettingActivity;
import com.cynevan.musicbox.ui.mine.effect.adapter.MineEffectItemAdapter;
import com.cynevan.musicbox.util.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的分享/我的收藏列表页面
 */
public class MineEffectListActivity extends BaseActivity implements
        MineEffectItemAdapter.OnEffectItemClickListener,
        MineEffectItemAdapter.OnEffectItemLongClickListener,
        MineEffectItemAdapter.OnEffectOperationItemClickListener {

    private static final String TAG = "MineEffectListActivity";

    /**
     * Intent extra key whose int value picks TYPE_SHARE or TYPE_COLLECT; a missing extra falls
     * back to TYPE_SHARE in initView.
     */
    public static final String EXTRA_TYPE = "extra_type";

    public static final int TYPE_SHARE = 1;

    public static final int TYPE_COLLECT = 2;

    /**
     * Requested page size, also used to detect the end: a page shorter than this marks the last
     * page.
     */
    private final int PAGE_SIZE = 10;

    private SwipeRefreshLayout swipeRefreshLayout;

    private RecyclerView recyclerView;

    private TextView tvEmptyState;

    private MineEffectItemAdapter adapter;

    private int listType = TYPE_SHARE;

    /**
     * The same list instance is handed to the adapter, so every change here must be followed by an
     * adapter notify call.
     */
    private final List<EffectGroup> effectGroups = new ArrayList<>();

    /**
     * One-based page index sent with each request; scrolling increments it before loading and a
     * failed load steps it back.
     */
    private int currentPage = 1;

    private boolean isLoading = false;

    private boolean isLastPage = false;

    /**
     * Incremented by each refresh; a callback whose captured value no longer matches belongs to a
     * superseded request and is ignored.
     */
    private int loadGeneration = 0;

    @Override
    public int getLayoutID() {
        return R.layout.mine_effect_list_activity;
    }

    @Override
    public void initView() {
        // Must be read before any load, since it decides both the title and which API list
        // endpoint loadEffectGroups calls.
        listType = getIntent().getIntExtra(EXTRA_TYPE, TYPE_SHARE);

        titleBar.setTitle(getString(listType == TYPE_COLLECT
                ? R.string.mine_my_collect
                : R.string.mine_my_share));
        titleBar.setRightIcon(null);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        recyclerView = findViewById(R.id.recycler_view);
        tvEmptyState = findViewById(R.id.tv_empty_state);
        // These setup calls need the views found just above, and the adapter they create must
        // exist before any load callback calls notify on it.
        setupRecyclerView();
        setupSwipeRefresh();
    }

    @Override
    public void initData() {
        loadEffectGroups();
    }

    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new MineEffectItemAdapter(this, effectGroups,
                this,  // OnEffectItemClickListener
                this,  // OnEffectItemLongClickListener
                this   // OnEffectOperationItemClickListener
        );
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new GridSpacingItemDecoration(this, 1, 15, true));

        // Infinite scroll: loads the next page once the last item is on screen, unless a request
        // is in flight or the previous page was short.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null && !isLoading && !isLastPage) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                    // Example: 5 children visible starting at position 6 with 10 items in total
                    // gives 11 >= 10, so the next page is requested.
                    if (visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                        // findFirstVisibleItemPosition returns -1 when nothing is laid out, which
                        // would otherwise count an empty list as scrolled to the end.
                        if (firstVisibleItemPosition >= 0) {
                            currentPage++;
                            loadEffectGroups();
                        }
                    }
                }
            }
        });
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout.setOnRefreshListener(this::refreshToFirstPage);
    }

    /**
     * Resets paging to page one and clears the list before reloading; it is used by swipe refresh
     * and after a delete or uncollect succeeds.
     */
    private void refreshToFirstPage() {
        currentPage = 1;
        isLastPage = false;
        // Bumping the generation invalidates any request still in flight, so its late answer
        // cannot append stale rows after the clear.
        loadGeneration++;
        // Cleared so the guard in loadEffectGroups lets this reload go out even while an older
        // request has not answered yet.
        isLoading = false;
        effectGroups.clear();
        adapter.notifyDataSetChanged();
        loadEffectGroups();
    }

    private void loadEffectGroups() {
        // Scroll loads wait for the request in flight, because the scroll listener can fire many
        // times before a response arrives; a refresh supersedes it.
        if (isLoading) return;

        isLoading = true;
        // Captured so the callbacks can compare it with the current generation when they finally
        // run.
        final int generation = loadGeneration;

        OnCloudListener<EffectGroupListRes> listener = new OnCloudListener<EffectGroupListRes>() {
            @Override
            public void onCloudError(int cloudErrorCode, String errorMessage) {
                LogUtil.e(TAG + ": 获取音效分组列表失败: " + errorMessage);
                // Network callbacks may arrive off the main thread; view and list changes are
                // posted to the UI thread and skipped once the activity is going away.
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    if (generation != loadGeneration) return;
                    isLoading = false;
                    // Undoes the scroll listener's increment so the next scroll asks for the same
                    // page again, e.g. a failed page 3 leaves currentPage at 2. Page 1 is never
                    // lowered.
                    if (currentPage > 1) currentPage--;
                    swipeRefreshLayout.setRefreshing(false);
                    updateEmptyState();
                });
            }

            @Override
            public void onCloudResponse(EffectGroupListRes response) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    if (generation != loadGeneration) return;
                    isLoading = false;
                    swipeRefreshLayout.setRefreshing(false);

                    // A null body, a non-success code or missing data are all treated as the end
                    // of the list, which stops scroll loading until the next refresh.
                    if (response == null || !BaseEffectRes.isSuccessCode(response.getCode()) || response.getData() == null) {
                        isLastPage = true;
                    } else {
                        // Page one replaces the contents, while later pages append to what is
                        // already shown.
                        if (currentPage == 1) {
                            effectGroups.clear();
                        }
                        effectGroups.addAll(response.getData());
                        adapter.notifyDataSetChanged();

                        // Example: a page of 7 groups is below PAGE_SIZE 10, so no further page is
                        // requested; a full page of 10 leaves paging open.
                        isLastPage = response.getData().size() < PAGE_SIZE;
                    }

                    // Run on both branches so the empty-state text follows the list after every
                    // answer, including the end-of-list case.
                    updateEmptyState();
                });
            }
        };

        if (listType == TYPE_COLLECT) {
            CloudEffectAPI.getInstance().getUserEffectCollectGroupList(currentPage, PAGE_SIZE, listener);
        } else {
            CloudEffectAPI.getInstance().getUserShareEffectGroupList(currentPage, PAGE_SIZE, listener);
        }
    }

    /**
     * Guarded in case it is called before initView has found the view.
     */
    private void updateEmptyState() {
        if (tvEmptyState == null) return;
        tvEmptyState.setVisibility(effectGroups.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onEffectItemClick(EffectItem effectItem) {
        // The scheme number of the item's own group is preferred; the stored product info is the
        // fallback when the group has none or it is empty.
        String schemeNo = findGroupSchemeNo(effectItem);
        if (schemeNo == null || schemeNo.isEmpty()) {
            ProductInfo info = CloudAPI.getInstance().getStoredProductInfo();
            if (info != null) {
                schemeNo = info.getSchemeNo();
            }
        }

        // The scheme value "25" opens the BP1532 EQ screen; any other value, or null, opens the
        // KT1213 screen.
        Class<?> target = "25".equals(schemeNo)
                ? DeviceBP1532EQSettingActivity.class
                : DeviceKT1213EQSettingActivity.class;

        Intent intent = new Intent(this, target);
        // A null id or tag is passed on as 0 rather than left out, so the target screen always
        // receives an int.
        intent.putExtra("eq_id", effectItem.getId() == null ? 0 : effectItem.getId().intValue());
        intent.putExtra("eq_index", effectItem.getTag() == null ? 0 : effectItem.getTag().intValue());

        // 设置CN和EN名称
        String title = effectItem.getTitle();
        // A non-empty title is used for both language names; otherwise the item's own Chinese and
        // English names are passed separately.
        boolean hasTitle = title != null && !title.isEmpty();
        intent.putExtra("eq_name_cn",
                hasTitle ? title : effectItem.getNameCn());
        intent.putExtra("eq_name_en",
                hasTitle ? title : effectItem.getNameEn());

        // 设置音效来源
        int source = listType == TYPE_COLLECT ? 3 : 4;
        // Source code 3 is sent from the collect list and 4 from the share list.
        intent.putExtra("eq_source", source);

        // 我的收藏/我的分享页面的音效都不是已选择状态
        intent.putExtra("is_already_selected", false);

        // The whole item is also passed as JSON, so the target screen receives every field, not
        // only the extras above.
        intent.putExtra("effect_json", new Gson().toJson(effectItem));
        startActivity(intent);

        // 浏览音效（记录观看）
        if (effectItem.getId() != null) {
            // Records the view after the screen is started; both results are ignored, so a failure
            // here does not affect navigation.
            CloudEffectAPI.getInstance().addEffectWatching(effectItem.getId(),
                    new OnCloudListener<BaseEffectRes>() {
                        @Override
                        public void onCloudResponse(BaseEffectRes response) {
                        }

                        @Override
                        public void onCloudError(int cloudErrorCode, String errorMessage) {
                        }
                    });
        }
    }

    /**
     * 根据 EffectItem 查找所属 EffectGroup 的 code（即 schemeNo）
     */
    private String findGroupSchemeNo(EffectItem effectItem) {
        // Returns the code of the first group whose effects list contains the item; the match uses
        // the list's contains, so it rests on EffectItem equality.
        for (EffectGroup group : effectGroups) {
            if (group.getEffects() != null && group.getEffects().contains(effectItem)) {
                return group.getCode();
            }
        }
        return null;
    }

    @Override
    public void onOperationItemClick(EQOperationItem operationItem, EffectItem effectItem) {
        // Each operation view carries a String tag naming its action; an untagged view or an item
        // without an id is ignored.
        String operationTag = (String) operationItem.getTag();
        if (operationTag == null || effectItem.getId() == null) return;

        switch (operationTag) {
            case "like":
                toggleLikeEffect(effectItem);
                break;
            case "collect":
                toggleCollectEffect(effectItem);
                break;
            // These tags reach this screen but trigger no action here.
            case "browse":
            case "comment":
            case "report":
                break;
        }
    }

    private void toggleLikeEffect(EffectItem effectItem) {
        // The state is read before the request and captured by the callback, so the flip below is
        // based on the state when the tap happened.
        boolean isLiked = effectItem.getIsLike() != null && effectItem.getIsLike() == 1;
        OnCloudListener<BaseEffectRes> listener = new OnCloudListener<BaseEffectRes>() {
            @Override
            public void onCloudResponse(BaseEffectRes response) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    boolean success = response != null && response.isSuccess();
                    TipDialog.show(getString(success ? R.string.operation_success : R.string.operation_failed),
                            success ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                    if (success) {
                        effectItem.setIsLike(isLiked ? 0 : 1);
                        int likes = effectItem.getLikes() == null ? 0 : effectItem.getLikes();
                        // The count is adjusted locally instead of reloading; example: a like
                        // count of 0 on an item marked liked stays 0 after unliking, because of
                        // the clamp.
                        effectItem.setLikes(isLiked ? Math.max(0, likes - 1) : likes + 1);
                        // Only the row holding this item is redrawn; a negative position means the
                        // item is no longer in the adapter, so no notify is made.
                        int position = adapter.findItemPosition(effectItem);
                        if (position >= 0) {
                            adapter.notifyItemChanged(position);
                        }
                    }
                });
            }

            @Override
            public void onCloudError(int cloudErrorCode, String errorMessage) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
                });
            }
        };

        // The same listener serves both directions, since its flip logic relies only on the
        // captured state.
        if (isLiked) {
            CloudEffectAPI.getInstance().effectCancelLike(effectItem.getId(), listener);
        } else {
            CloudEffectAPI.getInstance().effectLike(effectItem.getId(), listener);
        }
    }

    private void toggleCollectEffect(EffectItem effectItem) {
        // In the collect list an uncollected item no longer belongs on the page, so it is removed
        // rather than toggled.
        if (listType == TYPE_COLLECT) {
            cancelCollectEffectAndRemove(effectItem);
        } else {
            boolean isCollected = effectItem.getIsCollect() != null && effectItem.getIsCollect() == 1;
            OnCloudListener<BaseEffectRes> listener = new OnCloudListener<BaseEffectRes>() {
                @Override
                public void onCloudResponse(BaseEffectRes response) {
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed()) return;
                        boolean success = response != null && response.isSuccess();
                        TipDialog.show(getString(success ? R.string.operation_success : R.string.operation_failed),
                                success ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                        if (success) {
                            effectItem.setIsCollect(isCollected ? 0 : 1);
                            int collects = effectItem.getCollects() == null ? 0 : effectItem.getCollects();
                            // Mirrors the like count logic: the change is applied locally, and a
                            // decrement is clamped at zero.
                            effectItem.setCollects(isCollected ? Math.max(0, collects - 1) : collects + 1);
                            int position = adapter.findItemPosition(effectItem);
                            if (position >= 0) {
                                adapter.notifyItemChanged(position);
                            }
                        }
                    });
                }

                @Override
                public void onCloudError(int cloudErrorCode, String errorMessage) {
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed()) return;
                        TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
                    });
                }
            };

            if (isCollected) {
                CloudEffectAPI.getInstance().effectCancelCollect(effectItem.getId(), listener);
            } else {
                CloudEffectAPI.getInstance().effectCollect(effectItem.getId(), listener);
            }
        }
    }

    @Override
    public void onEffectItemLongClick(EffectItem effectItem) {
        // Without an id there is nothing to delete or uncollect, so no dialog is shown.
        if (effectItem.getId() == null) return;

        // The confirmation text and the action that follows both depend on the list type:
        // uncollect in the collect list, delete in the share list.
        MessageDialog.show(
                        getString(listType == TYPE_COLLECT
                                ? R.string.mine_effect_cancel_collect_confirm
                                : R.string.mine_effect_delete_confirm),
                        null,
                        getString(R.string.sure),
                        getString(R.string.cancel))
                .setOkButtonClickListener((dialog, v) -> {
                    dialog.dismiss();
                    if (listType == TYPE_COLLECT) {
                        cancelCollectEffect(effectItem.getId());
                    } else {
                        deleteShareEffect(effectItem.getId());
                    }
                    return false;
                })
                .setCancelButtonClickListener((dialog, v) -> {
                    dialog.dismiss();
                    return false;
                })
                .setCancelable(false);
    }

    /**
     * Deletes a shared effect by id; on success the whole list is reloaded from page one, not just
     * edited in place.
     */
    private void deleteShareEffect(int effectId) {
        CloudEffectAPI.getInstance().deleteShareEffect(effectId, new OnCloudListener<BaseEffectRes>() {
            @Override
            public void onCloudResponse(BaseEffectRes response) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    boolean success = response != null && response.isSuccess();
                    TipDialog.show(getString(success ? R.string.operation_success : R.string.operation_failed),
                            success ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                    if (success) {
                        refreshToFirstPage();
                    }
                });
            }

            @Override
            public void onCloudError(int cloudErrorCode, String errorMessage) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
                });
            }
        });
    }

    /**
     * Uncollects by id after a long-press confirm and reloads from page one on success, unlike the
     * operation button path, which removes only the single item.
     */
    private void cancelCollectEffect(int effectId) {
        CloudEffectAPI.getInstance().effectCancelCollect(effectId, new OnCloudListener<BaseEffectRes>() {
            @Override
            public void onCloudResponse(BaseEffectRes response) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    boolean success = response != null && response.isSuccess();
                    TipDialog.show(getString(success ? R.string.operation_success : R.string.operation_failed),
                            success ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                    if (success) {
                        refreshToFirstPage();
                    }
                });
            }

            @Override
            public void onCloudError(int cloudErrorCode, String errorMessage) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
                });
            }
        });
    }

    /**
     * 取消收藏音效并动态从列表中移除 EffectItem
     */
    private void cancelCollectEffectAndRemove(EffectItem effectItem) {
        CloudEffectAPI.getInstance().effectCancelCollect(effectItem.getId(), new OnCloudListener<BaseEffectRes>() {
            @Override
            public void onCloudResponse(BaseEffectRes response) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    boolean success = response != null && response.isSuccess();
                    TipDialog.show(getString(success ? R.string.operation_success : R.string.operation_failed),
                            success ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                    if (success) {
                        // Removes the item through the adapter without a reload, so the paging
                        // state stays as it was; the empty state is then rechecked, since this may
                        // remove the last effect.
                        adapter.removeItem(effectItem);
                        adapter.notifyDataSetChanged();
                        updateEmptyState();
                    }
                });
            }

            @Override
            public void onCloudError(int cloudErrorCode, String errorMessage) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
                });
            }
        });
    }

}
