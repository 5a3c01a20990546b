/*
 * Runs as a JUnit test under Robolectric but asserts nothing: it reads the calls file line by
 * line, feeds each line to one shared MMAPlugin and prints every answer. Because the plug-in
 * instance is shared, state left by earlier lines, such as a session, carries into later ones.
 */
package com.briredex.ic.otp;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the Cordova host's part for MMAPlugin, with Robolectric standing in for Android: hands each
 * line of the file named by the system property "calls" (the action, a space, the JSON array of
 * arguments as JavaScript passes them to cordova.exec) to one plug-in and prints what it answers.
 */
@RunWith(RobolectricTestRunner.class)
public class MMAPluginExample {

    @Test
    public void run() throws Exception {
        final MMAPlugin plugin = new MMAPlugin();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            // Splitting at the first space only keeps spaces inside the JSON arguments intact; a
            // line with no arguments gets "[]" below.
            final String[] call = line.trim().split(" ", 2);
            final String prefix = call[0] + ": ";
            final CallbackContext callbackContext = new CallbackContext("MMAPlugin", null) {
                @Override
                public void sendPluginResult(PluginResult pluginResult) {
                    // getStatus returns an ordinal, so it is mapped back to the enum constant to
                    // print its name.
                    System.out.println(prefix + PluginResult.Status.values()[pluginResult.getStatus()] + " "
                            + pluginResult.getMessage());
                }
            };
            try {
                // A false return means the plug-in does not handle the action, printed as
                // INVALID_ACTION.
                if (!plugin.execute(call[0], call.length > 1 ? call[1] : "[]", callbackContext)) {
                    System.out.println(prefix + PluginResult.Status.INVALID_ACTION);
                }
            } catch (Exception e) {
                // Exceptions from execute, such as IllegalStateException without a session, are
                // printed rather than ending the run.
                System.out.println(prefix + PluginResult.Status.ERROR + " " + e);
            }
        }
    }
}
