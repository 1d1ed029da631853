/*
 * Loads the home screen's banner and news lists from JSON array files in the app assets, parsing
 * each with Gson and returning null if reading or parsing fails.
 */
package com.cynevan.musicbox.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cynevan.musicbox.ui.home.model.HomeBannerItemModel;
import com.cynevan.musicbox.ui.home.model.HomeNewsModel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

public class WPJsonUtil {
    public static List<HomeBannerItemModel> loadBannerList(Context context) {
        // Try-with-resources closes the reader and the asset stream it wraps, whether parsing
        // succeeds or throws.
        try (InputStreamReader inputStreamReader = new InputStreamReader(context.getAssets().open("BannerList.json"));
             BufferedReader reader = new BufferedReader(inputStreamReader)) {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the list's element type at runtime, so Gson
            // builds HomeBannerItemModel objects.
            List<HomeBannerItemModel> itemModelList = gson.fromJson(reader, new TypeToken<List<HomeBannerItemModel>>() {
            }.getType());
            return itemModelList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, so callers must check for null.
        return null;
    }

    public static List<HomeNewsModel> loadNewsList(Context context) {
        try (InputStreamReader inputStreamReader = new InputStreamReader(context.getAssets().open("NewsList.json"));
             BufferedReader reader = new BufferedReader(inputStreamReader)) {
            Gson gson = new Gson();
            // Same parsing as the banner list, with HomeNewsModel elements.
            List<HomeNewsModel> newsModelList = gson.fromJson(reader, new TypeToken<List<HomeNewsModel>>() {
            }.getType());
            return newsModelList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
