// Stand-in for the cloud service's sound-effect endpoints (data/api/CloudEffectAPI, /v3/effect and
// the two /v2/effect group lists): preset effects of the KT1213 / MT2000, BP1532 and DAH8972
// products, each user's custom effects, shared effects with likes, collects, views, reports and
// comments, and the user's share / collect groups. Answers from its own state per CloudServer in
// the JSON shapes of EffectListRes, SaveEffectRes, EffectGroupListRes, CommentListRes,
// SubmitCommentRes, ReportTypeRes and BaseEffectRes; success is code 200 (BaseEffectRes.CODE_SUCCESS).
// An effect's parameters are kept as the app sends them (effectParams: eqParams, volumeParams,
// surroundReverParams, virtualBassParams, gameParams, ...) and answered as effectParamsList rows,
// one per module: effecterType "eq", "volume", "surroundRever", ... with the module's JSON in
// paramsJson. Installed by one line in CloudServer's constructor.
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

/**
 * Keeps an in-memory list of effects for each CloudServer and serves the effect endpoints from it.
 * install records the instance in a weak map for of() and routes each path through on(), which
 * seeds three presets for each matching product on the first call. Handlers find effects by id and
 * kind, and updates and deletes of effects and comments must come from their owner. Replies carry
 * code 200 or a failure code. A custom effect takes the lowest free tag from 21 up, with at most
 * twenty per user and product. Shares list newest first and presets by tag. The public methods for
 * tests lock on the server and seed before reading.
 */
public final class EffectRoutes {

    public static final int SUCCESS = 200;
    public static final int EFFECT_NOT_FOUND = 1311;
    public static final int MAX_CUSTOM = 20;
    public static final int FIRST_CUSTOM_TAG = 21;

