/*
 * Records named timings and network log strings in static memory and writes them to the app's
 * external files directory. startTimeStamp and endTimeStamp (or timeStamp for a single instant)
 * keep a PerformanceLogMessage per description, keyed by action in an inner table, and write each
 * step to the debug log. writePerformanceMetricToFile serializes those messages as XML into
 * performance_log.xml, and writeNetworkLog writes the collected strings to network_log.txt. init
 * must supply a Context before any file method runs. Both write methods clear their data
 * afterwards, even when the write failed.
 */
package com.bosch.kitchenexperience.droid.utils;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

/**
 * Performance logger utility class
 *
 */
public class PerformanceLogger {

    /**
     * Gates only the three timestamp methods; addNetworkLog and the file methods ignore it.
     */
    public static boolean isPerformanceLogEnabled = true;

    /**
     * Markers that writeXml looks for in a description; it splits the description around them into
     * separate XML elements.
     */
    public static String URL = "url=";
    public static String ENTITY_ID = "entityID=";

    // Only static methods, no instanciation
    private PerformanceLogger() {
    }

    /**
     * Used only to find the external files directory, and null until init is called.
     */
    private static Context context;

    public static void init(Context context) {
        PerformanceLogger.context = context;
    }

    /*
     * This singleton holds a hashtable for each action/description pair to the
     * actual PerformanceLogMessage object. It is used to provide a unique
     * timestamp
     */
    private static PerformanceLogger instance = null;
    /**
     * The outer key is the description and the inner key is the action. All of this state is
     * static and shared by every caller.
     */
    private static Hashtable<String, Hashtable<String, PerformanceLogMessage>> _hashTable = new Hashtable<String, Hashtable<String, PerformanceLogMessage>>();
    private static List<String> networkLog = new ArrayList<String>();

    // Start and end a time stamp
    public static void timeStamp(String action, String desc) {
        if (isPerformanceLogEnabled) {
            PerformanceLogMessage plm = new PerformanceLogMessage(action, desc);
            // Start and end are taken back to back, so the entry marks one instant rather than a
            // span.
            plm.start();
            plm.end();

            // A new inner table replaces any earlier one for the same description, so two actions
            // sharing a description keep only the latest.
            Hashtable<String, PerformanceLogMessage> hashTable = new Hashtable<String, PerformanceLogMessage>();
            hashTable.put(action, plm);
            _hashTable.put(desc, hashTable);

            DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s timestamp %s", action, desc, plm.getEndTime());
        }

    }

    public static void startTimeStamp(String action, String desc) {
        if (isPerformanceLogEnabled) {
            PerformanceLogMessage plm = new PerformanceLogMessage(action, desc);

            Hashtable<String, PerformanceLogMessage> hashTable = new Hashtable<String, PerformanceLogMessage>();
            hashTable.put(action, plm);
            _hashTable.put(desc, hashTable);

            // The start time is taken after the entry is stored, so storing it is not counted in
            // the span.
            plm.start();
            DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s start %s", action, desc, plm.getStartTime());
        }
    }

    public static void endTimeStamp(String action, String desc) {
        // Does nothing when no start was recorded for this pair or after the table was cleared. A
        // repeated call overwrites the end time.
        if (isPerformanceLogEnabled && _hashTable.containsKey(desc)) {

            Hashtable<String, PerformanceLogMessage> hashTable = _hashTable.get(desc);
            if (hashTable.containsKey(action)) {
                PerformanceLogMessage plm = hashTable.get(action);
                plm.end();
                DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s end %s", action, desc, plm.getEndTime());
                DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s total %s", action, desc, plm.getTotalTime());
            }
        }
    }

    /**
     * Also stores the cache header value and the HTTP response code; writeXml emits both only when
     * xCache is non-empty.
     */
    public static void endTimeStamp(String action, String desc, String xCache, int responseCode) {
        if (isPerformanceLogEnabled && _hashTable.containsKey(desc)) {
            Hashtable<String, PerformanceLogMessage> hashTable = _hashTable.get(desc);
            if (hashTable.containsKey(action)) {
                PerformanceLogMessage plm = hashTable.get(action);
                plm.end(xCache, responseCode);
                DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s end %s", action, desc, plm.getEndTime());
                DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s total %s", action, desc, plm.getTotalTime());
            }
        }
    }

