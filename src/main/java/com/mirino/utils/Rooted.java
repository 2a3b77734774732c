package com.mirino.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONObject;

public class Rooted {

    static String TAG = "Utils";

    public static String exec(String cmd)
    {
        return exec(new String[]{cmd});
    }

    public static String exec(String[] cmds)
    {
        JSONObject json = new JSONObject();
        try {
            // Returns null when su is absent, unlike the empty string returned on errors, so
            // callers can tell the two apart.
            if(!isRooted())
            {
                return null;
            }
            final StringBuilder out_sb = new StringBuilder();
            final StringBuilder err_sb = new StringBuilder();
            // Commands go to this shell's stdin, not its arguments; isRooted checks the same path.
            Process p = Runtime.getRuntime().exec("/system" + "/xbin" + "/bstk" + "/su");
            try (
                BufferedReader outReader = new BufferedReader(new InputStreamReader(p.getInputStream())) ;
                BufferedReader errReader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(p.getOutputStream(), "UTF-8") )
            )
            {
                for (String cmd: cmds) {
                    Log.d(TAG, cmd);
                    // Each command ends with a newline so the shell runs them one by one in order.
                    writer.write(cmd + "\n");
                }
                writer.write("exit");
                writer.flush();
                // Closing stdin sends end of input, so the shell exits once its output is read.
                writer.close();

                // Both outputs are read while the shell runs, the error output on a thread of its
                // own: a full pipe that nobody reads would block the shell and this wait for ever.
                Thread errDrain = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int size;
                            char[] buf = new char[4096];
                            while((size = errReader.read(buf)) > 0) {
                                err_sb.append(buf, 0, size);
                            }
                        } catch (IOException e) {
                            Log.w(TAG, "Exception: " + e.getMessage());
                        }
                    }
                });
                errDrain.start();
                int size;
                char[] buf = new char[4096];
                while((size = outReader.read(buf)) > 0) {
                    out_sb.append(buf, 0, size);
                }
                errDrain.join();
                int result = p.waitFor();
                // On success the result is JSON such as
                // {"exit_value":0,"out_string":"...","error_string":""}.
                json.put("exit_value", result);
                json.put("out_string", out_sb.toString());
                json.put("error_string", err_sb.toString());
                return json.toString();
            } catch (Exception e) {
                Log.w(TAG, "Exception: " + e.getMessage());
                return "";
            }
        } catch (Exception e) {
            Log.d("XXX", e.toString());
        }
        return "";
    }

    /**
     * Check if current device is rooted
     * @return true if the su binary is present
     */
    public static boolean isRooted() {
        return new File("/system" + "/xbin" + "/bstk" + "/su").isFile();
    }

}
