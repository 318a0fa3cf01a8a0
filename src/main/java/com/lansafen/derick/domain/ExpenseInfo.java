/*
 * Holds one expense record; payDate is stored as an int and converted to and from a yyyy-MM-dd
 * string through DateUtils.
 */
package com.lansafen.derick.domain;

import com.lansafen.derick.util.DateUtils;

public class ExpenseInfo {
    public int id;
    public int user_id;
    public String name;
    public double amount;
    public int payDate;
    public String invoiceNo;
    public String type;
    public String reason;

    public String payDateString() {

        return DateUtils.formatTimestamp(payDate + "", "yyyy-MM-dd");
    }

    /**
     * Integer.parseInt throws NumberFormatException if DateUtils returns non-numeric text.
     */
    public void setPayDate(String payDate) {

        String timeStamp = DateUtils.toUnixSeconds(payDate, "yyyy-MM-dd");

        this.payDate = Integer.parseInt(timeStamp);
    }
}
