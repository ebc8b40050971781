/*
 * Installs a module from the IRConfiguration in a background Swing worker. It pulls the archive
 * chunk by chunk into a temporary zip, unpacks it into the directory that ModuleInfo.resolveIn
 * gives for directoryName, then prunes older version directories beside it. Values published from
 * the worker thread reach process, which sets the dialog's progress bar: the download fills 0–50
 * and extraction fills 50–100. The target carries an incomplete marker from just before extraction
 * until extraction succeeds. Any failure is logged and gives false, and finally deletes the
 * temporary zip whenever one was created.
 */
package com.beltavia.tm.loader.secondary;

import com.beltavia.tm.model.Chunk;
import com.beltavia.tm.model.IRConfiguration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.SwingWorker;

import unnamed.Platform;

public final class LocalInstallTask extends SwingWorker {
    private static final Logger logger = Logger.getLogger(LocalInstallTask.class.getName());

    /**
     * Its progress bar receives the published percentages, and done hides it.
     */
    private final ProgressDialog dialog;
    private final ModuleInfo module;
    private final IRConfiguration configuration;
    /**
     * Passed to resolveIn for the install directory, whose parent holds the version directories
     * pruned afterwards.
     */
    private final String directoryName;

    public LocalInstallTask(ProgressDialog dialog, ModuleInfo module, IRConfiguration configuration, String directoryName) {
        this.dialog = dialog;
        this.module = module;
        this.configuration = configuration;
        this.directoryName = directoryName;
    }

