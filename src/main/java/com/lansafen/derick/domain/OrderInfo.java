/*
 * Holds one sales order as a mutable record: customer and salesperson fields, money amounts, dates
 * kept as integers, delivery and photo references, and coordinates under baidu_ and gps_ names. It
 * can also carry four nested lists: Info rows, Product lines, Lottery entries and Pay records. The
 * int dates are read back as text through DateUtils.formatTimestamp. setOrderDate and setDueDate
 * go the other way, turning yyyy-MM-dd text into an int through DateUtils.toUnixSeconds, so those
 * two fields can round-trip through matching patterns. Every field is public, so callers may
 * bypass the accessors entirely.
 */
package com.lansafen.derick.domain;

import com.lansafen.derick.util.DateUtils;

import java.util.ArrayList;

public class OrderInfo {
    public int id;
    public int customer_id;
    public String cname;
    public int user_id;
    public String sname;
    public int payment_method_id;
    public String payment_method;
    public int sales_type_id;
    public String sales_type_name;
    public String deliveryNo;
    public String deliveryImg;
    public String order_photo;
    /**
     * Amounts are float, so decimal values such as 0.1 are held only approximately. Nothing here
     * checks that payAmount plus dueAmount equals orderAmount.
     */
    public float orderAmount;
    public float payAmount;
    public float dueAmount;
    /**
     * No getter checks these dates for 0. An unset date is passed to formatTimestamp as the string
     * "0" rather than being reported as empty.
     */
    public int orderDate;
    public int dueDate;
    public int payDate;
    public int payMethod;
    /**
     * Holds 0 or 1 when set through setLotterya(String). A direct write to the public field can
     * store any int.
     */
    public int lotterya;
    public int addDate;
    public String remark;
    public int modified;
    public String contact;
    public String phone;
    public String address;
    /**
     * The coordinates are doubles here, while the nested Info class keeps the same four values as
     * Strings.
     */
    public double baidu_latitude;
    public double baidu_longitude;
    public double gps_latitude;
    public double gps_longitude;

    /**
     * No constructor assigns these lists, so each stays null until a caller or deserializer sets
     * it. Readers must check for null before iterating.
     */
    public ArrayList<Info> info;
    public ArrayList<Product> product;
    public ArrayList<Lottery> lottery;
    public ArrayList<Pay> pay;

    public int getId() {
        return id;
    }
    public int getCustomerId() {
        return customer_id;
    }
    public String getCname() {
        return cname;
    }
    public int getUserId() {
        return user_id;
    }
    public String getSname() {
        return sname;
    }
    public String getPaymentMethod() {
        return payment_method;
    }
    public int getSalesTypeId() {
        return sales_type_id;
    }
    public String getSalesTypeName() {
        return sales_type_name;
    }
    public String getDeliveryNo() {
        return deliveryNo;
    }
    public String getDeliveryImg() {
        return deliveryImg;
    }
    public String getOrderPhoto() {
        return order_photo;
    }
    public float getOrderAmount() {
        return orderAmount;
    }
    public float getPayAmount() {
        return payAmount;
    }
    public float getDueAmount() {
        return dueAmount;
    }
    /**
     * Converts the int to its decimal text, e.g. 1500000000 becomes "1500000000", and hands it to
     * formatTimestamp with a date-only pattern.
     */
    public String getOrderDateString() {
        return DateUtils.formatTimestamp(String.valueOf(orderDate),"yyyy-MM-dd");
    }
    /**
     * Returns formatted text, whereas setDueDate accepts yyyy-MM-dd text. Both use the same
     * pattern, so the value round-trips at day precision.
     */
    public String getDueDate() {
        return DateUtils.formatTimestamp(String.valueOf(dueDate),"yyyy-MM-dd");
    }
    /**
     * This getter returns text, but setPayDate takes the raw int, so writing and reading payDate
     * use different representations.
     */
    public String getPayDate() {
        return DateUtils.formatTimestamp(String.valueOf(payDate),"yyyy-MM-dd");
    }

    public int getLotterya() {
        return lotterya;
    }
    public String getAddDate() {
        return DateUtils.formatTimestamp(String.valueOf(addDate),"yyyy-MM-dd");
    }
    public String getRemark() {
        return remark;
    }
    public int getModified() {
        return modified;
    }
    /**
     * Same source value as getModified, but formatted down to seconds instead of returned raw.
     */
    public String getModifiedString() {
        return DateUtils.formatTimestamp(String.valueOf(modified),"yyyy-MM-dd HH:mm:ss");
    }
    public String getContact() {
        return contact;
    }
    public String getPhone() {
        return phone;
    }
    public String getAddress() {
        return address;
    }
    public double getBaiduLatitude() {
        return baidu_latitude;
    }
    public double getBaiduLongitude() {
        return baidu_longitude;
    }
    public double getGpsLatitude() {
        return gps_latitude;
    }
    public double getGpsLongitude() {
        return gps_longitude;
    }

