/*
 * Builds a RecyclerView whose rows show a title and a date for each item. Every time the view is
 * created it starts a FetchTask that posts the request built by putRequest to sScript. The items
 * of the reply's sArray array are parsed by the subclass, sorted by their own compareTo, and
 * swapped into alItems. Clicking a row starts cDetail with the item under the sExtra key.
 * Subclasses supply parse and getRow and may add request fields by overriding putRequest.
 */
package com.zalmelix.tksforparents;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list that the portal serves for the account: fetched when the page is shown, newest first,
 * and each row opens its detail screen with the item as the extra that screen reads.
 */
public abstract class PortalList extends Fragment {
    /**
     * The script name appended to the API base URL.
     */
    protected final String sScript;
    /**
     * The key of the item array inside an "OK" reply.
     */
    protected final String sArray;
    /**
     * The intent extra key under which the clicked item is passed.
     */
    protected final String sExtra;
    protected final Class<?> cDetail;
    /**
     * Read live by the adapter, so it must only change on the main thread, followed by a notify
     * call.
     */
    protected final ArrayList<Comparable> alItems = new ArrayList<>();
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> objAdapter;

    protected PortalList(String script, String array, String extra, Class<?> detail) {
        sScript = script;
        sArray = array;
        sExtra = extra;
        cDetail = detail;
    }

    /**
     * The item for one entry of the reply's array.
     */
    protected abstract Comparable parse(JSONObject joItem) throws JSONException;

    /**
     * The title and the date that the item's row shows.
     */
    protected abstract String[] getRow(Object item);

    /**
     * Subclasses that override this call super first, so AccountId is always sent.
     */
    protected void putRequest(ContentValues cvRequest) {
        cvRequest.put("AccountId", App.sAccountId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView rvItems = (RecyclerView) inflater.inflate(R.layout.portal_list, container, false);
        rvItems.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter has no data of its own; every method reads alItems directly.
        objAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int iViewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.portal_list_item, parent, false)) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int iPosition) {
                // Final so the click listener can capture the item of this bind.
                final Object item = alItems.get(iPosition);
                ((TextView) viewHolder.itemView.findViewById(R.id.tvTitle)).setText(getRow(item)[0]);
                ((TextView) viewHolder.itemView.findViewById(R.id.tvDate)).setText(getRow(item)[1]);
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent objIntent = new Intent(getActivity(), cDetail);
                        // The item must also be Serializable, or this cast throws when the row is
                        // clicked.
                        objIntent.putExtra(sExtra, (Serializable) item);
                        startActivity(objIntent);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return alItems.size();
            }
        };
        rvItems.setAdapter(objAdapter);

        // The fetch runs every time the view is recreated, so the list is fetched again when the
        // page comes back.
        new FetchTask().execute(new Void[0]);

        return rvItems;
    }

    public class FetchTask extends AsyncTask {
        @Override
        public Object doInBackground(Object[] params) {
            ContentValues cvRequest = new ContentValues();
            // putRequest runs here, on the background thread.
            putRequest(cvRequest);
            return API.POST(sScript, cvRequest);
        }

        /**
         * A reply that isn't "OK", or that fails to parse, leaves the list as it was.
         */
        @Override
        public void onPostExecute(Object result) {
            try {
                JSONObject joResult = new JSONObject((String) result);
                if (joResult.getString("Status").equalsIgnoreCase("OK")) {
                    JSONArray jaItems = joResult.getJSONArray(sArray);
                    // Items are parsed into a separate list first, so a JSONException partway
                    // through leaves alItems unchanged.
                    ArrayList<Comparable> alParsed = new ArrayList<>();
                    for (int i = 0; i < jaItems.length(); i++)
                        alParsed.add(parse(jaItems.getJSONObject(i)));
                    // The order comes from each item class's compareTo.
                    Collections.sort(alParsed);
                    // An "OK" reply with an empty array clears the list.
                    alItems.clear();
                    alItems.addAll(alParsed);
                    objAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) { }
        }
    }
}
