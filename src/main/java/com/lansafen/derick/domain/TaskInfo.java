/*
 * Task record holding sender, receiver, content, status flags and three int dates. Each date has a
 * getter that formats it as yyyy-MM-dd through DateUtils.formatTimestamp. All fields are public
 * and assigned directly.
 */
package com.lansafen.derick.domain;

import com.lansafen.derick.util.DateUtils;

public class TaskInfo {
    public int id;
    public int parent_id;
    public String sender;
    public String receiver;
    public int addDate;
    public int deadline;
    public int finishDate;
    public int remindDay;
    public String content;
    public int finish;
    public int confirmation;


    public String getAddDateString() {
        return DateUtils.formatTimestamp(String.valueOf(addDate),"yyyy-MM-dd");
    }
    public String getDeadlineString() {
        return DateUtils.formatTimestamp(String.valueOf(deadline),"yyyy-MM-dd");
    }
    /**
     * finishDate is formatted even while it is still 0, because no getter checks finish first.
     */
    public String getFinishDateString() {
        return DateUtils.formatTimestamp(String.valueOf(finishDate),"yyyy-MM-dd");
    }


}
