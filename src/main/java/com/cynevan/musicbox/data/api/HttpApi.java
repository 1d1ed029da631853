/*
 * Holds the HTTP base address and the product-list path as string constants.
 */
package com.cynevan.musicbox.data.api;

public class HttpApi {

    public static final String BASE_URL = "";
    /**
     * 获取产品列表URL
     */
    public static final String GET_PRODUCT_LIST = "";
}
