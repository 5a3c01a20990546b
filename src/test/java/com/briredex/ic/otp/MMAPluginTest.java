/*
 * Drives one MMAPlugin per test through execute with raw JSON argument strings, capturing each
 * PluginResult through an overridden callback. Answers are JSON arrays of the password and the
 * stepped transaction counter. A generateSessionPassword call must come first: the challenge and
 * dynamic-PIN actions throw IllegalStateException without it, and clear drops that session again.
 */
package com.briredex.ic.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.briredex.ic.otp.impl.DINGeneratorImpl;
import com.briredex.ic.otp.impl.PersonalizationDataImplTest;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Calls the plug-in as Cordova's plug-in manager does, with the raw JSON arguments of cordova.exec. */
@RunWith(RobolectricTestRunner.class)
public class MMAPluginTest {

    /**
     * Format template whose %s is the PIN; the second element carries the counter, wrapped key and
     * the PBE and cipher settings, matching the fixtures of PersonalizationDataImplTest.
     */
    static final String SESSION = "[\"%s\", {\"transactionCounter\": 10,"
            + " \"encryptedKey\": \"" + PersonalizationDataImplTest.ENCRYPTED_KEY + "\","
            + " \"encryptionParams\": {\"pbeParams\": {\"algorithm\": \"PBKDF2WithHmacSHA1\","
            + " \"salt\": \"0102030405060708\", \"iterationCount\": 1000, \"keyLength\": 128},"
            + " \"cipherParams\": {\"algorithm\": \"AES/CBC/PKCS5Padding\", \"iv\": \"000102030405060708090a0b0c0d0e0f\"}}}]";

    private final MMAPlugin plugin = new MMAPlugin();
    /**
     * Set by the callback and reset to null before each call, so a missing answer fails with
     * NullPointerException instead of passing on a stale result.
     */
    private PluginResult result;
    private final CallbackContext callback = new CallbackContext("MMAPlugin1", null) {
        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
        }
    };

    /**
     * Requires execute to claim the action and send an OK result, then returns the result's
     * message, the JSON text of the answer.
     */
    private String call(String action, String rawArgs) throws Exception {
        result = null;
        assertTrue(plugin.execute(action, rawArgs, callback));
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return result.getMessage();
    }

    @Test
    public void sessionPasswordUnwrapsWithThePinAndStepsTheCounter() throws Exception {
        assertEquals("[\"778521\",11]", call("generateSessionPassword", String.format(SESSION, "1234")));
        // Repeating the same arguments gives the same answer, because each call starts from the
        // counter in its arguments (10) and returns it stepped to 11.
        assertEquals("[\"778521\",11]", call("generateSessionPassword", String.format(SESSION, "1234")));
        // a wrong PIN answers a random decoy, not an error
        assertTrue(call("generateSessionPassword", String.format(SESSION, "0000")).matches("\\[\"\\d{6}\",11\\]"));
        // so does key data that cannot be read, keeping the counter
        assertTrue(call("generateSessionPassword", String.format(SESSION, "1234").replace("63df", "zz"))
                .matches("\\[\"\\d{6}\",10\\]"));
    }

    @Test
    public void challengePasswordNeedsASessionAndDependsOnTheChallenge() throws Exception {
        // Without a prior session call the plug-in throws instead of sending an error result.
        assertThrows(IllegalStateException.class,
                () -> plugin.execute("generateChallengePassword", "[\"12345678\", {\"transactionCounter\": 10}]", callback));
        call("generateSessionPassword", String.format(SESSION, "1234"));
        assertEquals("[\"757127\",11]", call("generateChallengePassword", "[\"12345678\", {\"transactionCounter\": 10}]"));
        // Challenge 0 at counter 10 gives the same digits as the session password, 778521.
        assertEquals("[\"778521\",11]", call("generateChallengePassword", "[\"0\", {\"transactionCounter\": 10}]"));
    }

    @Test
    public void dynamicPinIsTheCounterDin() throws Exception {
        call("generateSessionPassword", String.format(SESSION, "1234"));
        // The expected value comes from DINGeneratorImpl on the same key, PIN and counter, tying
        // generateDynamicPin to generateCounterDIN.
        String expected = new DINGeneratorImpl(PersonalizationDataImplTest.data(
                PersonalizationDataImplTest.ENCRYPTED_KEY, "1234", 10)).generateCounterDIN();
        assertEquals("[\"" + expected + "\",11]", call("generateDynamicPin", "[{\"transactionCounter\": 10}]"));
    }

    @Test
    public void clearForgetsTheSession() throws Exception {
        call("generateSessionPassword", String.format(SESSION, "1234"));
        // clear takes an empty argument array and still answers OK.
        call("clear", "[]");
        assertThrows(IllegalStateException.class,
                () -> plugin.execute("generateChallengePassword", "[\"1\", {\"transactionCounter\": 10}]", callback));
    }

    @Test
    public void unknownActionIsNotHandled() throws Exception {
        // An unknown action returns false rather than throwing.
        assertFalse(plugin.execute("generateSomethingElse", "[]", callback));
    }
}
