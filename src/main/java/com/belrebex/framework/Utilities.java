/*
 * Static helpers used across the framework: a counter, byte-size formatting for display, a typed
 * value holder, and file utilities. VariantData keeps one of several value kinds tagged by mType,
 * and its getters convert between the numeric kinds. Files copies files, rotates cached sharing
 * files, deletes and sizes trees, and builds and extracts zip archives. addToZip recurses through
 * directories for zipFiles, feeding an optional digest whose hex form becomes the archive comment.
 * unzip checks every entry's path against the destination before writing it.
 */
package com.belrebex.framework;

import androidx.annotation.Keep;

import com.belrebex.railroads_android.R;
import com.google.android.gms.common.annotation.KeepName;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@KeepName
public abstract class Utilities {
    /**
     * Matches the whole string: an optional leading minus and at least one digit, so "-12" matches
     * but "1.0" and "" do not.
     */
    public static final Pattern integerPattern = Pattern.compile("^-?[0-9]+$");

    public static int counter = 0;

    /**
     * Pre-increment, so the first call returns 1 and each later call returns one more.
     */
    public static int nextCounter()
    {
        return ++counter;
    }

    public static String formatBytes(FeralGameActivity activity, Long inNumBytes)
    {
        // The placeholders line up by index with resourceIDs, so each unit's string has its own
        // placeholder replaced.
        String bytes[] = new String[]{
            "#{bytes}",
            "#{kilobytes}",
            "#{megabytes}",
            "#{gigabytes}"
        };

        int resourceIDs[] = new int[]{
            R.string.Startup_Bytes,
            R.string.Startup_KiloBytes,
            R.string.Startup_MegaBytes,
            R.string.Startup_GigaBytes,
        };

        // Unboxing here throws NullPointerException when inNumBytes is null.
        double    bytesValue       = inNumBytes.longValue();
        int       thousandPotCount = 0;
        final int thousandPotLimit = 3;

        // Divides by 1000 at most three times, so gigabytes is the largest unit: 1,500,000 bytes
        // becomes 1.5 megabytes, and 5,000,000,000,000 bytes stays 5000 gigabytes.
        while (thousandPotCount < thousandPotLimit && bytesValue/1000.0 >= 1.0)
        {
            bytesValue /= 1000.0;
            thousandPotCount++;
        }

        // The first configured locale sets the decimal separator.
        Locale currentLocale = activity.getResources().getConfiguration().getLocales().get(0);

        // Always three decimals, so 1.5 prints as "1.500" in an English locale.
        String formattedBytesValue = String.format(currentLocale, "%.3f", bytesValue);

        return activity.getResources().getString(resourceIDs[thousandPotCount]).replace(bytes[thousandPotCount],formattedBytesValue);
    }

    @Keep
    public static class VariantData
    {
        public static final int TYPE_UNKNOWN = -1;
        public static final int TYPE_INTEGER = 0;
        public static final int TYPE_FLOAT   = 1;
        public static final int TYPE_STRING  = 2;
        public static final int TYPE_BINARY  = 3;

        /**
         * Picks which of the value fields below is meaningful; the others keep their defaults.
         */
        @KeepName public int mType;

        @KeepName public int mInt;
        @KeepName public double mFloat;
        @KeepName public String mString;
        @Keep @KeepName public byte[] mBinary;

        /**
         * Only the type is set; the caller fills the matching public field.
         */
        public VariantData(int inType)
        {
            mType = inType;
        }

        public boolean isValid()
        {
            return mType != TYPE_UNKNOWN;
        }

        /**
         * Float values are rounded with Math.round, so 2.5 gives 3 and -2.5 gives -2; string,
         * binary and unknown give 0.
         */
        public int getInteger()
        {
            switch (mType)
            {
                case TYPE_INTEGER: return mInt;
                case TYPE_FLOAT:   return (int)Math.round(mFloat);
            }

            return 0;
        }

        public double getFloat()
        {
            switch (mType)
            {
                case TYPE_INTEGER: return (double)mInt;
                case TYPE_FLOAT:   return mFloat;
                // Parsing goes through float precision, throws NumberFormatException for
                // non-numeric text, and throws NullPointerException when mString is null.
                case TYPE_STRING:  return Float.parseFloat(mString);
            }

            return 0.0;
        }

