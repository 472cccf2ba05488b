/*
 * Lists the account's children in a RecyclerView, drawing them from a cached students.json file
 * and refreshing that file from the server. When the screen is visible and resumed,
 * setUserVisibleHint starts LoadChildrenTask if the file exists, or FetchChildrenTask if it
 * doesn't. Loading a cache older than 30 minutes also starts a fetch afterwards. A successful
 * fetch rewrites the file and starts a second load that does not fetch again, so each visible
 * period makes at most one request. Loads merge children into the adapter's list by id, and an
 * id-0 Child stands in as an empty-list placeholder with its own view type.
 */
package com.zalmelix.tksforparents;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeChilds extends Fragment
{
    /**
     * Context captured in onCreateView and used by both tasks for file access; the isResumed guard
     * means no task starts before it is set.
     */
    protected Context cActivity;
    protected View vRoot;
    protected RecyclerView rvChilds;
    /**
     * Built once in onCreateView on the container view and reused for both progress and error
     * messages; onPause dismisses it.
     */
    protected Snackbar objSnackbar;
    public boolean dataRequested = false;
    /**
     * Backing list shared with objAdapter. parseStudents reads it directly but changes it only
     * through the adapter, so the row notifications stay in step.
     */
    protected ArrayList<Child> alChilds;
    protected ChildAdapter objAdapter;

    /**
     * Binds Child records to rows. View type 1 marks the id-0 placeholder and view type 0 a real
     * child.
     */
    public class ChildAdapter extends RecyclerView.Adapter<ChildAdapter.ViewHolder>
    {
        public List<Child> items;

        public ChildAdapter(List<Child> items)
        {
            this.items = items;
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            public TextView tvName, tvRegistrationNo, tvClassSection, tvSchool;
            public CircularImageView civPicture;

            public ViewHolder(View view)
            {
                super(view);

                tvName = view.findViewById(R.id.tvName);
                tvRegistrationNo = view.findViewById(R.id.tvRegistrationNo);
                tvClassSection = view.findViewById(R.id.tvClassSection);
                tvSchool = view.findViewById(R.id.tvSchool);
                civPicture = view.findViewById(R.id.civPicture);

                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View view)
            {
                // getAdapterPosition returns NO_POSITION while the row is being removed or
                // rebound, and the click is dropped then. The placeholder and any non-positive id
                // open nothing; otherwise the tapped Child goes to Student as the Child extra.
                int iPosition = getAdapterPosition();

                if (iPosition != RecyclerView.NO_POSITION)
                {
                    Child objChild = items.get(iPosition);

                    if (objChild.iStudent <= 0)
                    {
                        return;
                    }

                    Intent objIntent = new Intent(getActivity(), Student.class);
                    objIntent.putExtra("Child", objChild);
                    startActivity(objIntent);
                }
            }
        }

        @Override
        public ChildAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int iViewType)
        {
            View vItem;

            LayoutInflater objInflater = LayoutInflater.from(parent.getContext());
            vItem = objInflater.inflate(R.layout.home_childs_item, parent, false);

            // The layout follows the row's view type, so a holder is only ever reused for rows of
            // its own kind. Only the placeholder gets the empty layout.
            if (iViewType == 1)
            {
                vItem = objInflater.inflate(R.layout.home_childs_empty, parent, false);
            }

            return new ViewHolder(vItem);
        }

        @Override
        public void onBindViewHolder(ChildAdapter.ViewHolder viewHolder, int iPosition)
        {
            Child objChild = items.get(iPosition);

            // The placeholder row has nothing to bind and stays as the empty layout shows it.
            if (objChild.iStudent == 0)
            {
                return;
            }

            viewHolder.tvName.setText(objChild.sName);
            viewHolder.tvRegistrationNo.setText("Registration No: " + objChild.sRegistrationNo);
            viewHolder.tvClassSection.setText("Class: " + objChild.sClass + " (" + objChild.sSection + ")");
            viewHolder.tvSchool.setText(objChild.sSchool);

            // Glide keys its cache on the picture string, so a changed picture loads fresh. While
            // loading, a placeholder is chosen by gender, and any value other than Male gives the
            // female one.
            GlideApp.with(getActivity()).load(objChild.sPicture).signature(new ObjectKey(objChild.sPicture)).thumbnail(0.3f).placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student).dontAnimate().into(viewHolder.civPicture);
            // Statuses are matched case-insensitively: three listed statuses each get their own
            // border color, and any other status gets the default.
            if (objChild.sStatus.equalsIgnoreCase("Withdrawan"))
            {
                viewHolder.civPicture.setBorderColor(Color.parseColor("#1e2830"));
            }
            else if (objChild.sStatus.equalsIgnoreCase("Graduated"))
            {
                viewHolder.civPicture.setBorderColor(Color.parseColor("#00bb00"));
            }
            else if (objChild.sStatus.equalsIgnoreCase("Active (Defaulter)"))
            {
                viewHolder.civPicture.setBorderColor(Color.parseColor("#cc0000"));
            }
            else
            {
                viewHolder.civPicture.setBorderColor(Color.parseColor("#bbbbbb"));
            }
        }

        @Override
        public int getItemViewType(int iPosition)
        {
            return items.get(iPosition).iStudent == 0 ? 1 : 0;
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        public List<Child> getItems()
        {
            return items;
        }

        /**
         * Inserts at the top. parseStudents adds in array order, so array entries A, B, C end up
         * listed as C, B, A.
         */
        public void add(Child objChild)
        {
            items.add(0, objChild);
            notifyItemInserted(0);
        }

        public void add(int iPosition, Child objChild)
        {
            items.add(iPosition, objChild);
            notifyItemInserted(iPosition);
        }

        /**
         * Matches by iStudent alone, so a reload skips children already listed, and an existing
         * row keeps the values from its first load.
         */
        public boolean exists(Child objChild)
        {
            for (int i = 0; i < items.size(); i++)
            {
                if (items.get(i).iStudent == objChild.iStudent)
                {
                    return true;
                }
            }

            return false;
        }

        /**
         * The child must be in the list: indexOf compares with Child.equals and returns -1
         * otherwise, which remove rejects with an exception.
         */
        public void remove(Child objChild)
        {
            int iPosition = items.indexOf(objChild);
            items.remove(iPosition);
            notifyItemRemoved(iPosition);
        }

        public void remove(int iPosition)
        {
            items.remove(iPosition);
            notifyItemRemoved(iPosition);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater objInflater, ViewGroup objContainer, Bundle savedInstanceState)
    {
        vRoot = objInflater.inflate(R.layout.home_childs, objContainer, false);

        rvChilds = vRoot.findViewById(R.id.rvChilds);

        objSnackbar = Snackbar.make(objContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);

        cActivity = getContext();

        // Each view creation starts from an empty list and a new adapter, so a returning visit
        // refills everything through the load path.
        alChilds = new ArrayList<>();
        objAdapter = new ChildAdapter(alChilds);
        rvChilds.setAdapter(objAdapter);
        LinearLayoutManager objLinearLayoutManager = new LinearLayoutManager(cActivity, LinearLayoutManager.VERTICAL, false);
        objLinearLayoutManager.scrollToPosition(0);
        rvChilds.setLayoutManager(objLinearLayoutManager);

        return vRoot;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (objSnackbar != null)
        {
            objSnackbar.dismiss();
        }

        dataRequested = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Feeding the current hint back through setUserVisibleHint sends resume through the same
        // guarded load check.
        setUserVisibleHint(getUserVisibleHint());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // Loads at most once per visible period. onPause resets the flag so the next visit loads
        // again. A pager can call this before the view exists: onResume then loads instead.
        if (isVisibleToUser && !dataRequested && isResumed())
        {
            dataRequested = true;

            // A positive modification time means a cached file exists. Age is compared with
            // currentTimeMillis against 30 × 60 × 1000 = 1,800,000 ms. A file written 20 minutes
            // ago loads without a fetch; one written 45 minutes ago loads and then fetches.
            long lLastModified = Common.getModifiedTime(cActivity, "students.json");
            if (lLastModified > 0)
            {
                new LoadChildrenTask(System.currentTimeMillis() > lLastModified + (30 * 60 * 1000)).execute(new Void[0]);
            }
            else
            {
                // With no usable time, the fetch comes first, and it loads the list only after a
                // successful save.
                new FetchChildrenTask().execute(new Void[0]);
            }
        }
    }

    /**
     * Reads students.json off the main thread and merges it into the list on the main thread;
     * refreshOnLoad decides whether a fetch follows the merge.
     */
    public class LoadChildrenTask extends AsyncTask
    {
        public boolean refreshOnLoad;

        public LoadChildrenTask(boolean refreshOnLoad)
        {
            this.refreshOnLoad = refreshOnLoad;

            // Resets and styles the snackbar, which an earlier error may have changed, on the
            // thread that creates the task. onPreExecute then shows it before the read starts.
            objSnackbar.setText("Refreshing ...").setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            objSnackbar.show();
        }

        public String readStudentsFile(Void... voids)
        {
            return Common.readFile(cActivity, "students.json");
        }

        @Override
        public void onPostExecute(Object result)
        {
            parseStudents((String) result);
        }

        /**
         * Every execute call here passes new Void[0], which Java hands over as the params array
         * itself, so the Void[] cast holds.
         */
        @Override
        public String doInBackground(Object... params)
        {
            return readStudentsFile((Void[]) params);
        }

        public void parseStudents(String response)
        {
            try
            {
                // A null or empty file skips parsing but still dismisses the snackbar and falls
                // through to the placeholder check.
                if (response != null && !response.equalsIgnoreCase(""))
                {
                    JSONArray objStudents = new JSONArray(response);

                    for (int i = 0; i < objStudents.length(); i++)
                    {
                        // Each entry needs every key read here, because getString and
                        // getJSONObject throw on a missing one, and Id must parse as an integer.
                        // The first failure ends the loop, keeps the children already added and
                        // shows the error snackbar.
                        int iStudent = Integer.valueOf(objStudents.getJSONObject(i).getString("Id"));
                        String sName = objStudents.getJSONObject(i).getString("Name");
                        String sRegistrationNo = objStudents.getJSONObject(i).getString("RegistrationNo");
                        String sClass = objStudents.getJSONObject(i).getString("Class");
                        String sSection = objStudents.getJSONObject(i).getString("Section");
                        String sSchool = objStudents.getJSONObject(i).getString("School");
                        String sGender = objStudents.getJSONObject(i).getString("Gender");
                        String sStatus = objStudents.getJSONObject(i).getString("Status");
                        String sPicture = objStudents.getJSONObject(i).getString("Picture");

                        // The nested info objects are kept inside Child as JSON strings.
                        JSONObject objPersonalInfo = objStudents.getJSONObject(i).getJSONObject("PersonalInfo");
                        String sPersonalInfo = objPersonalInfo.toString();

                        JSONObject objEmergencyInfo = objStudents.getJSONObject(i).getJSONObject("EmergencyInfo");
                        String sEmergencyInfo = objEmergencyInfo.toString();

                        JSONObject objFatherInfo = objStudents.getJSONObject(i).getJSONObject("FatherInfo");
                        String sFatherInfo = objFatherInfo.toString();

                        JSONObject objMotherInfo = objStudents.getJSONObject(i).getJSONObject("MotherInfo");
                        String sMotherInfo = objMotherInfo.toString();

                        Child objChild = new Child(iStudent, sName, sRegistrationNo, sClass, sSection, sSchool, sGender, sStatus, sPicture, sPersonalInfo, sEmergencyInfo, sFatherInfo, sMotherInfo);
                        if (!objAdapter.exists(objChild))
                        {
                            // The placeholder is removed just before the first real child goes in,
                            // so it never shares the list with one.
                            if (objAdapter.getItemCount() == 1 && alChilds.get(0).iStudent == 0)
                            {
                                objAdapter.remove(0);
                            }

                            objAdapter.add(objChild);
                        }
                    }

                    // Scrolls to the last row, which under top insertion is the earliest-added
                    // child.
                    rvChilds.scrollToPosition(objAdapter.getItemCount() - 1);
                }

                objSnackbar.dismiss();
            }
            catch (Exception ex)
            {
                objSnackbar.setText("An ERROR occurred, please re-login in the app");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                objSnackbar.show();
            }

            // Runs after both success and failure: an empty list gets the id-0 placeholder, so the
            // empty layout shows.
            if (objAdapter.getItemCount() == 0)
            {
                objAdapter.add(new Child());
            }

            // This also runs after a parse failure, so a stale cache that failed to parse is still
            // fetched again.
            if (refreshOnLoad)
            {
                new FetchChildrenTask().execute(new Void[0]);
            }
        }
    }

    /**
     * Posts AccountId to students.php off the main thread and handles the reply on the main
     * thread; it shows no progress of its own.
     */
    public class FetchChildrenTask extends AsyncTask
    {
        @Override
        public void onPostExecute(Object result)
        {
            saveStudents((String) result);
        }

        @Override
        public String doInBackground(Object... params)
        {
            return requestStudents((Void[]) params);
        }

        public String requestStudents(Void... voids)
        {
            ContentValues objPost = new ContentValues();
            objPost.put("AccountId", App.sAccountId);

            return API.POST("students.php", objPost);
        }

        /**
         * Only a reply whose Status is OK and that carries a Students array gets written. A
         * successful write starts a load with refreshOnLoad false, which ends the cycle. Any other
         * reply, including one that isn't JSON, falls into the empty catch and leaves the list as
         * it was.
         */
        public void saveStudents(String response)
        {
            try
            {
                JSONObject objResult = new JSONObject(response);
                if (objResult.getString("Status").equalsIgnoreCase("OK"))
                {
                    if (Common.writeFile(cActivity, "students.json", objResult.getJSONArray("Students").toString()))
                    {
                        new LoadChildrenTask(false).execute(new Void[0]);
                    }
                }
            }
            catch (Exception ex)
            {
            }
        }
    }
}
