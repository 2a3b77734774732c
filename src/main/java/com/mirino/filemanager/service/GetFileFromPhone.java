/*
 * Receives one file over a plain TCP socket and saves it in a fixed folder on external storage,
 * showing progress and result in a notification. The intent must carry the "server", "port" and
 * "file_name" extras. onHandleIntent first posts a "Copying" notice, then copies the socket stream
 * into the file. When MainActivity has a live instance, it then refreshes the public directory and
 * reopens MainActivity on the gallery option. Last, it posts the result under the same
 * notification id.
 */
package com.mirino.filemanager.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import androidx.core.app.NotificationCompat;

import com.mirino.filemanager.MainActivity;
import com.mirino.filemanager.R;
import com.mirino.filemanager.utils.Constants;
import com.mirino.filemanager.utils.Logger;
import com.mirino.filemanager.utils.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class GetFileFromPhone extends IntentService {
    private static final String TAG = "com.mirino.filemanager" + GetFileFromPhone.class.getSimpleName();

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public GetFileFromPhone(String name) {
        super(name);
    }

    /**
     * The system creates services through a no-argument constructor, so this one supplies the
     * fixed worker name.
     */
    public GetFileFromPhone() {
        super("GetFileFromPhone");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            Logger.qaLog(Logger.DEBUG, TAG, "intent is null");
            return;
        }

        if (intent.getExtras() == null) {
            Logger.qaLog(Logger.DEBUG, TAG, "getExtras is null");
            return;
        }
        // If any one of the three keys is missing, the method returns before any notification is
        // posted.
        if (!intent.getExtras().containsKey("file_name") || !intent.getExtras().containsKey("port") || !intent.getExtras().containsKey("server")) {
            Logger.qaLog(Logger.DEBUG, TAG, "no data in extras");
            return;
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setContentTitle("Copying")
                .setAutoCancel(true)
                .setContentText("Getting file(s) from Phone")
                .setSmallIcon(R.drawable.ic_launcher)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // The same intent backs the notification tap and the direct launch further down; the flags
        // and option are added here only when MainActivity is alive.
        Intent newIntent = new Intent(GetFileFromPhone.this, MainActivity.class);
        if (MainActivity.getInstance() != null) {
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            newIntent.putExtra(Constants.ARG_OPTION, Constants.OPTION_GALLERY);
        }

        PendingIntent resultIntent = PendingIntent.getActivity(GetFileFromPhone.this, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(resultIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is reused for the final notify, so the result replaces this progress notice instead
        // of adding a second one.
        notificationManager.notify(0, notificationBuilder.build());

        boolean copied = false;
        Socket socket = null;
        BufferedOutputStream bos = null;
        try {
            String serverIp = intent.getExtras().getString("server");
            Logger.qaLog(Logger.DEBUG, TAG, "serverIp : " + serverIp);

            String serverPort = intent.getExtras().getString("port");
            Logger.qaLog(Logger.DEBUG, TAG, "serverPort : " + serverPort);
            String fileName = intent.getExtras().getString("file_name");
            Logger.qaLog(Logger.DEBUG, TAG, "fileName : " + fileName);
            // Keep only the last path segment so the file stays inside the target folder
            if (fileName != null) {
                fileName = new File(fileName).getName();
            }

            socket = new Socket(serverIp, Integer.parseInt(serverPort));

            byte[] bytes;
            InputStream in;
            FileOutputStream fos;
            int count;
            File publicDirectory = new File(Environment.getExternalStorageDirectory(), "/DCIM/BlueStacksCompanion");
            publicDirectory.mkdirs();
            // For example, a file_name of "pics/a.png" has already been cut to "a.png", so it
            // lands directly in the folder created above.
            File fileNameFromResponse = new File(Environment.getExternalStorageDirectory(), "/DCIM/BlueStacksCompanion/" + fileName);
            // Each read fills at most 1024 bytes, and only the count actually read is written.
            bytes = new byte[1024];
            in = socket.getInputStream();
            fos = new FileOutputStream(fileNameFromResponse);
            bos = new BufferedOutputStream(fos);

            // Copy everything the sender writes until the stream ends
            count = in.read(bytes, 0, bytes.length);
            // read returns -1 once the sender closes its side, which ends the loop; with a
            // non-empty buffer it never returns 0.
            while (count > 0) {
                bos.write(bytes, 0, count);
                count = in.read(bytes, 0, bytes.length);
            }
            bos.close();
            socket.close();
            // Set only after the whole stream has been written and the file closed, so any
            // exception leaves it false.
            copied = true;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // On a failure the socket and the file are closed too.
            try {
                if (bos != null) bos.close();
                if (socket != null) socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // This step depends only on MainActivity being alive, so it runs whether or not the copy
        // succeeded.
        if (MainActivity.getInstance() != null) {
            Util.getInstance(this.getApplicationContext()).updatePublicDirectory();
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            newIntent.putExtra(Constants.ARG_OPTION, Constants.OPTION_GALLERY);
            getApplicationContext().startActivity(newIntent);
        }

        // This runs after a caught IOException too, because the catches above only print the
        // trace; the notice then tells of the failure.
        notificationBuilder.setContentTitle(copied ? "File Copied." : "File not copied.");
        notificationBuilder.setContentText(copied ? "File copied in BlueStacksCompanion folder."
                : "The file could not be copied from the phone.");
        notificationManager.notify(0, notificationBuilder.build());
    }
}
