/*
 * Stand-in for the ad service's request description, written for this program from its callers:
 * the ad service itself is not part of this program.
 */
package com.google.ads;

import android.content.Context;

import java.util.List;

public abstract class AdSpec {
    /** One query parameter of an ad request. */
    public static class Parameter {
        public final String name;
        public final String value;

        public Parameter(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /** The query parameters of the request. */
    public abstract List<Parameter> generateParameters(Context context);

    /** The address the ad is fetched from, or null when there is none. */
    public abstract String getAdUrl();

    public boolean getDebugMode() {
        return false;
    }
}
