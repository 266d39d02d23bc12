package com.ralnotor.reader.mediators;

import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.utils.sqlite.RegistrationDBHelper;

import org.json.JSONObject;

/**
 * The account of the user, as the registration stored it.
 */
public class AccountMediator {
    /** The stored registration info, or null when there is none. */
    public static JSONObject getRegistrationInfo() {
        String info = RegistrationDBHelper.getRegistrationInfo();
        if (info == null) {
            return null;
        }
        try {
            return new JSONObject(info);
        } catch (Exception e) {
            RALNOTORLogger.e("Account", "Unreadable registration info", e);
            return null;
        }
    }
}
