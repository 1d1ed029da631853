/*
 * Holds the WebSocket event names, the 120-second QR lifetime and two immutable value types.
 * QRCodeInfo stamps the time it was created, so isExpired can be checked locally.
 * QRCodeLoginInfo.from turns the server's userInfo object into a token and profile fields, and
 * rejects payloads without a token.
 */
package com.cynevan.musicbox.manager.socket;

import org.json.JSONObject;

/**
 * 扫码授权相关的数据模型和常量
 */
public final class QRCodeAuthModels {

    // ===== WebSocket 事件名 =====

    public static final String EVENT_GET_QRCODE = "LOGIN_GET_QRCODE";
    /**
     * EVENT_GET_QRCODE is the event sent to the server; the six constants below are the events
     * QRCodeAuthManager subscribes to.
     */
    public static final String EVENT_QRCODE_DATA = "LOGIN_QRCODE_DATA";
    public static final String EVENT_SCAN_START = "LOGIN_SCAN_START";
    public static final String EVENT_SCAN_SUCCESS = "LOGIN_SCAN_SUCCESS";
    public static final String EVENT_SCAN_CANCEL = "LOGIN_SCAN_CANCEL";
    public static final String EVENT_QRCODE_EXPIRE = "LOGIN_QRCODE_EXPIRE";
    public static final String EVENT_SCAN_FAIL = "LOGIN_SCAN_FAIL";

    // ===== 二维码过期时间（秒）=====

    public static final int QRCODE_EXPIRE_SECONDS = 120;

    // ===== 二维码信息 =====

    /**
     * 二维码信息模型。
     * 包含 sceneId 和接收时间，用于判断是否过期。
     */
    public static final class QRCodeInfo {

        public final String sceneId;
        /**
         * This is wall-clock time, so changing the device clock shifts the isExpired result.
         */
        public final long receivedAtMs;

        public QRCodeInfo(String sceneId) {
            this.sceneId = sceneId;
            this.receivedAtMs = System.currentTimeMillis();
        }

        /**
         * 是否已过期（基于本地计时）
         */
        public boolean isExpired() {
            // Example: received at 1000000 ms; at 1120000 the elapsed time is 120000, which is not
            // greater than the limit, so the code is still valid; one millisecond later it is
            // expired.
            return System.currentTimeMillis() - receivedAtMs
                    > QRCODE_EXPIRE_SECONDS * 1000L;
        }
    }

    // ===== 扫码登录成功信息 =====

    /**
     * 扫码登录成功返回的用户信息。
     */
    public static final class QRCodeLoginInfo {

        public final String token;
        public final String userId;
        public final String nickname;
        public final String avatar;
        /**
         * The whole parsed object is kept, so fields that are not extracted here remain reachable.
         */
        public final JSONObject rawUserInfo;

        private QRCodeLoginInfo(String token, String userId, String nickname,
                               String avatar, JSONObject rawUserInfo) {
            this.token = token;
            this.userId = userId;
            this.nickname = nickname;
            this.avatar = avatar;
            this.rawUserInfo = rawUserInfo;
        }

        /**
         * 从 JSONObject 解析登录信息。
         *
         * @return 解析结果，token 缺失时返回 null
         */
        public static QRCodeLoginInfo from(JSONObject userInfo) {
            if (userInfo == null) {
                return null;
            }

            String token = optNonEmpty(userInfo, "LoginAccessToken");
            if (token == null || token.isEmpty()) {
                return null;
            }

            String userId = optNonEmpty(userInfo, "UserId");
            String nickname = optNonEmpty(userInfo, "Nickname");
            // Nickname falls back to Username. userId, nickname and avatar may all end up null.
            if (nickname == null) {
                nickname = optNonEmpty(userInfo, "Username");
            }
            String avatar = optNonEmpty(userInfo, "AvatarUrl");

            return new QRCodeLoginInfo(token, userId, nickname, avatar, userInfo);
        }

        private static String optNonEmpty(JSONObject json, String key) {
            // isNull is checked first because optString would turn a JSON null into the text
            // "null".
            String value = json.isNull(key) ? null : json.optString(key, null);
            // An empty string or a JSON null is treated the same as a missing key.
            return (value != null && !value.isEmpty()) ? value : null;
        }
    }

    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private QRCodeAuthModels() {
    }
}
