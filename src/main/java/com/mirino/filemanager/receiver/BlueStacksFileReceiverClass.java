/*
 * Asks a frontend over HTTP for shared files that match an intent's MIME type, then moves the
 * returned files from a mounted shared folder into external storage under DCIM/SharedFolder.
 * SendHttpRequestFrontend stores the MIME type and a single/multiple flag in fields, then starts
 * an AsyncTask. On its worker thread the task reads the frontend address from a system property,
 * POSTs the two values, and splits the tab-separated reply into file names. Each name is copied
 * while free space stays above 250 MB, and the source is deleted only when its copy succeeded. The
 * reply string, not the copy outcome, goes back on the UI thread to one of the listener's three
 * callbacks.
 */
package com.mirino.filemanager.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;

import com.mirino.filemanager.BlueStacksFileSharerActivity;
import com.mirino.filemanager.R;
import com.mirino.filemanager.interfaces.OnTaskCompletedInterface;
import com.mirino.filemanager.utils.Logger;
import com.mirino.filemanager.utils.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class BlueStacksFileReceiverClass {

    /**
     * Holds one flag per name in the reply, in split order, and is reallocated on each run. A flag
     * turns true only when copyFile reports a successful copy; skipped, uncopied or failed entries
     * stay false.
     */
    public static boolean[] fileMoved;
    private final OnTaskCompletedInterface listener;
    /**
     * Cursor into fileMoved. It advances for both skipped and copied entries so the flags stay
     * aligned with the names, but it does not advance past the free-space stop.
     */
    private int indexFileMoved;
    private static final String TAG = "com.mirino.filemanager." + BlueStacksFileReceiverClass.class.getSimpleName();

    private String inputPath;
    private String mimeType;
    private String filesNo;

    /**
     * The listener is also cast to the sharer activity to read string resources on failure, so any
     * other implementation causes a ClassCastException on those paths.
     */
    public BlueStacksFileReceiverClass(OnTaskCompletedInterface listener) {
        this.listener = listener;
    }

    // Method which sends the http request to windows for the file
    public void SendHttpRequestFrontend(Context context, Intent intent) {
        // Get mime type from the intent
        mimeType = intent != null ? intent.getType() : null;
        // Decide whether a single file or multiple files are requested
        if (intent != null && intent.getAction() != null &&
                intent.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE) &&
                (Boolean) intent.getExtras().get(Intent.EXTRA_ALLOW_MULTIPLE) == true)
            filesNo = new String("multiple");
        else if (intent != null && intent.getAction() != null)
            filesNo = new String("single");
        else
            filesNo = new String("multiple");

        // Execute Asynchronous Http call
        AsyncHttpClient httpClientAsyc = new AsyncHttpClient(context);
        // No parameters are passed; the task reads mimeType and filesNo from the outer fields
        // instead. That is why they are assigned first. With an action and EXTRA_ALLOW_MULTIPLE
        // true the flag is "multiple", with an action alone it is "single", and with a null intent
        // or no action it is "multiple".
        httpClientAsyc.execute();
    }

    /**
     * Being a non-static inner class lets the task read the outer fields and the listener; its
     * String result is handed to onPostExecute on the UI thread.
     */
    public class AsyncHttpClient extends AsyncTask<String, Integer, String> {

        private final Context context;

        private HttpParams httpParams;

        private HttpClient httpClient;

        private HttpPost httpPost;

        private HttpResponse httpResponse;

        private int mTimeout;

        /**
         * Stays null if getprop fails; building the HttpPost from it then throws, and the resource
         * fallback is used.
         */
        private String frontendPath;

        private String[] files;

        AsyncHttpClient(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            // Ask the windows frontend for the shared files, then move them
            // from /mnt/windows/BstSharedFolder to the sd card

            String inputPath = new String("/mnt/windows/BstSharedFolder/");
            // The directory is created below only when external storage is mounted.
            String outputPath = new String(Environment.getExternalStorageDirectory() + "/DCIM/SharedFolder/");
            try {
                Process prop = Runtime.getRuntime().exec("getprop bst.windowsFrontend.addr");
                InputStream stream = prop.getInputStream();
                String output = "";
                byte[] buffer = new byte[1024];
                int size;
                while ((size = stream.read(buffer)) > 0) {
                    output += new String(buffer, 0, size);
                }
                stream.close();
                prop.waitFor();
                Logger.qaLog(Logger.DEBUG, TAG, output);
                frontendPath = "http://" + output.trim() + "/getwindowsfiles";
            } catch (Exception e) {
                Logger.qaLog(Logger.ERROR, TAG, e.getLocalizedMessage());
            }

            String responseFile = null;
            try {
                Logger.qaLog(Logger.DEBUG, TAG, frontendPath);
                // If the property-derived address cannot form a request, the address from the
                // string resources is used instead.
                try {
                    httpPost = new HttpPost(frontendPath);
                } catch (Exception e) {
                    Logger.qaLog(Logger.DEBUG, TAG, e.getLocalizedMessage());
                    frontendPath = ((BlueStacksFileSharerActivity) listener)
                            .getResources().getString(R.string.frontend_path);
                    httpPost = new HttpPost(frontendPath);
                }

                ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

                // Send mime type and file count query params
                nameValuePair.add(new BasicNameValuePair("filesNo", filesNo));
                nameValuePair.add(new BasicNameValuePair("mimeType", mimeType));

                // Send a post request to the server
                httpParams = new BasicHttpParams();

                // The same value in milliseconds caps both connecting and waiting for response
                // data.
                mTimeout = 180000; // three minutes
                HttpConnectionParams.setConnectionTimeout(httpParams,
                        mTimeout);

                HttpConnectionParams.setSoTimeout(httpParams,
                        mTimeout);

                httpClient = new DefaultHttpClient(httpParams);

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));

                httpResponse = httpClient.execute(httpPost);

                // The body is expected to be file names separated by tabs.
                responseFile = EntityUtils.toString(httpResponse
                        .getEntity());

            } catch (Exception e) {
                // Any failure in building or sending the request becomes a string starting with
                // "Error : ", which onPostExecute checks for. The copy loop still runs on it, but
                // copyFile copies nothing for a source that does not exist.
                Logger.releaseLog(Logger.ERROR, TAG, e.getLocalizedMessage());
                responseFile = "Error : " + ((BlueStacksFileSharerActivity) listener)
                        .getResources().getString(R.string.unable_copy);
            }

            // copy response files from /mnt/windows/BstSharedFolder
            // to the android sd card frontend folder
            String state = Environment.getExternalStorageState();
            Logger.releaseLog(Logger.DEBUG, TAG,
                    "External storage status: " + state);

            long freeSpace;
            // Read-only mounts are accepted here too; a copy into them just fails and leaves its
            // flag false.
            if (state.equals(Environment.MEDIA_MOUNTED) ||
                    state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {

                File extr = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(extr.getPath());
                // Block size is read once; only the available-block count is refreshed per file.
                long blockSize = stat.getBlockSizeLong();
                stat.getBlockCountLong();
                long availBlocks = stat.getAvailableBlocksLong();

                // Make the directory if it does not exist
                File outputfile = new File(outputPath);
                if (!outputfile.exists()) {
                    // mkdir creates only the last level, so the DCIM parent must already exist.
                    outputfile.mkdir();
                }
                // An empty reply splits into one empty name. Its source is the shared folder
                // itself, which isInsideFolder rejects, so it is skipped.
                files = responseFile.split("\\t");
                fileMoved = new boolean[files.length];
                indexFileMoved = 0;
                // Copy every file inside folder
                for (String file : files) {
                    // Move the file to shared folder
                    File sourceFile = new File(inputPath + file);
                    File destFile = new File(outputfile + "/" + file);
                    // Names that resolve outside either folder are skipped. For example, "../x"
                    // canonicalizes to /mnt/windows/x, which does not start with the shared folder
                    // path plus a separator.
                    if (!isInsideFolder(new File(inputPath), sourceFile)
                            || !isInsideFolder(outputfile, destFile)) {
                        Logger.releaseLog(Logger.VERBOSE, TAG, "Skipping file outside shared folder: " + file);
                        indexFileMoved++;
                        continue;
                    }
                    // move sourceFile to the destFile path; free space is measured again after
                    // each copy
                    stat.restat(extr.getPath());
                    availBlocks = stat.getAvailableBlocksLong();
                    // Free space is taken as what would remain after this copy. With 300 MB
                    // available and a 60 MB file, 240 MB is left, which is under 250 MB, so the
                    // loop stops and every later flag stays false.
                    freeSpace = (availBlocks * blockSize) - sourceFile.length();
                    if (freeSpace < 250 * 1024 * 1024) {
                        Logger.releaseLog(Logger.VERBOSE, TAG,
                                "size free is less than 250MB" + (availBlocks * blockSize));
                        break;
                    } else {
                        copyFile(sourceFile, destFile, indexFileMoved);
                        // Deleting only after a confirmed copy turns the copy into a move without
                        // losing a file whose copy failed.
                        if (fileMoved[indexFileMoved]) {
                            sourceFile.delete();
                        }
                        indexFileMoved++;
                    }

                }
            }
            // The caller gets the raw reply; which files actually moved is visible only through
            // the static fileMoved array.
            return responseFile;
        }

        @Override
        protected void onPostExecute(String responseFile) {
            Logger.qaLog(Logger.DEBUG, TAG,
                    "post response = " + responseFile);
            //Display message for file sent/not sent
            if (responseFile.contains("Error : ")
                    || responseFile.compareToIgnoreCase("false") == 0) {
                listener.onTaskCompleted();
            } else if (responseFile.contains("\t")) {
                String[] retStrs = responseFile.split("\t");
                listener.onTaskCompleted(retStrs);
            } else {
                listener.onTaskCompleted(responseFile);
            }
        }
    };

    /**
     * Both paths are canonicalized, and the base gets a trailing separator so that /a/shared does
     * not accept /a/sharedX/f. The folder itself is not counted as inside. An IOException counts
     * as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * counter must be a valid index into fileMoved. On an exception, or when the source is
     * missing, the flag keeps its false default.
     */
    private void copyFile(File sourceFile, File destFile, int counter) {
        try {
            if (sourceFile.exists()) {
                if (!destFile.exists())
                    destFile.createNewFile();
                fileMoved[counter] = Util.copyFile(sourceFile, destFile);
            }
        } catch (Exception e) {
            Logger.releaseLog(Logger.ERROR, TAG, "Exception in copyfile");
            e.printStackTrace();
        }
    }
}
