package com.unity3d.hookplayer;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

public class Unzip {
    /** Returns false when the extraction failed. */
    public static boolean Extract7Z(String srcZip, String dstDir, HashMap<String, String> cfg) {
        Log.d("Unzip", "解压>" + srcZip + ">" + Calendar.getInstance().getTimeInMillis());
        try (SevenZFile sevenZFile = new SevenZFile(new File(srcZip))) {
            final int kSize = 1024 * 1024;
            byte[] buffer = new byte[kSize];
            SevenZArchiveEntry entry = sevenZFile.getNextEntry();
            while (entry != null) {
                if (entry.isDirectory()) {
                    entry = sevenZFile.getNextEntry();
                    continue;
                }
                String path = dstDir + File.separator + entry.getName();
                if(cfg != null && cfg.containsKey(entry.getName())){
                    path = dstDir + File.separator + cfg.get(entry.getName());
                }
                if (!isInside(dstDir, path)) {
                    entry = sevenZFile.getNextEntry();
                    continue;
                }
                createParent(path);

                Log.d("Unzip", "输出目录>" + path);
                try (FileOutputStream out = new FileOutputStream(path)) {
                    long remaining = entry.getSize();
                    while (remaining > 0) {
                        int len = sevenZFile.read(buffer, 0, (int) Math.min(kSize, remaining));

                        out.write(buffer, 0, len);

                        remaining -= len;
                    }
                }

                entry = sevenZFile.getNextEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        Log.d("Unzip", "解压完成>" + srcZip + Calendar.getInstance().getTimeInMillis());
        return true;
    }

    /** Returns false when the extraction failed. */
    public static boolean ExtractZip(String srcZip, String dstDir, HashMap<String, String> cfg) {
        Log.d("Unzip", "解压>" + srcZip + ">" + Calendar.getInstance().getTimeInMillis());
        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(srcZip))) {
            final int kSize = 1024 * 1024;
            byte[] buffer = new byte[kSize];
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                String path = dstDir;
                if (new File(dstDir).isDirectory()) {
                    path = dstDir + File.separator + entry.getName();
                    if (cfg != null && cfg.containsKey(entry.getName())) {
                        path = dstDir + File.separator + cfg.get(entry.getName());
                    }
                    if (!isInside(dstDir, path)) {
                        continue;
                    }
                    createParent(path);
                }

                Log.d("Unzip", "输出目录>" + path);
                try (OutputStream out = new FileOutputStream(path)) {
                    int len;
                    while ((len = zipIn.read(buffer, 0, kSize)) > 0) {
                        out.write(buffer, 0, len);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            System.out.println("unzip fail!");
            return false;
        } catch (IOException e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            System.out.println("unzip fail!");
            return false;
        }
        Log.d("Unzip", "解压完成>" + srcZip + Calendar.getInstance().getTimeInMillis());
        return true;
    }

    /** Whether path stays inside dir once ".." and links are resolved. */
    private static boolean isInside(String dir, String path) throws IOException {
        return new File(path).getCanonicalPath().startsWith(new File(dir).getCanonicalPath() + File.separator);
    }

    private static void createParent(String path) {
        File f = new File(path);
        File parent = f.getParentFile();
        if (parent != null && !parent.exists()) {
            createParent(parent.getPath());
            parent.mkdir();
        }
    }
}
