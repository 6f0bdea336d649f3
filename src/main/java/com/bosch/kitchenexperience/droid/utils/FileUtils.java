package com.bosch.kitchenexperience.droid.utils;

import android.os.Environment;
import android.os.StatFs;
import android.support.v4.os.EnvironmentCompat;
import android.util.Pair;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Purgeable;
import com.bosch.kitchenexperience.droid.model.vo.Resource;
import com.google.common.io.Files;
import com.google.common.net.UrlEscapers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.Collection;
import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Routines for file system interactions.
 */
@Singleton
public class FileUtils {

    /**
     * Each location has one lock, shared by every caller of ensureDirExists for that location.
     */
    public enum DirectoryLocation {
        /** Cache directory, for downloads that are not required and may be deleted by system. */
        CACHE,

        /** Final directory for zipped downloads. */
        FINAL,

        /** Data dir for unzipped downloads. Prefer that we never fill this up with junk. */
        DATA;

        public final Object directoryLock = new Object();
    }

    /**
     * Tried in this order by normalizeUnicodeInFilePath: decomposed first, then composed.
     */
    private static final Normalizer.Form[] UNICODE_NORMALIZATION_FORMS = new Normalizer.Form[]{Normalizer.Form.NFD, Normalizer.Form.NFC};
    /**
     * Indexed by powers of 1024 in getReadableFileSize; resolved once when the class loads, so the
     * application resources must be available by then.
     */
    private static final String[] FILE_SIZE_UNITS = new String[] {
            MainApplication.getResourceString(R.string.units_bytes),
            MainApplication.getResourceString(R.string.units_kilobytes),
            MainApplication.getResourceString(R.string.units_megabytes),
            MainApplication.getResourceString(R.string.units_gigabytes),
            MainApplication.getResourceString(R.string.units_terabytes)
    };

    @Inject
    public FileUtils() {}

    /**
     * Whether or not the device is in a state such that the file can be written. A "mounted"
     * storage state counts as writable; for an "unknown" storage state, canWrite() decides.
     *
     * @return whether or not the file can be written
     */
    public boolean canWriteCompat(File file) {
        boolean canWrite = false;
        if (file != null) {
            String state = EnvironmentCompat.getStorageState(file);
            // An unknown state (such as a path not on external storage) falls back to the file's
            // own writable flag; any other state counts as not writable.
            if (Environment.MEDIA_MOUNTED.equals(state) || (Environment.MEDIA_UNKNOWN.equals(state) && file.canWrite())) {
                canWrite = true;
            }
        }

        return canWrite;
    }

    /**
     * Returns bytes freed. With a filter, only accepted files are deleted and directories are
     * kept; with no filter, everything including the target goes. A null target throws.
     */
    public long recursiveDelete(File target, FileFilter fileFilter) {
        if (target == null) {
            throw new NullPointerException();
        }

        long deletedSizeInBytes = 0;

        try {
            if (target.isDirectory()) {
                File[] children = target.listFiles();
                if (children != null) {
                    for (File child : children) {
                        // Interruption stops the walk at the next child and returns the bytes
                        // counted so far; the interrupted flag stays set for the caller.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException("recursiveDelete is interrupted");
                        }

                        deletedSizeInBytes += recursiveDelete(child, fileFilter);
                    }
                }

                // Directories are removed only with no filter, and always after their children,
                // since a non-empty directory cannot be deleted.
                if (fileFilter == null) {
                    deleteFile(target);
                }
            } else if (fileFilter == null || fileFilter.accept(target)) {
                deletedSizeInBytes += target.length();

                // Subtracting file length in case delete fails
                if (!deleteFile(target)) {
                    // After a failed delete the file still exists, so this subtracts what was just
                    // added and its bytes are not counted.
                    deletedSizeInBytes -= target.length();
                }
            }
        } catch (InterruptedException e) {
            // Return because recursive delete was interrupted.
        }

