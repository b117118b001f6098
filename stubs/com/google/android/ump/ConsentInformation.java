// Stand-in for the User Messaging Platform's consent service. The consent status is kept in the
// preferences file "__GOOGLE_FUNDING_CHOICE_SDK_INTERNAL__" under "consent_status". An info update
// fails when the device has no active network; otherwise consent becomes REQUIRED unless already
// OBTAINED, and privacy options become REQUIRED.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

public class ConsentInformation {
    private static final String CONSENT_STATUS = "consent_status";
    private static final String PRIVACY_OPTIONS_STATUS = "privacy_options_requirement_status";

    public static class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public static class PrivacyOptionsRequirementStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private final Context context;

    ConsentInformation(Context context) {
        this.context = context;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("__GOOGLE_FUNDING_CHOICE_SDK_INTERNAL__", Context.MODE_PRIVATE);
    }

    public int getConsentStatus() {
        return preferences().getInt(CONSENT_STATUS, ConsentStatus.UNKNOWN);
    }

    void setConsentStatus(int status) {
        preferences().edit().putInt(CONSENT_STATUS, status).apply();
    }

    public int getPrivacyOptionsRequirementStatus() {
        return preferences().getInt(PRIVACY_OPTIONS_STATUS, PrivacyOptionsRequirementStatus.UNKNOWN);
    }

    public boolean canRequestAds() {
        int status = getConsentStatus();
        return status == ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        // Both listeners are called before this method returns, on the caller's thread, while the
        // SDK answers later, once its network request completes.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager.getActiveNetworkInfo() == null) {
            onFailure.onConsentInfoUpdateFailure(new FormError(FormError.INTERNET_ERROR, "The consent service can't be reached: no network"));
            return;
        }
        // Every user is treated as needing consent, while the SDK sets NOT_REQUIRED where no
        // consent rule applies to the user, so canRequestAds() stays false here until the consent
        // form has been shown.
        if (getConsentStatus() != ConsentStatus.OBTAINED) {
            setConsentStatus(ConsentStatus.REQUIRED);
        }
        preferences().edit().putInt(PRIVACY_OPTIONS_STATUS, PrivacyOptionsRequirementStatus.REQUIRED).apply();
        onSuccess.onConsentInfoUpdateSuccess();
    }

    public void reset() {
        preferences().edit().clear().apply();
    }
}
