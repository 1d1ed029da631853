/*
 * Defines a general event that carries an int code in what, an optional int result and up to two
 * untyped payloads, plus small typed event classes for single values. A receiver can tell
 * DeviceEvent instances apart only by comparing what with these constants. data1 and data2 are
 * Object, so payloads need casts. The codes fall into numeric groups: device link in the teens, a
 * lone 8, 100, account codes in the 200s, DAC/ADC read and write in the 300s, device and share-EQ
 * updates in the 400s, and share-EQ interaction in the 500s.
 */
package com.cynevan.musicbox.event;

import com.cynevan.musicbox.data.api.bean.ProductInfo;

public class DeviceEvent {
    /**
     * The event code to compare against the EVENT_ constants. The nested event classes do not use
     * it.
     */
    public int what;
    /**
     * Stays 0 unless a constructor taking result is used, so a real 0 cannot be told apart from an
     * unset result.
     */
    public int result;
    public Object data1;
    public Object data2;

    /**
     * Codes 10 through 16 form the device connection group. Every constant in this class currently
     * has a distinct value.
     */
    public static final int EVENT_DEVICE_NO_PERMISSION = 10;
    public static final int EVENT_DEVICE_DETACHED = 11;
    public static final int EVENT_DEVICE_CONNECTED = 12;
    public static final int EVENT_DEVICE_CONNECT_FAILED = 13;
    public static final int EVENT_DEVICE_WRITE_RESULT = 14;
    public static final int EVENT_DEVICE_READ_RESULT = 15;
    public static final int EVENT_DEVICE_PERMISSION_GRANTED = 16;

    /**
     * 8 lies outside every other group. A new constant must avoid all existing values, since two
     * equal codes would look the same to a receiver.
     */
    public static final int EVENT_EQ_SELECTED_DEFAULT = 8;


    public static final int EVENT_MSG_UPDATE_EQNAME = 100;
    //登录成功
    public static final int EVENT_MSG_LOGIN_SUCCESS = 200;
    //登录失败
    public static final int EVENT_MSG_LOGIN_ERROR = 201;
    //修改了用户信息
    public static final int EVENT_USER_CHANGED = 202;

    //用户信息已保存
    public static final int EVENT_USER_INFORMATION_SAVE = 203;

   // 读取DAC数据
   public static final int EVENT_DEVICE_READ_DAC_DATA = 300;
   /**
    * Each write code is its read code plus one: DAC 300 and 301, ADC 302 and 303.
    */
   public static final int EVENT_DEVICE_WRITE_DAC_DATA = 301;
    // 读取ADC数据
   public static final int EVENT_DEVICE_READ_ADC_DATA = 302;
   public static final int EVENT_DEVICE_WRITE_ADC_DATA = 303;

   // EQ - 恢复默认
   public static final int EVENT_DEVICE_RESET_DEFAULT = 400;
   // 数据库更新完成
   public static final int EVENT_DATABASE_UPDATED = 401;
   // 设备版本更新完成
   public static final int EVENT_DEVICE_VERSION_UPDATED = 404;
   // 设备ENC MIC状态
   public static final int EVENT_DEVICE_ENC_STATUS = 403;
   //分享EQ已更新
   public static final int EVENT_SHARE_EQ_UPDATED = 402;
   //开始获取云端产品信息
   public static final int EVENT_DEVICE_FETCHING_PRODUCT_INFO = 405;
   //DAH8972 EQ 模式变更
   public static final int EVENT_DAH8972_EQ_MODE_CHANGED = 406;

   // 分享EQ交互状态同步事件
    public static final int EVENT_SHARE_EQ_OPERATION_ISLIKE = 500;
    /**
     * The like and collect codes are 500 and 501. The 400-series codes above are declared out of
     * numeric order, with 404 before 403 and 402, so check the values, not their position, before
     * adding one.
     */
    public static final int EVENT_SHARE_EQ_OPERATION_ISCOLLECT = 501;


    /**
     * Each constructor fills only the fields it takes, and the rest stay 0 or null. For example,
     * new DeviceEvent(EVENT_DEVICE_CONNECTED) gives what 12, result 0, and null data1 and data2.
     */
    public DeviceEvent(int what) {
        this.what = what;
    }
    public DeviceEvent(int what, Object data1) {
        this.what = what;
        this.data1 = data1;
    }
    public DeviceEvent(int what, Object data1, Object data2) {
        this.what = what;
        this.data1 = data1;
        this.data2 = data2;
    }

    /**
     * Java overload resolution decides where a number lands. new DeviceEvent(12, 5, x) picks this
     * int-result form, but new DeviceEvent(12, Integer.valueOf(5), x) picks the two-payload form
     * and puts 5 in data1.
     */
    public DeviceEvent(int what, int result, Object data1) {

        this.what = what;
        this.result = result;
        this.data1 = data1;
    }

    public DeviceEvent(int what, int result, Object data1, Object data2) {
        this.what = what;
        this.result = result;
        this.data1 = data1;
        this.data2 = data2;
    }

    /**
     * Leaves what at 0, which matches no constant, so the caller must set it afterwards.
     */
    public DeviceEvent() {
    }

    /**
     * The name is final and has no setter, so each instance carries one fixed value.
     */
    public static class AdcEqNameChangedEvent {
        private final String eqName;

        public AdcEqNameChangedEvent(String eqName) {
            this.eqName = eqName;
        }

        public String getEqName() {
            return eqName;
        }
    }

    /**
     * schemeNo is not final, but no method here changes it after construction.
     */
    public static class SchemeNoChangedEvent {
        private String schemeNo;
        public SchemeNoChangedEvent(String schemeNo) {
            this.schemeNo = schemeNo;
        }

        public String getSchemeNo() {
            return schemeNo;
        }
    }

    /**
     * eqId is a primitive int, so unlike the boxed ids in the request holders it can never be
     * null.
     */
    public static class ReportSuccessEvent {

        private int eqId;
        public ReportSuccessEvent(int eqId) {
            this.eqId = eqId;
        }

        public int getEqId() {
            return eqId;
        }
    }

    /**
     * Keeps the ProductInfo reference passed in. The field is final, but the object it points to
     * is shared, not copied.
     */
    public static class ProductInfoUpdatedEvent {
        private final ProductInfo productInfo;

        public ProductInfoUpdatedEvent(ProductInfo productInfo) {
            this.productInfo = productInfo;
        }

        public ProductInfo getProductInfo() {
            return productInfo;
        }
    }

    /**
     * isLike and isCollect are plain ints, and nothing here limits them to any range of values.
     */
    public static class UpdateEQItemEvent {
        private final int itemId;
        private final int isLike;
        private final int isCollect;

        public UpdateEQItemEvent(int itemId, int isLike, int isCollect) {
            this.itemId = itemId;
            this.isLike = isLike;
            this.isCollect = isCollect;
        }

        public int getIsCollect() {
            return isCollect;
        }

        public int getIsLike() {
            return isLike;
        }

        public int getItemId() {
            return itemId;
        }
    }
}
