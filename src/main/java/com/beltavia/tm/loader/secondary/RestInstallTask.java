/*
 * Downloads a module archive over HTTPS from baseUrl plus /config/getModule and selects the module
 * through request headers. When the server sends a sha256 header, the downloaded file is checked
 * against it. The archive is then unpacked into the directory that ModuleInfo.resolveIn gives for
 * directoryName, and older version directories beside it are pruned. Values published from the
 * worker thread reach process, which sets the dialog's progress bar: 0–50 for the download and
 * 50–100 for extraction. Any failure is logged and gives false, and finally deletes the temporary
 * zip whenever one was created.
 */
package com.beltavia.tm.loader.secondary;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.SwingWorker;

import unnamed.FileHashes;
import unnamed.Platform;
import unnamed.TextChecks;

public final class RestInstallTask extends SwingWorker {
    private static final Logger logger = Logger.getLogger(RestInstallTask.class.getName());

    private final ProgressDialog dialog;
    private final ModuleInfo module;
    private final String directoryName;
    /**
     * The path /config/getModule is appended to this as is, with no slash handling.
     */
    private final String baseUrl;

    public RestInstallTask(ProgressDialog dialog, ModuleInfo module, String baseUrl, String directoryName) {
        this.dialog = dialog;
        this.module = module;
        this.baseUrl = baseUrl;
        this.directoryName = directoryName;
    }

