/*
 * Opens one child's three tab pages on the shared tabs_pager layout, passing the "Child" extra on
 * to each page as an argument.
 */
package com.zalmelix.tksforparents;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * One child's pages: homework, teacher comments and parents, each given the "Child" extra as its
 * "Child" argument.
 */
public class Student extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabs_pager);

        // One Bundle is shared by all three pages.
        Bundle objArguments = new Bundle();
        objArguments.putSerializable("Child", getIntent().getSerializableExtra("Child"));
        Fragment[] pages = {new StudentHomework(), new StudentComments(), new StudentParents()};
        for (Fragment page : pages)
            page.setArguments(objArguments);

        // The activity's content view is the root in which PagesAdapter looks for vpPages and
        // tlPages from tabs_pager; the first tab is selected.
        new PagesAdapter(getSupportFragmentManager(), pages, new String[]{"Homework", "Comments", "Parents"})
                .show(findViewById(android.R.id.content), 0);
    }
}