    /**
     * Being a non-static inner class, each Info instance holds a reference to an enclosing
     * OrderInfo. It can only be created through one, as in outer.new Info(). It repeats most order
     * fields but has no dueAmount, and it stores coordinates and addDate as Strings.
     */
    public class Info {
        public int id;
        public int customer_id;
        public String cname;
        public int user_id;
        public String sname;
        public String payment_method;
        public String sales_type_name;
        public String deliveryNo;
        public String deliveryImg;
        public String photo;
        public float orderAmount;
        public float payAmount;
        public int orderDate;
        public int dueDate;
        public int lotterya;
        /**
         * addDate is a String, so String.valueOf in getAddDate returns it unchanged. If addDate is
         * null, the text "null" is passed on instead.
         */
        public String addDate;
        public String remark;
        public String contact;
        public String phone;
        public String address;
        public String baidu_latitude;
        public String baidu_longitude;
        public String gps_latitude;
        public String gps_longitude;

        public int getId() {
            return id;
        }
        public int getCustomerId() {
            return customer_id;
        }
        public String getCname() {
            return cname;
        }
        public int getUserId() {
            return user_id;
        }
        public String getSname() {
            return sname;
        }
        public String getPaymentMethod() {
            return payment_method;
        }
        public String getSalesTypeName() {
            return sales_type_name;
        }
        public String getDeliveryNo() {
            return deliveryNo;
        }
        public String getDeliveryImg() {
            return deliveryImg;
        }
        public String getPhoto() {
            return photo;
        }
        public float getOrderAmount() {
            return orderAmount;
        }
        public float getPayAmount() {
            return payAmount;
        }
        /**
         * orderDate and dueDate are ints with plain int setters here, unlike the outer class,
         * whose setters parse yyyy-MM-dd text.
         */
        public String getOrderDateString() {
            return DateUtils.formatTimestamp(String.valueOf(orderDate),"yyyy-MM-dd");
        }
        public String getDueDate() {
            return DateUtils.formatTimestamp(String.valueOf(dueDate),"yyyy-MM-dd");
        }
        public int getLotterya() {
            return lotterya;
        }
        /**
         * String.valueOf on a String field selects the Object overload, so a null addDate reaches
         * formatTimestamp as the four-letter text "null".
         */
        public String getAddDate() {
            return DateUtils.formatTimestamp(String.valueOf(addDate),"yyyy-MM-dd");
        }
        public String getRemark() {
            return remark;
        }
        public String getContact() {
            return contact;
        }
        public String getPhone() {
            return phone;
        }
        public String getAddress() {
            return address;
        }
        public String getBaiduLatitude() {
            return baidu_latitude;
        }
        public String getBaiduLongitude() {
            return baidu_longitude;
        }
        public String getGpsLatitude() {
            return gps_latitude;
        }
        public String getGpsLongitude() {
            return gps_longitude;
        }

        public void setId(int id) {
            this.id = id;
        }
        public void setCustomerId(int customer_id) {
            this.customer_id = customer_id;
        }
        public void setCname(String cname) {
            this.cname = cname;
        }
        public void setUserId(int user_id) {
            this.user_id = user_id;
        }
        public void setSname(String sname) {
            this.sname = sname;
        }
        public void setPaymentMethod(String payment_method) {
            this.payment_method = payment_method;
        }
        public void setSalesTypeName(String sales_type_name) {
            this.sales_type_name = sales_type_name;
        }
        public void setDeliveryNo(String deliveryNo) {
            this.deliveryNo = deliveryNo;
        }
        public void setDeliveryImg(String deliveryImg) {
            this.deliveryImg = deliveryImg;
        }
        public void setPhoto(String photo) {
            this.photo = photo;
        }
        public void setOrderAmount(float orderAmount) {
            this.orderAmount = orderAmount;
        }
        public void setPayAmount(float payAmount) {
            this.payAmount = payAmount;
        }
        public void setOrderDate(int orderDate) {
            this.orderDate = orderDate;
        }
        public void setDueDate(int dueDate) {
            this.dueDate = dueDate;
        }
        public void setLotterya(int lotterya) {
            this.lotterya = lotterya;
        }
        public void setAddDate(String addDate) {
            this.addDate = addDate;
        }
        public void setRemark(String remark) {
            this.remark = remark;
        }
        public void setContact(String contact) {
            this.contact = contact;
        }
        public void setPhone(String phone) {
            this.phone = phone;
        }
        public void setAddress(String address) {
            this.address = address;
        }
        public void setBaiduLatitude(String baidu_latitude) {
            this.baidu_latitude = baidu_latitude;
        }
        public void setBaiduLongitude(String baidu_longitude) {
            this.baidu_longitude = baidu_longitude;
        }
        public void setGpsLatitude(String gps_latitude) {
            this.gps_latitude = gps_latitude;
        }
        public void setGpsLongitude(String gps_longitude) {
            this.gps_longitude = gps_longitude;
        }
    }

