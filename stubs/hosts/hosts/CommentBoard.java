// Stand-in for the cloud service's comment threads on shared EQs, ADC EQs and effects (used by
// EqRoutes and EffectRoutes): a top comment opens a thread (its batchId); replies join the thread
// of the comment or reply they answer. Keeps likes and reports per comment; answers in the JSON
// shape of CommentListRes.CommentData / ReplyData and of the effect CommentItem.
package hosts;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CommentBoard {

    /** One comment or reply. */
    public static final class Comment {
        public int id;
        public int targetId;
        public String batchId;
        /** 0 for a top comment; else the comment or reply answered. */
        public int parentId;
        public int userId;
        public String content;
        public long created;
        /** Who liked it, in order. */
        public final Map<Integer, Long> likedBy = new LinkedHashMap<>();
        /** Reports: "type: content" or "". */
        public final List<String> reports = new ArrayList<>();
    }

    private final CloudServer server;
    private final List<Comment> comments = new ArrayList<>();
    private int nextId;
    private int nextBatch = 1;

    CommentBoard(CloudServer server, int firstId) {
        this.server = server;
        this.nextId = firstId;
    }

    /** Adds a comment; parentId 0 opens a thread. Returns null when the parent is unknown. */
    Comment add(int targetId, int parentId, int userId, String content) {
        Comment c = new Comment();
        if (parentId > 0) {
            Comment parent = find(parentId);
            if (parent == null || parent.targetId != targetId) {
                return null;
            }
            c.batchId = parent.batchId;
        } else {
            c.batchId = String.format(Locale.US, "B%06d", nextBatch++);
        }
        c.id = nextId++;
        c.targetId = targetId;
        c.parentId = Math.max(0, parentId);
        c.userId = userId;
        c.content = content;
        c.created = EqRoutes.now();
        comments.add(c);
        return c;
    }

    Comment find(int id) {
        for (Comment c : comments) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    /** Removes a comment; a top comment takes its thread with it. Returns how many went. */
    int remove(Comment c) {
        int before = comments.size();
        if (c.parentId == 0) {
            comments.removeIf(x -> x.targetId == c.targetId && x.batchId.equals(c.batchId));
        } else {
            comments.remove(c);
        }
        return before - comments.size();
    }

    /** Drops every comment on a target (its share was deleted). */
    void removeTarget(int targetId) {
        comments.removeIf(c -> c.targetId == targetId);
    }

    int count(int targetId) {
        int n = 0;
        for (Comment c : comments) {
            if (c.targetId == targetId) {
                n++;
            }
        }
        return n;
    }

    /** Top comments of a target, newest first. */
    List<Comment> threads(int targetId) {
        List<Comment> out = new ArrayList<>();
        for (int i = comments.size() - 1; i >= 0; i--) {
            Comment c = comments.get(i);
            if (c.targetId == targetId && c.parentId == 0) {
                out.add(c);
            }
        }
        return out;
    }

    /** Replies of a thread, oldest first. */
    List<Comment> replies(Comment top) {
        List<Comment> out = new ArrayList<>();
        for (Comment c : comments) {
            if (c.targetId == top.targetId && c.parentId != 0 && c.batchId.equals(top.batchId)) {
                out.add(c);
            }
        }
        return out;
    }

    /** Every comment and reply of a target, oldest first (copies of the list, same objects). */
    List<Comment> all(int targetId) {
        List<Comment> out = new ArrayList<>();
        for (Comment c : comments) {
            if (c.targetId == targetId) {
                out.add(c);
            }
        }
        return out;
    }

    /** A top comment with its replies under "list". */
    JsonObject threadJson(Comment top, CloudServer.User viewer, String pid, String vid) {
        JsonObject o = json(top, viewer, pid, vid);
        JsonArray list = new JsonArray();
        for (Comment r : replies(top)) {
            list.add(json(r, viewer, pid, vid));
        }
        o.add("list", list);
        return o;
    }

    JsonObject json(Comment c, CloudServer.User viewer, String pid, String vid) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        CloudServer.User author = server.userById(c.userId);
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("userId", c.userId);
        o.addProperty("userName", displayName(author, c.userId));
        if (author != null && author.avatarUrl != null) {
            o.addProperty("userAvatar", author.avatarUrl);
        }
        o.addProperty("createTime", f.format(new Date(c.created)));
        o.addProperty("updateTime", f.format(new Date(c.created)));
        o.addProperty("eqId", c.targetId);
        o.addProperty("batchId", c.batchId);
        o.addProperty("content", c.content);
        o.addProperty("parentId", c.parentId);
        if (c.parentId != 0) {
            Comment parent = find(c.parentId);
            if (parent != null) {
                o.addProperty("parentUserId", parent.userId);
                o.addProperty("parentUserName", displayName(server.userById(parent.userId), parent.userId));
            }
        }
        o.addProperty("likes", c.likedBy.size());
        o.addProperty("isLike", viewer != null && c.likedBy.containsKey(viewer.id));
        if (pid != null) {
            o.addProperty("pid", pid);
            o.addProperty("vid", vid);
        }
        o.addProperty("status", "0");
        return o;
    }

    static String displayName(CloudServer.User u, int id) {
        if (u == null) {
            return "user" + id;
        }
        if (u.nickname != null && !u.nickname.isEmpty()) {
            return u.nickname;
        }
        return u.email != null ? u.email : u.phone != null ? u.phone : "user" + u.id;
    }
}
