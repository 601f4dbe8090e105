/*
 * Copies an asset file or an asset directory tree into a filesystem directory. copyFilesFromAssets
 * normalises both paths and creates the target directory. It uses AssetManager.list to tell
 * directories (non-empty listing) from files, recursing into subdirectories and handing each
 * file's stream to readInputStream, which writes only missing targets. I/O errors are logged
 * rather than thrown, so a failed copy leaves whatever was written before it.
 */
package com.actions.voicebletest.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileStorageUtils {
    private static final String SEPARATOR = File.separator;

    /**
     * Example: oldPath "models/" and newPath "/data/x/" become "models" and "/data/x"; a file
     * models/a.bin is written to /data/x/a.bin, and a directory models/sub is copied into
     * /data/x/sub.
     */
    public static void copyFilesFromAssets(Context context, String oldPath, String newPath) {
        // Without a target there is nowhere to copy, so nothing happens.
        if (TextUtils.isEmpty(newPath)) {
            return;
        }

        if (newPath.endsWith(SEPARATOR)) {
            newPath = newPath.substring(0, newPath.length() - 1);
        }

        if (TextUtils.isEmpty(oldPath) || oldPath.equals(SEPARATOR)) {
            // The empty string makes AssetManager.list return the asset root.
            oldPath = "";
        } else {
            if (oldPath.endsWith(SEPARATOR)) {
                oldPath = oldPath.substring(0, oldPath.length() - 1);
            }
        }

        AssetManager assetManager = context.getAssets();
        try {
            File file = new File(newPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            String fileNames[] = assetManager.list(oldPath);
            // An empty listing means oldPath names a file; if it names nothing, open throws and
            // the IOException is logged.
            if (fileNames.length > 0) {// 如果是目录
                for (String fileName : fileNames) {
                    String subFilePath = TextUtils.isEmpty(oldPath) ? fileName : oldPath + SEPARATOR + fileName;
                    String subFileNames[] = assetManager.list(subFilePath);
                    // A child whose own listing is empty is handled as a file and opened directly.
                    if (!TextUtils.isEmpty(subFilePath) && (subFileNames.length > 0)) {// 如果是目录
                        copyFilesFromAssets(context, subFilePath, newPath + SEPARATOR + fileName);
                    } else {// 如果是文件
                        InputStream inputStream = assetManager.open(subFilePath);
                        readInputStream(newPath + SEPARATOR + fileName, inputStream);
                    }
                }
            } else {// 如果是文件
                InputStream inputstream = assetManager.open(oldPath);
                String fileName = oldPath;
                if (oldPath.contains(SEPARATOR)) {
                    // lastIndexOf keeps the separator in fileName, so "a/b.txt" gives "/b.txt";
                    // the joined path then has two separators in a row, which the filesystem reads
                    // as one.
                    fileName = oldPath.substring(oldPath.lastIndexOf(SEPARATOR), oldPath.length());
                }
                readInputStream(newPath + SEPARATOR + fileName, inputstream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes only when storageFile does not exist yet, so existing files are never overwritten.
     * inputStream is always closed here. A copy that fails part way is deleted, so a later call
     * writes it again.
     */
    public static void readInputStream(String storageFile, InputStream inputStream) {
        File file = new File(storageFile);
        FileOutputStream fos = null;
        try {
            if (!file.exists()) {
                fos = new FileOutputStream(file);
                // a zero-length buffer would make read() return 0 forever
                byte[] buffer = new byte[Math.max(inputStream.available(), 1)];
                int lenght = 0;
                while ((lenght = inputStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, lenght);
                }

                fos.flush();
            }
        } catch (FileNotFoundException e) {
            // A target that cannot be created, for example because its parent directory is
            // missing, is only logged, and nothing is written.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
