/*
 * Brand passed between screens as a Serializable extra; Gson fills imgUrl from either "imgUrl" or
 * "pic".
 */
package com.obdenia.beautybatch.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BrandItem implements Serializable {

    public String brandId;
    public String name;
    public String tagId;

    @SerializedName(value = "imgUrl", alternate = "pic")
    public String imgUrl;

}
