package com.ralnotor.reader.ui.components.views.registration;

import com.ralnotor.reader.mediators.AccountMediator;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.sqlite.RegistrationDBHelper;

import org.json.JSONObject;

/**
 * The state of the registration. The registration screen and its sign-in server are not part of
 * this program.
 */
public class RegistrationView {
    /** True when the settings ask for a registration and no subscription is stored. */
    public static boolean isRegistrationRequired() {
        return Config.getBoolean("reader", "registration.required") && RegistrationDBHelper.getSubscriptionId() == 0;
    }

    /** True when the stored registration info holds an error. */
    public static boolean isRegistrationError() {
        JSONObject info = AccountMediator.getRegistrationInfo();
        return info != null && info.has("error");
    }
}
