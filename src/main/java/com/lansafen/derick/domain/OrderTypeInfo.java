/*
 * Plain record for an order type. Its public fields are read and written directly and it has no
 * behavior of its own.
 */
package com.lansafen.derick.domain;

public class OrderTypeInfo {
    public int id;
    public String name;
    public int warehouse_operation;
    public int status;
    public int sort;
}
