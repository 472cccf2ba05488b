/*
 * Holds one child's details as plain public fields and is Serializable, so it can be passed as the
 * "Child" intent extra and fragment argument that Student and its pages read.
 */
package com.zalmelix.tksforparents;

import java.io.Serializable;

/**
 * One of the account's children, as students.php lists them. The four Info fields hold JSON
 * objects as text.
 */
public class Child implements Serializable {
    /**
     * StudentHomework sends this number as the "Student" field of its request.
     */
    public int iStudent;
    public String sName;
    public String sRegistrationNo;
    public String sClass;
    public String sSection;
    public String sSchool;
    public String sGender;
    public String sStatus;
    public String sPicture;
    public String sPersonalInfo;
    public String sEmergencyInfo;
    public String sFatherInfo;
    public String sMotherInfo;

    /**
     * iStudent 0 marks the "no children" row.
     */
    public Child() {
        // Every text field starts as "" rather than null.
        this(0, "", "", "", "", "", "", "", "", "", "", "", "");
    }

    public Child(
        int student, String name, String registrationNo, String className, String section, String school,
        String gender, String status, String picture, String personalInfo, String emergencyInfo,
        String fatherInfo, String motherInfo
    ) {
        iStudent = student;
        sName = name;
        sRegistrationNo = registrationNo;
        sClass = className;
        sSection = section;
        sSchool = school;
        sGender = gender;
        sStatus = status;
        sPicture = picture;
        sPersonalInfo = personalInfo;
        sEmergencyInfo = emergencyInfo;
        sFatherInfo = fatherInfo;
        sMotherInfo = motherInfo;
    }
}
