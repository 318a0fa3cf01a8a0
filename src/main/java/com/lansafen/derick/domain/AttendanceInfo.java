/*
 * Holds one attendance record as public fields and turns two of them into display text: date_time
 * goes through DateUtils.formatTimestamp as a yyyy-MM-dd HH:mm:ss string, and type is mapped to a
 * fixed Chinese label.
 */
package com.lansafen.derick.domain;

import com.lansafen.derick.util.DateUtils;

public class AttendanceInfo {
    public int id;
    public int user_id;
    public String uname;
    /**
     * Kept as an int and handed to DateUtils.formatTimestamp as its decimal string.
     */
    public int date_time;
    public String remark;
    public double distance;
    public int type;
    public int cid;
    public String photo;
    public String name;
    public double gps_latitude;
    public double gps_longitude;
    public double baidu_longitude;
    public double baidu_latitude;

    public String  getAddDateString() {

        return DateUtils.formatTimestamp(String.valueOf(date_time), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Codes 1–12 come in pairs, odd for the start of a shift, a leave or a trip and even for its
     * end; e.g. type 4 gives 中班下班, while 0, a negative value or 13 falls to 未知.
     */
    public String getTypeString() {

        String device = "";

        switch (type) {
            case 1:
                device = "早班上班";
                break;
            case 2:
                device = "早班下班";
                break;
            case 3:
                device = "中班上班";
                break;
            case 4:
                device = "中班下班";
                break;
            case 5:
                device = "晚班上班";
                break;
            case 6:
                device = "晚班下班";
                break;
            case 7:
                device = "请病假";
                break;
            case 8:
                device = "销病假";
                break;
            case 9:
                device = "请事假";
                break;
            case 10:
                device = "销事假";
                break;
            case 11:
                device = "出差出发";
                break;
            case 12:
                device = "出差返回";
                break;
            default:
                device = "未知";
                break;
        }

        return device;
    }
}
