/*
 * Stand-in for the ad service's DoubleClick request, written for this program from its callers:
 * the ad service itself is not part of this program, so it names no ad server of its own.
 */
package com.google.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class DoubleClickSpec extends AdSpec {
    /** The ad sizes. */
    public enum SizeProfile {
        L(320, 50), XL(728, 90);

        private final int width;
        private final int height;

        SizeProfile(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    private String keyname;
    private SizeProfile sizeProfile = SizeProfile.L;
    private int customWidth;
    private int customHeight;

    public DoubleClickSpec(String keyname) {
        this.keyname = keyname;
    }

    public void setKeyname(String keyname) {
        this.keyname = keyname;
    }

    public String getKeyname() {
        return keyname;
    }

    public void setSizeProfile(SizeProfile sizeProfile) {
        this.sizeProfile = sizeProfile;
    }

    public SizeProfile getSizeProfile() {
        return sizeProfile;
    }

    public void setCustomSize(int width, int height) {
        customWidth = width;
        customHeight = height;
    }

    /** The custom width when one is set, else the profile's. */
    public int getWidth() {
        return customWidth > 0 ? customWidth : sizeProfile.getWidth();
    }

    public int getHeight() {
        return customHeight > 0 ? customHeight : sizeProfile.getHeight();
    }

    @Override
    public List<Parameter> generateParameters(Context context) {
        List<Parameter> parameters = new ArrayList<Parameter>();
        parameters.add(new Parameter("k", keyname));
        parameters.add(new Parameter("sz", getWidth() + "x" + getHeight()));
        return parameters;
    }

    @Override
    public String getAdUrl() {
        return null;
    }
}
