/*
 * Public-field holder for one group; users and rights are plain strings.
 */
package com.lansafen.derick.domain;

public class GroupInfo {
    public int id;
    public String name;
    public String remark;
    public String users;
    public String rights;
}