    /**
     * Not gated by isPerformanceLogEnabled; entries accumulate until writeNetworkLog clears them.
     */
    public static void addNetworkLog(String data) {
        networkLog.add(new String(data));
    }

    public static void deletePerformanceMetricFile() {
        try {
            File f = new File(context.getExternalFilesDir(null).getAbsolutePath(), "performance_log.xml");
            if (f.exists()) {
                f.delete();
            }
            // The clear sits inside the try, so an exception before it leaves the table intact.
            _hashTable.clear();
        } catch (Exception e) {
            Log.e("PerformanceLogger", "Exception:", e);
        }
    }

    // Write the singleton content to the app's external files directory
    public static void writePerformanceMetricToFile() {
        try {

            File file = new File(context.getExternalFilesDir(null).getAbsolutePath(), "performance_log.xml");
            // createNewFile does nothing if the file exists, and the FileOutputStream then
            // truncates and overwrites it.
            file.createNewFile();

            // writeXml wraps its failures in a RuntimeException, which the generic catch below
            // logs.
            byte[] data = new String(writeXml(_hashTable)).getBytes();

            FileOutputStream fos = null;
            fos = new FileOutputStream(file);
            fos.write(data);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            Log.e("PerformanceLogger", "Exception:", e);
        } catch (IOException e) {
            Log.e("PerformanceLogger", "Exception:", e);
        } catch (Exception e) {
            Log.e("PerformanceLogger", "Exception:", e);
        }
        // Cleared after the try, so measurements are dropped even when the write failed.
        _hashTable.clear();
    }

    public static void writeNetworkLog() {
        try {

            File file = new File(context.getExternalFilesDir(null).getAbsolutePath(), "network_log.txt");
            file.createNewFile();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            for (String element : networkLog) {
                // writeUTF prefixes each string with a two-byte length and uses modified UTF-8, so
                // the file holds length-prefixed records rather than text lines. A string whose
                // encoding exceeds 65535 bytes throws.
                out.writeUTF(element);
            }

            byte[] data = baos.toByteArray();

            FileOutputStream fos = null;
            fos = new FileOutputStream(file);
            fos.write(data);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            Log.e("PerformanceLogger", "Exception:", e);
        } catch (IOException e) {
            Log.e("PerformanceLogger", "Exception:", e);
        } catch (Exception e) {
            Log.e("PerformanceLogger", "Exception:", e);
        }
        networkLog.clear();
    }

