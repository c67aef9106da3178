package SK.almevik.dwarf.utils.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and directory helpers.
 */
public class FileUtils {

    /**
     * Makes sure a directory exists, creating it and its parents if needed.
     * @param dir the directory
     * @param clean whether to delete the directory's contents
     * @throws IOException if it cannot be created or a file is in its place
     */
    public static void prepareDirectory(File dir, boolean clean) throws IOException {
        if (clean && dir.isDirectory()) {
            deleteDirectory(dir, false);
        }
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Cannot create directory " + dir);
        }
    }

    /**
     * Deletes the contents of a directory, and the directory itself.
     * @param dir the directory
     * @param self whether the directory itself is deleted too
     * @return true if everything was deleted
     */
    public static boolean deleteDirectory(File dir, boolean self) {
        boolean ok = true;
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    ok &= deleteDirectory(files[i], true);
                } else {
                    ok &= files[i].delete();
                }
            }
        }
        if (self) {
            ok &= dir.delete();
        }
        return ok;
    }

    /**
     * Locks a file or directory by creating the lock file
     * <code>name.lock</code> beside it, trying a number of times a quarter
     * of a second apart.
     * @return true if the lock was acquired
     */
    public static boolean lock(File file, int tries) throws IOException {
        File lock = new File(file.getPath() + ".lock");
        for (int i = 0; i < tries; i++) {
            if (lock.createNewFile()) {
                return true;
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                break;
            }
        }
        return false;
    }

    /**
     * Releases a lock acquired by {@link #lock}.
     */
    public static void unlock(File file) throws IOException {
        File lock = new File(file.getPath() + ".lock");
        if (lock.exists() && !lock.delete()) {
            throw new IOException("Cannot unlock " + file);
        }
    }

    /**
     * Copies a stream into a file; the stream is not closed.
     */
    public static void copyInputStream(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