    /**
     * Runs on the worker thread through doInBackground and returns true only after download,
     * extraction, marker clearing and pruning all finish without throwing; every early exit
     * returns false.
     */
    protected Boolean install() {
        File tempCacheFile = null;
        OutputStream tempCacheStream = null;
        ZipFile zipFile = null;
        try {
            publish(0);
            // openModule starts the session that getChunk reads from; a size of zero or less
            // closes it again before any temporary file exists.
            long fileSize = configuration.openModule(module.getName(), module.getPlatform(),
                    Integer.toString(module.getMajorVersion()), module.getLocation());
            if (fileSize <= 0) {
                configuration.closeModule();
                return false;
            }
            tempCacheFile = File.createTempFile("cache", ".zip", new File(System.getProperty("java.io.tmpdir")));
            tempCacheStream = new FileOutputStream(tempCacheFile);
            boolean hasData = true;
            long tempFilePos = 0;
            while (hasData) {
                Chunk chunk = configuration.getChunk();
                // Chunks must be contiguous: after chunks of 4096 and 1000 bytes the next offset
                // must be 5096, or the install stops.
                if (chunk.offset != tempFilePos) {
                    // chunk does not continue at our download position
                    configuration.closeModule();
                    return false;
                }
                // An empty chunk writes nothing but still supplies haveMoreData, so the loop can
                // end on it.
                if (chunk.data.length > 0) {
                    tempCacheStream.write(chunk.data);
                    tempFilePos += chunk.data.length;
                }
                hasData = chunk.haveMoreData;

                // With fileSize 2000 and 1000 bytes written, 1000 * 50 / 2000 = 25; the long
                // product avoids int overflow on large files.
                int percentDone = (fileSize == 0) ? 0 : (int) (tempFilePos * 50 / fileSize);
                publish(percentDone);
            }
            configuration.closeModule();
            tempCacheStream.flush();
            tempCacheStream.close();
            // Nulling the stream keeps finally from closing it a second time.
            tempCacheStream = null;

            publish(50);

            // A null here ends the install before any directory is touched.
            File dest = module.resolveIn(directoryName);
            if (dest == null) {
                return false;
            }

            if (dest.exists()) {
                dest = module.resolveIn(directoryName);
                // A failed delete is ignored; the loop below only checks that the directory
                // exists, so extraction continues over whatever was left.
                try {
                    // prune previous installation
                    IOTools.deleteRecursivelyOrThrow(dest);
                } catch (Throwable t) {
                    // ignore
                }
                // recreate the directory, retrying a few times
                int tries = 0;
                // Up to four mkdirs attempts with three 500 ms pauses; success is judged by
                // exists() because mkdirs returns false when the directory is already there.
                do {
                    tries++;
                    dest.mkdirs();
                    if (!dest.exists()) {
                        if (tries > 3) {
                            return false;
                        }
                        Thread.sleep(500);
                    } else {
                        break;
                    }
                }while (true);
            } else {
                if (!dest.mkdirs()) {
                    return false;
                }
            }
            // place an "incomplete" marker file
            IncompleteMarker.createMarker(dest);
            // From here on, a throw leaves the marker in dest, since clearMarker runs only after
            // extraction; macOS unpacks through ditto, other systems through ZipFile.
            if (Platform.isMac()) {
                // extract with the built-in ditto command on macOS
                Process extractor = Runtime.getRuntime().exec(
                        new String[] {
                                "ditto",
                                "-xk",
                                tempCacheFile.getCanonicalPath(),
                                dest.getCanonicalPath()
                        }
                );
                // ditto reports no per-entry progress, so the bar sits at 75 while waiting and
                // jumps to 100 on exit.
                publish(75);
                // Blocks the worker until ditto exits; a non-zero code becomes an IOException for
                // the catch below.
                int code = extractor.waitFor();
                if (code != 0) {
                    throw new IOException("Archive extractor returned error " + code +". Archive seems to be corrupted or incomplete");
                }
                publish(100);
            } else {
                zipFile = new ZipFile(tempCacheFile);

                // The first pass only counts entries to scale progress; entries() is called again
                // for the second pass.
                Enumeration<? extends ZipEntry> e = zipFile.entries();
                long zipEntriesCount = 0;
                while (e.hasMoreElements()) {
                    zipEntriesCount++;
                    e.nextElement();
                }

                String destPath = dest.getCanonicalPath();
                e = zipFile.entries();
                long current = 0;
                while (e.hasMoreElements()) {
                    ZipEntry entry = e.nextElement();
                    boolean isDir = entry.isDirectory();
                    File entryFile = new File(dest, entry.getName());
                    // Canonical paths collapse '..', so an entry named '../x' lands beside dest
                    // and is refused; the separator in the test stops a sibling such as 1.2.30
                    // passing as a prefix of 1.2.3.
                    String entryPath = entryFile.getCanonicalPath();
                    // refuse entries that would land outside the target directory
                    if (!entryPath.equals(destPath) && !entryPath.startsWith(destPath + File.separator)) {
                        throw new IOException("Archive entry outside target directory: " + entry.getName());
                    }
                    // Directory entries create themselves; file entries create their parent, since
                    // parents need not appear before their files.
                    File parentDir = new File((isDir) ? entryFile.getPath() : entryFile.getParent());
                    parentDir.mkdirs();
                    if (!isDir) {
                        copyStream(zipFile.getInputStream(entry), entryFile);
                    }
                    current++;
                    // With 4 entries, after the first one 1 * 50 / 4 = 12, plus 50 gives 62.
                    int zipExtractProgress = (zipEntriesCount==0) ? 50 : ((int)(current * 50 / zipEntriesCount)+50);
                    publish(zipExtractProgress);
                }
                zipFile.close();
            }

            // Reached only once every entry is written.
            IncompleteMarker.clearMarker(dest);

            // Pruning runs only after a successful extraction; its deletions never change the true
            // result.
            removeOldVersions();
            return true;
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "failed to install bootstrap module " + module.getName(), t);
            return false;
        } finally {
            if (tempCacheStream != null) {
                try {
                    tempCacheStream.close();
                } catch (IOException ignore) {
                }
                tempCacheStream = null;
            }
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ignore) {
                }
            }
            // Runs on success and failure alike, since the zip is needed only until extraction
            // ends.
            if (tempCacheFile != null) {
                if (tempCacheFile.exists()) {
                    tempCacheFile.delete();
                }
            }
        }
    }

    /**
     * Called on the Swing event thread after doInBackground ends, whatever the result.
     */
    @Override
    protected void done() {
        dialog.setVisible(false);
    }

    /**
     * Removes the oldest module version directories until at most two remain.
     */
    private void removeOldVersions() {
        File path = module.resolveIn(directoryName);
        path = path.getParentFile();
        FileFilter filter = new ModuleDirectoryFilter();
        File[] directories = path.listFiles(filter);
        // Each pass deletes one oldest directory and relists; the loop stops at two, when
        // listFiles returns null, or when a delete fails. With 1.0.0, 1.1.0 and 1.2.0 present,
        // 1.0.0 goes and two remain.
        while (directories != null && directories.length > 2 && IOTools.deleteRecursively(findOldestVersionFile(directories))) {
            // while deleting is successful reload directories
            directories = path.listFiles(filter);
        }

    }

    /**
     * compareVersions(oldest, file) > 0 means file is lower; parts compare as numbers, so between
     * 1.10.0 and 1.9.0 this returns 1.9.0, and versions comparing equal keep the earlier element.
     */
    private File findOldestVersionFile(File[] files) {
        File oldest = null;
        for (File file : files) {
            if (oldest == null) {
                oldest = file;
            } else {
                if (VersionComparator.compareVersions(oldest.getName(), file.getName()) > 0) {
                    oldest = file;
                }
            }
        }
        return oldest;
    }

    /**
     * The loop ends when read gives -1; on success the stream is already closed, so the finally
     * block mainly matters after an exception.
     */
    private void copyStream(InputStream in, final File destFile) throws IOException {
        OutputStream stream = null;
        try {
            in = new BufferedInputStream(in);
            stream = new BufferedOutputStream(new FileOutputStream(destFile));
            byte[] buffer = new byte[4096];
            do {
                int len = in.read(buffer);
                if (len > 0) {
                    stream.write(buffer, 0, len);
                } else {
                    break;
                }
            } while (true);
            // closing flushes the buffer, so a failed write shows here and not in finally
            stream.close();
            in.close();
        } catch (Throwable t) {
            // the install stops and keeps the incomplete marker
            throw t;
        } finally {
            if (stream != null) {
                try {
                    stream.flush();
                } catch (IOException ignore) {
                }
                try {
                    stream.close();
                } catch (IOException ignore) {
                }
                stream = null;
            }
        }
    }

    /**
     * SwingWorker may batch several published values into one call; only the last of the batch
     * goes to the bar.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void process(List list) {
        Integer i = (Integer) list.get(list.size() - 1);
        dialog.getProgressBar().setValue(i);
    }

    /**
     * Returns install's Boolean as an Object; install catches its own exceptions.
     */
    @Override
    protected Object doInBackground() throws Exception {
        return install();
    }
}
