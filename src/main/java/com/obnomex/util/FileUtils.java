/*
 * Static helpers that download files over HTTP with OkHttp, unpack zip archives, remove directory
 * trees and read whole files. They also wrap files in AES or rolling-XOR streams and keep per-file
 * timestamps in SharedPreferences. downloadAndExtract chains downloadFile, an optional clearing of
 * the target folder, and unzip. Download progress goes out on the EventBus, as FileOperation's
 * events do. Most methods swallow exceptions and report failure through a false, null or zero
 * return.
 */
package com.obnomex.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.events.EventBus;

import lombok.SneakyThrows;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class FileUtils {
    /**
     * SharedPreferences file holding one long per absolute path.
     */
    private static final String PREF_NAME_FILESMODIFIED = "filesModified";
    /**
     * The payload is {url, contentLength, bytes so far}; OkHttp reports contentLength as -1 when
     * it is unknown.
     */
    private static final String EVENT_DOWNLOADFILESYNC_UPDATE = "ev_downloadFileSync_update";

    /**
     * The archive is downloaded into target itself as _tmpFile, so the clearing step must spare
     * it. With includeSubfolders set, every subfolder and every other file in target is deleted
     * before unzipping, and unzip then deletes the archive. Returns false if the folder cannot be
     * made, the download fails or unzip fails.
     */
    public static boolean downloadAndExtract(String url, File target, boolean includeSubfolders) {
        boolean result = false;
        try {
            if (target.isDirectory() || target.mkdirs()) {
                File tempZip = new File(target, "_tmpFile");
                if (downloadFile(url, null, null, tempZip, true)) {
                    if (includeSubfolders) {
                        // Names the clearing step keeps: only the temporary archive.
                        String[] safe = {tempZip.getName()};
                        try {
                            if (target.exists() && target.isDirectory()) {
                                File[] folders = target.listFiles();
                                if (folders != null) {
                                    for (File folder : folders) {
                                        if (folder.isDirectory()) {
                                            deleteDirectory(folder, true);
                                        } else {
                                            boolean delete = true;
                                            for (String s : safe) {
                                                if (s.equals(folder.getName())) {
                                                    delete = false;
                                                    break;
                                                }
                                            }
                                            if (delete) {
                                                folder.delete();
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                    result = unzip(tempZip, target, true);
                }
            }
        } catch (Throwable ignored) {
        }
        return result;
    }

    /**
     * Returns true for any existing directory, even when some entries or the directory itself
     * could not be deleted. A plain file or a missing path gives false.
     */
    public static boolean deleteRecursive(File file) {
        try {
            if (file.exists() && file.isDirectory()) {
                File[] contents = file.listFiles();
                if (contents != null) {
                    for (File folder : contents) {
                        if (folder.isDirectory()) {
                            deleteRecursive(folder);
                        } else {
                            folder.delete();
                        }
                    }
                }
                file.delete();
                return true;
            } else {
                return false;
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Writes the response body straight to target. Any exception, including an HTTP status of 400
     * or more, deletes target and returns false. When both authHash and keyValue are null, it uses
     * the cached client built from AppConfig.current.keyF and keyG; otherwise it uses a default
     * client.
     */
    public static boolean downloadFile(String url, String authHash, String keyValue,
                                       File target, boolean overwrite) {
        InputStream in = null;
        FileOutputStream out = null;

        try {
            // Ensure destination folder exists
            if (target.isDirectory()) {
                return false;
            } else if (target.exists() && !overwrite) {
                return false;
            } else if (!target.getParentFile().exists() && !target.getParentFile().mkdirs()) {
                return false;
            } else if (!target.getParentFile().isDirectory()) {
                return false;
            }

            // Reads go into this 100000-byte buffer, which readFully tries to fill completely.
            final int BUFFER_SIZE = 100000;
            byte[] buffer = new byte[BUFFER_SIZE];

            OkHttpClient refClient = null;
            if (authHash == null && keyValue == null) {
                AppConfig config = AppConfig.current;
                refClient = HttpRequests.getCachedClient(config.keyF, config.keyG);
            } else {
                refClient = HttpRequests.createDefaultClient();
            }
            Response response =
                    refClient.newCall(new Request.Builder().url(url)
                            .header("User-Agent", AppConfig.current.getUserAgent()).build()).execute();

            final int status = response.code();
            if (status >= 400) {
                // Access error
                throw new Exception("Bad HTTP response-" + status + " " + response.message());
            }

            in = response.body().byteStream();
            out = new FileOutputStream(target);

            // The first read is a plain read and later ones use readFully, so the first chunk may
            // be shorter than the buffer.
            int count = in.read(buffer);

            long totalLen = response.body().contentLength(), total = 0;
            while (count > 0) {
                out.write(buffer, 0, count);

                total += count;
                // One event per chunk with the running total. For example, a 250000-byte body read
                // in full buffers posts 100000, 200000 and 250000.
                EventBus.post(EVENT_DOWNLOADFILESYNC_UPDATE, new Object[]{url, totalLen, total});

                try {
                    // Each chunk is followed by a 5 ms pause.
                    Thread.sleep(5);
                } catch (Exception ignored) {
                }

                count = readFully(in, buffer);
            }

            return true;
        } catch (Throwable t) {
            // A partly written target is removed, so a failed download leaves no file behind.
            try {
                target.delete();
            } catch (Throwable tt) {
            }

            return false;
        } finally {
            // in or out may still be null if the failure came before they were opened; the catch
            // covers that.
            try {
                in.close();
            } catch (Throwable ignored) {
            }
            try {
                out.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Reads the timestamp stored by setModifiedTime under the absolute path, not the file system's
     * own time. Returns 0 for null or for a path never stored.
     */
    public static long getModifiedTime(File file) {
        if (file != null) {
            SharedPreferences pref =
                    App.getInstance().getSharedPreferences(PREF_NAME_FILESMODIFIED, Context.MODE_PRIVATE);

            return pref.getLong(file.getAbsolutePath(), 0);
        } else {
            return 0;
        }
    }

    /**
     * The key text goes through AesKeys.normalizeKey, and getBytes uses the platform default
     * charset. The data must have been written by openEncryptedOutput with the same key. The
     * caller closes the returned stream.
     */
    public static InputStream openDecryptedInput(File file, String key)
            throws FileNotFoundException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException {
        InputStream input = new BufferedInputStream(new FileInputStream(file));
        byte[] keyBytes = AesKeys.normalizeKey(key.getBytes());
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);

        return new CipherInputStream(input, cipher);
    }

    /**
     * Same key handling as openDecryptedInput. CipherOutputStream writes the final cipher block
     * only on close, so callers must close the stream, not just flush it.
     */
    public static OutputStream openEncryptedOutput(File file, String key)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException {
        if (!file.exists()) {
            file.createNewFile();
        }
        file.canWrite();
        OutputStream output = new BufferedOutputStream(new FileOutputStream(file));
        byte[] keyBytes = AesKeys.normalizeKey(key.getBytes());
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);

        return new CipherOutputStream(output, cipher);
    }

    /**
     * Decodes what openXorOutput wrote with the same key. The key is copied, so the caller's array
     * is not changed by the rolling update. Only single-byte read is overridden, so bulk reads
     * from InputStream go through it byte by byte. An empty key makes the first byte throw
     * ArrayIndexOutOfBoundsException.
     */
    public static InputStream openXorInput(File file, byte[] key) throws FileNotFoundException {
        final FileInputStream original = new FileInputStream(file);
        final BufferedInputStream input = new BufferedInputStream(original);

        final byte k[] = new byte[key.length];
        System.arraycopy(key, 0, k, 0, key.length);

        return new InputStream() {
            int pos = 0;

            @Override
            public int read() throws IOException {
                int i = input.read();
                if (i >= 0) {
                    int j = (i ^ k[pos]) & 0xFF;
                    // After every key-length bytes, the key is XORed with the last encoded byte
                    // read, the same byte the writer rolled with. Example: key {0x10, 0x20} and
                    // encoded 0x11, 0x22 decode to 0x01, 0x02, and both sides then hold {0x32,
                    // 0x02}.
                    if (++pos >= k.length) {
                        pos = 0;
                        for (int w = 0; w < k.length; w++) {
                            k[w] = (byte) ((k[w] ^ i) & 0xFF);
                        }
                    }
                    return j;
                } else {
                    return i;
                }
            }

            @Override
            public void close() throws IOException {
                // Closes the file stream directly; the input buffer needs no flush.
                original.close();
            }
        };
    }

    /**
     * Mirror of openXorInput: each byte is XORed with the key byte at pos. After a full key
     * length, the key is XORed with the encoded byte just written. Example: key {0x10, 0x20} turns
     * 0x01, 0x02 into 0x11, 0x22 and rolls the key to {0x32, 0x02}. The rolling key means the
     * written bytes can only be decoded by reading them in the same order from the start.
     */
    public static OutputStream openXorOutput(File file, byte[] key) throws IOException {
        if (!file.exists()) {
            file.createNewFile();
        }
        file.canWrite();

        final OutputStream original = new FileOutputStream(file);
        final OutputStream output = new BufferedOutputStream(original);

        final byte k[] = new byte[key.length];
        System.arraycopy(key, 0, k, 0, key.length);

        return new OutputStream() {
            int pos = 0;

            @Override
            public void write(int oneByte) throws IOException {
                int i = (oneByte ^ k[pos]) & 0xFF;
                output.write(i);
                if (++pos >= k.length) {
                    pos = 0;
                    for (int w = 0; w < k.length; w++) {
                        k[w] = (byte) ((k[w] ^ i) & 0xFF);
                    }
                }
            }

            @Override
            public void close() throws IOException {
                // Closes the buffer first so pending bytes reach the file; that close also closes
                // original.
                output.close();
                original.close();
            }

            @Override
            public void flush() throws IOException {
                output.flush();
            }
        };
    }

    /**
     * With removeDir set, the result is only whether path itself was deleted, which fails if any
     * entry remained. Without it, the result is true only when every entry was deleted.
     * Subdirectories are always removed. Non-directories and missing paths give false.
     */
    public static boolean deleteDirectory(File path, boolean removeDir) {
        try {
            if (path.exists() && path.isDirectory()) {
                File[] files = path.listFiles();
                boolean result = true;
                if (files != null) {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            if (!deleteDirectory(file, true)) {
                                result = false;
                            }
                        } else if (!file.delete()) {
                            result = false;
                        }
                    }
                }
                if (removeDir) {
                    return path.delete();
                }
                return result;
            } else {
                return false;
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Matches names ending in .json in any letter case; the directory argument is ignored.
     */
    public static final FilenameFilter jsonFilter = new FilenameFilter() {
        @Override
        public boolean accept(File file, String name) {
            name = name.toLowerCase();
            if (name.endsWith(".json")) {
                return true;
            } else {
                return false;
            }
        }
    };

    /** Reads a whole file as UTF-8 text; null when it is missing or unreadable. */
    public static String readTextFile(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The array is sized from file.length(), and only the bytes actually read are decoded.
            // readFully's -1 at end of stream is clamped to 0.
            byte[] data = new byte[(int) file.length()];
            int count = readFully(in, data);
            return new String(data, 0, Math.max(count, 0), "UTF-8");
        } catch (Throwable t) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Throwable ignored) {
            }
        }
    }

    @SneakyThrows
    public static int readFully(InputStream in, byte[] data) {

        int len = data.length;

        int count = in.read(data);
        if (count > 0) {
            int total = 0;
            while (len > 0 && count > 0) {
                total += count;
                len -= count;
                count = in.read(data, total, len);
            }
            return total;
        } else {
            return count;
        }
    }

    public static boolean setModifiedTime(File file, long time) {
        if (file != null) {
            SharedPreferences pref =
                    App.getInstance().getSharedPreferences(PREF_NAME_FILESMODIFIED, Context.MODE_PRIVATE);

            // apply() writes asynchronously, so true only means the value was queued.
            pref.edit().putLong(file.getAbsolutePath(), time).apply();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Extracts every entry under targetDirectory and overwrites existing files. An entry whose
     * canonical path leaves the directory, such as one named ../x, raises a SecurityException.
     * That ends the extraction with false, after earlier entries were already written. The archive
     * is deleted only on success.
     */
    public static boolean unzip(File zipFile, File targetDirectory, boolean deleteAfterwards) {

        if (!targetDirectory.isDirectory()) {
            targetDirectory.mkdirs();
        }
        ZipInputStream zis = null;
        try {
            // Buffer size for both the input wrapper and each output file.
            int BUFFER = 8192;
            String _location = zipFile.getPath();
            String _zipFile = _location;
            File dir = targetDirectory;


            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(_zipFile), BUFFER));

            ZipEntry ze = null;
            byte[] buffer = new byte[BUFFER];
            while ((ze = zis.getNextEntry()) != null) {

                File file = new File(dir, ze.getName());
                // entries must stay inside the target directory
                String dirPath = dir.getCanonicalPath();
                String filePath = file.getCanonicalPath();
                // Comparing against dirPath plus a separator stops a sibling such as target2 from
                // passing the prefix test for target.
                if (!filePath.equals(dirPath) && !filePath.startsWith(dirPath + File.separator)) {
                    throw new SecurityException("zt");
                }
                if (ze.isDirectory()) {
                    if (!file.isDirectory()) {
                        file.mkdirs();
                    }
                } else {
                    // Parents are created for file entries whose directory entry is missing from
                    // the archive or comes later.
                    if (!file.getParentFile().isDirectory()) {
                        file.getParentFile().mkdirs();
                    }
                    FileOutputStream fileOutputStream = new FileOutputStream(file, false);
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, BUFFER);
                    try {
                        // zis.read returns -1 at the end of the current entry, not the end of the
                        // archive.
                        for (int len = -1; (len = zis.read(buffer, 0, BUFFER)) != -1; ) {
                            bufferedOutputStream.write(buffer, 0, len);
                        }
                        zis.closeEntry();
                    } finally {
                        bufferedOutputStream.flush();
                        bufferedOutputStream.close();
                    }

                }
            }
        } catch (Throwable ignored) {
            return false;
        } finally {
            try {
                zis.close();
            } catch (Throwable ignored) {
            }
        }
        // Reached only when every entry was extracted; failures have already returned false.
        if (deleteAfterwards) {
            zipFile.delete();
        }
        return true;
    }
}
