/*
 * Wraps OkHttp in callback-style GET, PUT, POST, JSON and multipart request helpers. Each request
 * method builds its request on a cached thread pool. It adds the caller's headers, then an
 * Authorization header with this instance's token and a cn or en Language header, and enqueues the
 * call on the instance's OkHttpClient. A 200 reply goes through notifyResponse, which on the main
 * thread tries XOR decryption, falls back to plain JSON, and runs the login-expired check before
 * the listener sees the text. Other statuses and I/O errors go to notifyFailure. Workers read
 * mAccessToken while building headers, so setAccessToken affects requests not yet built.
 */
package com.cynevan.musicbox.data.api;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.cynevan.musicbox.App;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.LanguageManager;
import com.cynevan.musicbox.manager.UserManager;
import com.cynevan.musicbox.manager.device.LogUtil;
import com.cynevan.musicbox.manager.device.XorCipherTool;
import com.cynevan.musicbox.ui.mine.LoginNavigation;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class EasyHttp {
    /**
     * Static, so the token comparison and the session cleanup in handleLoginExpiredIfNeeded run as
     * one step across every EasyHttp instance, not just within one.
     */
    private static final Object LOGIN_EXPIRED_LOCK = new Object();

    private OkHttpClient mOkHttpClient;
    private Handler mUIHandler;
    private ExecutorService mWorkThread;
    private HttpConfig mConfig;
    /**
     * When true, createOkHttpClient installs the socket factory and hostname verifier from
     * SSLSocketClient; when false, OkHttp's own defaults stay.
     */
    private boolean mIsIgnoreSSL;

    /**
     * Sent as-is as the Authorization header on every request and starts empty, so an instance
     * built without a token sends an empty value. handleLoginExpiredIfNeeded also compares it with
     * the app's current token to tell whether an expired reply belongs to the live session.
     */
    private String mAccessToken="";

    /**
     * Builds TLS pieces from the platform's default trust store: an SSLContext initialized with
     * the system X509TrustManager, and the default HttpsURLConnection hostname verifier.
     */
    public static class SSLSocketClient {
        public static SSLSocketFactory getSSLSocketFactory() {
            try {
                SSLContext sslContext = SSLContext.getInstance("SSL");
                // Null key managers mean no client certificate is offered.
                sslContext.init(null, getTrustManager(), new SecureRandom());
                SSLSocketFactory ssfFactory = sslContext.getSocketFactory();
                return ssfFactory;
            } catch (Exception e) {
                // Any algorithm or init failure becomes unchecked, so with ignore-SSL mode on,
                // createOkHttpClient and therefore the constructor throw.
                throw new RuntimeException(e);
            }
        }

        // 使用系统默认证书校验的TrustManager
        private static TrustManager[] getTrustManager() {
            X509TrustManager trustManager = getX509TrustManager();
            // A null trust manager yields a null array, which SSLContext.init treats as a request
            // for the provider's default trust managers.
            return trustManager == null ? null : new TrustManager[]{trustManager};
        }

        public static HostnameVerifier getHostnameVerifier() {
            return HttpsURLConnection.getDefaultHostnameVerifier();
        }


        /**
         * Initializing the factory with a null KeyStore loads the system CA certificates. Anything
         * other than exactly one X509TrustManager raises the IllegalStateException, which the
         * catch below also absorbs. In that case the stack trace is printed and null is returned.
         */
        public static X509TrustManager getX509TrustManager() {
            X509TrustManager trustManager = null;
            try {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance
                        (TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException("Unexpected default trust managers:" +
                            Arrays.toString(trustManagers));
                }

                trustManager = (X509TrustManager) trustManagers[0];
            } catch (Exception e) {
                e.printStackTrace();
            }

            return trustManager;
        }
    }

    /**
     * Timeouts in seconds, read by createOkHttpClient; in OkHttp a value of 0 means no timeout.
     * Being a non-static inner class, an instance needs an enclosing EasyHttp, as getDefaultConfig
     * shows.
     */
    public class HttpConfig {
        public int connectTimeout;
        public int writeTimeout;
        public int readTimeout;
    }

    /**
     * Both callbacks are posted to the main thread. onResponse receives the decrypted or plain
     * body of a 200 reply. onFailure receives the HTTP status and reason phrase, -1 with the
     * exception message for network errors, or 0 when the body can be neither decrypted nor read
     * as plain JSON.
     */
    public interface OnHttpListener {
        void onResponse(String result);

        void onFailure(int code, String msg);
    }

    /**
     * A null config is replaced by the 30-second defaults. init must run after both fields are
     * set, because createOkHttpClient reads mIsIgnoreSSL and mConfig.
     */
    public EasyHttp( boolean isIgnoreSSL,HttpConfig config) {
        this.mIsIgnoreSSL = isIgnoreSSL;
        this.mConfig = config;
        if (mConfig == null) {
            mConfig = getDefaultConfig();
        }
        init();
    }

    public EasyHttp(){
        this(false, null);
    }

    /**
     * The token is stored after init has built the client; requests read it per call, so this
     * order changes nothing.
     */
    public EasyHttp(String accessToken){
        this(false, null);
        mAccessToken = accessToken;
    }

    public EasyHttp( boolean isIgnoreSSL) {
        this(isIgnoreSSL, null);
    }

    /**
     * Returns this for chaining, as create(boolean, String) does. The new token reaches any
     * request whose worker task has not yet built its headers.
     */
    public EasyHttp  setAccessToken(String accessToken){
        mAccessToken = accessToken;
        return this;
    }


    /**
     * Static factories mirroring the constructors; each call creates a new client, main-thread
     * handler and thread pool.
     */
    public static EasyHttp create(){
        return  new EasyHttp();
    }

    public static EasyHttp create(String accessToken){
        return  new EasyHttp(accessToken);
    }

    public static EasyHttp create(boolean isIgnoreSSL,String accessToken){
        return  new EasyHttp(isIgnoreSSL).setAccessToken(accessToken);
    }

    public static EasyHttp create(boolean isIgnoreSSL){
        return  new EasyHttp(isIgnoreSSL);
    }

    public static EasyHttp create( boolean isIgnoreSSL,HttpConfig config) {
        return  new EasyHttp(isIgnoreSSL, config);
    }


    /**
     * The handler is bound to the main looper, so listener callbacks reach the UI thread whichever
     * thread issued the request.
     */
    private void init() {
        this.mUIHandler = new Handler(Looper.getMainLooper());
        this.mWorkThread = Executors.newCachedThreadPool();
        this.mOkHttpClient = createOkHttpClient();
    }

    /**
     * Timeouts are applied in seconds from mConfig; the default 30 gives 30-second connect, write
     * and read limits.
     */
    private OkHttpClient createOkHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (mIsIgnoreSSL) {
            // In this mode the socket factory uses the system trust manager and the verifier is
            // the platform's default HTTPS one.
            builder.sslSocketFactory(SSLSocketClient.getSSLSocketFactory(), SSLSocketClient.getX509TrustManager());
            builder.hostnameVerifier(SSLSocketClient.getHostnameVerifier());
        }
        builder.connectTimeout(mConfig.connectTimeout, TimeUnit.SECONDS);
        builder.writeTimeout(mConfig.writeTimeout, TimeUnit.SECONDS);
        builder.readTimeout(mConfig.readTimeout, TimeUnit.SECONDS);
        return builder.build();
    }

    /**
     * Called from the constructor before init, so it must not rely on the client, handler or pool.
     */
    public HttpConfig getDefaultConfig() {
        HttpConfig config = new HttpConfig();
        config.connectTimeout = 30;
        config.writeTimeout = 30;
        config.readTimeout = 30;
        return config;
    }

    /**
     * Sends a GET from the worker pool. params become query parameters appended to any already in
     * the URL. Values are turned to text by string concatenation, so a null value is sent as the
     * text null.
     */
    public void get(final String url, final Map<String, Object> headers, final Map<String, Object> params, final OnHttpListener listener) {
        mWorkThread.execute(new Runnable() {
            @Override
            public void run() {
                Request.Builder request = new Request.Builder();
                // This throwaway Request exists only to obtain mutable builders for its URL and
                // headers.
                Request req = request.url(url).build();
                HttpUrl.Builder requestUrlBuilder = req.url().newBuilder();
                Headers.Builder requestHeaderBuilder = req.headers().newBuilder();

                if (headers != null) {
                    headers.entrySet().iterator().forEachRemaining(e -> {
                        requestHeaderBuilder.add(e.getKey(), "" + e.getValue());
                    });
                }
                // Headers.Builder.add keeps duplicates, so a caller-supplied Authorization or
                // Language header is sent alongside these ones, not replaced.
                requestHeaderBuilder.add("Authorization",  mAccessToken);
                // Evaluated per request, so a language change applies from the next call on.
                requestHeaderBuilder.add("Language", LanguageManager.isChineseLang()?"cn":"en");

                if (params != null) {
                    params.entrySet().iterator().forEachRemaining(e -> {
                            requestUrlBuilder.addQueryParameter(e.getKey(), "" + e.getValue());
                    });
                }
                // The same builder is reused with the rebuilt URL and the merged headers.
                request.url(requestUrlBuilder.build()).headers(requestHeaderBuilder.build());
                // enqueue hands the call to OkHttp's dispatcher, so the worker task ends at once.
                // The callbacks arrive on OkHttp threads and are forwarded to the main thread by
                // notifyFailure and notifyResponse.
                mOkHttpClient.newCall(request.build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        notifyFailure(listener, -1, e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        int code = response.code();
                        // Only exactly 200 counts as success; 201 or 204, for instance, reach
                        // onFailure with their status and reason phrase.
                        if (code != 200) {
                            notifyFailure(listener, code, response.message());
                            // Closing matters only on this path, since string() on the success
                            // path reads the body to the end and closes it.
                            response.close();
                        } else {
                            notifyResponse(listener, response.body().string());
                        }
                    }
                });
            }
        });
    }


    /**
     * Same flow as get, except params go into a form-encoded PUT body instead of the query string.
     */
    public void put(final String url, final Map<String, Object> headers, final Map<String, Object> params, final OnHttpListener listener) {
        mWorkThread.execute(new Runnable() {
            @Override
            public void run() {
                Request.Builder request = new Request.Builder();
                Request req = request.url(url).build();
                Headers.Builder requestHeaderBuilder = req.headers().newBuilder();
                if (headers != null) {
                    headers.entrySet().iterator().forEachRemaining(e -> {
                        requestHeaderBuilder.add(e.getKey(), "" + e.getValue());
                    });
                }

                requestHeaderBuilder.add("Authorization",  mAccessToken);
                requestHeaderBuilder.add("Language", LanguageManager.isChineseLang()?"cn":"en");


                // A null or empty params map still sends an empty form body.
                FormBody.Builder bodyBuilder = new FormBody.Builder();
                if (params != null) {
                    params.entrySet().iterator().forEachRemaining(e->{
                        bodyBuilder.add(e.getKey(),""+e.getValue());
                    });
                }

                request.headers(requestHeaderBuilder.build()).put(bodyBuilder.build());
                mOkHttpClient.newCall(request.build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        notifyFailure(listener, -1, e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        int code = response.code();
                        if(code!=200){
                            notifyFailure(listener, code, response.message());
                            response.close();
                        }else{
                            notifyResponse(listener,response.body().string());
                        }
                    }
                });
            }
        });
    }


    /**
     * Same as put but with POST; params are form-encoded in the body.
     */
    public void post(final String url, final Map<String, Object> headers, final Map<String, Object> params, final OnHttpListener listener) {
        mWorkThread.execute(new Runnable() {
            @Override
            public void run() {
                Request.Builder request = new Request.Builder();
                Request req = request.url(url).build();
                Headers.Builder requestHeaderBuilder = req.headers().newBuilder();
                if (headers != null) {
                    headers.entrySet().iterator().forEachRemaining(e -> {
                        requestHeaderBuilder.add(e.getKey(), "" + e.getValue());
                    });
                }

                requestHeaderBuilder.add("Authorization",  mAccessToken);
                requestHeaderBuilder.add("Language", LanguageManager.isChineseLang()?"cn":"en");

                FormBody.Builder bodyBuilder = new FormBody.Builder();
                if (params != null) {
                    params.entrySet().iterator().forEachRemaining(e->{
                        bodyBuilder.add(e.getKey(),""+e.getValue());
                    });
                }

                request.headers(requestHeaderBuilder.build()).post(bodyBuilder.build());
                mOkHttpClient.newCall(request.build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        notifyFailure(listener, -1, e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        int code = response.code();
                        if(code!=200){
                            notifyFailure(listener, code, response.message());
                            response.close();
                        }else{
                            notifyResponse(listener,response.body().string());
                        }
                    }
                });
            }
        });
    }


    /**
     * Same as get with an extra Content-Type application/json header; params still go to the query
     * string, not into a body.
     */
    public void getJson(final String url, final Map<String, Object> headers, final Map<String, Object> params, final OnHttpListener listener) {
        mWorkThread.execute(() -> {
            Request.Builder request = new Request.Builder();
            Request req = request.url(url).build();
            HttpUrl.Builder requestUrlBuilder = req.url().newBuilder();
            Headers.Builder requestHeaderBuilder = req.headers().newBuilder();

            if (headers != null) {
                headers.entrySet().iterator().forEachRemaining(e -> {
                    requestHeaderBuilder.add(e.getKey(), "" + e.getValue());
                });
            }
            requestHeaderBuilder.add("Authorization",  mAccessToken);
            requestHeaderBuilder.add("Content-Type",  "application/json");
            requestHeaderBuilder.add("Language", LanguageManager.isChineseLang()?"cn":"en");

            if (params != null) {
                params.entrySet().iterator().forEachRemaining(e -> {
                    requestUrlBuilder.addQueryParameter(e.getKey(), "" + e.getValue());
                });
            }
            request.url(requestUrlBuilder.build()).headers(requestHeaderBuilder.build());
            mOkHttpClient.newCall(request.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    notifyFailure(listener, -1, e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    int code = response.code();
                    if (code != 200) {
                        notifyFailure(listener, code, response.message());
                        response.close();
                    } else {
                        notifyResponse(listener, response.body().string());
                    }
                }
            });
        });
    }

    /**
     * Serializes the whole params map with Gson into the POST body, so nested maps and lists
     * become nested JSON. A null map becomes the text null. Headers start from an empty builder
     * rather than from a throwaway request.
     */
    public void postJson(final String url, final Map<String, Object> headers, final Map<String, Object> params, final OnHttpListener listener) {
        mWorkThread.execute(() -> {
            Request.Builder request = new Request.Builder();
            request.url(url);
            Headers.Builder requestHeaderBuilder = new  Headers.Builder();
            if (headers != null) {
                headers.entrySet().iterator().forEachRemaining(e -> {
                    requestHeaderBuilder.add(e.getKey(), "" + e.getValue());
                });
            }

            requestHeaderBuilder.add("Authorization",  mAccessToken);

            // Logs only whether a token is present, never its value.
            LogUtil.d( "mAccessToken set:"+(mAccessToken != null && !mAccessToken.isEmpty()));

            requestHeaderBuilder.add("Content-Type",  "application/json");
            requestHeaderBuilder.add("Language", LanguageManager.isChineseLang()?"cn":"en");
            RequestBody bodyJson = RequestBody.create(new Gson().toJson(params), MediaType.parse("application/json"));
            request.headers(requestHeaderBuilder.build()).post(bodyJson);
            mOkHttpClient.newCall(request.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    notifyFailure(listener, -1, e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    int code = response.code();
                    if (code != 200) {
                        notifyFailure(listener, code, response.message());
                        response.close();
                    } else {
                        notifyResponse(listener, response.body().string());
                    }
                }
            });
        });
    }


    /**
     * Like postJson but sends PUT, and the body comes from mapToJson rather than Gson.
     */
    public void putJson(final String url, final Map<String, Object> headers, final Map<String, Object> params, final OnHttpListener listener) {
        mWorkThread.execute(() -> {
            Request.Builder request = new Request.Builder();
            Request req = request.url(url).build();
            Headers.Builder requestHeaderBuilder = req.headers().newBuilder();

            if (headers != null) {
                headers.entrySet().iterator().forEachRemaining(e -> {
                    requestHeaderBuilder.add(e.getKey(), "" + e.getValue());
                });
            }

            requestHeaderBuilder.add("Authorization",  mAccessToken);
            requestHeaderBuilder.add("Content-Type",  "application/json");
            requestHeaderBuilder.add("Language", LanguageManager.isChineseLang()?"cn":"en");
            RequestBody bodyJson = RequestBody.create(mapToJson(params), MediaType.parse("application/json"));
            request.headers(requestHeaderBuilder.build()).put(bodyJson);
            mOkHttpClient.newCall(request.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    notifyFailure(listener, -1, e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    int code = response.code();
                    if (code != 200) {
                        notifyFailure(listener, code, response.message());
                        response.close();
                    } else {
                        notifyResponse(listener, response.body().string());
                    }
                }
            });
        });
    }

    /**
     * Hand-builds a flat JSON object. Gson quotes and escapes each key and each String value,
     * while any other value is appended through its string form. For example, name=a"b and count=3
     * give {"name":"a\"b","count":3}, and a null value is written as null. Entry order follows the
     * map's iteration order. A null or empty map gives {}.
     */
    private String mapToJson(Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return "{}";
        }
        
        StringBuilder json = new StringBuilder();
        json.append("{");
        
        Gson gson = new Gson();
        params.forEach((key, value) -> {
            // 键和字符串值经过转义，避免破坏JSON结构
            json.append(gson.toJson(key)).append(":");
            if (value instanceof String) {
                json.append(gson.toJson(value));
            } else {
                json.append(value);
            }
            json.append(",");
        });
        
        // 移除最后一个逗号
        json.deleteCharAt(json.length() - 1);
        
        // The map is non-empty here, so the deleteCharAt above always strips the trailing comma,
        // never the opening brace.
        json.append("}");
        return json.toString();
    }

    /**
     * Posts a multipart form. The file part is added under contentName only when a file and a
     * non-empty contentName are both given. Each param then follows as a text part built with
     * toString, and caller headers are likewise converted with toString.
     */
    public void upload(final String url, final Map<String, Object> headers, final Map<String, Object> params, final File file,String contentName,final OnHttpListener listener) {
        mWorkThread.execute(() -> {
            MultipartBody.Builder  bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if(file!=null&&contentName!=null&&!contentName.isEmpty()) {
                RequestBody fileBody = RequestBody.create(file, MediaType.parse("multipart/form-data"));
                bodyBuilder.addFormDataPart(contentName, file.getName(), fileBody);
            }

            if(params !=null){
                params.forEach((k,v)->{
                    bodyBuilder.addFormDataPart(k,v.toString());
                });
            }

            RequestBody  body = bodyBuilder.build();
            Headers.Builder headerBuilder = new Headers.Builder();
            if(headers !=null){
                headers.forEach((k,v)->{
                    headerBuilder.add(k,v.toString());
                });
            }
            headerBuilder.add("Authorization",  mAccessToken);
            headerBuilder.add("Content-Type",   "form-data");
            headerBuilder.add("Language", LanguageManager.isChineseLang()?"cn":"en");

            Request request = new Request.Builder()
                    .url(url)
                    .headers(headerBuilder.build())
                    .post(body)
                    .build();
            mOkHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    notifyFailure(listener, -1, e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    int code = response.code();
                    // Unlike the other methods, the success branch comes first, and URLs
                    // containing /effect/ log the outcome before it is forwarded.
                    if (code == 200) {
                        String responseBody = response.body().string();
                        // 针对effect页面添加详细日志
                        if (url.contains("/effect/")) {
                            // Math.min keeps substring in range for bodies shorter than 300
                            // characters.
                            LogUtil.d("effect原始响应(前300字符): " + responseBody.substring(0, Math.min(300, responseBody.length())));
                        }
                        notifyResponse(listener, responseBody);
                    } else {
                        // effect页面请求失败时记录详细信息
                        if (url.contains("/effect/")) {
                            LogUtil.d("effect响应失败: code=" + code + ", msg=" + response.message());
                        }
                        notifyFailure(listener, code, response.message());
                        response.close();
                    }
                }
            });
        });
    }

    /**
     * Case-insensitive substring match against Chinese and English expired-session phrases;
     * lowering the case only affects the English ones. A null message never matches.
     */
    private boolean isLoginExpiredMessage(String msg) {
        if (msg == null) {
            return false;
        }
        String lower = msg.toLowerCase();
        return lower.contains("登录过期")
                || lower.contains("登录已失效")
                || lower.contains("登录失效")
                || lower.contains("session expired")
                || lower.contains("session has expired")
                || lower.contains("session invalid")
                || lower.contains("login expired")
                || lower.contains("login has expired")
                || lower.contains("login invalid");
    }

    /**
     * Runs on the main thread for each successful reply before its listener. It acts only on a
     * JSON object with code 400 whose msg or msgEn matches isLoginExpiredMessage. For example,
     * {"code":400,"msgEn":"Session expired"} qualifies, while code 401 or a 400 with another
     * message does not. Parsing errors of any kind are swallowed by the catch, so the reply is
     * still delivered.
     */
    private void handleLoginExpiredIfNeeded(String result) {
        if (result == null) {
            return;
        }
        try {
            // Empty input yields null here, and a body that is not a JSON object, such as an
            // array, throws and ends the check.
            JsonObject json = new Gson().fromJson(result, JsonObject.class);
            if (json == null) {
                return;
            }
            // A missing code counts as 0, so replies without one are ignored; a non-numeric code
            // throws into the catch.
            int code = json.has("code") ? json.get("code").getAsInt() : 0;
            if (code != 400) {
                return;
            }
            // Absent or JSON-null messages become empty strings, which never match.
            String msg = json.has("msg") && !json.get("msg").isJsonNull() ? json.get("msg").getAsString() : "";
            String msgEn = json.has("msgEn") && !json.get("msgEn").isJsonNull() ? json.get("msgEn").getAsString() : "";
            if (!isLoginExpiredMessage(msg) && !isLoginExpiredMessage(msgEn)) {
                return;
            }
            // The cleanup runs only if this instance's token is non-empty and still equals the
            // app's current token. It then clears the user, empties the token held by CloudAPI and
            // AppManager, and opens the login screen.
            synchronized (LOGIN_EXPIRED_LOCK) {
                String currentToken = AppManager.getInstance().accessToken();
                // 仅由当前发起请求的会话触发，避免旧请求在重新登录后误清理新会话
                if (mAccessToken == null
                        || mAccessToken.isEmpty()
                        || !mAccessToken.equals(currentToken)) {
                    return;
                }
                UserManager.getInstance().clearUser();
                CloudAPI.getInstance().setAccessToken("");
                AppManager.getInstance().setAccessToken("");
                LoginNavigation.startForExpiredSession(App.getContext());
            }
        } catch (Exception ignored) {
            // 解析失败等异常直接跳过
        }
    }

    /**
     * The expiry check runs first, so the session may already be cleared and the login screen
     * requested by the time the listener handles the same reply.
     */
    private void dispatchResponse(OnHttpListener listener, String result) {
        handleLoginExpiredIfNeeded(result);
        listener.onResponse(result);
    }

    /**
     * Picks on the main thread the text the listener gets. source is the body with every double
     * quote removed, so a body sent as a quoted string, such as "abc", becomes abc. Decryption of
     * source is tried first, and output starting with { or [ wins. Otherwise a plain JSON
     * candidate is used if one was found, and failing that the decrypted text as it came out.
     */
    private void notifyResponse(OnHttpListener listener, String result) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    String source = result.replaceAll("\"", "");
                    String trimmedResult = result == null ? "" : result.trim();
                    String trimmedSource = source.trim();
                    String plainText = null;

                    // 识别明文响应（未加密时的降级路径）
                    if (trimmedResult.startsWith("{") || trimmedResult.startsWith("[")) {
                        plainText = result;
                    } else if (trimmedSource.startsWith("{") || trimmedSource.startsWith("[")) {
                        plainText = source;
                    }

                    String dispatched;
                    try {
                        // 尝试解密
                        String xorResult = XorCipherTool.decrypt(source, XorCipherTool.xorCipherToolKey);
                        // Trimmed output that does not start with { or [ is treated as unusable
                        // whenever a plain JSON candidate exists.
                        String decodedTrimmed = xorResult == null ? "" : xorResult.trim();
                        if (decodedTrimmed.startsWith("{") || decodedTrimmed.startsWith("[")) {
                            // 解密后得到有效 JSON
                            dispatched = xorResult;
                        } else if (plainText != null) {
                            // 解密失败但识别为明文，直接使用原始响应
                            LogUtil.d("响应未加密，回退使用明文(前100字符): " +
                                plainText.trim().substring(0, Math.min(100, plainText.trim().length())));
                            dispatched = plainText;
                        } else {
                            // 既不是 JSON 也不是明文，返回解密结果
                            dispatched = xorResult;
                        }
                    } catch (Exception e) {
                        // 解密异常时，如果识别为明文则回退使用明文
                        if (plainText != null) {
                            // With no plain candidate, a decryption exception becomes onFailure
                            // with code 0, and the login-expired check is skipped.
                            LogUtil.d("解密失败，回退使用明文(前100字符): " +
                                plainText.trim().substring(0, Math.min(100, plainText.trim().length())));
                            dispatched = plainText;
                        } else {
                            listener.onFailure(0, "解密失败: " + e.getMessage());
                            return;
                        }
                    }
                    dispatchResponse(listener, dispatched);
                }
            }
        });
    }

    /**
     * Posts to the main thread; a null listener drops the failure, as in notifyResponse.
     */
    private void notifyFailure(OnHttpListener listener, int code, String msg) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailure(code, msg);
                }
            }
        });
    }

}
