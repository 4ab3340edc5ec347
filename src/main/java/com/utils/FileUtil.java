/*
 * Gives upload code a file's extension, a coarse media kind for an extension, and lower-case hex
 * MD5 digests of a file or a byte array.
 */
package com.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * File names and digests for uploads.
 */
public class FileUtil {
    private static final List<String> IMAGE = Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "bmp");
    private static final List<String> AUDIO = Arrays.asList("mp3", "aac", "m4a", "wav", "amr");
    private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "mov");

    /**
     * The extension without the dot, or "".
     */
    public static String getFileSuffix(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Takes the text after the last dot: "a.tar.gz" gives "gz", while "README" and "name."
        // both give "".
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * "image", "audio" or "video", or "" for a suffix of no known type.
     */
    public static String getSuffixType(String suffix) {
        // Null counts as empty and case is ignored, so "JPG" gives image and "Mp4" gives video.
        String s = suffix == null ? "" : suffix.toLowerCase(Locale.ROOT);
        return IMAGE.contains(s) ? "image" : AUDIO.contains(s) ? "audio" : VIDEO.contains(s) ? "video" : "";
    }

    public static String getFileMd5(File file) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            // Reads 8 KB at a time, so a large file is never held in memory whole.
            for (int n; (n = in.read(buffer)) > 0; ) {
                md5.update(buffer, 0, n);
            }
        }
        return hex(md5.digest());
    }

    public static String getBytesMd5(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(data));
    }

    /** Lower-case hex of the bytes. */
    public static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02x prints a negative byte as its unsigned value, so every byte is exactly two
            // digits: {0x0f, (byte) 0xa0} gives "0fa0", and an MD5 digest gives 32 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
