/*
 * Maps one row of the xUtils table customer for an xUtils DbManager. Each field is a column named
 * exactly like the field. The values are reachable both as public fields and through getters and
 * setters. getAddDateString formats addDate as a date through DateUtils; every other method only
 * reads or assigns one field.
 */
package com.lansafen.derick.domain;

import com.lansafen.derick.util.DateUtils;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * The table name and the column names below form the stored schema; DbHelper sets database version
 * 1 with an upgrade listener that does nothing, so renaming or adding a column here gets no
 * migration code for database files that already exist.
 */
@Table(name = "customer")

public class CustomerInfo {
    /**
     * isId with autoGen makes id the primary key whose value the database generates on insert, so
     * a new object need not set it.
     */
    @Column(name = "id", isId = true, autoGen = true)
    public int id;

    @Column(name = "contact")
    public String contact;

    @Column(name = "address")
    public String address;

    @Column(name = "size")
    public int size;

    /**
     * NOT NULL is added to the column definition; as an int this field always holds a value (0 if
     * never set), so the constraint only matters for the String columns phone and name, where
     * inserting null fails in SQLite.
     */
    @Column(name = "customer_id", property = "NOT NULL")
    public int customer_id;

    /**
     * Whole units here, while AttendanceInfo keeps distance as a double.
     */
    @Column(name = "distance")
    public int distance;

    @Column(name = "payment_method_id")
    public int payment_method_id;

    /**
     * One of two coordinate pairs: baidu_* and gps_* are separate columns, and nothing in this
     * class converts one into the other.
     */
    @Column(name = "baidu_longitude")
    public double baidu_longitude;

    /**
     * No NOT NULL property here, so photo may stay null when a row is saved.
     */
    @Column(name = "photo")
    public String photo;

    @Column(name = "status")
    public int status;

    @Column(name = "phone", property = "NOT NULL")
    public String phone;

    @Column(name = "remark")
    public String remark;

    @Column(name = "name", property = "NOT NULL")
    public String name;
    /**
     * Passed as a decimal string to DateUtils.formatTimestamp in getAddDateString, which shows
     * only the yyyy-MM-dd part.
     */
    @Column(name = "addDate")
    public int addDate;

    /**
     * due, payAmt and saleAmt are floats, so amounts carry float rounding; orderNum is a whole
     * count.
     */
    @Column(name = "due")
    public float due;

    @Column(name = "payment_method")
    public String payment_method;

    @Column(name = "gps_latitude")
    public double gps_latitude;

    /**
     * Read by both getUserName and getUser_name, which return the same value.
     */
    @Column(name = "user_name")
    public String user_name;

    @Column(name = "gps_longitude")
    public double gps_longitude;

    @Column(name = "type")
    public int type;

    @Column(name = "user_id")
    public int user_id;

    @Column(name = "salesperson")
    public String salesperson;

    @Column(name = "baidu_latitude")
    public double baidu_latitude;

    /**
     * Stored as a plain int like addDate, but nothing in this class formats it.
     */
    @Column(name = "last_visit")
    public int last_visit;
    @Column(name = "orderNum")
    public int orderNum;
    @Column(name = "payAmt")
    public float payAmt;
    @Column(name = "saleAmt")
    public float saleAmt;

    public String getAddDateString() {
        return DateUtils.formatTimestamp(String.valueOf(addDate), "yyyy-MM-dd");
    }

    public String getSalesperson() {
        return salesperson;
    }

    public void setSalesperson(String salesperson) {
        this.salesperson = salesperson;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public double getBaidu_latitude() {
        return baidu_latitude;
    }

    public void setBaidu_latitude(double baidu_latitude) {
        this.baidu_latitude = baidu_latitude;
    }

    public int getId() {
        return id;
    }


    public String getName() {
        return name;
    }

    /**
     * Returns the same field as getUser_name; a change to one accessor should be matched in the
     * other.
     */
    public String getUserName() {

        return user_name;
    }

    public int getStatus() {
        return status;
    }


    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public int getAddDate() {
        return addDate;
    }

    public String getContact() {
        return contact;
    }

    public String getRemark() {
        return remark;
    }

    public double getGps_longitude() {
        return gps_longitude;
    }


    public int getType() {
        return type;
    }

    public int getUser_id() {
        return user_id;
    }

    public double getGps_latitude() {
        return gps_latitude;
    }


    public int getCustomer_id() {
        return customer_id;
    }

    public double getBaidu_longitude() {
        return baidu_longitude;
    }


    public int getDistance() {
        return distance;
    }

    public String getUser_name() {
        return user_name;
    }

    public int getLast_visit() {
        return last_visit;
    }

    public int getOrderNum() {
        return orderNum;
    }

    public float getPayAmt() {
        return payAmt;
    }

    public float getSaleAmt() {
        return saleAmt;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setAddDate(int addDate) {
        this.addDate = addDate;
    }

    public void setBaidu_longitude(double baidu_longitude) {
        this.baidu_longitude = baidu_longitude;
    }

    public void setCustomer_id(int customer_id) {
        this.customer_id = customer_id;
    }

    public void setGps_longitude(double gps_longitude) {
        this.gps_longitude = gps_longitude;
    }

    public void setId(int id) {
        this.id = id;
    }


    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public String getPayment_method() {

        return payment_method;
    }

    public void setPayment_method_id(int payment_method_id) {
        this.payment_method_id = payment_method_id;
    }

    public void setPayment_method(String payment_method) {
        this.payment_method = payment_method;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setLast_visit(int last_visit) {
        this.last_visit = last_visit;
    }

    public void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }

    public void setPayAmt(float payAmt) {
        this.payAmt = payAmt;
    }

    public void setSaleAmt(float saleAmt) {
        this.saleAmt = saleAmt;
    }

    public int getPayment_method_id() {
        return payment_method_id;
    }

    public String getPhoto() {
        return photo;
    }

    public float getDue() {
        return due;
    }

    public void setDue(float due) {
        this.due = due;
    }

    public void setGps_latitude(double gps_latitude) {
        this.gps_latitude = gps_latitude;
    }
}
