/*
 * Holds one post with text fields, three picture fields, a video URL, a comment count and JSON
 * arrays of comments and pictures. JSONArray is not Serializable, so both arrays are marked
 * transient and written as JSON strings by custom writeObject and readObject hooks. The natural
 * order puts higher post ids first.
 */
package com.zalmelix.tksforparents;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

public class Post implements Serializable, Comparable {
    protected int iPost;
    protected String sTitle;
    protected String sCategory;
    protected String sDateTime;
    protected String sSummary;
    protected String sDetails;
    protected String sPicture1;
    protected String sPicture2;
    protected String sPicture3;
    protected String sVideoUrl;
    protected int iComments;
    /**
     * Transient because JSONArray cannot go through Java serialization. writeObject and readObject
     * carry it as a string.
     */
    protected transient JSONArray jaComments;
    protected transient JSONArray jaPictures;
    protected String sPostUrl;

    @Override
    public int compareTo(Object obj) {
        Post post = (Post) obj;
        if (iPost > post.iPost)
            return -1;
        else if (iPost == post.iPost)
            return 0;
        else
            return 1;
    }

    public String getTitle(){
        return sTitle;
    }

    /**
     * Replaces only the array and leaves iComments as it was. updateComments sets both together.
     */
    public void setComments(JSONArray jaComments){
        this.jaComments = jaComments;
    }

    public void updateComments(int iComments, JSONArray jaComments){
        this.iComments = iComments;
        this.jaComments = jaComments;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException{
        oos.defaultWriteObject();
        // The comments string is written before the pictures string, and readObject must read them
        // in that same order.
        oos.writeObject(jaComments.toString());
        oos.writeObject(jaPictures.toString());
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException, JSONException{
        ois.defaultReadObject();
        // Rebuilds each array by parsing the saved string. A string that cannot be parsed makes
        // deserialization fail with JSONException.
        jaComments = new JSONArray((String) ois.readObject());
        jaPictures = new JSONArray((String) ois.readObject());
    }

    public Post(){
        iPost = 0;
        sTitle = "";
        sCategory = "";
        sDateTime = "";
        sSummary = "";
        sDetails = "";
        sPicture1 = "";
        sPicture2 = "";
        sPicture3 = "";
        sVideoUrl = "";
        iComments = 0;
        // Unlike the string fields, both arrays start as null here.
        jaComments = null;
        jaPictures = null;
        sPostUrl = "";
    }

    public Post(
        int post, String title, String category, String dt, String summary, String details,
        String picture1, String picture2, String picture3, String videoUrl, int comments, JSONArray jaComments,
        JSONArray jaPictures, String sPostUrl
    ) {
        iPost = post;
        sTitle = title;
        sCategory = category;
        sDateTime = dt;
        sSummary = summary;
        sDetails = details;
        sPicture1 = picture1;
        sPicture2 = picture2;
        sPicture3 = picture3;
        sVideoUrl = videoUrl;
        iComments = comments;
        this.jaComments = jaComments;
        this.jaPictures = jaPictures;
        this.sPostUrl = sPostUrl;
    }
}
