/*
 * Holds one notice with a title, content, date and an attachments string. It is Serializable and
 * naturally ordered so that higher notice ids come first.
 */
package com.zalmelix.tksforparents;

import java.io.Serializable;

public class Notice implements Serializable, Comparable<Notice> {
    public int iNotice;
    public String sTitle;
    public String sNotice;
    public String sDate;
    public String sAttachments;

    public String getTitle(){
        return sTitle;
    }

    @Override
    public int compareTo(Notice notice) {
        if (iNotice > notice.iNotice)
            return -1;
        else if (iNotice == notice.iNotice)
            return 0;
        else
            return 1;
    }

    /**
     * The empty constructor gives zero and empty strings, never null.
     */
    public Notice(){
        iNotice = 0;
        sTitle = "";
        sNotice = "";
        sDate = "";
        sAttachments = "";
    }

    public Notice(int notice, String title, String content, String date, String attachments) {
        iNotice = notice;
        sTitle = title;
        sNotice = content;
        sDate = date;
        sAttachments = attachments;
    }
}
