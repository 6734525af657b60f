package com.draderen.onedirectiondailyoffical;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public final class FileFetcher {

    public interface ProgressListener {
        int getBufferSize();

        // Returns true to stop the download.
        boolean onProgress(long bytes);

        void setTotalBytes(long total);
    }

    /**
     * Downloads uri to dst, reporting the bytes written so far after each full buffer. A download
     * stopped or failed while writing deletes dst, because callers take an existing file as a
     * finished one.
     */
    public static void download(String uri, File dst, String accept, Collection<String> unacceptable, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)new URL(uri).openConnection();
        try {
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);

            String type = connection.getContentType();
            if (type != null && unacceptable != null) {
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
            }

            long total = connection.getContentLength();
            if (total >= 0)
                listener.setTotalBytes(total);

            byte[] buffer = new byte[listener.getBufferSize()];
            long bytes = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dst)) {
                int filled;
                do {
                    filled = 0;
                    int n;
                    while (filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) != -1)
                        filled += n;
                    if (filled > 0) {
                        out.write(buffer, 0, filled);
                        bytes += filled;
                        stopped = listener.onProgress(bytes);
                    }
                } while (filled == buffer.length && !stopped);
            } catch (IOException e) {
                dst.delete();
                throw e;
            }
            if (stopped)
                dst.delete();
        } finally {
            connection.disconnect();
        }
    }
}
