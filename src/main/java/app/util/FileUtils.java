/*
 * Path and storage helpers. Two static methods return the last slash-separated part of a URL.
 * Instance methods report free bytes on the data partition, the app's external files folder, and
 * the first path segment that contains a token.
 */
package app.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

public class FileUtils {

    public static String getFileName(final String url) {
        String[] urlChunks = url.split("/");

        return urlChunks[urlChunks.length - 1];
    }

    public static String getFileNameWithoutQuery(final String url) {
        String[] urlChunks = url.split("/");
        String fileName = urlChunks[urlChunks.length - 1];
        // split takes a regex, so the question mark is escaped; "a/b/c.pdf?x=1" gives "c.pdf".
        String[] fileNameChunks = fileName.split("\\?");

        return fileNameChunks[0];
    }

    @SuppressWarnings("deprecation")
    public long getAvailableBytes() {
        long result = -1;

        try {
            StatFs stats = new StatFs(Environment.getDataDirectory().getPath());
            stats.restat(Environment.getDataDirectory().getPath());
            // Block count and block size are widened to long before multiplying so the product
            // cannot overflow an int; if anything in the try throws, -1 is returned.
            result = (long)stats.getAvailableBlocks() * (long)stats.getBlockSize();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    public String getExternalFilesPath(final Context context) {
        return context.getExternalFilesDir(null).getPath() + "/";
    }

    public String findSegmentContaining(final String path, final String token) {
        String[] segments = path.split("/");

        for (String segment : segments) {
            if (segment.contains(token))
                return segment;
        }

        return null;
    }
}
