/*
 * Supplies the output stream a download writes into. The path is built from the drive's localPath
 * for this transfer plus ".tmp", under the activity's external files directory. On failure the
 * file's state is marked before the error is raised.
 */
package cloud;

import app.drive.OutputStreamSource;
import app.drive.ResultCode;

import com.belrebex.framework.FeralCloudDrive;
import com.belrebex.framework.PendingFileTransfer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Where a downloaded save goes: "<local path>.tmp" under the external files dir, its folders made
 * first. applyDownloads moves it into place.
 */
public final class DownloadFolderContentsCallback implements OutputStreamSource
{
    public final FeralCloudDrive drive;
    public final PendingFileTransfer transfer;

    public DownloadFolderContentsCallback(FeralCloudDrive drive, PendingFileTransfer transfer)
    {
        this.drive = drive;
        this.transfer = transfer;
    }

    @Override
    public final OutputStream getOutputStream()
    {
        File temp = new File(drive.activity.getExternalFilesDir(null), drive.localPath(transfer) + ".tmp");
        // Missing folders are created first. If creation fails, FileOutputStream throws
        // FileNotFoundException below, which is handled there.
        temp.getParentFile().mkdirs();
        try
        {
            return new FileOutputStream(temp);
        }
        catch (FileNotFoundException ex)
        {
            // The state is set before throwing, so later checks see a non-Success state;
            // DownloadCompleteListener treats that as a failed download.
            transfer.file.state.set(ResultCode.GenericError);
            // getOutputStream declares no checked exception, so the error is wrapped in an
            // unchecked one.
            throw new UncheckedIOException(ex);
        }
    }
}
