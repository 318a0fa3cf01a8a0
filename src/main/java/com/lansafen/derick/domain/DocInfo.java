/*
 * Public-field holder for one document record, with no methods or logic.
 */
package com.lansafen.derick.domain;

public class DocInfo {
   public int id;
    public String type;
   public String title;
   public String content;
    public String viewed;
   public int  date;
}