        /**
         * Numbers are true when nonzero; strings, binary and unknown are always false.
         */
        public boolean getBoolean()
        {
            switch (mType)
            {
                case TYPE_INTEGER: return 0 != mInt;
                case TYPE_FLOAT:   return 0.0 != mFloat;
            }

            return false;
        }

        /**
         * Non-string variants give null rather than a converted value.
         */
        public String getString()
        {
            switch (mType)
            {
                case TYPE_STRING: return mString;
            }

            return null;
        }

        /**
         * Numbers get a type suffix, e.g. mInt 5 prints "5 (I)"; a string prints as is.
         */
        @Override public String toString()
        {
            switch (mType)
            {
                case TYPE_UNKNOWN: return "<invalid>";
                case TYPE_INTEGER: return mInt    + " (I)";
                case TYPE_FLOAT:   return mFloat  + " (F)";
                case TYPE_STRING:  return mString;
                case TYPE_BINARY:  return "<binary>";
            }

            return "<unknown>";
        }

        /**
         * This compares against plain values rather than another VariantData: a number variant
         * gives false for one, and the other types compare its toString.
         */
        @Override public boolean equals(Object other)
        {
            if (other == null)
            {
                return false;
            }

            switch (mType)
            {
                // An unknown variant equals anything whose text is "0", "" or "false".
                case TYPE_UNKNOWN: return other.toString().equals("0") || other.toString().equals("") || other.toString().equals("false");
                // Numbers are cut down with intValue, so 3.7 equals an integer variant of 3, and a
                // non-numeric String throws NumberFormatException instead of returning false.
                case TYPE_INTEGER: return other instanceof Boolean ? ((Boolean)other == (mInt != 0)) :
                                          other instanceof Number  ? (mInt == ((Number)other).intValue()) :
                                          other instanceof String  ? (mInt == Integer.parseInt(other.toString())) : false;
                // A float variant equals only Numbers, compared as doubles; strings and Booleans
                // give false.
                case TYPE_FLOAT:   return other instanceof Number  ? mFloat == ((Number)other).doubleValue() : false;
                case TYPE_STRING:  return other.toString().equals(mString);
                // Binary data is compared to the text form from Arrays.toString, e.g. "[1, 2, 3]".
                case TYPE_BINARY:  return other.toString().equals(Arrays.toString(mBinary));
            }

            return false;
        }
    }

