/*
 * Lists one child's homework through PortalList, adding the child's number to the request and
 * showing the subject and date on each row.
 */
package com.zalmelix.tksforparents;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The homework of the child in the "Child" argument.
 */
public class StudentHomework extends PortalList {

    public StudentHomework() {
        super("homework.php", "Homework", "Homework", StudentHomeworkDetail.class);
    }

    @Override
    protected void putRequest(ContentValues cvRequest) {
        super.putRequest(cvRequest);
        // Needs the "Child" argument set by Student; it runs inside FetchTask's doInBackground.
        cvRequest.put("Student", ((Child) getArguments().getSerializable("Child")).iStudent);
    }

    @Override
    protected Comparable parse(JSONObject joItem) throws JSONException {
        // Pictures and files are read as three separate keys each, and all of them must be
        // present.
        return new Homework(joItem.getInt("Id"), joItem.getString("Subject"), joItem.getString("Date"),
                joItem.getString("Details"), joItem.getString("Picture1"), joItem.getString("Picture2"),
                joItem.getString("Picture3"), joItem.getString("File1"), joItem.getString("File2"),
                joItem.getString("File3"));
    }

    @Override
    protected String[] getRow(Object item) {
        return new String[]{((Homework) item).getSubject(), ((Homework) item).sDate};
    }
}
