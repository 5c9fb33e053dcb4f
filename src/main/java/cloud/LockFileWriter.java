/*
 * Supplies the output stream for writing the downloaded cloud lock into a file the caller chose.
 * The drive is kept but only the file is used here.
 */
package cloud;

import app.drive.OutputStreamSource;

import com.belrebex.framework.FeralCloudDrive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Where the downloaded cloud lock goes: the given temporary file.
 */
public final class LockFileWriter implements OutputStreamSource
{
    public final FeralCloudDrive drive;
    public final File file;

    public LockFileWriter(FeralCloudDrive drive, File file, int kind)
    {
        this.drive = drive;
        this.file = file;
    }

    @Override
    public final OutputStream getOutputStream()
    {
        try
        {
            // FileOutputStream truncates an existing file, so any earlier content is replaced.
            return new FileOutputStream(file);
        }
        catch (FileNotFoundException ex)
        {
            // The error is wrapped because getOutputStream declares no checked exception. Unlike
            // the save download, no transfer state is marked here.
            throw new UncheckedIOException(ex);
        }
    }
}
