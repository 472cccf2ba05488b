/*
 * Static helpers shared by the app's screens and services. Per-account private files are named
 * "<App.sAccountId>-<App.sUsername>-<name>", so those two static fields must be set before any
 * file call, or the call reads and writes under a different name. writeFile records a write time
 * for each such name in the "Files" JSON of the "AppInfo" preferences, and writeNotification keeps
 * a short JSON log built on readFile and writeFile. addToDownloads queues DownloadManager requests
 * and stores their ids under "Downloads". downloadCompleted handles only those stored ids, then
 * opens the file through openApp or shows a toast, and asks the media scanner to index it.
 */
package com.zalmelix.tksforparents;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"unused", "ResultOfMethodCallIgnored", "TryFinallyCanBeTryWithResources"})
public class Common {


    // Returns the whole file as Base64 text, or "" on any IOException, including a missing file.
    // Base64.DEFAULT breaks the output into lines. A null path throws NullPointerException at
    // startsWith, because only IOException is caught.
    public static String getFileData(String sFilePath) {
        try {
            if (sFilePath.startsWith("file:/"))
                sFilePath = sFilePath.replace("file:///", "/").replace("file:/", "/");

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            InputStream input = new FileInputStream(sFilePath);

            // Copies in 8 KB chunks until read returns -1; the finally closes the stream even when
            // a read throws.
            byte[] buffer = new byte[8192];
            int length;
            try {
                while((length=input.read(buffer)) != -1) {
                    output.write(buffer,0,length);
                }
            } finally {
                input.close();
            }

            byte[] bytes=output.toByteArray();
            return Base64.encodeToString(bytes, Base64.DEFAULT);
        }
        catch (IOException e) { return ""; }
    }

    // Reads the account-prefixed private file line by line and joins the lines without their
    // terminators, so "a\nb" comes back as "ab". Any exception, such as a missing file, gives
    // null.
    public static String readFile(Context context, String filename) {
        try {
            StringBuffer sb = new StringBuffer();
            BufferedReader bReader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(
                            App.sAccountId + "-" + App.sUsername + "-" + filename)));

            String line;
            try {
                while ((line = bReader.readLine())!=null) {
                    sb.append(line);
                }
            } finally {
                bReader.close();
            }

