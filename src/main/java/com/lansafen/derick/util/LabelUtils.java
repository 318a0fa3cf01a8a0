/*
 * Turns integer codes into the Chinese display labels used for status, partner type, grade and
 * prize flag, and supplies a blank check that also treats the text "null" as empty. Every method
 * is static and stateless, so calls can be made in any order.
 */
package com.lansafen.derick.util;

public class LabelUtils {

    /**
     * Only getStatusName falls back to a label for unknown codes; for example 3 or -1 yields "未知",
     * while the other lookups return an empty string when nothing matches.
     */
    public static String getStatusName(int statusNo) {
        String statusName = "";
        switch (statusNo) {
            case 1:
                statusName = "活跃";
                break;

            case 2:
                statusName = "异常";
                break;

            case 0:
                statusName = "冻结";
                break;

            default:
                statusName = "未知";
                break;
        }

        return statusName;
    }

    //自定义判断空值与"null"的判空方法
    public static boolean isBlank(String str) {
        // Trimming happens before both comparisons, so "  " and " NULL " both count as blank; a
        // null reference short-circuits before trim is reached.
        return ((str == null) || "".equalsIgnoreCase(str.trim()) || "null".equalsIgnoreCase(str.trim()));
    }

    //获得合作方类别名
    public static String getTypeName(int typeNo) {
        String typeName = "";
        switch (typeNo) {
            case 1:
                typeName = "流通";
                break;

            case 2:
                typeName = "餐饮";
                break;

            case 3:
                typeName = "商超";
                break;

            case 4:
                typeName = "团购";
                break;

            case 5:
                typeName = "婚庆";
                break;

            case 6:
                typeName = "其它";
                break;
        }

        return typeName;
    }

    //获得合作方级别名
    public static String getGradeName(int gradeNo) {
        String gradeName = "";
        switch (gradeNo) {
            case 1:
                gradeName = "A类";
                break;

            case 2:
                gradeName = "B类";
                break;

            case 3:
                gradeName = "C类";
                break;

            case 4:
                gradeName = "D类";
                break;
        }

        return gradeName;
    }

    public static String getPrizeName(int prizeType) {
        String prizeName = "";
        switch (prizeType) {
            case 1:
                prizeName = "兑奖";
                break;

            case 0:
                prizeName = "不兑奖";
                break;
        }

        return prizeName;
    }

}
