/*
 * Holds app-wide lookup tables as static arrays in id/name pairs, where index i of an ids array
 * belongs with index i of its names array, so a chosen list position maps straight back to the id
 * to send. The parsed pairs stay null until something assigns them; the fixed pairs are filled
 * when the class loads.
 */
package com.lansafen.derick.global;

/**
 * Lookup lists shared by all pages. The parsed lists are filled by MainActivity.parseInitData
 * from /global/initdata; the fixed tables are not sent by the server.
 */
public class GlobalConfig {
    public static String[] productSalesTypeNames;
    public static String[] productSalesTypeIds;
    public static String[] productSalesTypeFilterNames;
    public static String[] productSalesTypeFilterIds;
    public static String[] customerPayTypeNames;
    public static String[] customerPayTypeIds;
    public static String[] orderPayTypeNames;
    public static String[] orderPayTypeIds;
    public static String[] salespersonNames;
    public static String[] salespersonIds;
    public static String[] salespersonFilterNames;
    public static String[] salespersonFilterIds;
    public static String[] lotteryEvidenceNames;
    public static String[] lotteryEvidenceIds;
    public static String[] lotteryPayNames;
    public static String[] lotteryPayIds;
    public static String[] productNames;
    public static String[] productIds;

    // 客户状态
    public static String[] statusIds = {"0", "1", "2"};
    /**
     * Read in step with statusIds: id "1" is the second entry, so it pairs with the second name.
     */
    public static String[] statusNames = {"冻结", "活跃", "异常"};
    // 客户类型
    public static String[] customerTypeIds = {"1", "2", "3", "4", "5", "6"};
    /**
     * Six ids and six names; adding a type means adding to both arrays at the same index.
     */
    public static String[] customerTypeNames = {"流通", "餐饮", "商超", "团购", "婚庆", "其它"};
    // 客户规模
    public static String[] customerSizeIds = {"1", "2", "3", "4"};
    public static String[] customerSizeNames = {"A类", "B类", "C类", "D类"};
    // 是否兑奖
    public static String[] lotteryFlagIds = {"0", "1"};
    public static String[] lotteryFlagNames = {"不兑奖", "兑奖"};

    /**
     * Untyped holders, so each reader must cast to whatever type was stored.
     */
    public static Object initData;
    public static Object downloadedData;
    /**
     * Starts true; nothing in this class sets it back.
     */
    public static boolean customerDirty = true;
    public static Object[] products;
}
