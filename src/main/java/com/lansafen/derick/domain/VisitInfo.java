/*
 * Visit record pairing a customer's stored coordinates with the coordinates recorded at the visit,
 * each kept as a String. It also holds the distance and result as text. Its two getters format the
 * int addDate at day precision and visitDate down to seconds through DateUtils.formatTimestamp.
 */
package com.lansafen.derick.domain;

import com.lansafen.derick.util.DateUtils;

public class VisitInfo {
    public int id;
    public int customer_id;
    public String name;
    public int user_id;
    public String salesperson;
    public String distance;
    public String result;
    public String photo;
    public String visit_photo;
    /**
     * The gps_ and baidu_ fields hold the customer's coordinates, while the visit_ fields hold
     * those recorded at the visit. All are Strings, and distance is stored as given rather than
     * computed from them.
     */
    public String gps_latitude;
    public String gps_longitude;
    public String baidu_latitude;
    public String baidu_longitude;
    public String visit_gps_latitude;
    public String visit_gps_longitude;
    public String visit_baidu_latitude;
    public String visit_baidu_longitude;
    public int status;
    public int addDate;
    public int visitDate;
    public String contact;
    public String address;
    public String remark;
    public int orderNum;

    public String getAddDate() {
        return DateUtils.formatTimestamp(String.valueOf(addDate),"yyyy-MM-dd");
    }
    /**
     * Includes time of day, unlike getAddDate, so two visits on the same day stay distinguishable.
     */
    public String getVisitDate() { return DateUtils.formatTimestamp(String.valueOf(visitDate),"yyyy-MM-dd HH:mm:ss"); }
}
