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
    public static void Extractile7Z(String srcZip, String dstDir, HashMap<String, String> cfg) {
        Log.d("Unzip", "解压>" + srcZip + ">" + Calendar.getInstance().getTimeInMillis());
        try {
            final int kSize = 1024 * 1024;
            byte[] buffer = new byte[kSize];
            SevenZFile sevenZFile = new SevenZFile(new File(srcZip));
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

                Log.d("Unzip", "输出目录>" + path);
                FileOutputStream out = new FileOutputStream(path);
                long remaining = entry.getSize();
                while (remaining > 0) {
                    int len = sevenZFile.read(buffer, 0, (int) Math.min(kSize, remaining));

                    out.write(buffer, 0, len);

                    remaining -= len;
                }
                out.close();

                entry = sevenZFile.getNextEntry();
            }
            sevenZFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d("Unzip", "解压完成>" + srcZip + Calendar.getInstance().getTimeInMillis());
    }

    public static void ExtractileZip(String srcZip, String dstDir, HashMap<String, String> cfg) {
        Log.d("Unzip", "解压>" + srcZip + ">" + Calendar.getInstance().getTimeInMillis());
        try {
            final int kSize = 1024 * 1024;
            byte[] buffer = new byte[kSize];
            ZipInputStream zipIn = new ZipInputStream(new FileInputStream(srcZip));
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
                    createParent(path);
                }

                Log.d("Unzip", "输出目录>" + path);
                OutputStream out = new FileOutputStream(path);
                long remaining = entry.getSize();
                while (remaining > 0) {
                    int len = zipIn.read(buffer, 0, (int) Math.min(kSize, remaining));

                    out.write(buffer, 0, len);

                    remaining -= len;
                }
                out.flush();
                out.close();
            }
            zipIn.close();
        } catch (FileNotFoundException e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            System.out.println("unzip fail!");
        } catch (IOException e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            System.out.println("unzip fail!");
        }
        Log.d("Unzip", "解压完成>" + srcZip + Calendar.getInstance().getTimeInMillis());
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
