/*
 * Plain record for a payment method. Its public fields are read and written directly and it has no
 * methods.
 */
package com.lansafen.derick.domain;

public class PaymentMethodInfo {
    public int id;
    public String name;
    public String remark;
    public int fortype;
    public int status;
}
