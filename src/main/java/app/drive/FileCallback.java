/*
 * Callback that receives one Drive File metadata object per call.
 */
package app.drive;

import com.google.api.services.drive.model.File;

public interface FileCallback {
    void onFile(File file);
}