    public static final class Files
    {
        /**
         * The destination is created or truncated, the whole source size is passed to a single
         * transferTo call, and any IOException, including a missing source, returns false.
         */
        public static boolean copyFile(File inSrcFile, File inDstFile)
        {
            try (FileInputStream srcInputStream = new FileInputStream(inSrcFile);
                 FileOutputStream dstOutputStream = new FileOutputStream(inDstFile))
            {
                FileChannel srcChannel = srcInputStream.getChannel();
                FileChannel dstChannel = dstOutputStream.getChannel();
                long numBytesToCopy = srcChannel.size();
                srcChannel.transferTo(0, numBytesToCopy, dstChannel);
                return true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return false;
        }

        public static File createSharingFile(File cacheDir) throws IOException
        {
            // clear temp cached sharing contents, keeping the last two
            // ---
            String cacheContens[] = cacheDir.list();
            if (cacheContens != null)
            {
                ArrayList<File> sharingFiles = new ArrayList<>(cacheContens.length);

                for (String cacheEntryID : cacheContens)
                {
                    if (cacheEntryID.startsWith("sharing_content_") && cacheEntryID.endsWith(".bin"))
                    {
                        sharingFiles.add(new File(cacheDir, cacheEntryID));
                    }
                }

                // The order depends on ByteArrayOrFileComparator with argument 0, and the two
                // files that end up last are the ones kept.
                Collections.sort(sharingFiles, new ByteArrayOrFileComparator(0));

                // With five matching files the first three in sorted order are deleted; with zero,
                // one or two the count is not positive and nothing is deleted.
                final int numCachedSharingContentsToRemove = sharingFiles.size() - 2;
                for (int i=0; i<numCachedSharingContentsToRemove; ++i)
                {
                    File fileToDelete = sharingFiles.get(i);
                    fileToDelete.delete();
                }
            }
            // ---

            // create shared file
            // ---
            return File.createTempFile("sharing_content_", ".bin", cacheDir);
        }

        /**
         * Children go first because File.delete cannot remove a non-empty directory; each delete's
         * result is ignored, so failures pass silently.
         */
        public static void deleteRecursively(File file)
        {
            if (file.isDirectory())
            {
                // delete contents of directory recursively
                // ---
                String fileList[] = file.list();
                if (fileList != null)
                {
                    for (String childName : fileList)
                    {
                        File childFile = new File(file, childName);
                        if (childFile.isDirectory())
                        {
                            deleteRecursively(childFile);
                        }
                        else
                        {
                            childFile.delete();
                        }
                    }
                }
                // ---
            }

            // delete file
            // ---
            file.delete();
            // ---
        }

        /**
         * Sums file lengths only; directories themselves add 0. A path that can't be listed throws.
         */
        public static long getTotalSize(File file) throws IOException
        {
            if (file.isFile())
            {
                return file.length();
            }
            else
            {
                File fileList[] = file.listFiles();
                // A missing path is not a file, so it lands here, and listFiles gives null, which
                // this turns into an exception.
                if (fileList == null)
                {
                    throw new IOException("Cannot list " + file);
                }

                long totalSize = 0;
                for (File childFile : fileList)
                {
                    totalSize += getTotalSize(childFile);
                }

                return totalSize;
            }
        }

        /**
         * Writes one entry for file, recurses into directory children, and returns false as soon
         * as an IOException occurs or a child fails. An unreadable path is skipped but still
         * counts as success.
         */
        public static boolean addToZip(File file, String zipPath, MessageDigest digest, ZipOutputStream zipOutputStream, byte[] buffer)
        {
            int numBytesRead = 0;

            InputStream inputStream = null;

            try
            {
                if (file.canRead())
                {
                    if (file.isDirectory())
                    {
                        // A trailing slash marks directory entries in the archive.
                        zipPath += "/";
                    }

                    ZipEntry zipEntry = new ZipEntry(zipPath);
                    zipEntry.setTime(file.lastModified());
                    zipOutputStream.putNextEntry(zipEntry);

                    if (file.isFile())
                    {
                        inputStream = java.nio.file.Files.newInputStream(file.toPath());
                        if (digest != null)
                        {
                            // The digest is updated with each file's bytes as they are read, so it
                            // covers contents in the order files are added.
                            inputStream = new DigestInputStream(inputStream, digest);
                        }

                        try (InputStream fileStream = inputStream)
                        {
                            // Reads until the stream is exhausted, writing only the bytes actually
                            // read into the shared buffer.
                            while ((numBytesRead = fileStream.read(buffer)) > 0)
                            {
                                zipOutputStream.write(buffer, 0, numBytesRead);
                            }
                        }
                    }

                    // Closed before recursing so each child starts its own entry.
                    zipOutputStream.closeEntry();

                    if (file.isDirectory())
                    {
                        File[] files = file.listFiles();
                        if (files != null)
                        {
                            for (File childFile : files)
                            {
                                // Child names extend the parent's path: "saves/" plus "a.dat"
                                // gives "saves/a.dat".
                                if (!addToZip(childFile, zipPath + childFile.getName(), digest, zipOutputStream, buffer))
                                {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();

                return false;
            }

            return true;
        }

        @Keep
        public static boolean zipFiles(File inFile, String[] inFileNames, File inBasePath, String inComment, MessageDigest inDigest)
        {
            // An empty name list is rejected before any file is created.
            if (0 >= inFileNames.length)
            {
                return false;
            }

            // If every name is unreadable this stays false, although an empty archive has still
            // been written.
            boolean result = false;

            // The streams close in reverse order, so the zip stream first writes the central
            // directory and comment before the underlying streams close.
            try (FileOutputStream       outputStream   = new FileOutputStream(inFile);
                 BufferedOutputStream   bufferedStream = new BufferedOutputStream(outputStream);
                 ZipOutputStream        zipOutStream   = new ZipOutputStream(bufferedStream))
            {
                byte buffer[] = new byte[1024];

                for (String relativeFileName : inFileNames)
                {
                    File targetFile;
                    String archiveName;
                    // With a base path the archive keeps the relative name; without one only the
                    // last component is used, so "/data/x/save.dat" becomes "save.dat".
                    if (inBasePath != null)
                    {
                        archiveName = relativeFileName;
                        targetFile = new File(inBasePath, relativeFileName);
                    }
                    else
                    {
                        targetFile = new File(relativeFileName);
                        archiveName = targetFile.getName();
                    }

                    if(!targetFile.canRead())
                    {
                        continue;
                    }

                    // walks the whole tree; fails if a directory can't be listed
                    getTotalSize(targetFile);

                    // result reflects only the last file added, and the first failure stops the
                    // loop.
                    result = addToZip(targetFile, archiveName, inDigest, zipOutStream, buffer);
                    if (!result)
                    {
                        break;
                    }
                }

                if (null != inDigest)
                {
                    // Calling digest() finishes the hash and resets it, so the digest covers every
                    // file added during this call.
                    byte[] md5Bytes = inDigest.digest();

                    StringBuilder hexString = new StringBuilder(2 * md5Bytes.length);
                    for (byte b : md5Bytes)
                    {
                        // Each byte becomes exactly two hex digits, with negative bytes printed
                        // unsigned, e.g. -1 gives "ff".
                        String hex = String.format("%02x", b);
                        hexString.append(hex);
                    }

                    String md5 = hexString.toString();
                    md5 = md5.toLowerCase();

                    if (inComment == null || inComment.isEmpty())
                    {
                        zipOutStream.setComment(md5);
                    }
                    else
                    {
                        // The digest text comes first, then three newlines, then the caller's
                        // comment.
                        zipOutStream.setComment(md5 + "\n\n\n" + inComment);
                    }
                }
                else if (inComment != null && !inComment.isEmpty())
                {
                    zipOutStream.setComment(inComment);
                }
            }
            catch (IOException e)
            {
                // Also catches the exception thrown by getTotalSize for a path that cannot be
                // listed.
                e.printStackTrace();

                return false;
            }

            return result;
        }

        /**
         * Extracts every entry under inUnzippedFilePath, returning true only if all entries were
         * written; the passed stream is closed by the end.
         */
        public static boolean unzip(FileInputStream inZipFile, File inUnzippedFilePath)
        {
            int numBytesRead = 0;

            boolean result = false;

            try
            {
                BufferedInputStream bufferedStream = new BufferedInputStream(inZipFile);
                ZipInputStream      zipStream      = new ZipInputStream(bufferedStream);
                ZipEntry zipEntry = null;

                // every entry must resolve inside the destination directory
                String canonicalizedDestinationPath = inUnzippedFilePath.getCanonicalPath();

                try
                {
                    byte buffer[] = new byte[1024];

                    while ((zipEntry = zipStream.getNextEntry()) != null)
                    {
                        File unzipEntry = new File(inUnzippedFilePath, zipEntry.getName());
                        String canonicalizedEntryPath = unzipEntry.getCanonicalPath();

                        // An entry such as "../x" resolves outside the destination and stops
                        // extraction; entries already written stay on disk.
                        if(!canonicalizedEntryPath.equals(canonicalizedDestinationPath)
                           && !canonicalizedEntryPath.startsWith(canonicalizedDestinationPath + File.separator))
                        {
                            throw new IOException("Invalid zip file path");
                        }

                        // Directory entries only create folders; no data is read for them.
                        if (zipEntry.isDirectory())
                        {
                            unzipEntry.mkdirs();

                            continue;
                        }

                        // ensure target directory exists
                        // ---
                        File unzipEntryParentDir = unzipEntry.getParentFile();
                        if (unzipEntryParentDir != null && !unzipEntryParentDir.exists())
                        {
                            unzipEntryParentDir.mkdirs();
                        }
                        // ---

                        // remove when already exists
                        // ---
                        if (unzipEntry.exists())
                        {
                            // An existing file is deleted before the output stream reopens it, so
                            // a fresh file is written.
                            unzipEntry.delete();
                        }
                        // ---

                        // extract
                        // ---
                        try (FileOutputStream outputStream = new FileOutputStream(unzipEntry))
                        {
                            while ((numBytesRead = zipStream.read(buffer)) > 0)
                            {
                                outputStream.write(buffer, 0, numBytesRead);
                            }
                        }
                        zipStream.closeEntry();
                        // The entry's stored time is applied after the data is written and the
                        // stream closed.
                        unzipEntry.setLastModified(zipEntry.getTime());
                        // ---
                    }

                    result = true;
                }
                catch (IOException e)
                {
                    e.printStackTrace();

                    result = false;
                }
                finally
                {
                    // Closing the zip stream also closes the wrapped streams, including the
                    // caller's inZipFile.
                    zipStream.close();
                    bufferedStream.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return result;
        }
    }
}
