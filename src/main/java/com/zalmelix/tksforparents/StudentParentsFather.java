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

        JSONObject meFather;
        try {
            meFather = new JSONObject(getParentInfo(objChild));
            ((TextView)view.findViewById(R.id.tvName)).setText(meFather.getString("Name"));
            ((TextView)view.findViewById(R.id.tvCnic)).setText(meFather.getString("CnicNo"));
            ((TextView)view.findViewById(R.id.tvPhone)).setText(meFather.getString("Phone"));
            ((TextView)view.findViewById(R.id.tvMobile)).setText(meFather.getString("Mobile"));
            ((TextView)view.findViewById(R.id.tvEmail)).setText(meFather.getString("Email"));
            ((TextView)view.findViewById(R.id.tvAddress)).setText(meFather.getString("StreetAddress") + "\n" + meFather.getString("TownCity") + " " + meFather.getString("PostalCode"));
            ((TextView)view.findViewById(R.id.tvQualification)).setText(meFather.getString("Qualification"));
            ((TextView)view.findViewById(R.id.tvOccupation)).setText(meFather.getString("Occupation"));
            ((TextView)view.findViewById(R.id.tvCompany)).setText(meFather.getString("Company"));
            ((TextView)view.findViewById(R.id.tvDepartment)).setText(meFather.getString("Department"));
            ((TextView)view.findViewById(R.id.tvDesignation)).setText(meFather.getString("Designation"));
        } catch (Exception ex) {}

        return view;
    }

    protected String getParentInfo(Child objChild) {
        return objChild.sFatherInfo;
    }
}