    /**
     * Non-static inner class describing one order line. Like Info, it needs an enclosing OrderInfo
     * instance to be constructed. order_id, barcode and carton_barcode have no accessors and are
     * reached only through the public fields.
     */
    public class Product {
        public String saleType;
        public int sales_type_id;
        public int order_id;
        public int orders_product_id;
        public int product_id;
        public String name;
        public String barcode;
        public String carton_barcode;
        public String small_unit;
        public String big_unit;
        /**
         * quantity, ratio, small_unit and big_unit are stored side by side. Nothing in this class
         * converts a quantity between the two units.
         */
        public int quantity;
        public int ratio;
        /**
         * price is a float, while ProductInfo keeps its prices as double.
         */
        public float price;
        public int addTime;

        public String getSaleType() {
            return saleType;
        }
        public int getSalesTypeId() {
            return sales_type_id;
        }
        public int getOrdersProductId() {
            return orders_product_id;
        }
        public int getProductId() {
            return product_id;
        }
        public String getName() {
            return name;
        }
        public String getSmallUnit() {
            return small_unit;
        }
        public String getBigUnit() {
            return big_unit;
        }
        public int getQuantity() {
            return quantity;
        }
        public int getRatio() {
            return ratio;
        }
        public float getPrice() {
            return price;
        }
        /**
         * Formats addTime down to seconds. PurchaseInfo.Product formats its addTime with a
         * date-only pattern.
         */
        public String getAddTime() {
            return DateUtils.formatTimestamp(String.valueOf(addTime),"yyyy-MM-dd HH:mm:ss");
        }

