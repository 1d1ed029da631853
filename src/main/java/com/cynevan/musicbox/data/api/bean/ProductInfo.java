/*
 * Holds one product record with Chinese and English versions of its text fields, plus an imageUrls
 * array derived from the images string. imagesToList turns images into full addresses using
 * baseUrl. The constructor calls it after assigning both, and setImages calls it again. The array
 * follows changes to images but not later changes to baseUrl, and setImageUrls overwrites it
 * directly until the next setImages.
 */
package com.cynevan.musicbox.data.api.bean;

import java.util.ArrayList;

/**
 * 产品信息类
 * 用于存储产品的基本信息，包括产品标识、厂商、描述等详细信息
 */
public class ProductInfo {
    // 记录标识符
    private int id;
    // 产品标识符
    private int productId;
    // 厂商标识符
    private int vendorId;
    // 产品的序列号
    private String serialNum;
    // 产品的型号
    private String productModel;
    // 产品的英文型号
    private String productModelEn;
    // 产品的标题
    private String productTitle;
    // 产品的英文标题
    private String productTitleEn;
    // 产品的品牌
    private String productBrand;
    // 产品的英文品牌
    private String productBrandEn;
    // 产品的制造商名称
    private String manufactureName;
    // 产品的制造商英文名称
    private String manufactureNameEn;
    // 产品的URL地址
    private String url;
    // 产品的基础URL地址，用作相对图片路径的前缀
    private String baseUrl;
    // 产品的CDN地址
    private String cdnUrl;
    // 产品的图片
    private String images;
    // 产品的描述
    private String description;
    // 产品的英文描述
    private String descriptionEn;
    // 产品的创建时间
    private String createTime;
    // 产品的更新时间
    private String updateTime;
    // 产品的同步时间
    private long syncTime;
    // 产品的删除时间
    private String deleteTime;
    // 产品的方案号
    private String schemeNo;

    // 由 images 解析出的图片地址数组
    private String[] imageUrls;
    // 通道数量
    private int channelNum;

    // 产品状态
    private int status;

    /**
     * Takes every field by position. ProductInfoRes passes values in exactly this order, so
     * reordering parameters would silently swap neighbouring values of the same type, such as the
     * many Strings.
     */
    public ProductInfo(
            int id,
            int productId,
            int vendorId,
            String serialNum,
            String productModel,
            String productModelEn,
            String productTitle,
            String productTitleEn,
            String productBrand,
            String productBrandEn,
            String manufactureName,
            String manufactureNameEn,
            String url,
            String baseUrl,
            String cdnUrl,
            String images,
            String description,
            String descriptionEn,
            String createTime,
            String updateTime,
            long syncTime,
            String deleteTime,
            String schemeNo,
            int channelNum,
            int status

    ) {
        this.id = id;
        this.productId = productId;
        this.vendorId = vendorId;
        this.serialNum = serialNum;
        this.productModel = productModel;
        this.productModelEn = productModelEn;
        this.productTitle = productTitle;
        this.productTitleEn = productTitleEn;
        this.productBrand = productBrand;
        this.productBrandEn = productBrandEn;
        this.manufactureName = manufactureName;
        this.manufactureNameEn = manufactureNameEn;

        this.url = url;
        this.baseUrl = baseUrl;
        this.cdnUrl = cdnUrl;
        this.images = images;
        this.description = description;
        this.descriptionEn = descriptionEn;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.syncTime = syncTime;
        this.deleteTime = deleteTime;
        this.schemeNo = schemeNo;
        // Must stay after the baseUrl and images assignments because imagesToList reads both
        // fields. Called earlier, it would see null images and return an empty array.
        this.imageUrls = imagesToList();
        this.channelNum = channelNum;
        this.status = status;
    }

