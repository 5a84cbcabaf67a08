/*
 * Static helpers for the engagement code: reading and writing files and streams, unzipping render
 * archives into a folder, preferences, date formatting, network checks and daemon thread naming.
 * The stream helpers share copy(), which moves 8 KB at a time. None of them closes a stream it was
 * handed; close() is the quiet closer they use for their own.
 */
package app.engagement.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class IoUtils {

    private IoUtils() {
    }

    public static boolean isNullOrEmpty(CharSequence text) {
        return TextUtils.isEmpty(text);
    }

    public static boolean isNullOrEmpty(Map map) {
        return map == null || map.isEmpty();
    }

    public static SharedPreferences getPrefs(Context context, String name) {
        // Each name gets its own private preferences file, e.g. "settings" opens
        // "gainsight-px-settings".
        return context.getSharedPreferences("gainsight-px-" + name, Context.MODE_PRIVATE);
    }

    /**
     * The file's text, or null when it is missing or can't be read.
     */
    public static String read(File file) {
        // A missing file gives null without trying to open it; read errors give null too, so
        // callers can't tell the two apart.
        if (!file.exists()) {
            return null;
        }
        InputStream input = null;
        try {
            input = new FileInputStream(file);
            return read(input);
        } catch (IOException e) {
            return null;
        } finally {
            close(input);
        }
    }

    public static String read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output);
        // The bytes are always decoded as UTF-8; the input is read to its end but left open.
        return output.toString("UTF-8");
    }

    /**
     * Writes the stream to the file; on failure the file may be left incomplete.
     */
    public static void writeToFile(InputStream input, File file) {
        // Errors are swallowed, so the caller gets no sign of a partial write; the input stays
        // open.
        OutputStream output = null;
        try {
            output = new FileOutputStream(file);
            copy(input, output);
        } catch (IOException ignored) {
        } finally {
            close(output);
        }
    }

    /**
     * Unzips the archive into the folder, replacing the files that it holds.
     */
    public static void unzip(String zipFile, String directory) throws IOException {
        File target = new File(directory);
        createDirectory(target);
        // The trailing separator makes a sibling such as "render2" fail the prefix test for a
        // folder named "render".
        String root = target.getCanonicalPath() + File.separator;
        ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile));
        try {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                File file = new File(target, entry.getName());
                // an entry may not write outside the folder
                if (!file.getCanonicalPath().startsWith(root)) {
                    // An entry that escapes stops the unzip, and entries already written stay on
                    // disk.
                    throw new IOException("Bad zip entry: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    createDirectory(file);
                } else {
                    createDirectory(file.getParentFile());
                    OutputStream output = new FileOutputStream(file);
                    try {
                        // ZipInputStream reports end of stream at the end of the current entry, so
                        // this copies one entry only.
                        copy(zip, output);
                    } finally {
                        close(output);
                    }
                }
            }
        } finally {
            close(zip);
        }
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n = input.read(buffer); n != -1; n = input.read(buffer)) {
            output.write(buffer, 0, n);
        }
    }

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The response stream, or the error stream when the server answered with an error.
     */
    public static InputStream getStream(HttpURLConnection connection) throws IOException {
        try {
            // HttpURLConnection throws here for error statuses of 400 and up, while the body is
            // still readable from getErrorStream; with no error body, the original exception is
            // rethrown.
            return connection.getInputStream();
        } catch (IOException e) {
            InputStream error = connection.getErrorStream();
            if (error == null) {
                throw e;
            }
            return error;
        }
    }

    public static <T> T assertNotNull(T value, String name) {
        if (value == null) {
            // Returns the value so the check can be inlined; e.g. the name "context" gives the
            // message "context == null".
            throw new NullPointerException(name + " == null");
        }
        return value;
    }

    /**
     * ISO-8601 in UTC, with milliseconds.
     */
    public static String formatDate(Date date) {
        // A new format is made per call, since SimpleDateFormat keeps mutable state and can't be
        // shared across threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static void createDirectory(File directory) throws IOException {
        // The final isDirectory covers a folder that another thread created between the two
        // checks, which makes mkdirs return false.
        if (!directory.exists() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Could not create directory " + directory);
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static class NamedThreadFactory implements ThreadFactory {

        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable runnable) {
            // Names run Gainsight-1, Gainsight-2 and so on per factory; daemon threads don't keep
            // the JVM from exiting.
            Thread thread = new Thread(runnable, "Gainsight-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
