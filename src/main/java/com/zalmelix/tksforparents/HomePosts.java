/*
 * Lists the account's posts through PortalList, turning each entry of the "Posts" array into a
 * Post and opening HomePostsDetail with it.
 */
package com.zalmelix.tksforparents;

import org.json.JSONException;
import org.json.JSONObject;

public class HomePosts extends PortalList {

    public HomePosts() {
        super("posts.php", "Posts", "Post", HomePostsDetail.class);
    }

    @Override
    protected Comparable parse(JSONObject joItem) throws JSONException {
        // Every key here must be present or the whole reply is dropped; the comments and pictures
        // are passed as JSONArray objects, not as text.
        return new Post(joItem.getInt("Id"), joItem.getString("Title"), joItem.getString("Category"),
                joItem.getString("DateTime"), joItem.getString("Summary"), joItem.getString("Details"),
                joItem.getString("Picture1"), joItem.getString("Picture2"), joItem.getString("Picture3"),
                joItem.getString("VideoUrl"), joItem.getInt("Comments"), joItem.getJSONArray("CommentsList"),
                joItem.getJSONArray("Pictures"), joItem.getString("PostUrl"));
    }

    @Override
    protected String[] getRow(Object item) {
        return new String[]{((Post) item).getTitle(), ((Post) item).sDateTime};
    }
}
