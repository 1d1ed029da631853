/*
 * Builds a ProductInfo filled with fixed default values for a CX31993 device, returning a new
 * object on each call.
 */
package com.cynevan.musicbox.manager.device.cx31993;

import com.cynevan.musicbox.data.api.bean.ProductInfo;

public final class CX31993ProductInfoHelper {

    /**
     * Private so the class is used only through its static factory.
     */
    private CX31993ProductInfoHelper() {
    }

    public static ProductInfo createDefaultProductInfo() {
        ProductInfo info = new ProductInfo(
                0,
                0x9A01,
                0x3302,
                "",
                "CX31993",
                "CX31993",
                "CX31993",
                "CX31993",
                "ExampleVendor",
                "ExampleVendor",
                "ExampleVendor",
                "ExampleVendor",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                0L,
                "",
                String.valueOf(27),
                0,
                0
        );
        // Sets an empty image URL array explicitly so the result carries a zero-length array.
        info.setImageUrls(new String[0]);
        return info;
    }
}
