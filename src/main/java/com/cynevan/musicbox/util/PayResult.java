/*
 * Copies the three known keys out of the raw result map into fields.
 */
package com.cynevan.musicbox.util;

import java.util.Map;

/**
 * 支付宝 PayTask.payV2 的同步返回结果：resultStatus（如 "9000" 成功、"6001" 取消）、result、memo。
 */
public class PayResult {
    private String resultStatus;
    private String result;
    private String memo;

    /**
     * rawResult 为 null 时三个字段都为 null。
     */
    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        // Keys other than these three are ignored, and a missing key leaves its field null.
        for (Map.Entry<String, String> entry : rawResult.entrySet()) {
            String key = entry.getKey();
            if ("resultStatus".equals(key)) {
                resultStatus = entry.getValue();
            } else if ("result".equals(key)) {
                result = entry.getValue();
            } else if ("memo".equals(key)) {
                memo = entry.getValue();
            }
        }
    }

    /**
     * The status is a string, so compare it with values such as "9000", not with numbers.
     */
    public String getResultStatus() {
        return resultStatus;
    }

    public String getMemo() {
        return memo;
    }

    @Override
    public String toString() {
        // The text includes all three fields, even result, which has no getter.
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