        return deletedSizeInBytes;
    }

    public boolean deleteFile(File file) {
        if (file != null) {
            // The timestamp suffix gives a name unlikely to collide, so after the rename the
            // original path is free at once even while deletion runs.
            File newFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
            // Rename first, then delete the renamed file; fails if the rename fails.
            return file.renameTo(newFile) ? newFile.delete() : false;
        }

        return false;
    }

    /**
     * Creates a File instance that encapsulates a file at the given path.
     *
     * @param path
     * @return
     */
    public File createFile(String path) {
        return new File(path);
    }

    /**
     * Creates a File instance that encapsulates a file at the given parent path and file name.
     *
     * @param parentPath
     * @param fileName
     * @return
     */
    public File createFile(File parentPath, String fileName) {
        return new File(parentPath, fileName);
    }

    /**
     * Appends a path to an existing path.
     * @param existingFilePath
     * @param pathToAppend
     * @return
     */
    public File appendPathToFile(File existingFilePath, String pathToAppend) {
        String appendedPath = existingFilePath.getAbsolutePath() + File.separatorChar + pathToAppend;
        return createFile(appendedPath);
    }

    public boolean pathExists(String path) {
        File pathFile = new File(path);
        return pathFile.exists();
    }

    public boolean fileExists(File path) {
        // A null file throws; no null check here.
        return path.exists();
    }

    /**
     * Calculates the size of a directory.
     * @param directory
     * @return
     */
    public long getDirectorySize(File directory) {
        long directorySizeInBytes = 0;

        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        directorySizeInBytes += getDirectorySize(file);
                    } else {
                        directorySizeInBytes += file.length();
                    }
                }
            }
        }

        return directorySizeInBytes;
    }

    public Pair<String, String> getReadableFileSize(long bytes) {
        String readableSize;
        String units;
        // Zero and negative sizes give "0" with no unit.
        if (bytes <= 0) {
            return new Pair<>("0", "");
        }

        // Integer base-1024 exponent: 1536 bytes gives log10(1536)/log10(1024) ≈ 1.06, so group 1,
        // 1536/1024 = 1.5, shown as "1.5" KB. Sizes of 1024^5 or more would index past the unit
        // table.
        int digitGroup = (int) (Math.log10(bytes) / Math.log10(1024));

        DecimalFormat decimalFormat = new DecimalFormat("#,##0.#");
        readableSize = decimalFormat.format(bytes / Math.pow(1024, digitGroup));
        units = FILE_SIZE_UNITS[digitGroup];

        return new Pair<>(readableSize, units);
    }

    /**
     * Paths from other sources may use a different Unicode form than the file system; each other
     * form is tried and the first that exists is returned, or else the path as given.
     */
    public String normalizeUnicodeInFilePath(String path) {
        if (!pathExists(path)) {
            for (Normalizer.Form form : UNICODE_NORMALIZATION_FORMS) {
                if (!Normalizer.isNormalized(path, form)) {
                    String normalizedPath = Normalizer.normalize(path, form);
                    if (pathExists(normalizedPath)) {
                        return normalizedPath;
                    }
                }
            }
        }

        return path;
    }

    /**
     * Builds a file path by placing all the given directories/files one on top of the other
     * onto a base path.
     *
     * @param basePath
     * @param appendedChildPaths
     * @return
     */
    public File buildPath(File basePath, String... appendedChildPaths) {
        File buildingPath = basePath;
        for (String appendedPath : appendedChildPaths) {
            // A null base makes the first child the starting path; with no children the base, even
            // null, is returned.
            if (buildingPath == null) {
                buildingPath = new File(appendedPath);
            } else {
                buildingPath = new File(buildingPath, appendedPath);
            }
        }

        return buildingPath;
    }

    /**
     * Ensures that the path represents an existing directory, creating it if it is not already.
     * If it was not able to be created, null will be returned.
     *
     * @param directoryPath
     * @param location Location whose lock guards the directory creation.
     *
     * @return Null if the path does not exist and was not able to be created, otherwise the path.
     */
    public File ensureDirExists(File directoryPath, DirectoryLocation location) {
        // Synchronized on the location so concurrent creators of directories under one location
        // don't race.
        synchronized (location.directoryLock) {
            if (!directoryPath.exists()) {
                // mkdirs returns false if another process made the directory meanwhile, so
                // existence is checked again before failing.
                if (!directoryPath.mkdirs() && !directoryPath.exists()) {
                    DpsLog.v(DpsLogCategory.UTILS, "Failed to ensure existence of directory: %s", directoryPath);
                    directoryPath = null;
                }
            }
        }

        return directoryPath;
    }

    /**
     * @see com.google.common.io.Files#readFirstLine(File, Charset)
     */
    public String readFirstLine(File file, Charset charset) throws IOException {
        return Files.readFirstLine(file, charset);
    }

    /**
     * @see com.google.common.io.Files#write(byte[], File)
     */
    public void write(byte[] from, File to) throws IOException {
        Files.write(from, to);
    }

    /**
     * @see com.google.common.io.Files#touch(File)
     */
    public void touch(File file) throws IOException {
        Files.touch(file);
    }

    /**
     * Find the amount of space available to application on external storage.
     * @return
     */
    public long getAvailableSpaceOnSdCard() {
        File externalDirectory = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(externalDirectory.getPath());

        return stat.getAvailableBytes();
    }

    /**
     * Copy the contents of one File to another (copy source to destination)
     * @param source The source, to be copied
     * @param destination The destination, the new file will have the same contents
     * @throws IOException If copying fails.
     */
    public void copy(File source, File destination) throws IOException {
        FileChannel sourceChannel = null;
        FileChannel destinationChannel = null;
        try {
            sourceChannel = new FileInputStream(source).getChannel();
            destinationChannel = new FileOutputStream(destination).getChannel();
            sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);
        }
        finally {
            if (sourceChannel != null) {
                sourceChannel.close();
            }
            if (destinationChannel != null) {
                destinationChannel.close();
            }
        }
    }

    /**
     * Looks for resources in both purgeables that match by MD5 and have the same size and copies them, if available and needed, from source to destination.
     * @param sourcePurgeable
     * @param sourceResourceMap
     * @param sourceSideHrefTrim
     * @param destinationPurgeable
     * @param destinationResources
     * @param destinationSideHrefTrim
     * @return Whether or not any files were copied.
     * @throws IOException
     */
    public boolean copyMatchingResourcesBetweenPurgeables(Purgeable sourcePurgeable,
            HashMap<String, Resource> sourceResourceMap, int sourceSideHrefTrim, Purgeable destinationPurgeable, Collection<Resource> destinationResources,
            int destinationSideHrefTrim) throws IOException {
        DpsLog.v(DpsLogCategory.DOWNLOAD,
                "Copying files between two versions of a purgeable. Source purgeable %s has %d files and %d trim. Destination purgeable is %s and has %d files to compare and %d trim.",
                sourcePurgeable.getLocalStorageId(), sourceResourceMap.size(), sourceSideHrefTrim, destinationPurgeable.getLocalStorageId(),
                destinationResources.size(), destinationSideHrefTrim);
        final String sourceRoot = sourcePurgeable.getRoot().getAbsolutePath();
        final String destinationRoot = destinationPurgeable.getRoot().getAbsolutePath();
        boolean atLeastOneFileCopied = false;

        for (Resource destinationResource : destinationResources) {
            // The trim counts remove a leading href prefix; an href shorter than the trim throws
            // StringIndexOutOfBoundsException.
            final String localDestinationHref = destinationResource.href.substring(destinationSideHrefTrim);
            final File fullDestinationFile = createFile(destinationRoot + localDestinationHref);
            // Existing destination files are never overwritten.
            if (!fullDestinationFile.exists()) {

                // It doesn't exist, we can copy. Check to see if it exists in the old version and is the same size as the destination offshoot.
                final Resource sourceResource = sourceResourceMap.get(destinationResource.md5);
                if (sourceResource != null) {
                    final String localSourceHref = sourceResource.href.substring(sourceSideHrefTrim);
                    final File fullSourceFile = createFile(sourceRoot + localSourceHref);

                    if ((fullSourceFile.exists()) && (fullSourceFile.length() == sourceResource.length) && (sourceResource.length == destinationResource.length)) {

                        DpsLog.v(DpsLogCategory.ENTITY_DOWNLOAD, "Copying matching resource \"%s\" from \"%s\" to \"%s\".", destinationResource.href, fullSourceFile, fullDestinationFile);

                        fullDestinationFile.getParentFile().mkdirs();
                        copy(fullSourceFile, fullDestinationFile);
                        atLeastOneFileCopied = true;
                    }
                }
            }
        }

        return atLeastOneFileCopied;
    }

    public void moveFile(File source, File destination) throws IOException {
        Files.move(source, destination);
    }

    public OutputStream createFileOutputStream(File file) throws FileNotFoundException {
        // Opens in append mode, so the file is never truncated.
        return new BufferedOutputStream(new FileOutputStream(file, true));
    }

    /**
     * Escape a file path so that it can be used in file: urls.
     *
     * @param path The path not yet escaped.
     * @return The path escaped.
     */
    public String getEscapedPath(String path) {
        // The fragment escaper leaves '/' alone, so separators survive while spaces and other
        // characters are percent-encoded.
        return UrlEscapers.urlFragmentEscaper().escape(path);
    }
}
