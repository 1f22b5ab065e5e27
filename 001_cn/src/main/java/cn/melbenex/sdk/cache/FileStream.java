/*
 * Wraps a FilePath as both a readable and a writable file on disk. Reads open only when the file
 * exists, writes first check that the parent folder can be made, and failures are logged and
 * returned as null streams instead of exceptions. renameTo moves the file and, on success, points
 * this wrapper at the new path.
 */
package cn.melbenex.sdk.cache;

import cn.melbenex.sdk.io.FileStreams;
import cn.melbenex.sdk.io.InputSource;
import cn.melbenex.sdk.io.OutputSource;
import cn.melbenex.sdk.utils.FileUtils;

import com.fenvevio.aclog.log.NGLog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class FileStream implements InputSource, OutputSource {
    private static NGLog LOG = NGLog.createNGLog(FileStream.class.getName());
    protected FilePath path;

    /**
     * Keeps the given FilePath object itself, so later changes made through the caller's reference
     * show up here.
     */
    public FileStream(FilePath filePath) {
        path = filePath;
    }

    public FileStream(String s) {
        path = new FilePath(s);
    }

    public void delete() {
        FileUtils.delete(path);
    }

    public boolean exists() {
        return FileUtils.exists(path);
    }

    public boolean renameTo(String s) {
        if (s == null) {
            return false;
        }
        // Renaming to the same normalized path counts as success and touches nothing on disk.
        if (path.equals(s)) {
            return true;
        }
        // The target is built from a copy, so path is untouched if the move fails; appendRaw on
        // the cleared copy normalizes s.
        FilePath target = new FilePath(path).clear().appendRaw(s);
        // When the target's parent folder cannot be made ready, no move is attempted.
        if (!FileUtils.ensureFolder(target.getParent())) {
            return false;
        }
        if (new File(path.toString()).renameTo(new File(target.toString()))) {
            // The path is swapped only after File.renameTo reports success.
            path = target;
            return true;
        }
        return false;
    }

    public boolean renameTo(FilePath target) {
        if (target == null) {
            return false;
        }
        return renameTo(target.toString());
    }

    public FilePath getPath() {
        return path;
    }

    public File toFile() {
        return new File(path.toString());
    }

    @Override
    public InputStream openStream() {
        // A missing file gives null without a log entry; an open error gives null after a warning.
        if (exists()) {
            try {
                return FileStreams.openInput(path.toString());
            } catch (Throwable e) {
                LOG.w("File " + path + " doesn't exist.");
                return null;
            }
        }
        return null;
    }

    /**
     * append selects between openAppendStream and openWriteStream; a failed folder check or a
     * failed open gives null.
     */
    private OutputStream openOutput(boolean append) {
        if (!FileUtils.ensureFolder(path.getParent())) {
            LOG.w("Create OutputStream of " + path + " failed, because of ensuring folder.");
            return null;
        }
        try {
            return FileStreams.openOutput(path.toString(), append);
        } catch (Throwable e) {
            LOG.w("Create OutputStream of " + path + " failed.");
            return null;
        }
    }

    @Override
    public OutputStream openAppendStream() {
        return openOutput(true);
    }

    @Override
    public OutputStream openWriteStream() {
        return openOutput(false);
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