            return sb.toString();
        } catch (Exception e) { return null; }
    }

    // Overwrites the file rather than appending, using the platform default charset. It then
    // stamps the time under the bare filename, because setModifiedTime adds the account prefix
    // itself. The stamp's result is ignored, so true means only that the bytes were written.
    public static boolean writeFile(Context context, String filename, String content) {
        try {
            FileOutputStream oFOS = context.openFileOutput(
                    App.sAccountId + "-" + App.sUsername + "-" + filename, Context.MODE_PRIVATE);
            try {
                oFOS.write(content.getBytes());
            } finally {
                oFOS.close();
            }

            setModifiedTime(context, filename);
            return true;
        } catch (Exception e) { return false; }
    }

    // Appends one entry to the account's notifications.json array and rewrites the whole file.
    // Each new Id is one more than the last entry's Id, so entries must stay in append order.
    public static boolean writeNotification(Context context, String title, String message, String time) {
        try {
            JSONObject oItem;
            JSONArray aList;

            String sFileContent = readFile(context, "notifications.json");

            // A missing file (null) or an empty file starts a fresh array.
            if ((sFileContent == null) || (sFileContent.equalsIgnoreCase("")))
                sFileContent = "[]";

            aList = new JSONArray(sFileContent);

            oItem = new JSONObject();
            // An empty list gives iId 0 and a new Id of 1; a last entry with Id 7 gives a new Id
            // of 8.
            int iId = aList.length() == 0 ? 0 : aList.getJSONObject(aList.length() - 1).getInt("Id");
            oItem.put("Id", iId + 1);
            oItem.put("Title", title);
            oItem.put("Message", message);
            oItem.put("DateTime", time);

            aList.put(oItem);

            // Trimming starts once the previous last Id is above 25, and the loop drops entries it
            // finds with an Id below iId - 25. For iId 30 the threshold is 5.
            if (iId > 25) {
                for (int i = 0; i < aList.length(); i++) {
                    if (aList.getJSONObject(i).getInt("Id") < (iId - 25))
                        aList.remove(i);
                }
            }

            // writeFile also refreshes this file's modified time.
            return writeFile(context, "notifications.json", aList.toString());
        } catch (Exception e) { return false; }
    }

    // Stores the current epoch milliseconds under the account-prefixed name. It reads the whole
    // "Files" object, changes one key and writes it back. commit() is synchronous, so a following
    // getModifiedTime sees the new value.
    public static boolean setModifiedTime(Context context, String sFileName) {
        try {
            SharedPreferences oSharedPref = context.getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor oEditor = oSharedPref.edit();

            String sFiles = oSharedPref.getString("Files","");
            JSONObject oFiles = new JSONObject();
            // An empty preference starts an empty object, so the first write creates the map.
            if (!sFiles.equalsIgnoreCase("")) oFiles = new JSONObject(sFiles);

            oFiles.put(App.sAccountId + "-" + App.sUsername + "-" + sFileName, System.currentTimeMillis());

            oEditor.putString("Files",oFiles.toString());
            oEditor.commit();

            return true;
        } catch (Exception e) { return false; }
    }

    // Returns the stored milliseconds, or 0 when the name has no entry or the JSON cannot be
    // parsed, so 0 also means never written. The value is stored as a number and read back with
    // getString, which JSONObject converts to text before Long.valueOf.
    public static long getModifiedTime(Context context, String sFileName) {
        try {
            SharedPreferences oSharedPref = context.getSharedPreferences("AppInfo", Context.MODE_PRIVATE);

            String sFiles = oSharedPref.getString("Files","");
            JSONObject oFiles = new JSONObject();
            if (!sFiles.equalsIgnoreCase("")) oFiles = new JSONObject(sFiles);

            if (oFiles.has(App.sAccountId + "-" + App.sUsername + "-" + sFileName))
                return Long.valueOf(oFiles.getString(App.sAccountId + "-" + App.sUsername + "-" + sFileName));
        } catch (Exception e) { }
        return 0;
    }


    // Passes false, so a successful download shows a toast instead of opening the file.
    public static void downloadCompleted(Activity activity, Context context, long lDownloadId) {
        downloadCompleted(activity, context, lDownloadId, false);
    }

    // Acts only on ids that addToDownloads saved under "Downloads"; an id from any other download
    // is skipped without a query. Every failure, including a missing cursor row, is swallowed by
    // the outer catch.
    @SuppressLint("Range")
    public static void downloadCompleted(Activity activity, Context context, long lDownloadId, boolean bOpenFile) {
        try {
            SharedPreferences oSharedPref = activity.getSharedPreferences("AppInfo", Context.MODE_PRIVATE);

            JSONArray aIds = new JSONArray(oSharedPref.getString("Downloads","[]"));

            for (int i=0; i<aIds.length(); i++) {
                if (aIds.getLong(i) == lDownloadId) {

                    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(lDownloadId);
                    Cursor cursor = downloadManager.query(query);
                    try {
                        // The return value is not checked. If DownloadManager has no row for the
                        // id, the following getInt throws and the outer catch ends the method.
                        cursor.moveToFirst();

                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                        String fileLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                        // On success, bOpenFile picks between opening the local URI and a toast
                        // with the title. The scan runs either way, with a MIME type guessed from
                        // the title.
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            if (bOpenFile)
                                openApp(activity, fileLocalUri);
                            else
                                Toast.makeText(context, title + " downloaded successfully", Toast.LENGTH_LONG).show();

                            // This has its own catch, so a scan failure cannot reach the outer
                            // handler after the file was already opened or announced.
                            try {
                                MediaScannerConnection.scanFile(context,
                                        new String[]{Uri.parse(fileLocalUri).getPath()},
                                        new String[]{Common.getMimeType(title)}, null);
                            } catch (Exception ignored) { }
                        }
                        else if (status == DownloadManager.STATUS_FAILED) {
                            // Other states, such as pending, running or paused, produce no
                            // message.
                            Toast.makeText(context, "Download request failed, please re-try", Toast.LENGTH_LONG).show();
                        }
                    } finally {
                        cursor.close();
                    }
                    // Stops after the first match, so an id saved twice is handled once.
                    break;
                }
            }

        } catch (Exception e) {  }
    }

    // Converts "yyyy-MM-dd HH:mm:ss" into a day-month-name-year form with a 12-hour clock; for
    // example, hour 14 and minute 07 come out as "2:07 PM". Month names and AM/PM follow the
    // default locale. Unparseable or null input returns "".
    public static String formatDate(String sDate) {
        SimpleDateFormat sourceDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat formattedDateFormat = new SimpleDateFormat("dd-MMM-yyyy h:mm a", Locale.getDefault());

        try {
            return formattedDateFormat.format(sourceDateFormat.parse(sDate));
        } catch (Exception e) { return ""; }
    }

    // Returns the MD5 digest of the UTF-8 bytes as 32 lowercase hex characters. Both checked
    // exceptions become unchecked, because the Java platform is required to provide MD5 and UTF-8.
    public static String md5(String string) {
        byte[] hash;

        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("MD5 should be supported", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 should be supported", e);
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes "ff" rather than
            // "ffffffff". Byte 0x0A gives "a" and is padded to "0a", which keeps the width at two
            // characters per byte.
            if ((b & 0xFF) < 0x10) hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }

        return hex.toString();
    }

    public static String getUrlFileName(String url) {
        try {
            return new File(Uri.parse(url).getPath()).getName();
        } catch (Exception e) { return url.substring(url.lastIndexOf("/")+1); }
    }

    // Returns the text after the last dot, so "a.tar.gz" gives "gz". With no dot, lastIndexOf is
    // -1 and the whole name is returned; "" comes back only when an exception is thrown, such as
    // for null.
    public static String getFileExtension(String filename) {
        try { return filename.substring(filename.lastIndexOf(".")+1); } catch (Exception e) { return ""; }
    }

    // Cuts at the last dot, so "a.tar.gz" gives "a.tar". A dot in a directory part also counts:
    // "dir.v2/file" gives "dir".
    public static String getFileNameOnly(String url) {
        if (url.contains("."))
            return url.substring(0, url.lastIndexOf("."));
        else
            return url;
    }

    // Uses the same pattern that formatDate parses, so its output can be passed back through
    // formatDate.
    public static String getCurrentDateTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return simpleDateFormat.format(new Date());
    }


    // Defaults to a "tksforparents" folder at the root of shared external storage. On API 29 and
    // later it uses the app-specific external files directory instead. If that directory is null,
    // the NullPointerException is caught and the shared path remains. The mkdirs result is
    // ignored, and the returned path has no trailing separator.
    public static String getAppDir(Context context) {
        String file_path = (Environment.getExternalStorageDirectory().toString() + File.separator + "tksforparents" + File.separator);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                file_path = (context.getExternalFilesDir(null).getAbsolutePath() + File.separator + "tksforparents" + File.separator);
        } catch (Exception ignored) {}

        File dir = new File(file_path);
        try { dir.mkdirs(); } catch (Exception e) {  }

        return dir.getAbsolutePath();
    }


    // Returns the public Downloads directory and tries to create it if absent; the result of
    // mkdirs is not checked.
    public static String getDownloadsDir() {
        String file_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        File dir = new File(file_path);
        try { dir.mkdirs(); } catch (Exception e) {  }

        return dir.getAbsolutePath();
    }


    public static String getMimeType(String sFile) {
        String sMimeType = "";
        if (sFile.endsWith(".doc") || sFile.endsWith(".docx"))
            sMimeType = "application/msword";
        else if (sFile.endsWith(".pdf"))
            sMimeType = "application/pdf";
        else if (sFile.endsWith(".ppt") || sFile.endsWith(".pptx"))
            sMimeType = "application/vnd.ms-powerpoint";
        else if (sFile.endsWith(".xls") || sFile.endsWith(".xlsx"))
            sMimeType = "application/vnd.ms-excel";
        else if (sFile.endsWith(".zip") || sFile.endsWith(".rar"))
            sMimeType = "application/zip";
        else if (sFile.endsWith(".rtf"))
            sMimeType = "application/rtf";
        else if (sFile.endsWith(".wav") || sFile.endsWith(".mp3"))
            sMimeType = "audio/x-wav";
        else if (sFile.endsWith(".gif"))
            sMimeType = "image/gif";
        else if (sFile.endsWith(".jpg") || sFile.endsWith(".jpeg") || sFile.endsWith(".png"))
            sMimeType = "image/jpeg";
        else if (sFile.endsWith(".txt"))
            sMimeType = "text/plain";
        else if (sFile.endsWith(".3gp") || sFile.endsWith(".mpg") || sFile.endsWith(".mpeg") || sFile.endsWith(".mpe") || sFile.endsWith(".mp4") || sFile.endsWith(".avi"))
            sMimeType = "video/*";
        else sMimeType = "";
        return sMimeType;
    }


    // Uses the last segment of the URL path as the saved file name.
    public static void addToDownloads(Context context, String url) {
        addToDownloads(context, url, getUrlFileName(url));
    }

    // Queues the URL with DownloadManager. The download runs over mobile or Wi-Fi but not while
    // roaming, and its notification stays visible after it finishes.
    public static void addToDownloads(Context context, String url, String file) {
        boolean bFeeVoucher = false;
        String sMimeType = getMimeType(file);

        // Fee vouchers are saved as "<FeeId>.pdf"
        if (url.startsWith("https://portal.example/api/parents/download-fee.php?FeeId=")) {
            bFeeVoucher = true;
            // Takes the text after the last "=", so a URL ending "FeeId=1234" is saved as
            // "1234.pdf". The URL's own path would otherwise name the file after the script.
            file = url.substring(url.lastIndexOf("=")+1) + ".pdf";
            sMimeType = "application/pdf";
        }


        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        request.setTitle(file);
        request.setDescription("Downloading " + (bFeeVoucher ? "Fee Voucher # " : "File: ") + file);
        request.allowScanningByMediaScanner();
        request.setVisibleInDownloadsUi(true);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setAllowedOverRoaming(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        if ((sMimeType != null) && !(sMimeType.equalsIgnoreCase("")))
            request.setMimeType(sMimeType);

        // Up to three destinations are tried, and each later one only if the one before threw: the
        // public Downloads folder, then the absolute path from getDownloadsDir passed as the
        // directory type, then the app's external Downloads folder. bQueued starts false, so the
        // first attempt always runs.
        boolean bQueued = false;
        String sPath = Common.getDownloadsDir();

        if (!bQueued) {
            try {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file);
                bQueued = true;
            } catch (Exception ignored) {}
        }

        if (!bQueued) {
            try {
                request.setDestinationInExternalPublicDir(sPath, file);
                bQueued = true;
            } catch (Exception ignored) {}
        }

        if (!bQueued) {
            try {
                request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, file);
                bQueued = true;
            } catch (Exception ignored) {}
        }


        // The id is saved under "Downloads" so that downloadCompleted will recognise it. If saving
        // fails, the download still runs but its completion is skipped.
        if (bQueued) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            long lDownloadId = downloadManager.enqueue(request);

            try {
                SharedPreferences oSharedPref = context.getSharedPreferences("AppInfo", Context.MODE_PRIVATE);

                JSONArray aIds = new JSONArray(oSharedPref.getString("Downloads","[]"));
                aIds.put(lDownloadId);
                SharedPreferences.Editor oEditor = oSharedPref.edit();
                oEditor.putString("Downloads", aIds.toString());
                oEditor.commit();
            } catch (Exception ignored) { }

            final String sToast = "Starting " + (bFeeVoucher ? "Fee Voucher " : "") + "download ...";
            Toast.makeText(context, sToast, Toast.LENGTH_LONG).show();
        }
        else {
            // Reached only when all three destination calls threw, so nothing was queued.
            Toast.makeText(context, "Download request failed, please re-try", Toast.LENGTH_LONG).show();
        }
    }


    // Parses the string as a Uri, for example the local URI that DownloadManager reports.
    public static void openApp(Context context, String file) {
        openApp(context, Uri.parse(file));
    }

    public static void openApp(Context context, Uri path) {
        try {
            String filename = path.getLastPathSegment();
            String mimeType = Common.getMimeType(filename);
            if (mimeType.equalsIgnoreCase("")) mimeType = "*/*";

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(path, mimeType);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setDataAndType(FileProvider.getUriForFile(context.getApplicationContext(),
                        context.getPackageName() + ".provider", new File(path.getPath())), mimeType);
            }

            // When no app handles the type, the ActivityNotFoundException also ends up in the
            // toast.
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context.getApplicationContext(), "Unable to open the File, please re-try.", Toast.LENGTH_LONG).show();
        }
    }


    public static boolean isOnline(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true only when an active network exists and reports both available and
        // connected; no active network returns false.
        return ((conMgr.getActiveNetworkInfo() != null) && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected());
    }

    public static boolean isOffline(Context context) {
        return !isOnline(context);
    }
}
