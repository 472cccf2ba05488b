/*
 * Shows the father's profile for the Child passed under the "Child" argument. It parses the JSON
 * string from getParentInfo and copies named fields into the layout's text views. If parsing fails
 * or a key is missing, the exception is swallowed, so fields set before the failure keep their
 * values and the rest keep their layout defaults.
 */
package com.zalmelix.tksforparents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

public class StudentParentsFather extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.student_parents_father, container, false);

        Child objChild = (Child)getArguments().getSerializable("Child");

        JSONObject joParent;
        try {
            // Text views are filled in order, and the address joins StreetAddress, a line break,
            // then TownCity and PostalCode separated by a space.
            joParent = new JSONObject(getParentInfo(objChild));
            ((TextView)view.findViewById(R.id.tvName)).setText(joParent.getString("Name"));
            ((TextView)view.findViewById(R.id.tvCnic)).setText(joParent.getString("CnicNo"));
            ((TextView)view.findViewById(R.id.tvPhone)).setText(joParent.getString("Phone"));
            ((TextView)view.findViewById(R.id.tvMobile)).setText(joParent.getString("Mobile"));
            ((TextView)view.findViewById(R.id.tvEmail)).setText(joParent.getString("Email"));
            ((TextView)view.findViewById(R.id.tvAddress)).setText(joParent.getString("StreetAddress") + "\n" + joParent.getString("TownCity") + " " + joParent.getString("PostalCode"));
            ((TextView)view.findViewById(R.id.tvQualification)).setText(joParent.getString("Qualification"));
            ((TextView)view.findViewById(R.id.tvOccupation)).setText(joParent.getString("Occupation"));
            ((TextView)view.findViewById(R.id.tvCompany)).setText(joParent.getString("Company"));
            ((TextView)view.findViewById(R.id.tvDepartment)).setText(joParent.getString("Department"));
            ((TextView)view.findViewById(R.id.tvDesignation)).setText(joParent.getString("Designation"));
        } catch (Exception ex) {}

        return view;
    }

    /**
     * The only source of the parsed JSON; a subclass that overrides it makes this same layout show
     * a different parent record.
     */
    protected String getParentInfo(Child objChild) {
        return objChild.sFatherInfo;
    }
}
