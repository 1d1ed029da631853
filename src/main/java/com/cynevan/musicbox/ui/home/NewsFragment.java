/*
 * Home news tab that shows a banner carousel above a list of news category sections, each section
 * linking to MoreNewsListActivity for its full list. refreshData starts two independent CloudAPI
 * requests. Each callback renders its data on the UI thread and then reports through onDataLoaded,
 * which posts to the handler and stops the pull-to-refresh spinner once both requests have
 * reported. Loading starts in onViewStateRestored, which runs after onCreateView, so the views the
 * callbacks touch already exist. News item and banner clicks open WPWebViewActivity with url and
 * title extras.
 */
package com.cynevan.musicbox.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.kenilt.loopingviewpager.scroller.AutoScroller;
import com.kenilt.loopingviewpager.widget.LoopingViewPager;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.WPWebViewActivity;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.manager.device.LogUtil;
import com.cynevan.musicbox.ui.home.adapter.BannerImageAdapter;
import com.cynevan.musicbox.ui.home.adapter.TypeSectionAdapter;
import com.cynevan.musicbox.ui.home.model.HomeBannerItemModel;
import com.cynevan.musicbox.ui.home.model.HomeBannerRes;
import com.cynevan.musicbox.ui.home.model.HomeNewsRes;
import com.cynevan.musicbox.ui.home.model.TypeSection;

import java.util.ArrayList;
import java.util.List;

public class NewsFragment extends Fragment implements TypeSectionAdapter.MoreClickListener {

    private LoopingViewPager bannerViewPager;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView typeSectionRecyclerView;

    private final List<HomeBannerItemModel> bannerList = new ArrayList<>();
    private Runnable bannerRunnable;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment. onDataLoaded uses it to update the flags and the spinner on that
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Per-refresh completion flags: refreshData clears both, and onDataLoaded sets one for each
     * finished request.
     */
    private boolean isBannerLoaded = false;
    private boolean isNewsLoaded = false;
    private boolean isDataLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance, including bannerList and the handler, is kept across
        // configuration changes while its view is recreated.
        setRetainInstance(true);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // savedInstanceState is non-null when the view is being restored, and the load then passes
        // false for the dialog flag. A first creation passes true.
        if (savedInstanceState != null) {
            refreshData(false);
        } else {
            refreshData(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_news_fragment, container, false);

        // 初始化控件
        bannerViewPager = view.findViewById(R.id.banner_view_pager);
        new AutoScroller(bannerViewPager, null, 3000L);
        typeSectionRecyclerView = view.findViewById(R.id.type_section_recycler_view);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);

