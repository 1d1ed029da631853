/*
 * Holds one product record: vendor and product IDs, plain and En-suffixed text fields, addressing
 * fields, and timestamps. imagesToList expands the JSON image list into full URLs, and toString
 * prints the IDs in hex.
 */
package com.cynevan.musicbox.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Product {
    public int id;

    public int productId;
    public int vendorId;
    public String title;

    public String titleEn;
    public String productBrand;
    public String productModel;
    public String productBrandEn;
    public String productModelEn;

    public String images;
    public String baseUrl;
    public String url;
    public String cdnUrl;
    public String description;
    public String descriptionEn;
    public String manufactureName;
    public String manufactureNameEn;
    public String schemeNo;

    public String serialNum;

    public long syncTime;

    public String createTime;

    public String updateTime;

    public String deleteTime;

    /**
     * Parses images as a JSON array of strings and prefixes each entry with baseUrl, so images
     * ["a.png","b.png"] with baseUrl "img/" gives {"img/a.png","img/b.png"}. A null or empty
     * images field returns an empty array. If parsing fails partway, the stack trace is printed
     * and any entries already added are still returned.
     */
    public String[] imagesToList() {
        List<String> result = new ArrayList<>();
        if (images == null || images.isEmpty()) {
            return result.toArray(new String[0]);
        }
        try {
            JSONArray jsonArray = new JSONArray(images);
            for (int i = 0; i < jsonArray.length(); i++) {
                String subUrl = jsonArray.getString(i);
                result.add(this.baseUrl + subUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result.toArray(new String[0]);
    }

    @Override
    public String toString() {
        // Prints the IDs in hex, so productId 4660 shows as 0x1234.
        return String.format("pid: 0x%x, vid: 0x%x, title: %s, synctime: %d", productId, vendorId, title, syncTime);
    }
}
