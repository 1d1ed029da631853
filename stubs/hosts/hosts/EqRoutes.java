// Stand-in for the cloud service's EQ endpoints (data/api/CloudEQAPI, DAC under /v3/eq and ADC
// under /v3/adc/eq): preset EQs per product, each user's custom EQs, shared (community) EQs with
// likes, collects, views, reports and comments, the user's share / collect groups and like
// messages, and share-image uploads. Answers from its own state per CloudServer, in the JSON shapes
// of EQListDataRes, CustomEQDataRes, ShareEQDataRes, MineLikeListRes, UserEQListRes,
// UploadPictureRes, ReportTypeRes and CommentListRes (code 0 = success). Installed by one line in
// CloudServer's constructor.
package hosts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

public final class EqRoutes {

    public static final int EQ_NOT_FOUND = 1301;
    public static final int COMMENT_NOT_FOUND = 1302;
    public static final int NOT_OWNER = 1303;
    public static final int LIMIT_REACHED = 1304;

    /** The device keeps at most this many custom EQs per product. */
    public static final int MAX_CUSTOM = 20;
    /** Custom EQs take tags from here up; presets take 1, 2, 3... */
    public static final int FIRST_CUSTOM_TAG = 21;

    private static final Map<CloudServer, EqRoutes> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());

    /** Report types of a shared EQ: key, Chinese, English. */
    static final String[][] REPORT_TYPES = {
            {"1", "垃圾广告", "Spam"},
            {"2", "色情低俗", "Pornographic or vulgar"},
            {"3", "侵犯版权", "Copyright infringement"},
            {"4", "其他", "Other"},
    };

    /** A preset or custom EQ. */
    public static final class Eq {
        public int id;
        public int tag;
        public boolean adc;
        public int pid;
        public int vid;
        /** 0 for a preset. */
        public int userId;
        public String nameCn;
        public String nameEn;
        public List<Double> freqs = new ArrayList<>();
        public List<Double> gains = new ArrayList<>();
        public List<Double> qs = new ArrayList<>();
        public List<Integer> filterTypes = new ArrayList<>();
        public double offset;
        public int channelNum;
    }

    /** A shared EQ. */
    public static final class Share {
        public int id;
        public boolean adc;
        public int pid;
        public int vid;
        public int userId;
        public String title;
        public String description;
        public String img;
        public List<Double> freqs = new ArrayList<>();
        public List<Double> gains = new ArrayList<>();
        public List<Double> qs = new ArrayList<>();
        public List<Integer> filterTypes = new ArrayList<>();
        public double offset;
        public int channelNum;
        public long created;
        public int watching;
        /** user id → time of the like / collect. */
        public final Map<Integer, Long> likedBy = new LinkedHashMap<>();
        public final Map<Integer, Long> collectedBy = new LinkedHashMap<>();
        public final List<Report> reports = new ArrayList<>();
    }

    /** A report of a shared EQ or effect. */
    public static final class Report {
        public int userId;
        public int targetId;
        public String type;
        public String content;
        public long created;
    }

    private final CloudServer server;
    private final List<Eq> presets = new ArrayList<>();
    private final List<Eq> customs = new ArrayList<>();
    /** userId → preset id → the user's own values of that preset. */
    private final Map<Integer, Map<Integer, Eq>> presetEdits = new LinkedHashMap<>();
    private final List<Share> shares = new ArrayList<>();
    private final CommentBoard dacComments;
    private final CommentBoard adcComments;
    private final Map<String, byte[]> images = new LinkedHashMap<>();
    private boolean seeded;
    private int nextId = 1001;

    private EqRoutes(CloudServer server) {
        this.server = server;
        this.dacComments = new CommentBoard(server, 20001);
        this.adcComments = new CommentBoard(server, 40001);
    }

    public static void install(CloudServer s) {
        EqRoutes r = new EqRoutes(s);
        INSTANCES.put(s, r);
        r.register();
    }

    /** The EQ state of a server (null if not installed). */
    public static EqRoutes of(CloudServer s) {
        return INSTANCES.get(s);
    }

    /** Routes a path; the presets are seeded from the server's products on first use. */
    private void on(String path, boolean needsUser, CloudServer.Handler handler) {
        server.route(path, needsUser, call -> {
            ensureSeeded();
            return handler.handle(call);
        });
    }

    private void ensureSeeded() {
        if (!seeded) {
            seeded = true;
            seed();
        }
    }

    private void register() {
        for (boolean adc : new boolean[] {false, true}) {
            String eq = adc ? "/v3/adc/eq/" : "/v3/eq/";
            String cm = adc ? "/v3/adc/comments/" : "/v3/comments/";
            on(eq + "queryEQListByPidAndVid", false, call -> presetList(call, adc));
            on(eq + "queryUserEQList", true, call -> customList(call, adc));
            on(eq + "saveUserCustomEQ", true, call -> saveCustom(call, adc));
            on(eq + "updateUserCustomEQ", true, call -> updateCustom(call, adc));
            on(eq + "deleteUserCustomEQById", true, call -> deleteCustom(call, adc));
            on(eq + "userUpdatePreMadeEQ", true, call -> editPreset(call, adc));
            on(eq + "queryAllEQShareInfoList", false, call -> onlineList(call, adc));
            on(eq + "queryUserEQShareInfoList", true, call -> myShares(call, adc));
            on(eq + "queryUserEQShareInfoGroupList", true, call -> groups(call, adc, false));
            on(eq + "queryUserEqCollectGroupList", true, call -> groups(call, adc, true));
            on(eq + "createEQShareInfo", true, call -> createShare(call, adc));
            on(eq + "deleteEQShareInfo", true, call -> deleteShare(call, adc));
            on(eq + "eqLike", true, call -> like(call, adc, true));
            on(eq + "eqCancelLike", true, call -> like(call, adc, false));
            on(eq + "eqCollect", true, call -> collect(call, adc, true));
            on(eq + "eqCancelCollect", true, call -> collect(call, adc, false));
            on(eq + "watching", false, call -> watching(call, adc));
            on(eq + "getReportType", false, this::reportTypes);
            on(eq + "addShareEqReport", true, call -> report(call, adc));
            on(cm + "list", false, call -> commentList(call, adc));
            on(cm + "submit", true, call -> commentAdd(call, adc));
            on(cm + "delete", true, call -> commentDelete(call, adc));
            on(cm + "like", true, call -> commentLike(call, adc, true));
            on(cm + "cancelLike", true, call -> commentLike(call, adc, false));
            on(cm + "report", true, call -> commentReport(call, adc));
        }
        on("/v3/eq/queryEqLikeMsgInfo", true, this::likeMessages);
        on("/v3/eq/upload/eqShareGraph", true, this::uploadImage);
        server.routePrefix("/eqshare/", false, this::image);
    }

    // ===== Presets and custom EQs =====

    private MockResponse presetList(CloudServer.Call call, boolean adc) {
        CloudServer.Product p = product(call);
        if (p == null && badProduct(call)) {
            return badParam(call);
        }
        JsonArray list = new JsonArray();
        if (p != null) {
            Map<Integer, Eq> edits = call.user == null ? null : presetEdits.get(call.user.id);
            for (Eq e : presets) {
                if (e.adc == adc && e.pid == p.pid && e.vid == p.vid) {
                    Eq shown = edits != null && edits.containsKey(e.id) ? edits.get(e.id) : e;
                    list.add(eqJson(call, shown, "normal", p));
                }
            }
        }
        return CloudServer.ok(call, "成功", "OK", list);
    }

    private MockResponse customList(CloudServer.Call call, boolean adc) {
        CloudServer.Product p = product(call);
        if (p == null && badProduct(call)) {
            return badParam(call);
        }
        JsonArray list = new JsonArray();
        if (p != null) {
            for (Eq e : customsOf(call.user.id, adc, p.pid, p.vid)) {
                list.add(eqJson(call, e, "custom", p));
            }
        }
        return CloudServer.ok(call, "成功", "OK", list);
    }

    private MockResponse saveCustom(CloudServer.Call call, boolean adc) {
        CloudServer.Product p = product(call);
        if (p == null) {
            return CloudServer.fail(call, CloudServer.PRODUCT_UNKNOWN, "产品不存在", "Product not found");
        }
        JsonObject body = call.json();
        String nameCn = text(body, "eqNameCn");
        String nameEn = text(body, "eqNameEn");
        if (blank(nameCn) && blank(nameEn)) {
            return CloudServer.fail(call, CloudServer.BAD_PARAM, "请输入EQ名称", "Please enter an EQ name");
        }
        Eq e = new Eq();
        if (!readBands(body, e, true)) {
            return badBands(call);
        }
        List<Eq> mine = customsOf(call.user.id, adc, p.pid, p.vid);
        if (mine.size() >= MAX_CUSTOM) {
            return CloudServer.fail(call, LIMIT_REACHED, "自定义EQ已达上限", "Custom EQ limit reached");
        }
        e.id = nextId++;
        e.tag = freeTag(mine);
        e.adc = adc;
        e.pid = p.pid;
        e.vid = p.vid;
        e.userId = call.user.id;
        e.nameCn = blank(nameCn) ? nameEn : nameCn;
        e.nameEn = blank(nameEn) ? nameCn : nameEn;
        customs.add(e);
        return CloudServer.ok(call, "保存成功", "Saved", eqJson(call, e, "custom", p));
    }

    private MockResponse updateCustom(CloudServer.Call call, boolean adc) {
        Eq e = ownCustom(call, adc);
        if (e == null) {
            return notFound(call);
        }
        JsonObject body = call.json();
        Eq changed = copy(e);
        if (!readBands(body, changed, false)) {
            return badBands(call);
        }
        String nameCn = text(body, "eqNameCn");
        String nameEn = text(body, "eqNameEn");
        if (!blank(nameCn)) {
            changed.nameCn = nameCn;
        }
        if (!blank(nameEn)) {
            changed.nameEn = nameEn;
        }
        customs.set(customs.indexOf(e), changed);
        return CloudServer.ok(call, "修改成功", "Updated",
                eqJson(call, changed, "custom", server.product(changed.pid, changed.vid)));
    }

    private MockResponse deleteCustom(CloudServer.Call call, boolean adc) {
        Eq e = ownCustom(call, adc);
        if (e == null) {
            return notFound(call);
        }
        customs.remove(e);
        return CloudServer.ok(call, "删除成功", "Deleted", null);
    }

    /** The user's own values of a preset, by id or tag; answers the user's edits of that product. */
    private MockResponse editPreset(CloudServer.Call call, boolean adc) {
        int id = call.intParam("id", 0);
        int tag = call.intParam("tag", call.intParam("EqTag", 0));
        CloudServer.Product p = product(call);
        Eq preset = null;
        for (Eq e : presets) {
            if (e.adc == adc && (e.id == id || (tag > 0 && e.tag == tag && p != null && e.pid == p.pid && e.vid == p.vid))) {
                preset = e;
            }
        }
        if (preset == null) {
            return notFound(call);
        }
        Eq edit = copy(presetEdits.computeIfAbsent(call.user.id, k -> new LinkedHashMap<>())
                .getOrDefault(preset.id, preset));
        if (!readBands(call.json(), edit, false)) {
            return badBands(call);
        }
        presetEdits.get(call.user.id).put(preset.id, edit);
        JsonArray rows = new JsonArray();
        for (Eq e : presetEdits.get(call.user.id).values()) {
            if (e.adc != adc || e.pid != preset.pid || e.vid != preset.vid) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("UserId", String.valueOf(call.user.id));
            o.addProperty("EqTag", e.tag);
            o.addProperty("EqOffset", (int) Math.round(e.offset));
            o.addProperty("EqName", call.chinese() ? e.nameCn : e.nameEn);
            o.addProperty("EqData", bandsJson(e.freqs, e.gains, e.qs, e.filterTypes).toString());
            rows.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("count", rows.size());
        data.add("data", rows);
        return CloudServer.ok(call, "保存成功", "Saved", data);
    }

    // ===== Shares =====

    /** The community's shares of a product, newest first, found by title, paged by pageNum / pageSize (1 and 10 by default). */
    private MockResponse onlineList(CloudServer.Call call, boolean adc) {
        CloudServer.Product p = product(call);
        if (p == null && badProduct(call)) {
            return badParam(call);
        }
        String title = call.param("title");
        String q = title == null ? "" : title.trim().toLowerCase(Locale.ROOT);
        List<Share> found = new ArrayList<>();
        if (p != null) {
            for (Share s : newestFirst()) {
                if (s.adc == adc && s.pid == p.pid && s.vid == p.vid
                        && (q.isEmpty() || s.title.toLowerCase(Locale.ROOT).contains(q)
                        || (s.description != null && s.description.toLowerCase(Locale.ROOT).contains(q)))) {
                    found.add(s);
                }
            }
        }
        found = page(found, call.intParam("pageNum", 1), call.intParam("pageSize", 10));
        return CloudServer.ok(call, "成功", "OK", sharesJson(call, found));
    }

    /** The user's own shares of a product, newest first, paged by pageNum / pageSize. */
    private MockResponse myShares(CloudServer.Call call, boolean adc) {
        CloudServer.Product p = product(call);
        if (p == null && badProduct(call)) {
            return badParam(call);
        }
        List<Share> found = new ArrayList<>();
        if (p != null) {
            for (Share s : newestFirst()) {
                if (s.adc == adc && s.userId == call.user.id && s.pid == p.pid && s.vid == p.vid) {
                    found.add(s);
                }
            }
        }
        found = page(found, call.intParam("pageNum", 1), call.intParam("pageSize", 10));
        return CloudServer.ok(call, "成功", "OK", sharesJson(call, found));
    }

    /** The user's shares (or collects) grouped by product, groups paged by pageNum / pageSize. */
    private MockResponse groups(CloudServer.Call call, boolean adc, boolean collected) {
        Map<String, List<Share>> byProduct = new LinkedHashMap<>();
        List<Share> list = collected ? collectedBy(call.user.id, adc) : sharedBy(call.user.id, adc);
        for (Share s : list) {
            byProduct.computeIfAbsent(s.pid + ":" + s.vid, k -> new ArrayList<>()).add(s);
        }
        List<List<Share>> all = new ArrayList<>(byProduct.values());
        JsonArray data = new JsonArray();
        for (List<Share> g : page(all, call.intParam("pageNum", 1), call.intParam("pageSize", 10))) {
            Share first = g.get(0);
            CloudServer.Product p = server.product(first.pid, first.vid);
            JsonObject o = new JsonObject();
            o.addProperty("id", p != null ? p.id : first.pid);
            o.addProperty("nameCn", p != null ? p.title : hex(first.pid));
            o.addProperty("nameEn", p != null ? p.titleEn : hex(first.pid));
            o.addProperty("pid", hex(first.pid));
            o.addProperty("vid", hex(first.vid));
            o.add("shareEqInfoList", sharesJson(call, g));
            data.add(o);
        }
        return CloudServer.ok(call, "成功", "OK", data);
    }

    private MockResponse createShare(CloudServer.Call call, boolean adc) {
        CloudServer.Product p = product(call);
        if (p == null) {
            return CloudServer.fail(call, CloudServer.PRODUCT_UNKNOWN, "产品不存在", "Product not found");
        }
        JsonObject body = call.json();
        String title = text(body, "title");
        if (blank(title)) {
            return CloudServer.fail(call, CloudServer.BAD_PARAM, "请输入标题", "Please enter a title");
        }
        Eq bands = new Eq();
        if (!readBands(body, bands, true)) {
            return badBands(call);
        }
        Share s = newShare(call.user.id, adc, p, title.trim(), text(body, "description"), text(body, "img"), bands);
        JsonObject data = new JsonObject();
        data.addProperty("id", s.id);
        data.addProperty("eqName", s.title);
        data.addProperty("eqNameCn", s.title);
        data.addProperty("eqNameEn", s.title);
        data.addProperty("pid", hex(s.pid));
        data.addProperty("vid", hex(s.vid));
        data.addProperty("userId", s.userId);
        data.add("freqs", numbers(s.freqs));
        data.add("gains", numbers(s.gains));
        data.add("qs", numbers(s.qs));
        data.add("filterTypes", numbers(s.filterTypes));
        data.addProperty("offset", s.offset);
        data.addProperty("channelNum", s.channelNum);
        return CloudServer.ok(call, "分享成功", "Shared", data);
    }

    private MockResponse deleteShare(CloudServer.Call call, boolean adc) {
        Share s = share(call.intParam("id", 0), adc);
        if (s == null) {
            return notFound(call);
        }
        if (s.userId != call.user.id) {
            return CloudServer.fail(call, NOT_OWNER, "只能删除自己的分享", "You can only delete your own share");
        }
        shares.remove(s);
        comments(adc).removeTarget(s.id);
        return CloudServer.ok(call, "删除成功", "Deleted", null);
    }

    private MockResponse like(CloudServer.Call call, boolean adc, boolean on) {
        Share s = share(call.intParam("eqId", 0), adc);
        if (s == null) {
            return notFound(call);
        }
        if (on) {
            s.likedBy.putIfAbsent(call.user.id, now());
            return CloudServer.ok(call, "点赞成功", "Liked", null);
        }
        s.likedBy.remove(call.user.id);
        return CloudServer.ok(call, "已取消点赞", "Like removed", null);
    }

    private MockResponse collect(CloudServer.Call call, boolean adc, boolean on) {
        Share s = share(call.intParam("eqId", 0), adc);
        if (s == null) {
            return notFound(call);
        }
        if (on) {
            s.collectedBy.putIfAbsent(call.user.id, now());
            return CloudServer.ok(call, "收藏成功", "Collected", null);
        }
        s.collectedBy.remove(call.user.id);
        return CloudServer.ok(call, "已取消收藏", "Collection removed", null);
    }

    private MockResponse watching(CloudServer.Call call, boolean adc) {
        Share s = share(call.intParam("id", 0), adc);
        if (s == null) {
            return notFound(call);
        }
        s.watching++;
        return CloudServer.ok(call, "成功", "OK", null);
    }

    private MockResponse reportTypes(CloudServer.Call call) {
        return CloudServer.ok(call, "成功", "OK", reportTypesJson(call));
    }

    static JsonArray reportTypesJson(CloudServer.Call call) {
        JsonArray list = new JsonArray();
        for (String[] t : REPORT_TYPES) {
            JsonObject o = new JsonObject();
            o.addProperty("key", t[0]);
            o.addProperty("name", call.chinese() ? t[1] : t[2]);
            list.add(o);
        }
        return list;
    }

    static boolean knownReportType(String key) {
        for (String[] t : REPORT_TYPES) {
            if (t[0].equals(key)) {
                return true;
            }
        }
        return false;
    }

    private MockResponse report(CloudServer.Call call, boolean adc) {
        Share s = share(call.intParam("eqId", 0), adc);
        if (s == null) {
            return notFound(call);
        }
        String type = call.param("type");
        if (!knownReportType(type)) {
            return CloudServer.fail(call, CloudServer.BAD_PARAM, "请选择举报类型", "Please choose a report type");
        }
        Report r = new Report();
        r.userId = call.user.id;
        r.targetId = s.id;
        r.type = type;
        r.content = call.param("content");
        r.created = now();
        s.reports.add(r);
        return CloudServer.ok(call, "举报成功", "Reported", null);
    }

    /** What the user liked (EQ, ADC EQ and effects), newest first, 0-based pages of pageSize. */
    private MockResponse likeMessages(CloudServer.Call call) {
        int userId = call.user.id;
        List<Object[]> likes = new ArrayList<>();
        for (Share s : shares) {
            Long t = s.likedBy.get(userId);
            if (t != null) {
                likes.add(new Object[] {t, s.adc ? "ADC EQ" : "EQ", s.title});
            }
        }
        EffectRoutes effects = EffectRoutes.of(server);
        if (effects != null) {
            for (EffectRoutes.Effect e : effects.likedEffects(userId)) {
                likes.add(new Object[] {e.likedBy.get(userId), "effect", e.title});
            }
        }
        likes.sort((a, b) -> Long.compare((Long) b[0], (Long) a[0]));
        int pageNo = Math.max(0, call.intParam("pageNo", 0));
        List<Object[]> shown = page(likes, pageNo + 1, Math.max(1, call.intParam("pageSize", 10)));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        JsonArray cn = new JsonArray();
        JsonArray en = new JsonArray();
        for (Object[] l : shown) {
            String time = f.format(new Date((Long) l[0]));
            boolean effect = l[1].equals("effect");
            cn.add(likeItem((effect ? "你赞了音效「" : "你赞了" + l[1] + "「") + l[2] + "」", time));
            en.add(likeItem("You liked the " + (effect ? "effect" : "shared " + l[1]) + " \u201c" + l[2] + "\u201d", time));
        }
        JsonObject data = new JsonObject();
        data.add("cn", cn);
        data.add("en", en);
        return CloudServer.ok(call, "成功", "OK", data);
    }

    private static JsonObject likeItem(String msg, String time) {
        JsonObject o = new JsonObject();
        o.addProperty("msg", msg);
        o.addProperty("timeStr", time);
        return o;
    }

    private MockResponse uploadImage(CloudServer.Call call) {
        CloudServer.Part file = call.part("file");
        if (file == null || file.filename == null || file.body.length == 0) {
            return CloudServer.fail(call, CloudServer.NO_FILE, "未收到图片文件", "No image file received");
        }
        String ext = file.filename.contains(".") ? file.filename.substring(file.filename.lastIndexOf('.')) : ".png";
        String name = "eq-" + call.user.id + "-" + (images.size() + 1) + ext;
        images.put("/eqshare/" + name, file.body);
        JsonObject data = new JsonObject();
        data.addProperty("fileName", file.filename);
        data.addProperty("newFileName", name);
        data.addProperty("url", server.baseUrl() + "/eqshare/" + name);
        data.addProperty("originalFilename", file.filename);
        return CloudServer.ok(call, "上传成功", "Uploaded", data);
    }

    private MockResponse image(CloudServer.Call call) {
        byte[] bytes = images.get(call.path);
        if (bytes == null) {
            return new MockResponse().setResponseCode(404);
        }
        return new MockResponse().setResponseCode(200)
                .setHeader("Content-Type", call.path.endsWith(".png") ? "image/png" : "image/jpeg")
                .setBody(new Buffer().write(bytes));
    }

    // ===== Comments =====

    private CommentBoard comments(boolean adc) {
        return adc ? adcComments : dacComments;
    }

    private MockResponse commentList(CloudServer.Call call, boolean adc) {
        Share s = share(call.intParam("eqId", 0), adc);
        if (s == null) {
            return notFound(call);
        }
        CommentBoard board = comments(adc);
        int pageNum = call.intParam("pageNum", 1);
        int pageSize = call.intParam("pageSize", 10);
        JsonArray data = new JsonArray();
        int parentId = call.intParam("parentId", 0);
        if (parentId > 0) {
            // The replies of one thread, paged.
            CommentBoard.Comment parent = board.find(parentId);
            if (parent == null || parent.targetId != s.id) {
                return CloudServer.fail(call, COMMENT_NOT_FOUND, "评论不存在", "Comment not found");
            }
            CommentBoard.Comment top = parent;
            for (CommentBoard.Comment c : board.threads(s.id)) {
                if (c.batchId.equals(parent.batchId)) {
                    top = c;
                }
            }
            for (CommentBoard.Comment r : page(board.replies(top), pageNum, pageSize)) {
                data.add(board.json(r, call.user, hex(s.pid), hex(s.vid)));
            }
        } else {
            for (CommentBoard.Comment c : page(board.threads(s.id), pageNum, pageSize)) {
                data.add(board.threadJson(c, call.user, hex(s.pid), hex(s.vid)));
            }
        }
        return CloudServer.ok(call, "成功", "OK", data);
    }

    private MockResponse commentAdd(CloudServer.Call call, boolean adc) {
        Share s = share(call.intParam("eqId", 0), adc);
        if (s == null) {
            return notFound(call);
        }
        String content = call.param("content");
        if (blank(content)) {
            return CloudServer.fail(call, CloudServer.BAD_PARAM, "请输入评论内容", "Please enter a comment");
        }
        CommentBoard.Comment c = comments(adc).add(s.id, call.intParam("parentId", 0), call.user.id, content.trim());
        if (c == null) {
            return CloudServer.fail(call, COMMENT_NOT_FOUND, "评论不存在", "Comment not found");
        }
        JsonObject data = new JsonObject();
        data.addProperty("id", c.id);
        data.addProperty("batchId", c.batchId);
        return CloudServer.ok(call, "评论成功", "Comment posted", data);
    }

    private MockResponse commentDelete(CloudServer.Call call, boolean adc) {
        CommentBoard.Comment c = comments(adc).find(call.intParam("id", 0));
        if (c == null) {
            return CloudServer.fail(call, COMMENT_NOT_FOUND, "评论不存在", "Comment not found");
        }
        if (c.userId != call.user.id) {
            return CloudServer.fail(call, NOT_OWNER, "只能删除自己的评论", "You can only delete your own comment");
        }
        comments(adc).remove(c);
        return CloudServer.ok(call, "删除成功", "Deleted", null);
    }

    private MockResponse commentLike(CloudServer.Call call, boolean adc, boolean on) {
        CommentBoard.Comment c = comments(adc).find(call.intParam("commentId", 0));
        if (c == null) {
            return CloudServer.fail(call, COMMENT_NOT_FOUND, "评论不存在", "Comment not found");
        }
        if (on) {
            c.likedBy.putIfAbsent(call.user.id, now());
            return CloudServer.ok(call, "点赞成功", "Liked", null);
        }
        c.likedBy.remove(call.user.id);
        return CloudServer.ok(call, "已取消点赞", "Like removed", null);
    }

    private MockResponse commentReport(CloudServer.Call call, boolean adc) {
        CommentBoard.Comment c = comments(adc).find(call.intParam("commentsId", 0));
        if (c == null) {
            return CloudServer.fail(call, COMMENT_NOT_FOUND, "评论不存在", "Comment not found");
        }
        c.reports.add(call.user.id + ":" + nz(call.param("type")) + ":" + nz(call.param("content")));
        return CloudServer.ok(call, "举报成功", "Reported", null);
    }

    // ===== JSON =====

    private JsonObject eqJson(CloudServer.Call call, Eq e, String type, CloudServer.Product p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", e.id);
        o.addProperty("tag", e.tag);
        o.addProperty("eqName", call.chinese() ? e.nameCn : e.nameEn);
        o.addProperty("eqNameCn", e.nameCn);
        o.addProperty("eqNameEn", e.nameEn);
        o.addProperty("pid", hex(e.pid));
        o.addProperty("vid", hex(e.vid));
        if (p != null) {
            o.addProperty("schemeNo", p.schemeNo);
        }
        o.addProperty("adminId", e.userId == 0 ? 1 : 0);
        o.addProperty("userId", e.userId);
        o.add("freqs", numbers(e.freqs));
        o.add("gains", numbers(e.gains));
        o.add("qs", numbers(e.qs));
        o.add("filterTypes", numbers(e.filterTypes));
        o.addProperty("offset", e.offset);
        o.addProperty("type", type);
        o.addProperty("channelNum", e.channelNum);
        return o;
    }

    private JsonArray sharesJson(CloudServer.Call call, List<Share> list) {
        JsonArray a = new JsonArray();
        for (Share s : list) {
            a.add(shareJson(call, s));
        }
        return a;
    }

    private JsonObject shareJson(CloudServer.Call call, Share s) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        CloudServer.User author = server.userById(s.userId);
        CloudServer.Product p = server.product(s.pid, s.vid);
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("userId", s.userId);
        o.addProperty("title", s.title);
        o.addProperty("description", nz(s.description));
        o.addProperty("img", nz(s.img));
        o.addProperty("createTime", f.format(new Date(s.created)));
        o.add("freqs", numbers(s.freqs));
        o.add("gains", numbers(s.gains));
        o.add("qs", numbers(s.qs));
        o.add("filterTypes", numbers(s.filterTypes));
        o.addProperty("offset", s.offset);
        o.addProperty("channelNum", s.channelNum);
        o.addProperty("watching", s.watching);
        o.addProperty("likes", s.likedBy.size());
        o.addProperty("collects", s.collectedBy.size());
        o.addProperty("commentsNum", comments(s.adc).count(s.id));
        o.addProperty("reports", s.reports.size());
        o.addProperty("isLike", call.user != null && s.likedBy.containsKey(call.user.id) ? 1 : 0);
        o.addProperty("isCollect", call.user != null && s.collectedBy.containsKey(call.user.id) ? 1 : 0);
        JsonObject userInfo = new JsonObject();
        userInfo.addProperty("id", s.userId);
        userInfo.addProperty("nickName", CommentBoard.displayName(author, s.userId));
        o.add("userInfo", userInfo);
        o.addProperty("pid", hex(s.pid));
        o.addProperty("vid", hex(s.vid));
        if (p != null) {
            o.addProperty("nameCn", p.title);
            o.addProperty("nameEn", p.titleEn);
        }
        return o;
    }

    /** [{freq, gain, q, filter}], the form the app keeps EQ bands in. */
    private static JsonArray bandsJson(List<Double> freqs, List<Double> gains, List<Double> qs, List<Integer> types) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < freqs.size(); i++) {
            JsonObject b = new JsonObject();
            b.addProperty("freq", (int) Math.round(freqs.get(i)));
            b.addProperty("gain", gains.get(i));
            b.addProperty("q", qs.get(i));
            b.addProperty("filter", i < types.size() ? types.get(i) : 0);
            a.add(b);
        }
        return a;
    }

    static JsonArray numbers(List<? extends Number> list) {
        JsonArray a = new JsonArray();
        for (Number n : list) {
            a.add(n);
        }
        return a;
    }

    // ===== Helpers =====

    private static long lastTime;

    /** The time of a like, collect, share or comment; never the same twice, so order is kept. */
    static synchronized long now() {
        lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
        return lastTime;
    }

    /**
     * Reads freqs / gains / qs / filterTypes / offset / channelNum into e. With required, all of
     * freqs, gains and qs must be there; any list given must have the freqs' length.
     */
    private static boolean readBands(JsonObject body, Eq e, boolean required) {
        List<Double> freqs = doubles(body, "freqs");
        List<Double> gains = doubles(body, "gains");
        List<Double> qs = doubles(body, "qs");
        List<Double> types = doubles(body, "filterTypes");
        if (required && (freqs == null || gains == null || qs == null)) {
            return false;
        }
        int n = freqs != null ? freqs.size() : e.freqs.size();
        if (n == 0 || (gains != null && gains.size() != n) || (qs != null && qs.size() != n)
                || (types != null && types.size() != n)) {
            return false;
        }
        if (freqs != null) {
            e.freqs = freqs;
        }
        if (gains != null) {
            e.gains = gains;
        }
        if (qs != null) {
            e.qs = qs;
        }
        if (types != null) {
            e.filterTypes = new ArrayList<>();
            for (Double t : types) {
                e.filterTypes.add((int) Math.round(t));
            }
        } else if (e.filterTypes.size() != n) {
            e.filterTypes = new ArrayList<>(Collections.nCopies(n, 2));
        }
        if (e.gains.size() != n || e.qs.size() != n) {
            return false;
        }
        JsonElement off = body.get("offset");
        if (off != null && off.isJsonPrimitive()) {
            e.offset = off.getAsDouble();
        }
        JsonElement ch = body.get("channelNum");
        e.channelNum = ch != null && ch.isJsonPrimitive() ? ch.getAsInt() : n;
        return true;
    }

    static List<Double> doubles(JsonObject body, String key) {
        JsonElement el = body.get(key);
        if (el == null || !el.isJsonArray()) {
            return null;
        }
        List<Double> out = new ArrayList<>();
        for (JsonElement x : el.getAsJsonArray()) {
            if (!x.isJsonPrimitive()) {
                return null;
            }
            out.add(x.getAsDouble());
        }
        return out;
    }

    private static Eq copy(Eq e) {
        Eq c = new Eq();
        c.id = e.id;
        c.tag = e.tag;
        c.adc = e.adc;
        c.pid = e.pid;
        c.vid = e.vid;
        c.userId = e.userId;
        c.nameCn = e.nameCn;
        c.nameEn = e.nameEn;
        c.freqs = new ArrayList<>(e.freqs);
        c.gains = new ArrayList<>(e.gains);
        c.qs = new ArrayList<>(e.qs);
        c.filterTypes = new ArrayList<>(e.filterTypes);
        c.offset = e.offset;
        c.channelNum = e.channelNum;
        return c;
    }

    private Eq ownCustom(CloudServer.Call call, boolean adc) {
        int id = call.intParam("id", 0);
        for (Eq e : customs) {
            if (e.id == id && e.adc == adc && e.userId == call.user.id) {
                return e;
            }
        }
        return null;
    }

    private List<Eq> customsOf(int userId, boolean adc, int pid, int vid) {
        List<Eq> out = new ArrayList<>();
        for (Eq e : customs) {
            if (e.userId == userId && e.adc == adc && e.pid == pid && e.vid == vid) {
                out.add(e);
            }
        }
        out.sort((a, b) -> Integer.compare(a.tag, b.tag));
        return out;
    }

    private static int freeTag(List<Eq> mine) {
        int tag = FIRST_CUSTOM_TAG;
        boolean taken = true;
        while (taken) {
            taken = false;
            for (Eq e : mine) {
                if (e.tag == tag) {
                    taken = true;
                    tag++;
                    break;
                }
            }
        }
        return tag;
    }

    private Share share(int id, boolean adc) {
        for (Share s : shares) {
            if (s.id == id && s.adc == adc) {
                return s;
            }
        }
        return null;
    }

    private List<Share> newestFirst() {
        List<Share> list = new ArrayList<>(shares);
        Collections.reverse(list);
        return list;
    }

    private List<Share> sharedBy(int userId, boolean adc) {
        List<Share> out = new ArrayList<>();
        for (Share s : newestFirst()) {
            if (s.userId == userId && s.adc == adc) {
                out.add(s);
            }
        }
        return out;
    }

    private List<Share> collectedBy(int userId, boolean adc) {
        List<Share> out = new ArrayList<>();
        for (Share s : shares) {
            if (s.adc == adc && s.collectedBy.containsKey(userId)) {
                out.add(s);
            }
        }
        out.sort((a, b) -> Long.compare(b.collectedBy.get(userId), a.collectedBy.get(userId)));
        return out;
    }

    private Share newShare(int userId, boolean adc, CloudServer.Product p, String title, String description,
                           String img, Eq bands) {
        Share s = new Share();
        s.id = nextId++;
        s.adc = adc;
        s.pid = p.pid;
        s.vid = p.vid;
        s.userId = userId;
        s.title = title;
        s.description = description;
        s.img = img;
        s.freqs = bands.freqs;
        s.gains = bands.gains;
        s.qs = bands.qs;
        s.filterTypes = bands.filterTypes;
        s.offset = bands.offset;
        s.channelNum = bands.channelNum;
        s.created = now();
        shares.add(s);
        return s;
    }

    /** The product named by the pid / vid parameters ("0x0D26" or decimal), or null. */
    private CloudServer.Product product(CloudServer.Call call) {
        return product(server, call);
    }

    static CloudServer.Product product(CloudServer server, CloudServer.Call call) {
        int pid = CloudServer.parseId(call.param("pid"));
        int vid = CloudServer.parseId(call.param("vid"));
        return pid < 0 || vid < 0 ? null : server.product(pid, vid);
    }

    static boolean badProduct(CloudServer.Call call) {
        return CloudServer.parseId(call.param("pid")) < 0 || CloudServer.parseId(call.param("vid")) < 0;
    }

    static String hex(int id) {
        return String.format(Locale.US, "0x%04X", id);
    }

    /** Page pageNum (from 1) of pageSize items. */
    static <T> List<T> page(List<T> all, int pageNum, int pageSize) {
        int size = Math.max(1, pageSize);
        int from = (Math.max(1, pageNum) - 1) * size;
        if (from >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    static String text(JsonObject body, String key) {
        JsonElement e = body.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    private static MockResponse notFound(CloudServer.Call call) {
        return CloudServer.fail(call, EQ_NOT_FOUND, "EQ不存在", "EQ not found");
    }

    private static MockResponse badParam(CloudServer.Call call) {
        return CloudServer.fail(call, CloudServer.BAD_PARAM, "产品参数错误", "Invalid product id");
    }

    private static MockResponse badBands(CloudServer.Call call) {
        return CloudServer.fail(call, CloudServer.BAD_PARAM, "EQ参数错误", "Invalid EQ bands");
    }

    // ===== Seed =====

    /** Band count of a scheme's DAC EQ, as the app's editors draw it. */
    static int bandCount(String scheme) {
        switch (scheme) {
            case "17":
                return 5;
            case "19":
            case "22":
            case "23":
            case "999":
                return 6;
            case "24":
            case "25":
            case "29":
            case "30":
                return 10;
            case "26":
            case "28":
            case "2801":
                return 15;
            default:
                return 8;
        }
    }

    /** Band count of a scheme's microphone (ADC) EQ; 0 when it has none. */
    static int adcBandCount(String scheme) {
        switch (scheme) {
            case "17":
            case "19":
            case "21":
            case "22":
            case "23":
            case "30":
                return 5;
            case "29":
                return 8;
            case "26":
            case "28":
            case "2801":
                return 15;
            default:
                return 0;
        }
    }

    static double[] freqTable(int bands) {
        switch (bands) {
            case 5:
                return new double[] {200, 500, 2500, 5000, 10000};
            case 6:
                return new double[] {200, 500, 1000, 2500, 5000, 10000};
            case 10:
                return new double[] {31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
            case 15:
                return new double[] {25, 40, 63, 100, 160, 250, 400, 630, 1000, 1600, 2500, 4000, 6300, 10000, 16000};
            default:
                return new double[] {50, 200, 500, 1000, 2500, 5000, 10000, 15000};
        }
    }

    /** Gain of a preset shape at a frequency: low / low-mid / mid / high. */
    static double gainOf(double[] shape, double freq) {
        return freq < 150 ? shape[0] : freq < 600 ? shape[1] : freq < 4000 ? shape[2] : shape[3];
    }

    private static final String[][] DAC_PRESETS = {{"纯净", "PURE"}, {"流行", "Pop"}, {"摇滚", "Rock"}, {"人声", "Vocal"}};
    private static final double[][] DAC_SHAPES = {{0, 0, 0, 0}, {1, 2, 3, 1}, {5, 2, -1, 4}, {-2, 1, 4, 1}};
    private static final String[][] ADC_PRESETS = {{"原声", "Original"}, {"人声增强", "Voice boost"}, {"低切", "Low cut"}};
    private static final double[][] ADC_SHAPES = {{0, 0, 0, 0}, {-1, 2, 4, 2}, {-6, -2, 0, 0}};

    private void seed() {
        for (CloudServer.Product p : server.products()) {
            String scheme = p.schemeNo;
            boolean kt = scheme.equals("17") || scheme.equals("19") || scheme.equals("22") || scheme.equals("23")
                    || scheme.equals("30") || scheme.equals("999") || scheme.equals("25");
            addPresets(false, p, freqTable(bandCount(scheme)), kt ? 0 : 2, DAC_PRESETS, DAC_SHAPES);
            if (adcBandCount(scheme) > 0) {
                addPresets(true, p, freqTable(adcBandCount(scheme)), 2, ADC_PRESETS, ADC_SHAPES);
            }
        }
    }

    private void addPresets(boolean adc, CloudServer.Product p, double[] freqs, int filterType,
                            String[][] names, double[][] shapes) {
        for (int i = 0; i < names.length; i++) {
            Eq e = new Eq();
            e.id = nextId++;
            e.tag = i + 1;
            e.adc = adc;
            e.pid = p.pid;
            e.vid = p.vid;
            e.nameCn = names[i][0];
            e.nameEn = names[i][1];
            for (double f : freqs) {
                e.freqs.add(f);
                e.gains.add(gainOf(shapes[i], f));
                e.qs.add(0.75);
                e.filterTypes.add(filterType);
            }
            e.channelNum = freqs.length;
            presets.add(e);
        }
    }

    // ===== Public methods for tests =====

    /** The presets of a product, by tag. */
    public List<Eq> presets(boolean adc, int pid, int vid) {
        synchronized (server) {
            ensureSeeded();
            List<Eq> out = new ArrayList<>();
            for (Eq e : presets) {
                if (e.adc == adc && e.pid == pid && e.vid == vid) {
                    out.add(e);
                }
            }
            return out;
        }
    }

    /** A user's custom EQs (all products), by product and tag. */
    public List<Eq> customEqs(CloudServer.User user, boolean adc) {
        synchronized (server) {
            ensureSeeded();
            List<Eq> out = new ArrayList<>();
            for (Eq e : customs) {
                if (e.userId == user.id && e.adc == adc) {
                    out.add(e);
                }
            }
            return out;
        }
    }

    /** A user's own values of presets (userUpdatePreMadeEQ). */
    public List<Eq> presetEdits(CloudServer.User user) {
        synchronized (server) {
            ensureSeeded();
            Map<Integer, Eq> m = presetEdits.get(user.id);
            return m == null ? new ArrayList<>() : new ArrayList<>(m.values());
        }
    }

    /** A user's shares, newest first. */
    public List<Share> shares(CloudServer.User user, boolean adc) {
        synchronized (server) {
            ensureSeeded();
            return sharedBy(user.id, adc);
        }
    }

    /** Every share (all users), oldest first. */
    public List<Share> allShares(boolean adc) {
        synchronized (server) {
            ensureSeeded();
            List<Share> out = new ArrayList<>();
            for (Share s : shares) {
                if (s.adc == adc) {
                    out.add(s);
                }
            }
            return out;
        }
    }

    public Share share(int id) {
        synchronized (server) {
            ensureSeeded();
            for (Share s : shares) {
                if (s.id == id) {
                    return s;
                }
            }
            return null;
        }
    }

    /** The shares a user liked. */
    public List<Share> likedShares(CloudServer.User user, boolean adc) {
        synchronized (server) {
            ensureSeeded();
            List<Share> out = new ArrayList<>();
            for (Share s : shares) {
                if (s.adc == adc && s.likedBy.containsKey(user.id)) {
                    out.add(s);
                }
            }
            return out;
        }
    }

    /** The shares a user collected, newest collect first. */
    public List<Share> collectedShares(CloudServer.User user, boolean adc) {
        synchronized (server) {
            ensureSeeded();
            return collectedBy(user.id, adc);
        }
    }

    /** Comments and replies on a shared EQ, oldest first. */
    public List<CommentBoard.Comment> comments(boolean adc, int eqId) {
        synchronized (server) {
            ensureSeeded();
            return comments(adc).all(eqId);
        }
    }

    /** Reports of every share (DAC or ADC). */
    public List<Report> reports(boolean adc) {
        synchronized (server) {
            ensureSeeded();
            List<Report> out = new ArrayList<>();
            for (Share s : shares) {
                if (s.adc == adc) {
                    out.addAll(s.reports);
                }
            }
            return out;
        }
    }

    /** The uploaded share images' paths below /api. */
    public List<String> images() {
        synchronized (server) {
            ensureSeeded();
            return new ArrayList<>(images.keySet());
        }
    }

    /** The user likes / collects a share, as the like and collect buttons do. */
    public void like(CloudServer.User user, int shareId) {
        synchronized (server) {
            ensureSeeded();
            share(shareId).likedBy.putIfAbsent(user.id, now());
        }
    }

    public void collect(CloudServer.User user, int shareId) {
        synchronized (server) {
            ensureSeeded();
            share(shareId).collectedBy.putIfAbsent(user.id, now());
        }
    }

    /** Shares an EQ as the user would (gains over the product's preset bands); returns it. */
    public Share addShare(CloudServer.User user, boolean adc, int pid, int vid, String title, String description,
                          double... gains) {
        synchronized (server) {
            ensureSeeded();
            CloudServer.Product p = server.product(pid, vid);
            Eq bands = new Eq();
            double[] freqs = freqTable(adc ? adcBandCount(p.schemeNo) : bandCount(p.schemeNo));
            for (int i = 0; i < freqs.length; i++) {
                bands.freqs.add(freqs[i]);
                bands.gains.add(i < gains.length ? gains[i] : 0.0);
                bands.qs.add(0.75);
                bands.filterTypes.add(2);
            }
            bands.channelNum = freqs.length;
            return newShare(user.id, adc, p, title, description, "", bands);
        }
    }
}