        // 设置下拉刷新
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData(true);
            }
        });

        return view;
    }

    private void refreshData(boolean isShowDialog) {
        // Cleared before either request starts, so the spinner stops only after both requests of
        // this round have reported.
        isBannerLoaded = false;
        isNewsLoaded = false;

        // 加载Banner数据
        fetchBannerData(isShowDialog);
        // 加载消息数据
        fetchNewsData(isShowDialog);
    }

    private void fetchBannerData(boolean isShowDialog) {
        CloudAPI.getInstance().getHomeBannerList(new OnCloudListener<HomeBannerRes>() {
            @Override
            public void onCloudResponse(HomeBannerRes response) {
                // 检查Fragment是否已附加到Activity
                if (!isAdded()) return;

                // A response with code 0 but null data still counts as a success in onDataLoaded,
                // even though nothing is rendered.
                if (response != null && response.code == 0 && response.data != null) {
                    List<HomeBannerItemModel> items = convertToBannerModel(response.data);
                    if (!items.isEmpty()) {
                        // An empty banner list leaves the previously shown banners in place.
                        // Adapter changes are posted to the UI thread.
                        requireActivity().runOnUiThread(() -> {
                            bannerList.clear();
                            bannerList.addAll(items);
                            setupBanner();
                        });
                    }
                } else {
                    LogUtil.d("获取 Banner 数据失败: " + (response != null ? response.msg : "null response"));
                }
                // When the callback is not on the UI thread, runOnUiThread posts the banner
                // update, so the update may still be pending when this is reported.
                onDataLoaded(true, response != null && response.code == 0, isShowDialog);
            }

            @Override
            public void onCloudError(int code, String msg) {
                LogUtil.d("获取 Banner 数据失败: code=" + code + ", msg=" + msg);

                // An error counts as this request having finished, so one failing request does not
                // keep the spinner running.
                onDataLoaded(true, false, isShowDialog);
            }
        });
    }

    private void fetchNewsData(boolean isShowDialog) {
        CloudAPI.getInstance().getHomeNewsList(new OnCloudListener<HomeNewsRes>() {
            @Override
            public void onCloudResponse(HomeNewsRes response) {
                // 检查Fragment是否已附加到Activity
                if (!isAdded()) return;

                if (response != null && response.code == 0 && response.data != null) {
                    // 转换数据为TypeSection
                    List<TypeSection> typeSections = convertToTypeSections(response.data);
                    requireActivity().runOnUiThread(() -> setupTypeSection(typeSections));
                } else {
                    LogUtil.d("获取新闻数据失败: " + (response != null ? response.msg : "null response"));
                }
                onDataLoaded(false, response != null && response.code == 0, isShowDialog);
            }

            @Override
            public void onCloudError(int code, String msg) {
                LogUtil.d("获取新闻数据失败: code=" + code + ", msg=" + msg);
                onDataLoaded(false, false, isShowDialog);
            }
        });
    }

    private void onDataLoaded(boolean isBannerData, boolean isSuccess, boolean isShowDialog) {
        handler.post(() -> {
        // Runs on the handler's thread, so the two callbacks can report in either order. Whichever
        // arrives second sees both flags set and stops the spinner.
        if (isBannerData) {
            isBannerLoaded = true;
        } else {
            isNewsLoaded = true;
        }

        if (isBannerLoaded && isNewsLoaded) {
            isDataLoaded = true;
            swipeRefreshLayout.setRefreshing(false);
        }
        });
    }

    // 转换HomeBannerRes.BannerData为HomeBannerItemModel
    private List<HomeBannerItemModel> convertToBannerModel(List<HomeBannerRes.BannerData> bannerDataList) {
        List<HomeBannerItemModel> items = new ArrayList<>();
        // Maps name to the title, url to the image and jumpUrl to the click target. Order is kept,
        // so the carousel follows the server's order.
        for (HomeBannerRes.BannerData data : bannerDataList) {
            HomeBannerItemModel item = new HomeBannerItemModel();
            item.setTitle(data.name);
            item.setImage(data.url);
            item.setUrl(data.jumpUrl);
            items.add(item);
        }
        return items;
    }

    // 转换HomeNewsRes.NewsCategory为TypeSection
    private List<TypeSection> convertToTypeSections(List<HomeNewsRes.NewsCategory> newsCategories) {
        List<TypeSection> sections = new ArrayList<>();
        // Each category becomes one section with its type name, type code and article list, in the
        // server's order.
        for (HomeNewsRes.NewsCategory category : newsCategories) {
            TypeSection section = new TypeSection(
                    category.getTypeName(),
                    category.getTypeCode(),
                    category.getArticleInfoList()
            );
            sections.add(section);
        }
        return sections;
    }

    // 设置Banner
    private void setupBanner() {
        // A new adapter is built over the shared bannerList each time, so the pager shows the list
        // just replaced in fetchBannerData.
        BannerImageAdapter adapter = new BannerImageAdapter(requireContext(), bannerList);
        bannerViewPager.setAdapter(adapter);
        if (this.bannerList != null && !this.bannerList.isEmpty()) {
            bannerViewPager.setAdapter(adapter);
        }
    }

    // 设置分类新闻列表
    private void setupTypeSection(List<TypeSection> typeSections) {
        // Built anew on each load, with the fragment passed as the MoreClickListener. The layout
        // manager is also reset on each call.
        TypeSectionAdapter adapter = new TypeSectionAdapter(
                typeSections,
                this::onNewsItemClick,
                this
        );

        typeSectionRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        typeSectionRecyclerView.setAdapter(adapter);
    }

    // 跳转到H5详情页面
    public void onNewsItemClick(String url, String title) {
        openWebView(url, title);
    }

    private void openWebView(String url, String title) {
        Intent intent = new Intent(requireContext(), WPWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onMoreClick(String title, String typeCode) {
        // 创建跳转到 MoreNewsListActivity 的 Intent
        Intent intent = new Intent(requireContext(), MoreNewsListActivity.class);
        // 传递数据到新Activity
        intent.putExtra("title", title);
        // The extra keys title and typeCode match what MoreNewsListActivity reads in initView,
        // where typeCode is sent as the subType request parameter.
        intent.putExtra("typeCode", typeCode);
        // 启动Activity
        startActivity(intent);
    }

    /**
     * Opens the same web view page as a news item click.
     */
    public void onBannerItemClick(String url, String title) {
        openWebView(url, title);
    }
}
