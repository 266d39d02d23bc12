/*
 * Ad request spec that adds caller-supplied parameters after those the library builds, always
 * reports debug mode off, and takes the ad URL from config when one is set.
 */
package com.ralnotor.reader.ads;

import android.content.Context;

import com.google.ads.AdSpec;
import com.google.ads.DoubleClickSpec;
import com.ralnotor.reader.utils.Config;

import java.util.ArrayList;
import java.util.List;

public class ReaderDoubleClickSpec extends DoubleClickSpec {

	
	private final List<AdSpec.Parameter> additionalParameters = new ArrayList<AdSpec.Parameter>();
	
	public ReaderDoubleClickSpec(String keyname) {
		super(keyname);
	}
	
	public void addParameter(String name, String value) {
		additionalParameters.add(new AdSpec.Parameter(name, value));
	}
	
	@Override
	public boolean getDebugMode(){
		return false;
	}
	
	@Override
	public List<AdSpec.Parameter> generateParameters(Context context) {

		// The parent's list is copied before appending, so the extras are always added last.
		List<AdSpec.Parameter> result = new ArrayList<AdSpec.Parameter>(super.generateParameters(context));
		for (AdSpec.Parameter p: additionalParameters) {
			result.add(p);
		}

		return result;
	}
	
	@Override
	public String getAdUrl() {
        String adUrl = Config.getString("reader", "doubleclick.url");
        // A missing or empty doubleclick.url config value falls back to the parent's URL.
        if (adUrl == null || adUrl.length() <= 0) {
    		adUrl = super.getAdUrl();
        }
        return adUrl;
    }
}
