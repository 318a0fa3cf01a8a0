/*
 * Supplier record with contact, payment method and running totals: orderNum, saleAmt, payAmt and
 * due. All fields are public, and its one method formats addDate as yyyy-MM-dd text.
 */
package com.lansafen.derick.domain;

import com.lansafen.derick.util.DateUtils;

public class SupplierInfo {
    public int id;
    public int user_id;
    public int payment_method_id;
    public String payment_method;
    public String salesperson;
    public String name;
    public String address;
    public String contact;
    public String phone;
    public String remark;
    public int addDate;
    public int status;
    public int orderNum;
    public double saleAmt;
    public double payAmt;
    public double due;

    /**
     * Concatenation turns the int into decimal text, so an unset addDate of 0 is passed on as "0".
     */
    public String getAddDateString() {
        return DateUtils.formatTimestamp(""+addDate,"yyyy-MM-dd");
    }
}
