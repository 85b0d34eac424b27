/*
 * Copies, extracts, reads and deletes files and asset folders with blocking java.io streams.
 * copyFile, unzipFile, copyDir and copyAssets log a failure through LightLogUtil and return false.
 * readFile returns null without logging, while copyFolder and copyStream throw, so copyDir can
 * fold a whole tree copy into one boolean. Every file write goes through writeStream, which
 * creates the parent folders and then pumps bytes with copyStream.
 */
package com.tencent.xmagic.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.light.utils.LightLogUtil;

/**
 * File helpers for importing packages and setting up model assets.
 */
public class FileUtil {
    private static final String TAG = "com.tencent.xmagic.util.FileUtil";

    /**
     * Copies a file. When dest is an existing folder, the file is copied into it under its own
     * name.
     */
    public static boolean copyFile(String src, String dest) {
        // When dest is an existing folder, the source name is appended: copyFile("/a/x.png", "/b")
        // writes /b/x.png. Otherwise dest is the file path itself and an existing file there is
        // overwritten.
        File destFile = new File(dest);
        if (destFile.isDirectory()) {
            destFile = new File(destFile, new File(src).getName());
        }
        // Only the input is opened here; writeStream opens and closes the output.
        try (InputStream in = new FileInputStream(src)) {
            writeStream(in, destFile);
            return true;
        } catch (IOException e) {
            LightLogUtil.e(TAG, "copyFile failed: " + e);
            return false;
        }
    }

    /**
     * Extracts folder/zipName into folder.
     */
    public static boolean unzipFile(String folder, String zipName) {
        // The archive is resolved inside folder, so zipName is a name within that folder, not a
        // full path.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(folder, zipName)))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // An entry such as "long/config.json" becomes a path under folder; parent folders
                // the archive does not list are made by writeStream.
                File out = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // ZipInputStream reports end of stream at the end of each entry, so this
                    // writes one entry only; the stream stays open for getNextEntry.
                    writeStream(zip, out);
                }
            }
            // An archive with no entries, such as an empty file, still returns true.
            return true;
        } catch (IOException e) {
            LightLogUtil.e(TAG, "unzipFile failed: " + e);
            return false;
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteFiles(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion;
        // children go first because File.delete cannot remove a non-empty folder.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFiles(child);
            }
        }
        file.delete();
    }

    /**
     * Copies the contents of src into dest, which is made if missing; what dest holds already
     * stays unless a copied file replaces it.
     */
    public static void copyFolder(String src, String dest) throws Exception {
        // Null means src is missing or not a folder; throwing lets copyDir report false.
        File[] children = new File(src).listFiles();
        if (children == null) {
            throw new IOException("not a folder: " + src);
        }
        new File(dest).mkdirs();
        for (File child : children) {
            // A subfolder "a" of src is copied recursively to dest/a, keeping the tree shape.
            String target = dest + File.separator + child.getName();
            if (child.isDirectory()) {
                copyFolder(child.getAbsolutePath(), target);
            } else if (!copyFile(child.getAbsolutePath(), target)) {
                throw new IOException("copy failed: " + child);
            }
        }
    }

    public static boolean copyDir(String src, String dest) {
        try {
            copyFolder(src, dest);
            return true;
        } catch (Exception e) {
            LightLogUtil.e(TAG, "copyDir failed: " + e);
            return false;
        }
    }

    /**
     * Returns the file's text, or null when it cannot be read.
     */
    public static String readFile(String path) {
        // A missing file raises FileNotFoundException, an IOException, so the result is null.
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies the contents of the app's asset folder, with its subfolders, into outputFolder.
     */
    public static boolean copyAssets(Context context, String assetFolder, String outputFolder) {
        AssetManager assets = context.getAssets();
        try {
            // Names come back relative to assetFolder; a file asset lists no children, and an
            // empty asset folder lists none either.
            String[] names = assets.list(assetFolder);
            // The output folder is made even when the asset folder lists nothing.
            new File(outputFolder).mkdirs();
            for (String name : names) {
                String assetPath = assetFolder + "/" + name;
                String target = outputFolder + File.separator + name;
                String[] children = assets.list(assetPath);
                if (children != null && children.length > 0) {
                    // A failure anywhere below returns false at once; files copied before it
                    // remain.
                    if (!copyAssets(context, assetPath, target)) {
                        return false;
                    }
                } else {
                    try (InputStream in = assets.open(assetPath)) {
                        writeStream(in, new File(target));
                    }
                }
            }
            return true;
        } catch (IOException e) {
            LightLogUtil.e(TAG, "copyAssets failed: " + e);
            return false;
        }
    }

    private static void writeStream(InputStream in, File dest) throws IOException {
        // Lets zip entries and nested assets land in subfolders that do not exist yet.
        dest.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(dest)) {
            copyStream(in, out);
        }
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        // read may fill less than 8192 bytes, so only read bytes are written; neither stream is
        // closed here, as the caller owns both.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
