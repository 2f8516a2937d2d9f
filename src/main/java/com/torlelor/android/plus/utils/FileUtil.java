/*
 * Static helpers for simple file and raw-resource text I/O. Each method catches its own exceptions
 * and prints the stack trace, returning whatever it gathered so far. The shared close helper
 * releases streams after a method finishes.
 */
package com.torlelor.android.plus.utils;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class FileUtil {
    private static final String TAG = "FileUtil";
    private static final String SLASH = "/";
    private static final String FILES_FOLDER_NAME = "files";

    /**
     * True only for a non-null path that exists, whether it names a file or a directory.
     */
    public static boolean isValidFilePath(String filepath) {
        boolean isValid = false;
        if (filepath != null) {
            File file = new File(filepath);
            if (file.exists()) {
                isValid = true;
            }
        }
        return isValid;
    }

    /**
     * Writes into a "files" folder under public external storage. The folder is created first if
     * needed, and any existing file with the same name is overwritten.
     */
    public static void saveFile(String filename, String data) {
        FileOutputStream out = null;
        try {
            File folder = Environment.getExternalStoragePublicDirectory(FILES_FOLDER_NAME);
            folder.mkdirs();
            File file = new File(folder.toString() + SLASH + filename);
            out = new FileOutputStream(file);
            out.write(data.getBytes(Charset.defaultCharset()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs whether or not the write failed; close tolerates the null left when the stream
        // never opened.
        close(out);
    }

    /**
     * Reads one byte at a time while available() reports bytes left, and appends each byte as one
     * char. An unreadable path yields the empty string.
     */
    public static String readFile(String filepath) {
        File file = new File(filepath);

        FileInputStream fis = null;
        StringBuilder sb = new StringBuilder();
        try {
            fis = new FileInputStream(file);
            while(fis.available() > 0) {
                sb.append((char) fis.read());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        close(fis);

        return sb.toString();
    }

    public static String readRawTextFile(int id, Context context) {
        InputStream inputStream = context.getResources().openRawResource(id);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.defaultCharset()));

        StringBuilder text = new StringBuilder();
        try {
            String line;
            // readLine drops line terminators and the lines are joined with no separator, so
            // "a\nb" comes back as "ab".
            while (( line = reader.readLine()) != null) {
                text.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        close(reader);

        return text.toString();
    }

    /**
     * A null stream is ignored and close failures are only printed, so callers never see an
     * exception from it.
     */
    private static void close(Closeable c) {
        try {
            if (c == null) {
                return;
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
