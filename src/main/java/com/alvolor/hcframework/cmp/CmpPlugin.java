/*
 * Bridges Google's User Messaging Platform consent flow to a Unity object named
 * HCFrameworkReceiver, reporting outcomes through UnitySendMessage as OnConsentLoaded,
 * OnConsentShown, OnConsentReceived or OnConsentFailed. A lazily built singleton holds the Unity
 * activity taken from Utilities and the ConsentInformation for that activity, and every static
 * method goes through getInstance. Utilities must therefore already hold the activity on first
 * use. requestConsent refreshes the status, showConsent then loads and shows the form when
 * required, and showConsentRevocation reopens the privacy options. fetchConsent and
 * fetchAdditionalConsent read the IAB TCF strings kept in default shared preferences.
 */
package com.alvolor.hcframework.cmp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.alvolor.hcframework.utils.Utilities;

public class CmpPlugin {
  private static final String TAG = "HCFramework";
  private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";

  private static CmpPlugin instance;
  private Activity unityActivity;
  private ConsentInformation consentInformation;

  public static boolean canRequestAds() {
    return getInstance().consentInformation.canRequestAds();
  }

  private static void consentFailed(String errorMsg) {
    Log.d(TAG, "CmpPlugin: Consent Failed. error=" + errorMsg);
    Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnConsentFailed", errorMsg);
  }

  private static void consentGathered() {
    Log.d(TAG, "CmpPlugin: Consent Gathered.");
    Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnConsentReceived", "");
  }

  private static void consentLoaded(int consentStatus) {
    Log.d(TAG, "CmpPlugin: Consent Loaded. consentStatus=" + consentStatus);
    Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnConsentLoaded", String.valueOf(consentStatus));
  }

  private static void consentShown() {
    Log.d(TAG, "CmpPlugin: Consent Shown.");
    Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnConsentShown", "");
  }

  public static String fetchAdditionalConsent() {
    // Returns an empty string when the key has not been written.
    String additionalConsent = PreferenceManager.getDefaultSharedPreferences(getInstance().unityActivity).getString("IABTCF_AddtlConsent", "");

    Log.d(TAG, "UmpPlugin: Check Additional Consent = " + additionalConsent);

    return additionalConsent;
  }

  public static String fetchConsent() {
    String consent = PreferenceManager.getDefaultSharedPreferences(getInstance().unityActivity).getString("IABTCF_PurposeConsents", "");

    Log.d(TAG, "CmpPlugin: Check Consent = " + consent);

    return consent;
  }

  public static int getCachedConsentStatus() {
    SharedPreferences sharedPreferences = getInstance().unityActivity.getSharedPreferences(
        "__GOOGLE_FUNDING_CHOICE_SDK_INTERNAL__", Context.MODE_PRIVATE);

    // Reads the consent status cached by the UMP SDK (a ConsentInformation.ConsentStatus value).
    return sharedPreferences.getInt("consent_status", ConsentInformation.ConsentStatus.UNKNOWN);
  }

  public static CmpPlugin getInstance() {
    if (instance == null) {
      instance = new CmpPlugin();
      // The activity is captured once; a later Unity activity is not picked up by this instance.
      instance.unityActivity = Utilities.getInstance().getUnityActivity();
      instance.consentInformation = UserMessagingPlatform.getConsentInformation(instance.unityActivity);
    }

    return instance;
  }

  public static boolean isPrivacyOptionsRequired() {
    return getInstance().consentInformation
        .getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
  }

  public static void loadAndShowConsentFormIfRequired() {
    // OnConsentShown is sent from the current status before the form loads, so it can be followed
    // by OnConsentFailed if loading fails.
    if (getInstance().consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
      consentShown();
    }

    UserMessagingPlatform.loadAndShowConsentFormIfRequired(getInstance().unityActivity, loadAndShowError -> {
      // A null error means the flow finished, either after the form was dismissed or because no
      // form was needed; both cases report OnConsentReceived.
      if (loadAndShowError != null) {
        int errorCode = loadAndShowError.getErrorCode();
        // Logs as "CmpPlugin Error: <code>: <message>", but Unity receives only the numeric code.
        Log.w(TAG, String.format("%s: %s", "CmpPlugin Error: " + errorCode, loadAndShowError.getMessage()));
        consentFailed(String.valueOf(errorCode));
        return;
      }

      consentGathered();
    });
  }

  public static void requestConsent() {
    Log.d(TAG, "CmpPlugin: Starting request.");

    ConsentRequestParameters parameters = new ConsentRequestParameters.Builder()
        .setTagForUnderAgeOfConsent(false)
        .build();
    getInstance().consentInformation.requestConsentInfoUpdate(getInstance().unityActivity, parameters,
        () -> consentLoaded(getInstance().consentInformation.getConsentStatus()),
        requestError -> {
          int errorCode = requestError.getErrorCode();

          Log.w(TAG, String.format("CmpPlugin: ErrorCode=%s, Message=%s", errorCode, requestError.getMessage()));
          consentFailed(String.valueOf(errorCode));
        });
  }

  public static void resetConsent() {
    Log.d(TAG, "CmpPlugin: Reset Consent.");
    // Clears the SDK's stored consent state without sending any Unity message.
    getInstance().consentInformation.reset();
  }

  private static void runOnUiThread(Runnable runnable) {
    // Posts to the main looper, so the caller returns before the form work runs.
    new Handler(Looper.getMainLooper()).post(runnable);
  }

  public static void showConsent() {
    runOnUiThread(CmpPlugin::loadAndShowConsentFormIfRequired);
  }

  public static void showConsentRevocation() {
    // The requirement check runs on the calling thread; when not required, the method returns
    // without notifying Unity.
    if (!isPrivacyOptionsRequired()) {
      Log.d(TAG, "CmpPlugin: Privacy Option not required.");
      return;
    }

    Log.d(TAG, "CmpPlugin: Start showing consent revocation.");
    runOnUiThread(CmpPlugin::showPrivacyOptionsFormRequest);
  }

  private static void showPrivacyOptionsFormRequest() {
    UserMessagingPlatform.showPrivacyOptionsForm(getInstance().unityActivity, formError -> {
      if (formError != null) {
        Log.d(TAG, "showPrivacyOptionsFormRequest: formError=" + formError);
        consentFailed(String.valueOf(formError.getErrorCode()));
      } else {
        // A successful privacy-options form sends OnConsentShown and then OnConsentReceived, in
        // that order.
        consentShown();
        consentGathered();
      }
    });
  }
}
