/*
 * Bridges JavaScript calls to the OTP and DIN generators, keeping one PersonalizationData instance
 * in the plugin between calls. execute dispatches on the action name and reads the JSON arguments.
 * It answers with a two-element array: the code, then the transaction counter after generation.
 * generateSessionPassword must come first, because it builds the personalization data from the
 * encrypted key, PIN and cipher parameters; the challenge and dynamic-PIN actions reuse that data
 * with the counter the caller passes. clear drops the data, so a later challenge call throws
 * IllegalStateException until a new session password is generated.
 */
package com.briredex.ic.otp;

import android.util.Log;
import android.util.Pair;

import com.briredex.ic.otp.impl.DINGeneratorImpl;
import com.briredex.ic.otp.impl.OTPGeneratorImpl;
import com.briredex.ic.otp.impl.PersonalizationDataImpl;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin generating one-time passwords and dynamic PINs.
 */
public class MMAPlugin extends CordovaPlugin {

  public static final String LOG_TAG = "MWB";

  /**
   * One shared source for the random digits returned when generation fails.
   */
  private static final SecureRandom sr = new SecureRandom();

  /**
   * Set by generateSessionPassword and cleared by clear and at the start of each new session; null
   * means no session is loaded.
   */
  private PersonalizationData personalizationData;

  /**
   * Executes the request.
   *
   * @param action          The action to execute.
   * @param args            The exec() arguments.
   * @param callbackContext The callback context used when calling back into JavaScript.
   * @return Whether the action was valid.
   */
  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

    if (action.equals("generateSessionPassword")) {
      /* [ "1234", {
          "transactionCounter": 10,
          "encryptedKey": "<base64>",
          "encryptionParams": {
            "pbeParams": {
              "algorithm": "<algorithm>",
              "salt": "<base64>",
              "iterationCount": 5,
              "keyLength": 5
            },
            "cipherParams": {
              "algorithm": "DESede/CBC/PKCS5Padding",
              "iv": "<base64>"
            }
          }
        }]
      */
      final String pin = args.getString(0);
      if (pin == null) {
        throw new IllegalArgumentException("PIN argument required");
      }
      final JSONObject encryptionParams = args.getJSONObject(1).getJSONObject("encryptionParams");
      if (encryptionParams == null) {
        throw new IllegalArgumentException("encryptionParams not found in JSON arg");
      }
      final String encryptedKey = args.getJSONObject(1).getString("encryptedKey");
      if (encryptedKey == null) {
        throw new IllegalArgumentException("encryptedKey not found in JSON arg");
      }
      final int transactionCounter = args.getJSONObject(1).getInt("transactionCounter");

      final Pair<String, Integer> passwordCounter = generatePassword(pin, encryptedKey, transactionCounter, encryptionParams);

      // The counter is returned so the caller can keep the value the generator left behind and
      // pass it back on the next call.
      final JSONArray result = new JSONArray(Arrays.asList(passwordCounter.first, passwordCounter.second));
      callbackContext.success(result);

      return true;
    }

    else if (action.equals("generateChallengePassword")) {
      /* [
        "<challenge>",
        {
          "transactionCounter": 123
        }
      ]
      */

      final int challenge = Integer.parseInt(args.getString(0));
      final int transactionCounter = args.getJSONObject(1).getInt("transactionCounter");
      final Pair<String, Integer> passwordCounter = generatePassword(challenge, transactionCounter);

      final JSONArray result = new JSONArray(Arrays.asList(passwordCounter.first, passwordCounter.second));
      callbackContext.success(result);

      return true;
    }

    else if (action.equals("generateDynamicPin")) {
      /* [
        {
          "transactionCounter": 193
        }
      ]
      */

      final int transactionCounter = args.getJSONObject(0).getInt("transactionCounter");
      // Unlike the challenge action, a missing session here yields random digits rather than an
      // exception, because generateDIN catches everything.
      final Pair<String, Integer> codeCounter = generateDIN(transactionCounter);

      final JSONArray result = new JSONArray(Arrays.asList(codeCounter.first, codeCounter.second));
      callbackContext.success(result);

      return true;
    }

