/*
 * Stores the chosen UI language in the default MMKV and applies it to Locale.getDefault and to
 * Resources configurations. getSavedLanguage falls back to the system locale when nothing is
 * saved, and isChineseLang is built on it. setLanguage saves the code first, then converts it with
 * toLocale and pushes it into both the given Resources and the application Resources.
 */
package com.cynevan.musicbox.manager;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.tencent.mmkv.MMKV;
import com.cynevan.musicbox.App;

import java.util.Locale;

/**
 * 应用语言设置。
 * <p>
 * 语言码沿用资源目录的写法："zh-rCN"（简体中文）、"en"（英文）。选择保存在默认 MMKV 中；
 * 从未选择过时按系统语言取值：系统为中文时是 "zh-rCN"，否则是 "en"。
 */
public class LanguageManager {

    private static final String KEY_APP_LANGUAGE = "app_language";
    private static final String LANGUAGE_CHINESE = "zh-rCN";
    private static final String LANGUAGE_ENGLISH = "en";

    private LanguageManager() {
    }

    /**
     * 当前应用语言是否为中文（按保存的语言判断）。
     */
    public static boolean isChineseLang() {
        return getSavedLanguage(App.getContext()).startsWith("zh");
    }

    /**
     * 读取保存的语言码；未保存时按系统语言返回默认值。
     */
    public static String getSavedLanguage(Context context) {
        // When context is null, MMKV is never read and the default based on the system language is
        // returned; otherwise context is not used at all.
        String language = context != null ? MMKV.defaultMMKV().decodeString(KEY_APP_LANGUAGE) : null;
        if (TextUtils.isEmpty(language)) {
            Locale system = Resources.getSystem().getConfiguration().locale;
            language = (system != null && "zh".equals(system.getLanguage())) ? LANGUAGE_CHINESE : LANGUAGE_ENGLISH;
        }
        return language;
    }

    /**
     * 保存语言码，并把它应用到 context 与应用全局的资源配置上；之后读取的字符串、加载的布局都用该语言。
     */
    public static void setLanguage(Context context, String language) {
        if (context == null || TextUtils.isEmpty(language)) {
            return;
        }
        MMKV.defaultMMKV().encode(KEY_APP_LANGUAGE, language);

        Locale locale = toLocale(language);
        Locale.setDefault(locale);
        applyLocale(context.getResources(), locale);
        Context appContext = context.getApplicationContext();
        // Skipped when both contexts share one Resources object, which would otherwise be updated
        // twice.
        if (appContext != null && appContext.getResources() != context.getResources()) {
            applyLocale(appContext.getResources(), locale);
        }
    }

    private static void applyLocale(Resources resources, Locale locale) {
        // Copies the current configuration so density, orientation and other settings stay as they
        // are and only the locale changes.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * 资源目录写法转 Locale："zh-rCN" → zh_CN，"en" → en。
     */
    private static Locale toLocale(String language) {
        // The limit of 2 allows at most one split: "zh-rCN" gives ["zh", "CN"] and "en" gives
        // ["en"]; "zh-r" gives an empty region, so it falls through to the language-only Locale.
        String[] parts = language.split("-r", 2);
        if (parts.length == 2 && !parts[1].isEmpty()) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0]);
    }
}
