// Stand-in for the cloud service: a small working HTTP + WebSocket server on okhttp's mockwebserver,
// bound to 127.0.0.1, that answers every path the app calls through CloudURL (and MineFragment's
// version URL) from in-memory state: users, e-mail codes, sessions, notices, banners, articles,
// products, scan-login scenes and the app version. Replies are plain JSON in the shapes the app's
// beans parse (code 0 = success; code 400 with "login expired" = expired session).
package hosts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import okhttp3.Headers;
import okhttp3.MultipartReader;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class CloudServer {

    // ===== Reply codes (the app treats 0 as success and shows msg for anything else) =====
    public static final int OK = 0;
    public static final int SESSION_EXPIRED = 400;
    public static final int BAD_PARAM = 1001;
    public static final int BAD_CODE = 1002;
    public static final int ACCOUNT_EXISTS = 1003;
    public static final int ACCOUNT_UNKNOWN = 1004;
    public static final int BAD_PASSWORD = 1005;
    public static final int BAD_WECHAT_CODE = 1007;
    public static final int NO_FILE = 1008;
    public static final int SCENE_UNKNOWN = 1101;
    public static final int SCENE_EXPIRED = 1102;
    public static final int SCENE_STATE = 1103;
    public static final int PRODUCT_UNKNOWN = 1201;

    /** E-mail code types the app sends: 1 sign-up, 2 reset password, 4 change e-mail / phone. */
    public static final int CODE_SIGNUP = 1;
    public static final int CODE_RESET = 2;
    public static final int CODE_CHANGE = 4;

    private static final String API = "/api";
    private static final long EMAIL_CODE_LIFETIME_MS = 10 * 60 * 1000L;
    private static final long TOKEN_LIFETIME_MS = 30L * 24 * 3600 * 1000;

    /** A path handler. Return a reply built with ok(...) / fail(...) or any MockResponse. */
    public interface Handler {
        MockResponse handle(Call call) throws Exception;
    }

    private static final class Route {
        final boolean needsUser;
        final Handler handler;

        Route(boolean needsUser, Handler handler) {
            this.needsUser = needsUser;
            this.handler = handler;
        }
    }

    // ===== State =====
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Route> prefixRoutes = new LinkedHashMap<>();
    private final Map<String, Integer> hits = new HashMap<>();
    private final Map<String, Long> delays = new HashMap<>();

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, EmailCode> emailCodes = new HashMap<>();
    private final Map<String, String[]> wechatCodes = new HashMap<>();
    private final List<String> usedWechatCodes = new ArrayList<>();
    private final List<Notice> notices = new ArrayList<>();
    private final List<Banner> banners = new ArrayList<>();
    private final List<ArticleGroup> groups = new ArrayList<>();
    private final List<Product> products = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Scene> scenes = new LinkedHashMap<>();
    private final List<WebSocket> sockets = new ArrayList<>();

    private int nextUserId = 10001;
    private int nextProductId = 1;
    private int nextNoticeId = 1;
    private long lastSyncTime;
    private long qrExpiryMs = 120_000L;
    private String lastSceneId;
    private String appVersionName = "2.4.6";
    private int appVersionCode = 2460;
    private String appVersionLog = "当前版本";
    private String appVersionLogEn = "Current version";

    private MockWebServer server;
    private ScheduledExecutorService timer;

    public CloudServer() {
        registerRoutes();
        EqRoutes.install(this);
        EffectRoutes.install(this);
        FirmwareRoutes.install(this);
        seed();
    }

    // ===== Life cycle =====

    /**
     * Starts on 127.0.0.1 and sets the system property musicbox.baseUrl to baseUrl(). The first
     * server of a JVM takes a free port; a later one takes the port the property already names, so
     * a CloudURL class loaded earlier in the same JVM still reaches it (its BASE_URL is final).
     */
    public synchronized void start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "cloud-stand-in-timer");
            t.setDaemon(true);
            return t;
        });
        int port = previousPort();
        if (port == 0) {
            // Bound to an explicit port, mockwebserver sets SO_REUSEADDR, so the next server of
            // this JVM can take the port again right after this one shuts down.
            try (ServerSocket probe = new ServerSocket(0, 1, loopback)) {
                port = probe.getLocalPort();
            }
        }
        server = newServer();
        try {
            server.start(loopback, port);
        } catch (IOException e) {
            server = newServer();
            server.start(loopback, 0);
        }
        System.setProperty("musicbox.baseUrl", baseUrl());
    }

    private MockWebServer newServer() {
        MockWebServer s = new MockWebServer();
        s.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return CloudServer.this.dispatch(request);
            }
        });
        return s;
    }

    private static int previousPort() {
        String prev = System.getProperty("musicbox.baseUrl", "");
        String prefix = "http://127.0.0.1:";
        if (prev.startsWith(prefix) && prev.endsWith(API)) {
            try {
                return Integer.parseInt(prev.substring(prefix.length(), prev.length() - API.length()));
            } catch (NumberFormatException ignored) {
            }
        }
        return 0;
    }

    /** "http://127.0.0.1:PORT/api" */
    public String baseUrl() {
        return rootUrl() + API;
    }

    /** "http://127.0.0.1:PORT" */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public void shutdown() throws IOException {
        List<WebSocket> open;
        synchronized (this) {
            open = new ArrayList<>(sockets);
            sockets.clear();
        }
        for (WebSocket ws : open) {
            ws.close(1001, "server shutdown");
        }
        if (timer != null) {
            timer.shutdownNow();
        }
        if (server != null) {
            server.shutdown();
        }
    }

    // ===== Routing =====

    /** Adds (or replaces) the handler of one path below /api, e.g. "/v3/eq/eqLike". */
    public synchronized void route(String path, boolean needsUser, Handler handler) {
        routes.put(path, new Route(needsUser, handler));
    }

    /** Adds a handler for every path that starts with prefix (below /api). */
    public synchronized void routePrefix(String prefix, boolean needsUser, Handler handler) {
        prefixRoutes.put(prefix, new Route(needsUser, handler));
    }

    /** Holds back the next answer on this path (below /api) by millis, as a slow network does. */
    public synchronized void delayNext(String path, long millis) {
        delays.put(path, millis);
    }

    /** How many requests reached this path (below /api). */
    public synchronized int hits(String path) {
        Integer n = hits.get(path);
        return n == null ? 0 : n;
    }

    private void registerRoutes() {
        // Start of the app
        route("/v3/appInfo/getNotificationList", false, this::notices);
        route("/v3/appInfo/getAppBannerList", false, this::banners);
        route("/v3/appInfo/getArticleGroupList", false, this::articleGroups);
        route("/v3/appInfo/getArticleList", false, this::articles);
        routePrefix("/static/", false, this::staticFile);
        routePrefix("/files/", false, this::staticFile);
        routePrefix("/articles/", false, this::articlePage);
        // Account
        route("/v3-1/email/create", false, this::emailCreate);
        route("/v3-1/user/sign-up", false, this::signUp);
        route("/v3-1/user/sign-in", false, this::signIn);
        route("/v3-1/user/is-sign-in", true, call -> ok(call, "已登录", "Signed in", null));
        route("/v3/user/getUserDetail", true, call -> ok(call, "成功", "OK", userDetail(call.user)));
        route("/v3/user/saveUserDetail", true, this::saveUserDetail);
        route("/v3/user/uploadAppUserAvatar", true, this::uploadAvatar);
        route("/v3/user/changeEmail", true, call -> changeAccount(call, true));
        route("/v3/user/changePhoneNo", true, call -> changeAccount(call, false));
        route("/v3-1/user/reset-passwd", false, this::resetPassword);
        route("/v3-1/user/delete-account", true, this::deleteAccount);
        route("/v3-1/user/sign-out", true, this::signOut);
        // Scan-login (the scanning client is signed in)
        route("/v3/scan-login/confirm", true, call -> scanAction(call, "confirm"));
        route("/v3/scan-login/authorize", true, call -> scanAction(call, "authorize"));
        route("/v3/scan-login/cancel", true, call -> scanAction(call, "cancel"));
        // Products
        route("/v3-1/product/detail", false, this::productDetail);
        route("/v3-1/product", false, this::productList);
        // App version
        routePrefix("/appver/version/", false, this::appVersion);
    }

    private MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl() != null ? request.getRequestUrl().encodedPath() : "";
        if (!path.startsWith(API + "/")) {
            return fail404();
        }
        path = path.substring(API.length());
        if (path.equals("/ws/client")) {
            if (!"websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
                return fail404();
            }
            return new MockResponse().withWebSocketUpgrade(new ClientSocket());
        }
        synchronized (this) {
            hits.merge(path, 1, Integer::sum);
            Route route = routes.get(path);
            if (route == null) {
                for (Map.Entry<String, Route> e : prefixRoutes.entrySet()) {
                    if (path.startsWith(e.getKey())) {
                        route = e.getValue();
                        break;
                    }
                }
            }
            if (route == null) {
                return fail404();
            }
            Call call;
            try {
                call = new Call(this, request, path);
            } catch (IOException e) {
                return new MockResponse().setResponseCode(400).setBody("bad request");
            }
            call.user = userOfToken(call.token);
            if (route.needsUser && call.user == null) {
                return expired(call);
            }
            try {
                Long delay = delays.remove(path);
                return delay == null ? route.handler.handle(call) : route.handler.handle(call).setHeadersDelay(delay, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
            }
        }
    }

    // ===== Replies =====

    public static MockResponse json(JsonObject body) {
        return new MockResponse().setResponseCode(200)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    public static MockResponse ok(Call call, String cn, String en, JsonElement data) {
        JsonObject body = new JsonObject();
        body.addProperty("code", OK);
        body.addProperty("msg", call.chinese() ? cn : en);
        body.addProperty("msgEn", en);
        if (data != null) {
            body.add("data", data);
        }
        return json(body);
    }

    public static MockResponse fail(Call call, int code, String cn, String en) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("msg", call.chinese() ? cn : en);
        body.addProperty("msgEn", en);
        return json(body);
    }

    /** The reply EasyHttp and the session checks read as an expired login. */
    public static MockResponse expired(Call call) {
        return fail(call, SESSION_EXPIRED, "登录已失效，请重新登录", "Login expired, please sign in again");
    }

    private static MockResponse fail404() {
        return new MockResponse().setResponseCode(404)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody("{\"code\":404,\"msg\":\"not found\"}");
    }

    // ===== Start: notices, banners, articles =====

    private MockResponse notices(Call call) {
        JsonObject data = new JsonObject();
        JsonArray cn = new JsonArray();
        JsonArray en = new JsonArray();
        long now = System.currentTimeMillis();
        for (Notice n : notices) {
            if (now < n.start || now > n.end) {
                continue;
            }
            cn.add(n.toJson("cn", n.titleCn, n.msgCn));
            en.add(n.toJson("en", n.titleEn, n.msgEn));
        }
        data.add("cn", cn);
        data.add("en", en);
        return ok(call, "成功", "OK", data);
    }

    private MockResponse banners(Call call) {
        JsonArray list = new JsonArray();
        for (Banner b : banners) {
            JsonObject o = new JsonObject();
            o.addProperty("name", call.chinese() ? b.nameCn : b.nameEn);
            o.addProperty("url", rootUrl() + b.image);
            o.addProperty("jumpUrl", b.jumpUrl.startsWith("/") ? rootUrl() + b.jumpUrl : b.jumpUrl);
            list.add(o);
        }
        return ok(call, "成功", "OK", list);
    }

    private MockResponse articleGroups(Call call) {
        JsonObject data = new JsonObject();
        for (String lang : new String[] {"cn", "en"}) {
            JsonArray list = new JsonArray();
            for (ArticleGroup g : groups) {
                JsonObject o = new JsonObject();
                o.addProperty("typeCode", g.typeCode);
                o.addProperty("typeName", lang.equals("cn") ? g.nameCn : g.nameEn);
                JsonArray items = new JsonArray();
                for (int i = 0; i < Math.min(4, g.articles.size()); i++) {
                    items.add(g.articles.get(i).toJson(lang));
                }
                o.add("articleInfoList", items);
                list.add(o);
            }
            data.add(lang, list);
        }
        return ok(call, "成功", "OK", data);
    }

    private MockResponse articles(Call call) {
        int page = Math.max(1, call.intParam("pageNum", 1));
        int size = Math.max(1, call.intParam("pageSize", 10));
        String type = call.param("subType");
        ArticleGroup group = null;
        for (ArticleGroup g : groups) {
            if (g.typeCode.equals(type)) {
                group = g;
            }
        }
        if (group == null) {
            return fail(call, BAD_PARAM, "资讯分类不存在", "Unknown article group");
        }
        JsonObject data = new JsonObject();
        for (String lang : new String[] {"cn", "en"}) {
            JsonObject block = new JsonObject();
            block.addProperty("total", group.articles.size());
            JsonArray rows = new JsonArray();
            for (int i = (page - 1) * size; i < Math.min(page * size, group.articles.size()); i++) {
                rows.add(group.articles.get(i).toJson(lang));
            }
            block.add("rows", rows);
            data.add(lang, block);
        }
        return ok(call, "成功", "OK", data);
    }

    private MockResponse staticFile(Call call) {
        byte[] bytes = files.get(call.path);
        if (bytes == null) {
            return fail404();
        }
        String type = call.path.endsWith(".png") ? "image/png"
                : call.path.endsWith(".apk") ? "application/vnd.android.package-archive"
                : call.path.endsWith(".jpg") || call.path.endsWith(".jpeg") ? "image/jpeg"
                : "application/octet-stream";
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", type)
                .setBody(new Buffer().write(bytes));
    }

    private MockResponse articlePage(Call call) {
        for (ArticleGroup g : groups) {
            for (Article a : g.articles) {
                if (a.page.equals(call.path)) {
                    boolean cn = call.chinese();
                    String title = cn ? a.titleCn : a.titleEn;
                    String html = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                            + "<h1>" + title + "</h1><p>" + (cn ? a.introCn : a.introEn) + "</p>"
                            + "<img src=\"" + rootUrl() + API + a.image + "\"/></body></html>";
                    return new MockResponse().setResponseCode(200)
                            .setHeader("Content-Type", "text/html; charset=utf-8").setBody(html);
                }
            }
        }
        return fail404();
    }

    // ===== Account =====

    private MockResponse emailCreate(Call call) {
        String target = call.param("Email");
        int type = call.intParam("Type", 0);
        if (target == null || target.trim().isEmpty()) {
            return fail(call, BAD_PARAM, "请输入邮箱", "Please enter an e-mail address");
        }
        target = target.trim();
        User owner = findUser(target);
        if (type == CODE_SIGNUP) {
            if (!isEmail(target)) {
                return fail(call, BAD_PARAM, "邮箱格式不正确", "Invalid e-mail address");
            }
            if (owner != null) {
                return fail(call, ACCOUNT_EXISTS, "该账号已注册", "This account already exists");
            }
        } else if (type == CODE_RESET) {
            if (owner == null) {
                return fail(call, ACCOUNT_UNKNOWN, "账号不存在", "Account does not exist");
            }
        } else if (type == CODE_CHANGE) {
            if (owner != null) {
                return fail(call, ACCOUNT_EXISTS, "该账号已被使用", "This account is already in use");
            }
        } else {
            return fail(call, BAD_PARAM, "验证码类型错误", "Unknown code type");
        }
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            code.append(random.nextInt(10));
        }
        emailCodes.put(codeKey(target, type), new EmailCode(code.toString()));
        return ok(call, "验证码已发送", "Verification code sent", new JsonObject());
    }

    private MockResponse signUp(Call call) {
        String email = trim(call.param("Username"));
        String code = trim(call.param("ValidCode"));
        String pass = call.param("Password");
        String pass2 = call.param("Password2");
        if (!"EM".equals(call.param("LoginType")) || !isEmail(email)) {
            return fail(call, BAD_PARAM, "邮箱格式不正确", "Invalid e-mail address");
        }
        if (!validPassword(pass)) {
            return fail(call, BAD_PASSWORD, "密码长度应为6-20位", "Password must be 6 to 20 characters");
        }
        if (!pass.equals(pass2)) {
            return fail(call, BAD_PASSWORD, "两次输入的密码不一致", "Passwords do not match");
        }
        if (findUser(email) != null) {
            return fail(call, ACCOUNT_EXISTS, "该账号已注册", "This account already exists");
        }
        if (!takeCode(email, CODE_SIGNUP, code)) {
            return fail(call, BAD_CODE, "验证码错误或已过期", "Invalid or expired verification code");
        }
        User user = createUser(email, pass);
        JsonObject data = new JsonObject();
        data.addProperty("UserId", String.valueOf(user.id));
        return ok(call, "注册成功", "Signed up", data);
    }

    private MockResponse signIn(Call call) {
        String type = call.param("LoginType");
        User user;
        if ("WX".equals(type)) {
            String code = trim(call.param("Code"));
            if (code.isEmpty() || usedWechatCodes.contains(code)) {
                return fail(call, BAD_WECHAT_CODE, "微信授权失败", "WeChat authorization failed");
            }
            usedWechatCodes.add(code);
            String[] identity = wechatCodes.remove(code);
            // A code this server did not issue stands for a new WeChat identity of its own.
            String openId = identity != null ? identity[0] : "wx-" + sha256(code).substring(0, 16);
            String nickname = identity != null ? identity[1] : null;
            user = null;
            for (User u : users.values()) {
                if (openId.equals(u.wechatOpenId)) {
                    user = u;
                }
            }
            if (user == null) {
                user = newUser();
                user.wechatOpenId = openId;
                user.nickname = nickname != null ? nickname : "wx_" + user.id;
            }
        } else if ("EM".equals(type) || "MB".equals(type)) {
            String name = trim(call.param("Username"));
            user = "EM".equals(type) ? findByEmail(name) : findByPhone(name);
            if (user == null) {
                return fail(call, ACCOUNT_UNKNOWN, "账号不存在", "Account does not exist");
            }
            if (!user.passwordMatches(call.param("Password"))) {
                return fail(call, BAD_PASSWORD, "密码错误", "Wrong password");
            }
        } else {
            return fail(call, BAD_PARAM, "账号格式不正确", "Invalid account");
        }
        String token = issueToken(user.id);
        JsonObject data = loginInfo(user, token);
        data.addProperty("LoginType", type);
        return ok(call, "登录成功", "Signed in", data);
    }

    private MockResponse saveUserDetail(Call call) {
        User u = call.user;
        JsonObject body = call.json();
        u.nickname = str(body, "nickName", u.nickname);
        u.birthday = str(body, "birthday", u.birthday);
        u.age = str(body, "age", u.age);
        u.avatarUrl = str(body, "avatar", u.avatarUrl);
        u.sex = str(body, "sex", u.sex);
        if (body.has("province") || body.has("city")) {
            u.province = str(body, "province", u.province);
            u.city = str(body, "city", u.city);
            u.address = (u.province == null ? "" : u.province) + (u.city == null ? "" : u.city);
        }
        return ok(call, "保存成功", "Saved", null);
    }

    private MockResponse uploadAvatar(Call call) throws IOException {
        Part file = call.part("file");
        if (file == null || file.filename == null || file.body.length == 0) {
            return fail(call, NO_FILE, "未收到图片文件", "No image file received");
        }
        String ext = file.filename.contains(".") ? file.filename.substring(file.filename.lastIndexOf('.')) : ".jpg";
        String name = "avatar-" + call.user.id + "-" + Long.toHexString(random.nextLong() & Long.MAX_VALUE) + ext;
        files.put("/files/" + name, file.body);
        call.user.avatarBytes = file.body;
        call.user.avatarUrl = rootUrl() + API + "/files/" + name;
        JsonObject data = new JsonObject();
        data.addProperty("fileName", file.filename);
        data.addProperty("newFileName", name);
        data.addProperty("url", call.user.avatarUrl);
        data.addProperty("originalFilename", file.filename);
        return ok(call, "上传成功", "Uploaded", data);
    }

    private MockResponse changeAccount(Call call, boolean email) {
        String target = trim(call.param("userName"));
        String code = trim(call.param("vcode"));
        if (email ? !isEmail(target) : target.isEmpty()) {
            return fail(call, BAD_PARAM, email ? "邮箱格式不正确" : "手机号格式不正确",
                    email ? "Invalid e-mail address" : "Invalid phone number");
        }
        User owner = findUser(target);
        if (owner != null && owner != call.user) {
            return fail(call, ACCOUNT_EXISTS, "该账号已被使用", "This account is already in use");
        }
        if (!takeCode(target, CODE_CHANGE, code)) {
            return fail(call, BAD_CODE, "验证码错误或已过期", "Invalid or expired verification code");
        }
        if (email) {
            call.user.email = target;
        } else {
            call.user.phone = target;
        }
        return ok(call, "修改成功", "Changed", null);
    }

    private MockResponse resetPassword(Call call) {
        String email = trim(call.param("Email"));
        User user = findUser(email);
        if (user == null) {
            return fail(call, ACCOUNT_UNKNOWN, "账号不存在", "Account does not exist");
        }
        String pass = call.param("Password");
        if (!validPassword(pass)) {
            return fail(call, BAD_PASSWORD, "密码长度应为6-20位", "Password must be 6 to 20 characters");
        }
        if (!takeCode(email, CODE_RESET, trim(call.param("ValidCode")))) {
            return fail(call, BAD_CODE, "验证码错误或已过期", "Invalid or expired verification code");
        }
        user.setPassword(pass);
        return ok(call, "密码已重置", "Password reset", null);
    }

    private MockResponse deleteAccount(Call call) {
        String id = trim(call.param("UserId"));
        if (!id.isEmpty() && !id.equals("0") && !id.equals(String.valueOf(call.user.id))) {
            return fail(call, BAD_PARAM, "用户不匹配", "User does not match the session");
        }
        users.remove(call.user.id);
        sessions.values().removeIf(s -> s.userId == call.user.id);
        return ok(call, "账号已注销", "Account deleted", null);
    }

    private MockResponse signOut(Call call) {
        sessions.remove(call.token);
        return ok(call, "已退出登录", "Signed out", null);
    }

    // ===== Scan-login =====

    private MockResponse scanAction(Call call, String action) {
        String sceneId = call.param("sceneId");
        int code = scan(sceneId, call.user.id, action);
        switch (code) {
            case OK:
                return ok(call, "操作成功", "OK", null);
            case SCENE_EXPIRED:
                return fail(call, code, "二维码已过期", "QR code expired");
            case SCENE_STATE:
                return fail(call, code, "二维码状态不允许此操作", "QR code is not in a state for this action");
            default:
                return fail(call, code, "二维码无效", "Invalid QR code");
        }
    }

    /** Confirm (scanned), authorize (sign the display in as userId) or cancel a scene. */
    private int scan(String sceneId, int userId, String action) {
        Scene scene = sceneId == null ? null : scenes.get(sceneId);
        if (scene == null || scene.state.equals("closed")) {
            return SCENE_UNKNOWN;
        }
        if (scene.state.equals("expired")) {
            return SCENE_EXPIRED;
        }
        if (scene.scannerId != 0 && scene.scannerId != userId) {
            return SCENE_STATE;
        }
        switch (action) {
            case "confirm":
                if (!scene.state.equals("waiting") && !scene.state.equals("scanned")) {
                    return SCENE_STATE;
                }
                scene.scannerId = userId;
                scene.state = "scanned";
                push(scene.socket, "LOGIN_SCAN_START", "已扫码", sceneData(scene));
                return OK;
            case "authorize": {
                if (!scene.state.equals("scanned")) {
                    return SCENE_STATE;
                }
                User user = users.get(userId);
                scene.state = "authorized";
                scene.cancelExpiry();
                JsonObject data = sceneData(scene);
                if (user == null) {
                    push(scene.socket, "LOGIN_SCAN_FAIL", "账号不存在", data);
                    return ACCOUNT_UNKNOWN;
                }
                data.add("userInfo", loginInfo(user, issueToken(user.id)));
                push(scene.socket, "LOGIN_SCAN_SUCCESS", "登录成功", data);
                return OK;
            }
            case "cancel":
                if (!scene.state.equals("waiting") && !scene.state.equals("scanned")) {
                    return SCENE_STATE;
                }
                scene.state = "cancelled";
                scene.cancelExpiry();
                push(scene.socket, "LOGIN_SCAN_CANCEL", "已取消", sceneData(scene));
                return OK;
            default:
                return SCENE_STATE;
        }
    }

    private static JsonObject sceneData(Scene scene) {
        JsonObject data = new JsonObject();
        data.addProperty("sceneId", scene.id);
        return data;
    }

    private static void push(WebSocket ws, String key, String keyName, JsonObject data) {
        JsonObject msg = new JsonObject();
        msg.addProperty("key", key);
        msg.addProperty("keyName", keyName);
        if (data != null) {
            msg.add("data", data);
        }
        ws.send(msg.toString());
    }

    /** One display-side client on /ws/client. */
    private final class ClientSocket extends WebSocketListener {
        @Override
        public void onOpen(WebSocket ws, Response response) {
            synchronized (CloudServer.this) {
                sockets.add(ws);
            }
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            JsonObject msg;
            try {
                msg = JsonParser.parseString(text).getAsJsonObject();
            } catch (Exception e) {
                return;
            }
            String event = msg.has("data") && msg.get("data").isJsonPrimitive() ? msg.get("data").getAsString() : "";
            int code = msg.has("code") && msg.get("code").isJsonPrimitive() ? msg.get("code").getAsInt() : -1;
            synchronized (CloudServer.this) {
                if (code == 0 && "HEARTBEAT".equals(event)) {
                    JsonObject ack = new JsonObject();
                    ack.addProperty("key", "HEARTBEAT_ACK");
                    ws.send(ack.toString());
                } else if (code == 100 && "LOGIN_GET_QRCODE".equals(event)) {
                    newScene(ws);
                }
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
            closed(ws);
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            closed(ws);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            closed(ws);
        }

        private void closed(WebSocket ws) {
            synchronized (CloudServer.this) {
                sockets.remove(ws);
                for (Scene s : scenes.values()) {
                    if (s.socket == ws && (s.state.equals("waiting") || s.state.equals("scanned"))) {
                        s.state = "closed";
                        s.cancelExpiry();
                    }
                }
            }
        }
    }

    private void newScene(WebSocket ws) {
        // A new request replaces the scene this client was showing.
        for (Scene s : scenes.values()) {
            if (s.socket == ws && (s.state.equals("waiting") || s.state.equals("scanned"))) {
                s.state = "closed";
                s.cancelExpiry();
            }
        }
        Scene scene = new Scene(randomHex(16), ws);
        scenes.put(scene.id, scene);
        lastSceneId = scene.id;
        scene.expiry = timer.schedule(() -> {
            synchronized (CloudServer.this) {
                if (scene.state.equals("waiting") || scene.state.equals("scanned")) {
                    scene.state = "expired";
                    push(scene.socket, "LOGIN_QRCODE_EXPIRE", "二维码已过期", sceneData(scene));
                }
            }
        }, qrExpiryMs, TimeUnit.MILLISECONDS);
        JsonObject data = sceneData(scene);
        data.addProperty("expireSeconds", Math.max(1, qrExpiryMs / 1000));
        push(ws, "LOGIN_QRCODE_DATA", "二维码", data);
    }

    // ===== Products =====

    private MockResponse productDetail(Call call) {
        int pid = parseId(call.param("pid"));
        int vid = parseId(call.param("vid"));
        Product p = product(pid, vid);
        if (p == null) {
            return fail(call, PRODUCT_UNKNOWN, "产品不存在", "Product not found");
        }
        return ok(call, "成功", "OK", productJson(p));
    }

    private MockResponse productList(Call call) {
        long since = call.longParam("SyncTime", 0);
        int size = Math.max(1, call.intParam("size", 50));
        List<Product> newer = new ArrayList<>();
        for (Product p : products) {
            if (p.syncTime > since) {
                newer.add(p);
            }
        }
        newer.sort((a, b) -> Long.compare(a.syncTime, b.syncTime));
        JsonArray rows = new JsonArray();
        for (int i = 0; i < Math.min(size, newer.size()); i++) {
            rows.add(productJson(newer.get(i)));
        }
        JsonObject data = new JsonObject();
        data.addProperty("count", newer.size());
        data.add("data", rows);
        return ok(call, "成功", "OK", data);
    }

    private JsonObject productJson(Product p) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", p.id);
        o.addProperty("ProductId", String.format("0x%04X", p.pid));
        o.addProperty("VendorId", String.format("0x%04X", p.vid));
        o.addProperty("SerialNum", p.serialNum);
        o.addProperty("ProductModel", p.model);
        o.addProperty("ProductModelEn", p.model);
        o.addProperty("Title", p.title);
        o.addProperty("TitleEn", p.titleEn);
        o.addProperty("ProductBrand", p.brand);
        o.addProperty("ProductBrandEn", p.brandEn);
        o.addProperty("ManufactureName", p.brand);
        o.addProperty("ManufactureNameEn", p.brandEn);
        o.addProperty("Url", "");
        o.addProperty("BaseUrl", rootUrl() + API);
        o.addProperty("CdnUrl", rootUrl() + API + p.image);
        o.addProperty("Images", "[\"" + p.image + "\"]");
        o.addProperty("Description", p.title);
        o.addProperty("DescriptionEn", p.titleEn);
        o.addProperty("CreateTime", p.createTime);
        o.addProperty("UpdateTime", p.createTime);
        o.addProperty("SyncTime", p.syncTime);
        o.addProperty("DeletedAt", "");
        o.addProperty("SchemeNo", p.schemeNo);
        o.addProperty("ChannelNum", p.channelNum);
        o.addProperty("Status", 1);
        return o;
    }

    // ===== App version =====

    private MockResponse appVersion(Call call) {
        JsonObject data = new JsonObject();
        data.addProperty("Name", appVersionName);
        data.addProperty("Code", appVersionCode);
        data.addProperty("BaseUrl", rootUrl() + API);
        data.addProperty("FilePath", "/files/app-" + appVersionName + ".apk");
        data.addProperty("Log", appVersionLog);
        data.addProperty("LogEn", appVersionLogEn);
        return ok(call, "成功", "OK", data);
    }

    // ===== Public methods for tests and the start =====

    /** The last code issued for this e-mail (or phone) and type, or null. */
    public synchronized String lastEmailCode(String email, int type) {
        EmailCode c = emailCodes.get(codeKey(email, type));
        return c == null ? null : c.value;
    }

    /** Adds a notice shown at start; type is "dailog", "update" or "openurl". */
    public synchronized void addNotice(String type, String titleCn, String msgCn, String titleEn, String msgEn, String url) {
        Notice n = new Notice();
        n.id = nextNoticeId++;
        n.type = type;
        n.titleCn = titleCn;
        n.msgCn = msgCn;
        n.titleEn = titleEn;
        n.msgEn = msgEn;
        n.url = url;
        n.start = System.currentTimeMillis() - 3600_000L;
        n.end = System.currentTimeMillis() + 7L * 24 * 3600_000L;
        notices.add(n);
    }

    public void addNotice(String type, String title, String msg, String url) {
        addNotice(type, title, msg, title, msg, url);
    }

    public synchronized void clearNotices() {
        notices.clear();
    }

    /** Adds a product; schemeNo as the app reads it ("11", "2801", ...). */
    public synchronized Product addProduct(int pid, int vid, String schemeNo, String title, String titleEn) {
        Product p = new Product();
        p.id = nextProductId++;
        p.pid = pid;
        p.vid = vid;
        p.schemeNo = schemeNo;
        p.title = title;
        p.titleEn = titleEn;
        p.model = titleEn;
        p.brand = "示例品牌";
        p.brandEn = "ExampleVendor";
        p.serialNum = String.format("SN%04X%04X", vid, pid);
        p.channelNum = EqRoutes.bandCount(schemeNo);
        p.image = "/static/product-" + p.id + ".png";
        p.createTime = now();
        p.syncTime = Math.max(lastSyncTime + 1, System.currentTimeMillis() / 1000);
        lastSyncTime = p.syncTime;
        files.put(p.image, png(240, 240, 0x3F51B5 + p.id * 0x0A1020));
        products.add(p);
        return p;
    }

    public synchronized Product product(int pid, int vid) {
        for (Product p : products) {
            if (p.pid == pid && p.vid == vid) {
                return p;
            }
        }
        return null;
    }

    public synchronized List<Product> products() {
        return new ArrayList<>(products);
    }

    /** Creates a user with an e-mail address and password, as sign-up does. */
    public synchronized User createUser(String email, String password) {
        User u = newUser();
        u.email = email;
        u.nickname = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        u.setPassword(password);
        return u;
    }

    /** The user with this e-mail address or phone number, or null. */
    public synchronized User user(String emailOrPhone) {
        return findUser(emailOrPhone);
    }

    public synchronized User userById(int id) {
        return users.get(id);
    }

    /** The user a token belongs to, or null when the token is unknown, revoked or expired. */
    public synchronized User userOfToken(String token) {
        Session s = token == null ? null : sessions.get(token);
        if (s == null) {
            return null;
        }
        if (System.currentTimeMillis() > s.expires) {
            sessions.remove(token);
            return null;
        }
        return users.get(s.userId);
    }

    /** A new session token for this user, as sign-in gives. */
    public synchronized String issueToken(int userId) {
        String token = randomHex(24);
        sessions.put(token, new Session(userId, System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        return token;
    }

    /** Ends a session: the next call with this token gets the expired-session reply. */
    public synchronized void revokeToken(String token) {
        sessions.remove(token);
    }

    /** A one-time WeChat sign-in code for this identity, as the WeChat app would hand out. */
    public synchronized String issueWechatCode(String openId, String nickname) {
        String code = randomHex(16);
        wechatCodes.put(code, new String[] {openId, nickname});
        return code;
    }

    /** How long a QR scene lives before the server pushes LOGIN_QRCODE_EXPIRE. */
    public synchronized void setQrExpiryMillis(long ms) {
        qrExpiryMs = ms;
    }

    public synchronized String lastSceneId() {
        return lastSceneId;
    }

    /** "waiting", "scanned", "authorized", "cancelled", "expired", "closed", or null. */
    public synchronized String sceneState(String sceneId) {
        Scene s = scenes.get(sceneId);
        return s == null ? null : s.state;
    }

    /** What a signed-in client's scan does, without HTTP; returns the reply code. */
    public synchronized int confirmScan(String sceneId, int userId) {
        return scan(sceneId, userId, "confirm");
    }

    public synchronized int authorizeScan(String sceneId, int userId) {
        return scan(sceneId, userId, "authorize");
    }

    public synchronized int cancelScan(String sceneId, int userId) {
        return scan(sceneId, userId, "cancel");
    }

    /** Sets the version the version URL reports; apk (may be null) is served at its FilePath. */
    public synchronized void setLatestAppVersion(String name, int code, String log, String logEn, byte[] apk) {
        appVersionName = name;
        appVersionCode = code;
        appVersionLog = log;
        appVersionLogEn = logEn;
        if (apk != null) {
            files.put("/files/app-" + name + ".apk", apk);
        }
    }

    // ===== Models =====

    public static final class User {
        public int id;
        public String email;
        public String phone;
        public String nickname;
        public String sex;
        public String birthday;
        public String age;
        public String province;
        public String city;
        public String address;
        public String avatarUrl;
        public byte[] avatarBytes;
        public String wechatOpenId;
        private String salt;
        private String passwordHash;

        void setPassword(String password) {
            salt = Long.toHexString(new SecureRandom().nextLong());
            passwordHash = sha256(salt + password);
        }

        public boolean passwordMatches(String password) {
            return passwordHash != null && password != null && passwordHash.equals(sha256(salt + password));
        }
    }

    public static final class Product {
        public int id;
        public int pid;
        public int vid;
        public String schemeNo;
        public String title;
        public String titleEn;
        public String model;
        public String brand;
        public String brandEn;
        public String serialNum;
        public int channelNum;
        public String image;
        public String createTime;
        public long syncTime;
    }

    private static final class Session {
        final int userId;
        final long expires;

        Session(int userId, long expires) {
            this.userId = userId;
            this.expires = expires;
        }
    }

    private static final class EmailCode {
        final String value;
        final long issued = System.currentTimeMillis();

        EmailCode(String value) {
            this.value = value;
        }
    }

    private static final class Notice {
        int id;
        String type;
        String titleCn;
        String msgCn;
        String titleEn;
        String msgEn;
        String url;
        long start;
        long end;

        JsonObject toJson(String lang, String title, String msg) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            JsonObject o = new JsonObject();
            o.addProperty("lang", lang);
            o.addProperty("code", String.valueOf(id));
            o.addProperty("type", type);
            o.addProperty("action", type);
            putOpt(o, "title", title);
            o.addProperty("msg", msg == null ? "" : msg);
            o.addProperty("status", "1");
            putOpt(o, "url", url);
            o.addProperty("startDateTime", f.format(new Date(start)));
            o.addProperty("endDateTime", f.format(new Date(end)));
            return o;
        }
    }

    private static final class Banner {
        String nameCn;
        String nameEn;
        String image;
        String jumpUrl;
    }

    private final class Article {
        String titleCn;
        String titleEn;
        String introCn;
        String introEn;
        String author;
        String image;
        String page;

        JsonObject toJson(String lang) {
            boolean cn = lang.equals("cn");
            JsonObject content = new JsonObject();
            content.addProperty("title", cn ? titleCn : titleEn);
            content.addProperty("intro", cn ? introCn : introEn);
            content.addProperty("url", rootUrl() + API + page);
            content.addProperty("firstImage", rootUrl() + API + image);
            JsonObject o = new JsonObject();
            o.addProperty("authorName", author);
            o.add("content", content);
            return o;
        }
    }

    private static final class ArticleGroup {
        String typeCode;
        String nameCn;
        String nameEn;
        final List<Article> articles = new ArrayList<>();
    }

    private static final class Scene {
        final String id;
        final WebSocket socket;
        String state = "waiting";
        int scannerId;
        ScheduledFuture<?> expiry;

        Scene(String id, WebSocket socket) {
            this.id = id;
            this.socket = socket;
        }

        void cancelExpiry() {
            if (expiry != null) {
                expiry.cancel(false);
            }
        }
    }

    public static final class Part {
        public final String name;
        public final String filename;
        public final byte[] body;

        Part(String name, String filename, byte[] body) {
            this.name = name;
            this.filename = filename;
            this.body = body;
        }
    }

    /** One request, with its parameters from the query, a form, a JSON or a multipart body. */
    public static final class Call {
        public final RecordedRequest request;
        /** Path below /api, e.g. "/v3-1/user/sign-in". */
        public final String path;
        public final String token;
        public final String language;
        /** The signed-in user of the token, or null. */
        public User user;
        private final Map<String, String> form = new HashMap<>();
        private final Map<String, Part> parts = new HashMap<>();
        private JsonObject json = new JsonObject();

        Call(CloudServer server, RecordedRequest request, String path) throws IOException {
            this.request = request;
            this.path = path;
            String tok = "";
            for (String v : request.getHeaders().values("Authorization")) {
                if (!v.isEmpty()) {
                    tok = v;
                    if (server.sessions.containsKey(v)) {
                        break;
                    }
                }
            }
            this.token = tok;
            String lang = request.getHeader("Language");
            this.language = lang == null ? "en" : lang;
            byte[] body = request.getBody().readByteArray();
            String type = request.getHeader("Content-Type");
            type = type == null ? "" : type.toLowerCase(Locale.ROOT);
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (type.startsWith("multipart/")) {
                readMultipart(type, body);
            } else if (type.contains("application/x-www-form-urlencoded")) {
                for (String pair : text.split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    String v = eq < 0 ? "" : pair.substring(eq + 1);
                    form.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                }
            } else if (text.startsWith("{")) {
                try {
                    json = JsonParser.parseString(text).getAsJsonObject();
                } catch (Exception ignored) {
                    json = new JsonObject();
                }
            }
        }

        private void readMultipart(String type, byte[] body) throws IOException {
            String boundary = null;
            int at = type.indexOf("boundary=");
            if (at >= 0) {
                boundary = type.substring(at + 9).split(";")[0].trim().replace("\"", "");
            } else {
                String text = new String(body, StandardCharsets.ISO_8859_1);
                if (text.startsWith("--")) {
                    boundary = text.substring(2, text.indexOf("\r\n"));
                }
            }
            if (boundary == null) {
                return;
            }
            try (MultipartReader reader = new MultipartReader(new Buffer().write(body), boundary)) {
                MultipartReader.Part part;
                while ((part = reader.nextPart()) != null) {
                    Headers h = part.headers();
                    String disposition = h.get("Content-Disposition");
                    String name = attribute(disposition, "name");
                    String filename = attribute(disposition, "filename");
                    byte[] bytes = part.body().readByteArray();
                    if (name != null) {
                        parts.put(name, new Part(name, filename, bytes));
                    }
                }
            }
        }

        private static String attribute(String disposition, String key) {
            if (disposition == null) {
                return null;
            }
            for (String piece : disposition.split(";")) {
                String p = piece.trim();
                if (p.startsWith(key + "=")) {
                    return p.substring(key.length() + 1).replace("\"", "");
                }
            }
            return null;
        }

        public boolean chinese() {
            return language.startsWith("cn") || language.startsWith("zh");
        }

        /** A parameter from the query, the form, the JSON body or a multipart text part. */
        public String param(String name) {
            if (request.getRequestUrl() != null) {
                String q = request.getRequestUrl().queryParameter(name);
                if (q != null) {
                    return q;
                }
            }
            if (form.containsKey(name)) {
                return form.get(name);
            }
            JsonElement e = json.get(name);
            if (e != null && e.isJsonPrimitive()) {
                return e.getAsString();
            }
            Part p = parts.get(name);
            if (p != null && p.filename == null) {
                return new String(p.body, StandardCharsets.UTF_8);
            }
            return null;
        }

        public int intParam(String name, int fallback) {
            return (int) longParam(name, fallback);
        }

        public long longParam(String name, long fallback) {
            try {
                return Long.parseLong(param(name).trim());
            } catch (Exception e) {
                return fallback;
            }
        }

        public JsonObject json() {
            return json;
        }

        public Part part(String name) {
            return parts.get(name);
        }
    }

    // ===== Helpers =====

    private User newUser() {
        User u = new User();
        u.id = nextUserId++;
        users.put(u.id, u);
        return u;
    }

    private User findUser(String emailOrPhone) {
        User u = findByEmail(emailOrPhone);
        return u != null ? u : findByPhone(emailOrPhone);
    }

    private User findByEmail(String email) {
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(trim(email))) {
                return u;
            }
        }
        return null;
    }

    private User findByPhone(String phone) {
        for (User u : users.values()) {
            if (u.phone != null && u.phone.equals(trim(phone))) {
                return u;
            }
        }
        return null;
    }

    /** Checks and uses up the code issued for this target and type. */
    private boolean takeCode(String target, int type, String code) {
        String key = codeKey(target, type);
        EmailCode c = emailCodes.get(key);
        if (c == null || System.currentTimeMillis() - c.issued > EMAIL_CODE_LIFETIME_MS || !c.value.equals(code)) {
            return false;
        }
        emailCodes.remove(key);
        return true;
    }

    private static String codeKey(String target, int type) {
        return type + ":" + trim(target).toLowerCase(Locale.ROOT);
    }

    /** The user block of a sign-in reply and of a scan-login success. */
    private JsonObject loginInfo(User u, String token) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", String.valueOf(u.id));
        o.addProperty("UserId", String.valueOf(u.id));
        o.addProperty("LoginType", u.wechatOpenId != null && u.email == null ? "WX" : "EM");
        o.addProperty("LoginAccessToken", token);
        o.addProperty("LoginAccessTokenExpires", (System.currentTimeMillis() + TOKEN_LIFETIME_MS) / 1000);
        o.addProperty("Username", u.email != null ? u.email : u.phone != null ? u.phone : "wx_" + u.id);
        o.addProperty("Nickname", nz(u.nickname));
        o.addProperty("AvatarUrl", nz(u.avatarUrl));
        o.addProperty("Email", nz(u.email));
        o.addProperty("Address", nz(u.address));
        o.addProperty("PhoneNo", nz(u.phone));
        o.addProperty("IsRealName", "0");
        o.addProperty("Sex", nz(u.sex));
        o.addProperty("Birthday", nz(u.birthday));
        o.addProperty("IsEnterprise", "0");
        o.addProperty("Age", nz(u.age));
        return o;
    }

    private static JsonObject userDetail(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.id);
        putOpt(o, "userName", u.email != null ? u.email : u.phone != null ? u.phone : "wx_" + u.id);
        putOpt(o, "nickName", u.nickname);
        putOpt(o, "sex", u.sex);
        putOpt(o, "birthday", u.birthday);
        putOpt(o, "age", u.age);
        putOpt(o, "avatar", u.avatarUrl);
        putOpt(o, "province", u.province);
        putOpt(o, "city", u.city);
        putOpt(o, "address", u.address);
        o.addProperty("isEnterprise", 0);
        o.addProperty("isRealName", 0);
        putOpt(o, "phoneNo", u.phone);
        putOpt(o, "email", u.email);
        o.addProperty("emailIsSet", u.email != null ? 1 : 0);
        o.addProperty("phoneIsSet", u.phone != null ? 1 : 0);
        o.addProperty("wxIsSet", u.wechatOpenId != null ? 1 : 0);
        return o;
    }

    /** Leaves out null values: the app's org.json reads a JSON null as the text "null". */
    private static void putOpt(JsonObject o, String key, String value) {
        if (value != null) {
            o.addProperty(key, value);
        }
    }

    private static String str(JsonObject o, String key, String fallback) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : fallback;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private static boolean isEmail(String s) {
        return s != null && s.matches("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    }

    private static boolean validPassword(String p) {
        return p != null && p.trim().length() >= 6 && p.trim().length() <= 20;
    }

    /** A pid or vid: "0x9A01" (hex) or a plain decimal number; -1 when absent or unreadable. */
    static int parseId(String s) {
        if (s == null || s.trim().isEmpty()) {
            return -1;
        }
        String v = s.trim();
        try {
            if (v.startsWith("0x") || v.startsWith("0X")) {
                return Integer.parseInt(v.substring(2), 16);
            }
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xFF));
        }
        return sb.toString();
    }

    private static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) {
                sb.append(String.format("%02x", x & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int width, int height, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < height; y++) {
                raw.write(0);
                for (int x = 0; x < width; x++) {
                    raw.write((rgb >> 16) & 0xFF);
                    raw.write((rgb >> 8) & 0xFF);
                    raw.write(rgb & 0xFF);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!deflater.finished()) {
                z.write(buf, 0, deflater.deflate(buf));
            }
            deflater.end();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeInt(ihdr, width);
            writeInt(ihdr, height);
            ihdr.write(new byte[] {8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write((v >>> 24) & 0xFF);
        out.write((v >>> 16) & 0xFF);
        out.write((v >>> 8) & 0xFF);
        out.write(v & 0xFF);
    }

    // ===== Seed state =====

    private void seed() {
        String[][] bannerText = {
                {"新品上市", "New arrivals"},
                {"调音指南", "Tuning guide"},
                {"固件更新", "Firmware updates"},
        };
        int[] bannerColours = {0xE53935, 0x43A047, 0x1E88E5};
        for (int i = 0; i < bannerText.length; i++) {
            Banner b = new Banner();
            b.nameCn = bannerText[i][0];
            b.nameEn = bannerText[i][1];
            b.image = API + "/static/banner-" + (i + 1) + ".png";
            files.put("/static/banner-" + (i + 1) + ".png", png(750, 300, bannerColours[i]));
            banners.add(b);
        }

        String[][] groupText = {
                {"news", "资讯", "News", "12"},
                {"guide", "使用指南", "Guides", "5"},
                {"review", "评测", "Reviews", "3"},
        };
        int colour = 0x8E24AA;
        int n = 0;
        for (String[] g : groupText) {
            ArticleGroup group = new ArticleGroup();
            group.typeCode = g[0];
            group.nameCn = g[1];
            group.nameEn = g[2];
            for (int i = 1; i <= Integer.parseInt(g[3]); i++) {
                n++;
                Article a = new Article();
                a.titleCn = g[1] + " 第" + i + "篇";
                a.titleEn = g[2] + " #" + i;
                a.introCn = g[1] + "栏目的第" + i + "篇文章。";
                a.introEn = "Article " + i + " of " + g[2] + ".";
                a.author = "编辑部";
                a.image = "/static/article-" + n + ".png";
                a.page = "/articles/" + n + ".html";
                files.put(a.image, png(200, 150, colour + n * 0x050A0F));
                group.articles.add(a);
            }
            groups.add(group);
        }
        // Banners jump to the first article of each group.
        for (int i = 0; i < banners.size() && i < groups.size(); i++) {
            banners.get(i).jumpUrl = API + groups.get(i).articles.get(0).page;
        }

        // One product per scheme family. The code fixes CX31993 (0x3302:0x9A01), BP1532
        // (0x3302:0x5319) and DAH8972 (0x3302:0x89A1 / 0x7203); the other ids are made up.
        addProduct(0x0B11, 0x2FE0, "11", "CB 演示声卡", "CB Demo DAC");
        addProduct(0x0B21, 0x2FE0, "21", "CB1300 演示声卡", "CB1300 Demo DAC");
        addProduct(0x0B24, 0x2FE0, "24", "CB1100AU 演示声卡", "CB1100AU Demo DAC");
        addProduct(0x9A01, 0x3302, "27", "CX31993 演示声卡", "CX31993 Demo DAC");
        addProduct(0x0C17, 0x2FE1, "17", "KT H20 演示声卡", "KT H20 Demo DAC");
        addProduct(0x0C22, 0x2FE1, "22", "KT0231 演示声卡", "KT0231 Demo DAC");
        addProduct(0x0C23, 0x2FE1, "23", "KT0231 监听版", "KT0231 Monitor Demo");
        addProduct(0x0C30, 0x2FE1, "30", "KT0230H 演示声卡", "KT0230H Demo DAC");
        addProduct(0x0D26, 0x2FE2, "26", "KT1213 演示声卡", "KT1213 Demo DAC");
        addProduct(0x0D28, 0x2FE2, "28", "MT2000 演示声卡", "MT2000 Demo DAC");
        addProduct(0x0D81, 0x2FE2, "2801", "MT2000 增强版", "MT2000 Plus Demo");
        addProduct(0x0B13, 0x2FE0, "13", "CB 演示耳放", "CB Demo Amp");
        addProduct(0x0B20, 0x2FE0, "20", "CB 演示解码器", "CB Demo Decoder");
        addProduct(0x0C19, 0x2FE1, "19", "KT0231 演示麦克风", "KT0231 Demo Mic");
        addProduct(0x0C99, 0x2FE1, "999", "KT0210 演示声卡", "KT0210 Demo DAC");
        addProduct(0x5319, 0x3302, "25", "BP1532 演示麦克风", "BP1532 Demo Mic");
        addProduct(0x89A1, 0x3302, "29", "DAH8972 演示麦克风", "DAH8972 Demo Mic");
        addProduct(0x7203, 0x3302, "29", "DAH8972 演示麦克风 V1.01", "DAH8972 Demo Mic V1.01");
    }
}