    /**
     * Runs on the worker thread through doInBackground and returns true only after download,
     * optional hash check, extraction, marker clearing and pruning all finish without throwing.
     */
    protected Boolean download() {
        File tempCacheFile = null;
        OutputStream tempCacheStream = null;
        ZipFile zipFile = null;
        try {

            // declare destination for the REST request
            StringBuilder dest = new StringBuilder(baseUrl);
            dest.append("/config/getModule");
            HttpsURLConnection connection = ConfigurationFactory.openTrustedConnection(new URL(dest.toString()));

            // set necessary headers for the module
            connection.setRequestProperty("moduleName", module.getName());
            // The URL has no query string, so these four headers alone name the module; they come
            // from the same ModuleInfo fields the local installer passes to openModule.
            connection.setRequestProperty("moduleType", module.getPlatform());
            connection.setRequestProperty("moduleYear", Integer.toString(module.getMajorVersion()));
            connection.setRequestProperty("version", module.getLocation());

            // connect and check HTTP code
            connection.setRequestMethod("GET");
            // Any status other than 200 ends the download, and the reason phrase is logged.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                String responseMessage = connection.getResponseMessage();
                logger.log(Level.SEVERE, "failed to download bootstrap module from the server: - " + responseMessage);
                return false;
            }

            //  set total file size and hash for this module
            long fileSize = connection.getContentLengthLong();
            // getContentLengthLong gives -1 when no length is sent, so progress stays at 0 until
            // 50; getHeaderField gives null when the hash header is missing.
            String fileHash = connection.getHeaderField("sha256");

            publish(0);
            tempCacheFile = File.createTempFile("cache", ".zip", new File(System.getProperty("java.io.tmpdir")));
            tempCacheStream = new FileOutputStream(tempCacheFile);
            int bytesRead = 0;
            long totalRead = 0;
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 only at end of stream, and each pass writes exactly the bytes read.
            while((bytesRead = in.read(buffer)) != -1) {
                totalRead += bytesRead;
                tempCacheStream.write(buffer, 0 , bytesRead);

                // determine percentage of how much was streamed
                int percentDone = (fileSize <= 0) ? 0 : (int) (totalRead * 50 / fileSize);
                // With a length of 8000 and 2000 bytes read, 2000 * 50 / 8000 = 12.
                publish(percentDone);

            }
            in.close();
            // Closed before hashing, so every byte is on disk when the file is read again.
            tempCacheStream.close();
            publish(50);

            // do sha256 verification if applicable with the hash of the file
            if (TextChecks.isNotEmpty(fileHash)) {
                // The check runs only when TextChecks.isNotEmpty accepts the header value. The
                // comparison uses equals, so the header must match FileHashes.sha256's output
                // exactly, letter case included.
                try (InputStream is = new FileInputStream (tempCacheFile)) {
                    String calculatedHash = FileHashes.sha256(is);

                    // if downloaded module hash and calculated hash mismatch which means downloaded bootstrap is changed.
                    if (!fileHash.equals(calculatedHash)) {
                        logger.log(Level.SEVERE, "failed to download bootstrap module from the server: hash code mismatch");
                        // A mismatch returns before the install directory is touched, leaving any
                        // existing installation in place.
                        return false;
                    }
                }
            }

            // A null here ends the install before any directory is touched.
            File extractDest = module.resolveIn(directoryName);
            if (extractDest == null) {
                return false;
            }

            if (extractDest.exists()) {
                extractDest = module.resolveIn(directoryName);
                // A failed delete is ignored; the loop below only checks that the directory
                // exists, so extraction continues over whatever was left.
                try {
                    // prune previous installation
                    IOTools.deleteRecursivelyOrThrow(extractDest);
                } catch (Throwable t) {
                    // ignore
                }
                // recreate the directory, retrying a few times
                int tries = 0;
                // Up to four mkdirs attempts with three 500 ms pauses; success is judged by
                // exists() because mkdirs returns false when the directory is already there.
                do {
                    tries++;
                    extractDest.mkdirs();
                    if (!extractDest.exists()) {
                        if (tries > 3) {
                            return false;
                        }
                        Thread.sleep(500);
                    } else {
                        break;
                    }
                }while (true);
            } else {
                if (!extractDest.mkdirs()) {
                    return false;
                }
            }
            // place an "incomplete" marker file
            IncompleteMarker.createMarker(extractDest);
            // From here on, a throw leaves the marker in place, since clearMarker runs only after
            // extraction; macOS unpacks through ditto, other systems through ZipFile.
            if (Platform.isMac()) {
                // extract with the built-in ditto command on macOS
                Process extractor = Runtime.getRuntime().exec(
                        new String[] {
                                "ditto",
                                "-xk",
                                tempCacheFile.getCanonicalPath(),
                                extractDest.getCanonicalPath()
                        }
                );
                // ditto reports no per-entry progress, so the bar sits at 75 while waiting.
                publish(75);
                // A non-zero exit code becomes an IOException for the catch below.
                int code = extractor.waitFor();
                if (code != 0) {
                    throw new IOException("Archive extractor returned error " + code +". Archive seems to be corrupted or incomplete");
                }
                publish(100);
            } else {
                zipFile = new ZipFile(tempCacheFile);

                // The first pass only counts entries to scale progress.
                Enumeration<? extends ZipEntry> e = zipFile.entries();
                long zipEntriesCount = 0;
                while (e.hasMoreElements()) {
                    zipEntriesCount++;
                    e.nextElement();
                }

                String destPath = extractDest.getCanonicalPath();
                e = zipFile.entries();
                long current = 0;
                while (e.hasMoreElements()) {
                    ZipEntry entry = e.nextElement();
                    boolean isDir = entry.isDirectory();
                    File entryFile = new File(extractDest, entry.getName());
                    // Canonical paths collapse '..', so '../x' is refused; the separator keeps a
                    // sibling such as 1.2.30 from matching 1.2.3.
                    String entryPath = entryFile.getCanonicalPath();
                    // refuse entries that would land outside the target directory
                    if (!entryPath.equals(destPath) && !entryPath.startsWith(destPath + File.separator)) {
                        throw new IOException("Archive entry outside target directory: " + entry.getName());
                    }
                    // File entries get their parent created, since parents need not appear before
                    // their files.
                    File parentDir = new File((isDir) ? entryFile.getPath() : entryFile.getParent());
                    parentDir.mkdirs();
                    if (!isDir) {
                        copyStream(zipFile.getInputStream(entry), entryFile);
                    }
                    current++;
                    // With 4 entries, after the second one 2 * 50 / 4 = 25, plus 50 gives 75.
                    int zipExtractProgress = (zipEntriesCount==0) ? 50 : ((int)(current * 50 / zipEntriesCount)+50);
                    publish(zipExtractProgress);
                }
                zipFile.close();
            }

            // Reached only once every entry is written.
            IncompleteMarker.clearMarker(extractDest);

            // Pruning runs only after a successful extraction.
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
            // Deletes the downloaded zip on success and failure alike.
            if (tempCacheFile != null) {
                if (tempCacheFile.exists()) {
                    tempCacheFile.delete();
                }
            }
        }
    }

    /**
     * Called on the Swing event thread after download returns, whatever the result.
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
        // Deletes the oldest directory per pass until two remain, listFiles returns null, or a
        // delete fails.
        while (directories != null && directories.length > 2 && IOTools.deleteRecursively(findOldestVersionFile(directories))) {
            // while deleting is successful reload directories
            directories = path.listFiles(filter);
        }

    }

    /**
     * Keeps the lowest version: a positive compareVersions(oldest, file) means file is lower, with
     * parts compared as numbers, so 1.9.0 counts as lower than 1.10.0.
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
     * Copies one zip entry until read gives -1; the finally block mainly matters after an
     * exception.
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
     * Only the last value of each batch of published percentages reaches the bar.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void process(List list) {
        Integer i = (Integer) list.get(list.size() - 1);
        dialog.getProgressBar().setValue(i);
    }

    /**
     * Returns download's Boolean as an Object; download catches its own exceptions.
     */
    @Override
    protected Object doInBackground() throws Exception {
        return download();
    }
}
