/*
 * Flat record that puts order fields alongside a single payment's date and method, identified by
 * orders_payment_id. Apart from the customer id accessors, its only methods are four getters, each
 * formatting an int date field as yyyy-MM-dd through DateUtils.formatTimestamp. All other fields
 * are read and written directly.
 */
package com.lansafen.derick.domain;

import com.lansafen.derick.util.DateUtils;

public class OrderPayInfo {
    public int orders_payment_id;
    public int id;
    public int customer_id;
    public String sname;
    public String cname;
    public int user_id;
    public int addDate;
    public String payment_method;
    public String sales_type_name;
    public String deliveryNo;
    public String photo;
    public float orderAmount;
    public float payAmount;
    public float dueAmount;
    public int orderDate;
    public int dueDate;
    public int lotterya;
    public String remark;
    public String contact;
    public String phone;
    public String address;
    public String gps_latitude;
    public String gps_longitude;
    public int payDate;
    public String payMethod;


    public int getCustomerId() {
        return customer_id;
    }
    /**
     * Unlike OrderInfo.getOrderDateString, this method is named getOrderDate yet returns the
     * formatted text rather than the int.
     */
    public String getOrderDate() {
        return DateUtils.formatTimestamp(String.valueOf(orderDate),"yyyy-MM-dd");
    }
    public String getDueDate() {
        return DateUtils.formatTimestamp(String.valueOf(dueDate),"yyyy-MM-dd");
    }
    public String getAddDate() {
        return DateUtils.formatTimestamp(String.valueOf(addDate),"yyyy-MM-dd");
    }
    public String getPayDate() { return DateUtils.formatTimestamp(String.valueOf(payDate),"yyyy-MM-dd"); }

    public void setCustomerId(int customer_id) {
        this.customer_id = customer_id;
    }
}
