/*
 * Holds one purchase record with supplier details, amounts, int dates and two nested lists,
 * product lines and payments. The getters pass each int date through DateUtils.formatTimestamp,
 * with modified formatted down to seconds and the rest at day precision. There are no setters, so
 * all values are assigned through the public fields. The product and pay lists stay null until
 * assigned.
 */
package com.lansafen.derick.domain;

import com.lansafen.derick.util.DateUtils;

import java.util.ArrayList;

public class PurchaseInfo {
    public int id;
    public int user_id;
    public int supplier_id;
    public String sname;
    public String contact;
    public String address;
    public String phone;
    public String cname;
    public String payment_method;
    public String sales_type_name;
    public String photo;
    public String deliveryNo;
    public String deliveryImg;
    /**
     * Amounts are double here, while OrderInfo uses float for the matching amounts.
     */
    public double purchaseAmount;
    public double payAmount;
    public double dueAmount;
    public int orderDate;
    public int addDate;
    public int modified;
    public String remark;
    public int payment_method_id;
    public int sales_type_id;
    public int dueDate;

    public ArrayList<Product> product;
    public ArrayList<Pay> pay;

    /**
     * ""+orderDate gives the same decimal text as String.valueOf(orderDate), so 0 is formatted as
     * "0" like the other getters.
     */
    public String getOrderDate() {
        return DateUtils.formatTimestamp(""+orderDate,"yyyy-MM-dd");
    }
    public String getAddDate() {
        return DateUtils.formatTimestamp(""+addDate,"yyyy-MM-dd");
    }
    public String getModified() {
        return DateUtils.formatTimestamp(String.valueOf(modified),"yyyy-MM-dd HH:mm:ss");
    }
    public String getDueDate() {
        return DateUtils.formatTimestamp(String.valueOf(dueDate),"yyyy-MM-dd");
    }

    /**
     * Non-static inner class, so each Pay needs an enclosing PurchaseInfo to be constructed. It
     * links back through purchase_id, and payAmount is double rather than float as in
     * OrderInfo.Pay.
     */
    public class Pay {
        public int id;
        public int purchase_id;
        public String payMethod;
        public double payAmount;
        public int payDate;
        public String remark;

        public String getPayDate() {
            return DateUtils.formatTimestamp(String.valueOf(payDate),"yyyy-MM-dd");
        }
    }

    /**
     * Non-static inner class for one purchased line, linked by purchase_id. It exposes only
     * getAddTime; everything else is a public field.
     */
    public class Product {
        public int purchase_product_id;
        public int purchase_id;
        public int product_id;
        public String saleType;
        public String name;
        public String barcode;
        public String carton_barcode;
        public int quantity;
        public double price;
        public int ratio;
        public String big_unit;
        public String small_unit;
        public int addTime;

        /**
         * Date-only pattern, whereas OrderInfo.Product.getAddTime includes the time of day.
         */
        public String getAddTime() {
            return DateUtils.formatTimestamp(String.valueOf(addTime),"yyyy-MM-dd");
        }
    }
}
