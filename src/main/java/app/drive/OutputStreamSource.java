/*
 * Supplies the stream DownloadFileCall writes a file's content into and closes afterwards.
 */
package app.drive;

import java.io.OutputStream;

public interface OutputStreamSource {
    OutputStream getOutputStream();
}
