/*
 * Gson shape pairing an index string with its list of brands.
 */
package com.obdenia.beautybatch.entity;

import java.util.List;

public class BrandsItemJson {
    public String index;
    public List<BrandItem> items;
}
