/*
 * Dumps the execution data of an attached JaCoCo agent into a file under the app's external files
 * directory. The agent is reached only by reflection, so the class compiles and runs without it,
 * and a single static call does the whole job and logs the outcome.
 */
package com.bosch.kitchenexperience.droid.utils;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Writes the running build's code-coverage data to coverage.exec in the app's external files
 * directory. The data comes from the JaCoCo agent when one is attached to this process; without an
 * agent there is nothing to write, and the log says so.
 */
public class GenerateCoverageReport {

    private static final String COVERAGE_FILE = "coverage.exec";

    public static void write() {
        File file = new File(MainApplication.getAppContext().getExternalFilesDir(null), COVERAGE_FILE);
        try {
            // The agent is looked up by name, so builds without it need no coverage classes.
            Object agent = Class.forName("org.jacoco.agent.rt.RT").getMethod("getAgent").invoke(null);
            // The false argument asks the agent for its data without resetting it, so a later call
            // writes everything gathered so far again.
            byte[] data = (byte[]) agent.getClass().getMethod("getExecutionData", boolean.class).invoke(agent, false);
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            DpsLog.i(DpsLogCategory.TEST, "Coverage data written to %s", file.getAbsolutePath());
        } catch (ClassNotFoundException e) {
            // Only a missing agent class ends here; any other reflection or I/O failure falls to
            // the general catch below.
            DpsLog.w(DpsLogCategory.TEST, "No coverage agent in this build; nothing written.");
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.TEST, e, "Failed to write coverage data");
        }
    }
}
