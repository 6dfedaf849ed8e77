/*
 * Routes tagged messages to Logcat and to an HTML-formatted log file on external storage, filtered
 * by a numeric level. A single instance is built and init() is run in a static block. The static
 * error, warn and debug methods read that instance's flags and call writeToFile, which appends one
 * timestamped line per message. Once the file reaches 1 MB it is renamed to a ".backup" file and a
 * fresh one is started, so only one older generation is kept. A failure while creating, rotating
 * or writing turns logToFile off for the rest of the process.
 */
package app.logging;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;

public class Logger {

    /**
     * Level 0 lets every method through. Otherwise a method logs only when the level equals its
     * own number (error 4, warn 3, debug 2), so level 3 shows warnings but not errors.
     */
    private int logLevel = 0; // default log level
    public boolean logToLogcat = false;
    public boolean logToFile = false;
    public boolean deleteOldLog = false;
    private String fileName = "NetworkMonitor.html";
    private File logFile = null;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * init() in the static block runs with the field defaults above, so with logToFile false it
     * takes the disabled branch. File output needs logToFile set and init() called again.
     */
    private static Logger instance = new Logger();

    static {
        instance.init();
    }

    public static synchronized void error(String tag, String msg) {

        if (instance.logLevel == 4 || instance.logLevel == 0) {
            if (instance.logToLogcat)
                Log.e(tag, msg);
            if (instance.logToFile) {
                // The level label is placed before the tag, so the file line ends in " [ERROR]
                // tag.msg" through writeToFile's format.
                instance.writeToFile(" [ERROR] " + tag, msg);
            }
        }
    }

    public static Logger getInstance() {
        return instance;
    }

    public static synchronized void warn(String tag, String msg) {
        if (instance.logLevel == 3 || instance.logLevel == 0) {
            if (instance.logToLogcat)
                Log.w(tag, msg);
            if (instance.logToFile) {
                instance.writeToFile(" [WARN] " + tag, msg);
            }
        }
    }

    public void init() {

        // File logging needs both a mounted card and logToFile already true; if either is missing,
        // it is switched off.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && logToFile) {
            logFile = new File(Environment.getExternalStorageDirectory(), fileName);
            // With deleteOldLog the previous file is removed and no launch marker is written.
            // Otherwise a separator line is appended to mark the new launch, and the append also
            // creates the file if it is absent.
            if (deleteOldLog && logFile.exists()) {
                boolean isDeleted = logFile.delete();
                System.out.println("Deletion status of old log file = " + isDeleted);
            } else {
                writeToFile("----------------------------New Launch of Application", "-----------------------------------------------");
            }
            if (logFile != null) {
                // The file is created if it still doesn't exist, for example after the deletion
                // above. An existing file of 1 MB or more is rotated before use.
                if (!logFile.exists()) {
                    try {
                        logFile.createNewFile();
                    } catch (IOException e) {
                        System.out.println("Logger.init() : Problem in creating new file on sd card");
                        e.printStackTrace();
                        logToFile = false;
                    }
                } else if (logFile.length() >= 1024 * 1024) // 1MB if
                // >= 1 MB , back it up
                {
                    boolean isSuccess = backupLogFile();
                    if (!isSuccess) {
                        System.out.println("Logger.static{} : Problem with backup log file");
                        logToFile = false;
                    }
                }
            }
        } else {
            System.out.println("Logger : init() :: File log is disabled or SD Card is not mounted");
            logToFile = false;
        }
    }

    /**
     * Builds "[yyyy-MM-dd HH:mm:ss] [threadId]  prefix.message</br>" plus a newline, so the file
     * renders one line per message as HTML. It is synchronized because dateFormat is a shared
     * SimpleDateFormat.
     */
    private synchronized void writeToFile(String prefix, String logMessage) {
        String logDate = dateFormat.format(System.currentTimeMillis());
        long threadId = Thread.currentThread().getId();
        try {
            String msg = "[" + logDate + "] [" + threadId + "]  " + prefix + "." + logMessage + "</br>";
            // Rotation is checked before every write, at 1024 * 1024 = 1,048,576 bytes. If the
            // backup fails, this message is dropped.
            if (logFile.length() >= 1024 * 1024) // 1MB if >= 1 MB , back it up
            {
                boolean backupStatus = backupLogFile();
                if (!backupStatus) {
                    logToFile = false;// backup failed
                    return;
                }
            }
            // The file is opened in append mode and closed for each message, so each line reaches
            // disk right away.
            try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile, true)))) {
                out.append(msg);
                out.newLine();
                out.flush();
            }
        } catch (Exception e) {
            System.out.println("saveLogOnSdCard(): Problem in writing to File on SD Card");
            e.printStackTrace();
            logToFile = false; // make file logging false, otherwise it would
            // always try to write to the file resulting
            // errors again and again

        }
    }

    /**
     * Deletes any earlier backup, renames the current log to fileName + ".backup", then points
     * logFile at a new empty file with the original name. It returns true unless creating that
     * file throws.
     */
    private synchronized boolean backupLogFile() {
        boolean defaultStatus = false;
        try {
            String backUpFileName = fileName + ".backup";
            File backUpFile = new File(Environment.getExternalStorageDirectory(), backUpFileName);
            if (backUpFile.exists())
                backUpFile.delete();
            logFile.renameTo(backUpFile);
            logFile = new File(Environment.getExternalStorageDirectory(), fileName);
            logFile.createNewFile();
            defaultStatus = true;

        } catch (IOException ioex) {
            ioex.printStackTrace();
            logToFile = false;
        }

        return defaultStatus;

    }

    public static synchronized void debug(String tag, String msg) {
        if (instance.logLevel == 2 || instance.logLevel == 0) {
            if (instance.logToLogcat)
                Log.d(tag, msg);
            if (instance.logToFile)
                instance.writeToFile(" [DEBUG] " + tag, msg);
        }
    }

}
