/*
 * Runs one of two jobs chosen by type. Type 0 downloads url to the file at path as a conditional
 * HTTP GET that sends the stored ETag as If-None-Match. Only a 200 response replaces the file and
 * saves the new tag, so a 304 or any other status leaves the existing file as it is. Any other
 * type passes url and path on as the two string arguments of invokeConsumePurchaseCompleted. I/O
 * failures are printed and swallowed, so run does not throw them to its thread.
 */
package com.belrebex.framework;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ResourceDownloader implements Runnable
{
    public final int    type;
    public final String url;
    public final String path;

    public ResourceDownloader(final int type,
                              final String url,
                              final String path)
    {
        this.type = type;
        this.url = url;
        this.path = path;
    }

    @Override
    public final void run()
    {
        switch (this.type) {
            case 0: {
                // Does nothing when either string is null.
                if (this.url != null && this.path != null) {
                    final byte[] buffer = new byte[1024];
                    try {
                        final HttpURLConnection connection = (HttpURLConnection)new URL(this.url).openConnection();
                        try {
                            final File file = new File(this.path);
                            // The ETag of the last download is kept in a hidden file next to the target
                            final File eTagFile = new File(file.getParentFile(), "." + file.getName() + ".etag");
                            if (eTagFile.exists()) {
                                String eTag = null;
                                try (final FileInputStream is = new FileInputStream(eTagFile)) {
                                    final byte[] bytes = new byte[(int)eTagFile.length()];
                                    // The whole tag file is read with a single read call into a
                                    // buffer sized from the file's length.
                                    eTag = new String(bytes, 0, is.read(bytes));
                                }
                                catch (IOException e) {
                                    e.printStackTrace();
                                }
                                connection.setRequestProperty("If-None-Match", eTag);
                            }
                            if (connection.getResponseCode() == 200) {
                                final InputStream inputStream = connection.getInputStream();
                                // The saved tag no longer matches once the target is rewritten, so
                                // a copy that breaks off is fetched whole by the next request.
                                eTagFile.delete();
                                // Passing false truncates any existing file instead of appending
                                // to it.
                                try (final FileOutputStream os = new FileOutputStream(this.path, false)) {
                                    while (true) {
                                        // read returns -1 at end of stream, which ends the copy.
                                        // The buffer is 1024 bytes, so each earlier read writes a
                                        // positive count.
                                        final int read = inputStream.read(buffer);
                                        if (read <= 0) {
                                            break;
                                        }
                                        os.write(buffer, 0, read);
                                    }
                                }
                                // Both header spellings are tried, and the second lookup runs only
                                // when the first is missing or empty.
                                String etag = connection.getHeaderField("Etag");
                                if (etag == null || etag.length() == 0) {
                                    etag = connection.getHeaderField("ETag");
                                }
                                if (etag != null && etag.length() > 0) {
                                    try (final FileOutputStream os2 = new FileOutputStream(eTagFile)) {
                                        // The tag is written with the platform default charset,
                                        // the same one used to decode it when it is read back.
                                        os2.write(etag.getBytes());
                                    }
                                    catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        finally {
                            // Disconnects on every path after the connection opens, including when
                            // reading the response code or body throws.
                            connection.disconnect();
                        }
                    }
                    catch (IOException e) {
                        // Also catches failures from opening the URL, so the job ends by printing
                        // the error.
                        e.printStackTrace();
                    }
                }
                return;
            }
            default: {
                FeralGoogleBillingServices.invokeConsumePurchaseCompleted(this.url, this.path);
                return;
            }
        }
    }
}
