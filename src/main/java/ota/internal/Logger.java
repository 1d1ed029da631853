/*
 * Writes a timestamped, tagged line to logcat and appends it to a file under a LogData folder in
 * external storage, creating the folders and the file as needed. Once the file reaches the size
 * limit, that call deletes the file instead of writing to it. Its line is then lost from the file,
 * and the next call starts a fresh one.
 */
package ota.internal;

import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public abstract class Logger {
    public static void writeLog(String logTag, String fileName, String logMessage) {
        StringBuilder logBuilder = new StringBuilder();
        // Builds each line as time, tab, the tag in angle brackets, tab, the message, then a tab
        // and a newline.
        logBuilder.append(DateFormat.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()))
                .append("\t")
                .append("< ")
                .append(logTag)
                .append(" >")
                .append("\t")
                .append(logMessage)
                .append("\t")
                .append("\n");
        String logLine = logBuilder.toString();

        if (logLine != null) {
            Log.e(logTag, logLine);
        }

        logLine = logBuilder.toString();
        String logDirPath = StorageUtils.storageDir;
        StorageUtils.ensureDir(logDirPath);
        logDirPath = logDirPath + "/";
        String extraDirPath = logDirPath + "";
        StorageUtils.ensureDir(extraDirPath);
        logDirPath = extraDirPath + "LogData/";
        StorageUtils.ensureDir(logDirPath);
        File logFile = new File(logDirPath + fileName);
        try {
            if (!logFile.exists()) {
                logFile.createNewFile();
            }

            // 检查 文件大小
            FileInputStream inputStream = new FileInputStream(logFile);
            // The bytes available from a fresh stream are used here as the file size.
            long available = inputStream.available();
            inputStream.close();
            // About 80 MB; at or above this, the file is deleted and the line is not written to
            // it.
            if (available >= 80000000L) {
                logFile.delete();
            } else {
                FileOutputStream outputStream = new FileOutputStream(logFile, true);
                // An extra newline is added after the one already in the line, so entries in the
                // file end up separated by blank lines.
                outputStream.write((logLine + "\n").getBytes());
                outputStream.close();
            }
        } catch (Exception ignored) {}

        // Log
        Log.e("BES usblib", logBuilder.toString());
    }
}