    /**
     * Emits a performance root with one logs element per message. Each holds action, description,
     * an optional entity_id or url, optional x_cache and response_code, both timestamps and the
     * total time. The parameter shadows the static table of the same name.
     */
    private static String writeXml(Hashtable<String, Hashtable<String, PerformanceLogMessage>> _hashTable) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);

            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "performance");

            Set<Map.Entry<String, Hashtable<String, PerformanceLogMessage>>> entries = _hashTable.entrySet();

            for (Map.Entry<String, Hashtable<String, PerformanceLogMessage>> entry : entries) {
                Hashtable<String, PerformanceLogMessage> hashTable = entry.getValue();
                Set<Map.Entry<String, PerformanceLogMessage>> subEntries = hashTable.entrySet();

                for (Map.Entry<String, PerformanceLogMessage> subEntry : subEntries) {
                    PerformanceLogMessage plm = subEntry.getValue();
                    if (plm.getEndTime().isEmpty()) {
                        plm._endTime = plm._startTime;
                    }
                    serializer.startTag("", "logs");
                    serializer.startTag("", "action");
                    serializer.text(plm.getAction());
                    serializer.endTag("", "action");

                    String description = plm.getDescription();
                    // ENTITY_ID is checked before URL. Example: "Load article entityID=42" yields
                    // description "Load article " and entity_id "42". split treats the marker as a
                    // regular expression.
                    if (description.contains(ENTITY_ID)) {
                        serializer.startTag("", "description");
                        serializer.text(description.split(ENTITY_ID)[0]);
                        serializer.endTag("", "description");
                        serializer.startTag("", "entity_id");
                        serializer.text(description.split(ENTITY_ID)[1]);
                        serializer.endTag("", "entity_id");
                    } else if (description.contains(URL)) {
                        serializer.startTag("", "description");
                        serializer.text(description.split(URL)[0]);
                        serializer.endTag("", "description");
                        serializer.startTag("", "url");
                        serializer.text(description.split(URL)[1]);
                        serializer.endTag("", "url");
                    } else {
                        serializer.startTag("", "description");
                        serializer.text(description);
                        serializer.endTag("", "description");
                    }

                    String xCache = plm.getXCache();
                    if (xCache != null && !xCache.isEmpty()) {
                        serializer.startTag("", "x_cache");
                        serializer.text(xCache);
                        serializer.endTag("", "x_cache");
                    }
                    String responseCode = Integer.toString(plm.getResponseCode());
                    // Written under the same condition as x_cache, so entries ended without the
                    // network overload carry neither element.
                    if (xCache != null && !xCache.isEmpty()) {
                        serializer.startTag("", "response_code");
                        serializer.text(responseCode);
                        serializer.endTag("", "response_code");
                    }

                    serializer.startTag("", "time_stamp_start");
                    serializer.text(plm.getStartTime());
                    serializer.endTag("", "time_stamp_start");

                    serializer.startTag("", "time_stamp_end");
                    serializer.text(plm.getEndTime());
                    serializer.endTag("", "time_stamp_end");

                    serializer.startTag("", "total_time");
                    serializer.text(plm.getTotalTime());
                    serializer.endTag("", "total_time");
                    serializer.endTag("", "logs");
                }
            }
            serializer.endTag("", "performance");
            serializer.endDocument();
            return writer.toString();
        } catch (Exception e) {
            Log.e("PerformanceLogger", "Exception:", e);
            throw new RuntimeException(e);
        }
    }

    // Class the holds a log message
    static class PerformanceLogMessage {
        String _startTime;
        String _endTime;
        String _action;
        String _description;
        String _xCache;
        int _responseCode;

        PerformanceLogMessage(String action, String description) {
            _action = action;
            _description = description;
            // "Empty" marks an entry that was never ended, and getTotalTime checks for exactly
            // this text.
            _endTime = "Empty";
        }

        void start() {
            // Times are kept only as formatted strings. getTotalTime parses them back with the
            // same pattern, so the pattern must match in all four places.
            _startTime = new SimpleDateFormat("yyyy-MM-dd h:mm:ss.SSS").format(new Date());
        }

        void end() {
            _endTime = new SimpleDateFormat("yyyy-MM-dd h:mm:ss.SSS").format(new Date());
        }

        void end(String xCache, int responseCode) {
            _endTime = new SimpleDateFormat("yyyy-MM-dd h:mm:ss.SSS").format(new Date());
            _xCache = xCache;
            _responseCode = responseCode;
        }

        String getAction() {
            return _action;
        }

        String getStartTime() {
            return _startTime;
        }

        String getEndTime() {
            return _endTime;
        }

        /**
         * Parses both strings back into dates and returns the absolute difference. For example,
         * 10:00:00.000 and 10:00:01.250 give "1250 ms". An entry that was never ended gives "0",
         * and a parse failure gives an empty string.
         */
        String getTotalTime() {
            String strTime = "";
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd h:mm:ss.SSS");
            try {
                Date d1 = formatter.parse(_startTime);
                if (_endTime.equals("Empty")) {
                    strTime = "0";
                } else {
                    Date d2 = formatter.parse(_endTime);
                    long diff = Math.abs(d1.getTime() - d2.getTime());
                    strTime = diff + " ms";
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
            return strTime;
        }

        String getDescription() {
            return _description;
        }

        String getXCache() {
            return _xCache;
        }

        int getResponseCode() {
            return _responseCode;
        }

    }

}
