/*
 * Static path helpers for request handlers. They map file-system state to ResultCodes values, turn
 * client-sent paths into local ones and split a path into directory and name parts.
 */
package com.Android.Afaria.core.request;

import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringHolder;
import com.Android.Afaria.tools.os.OSFile;

import java.io.File;
import java.io.FileOutputStream;

public class RequestPaths {
    public static int checkExists(String inPath) {
        if (!new File(inPath).exists()) {
            return ResultCodes.notFound;
        }
        return ResultCodes.success;
    }

    public static int checkWritable(String inPath) {
        if (new File(inPath).canWrite()) {
            return ResultCodes.success;
        }
        return ResultCodes.notWritable;
    }

    public static int checkReadable(String inPath) {
        if (!new File(inPath).canRead()) {
            return ResultCodes.notReadable;
        }
        return ResultCodes.success;
    }

    /**
     * Checks the source first, so an unreadable source yields notReadable even when the target
     * would also fail.
     */
    public static int checkReadableThenWritable(String readPath, String writePath, boolean create) {
        if (!new File(readPath).canRead()) {
            return ResultCodes.notReadable;
        }
        return checkWritableOrCreate(writePath, create);
    }

    /**
     * An existing file must be writable. A missing file is probed by creating it and deleting it
     * again. Without create, the probe runs only when the directory part exists, is empty or
     * equals the whole path; otherwise the result is notFound. With create, OSFile.createDirectory
     * is called on the path before the probe. Any failure while probing gives notWritable.
     */
    public static int checkWritableOrCreate(String inPath, boolean create) {
        File file = new File(inPath);
        if (file.exists()) {
            if (file.canWrite()) {
                return ResultCodes.success;
            }
            return ResultCodes.notWritable;
        } else if (!create) {
            String dirPart = OSFile.parseDirectory(inPath);
            if (dirPart.compareTo(inPath) == 0 || dirPart.length() <= 0 || new File(dirPart).exists()) {
                try {
                    new FileOutputStream(inPath).close();
                    new File(inPath).delete();
                    return ResultCodes.success;
                } catch (Exception e) {
                    return ResultCodes.notWritable;
                }
            } else {
                return ResultCodes.notFound;
            }
        } else {
            OSFile.createDirectory(inPath);
            try {
                new FileOutputStream(inPath).close();
                new File(inPath).delete();
                return ResultCodes.success;
            } catch (Exception e2) {
                return ResultCodes.notWritable;
            }
        }
    }

    /**
     * With a wildcard name, only the directory has to exist. A missing plain path gives
     * notReadable. A missing directory behind a wildcard gives notFound.
     */
    public static int checkWildcardExists(String inPath) {
        String path = inPath;
        String dirPart = OSFile.parseDirectory(path);
        String filePart = OSFile.parseFname(inPath);
        boolean isWild = OSFile.isWild(filePart);
        if (isWild) {
            path = dirPart;
        }
        if (new File(path).exists()) {
            return ResultCodes.success;
        }
        if (!isWild) {
            return ResultCodes.notReadable;
        }
        return ResultCodes.notFound;
    }

    /**
     * On a Unix system, relative paths go under the session data directory after one leading dot
     * is dropped, so './a.txt' becomes '/a.txt' joined to the data directory. Paths that start
     * with the separator or '~' come back as formatted, and so does every path on other systems.
     */
    public static String derivePath2(String inPath) {
        DebugLogger.logDebug("Requests", "derivePath(inPath) - " + inPath);
        String result = OSFile.formatPath(inPath);
        DebugLogger.logDebug("Requests", "derivePath(formatPath) - " + result);
        if (!SessionController.isUnixSystem() || result.charAt(0) == File.separatorChar || result.charAt(0) == '~') {
            return result;
        }
        String modifiedDataDir = SessionController.getDataDir();
        if (result.charAt(0) == '.') {
            result = result.substring(1, result.length());
        }
        return OSFile.concatPath(modifiedDataDir, result);
    }

    /**
     * With '/' as the separator, 'dir/b.txt' splits into 'dir/' and 'b.txt', and 'C:b.txt' splits
     * into 'C:' and 'b.txt'. A path with neither, or with a colon only at index 0, gets the
     * user.dir property as its directory and the whole string as its name.
     */
    public static void splitPath(String filePath, StringHolder pathPart, StringHolder namePart) {
        String PathPart;
        int idx = filePath.lastIndexOf(File.separatorChar);
        // Without a separator or a drive colon, the path defaults to the working directory
        if (idx < 0 && (idx = filePath.lastIndexOf(':')) < 1) {
            PathPart = System.getProperty("user.dir");
            idx = -1;
        } else {
            PathPart = filePath.substring(0, idx + 1);
        }
        pathPart.setValue(PathPart);
        namePart.setValue(filePath.substring(idx + 1));
    }
}