        public void setSaleType(String saleType) {
            this.saleType = saleType;
        }
        public void setSalesTypeId(int sales_type_id) {
            this.sales_type_id = sales_type_id;
        }
        public void setOrdersProductId(int orders_product_id) {
            this.orders_product_id = orders_product_id;
        }
        public void setProductId(int product_id) {
            this.product_id = product_id;
        }
        public void setName(String name) {
            this.name = name;
        }
        public void setSmallUnit(String small_unit) {
            this.small_unit = small_unit;
        }
        public void setBigUnit(String big_unit) {
            this.big_unit = big_unit;
        }
        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }
        public void setRatio(int ratio) {
            this.ratio = ratio;
        }
        public void setPrice(float price) {
            this.price = price;
        }
        public void setAddTime(int addTime) {
            this.addTime = addTime;
        }
    }

    /**
     * Non-static inner class. Only date has accessors; every other field is read and written
     * directly.
     */
    public class Lottery{
        public int id;
        public int order_id;
        public String name;
        public int product_id;
        public int quantity;
        public float price;
        public int lottery_evidence_id;
        public String lottery_evidence_name;
        public int lottery_pay_id;
        public String lottery_pay_name;
        public int date;

        /**
         * Formats the stored int date with a date-only pattern, matching the pattern setDate
         * parses.
         */
        public String getDate() {
            return DateUtils.formatTimestamp(String.valueOf(date),"yyyy-MM-dd");
        }

        /**
         * The text returned by DateUtils.toUnixSeconds is parsed with Integer.parseInt. A
         * non-numeric result, or one above 2147483647, throws NumberFormatException and leaves
         * date unchanged.
         */
        public void setDate(String date) {
            this.date = Integer.parseInt(DateUtils.toUnixSeconds(date,"yyyy-MM-dd"));
        }
    }

    /**
     * Non-static inner class for one payment. Here payMethod is a String, while the outer
     * OrderInfo.payMethod is an int.
     */
    public class Pay {
        public int id;
        public int order_id;
        public String payMethod;
        public float payAmount;
        public int payDate;
        public String remark;

        public int getId() {
            return id;
        }
        public int getOrderId() {
            return order_id;
        }
        public String getPayMethod() {
            return payMethod;
        }
        public float getPayAmount() {
            return payAmount;
        }
        /**
         * getPayDate returns formatted text, but setPayDate stores the raw int, so the two sides
         * use different forms.
         */
        public String getPayDate() {
            return DateUtils.formatTimestamp(String.valueOf(payDate),"yyyy-MM-dd");
        }
        public String getRemark() {
            return remark;
        }

        public void setId(int id) {
            this.id = id;
        }
        public void setOrderId(int order_id) {
            this.order_id = order_id;
        }
        public void setPayMethod(String payMethod) {
            this.payMethod = payMethod;
        }
        public void setPayAmount(float payAmount) {
            this.payAmount = payAmount;
        }
        public void setPayDate(int payDate) {
            this.payDate = payDate;
        }
        public void setRemark(String remark) {
            this.remark = remark;
        }
    }

    public void setId(int id) {
        this.id = id;
    }
    public void setCustomerId(int customer_id) {
        this.customer_id = customer_id;
    }
    public void setCname(String cname) {
        this.cname = cname;
    }
    public void setUserId(int user_id) {
        this.user_id = user_id;
    }
    public void setSname(String sname) {
        this.sname = sname;
    }
    public void setPaymentMethod(String payment_method) {
        this.payment_method = payment_method;
    }
    public void setSalesTypeId(int sales_type_id) {
        this.sales_type_id = sales_type_id;
    }
    public void setSalesTypeName(String sales_type_name) {
        this.sales_type_name = sales_type_name;
    }
    public void setDeliveryNo(String deliveryNo) {
        this.deliveryNo = deliveryNo;
    }
    public void setDeliveryImg(String deliveryImg) {
        this.deliveryImg = deliveryImg;
    }
    public void setOrderPhoto(String order_photo) { this.order_photo = order_photo; }
    public void setOrderAmount(float orderAmount) {
        this.orderAmount = orderAmount;
    }
    public void setPayAmount(float payAmount) {
        this.payAmount = payAmount;
    }
    public void setDueAmount(float dueAmount) {
        this.dueAmount = dueAmount;
    }
    /**
     * Converts yyyy-MM-dd text to an int. Integer.parseInt throws NumberFormatException if the
     * converted text is not numeric or exceeds the int range. orderDate keeps its old value in
     * that case.
     */
    public void setOrderDate(String date) {
        this.orderDate = Integer.parseInt(DateUtils.toUnixSeconds(date, "yyyy-MM-dd"));
    }
    /**
     * Same conversion and the same failure rule as setOrderDate, with dueDate as the target.
     */
    public void setDueDate(String date) {
        this.dueDate = Integer.parseInt(DateUtils.toUnixSeconds(date, "yyyy-MM-dd"));
    }
    // "不兑奖" (no prize redemption) maps to 0, any other choice to 1
    public void setLotterya(String lotterya) {
        // equals is called on the argument, so passing null throws NullPointerException. The match
        // is exact, so any variation, such as trailing whitespace, falls into the else branch and
        // yields 1.
        if (lotterya.equals("不兑奖")) {
            this.lotterya = 0;
        } else {
            this.lotterya = 1;
        }
    }
    /**
     * Takes the raw int, while getAddDate returns formatted text.
     */
    public void setAddDate(int addDate) {
        this.addDate = addDate;
    }
    public void setRemark(String remark) {
        this.remark = remark;
    }
    public void setContact(String contact) {
        this.contact = contact;
    }
    public void setPhone(String phone) {
        this.phone = phone;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    public void setBaiduLatitude(double baidu_latitude) {
        this.baidu_latitude = baidu_latitude;
    }
    public void setBaiduLongitude(double baidu_longitude) {
        this.baidu_longitude = baidu_longitude;
    }
    public void setGpsLatitude(double gps_latitude) {
        this.gps_latitude = gps_latitude;
    }
    public void setGpsLongitude(double gps_longitude) {
        this.gps_longitude = gps_longitude;
    }
    /**
     * Stores the raw int directly, with no text conversion as setOrderDate and setDueDate perform.
     */
    public void setPayDate(int payDate) {
        this.payDate = payDate;
    }
    /**
     * payMethod is an int code here, separate from the payment_method name held as a String.
     */
    public void setPayMethod(int payMethod) { this.payMethod = payMethod; }

}
