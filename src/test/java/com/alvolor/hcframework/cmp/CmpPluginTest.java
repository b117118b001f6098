/*
 * Drives the consent plugin through request, show, revocation and reset, and through a request
 * made with no network. Each step checks the cached status and the Unity messages it sends.
 */
package com.alvolor.hcframework.cmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceManager;

import com.alvolor.hcframework.UnityHost;
import com.google.android.ump.ConsentInformation.ConsentStatus;

import java.util.Arrays;

import org.junit.Test;

public class CmpPluginTest extends UnityHost {
    @Test
    public void requestsShowsAndResetsConsent() {
        CmpPlugin.requestConsent();
        assertEquals(ConsentStatus.REQUIRED, CmpPlugin.getCachedConsentStatus());
        assertFalse(CmpPlugin.canRequestAds());
        // A fresh request leaves consent REQUIRED, so ads cannot be requested yet and privacy
        // options must be offered.
        assertTrue(CmpPlugin.isPrivacyOptionsRequired());

        CmpPlugin.showConsent();
        // The form runs on the main looper, so idle completes it and consent becomes OBTAINED.
        idle();
        assertEquals(ConsentStatus.OBTAINED, CmpPlugin.getCachedConsentStatus());
        assertTrue(CmpPlugin.canRequestAds());

        CmpPlugin.showConsentRevocation();
        idle();
        // Each show sends Shown then Received, after the single Loaded message from the request.
        assertEquals(Arrays.asList(
                "HCFrameworkReceiver.OnConsentLoaded: 2",
                "HCFrameworkReceiver.OnConsentShown: ",
                "HCFrameworkReceiver.OnConsentReceived: ",
                "HCFrameworkReceiver.OnConsentShown: ",
                "HCFrameworkReceiver.OnConsentReceived: "), unityMessages());

        // The consent strings are those the consent form writes to the default preferences.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("IABTCF_PurposeConsents", "1101").putString("IABTCF_AddtlConsent", "2~1.2~dv.3").apply();
        // Both getters return the stored strings unchanged.
        assertEquals("1101", CmpPlugin.fetchConsent());
        assertEquals("2~1.2~dv.3", CmpPlugin.fetchAdditionalConsent());

        CmpPlugin.resetConsent();
        assertEquals(ConsentStatus.UNKNOWN, CmpPlugin.getCachedConsentStatus());
    }

    @Test
    public void reportsFailureWhenTheConsentServiceCannotBeReached() {
        networkGone();
        CmpPlugin.requestConsent();
        // With no active network the request fails at once, without idling.
        assertEquals(Arrays.asList("HCFrameworkReceiver.OnConsentFailed: 2"), unityMessages());

        CmpPlugin.showConsentRevocation();
        idle();
        // The revocation sends nothing, so the log keeps its single failure message.
        assertEquals(1, unityMessages().size());
    }
}