    private static final Map<CloudServer, EffectRoutes> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());

    /** A preset, custom or shared effect. */
    public static final class Effect {
        public int id;
        /** Device slot of a preset or custom effect; null for a share. */
        public Integer tag;
        /** "preset", "custom" or "share". */
        public String kind;
        public int pid;
        public int vid;
        /** 0 for a preset. */
        public int userId;
        public String nameCn;
        public String nameEn;
        public String title;
        public String description;
        public String img;
        /** Module name ("eq", "volume", ...) → its parameters. */
        public Map<String, JsonObject> params = new LinkedHashMap<>();
        public long created;
        public int watching;
        public final Map<Integer, Long> likedBy = new LinkedHashMap<>();
        public final Map<Integer, Long> collectedBy = new LinkedHashMap<>();
        public final List<EqRoutes.Report> reports = new ArrayList<>();
    }

    private final CloudServer server;
    private final List<Effect> effects = new ArrayList<>();
    private final CommentBoard comments;
    private boolean seeded;
    private int nextId = 5001;
    private int nextRowId = 1;

    private EffectRoutes(CloudServer server) {
        this.server = server;
        this.comments = new CommentBoard(server, 60001);
    }

    public static void install(CloudServer s) {
        EffectRoutes r = new EffectRoutes(s);
        INSTANCES.put(s, r);
        r.register();
    }

    /** The effect state of a server (null if not installed). */
    public static EffectRoutes of(CloudServer s) {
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
        String fx = "/v3/effect/";
        on(fx + "queryPreEffectList", false, call -> list(call, "preset", false));
        on(fx + "queryCustomEffectList", true, call -> list(call, "custom", true));
        on(fx + "queryOnlineEffectList", false, call -> list(call, "share", false));
        on(fx + "queryUserShareEffectList", true, call -> list(call, "share", true));
        on("/v2/effect/queryUserShareEffectGroupList", true, call -> groups(call, false));
        on("/v2/effect/queryUserEffectCollectGroupList", true, call -> groups(call, true));
        on(fx + "saveCustomEffect", true, this::saveCustom);
        on(fx + "updateCustomEffect", true, this::updateCustom);
        on(fx + "deleteCustomEffect", true, call -> delete(call, "custom"));
        on(fx + "createShareEffect", true, this::createShare);
        on(fx + "deleteShareEffect", true, call -> delete(call, "share"));
        on(fx + "effectLike", true, call -> mark(call, true, true));
        on(fx + "effectCancelLike", true, call -> mark(call, true, false));
        on(fx + "effectCollect", true, call -> mark(call, false, true));
        on(fx + "effectCancelCollect", true, call -> mark(call, false, false));
        on(fx + "watching", false, this::watching);
        on(fx + "comments/list", false, this::commentList);
        on(fx + "comments/submit", true, this::commentAdd);
        on(fx + "comments/delete", true, this::commentDelete);
        on(fx + "comments/like", true, call -> commentLike(call, true));
        on(fx + "comments/cancelLike", true, call -> commentLike(call, false));
        on(fx + "comments/report", true, this::commentReport);
        on(fx + "getReportType", false, call -> ok(call, "成功", "OK", EqRoutes.reportTypesJson(call)));
        on(fx + "addShareEffectReport", true, this::report);
    }

    // ===== Replies (code 200) =====

    static MockResponse ok(CloudServer.Call call, String cn, String en, JsonElement data) {
        JsonObject body = new JsonObject();
        body.addProperty("code", SUCCESS);
        body.addProperty("msg", call.chinese() ? cn : en);
        body.addProperty("msgEn", en);
        if (data != null) {
            body.add("data", data);
        }
        return CloudServer.json(body);
    }

    private static MockResponse notFound(CloudServer.Call call) {
        return CloudServer.fail(call, EFFECT_NOT_FOUND, "音效不存在", "Effect not found");
    }

    // ===== Lists =====

    /** Effects of a kind for the product; mine limits them to the user's own. */
    private MockResponse list(CloudServer.Call call, String kind, boolean mine) {
        CloudServer.Product p = EqRoutes.product(server, call);
        if (p == null && EqRoutes.badProduct(call)) {
            return CloudServer.fail(call, CloudServer.BAD_PARAM, "产品参数错误", "Invalid product id");
        }
        List<Effect> found = new ArrayList<>();
        if (p != null) {
            List<Effect> all = kind.equals("share") ? newestFirst() : byTag();
            for (Effect e : all) {
                if (e.kind.equals(kind) && e.pid == p.pid && e.vid == p.vid && (!mine || e.userId == call.user.id)) {
                    found.add(e);
                }
            }
        }
        JsonArray data = new JsonArray();
        for (Effect e : found) {
            data.add(json(call, e));
        }
        return ok(call, "成功", "OK", data);
    }

    private MockResponse groups(CloudServer.Call call, boolean collected) {
        int userId = call.user.id;
        Map<String, List<Effect>> byProduct = new LinkedHashMap<>();
        List<Effect> list = new ArrayList<>();
        for (Effect e : newestFirst()) {
            if (e.kind.equals("share") && (collected ? e.collectedBy.containsKey(userId) : e.userId == userId)) {
                list.add(e);
            }
        }
        if (collected) {
            list.sort((a, b) -> Long.compare(b.collectedBy.get(userId), a.collectedBy.get(userId)));
        }
        for (Effect e : list) {
            byProduct.computeIfAbsent(e.pid + ":" + e.vid, k -> new ArrayList<>()).add(e);
        }
        JsonArray data = new JsonArray();
        for (List<Effect> g : EqRoutes.page(new ArrayList<>(byProduct.values()),
                call.intParam("pageNum", 1), call.intParam("pageSize", 10))) {
            CloudServer.Product p = server.product(g.get(0).pid, g.get(0).vid);
            JsonObject o = new JsonObject();
            o.addProperty("code", p != null ? p.schemeNo : "");
            o.addProperty("nameCn", p != null ? p.title : EqRoutes.hex(g.get(0).pid));
            o.addProperty("nameEn", p != null ? p.titleEn : EqRoutes.hex(g.get(0).pid));
            JsonArray items = new JsonArray();
            for (Effect e : g) {
                items.add(json(call, e));
            }
            o.add("effects", items);
            data.add(o);
        }
        return ok(call, "成功", "OK", data);
    }

    // ===== Custom and shared effects =====

    private MockResponse saveCustom(CloudServer.Call call) {
        CloudServer.Product p = EqRoutes.product(server, call);
        if (p == null) {
            return CloudServer.fail(call, CloudServer.PRODUCT_UNKNOWN, "产品不存在", "Product not found");
        }
        JsonObject body = call.json();
        String nameCn = EqRoutes.text(body, "nameCn");
        String nameEn = EqRoutes.text(body, "nameEn");
        if (EqRoutes.blank(nameCn) && EqRoutes.blank(nameEn)) {
            return CloudServer.fail(call, CloudServer.BAD_PARAM, "请输入音效名称", "Please enter an effect name");
        }
        Map<String, JsonObject> params = params(body);
        if (params == null || params.isEmpty()) {
            return CloudServer.fail(call, CloudServer.BAD_PARAM, "音效参数错误", "Invalid effect parameters");
        }
        List<Integer> tags = new ArrayList<>();
        for (Effect e : effects) {
            if (e.kind.equals("custom") && e.userId == call.user.id && e.pid == p.pid && e.vid == p.vid) {
                tags.add(e.tag);
            }
        }
        if (tags.size() >= MAX_CUSTOM) {
            return CloudServer.fail(call, EqRoutes.LIMIT_REACHED, "自定义音效已达上限", "Custom effect limit reached");
        }
        int tag = FIRST_CUSTOM_TAG;
        while (tags.contains(tag)) {
            tag++;
        }
        Effect e = newEffect("custom", p, call.user.id, EqRoutes.blank(nameCn) ? nameEn : nameCn,
                EqRoutes.blank(nameEn) ? nameCn : nameEn, params);
        e.tag = tag;
        return ok(call, "保存成功", "Saved", json(call, e));
    }

    private MockResponse updateCustom(CloudServer.Call call) {
        Effect e = find(call.intParam("id", 0), "custom");
        if (e == null) {
            return notFound(call);
        }
        if (e.userId != call.user.id) {
            return CloudServer.fail(call, EqRoutes.NOT_OWNER, "只能修改自己的音效", "You can only change your own effect");
        }
        JsonObject body = call.json();
        Map<String, JsonObject> params = params(body);
        if (params != null && !params.isEmpty()) {
            e.params = params;
        }
        String nameCn = EqRoutes.text(body, "nameCn");
        String nameEn = EqRoutes.text(body, "nameEn");
        if (!EqRoutes.blank(nameCn)) {
            e.nameCn = nameCn;
        }
        if (!EqRoutes.blank(nameEn)) {
            e.nameEn = nameEn;
        }
        return ok(call, "修改成功", "Updated", null);
    }

    private MockResponse createShare(CloudServer.Call call) {
        CloudServer.Product p = EqRoutes.product(server, call);
        if (p == null) {
            return CloudServer.fail(call, CloudServer.PRODUCT_UNKNOWN, "产品不存在", "Product not found");
        }
        JsonObject body = call.json();
        String title = EqRoutes.text(body, "title");
        if (EqRoutes.blank(title)) {
            return CloudServer.fail(call, CloudServer.BAD_PARAM, "请输入标题", "Please enter a title");
        }
        Map<String, JsonObject> params = params(body);
        if (params == null || params.isEmpty()) {
            return CloudServer.fail(call, CloudServer.BAD_PARAM, "音效参数错误", "Invalid effect parameters");
        }
        Effect e = newEffect("share", p, call.user.id, title.trim(), title.trim(), params);
        e.title = title.trim();
        e.description = EqRoutes.text(body, "description");
        e.img = EqRoutes.text(body, "img");
        return ok(call, "分享成功", "Shared", json(call, e));
    }

    private MockResponse delete(CloudServer.Call call, String kind) {
        Effect e = find(call.intParam("id", 0), kind);
        if (e == null) {
            return notFound(call);
        }
        if (e.userId != call.user.id) {
            return CloudServer.fail(call, EqRoutes.NOT_OWNER, "只能删除自己的音效", "You can only delete your own effect");
        }
        effects.remove(e);
        comments.removeTarget(e.id);
        return ok(call, "删除成功", "Deleted", null);
    }

    private MockResponse mark(CloudServer.Call call, boolean like, boolean on) {
        Effect e = find(call.intParam("effectId", 0), "share");
        if (e == null) {
            return notFound(call);
        }
        Map<Integer, Long> set = like ? e.likedBy : e.collectedBy;
        if (on) {
            set.putIfAbsent(call.user.id, EqRoutes.now());
        } else {
            set.remove(call.user.id);
        }
        return ok(call, "操作成功", "Done", null);
    }

    private MockResponse watching(CloudServer.Call call) {
        Effect e = find(call.intParam("id", 0), "share");
        if (e == null) {
            return notFound(call);
        }
        e.watching++;
        return ok(call, "成功", "OK", null);
    }

    private MockResponse report(CloudServer.Call call) {
        Effect e = find(call.intParam("effectId", 0), "share");
        if (e == null) {
            return notFound(call);
        }
        String type = call.param("type");
        if (!EqRoutes.knownReportType(type)) {
            return CloudServer.fail(call, CloudServer.BAD_PARAM, "请选择举报类型", "Please choose a report type");
        }
        EqRoutes.Report r = new EqRoutes.Report();
        r.userId = call.user.id;
        r.targetId = e.id;
        r.type = type;
        r.content = call.param("content");
        r.created = EqRoutes.now();
        e.reports.add(r);
        return ok(call, "举报成功", "Reported", null);
    }

    // ===== Comments =====

    private MockResponse commentList(CloudServer.Call call) {
        Effect e = find(call.intParam("effectId", 0), "share");
        if (e == null) {
            return notFound(call);
        }
        JsonArray data = new JsonArray();
        for (CommentBoard.Comment c : EqRoutes.page(comments.threads(e.id), call.intParam("pageNum", 1),
                call.intParam("pageSize", 10))) {
            data.add(comments.threadJson(c, call.user, EqRoutes.hex(e.pid), EqRoutes.hex(e.vid)));
        }
        return ok(call, "成功", "OK", data);
    }

    private MockResponse commentAdd(CloudServer.Call call) {
        Effect e = find(call.intParam("effectId", 0), "share");
        if (e == null) {
            return notFound(call);
        }
        String content = call.param("content");
        if (EqRoutes.blank(content)) {
            return CloudServer.fail(call, CloudServer.BAD_PARAM, "请输入评论内容", "Please enter a comment");
        }
        CommentBoard.Comment c = comments.add(e.id, call.intParam("parentId", 0), call.user.id, content.trim());
        if (c == null) {
            return CloudServer.fail(call, EqRoutes.COMMENT_NOT_FOUND, "评论不存在", "Comment not found");
        }
        return ok(call, "评论成功", "Comment posted", comments.json(c, call.user, EqRoutes.hex(e.pid), EqRoutes.hex(e.vid)));
    }

    private MockResponse commentDelete(CloudServer.Call call) {
        CommentBoard.Comment c = comments.find(call.intParam("id", 0));
        if (c == null) {
            return CloudServer.fail(call, EqRoutes.COMMENT_NOT_FOUND, "评论不存在", "Comment not found");
        }
        if (c.userId != call.user.id) {
            return CloudServer.fail(call, EqRoutes.NOT_OWNER, "只能删除自己的评论", "You can only delete your own comment");
        }
        comments.remove(c);
        return ok(call, "删除成功", "Deleted", null);
    }

    private MockResponse commentLike(CloudServer.Call call, boolean on) {
        CommentBoard.Comment c = comments.find(call.intParam("commentId", 0));
        if (c == null) {
            return CloudServer.fail(call, EqRoutes.COMMENT_NOT_FOUND, "评论不存在", "Comment not found");
        }
        if (on) {
            c.likedBy.putIfAbsent(call.user.id, EqRoutes.now());
        } else {
            c.likedBy.remove(call.user.id);
        }
        return ok(call, "操作成功", "Done", null);
    }

    private MockResponse commentReport(CloudServer.Call call) {
        CommentBoard.Comment c = comments.find(call.intParam("commentsId", 0));
        if (c == null) {
            return CloudServer.fail(call, EqRoutes.COMMENT_NOT_FOUND, "评论不存在", "Comment not found");
        }
        c.reports.add(call.user.id + ":" + EqRoutes.nz(call.param("type")) + ":" + EqRoutes.nz(call.param("content")));
        return ok(call, "举报成功", "Reported", null);
    }

    // ===== JSON and helpers =====

    private JsonObject json(CloudServer.Call call, Effect e) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        JsonObject o = new JsonObject();
        o.addProperty("id", e.id);
        if (e.tag != null) {
            o.addProperty("tag", e.tag);
        }
        if (e.title != null) {
            o.addProperty("title", e.title);
        }
        o.addProperty("nameCn", e.nameCn);
        o.addProperty("nameEn", e.nameEn);
        if (e.description != null) {
            o.addProperty("description", e.description);
        }
        if (e.img != null) {
            o.addProperty("img", e.img);
        }
        o.addProperty("pid", EqRoutes.hex(e.pid));
        o.addProperty("vid", EqRoutes.hex(e.vid));
        o.addProperty("type", e.kind);
        o.addProperty("createTime", f.format(new Date(e.created)));
        if (e.userId != 0) {
            JsonObject userInfo = new JsonObject();
            userInfo.addProperty("id", e.userId);
            userInfo.addProperty("nickName", CommentBoard.displayName(server.userById(e.userId), e.userId));
            o.add("userInfo", userInfo);
        }
        o.addProperty("watching", e.watching);
        o.addProperty("likes", e.likedBy.size());
        o.addProperty("collects", e.collectedBy.size());
        o.addProperty("commentsNum", comments.count(e.id));
        o.addProperty("isLike", call.user != null && e.likedBy.containsKey(call.user.id) ? 1 : 0);
        o.addProperty("isCollect", call.user != null && e.collectedBy.containsKey(call.user.id) ? 1 : 0);
        JsonArray rows = new JsonArray();
        int n = 0;
        for (Map.Entry<String, JsonObject> m : e.params.entrySet()) {
            JsonObject row = new JsonObject();
            row.addProperty("id", e.id * 100 + (++n));
            row.addProperty("effectId", e.id);
            row.addProperty("effecterType", m.getKey());
            row.addProperty("paramsJson", m.getValue().toString());
            row.addProperty("editDisabled", 0);
            rows.add(row);
        }
        o.add("effectParamsList", rows);
        return o;
    }

    /** effectParams {"eqParams": {...}, ...} → {"eq": {...}, ...}; null when not an object. */
    private static Map<String, JsonObject> params(JsonObject body) {
        JsonElement el = body.get("effectParams");
        if (el == null || el.isJsonNull()) {
            return new LinkedHashMap<>();
        }
        if (!el.isJsonObject()) {
            return null;
        }
        Map<String, JsonObject> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> m : el.getAsJsonObject().entrySet()) {
            if (!m.getValue().isJsonObject()) {
                continue;
            }
            String key = m.getKey().endsWith("Params") ? m.getKey().substring(0, m.getKey().length() - 6) : m.getKey();
            out.put(key, m.getValue().getAsJsonObject());
        }
        return out;
    }

    private Effect newEffect(String kind, CloudServer.Product p, int userId, String nameCn, String nameEn,
                             Map<String, JsonObject> params) {
        Effect e = new Effect();
        e.id = nextId++;
        e.kind = kind;
        e.pid = p.pid;
        e.vid = p.vid;
        e.userId = userId;
        e.nameCn = nameCn;
        e.nameEn = nameEn;
        e.params = params;
        e.created = EqRoutes.now();
        effects.add(e);
        return e;
    }

    private Effect find(int id, String kind) {
        for (Effect e : effects) {
            if (e.id == id && e.kind.equals(kind)) {
                return e;
            }
        }
        return null;
    }

    private List<Effect> newestFirst() {
        List<Effect> list = new ArrayList<>(effects);
        Collections.reverse(list);
        return list;
    }

    private List<Effect> byTag() {
        List<Effect> list = new ArrayList<>(effects);
        list.sort((a, b) -> Integer.compare(a.tag == null ? 0 : a.tag, b.tag == null ? 0 : b.tag));
        return list;
    }

    /** The shared effects a user liked (for the like messages of EqRoutes). */
    List<Effect> likedEffects(int userId) {
        List<Effect> out = new ArrayList<>();
        for (Effect e : effects) {
            if (e.likedBy.containsKey(userId)) {
                out.add(e);
            }
        }
        return out;
    }

    // ===== Seed: three presets per effect product =====

    private static final String[][] NAMES = {{"标准", "Standard"}, {"影院", "Cinema"}, {"游戏", "Game"}};
    private static final double[][] SHAPES = {{0, 0, 0, 0}, {4, 1, 0, 3}, {2, -1, 3, 2}};

    private void seed() {
        for (CloudServer.Product p : server.products()) {
            String scheme = p.schemeNo;
            boolean kt1213 = scheme.equals("26") || scheme.equals("28") || scheme.equals("2801");
            if (!kt1213 && !scheme.equals("25") && !scheme.equals("29")) {
                continue;
            }
            for (int i = 0; i < NAMES.length; i++) {
                Map<String, JsonObject> params = new LinkedHashMap<>();
                if (kt1213) {
                    params.put("eq", eq(EqRoutes.freqTable(15), SHAPES[i], 1.0, 0, true));
                    JsonObject volume = new JsonObject();
                    volume.addProperty("volF", 0.0);
                    volume.addProperty("volFL", 0.0);
                    volume.addProperty("volFR", 0.0);
                    volume.addProperty("track", true);
                    params.put("volume", volume);
                    JsonObject surround = new JsonObject();
                    surround.addProperty("enable", i == 1 ? 1 : 0);
                    surround.addProperty("revMode", 0);
                    surround.addProperty("value", i == 1 ? 60.0 : 0.0);
                    surround.addProperty("virtualDry", 1.0);
                    surround.addProperty("virtualWet", 0.5);
                    surround.addProperty("revDry", 1.0);
                    surround.addProperty("revWet", 0.5);
                    params.put("surroundRever", surround);
                    JsonObject bass = new JsonObject();
                    bass.addProperty("enable", i == 0 ? 0 : 1);
                    bass.addProperty("cutoff", 120.0);
                    bass.addProperty("intensity", 60.0);
                    bass.addProperty("hpfEn", 0);
                    bass.addProperty("hpf", 60.0);
                    params.put("virtualBass", bass);
                } else if (scheme.equals("25")) {
                    params.put("eq", eq(EqRoutes.freqTable(10), SHAPES[i], 0.75, 2, false));
                    JsonObject bass = new JsonObject();
                    bass.addProperty("enable", i == 0 ? 0 : 1);
                    bass.addProperty("freq", 100.0);
                    bass.addProperty("density", 35.0);
                    params.put("virtualBass", bass);
                    JsonObject game = new JsonObject();
                    game.addProperty("enable", i == 2 ? 1 : 0);
                    game.addProperty("value", 1);
                    params.put("game", game);
                    JsonObject spatial = new JsonObject();
                    spatial.addProperty("enable", i == 1 ? 1 : 0);
                    spatial.addProperty("value", 50.0);
                    params.put("surroundRever", spatial);
                } else {
                    params.put("eq", eq(EqRoutes.freqTable(10), SHAPES[i], 0.75, 2, false));
                }
                Effect e = newEffect("preset", p, 0, NAMES[i][0], NAMES[i][1], params);
                e.tag = i + 1;
            }
        }
    }

    private static JsonObject eq(double[] freqs, double[] shape, double q, int filterType, boolean kt1213) {
        JsonObject o = new JsonObject();
        if (kt1213) {
            o.addProperty("eqSegments", freqs.length);
            o.addProperty("enable", 1);
        }
        o.addProperty("offset", 0.0);
        JsonArray f = new JsonArray();
        JsonArray g = new JsonArray();
        JsonArray qs = new JsonArray();
        JsonArray t = new JsonArray();
        for (double freq : freqs) {
            f.add(freq);
            g.add(EqRoutes.gainOf(shape, freq));
            qs.add(q);
            t.add(filterType);
        }
        o.add("filterTypes", t);
        o.add("freqs", f);
        o.add("gains", g);
        o.add("qs", qs);
        return o;
    }

    // ===== Public methods for tests =====

    /** The preset effects of a product, by tag. */
    public List<Effect> presets(int pid, int vid) {
        return of("preset", null, pid, vid);
    }

    /** A user's custom effects (all products). */
    public List<Effect> customEffects(CloudServer.User user) {
        return of("custom", user, -1, -1);
    }

    /** A user's shared effects (all products). */
    public List<Effect> shares(CloudServer.User user) {
        return of("share", user, -1, -1);
    }

    public Effect effect(int id) {
        synchronized (server) {
            ensureSeeded();
            for (Effect e : effects) {
                if (e.id == id) {
                    return e;
                }
            }
            return null;
        }
    }

    /** The shared effects a user liked / collected. */
    public List<Effect> liked(CloudServer.User user) {
        synchronized (server) {
            ensureSeeded();
            return likedEffects(user.id);
        }
    }

    public List<Effect> collected(CloudServer.User user) {
        synchronized (server) {
            ensureSeeded();
            List<Effect> out = new ArrayList<>();
            for (Effect e : effects) {
                if (e.collectedBy.containsKey(user.id)) {
                    out.add(e);
                }
            }
            return out;
        }
    }

    /** Comments and replies on a shared effect, oldest first. */
    public List<CommentBoard.Comment> comments(int effectId) {
        synchronized (server) {
            ensureSeeded();
            return comments.all(effectId);
        }
    }

    /** Reports of every shared effect. */
    public List<EqRoutes.Report> reports() {
        synchronized (server) {
            ensureSeeded();
            List<EqRoutes.Report> out = new ArrayList<>();
            for (Effect e : effects) {
                out.addAll(e.reports);
            }
            return out;
        }
    }

    /** The user likes / collects a shared effect, as the like and collect buttons do. */
    public void like(CloudServer.User user, int effectId) {
        synchronized (server) {
            ensureSeeded();
            find(effectId, "share").likedBy.putIfAbsent(user.id, EqRoutes.now());
        }
    }

    public void collect(CloudServer.User user, int effectId) {
        synchronized (server) {
            ensureSeeded();
            find(effectId, "share").collectedBy.putIfAbsent(user.id, EqRoutes.now());
        }
    }

    /** Shares an effect as the user would, with the parameters of the product's first preset. */
    public Effect addShare(CloudServer.User user, int pid, int vid, String title, String description) {
        synchronized (server) {
            ensureSeeded();
            CloudServer.Product p = server.product(pid, vid);
            Map<String, JsonObject> params = new LinkedHashMap<>();
            for (Effect e : effects) {
                if (e.kind.equals("preset") && e.pid == pid && e.vid == vid && e.tag == 1) {
                    for (Map.Entry<String, JsonObject> m : e.params.entrySet()) {
                        params.put(m.getKey(), m.getValue().deepCopy());
                    }
                }
            }
            Effect e = newEffect("share", p, user.id, title, title, params);
            e.title = title;
            e.description = description;
            e.img = "";
            return e;
        }
    }

    private List<Effect> of(String kind, CloudServer.User user, int pid, int vid) {
        synchronized (server) {
            ensureSeeded();
            List<Effect> out = new ArrayList<>();
            for (Effect e : kind.equals("share") ? newestFirst() : byTag()) {
                if (e.kind.equals(kind) && (user == null || e.userId == user.id) && (pid < 0 || (e.pid == pid && e.vid == vid))) {
                    out.add(e);
                }
            }
            return out;
        }
    }
}
