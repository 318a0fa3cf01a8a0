/*
 * User record with login, group and display preferences. Its only method formats joinDate, which,
 * unlike most dates here, is already held as a String.
 */
package com.lansafen.derick.domain;

import com.lansafen.derick.util.DateUtils;

public class UserInfo {
    public int id;
    public String password;
    public String name;
    public int welcome;
    public int job;
    public int department_id;
    public String joinDate;
    public int group_id;
    public String group_name;
    public int status;
    public String remark;
    public String homepage;
    public String desktop_font;
    public String mobile_font;
    public int list_number;
    public int menu;

    /**
     * joinDate is passed to formatTimestamp as it is, with no String.valueOf, so a null joinDate
     * reaches the call as null rather than as the text "null".
     */
    public String getJoinDate() {
        return DateUtils.formatTimestamp(joinDate,"yyyy-MM-dd");
    }
}
