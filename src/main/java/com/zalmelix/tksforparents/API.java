package com.zalmelix.tksforparents;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the school portal's parents API. The base URL is the portal's own unless the
 * "portal.url" system property points elsewhere, such as a stand-in on this machine.
 */
public class API {

    public static String getBaseUrl() {
        return System.getProperty("portal.url", "https://portal.example/api/parents/");
    }

    /**
     * Posts the values form-encoded to the base URL plus name, and returns the reply body, or ""
     * when the request fails.
     */
    public static String POST(String name, ContentValues values) {
        try {
            StringBuilder sbBody = new StringBuilder();
            for (String sKey : values.keySet()) {
                if (sbBody.length() > 0) sbBody.append('&');
                sbBody.append(URLEncoder.encode(sKey, "UTF-8")).append('=').append(URLEncoder.encode(values.getAsString(sKey), "UTF-8"));
            }

            HttpURLConnection connection = (HttpURLConnection) new URL(getBaseUrl() + name).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            OutputStream output = connection.getOutputStream();
            output.write(sbBody.toString().getBytes("UTF-8"));
            output.close();

            InputStream input = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) != -1) {
                reply.write(buffer, 0, length);
            }
            input.close();

            return reply.toString("UTF-8");
        } catch (Exception e) { return ""; }
    }
}
