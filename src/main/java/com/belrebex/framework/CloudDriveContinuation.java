/*
 * Carries out one of three drive steps, chosen by typeSwitch. Type 0 submits a download call for
 * each non-null pending transfer of the drive and attaches a completion listener to it. It then
 * waits for all of them through session.whenAll and continues with a type 2 instance, which
 * applies the downloads. Type 1 checks the finished task's result and stores it as the drive's
 * root folder.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import cloud.DownloadFolderContentsCallback;
import app.drive.DownloadFileCall;
import app.drive.DriveEntry;
import app.drive.DriveOperation;

public final class CloudDriveContinuation implements Continuation {

  public CloudDriveContinuation(FeralCloudDrive aDrive, final int typeSwitch) {
    mTypeSwitch = typeSwitch;
    switch (mTypeSwitch)
    {
      case 0:
        drive = aDrive;
        break;

      case 1:
        drive = aDrive;
        break;

      default:
        drive = aDrive;
        break;
    }
  }

  @Override
  public Object then(Task task) throws IOException {
    switch (mTypeSwitch)
    {
      case 0:
        // Run the operation of every item, then finish once all of them are done
        ArrayList<Task> taskList = new ArrayList<Task>();

        Iterator itr = drive.pendingDownloads.iterator();
        while (itr.hasNext()) {
          PendingFileTransfer item = (PendingFileTransfer) itr.next();
          if (item != null) {
            DriveOperation operation = item.file;
            DownloadFolderContentsCallback cb = new DownloadFolderContentsCallback(drive, item);
            // Each transfer is submitted to the service of its own operation, so the downloads may
            // run on different executors.
            final TaskImpl itemTask = operation.service.submit(new DownloadFileCall(operation, cb));
                    itemTask.addOnCompleteListener(new DownloadCompleteListener(drive, item));
                    taskList.add(itemTask);
          }
        }
        // Type 2 falls through to the default branch, so applyDownloads runs only after every
        // collected download task has finished.
        drive.session.whenAll(taskList).continueWith(new CloudDriveContinuation(drive, 2));
        break;

      case 1:
        // A failed task, a null result or an entry that is not a folder all throw, which fails
        // this continuation and leaves drive.root unchanged.
        if (!task.isSuccessful()
                || task.getResult() == null
                || !((DriveEntry) task.getResult()).isFolder()) {
          throw new IOException("findOrCreateRootFolder() failed");
        }
        drive.root = ((DriveEntry) task.getResult());
        break;

      default:
        FeralCloudDrive.applyDownloads(drive);
        break;
    }
    // Every branch returns null, so the continuation's result carries no data.
    return null;
  }

  public final FeralCloudDrive drive;

  public final int mTypeSwitch;
}
