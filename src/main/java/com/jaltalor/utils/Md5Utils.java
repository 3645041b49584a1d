/*
 * Computes MD5 digests as lowercase hex, either of a string's characters or of a file's bytes. md5
 * formats the result inline with zero padding, while md5File streams the file through a
 * DigestInputStream and formats the result with toHexString. On failure md5 returns an empty
 * string and md5File returns null, instead of throwing.
 */
package com.jaltalor.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Utils {

    public static String md5(String string) {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        // each char is truncated to its low byte
        char[] charArray = string.toCharArray();
        byte[] byteArray = new byte[charArray.length];
        for (int i = 0; i < charArray.length; i++) {
            byteArray[i] = (byte) charArray[i];
        }
        byte[] hash = md5.digest(byteArray);

        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            // Values below 0x10 get a leading zero so each byte yields exactly two characters,
            // which gives 32 characters for the 16-byte digest; 0x0a becomes "0a", not "a".
            if ((0xff & hash[i]) < 0x10) {
                hexString.append("0" + Integer.toHexString((0xFF & hash[i])));
            } else {
                hexString.append(Integer.toHexString(0xFF & hash[i]));
            }
        }

        return hexString.toString();
    }

    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    /**
     * Writes the high nibble and then the low nibble of each byte, so 0xA7 becomes "a7" and the
     * result is twice the input length.
     */
    private static String toHexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        int index = 0;
        for (byte b : bytes) {
            int bi = 0xff & b;
            chars[index++] = HEX_CHARS[bi >>> 4];
            chars[index++] = HEX_CHARS[bi & 0xf];
        }
        return new String(chars);
    }

    /**
     * 计算文件的md5值
     */
    public static String md5File(String filepath) {
        String md5 = null;
        MessageDigest digest = null;
        FileInputStream in = null;
        DigestInputStream dis = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(filepath);
            dis = new DigestInputStream(in, digest);
            // The reads only pull the bytes through. The DigestInputStream updates the digest as
            // the bytes pass, and the loop ends when read returns -1 at end of file.
            byte[] buffer = new byte[1024 * 256];
            while (dis.read(buffer) > 0)
                continue;
            digest = dis.getMessageDigest();
            md5 = toHexString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Each close is tried separately and its failure is ignored, so a failure closing one
            // stream does not stop the other from closing.
            try {
                dis.close();
            } catch (Exception e2) {
            }
            try {
                in.close();
            } catch (Exception e2) {
            }
        }
        return md5;
    }
}
