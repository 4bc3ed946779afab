/*
 * Two static helpers: one reads the app's three saved settings as a list of strings, the other
 * streams a file from a URL into the cache. The download hands each step of the copy to a
 * ProgressCallback, which posts it to the main thread.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import task.ProgressCallback;

public final class Utils {

    /**
     * Settings from "SaData": index 0 UserTheme, 1 LastAnek, 2 FirstAnek.
     */
    public static ArrayList<String> readSettings(Context context) {
        SharedPreferences data = context.getSharedPreferences("SaData", Context.MODE_PRIVATE);
        ArrayList<String> settings = new ArrayList<>();
        settings.add(data.getString("UserTheme", "WhiteTheme"));
        // A fresh install has neither key, so both ids read as "0".
        settings.add(data.getString("LastAnek", "0"));
        settings.add(data.getString("FirstAnek", "0"));
        return settings;
    }

    /**
     * Downloads the file at url into the cache dir, reporting the total length and the bytes read so far.
     */
    public static File downloadFile(Context context, String url, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // A non-200 reply throws before the file is opened, so an earlier download stays
                // as it was.
                throw new IOException("HTTP " + code + " for " + url);
            }
            // This is -1 when the server gives no length; it is passed on unchanged as the total.
            long total = connection.getContentLengthLong();
            // A fixed name, so each download overwrites the last.
            File file = new File(context.getCacheDir(), "update.apk");
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long read = 0;
                // This first report, with 0 read, is the one that sends the total; later reports
                // send only the running count. For example, a 20000-byte file whose reads each
                // fill the buffer gives reports at 0, 8192, 16384 and 20000.
                callback.report(total, read);
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    read += n;
                    callback.report(total, read);
                }
            }
            return file;
        } finally {
            // Runs after success and after any exception, including one thrown for the response
            // code.
            connection.disconnect();
        }
    }
}
