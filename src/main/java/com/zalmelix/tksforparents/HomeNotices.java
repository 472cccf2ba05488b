/*
 * Lists the account's notices through PortalList, turning each entry of the "Notices" array into a
 * Notice and opening HomeNoticesDetail with it.
 */
package com.zalmelix.tksforparents;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeNotices extends PortalList {

    public HomeNotices() {
        super("notices.php", "Notices", "Notice", HomeNoticesDetail.class);
    }

    @Override
    protected Comparable parse(JSONObject joItem) throws JSONException {
        // The attachments array is kept as its JSON text.
        return new Notice(joItem.getInt("Id"), joItem.getString("Title"), joItem.getString("Notice"),
                joItem.getString("Date"), joItem.getJSONArray("Attachments").toString());
    }

    @Override
    protected String[] getRow(Object item) {
        return new String[]{((Notice) item).getTitle(), ((Notice) item).sDate};
    }
}
