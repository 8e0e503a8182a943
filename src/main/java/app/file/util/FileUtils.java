/*
 * Static file helpers for Android: directory creation, stream-to-file copying, whole-file reads,
 * deletion and path string checks. writeStream creates the parent directories from the path string
 * before it opens the output, so callers can write to paths whose folders do not exist yet. Reads
 * and writes both copy in 1024-byte chunks. Write failures are rethrown as RuntimeException, while
 * read failures are printed and turned into null.
 */
package app.file.util;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
    /**
     * Returns true when dir already is a directory or mkdirs creates it. An existing plain file, a
     * null argument or a failed mkdirs gives false.
     */
    public static boolean ensureDirectory(File dir) {
        if (dir == null) {
            return false;
        } else if (dir.exists()) {
            return dir.isDirectory();
        } else {
            return dir.mkdirs();
        }
    }

    /**
     * Returns true on success and otherwise throws, because every IOException is wrapped. append
     * chooses between adding to the existing content and replacing it. Once the output has been
     * opened, the input stream is closed together with it.
     */
    public static boolean writeStream(File file, InputStream input, boolean append) {
        FileOutputStream output = null;
        int read = 0;

        try {
            // The result is ignored here; if the folders could not be made, the FileOutputStream
            // constructor throws FileNotFoundException instead.
            createParentDirectories(file.getAbsolutePath());
            output = new FileOutputStream(file, append);
            byte[] buffer = new byte[1024];

            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }

            output.flush();
            return true;
        } catch (FileNotFoundException e) {
            throw new RuntimeException("FileNotFoundException occurred. ", e);
        } catch (IOException e) {
            throw new RuntimeException("IOException occurred. ", e);
        } finally {
            if (output != null) {
                try {
                    output.close();
                    input.close();
                } catch (IOException e) {
                    throw new RuntimeException("IOException occurred. ", e);
                }
            }

        }
    }

    public static boolean ensureDirectory(String path) {
        return ensureDirectory(toFile(path));
    }

    public static boolean writeStream(String path, InputStream input) {
        return writeStream(path, input, false);
    }

    public static boolean writeStream(String path, InputStream input, boolean append) {
        return writeStream(path == null ? null : new File(path), input, append);
    }

    public static boolean fileExists(File f) {
        return f != null && f.exists();
    }

    public static boolean deleteFile(String pathFile) {
        File file = new File(pathFile);
        if (file.isFile() && file.exists()) {
            return file.delete();
        }

        return false;
    }

    /**
     * Loads the whole file into memory. Any failure, such as a missing file, is printed and yields
     * null, so callers must check for null.
     */
    public static byte[] readBytes(String filePath) {
        ByteArrayOutputStream baos = null;
        FileInputStream fis = null;
        try {
            File file = new File(filePath);
            fis = new FileInputStream(file);
            baos = new ByteArrayOutputStream();
            byte[] bytes = new byte[1024];
            int len;
            while ((len = fis.read(bytes)) != -1) {
                baos.write(bytes, 0, len);
            }
            return baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (fis != null)
                    fis.close();
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static File toFile(final String path) {
        return isBlank(path) ? null : new File(path);
    }

    /**
     * Cuts at the last separator: "/a/b/c.txt" gives "/a/b", "c.txt" gives "", and a null or empty
     * path is returned unchanged.
     */
    public static String getParentPath(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return filePath;
        } else {
            int pos = filePath.lastIndexOf(File.separator);
            return pos == -1 ? "" : filePath.substring(0, pos);
        }
    }

    /**
     * Null, "" and strings made only of whitespace, such as " \t", all count as blank.
     */
    public static boolean isBlank(String str) {
        if (str == null) {
            return true;
        }
        int strLen = str.length();
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(str.charAt(i)))
                return false;
        }
        return true;
    }

    /**
     * Returns false without creating anything when the path has no parent part. Examples are
     * "c.txt" and "/c.txt", where a separator at index 0 gives "".
     */
    public static boolean createParentDirectories(String filePath) {
        String parentPath = getParentPath(filePath);
        if (!TextUtils.isEmpty(parentPath)) {
            File file = new File(parentPath);
            if (file.exists())
                return file.isDirectory();
            else
                return file.mkdirs();
        }

        return false;
    }
}
