/*
 * Plain product record with public fields and no methods. Callers read and write stock, prices,
 * units, ratio and sort order directly.
 */
package com.lansafen.derick.domain;

public class ProductInfo {
    public int id;
    public String name;
    public String photo;
    public String barcode;
    public String carton_barcode;
    public String model;
    public int type;
    public int stock;
    /**
     * Prices are double here, whereas OrderInfo.Product holds price as float.
     */
    public double buy_price;
    public double sale_price;
    public String big_unit;
    public String small_unit;
    public int ratio;
    public String shortpinyin;
    public String longpinyin;
    public String remark;
    public int sort;
    public int status;
    public String description;
}
