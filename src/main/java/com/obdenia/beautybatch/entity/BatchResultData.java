/*
 * One batch lookup result, Serializable so lists of it can travel as Intent extras.
 */
package com.obdenia.beautybatch.entity;

import java.io.Serializable;

public class BatchResultData implements Serializable {
    public int brandId;
    public String brandName;
    public String lotNo;
    public String lotDate;
    public String periodType;
}