    else if (action.equals("clear")) {
      this.personalizationData = null;
      callbackContext.success();

      return true;
    }

    // Returning false tells Cordova the action is unknown; no callback is made.
    Log.e(LOG_TAG, String.format("Action %s not supported", action));
    return false;
  }

  public Pair<String, Integer> generatePassword(final String pin, final String encryptedKey,
                                                final int transactionCounter,
                                                final JSONObject encryptionParams)
      throws JSONException {
    // Cleared first so that a failed load below, or a JSONException while reading the parameter
    // maps, leaves no earlier session in place.
    this.personalizationData = null;
    final Map<String, String> pbeParamsMap = jsonObject2Map(encryptionParams.getJSONObject("pbeParams"),
        "algorithm", "salt", "iterationCount", "keyLength");

    final Map<String, String> cipherParamsMap = jsonObject2Map(encryptionParams.getJSONObject("cipherParams"),
        "algorithm", "iv");

    try {
      this.personalizationData = new PersonalizationDataImpl(encryptedKey, pin, transactionCounter,
          pbeParamsMap, cipherParamsMap);
    } catch (final Exception e) {
      // Any failure to build the personalization data yields six random digits and the caller's
      // counter instead of an error, and personalizationData stays null.
      return Pair.create(generateRandomPassword(6), transactionCounter);
    }

    // The session password is generated with challenge 0.
    return _generateOneTimePassword(0);
  }

  public Pair<String, Integer> generatePassword(final int challenge, final int transactionCounter) {
    // Overwrites the stored counter with the caller's value before generating, and throws
    // IllegalStateException when no session is loaded.
    preparePersonalizationData(transactionCounter);
    return _generateOneTimePassword(challenge);
  }

  public Pair<String, Integer> generateDIN(final int transactionCounter) {
    try {
      preparePersonalizationData(transactionCounter);
      final DINGenerator dinGenerator = new DINGeneratorImpl(this.personalizationData);
      // generateCounterDIN raises the stored counter by one, so the returned counter is the
      // caller's value plus one: 193 in, 194 out.
      return Pair.create(dinGenerator.generateCounterDIN(), this.personalizationData.getTransactionCounter());
    }
    catch (final Exception e) {
      // Eight random digits. The counter is the caller's value when no session exists, otherwise
      // whatever the stored counter holds after the failure.
      return Pair.create(generateRandomPassword(8),
          this.personalizationData == null ? transactionCounter : this.personalizationData.getTransactionCounter());
    }
  }

  private void preparePersonalizationData(final int transactionCounter) {
    if (this.personalizationData == null) {
      throw new IllegalStateException("Personalization data should not be null");
    }

    this.personalizationData.setTransactionCounter(transactionCounter);
  }

  private Pair<String, Integer> _generateOneTimePassword(final int challenge) {
    try {
      final OTPGenerator otpGenerator = new OTPGeneratorImpl(this.personalizationData);
      return Pair.create(otpGenerator.generateOTP(challenge), this.personalizationData.getTransactionCounter());
    }
    catch (final Exception e) {
    }

    // Reached after any generator exception; the stored counter is returned as it stands.
    return Pair.create(generateRandomPassword(6), this.personalizationData.getTransactionCounter());
  }

  /**
   * Builds a string of length independent decimal digits, each from nextInt(10); length 0 gives an
   * empty string.
   */
  private static String generateRandomPassword(final int length) {
    final StringBuilder sb = new StringBuilder();
    for (int i = 0; i < length ; ++i) {
      sb.append(sr.nextInt(10));
    }
    return sb.toString();
  }

  /**
   * Copies only the listed fields, each read as a string; a missing field throws JSONException.
   */
  private static Map<String, String> jsonObject2Map(final JSONObject jsonObject, final String... fields) throws JSONException {
    final Map<String, String> map = new HashMap<String, String>();
    for (final String fieldName : fields) {
      map.put(fieldName, jsonObject.getString(fieldName));
    }
    return map;
  }

}
