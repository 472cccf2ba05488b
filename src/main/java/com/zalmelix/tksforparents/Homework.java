/*
 * Holds one homework record with a subject, date, details and up to three picture and three file
 * entries. It is Serializable, so it can be stored or passed as a whole. Its natural order puts
 * higher iHomework values first.
 */
package com.zalmelix.tksforparents;

import java.io.Serializable;

public class Homework implements Serializable, Comparable {
    protected int iHomework;
    protected String sSubject;
    protected String sDate;
    protected String sDetails;
    protected String sPicture1;
    protected String sPicture2;
    protected String sPicture3;
    protected String sFile1;
    protected String sFile2;
    protected String sFile3;

    /**
     * Sorts in descending order of iHomework. For 7 against 3 it returns -1, so 7 sorts first. The
     * cast throws ClassCastException for anything that is not a Homework.
     */
    @Override
    public int compareTo(Object obj) {
        Homework homework = (Homework) obj;
        if (iHomework > homework.iHomework)
            return -1;
        else if (iHomework == homework.iHomework)
            return 0;
        else
            return 1;
    }

    public String getSubject(){
        return sSubject;
    }

    /**
     * Every string starts empty rather than null, so callers can read the fields without null
     * checks.
     */
    public Homework(){
        iHomework = 0;
        sSubject = "";
        sDate = "";
        sDetails = "";
        sPicture1 = "";
        sPicture2 = "";
        sPicture3 = "";
        sFile1 = "";
        sFile2 = "";
        sFile3 = "";
    }

    public Homework(
        int homework, String subject, String date, String details,
        String picture1, String picture2, String picture3,
        String file1, String file2, String file3
    ){
        iHomework = homework;
        sSubject = subject;
        sDate = date;
        sDetails = details;
        sPicture1 = picture1;
        sPicture2 = picture2;
        sPicture3 = picture3;
        sFile1 = file1;
        sFile2 = file2;
        sFile3 = file3;
    }
}