    /**
     * 解析images字符串，将其转换为字符串数组
     * 支持如下格式的数据：
     * 1. 单个完整URL
     * 2. "[\"/a.jpg\",\"/b.jpg\"]" - 数组格式
     * 3. "/a.jpg,/b.jpg" - 逗号分隔
     * 4. 相对路径会加上 baseUrl 前缀
     */
    public String[] imagesToList() {
        // Always returns a new array, never null, holding entries in their original order.
        ArrayList<String> imageList = new ArrayList<String>();

        // Null or empty images gives an empty array.
        if (images == null || images.isEmpty()) {
            return imageList.toArray(new String[0]);
        }

        // 1. 清理原始字符串，去除所有引号字符
        String cleanImages = images.replace("\"", "");

        // 2. 处理数组格式：如果字符串以 [ 开始且以 ] 结束，去除首尾括号
        if (cleanImages.startsWith("[") && cleanImages.endsWith("]")) {
            // Only a matching pair of outer brackets is removed: ["/a.jpg","/b.jpg"] becomes
            // [/a.jpg,/b.jpg] after quote removal, then /a.jpg,/b.jpg. A lone leading bracket
            // stays part of the first entry.
            cleanImages = cleanImages.substring(1, cleanImages.length() - 1);
        }

        // 3. 判断分隔方式：包含逗号按逗号分割，否则当作单个URL处理
        if (cleanImages.contains(",")) {
            // 逗号分隔的多个URL
            String[] imageArray = cleanImages.split(",");
            // Pieces are trimmed and empty ones skipped, so "/a.jpg, ,/b.jpg" with baseUrl "B"
            // gives "B/a.jpg" and "B/b.jpg".
            for (String imageUrl : imageArray) {
                String trimmedUrl = imageUrl.trim();
                if (!trimmedUrl.isEmpty()) {
                    // 如果URL不是完整的外部链接（http/https开头或以baseUrl开头），则添加baseUrl前缀
                    if (baseUrl != null && !baseUrl.isEmpty()) {
                        // The prefix tests are case-sensitive and apply only when baseUrl is
                        // non-empty; with a null or empty baseUrl, relative paths are kept as they
                        // are.
                        if (!trimmedUrl.startsWith("http://") &&
                                !trimmedUrl.startsWith("https://") &&
                                !trimmedUrl.startsWith(baseUrl)) {
                            // Plain concatenation with no separator handling, so the slash must
                            // come from one of the two parts: "B" plus "/a.jpg" gives "B/a.jpg".
                            trimmedUrl = baseUrl + trimmedUrl;
                        }
                    }
                    imageList.add(trimmedUrl);
                }
            }
        } else {
            // 单个URL（可能是完整URL或相对路径）
            String trimmedUrl = cleanImages.trim();
            // Without a comma the whole cleaned string is one entry: "[\"/a.jpg\"]" loses its
            // quotes, then its brackets, and with baseUrl "B" becomes the single element
            // "B/a.jpg".
            if (!trimmedUrl.isEmpty()) {
                // 如果URL不是完整的外部链接（http/https开头或以baseUrl开头），则添加baseUrl前缀
                if (baseUrl != null && !baseUrl.isEmpty()) {
                    if (!trimmedUrl.startsWith("http://") &&
                            !trimmedUrl.startsWith("https://") &&
                            !trimmedUrl.startsWith(baseUrl)) {
                        trimmedUrl = baseUrl + trimmedUrl;
                    }
                }
                imageList.add(trimmedUrl);
            }
        }

        return imageList.toArray(new String[0]);
    }

    public int getId() {
        return id;
    }

    public int getProductId() {
        return productId;
    }

    public int getVendorId() {
        return vendorId;
    }

    public String getSerialNum() {
        return serialNum;
    }

    public String getProductModel() {
        return productModel;
    }

    public String getProductModelEn() {
        return productModelEn;
    }

    public String getProductTitle() {
        return productTitle;
    }

    public String getProductTitleEn() {
        return productTitleEn;
    }

    public String getProductBrand() {
        return productBrand;
    }

    public String getProductBrandEn() {
        return productBrandEn;
    }

    public String getManufactureName() {
        return manufactureName;
    }

    public String getManufactureNameEn() {
        return manufactureNameEn;
    }

    public String getUrl() {
        return url;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getCdnUrl() {
        return cdnUrl;
    }

    public String getImages() {
        return images;
    }

    public String getDescription() {
        return description;
    }

    public String getDescriptionEn() {
        return descriptionEn;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public long getSyncTime() {
        return syncTime;
    }

    public String getDeleteTime() {
        return deleteTime;
    }

    public String getSchemeNo() {
        return schemeNo;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to its elements alter this
     * object's state.
     */
    public String[] getImageUrls() {
        return imageUrls;
    }


    public int getChannelNum() {
        return channelNum;
    }

    public int getStatus() {
        return status;
    }

    // Setters
    public void setId(int id) {
        this.id = id;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public void setSerialNum(String serialNum) {
        this.serialNum = serialNum;
    }

    public void setProductModel(String productModel) {
        this.productModel = productModel;
    }

    public void setProductModelEn(String productModelEn) {
        this.productModelEn = productModelEn;
    }

    public void setProductTitle(String productTitle) {
        this.productTitle = productTitle;
    }

    public void setProductTitleEn(String productTitleEn) {
        this.productTitleEn = productTitleEn;
    }

    public void setProductBrand(String productBrand) {
        this.productBrand = productBrand;
    }

    public void setProductBrandEn(String productBrandEn) {
        this.productBrandEn = productBrandEn;
    }

    public void setManufactureName(String manufactureName) {
        this.manufactureName = manufactureName;
    }

    public void setManufactureNameEn(String manufactureNameEn) {
        this.manufactureNameEn = manufactureNameEn;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Does not rebuild imageUrls; a new prefix takes effect only at the next setImages, so set
     * baseUrl first when changing both.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setCdnUrl(String cdnUrl) {
        this.cdnUrl = cdnUrl;
    }

    /**
     * Rebuilding here keeps imageUrls in step with images, using whatever baseUrl holds at the
     * time of the call.
     */
    public void setImages(String images) {
        this.images = images;
        this.imageUrls = imagesToList(); // 重新解析图片列表
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescriptionEn(String descriptionEn) {
        this.descriptionEn = descriptionEn;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    public void setDeleteTime(String deleteTime) {
        this.deleteTime = deleteTime;
    }

    public void setSchemeNo(String schemeNo) {
        this.schemeNo = schemeNo;
    }

    /**
     * Stores the array as given, without parsing or checking it against images; the next setImages
     * replaces it.
     */
    public void setImageUrls(String[] imageUrls) {
        this.imageUrls = imageUrls;
    }

    public void setChannelNum(int channelNum) {
        this.channelNum = channelNum;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
