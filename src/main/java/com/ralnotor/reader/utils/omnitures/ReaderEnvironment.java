/*
 * Collects launch, version, date, content-location and account values into the shared static map
 * variables, which other code can read as analytics parameters. refresh is the launch entry point:
 * it loads counters and dates from the "environment" preferences and fills date values through
 * updateDates and the engaged-day check through isEngagedDay. It then writes the updated counters
 * back, so the next launch compares against them. updateVertexParams fills the content id and a
 * path built from the CGDB graph, and updateUserAttributes fills subscription, login status and
 * registration attributes. Every method overwrites keys in the same map, so a key holds whatever
 * the latest call put there.
 */
package com.ralnotor.reader.utils.omnitures;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ralnotor.reader.Reader;
import com.ralnotor.reader.mediators.AccountMediator;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;
import com.ralnotor.reader.utils.sqlite.RegistrationDBHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ReaderEnvironment {
	private static final String PREFERENCES_NAME = "environment";
	// system
	private static final String PARAM_FIRST_LAUNCH = "first_launch";
	private static final String PARAM_LAUNCH_FROM_BACKGROUND = "launch_from_background";
	private static final String PARAM_NUM_APP_LAUNCHES = "num_app_launches";
	private static final String PARAM_NUM_ENGAGED_DAYS = "num_engaged_days";
	// system - date/time
	private static final String PARAM_NUM_DAYS_SINCE_LAST_LAUNCH = "num_days_since_last_launch";
	private static final String PARAM_FIRST_LAUNCH_TODAY = "first_launch_today";
	private static final String PARAM_FIRST_LAUNCH_THIS_MONTH = "first_launch_this_month";
	// context
	public static final String PARAM_HIERARCHY_PATH = "hierarchy_path";
	public static final String PARAM_SUBSCRIPTION_ID = "subscription_id";
	public static final String PARAM_UNIQUE_ID = "unique_id";
	// context - account information
	public static final String PARAM_USER_ATTRIBUTES = "user_attributes";
	
	private static final String PARAM_NUM_DAYS_SINCE_FIRST_LAUNCH = "num_days_since_first_launch";
	private static final String PARAM_NUM_DAYS_SINCE_LAST_UPGRADE = "num_days_since_last_upgrade";
	private static final String PARAM_NUM_LAUNCHES_SINCE_LAST_UPGRADE = "num_launches_since_last_upgrade";
	private static final String PARAM_HOUR = "hour_at_launch";
	private static final String PARAM_DAY_OF_WEEK = "day_of_week_at_launch";
	
	private static final String PARAM_FIRST_LAUNCH_AFTER_UPGRADE = "first_launch_after_upgrade";
	private static final String PARAM_VERSION = "version";
	private static final String PARAM_OS_VERSION = "os_version";	
	// login information
	private static final String PARAM_LOGIN_STATUS = "login_status";
	
	public static final String PARAM_REGISTER_ERROR_MESSAGE = "registration_error_message";
	public static final String PARAM_LOGIN_ERROR_MESSAGE = "login_error_message";
	private static final String PARAM_LAST_RUN_DATE = "last_run";
	private static final String PARAM_FIRST_RUN_DATE = "first_run";
	private static final String PARAM_LAST_UPGRADE_DATE = "last_upgrade";
	
	/**
	 * Shared by every method here; keys are the PARAM_ names above, and values are Booleans,
	 * Integers, Strings, null or a map of user attributes, depending on the key. The map is never
	 * cleared, so a key stays until it is overwritten.
	 */
	public static HashMap<String, Object> variables = new HashMap<String, Object>();

	/**
	 * On startup, reads the previous values, fills variables, then writes the updated counters
	 * back. Without startup, or when the package version can't be read, the stored version stays.
	 * resume is recorded as launch_from_background.
	 */
	public static synchronized void refresh(boolean startup, boolean resume) {
		Reader reader = Manager.getInstance().getContext();
		String currentVersion = "";
		
		SharedPreferences pref = reader.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		int numLaunchesSinceLastUpgrade = pref.getInt(PARAM_NUM_LAUNCHES_SINCE_LAST_UPGRADE, 0);
		int numAppLaunches = pref.getInt(PARAM_NUM_APP_LAUNCHES, 0);
		long currentDate = System.currentTimeMillis();
		// Defaults to now, so the first launch records its own time as the first run, and the
		// write below saves it.
		long firstRun = pref.getLong(PARAM_FIRST_RUN_DATE, currentDate);
		// -1 marks that no upgrade has been seen; only a positive value counts as a real upgrade
		// date.
		long lastUpgrade = pref.getLong(PARAM_LAST_UPGRADE_DATE, -1);
		int numEngagedDays = pref.getInt(PARAM_NUM_ENGAGED_DAYS, 0);
		
		if (startup) {
			numAppLaunches++;
			
			// Read before the write below sets first_launch to false, so once one startup commits,
			// later startups report false.
			variables.put(PARAM_FIRST_LAUNCH, pref.getBoolean(PARAM_FIRST_LAUNCH, true));
			variables.put(PARAM_LAUNCH_FROM_BACKGROUND, resume);
			variables.put(PARAM_NUM_APP_LAUNCHES, numAppLaunches);
			// Runs before last_run is rewritten, so updateDates and isEngagedDay both compare
			// today with the previous launch. It also reads last_upgrade before the version check
			// below can change it, so on the launch that detects a new version, days since upgrade
			// still refers to the date stored earlier.
			updateDates(currentDate, pref);
			
			// update system
			if (isEngagedDay(pref)) {
				// Counts calendar days that had a launch; the first launch ever counts too,
				// because last_run defaults to 0, the epoch, which is a different day from today.
				numEngagedDays++;
			}
			variables.put(PARAM_NUM_ENGAGED_DAYS, numEngagedDays);
			
			// update package
			String version = pref.getString(PARAM_VERSION, "");
			PackageManager packagemanager = reader.getPackageManager();
			// If package info can't be read, the exception is swallowed: currentVersion stays
			// empty, the version and upgrade keys in variables keep their earlier values, and the
			// upgrade counter and date keep what preferences held.
			try {
				PackageInfo info = packagemanager.getPackageInfo(
						reader.getPackageName(), 0);
				// Joins name and code, e.g. name 2.1 with code 15 gives "2.1.15", so a change in
				// either one counts as an upgrade.
				currentVersion = info.versionName + "." + info.versionCode;
				variables.put(PARAM_VERSION, currentVersion);

				// An empty stored version means none was ever saved, as on a fresh install, so
				// that launch is not treated as an upgrade.
				if (version.length() == 0 || version.equals(currentVersion)) {
					variables.put(PARAM_FIRST_LAUNCH_AFTER_UPGRADE, false);
				} else {
					numLaunchesSinceLastUpgrade = 1;
					lastUpgrade = currentDate;
					variables.put(PARAM_FIRST_LAUNCH_AFTER_UPGRADE, true);
				}
				
				// Reported before the increment below, so the stored count runs one ahead: an
				// upgrade launch reports 1 and stores 2, and the next launch reads and reports 2.
				variables.put(PARAM_NUM_LAUNCHES_SINCE_LAST_UPGRADE, numLaunchesSinceLastUpgrade);
				
				// Before any recorded upgrade, lastUpgrade stays -1 and the counter stays 0 on
				// every launch.
				if (lastUpgrade > 0) {
					numLaunchesSinceLastUpgrade++;
				}
			} catch (Exception e) {
			}
			
			variables.put(PARAM_OS_VERSION, "Android " + Build.VERSION.RELEASE);
			
			// Refreshes account values on each startup, so login state matches the registration
			// store at launch time.
			updateUserAttributes();
		}
		
		// With startup false the editor receives no changes, because currentVersion is only set
		// inside the startup branch.
		SharedPreferences.Editor editor = pref.edit();
		if (startup) {
			editor.putInt(PARAM_NUM_APP_LAUNCHES, numAppLaunches);
			editor.putLong(PARAM_LAST_RUN_DATE, currentDate);
			editor.putLong(PARAM_FIRST_RUN_DATE, firstRun);
			editor.putLong(PARAM_LAST_UPGRADE_DATE, lastUpgrade);
			editor.putInt(PARAM_NUM_ENGAGED_DAYS, numEngagedDays);
			editor.putInt(PARAM_NUM_LAUNCHES_SINCE_LAST_UPGRADE, numLaunchesSinceLastUpgrade);
			editor.putBoolean(PARAM_FIRST_LAUNCH, false);
		}
		if (currentVersion.length() > 0) {
			editor.putString(PARAM_VERSION, currentVersion);
		}
		// commit blocks until the preferences are written to storage.
		editor.commit();
	}

	/**
	 * Same as the two-argument form with hierarchy false, so a selected hierarchy item's own name
	 * stays in the path.
	 */
	public static void updateVertexParams(int unique_id) {
		updateVertexParams(unique_id, false);
	}
	
	public static void updateVertexParams(int unique_id, boolean hierarchy) {
		// The cursor starts at the vertex with this id, and goUp moves it toward the table while
		// the path is built.
		CGCursor cursor = new CGCursor(CGDB.getInstance(), unique_id);

		CGVertex vertex = cursor.getVertex();
		int unique_id_for_om = vertex.unique_id;
		// An id of zero or below is stored as null rather than as text.
		if (unique_id_for_om > 0) {
			variables.put(PARAM_UNIQUE_ID, Integer.toString(unique_id_for_om));
		} else {
			variables.put(PARAM_UNIQUE_ID, null);
		}

        // With hierarchy true and a hierarchy item selected, the walk starts from its parent,
        // which leaves the item's own name out of the path.
        if (hierarchy && cursor.getVertex().getVertexType().equals("hierarchy item"))
        	cursor.goUp();

        // update path
		StringBuilder path = new StringBuilder();
		// Walks upward and prepends each name, so the result reads from the table down. Only
		// hierarchy item and table vertices contribute, and the loop ends at the first table
		// vertex. Example: table T holds item A, which holds item B; starting at B gives "T | A |
		// B", or "T | A" with hierarchy true.
		while(true){
			CGVertex vx = cursor.getVertex();
			String vertexType = vx.getVertexType();
			if (vertexType.equals("hierarchy item") || vertexType.equals("table")){
				// The separator goes in only when a name is already present, so a single name has
				// none.
				if (path.length()>0) {
					path.insert(0, " | ");
				}
				path.insert(0, cursor.getVertex().toString());
			}
			
	        if (vx.getVertexType().equals("table")){
	        	break;
	        }
	        
			cursor.goUp();
		}

		variables.put(PARAM_HIERARCHY_PATH, path.toString());
		
	}

	public static void updateUserAttributes() {
		// A fresh map is stored in variables before it is filled, so the attributes copied below
		// land in that stored map and those from an earlier call are dropped.
		HashMap<String, String> userAttributes = new HashMap<String, String>();
		variables.put(PARAM_USER_ATTRIBUTES, userAttributes);
		
		int subId = RegistrationDBHelper.getSubscriptionId();
		variables.put(PARAM_SUBSCRIPTION_ID, subId);
		
		// A subscription id of 0 or below is reported as not logged in.
		if (subId > 0) {
			variables.put(PARAM_LOGIN_STATUS, "Logged In");
		} else {
			variables.put(PARAM_LOGIN_STATUS, "Not logged in");
		}
		
		// Expects {"response": {"user_attributes": {...}}}; a missing response or attributes
		// object leaves the map empty.
		JSONObject subUserObject = AccountMediator.getRegistrationInfo();
		if (subUserObject != null) {
			try {
				if (subUserObject.has("response")) {
					JSONObject json = subUserObject.getJSONObject("response");
					JSONObject attributes = json.optJSONObject("user_attributes");
					if (attributes != null) {
						Iterator<?> names = attributes.keys();
						while (names.hasNext()) {
							String name = (String)names.next();
							// Each value is read as a string; a JSONException stops the copy and
							// keeps the attributes already copied.
							userAttributes.put(name, attributes.getString(name));
						}
					}
				}
			} catch (JSONException e) {
			}

		}
	}
	
	/**
	 * True when the last run fell on a different calendar day than now in the default time zone,
	 * comparing year and day of year; a missing last_run reads as 0.
	 */
	private static boolean isEngagedDay(SharedPreferences pref) {
		Calendar calToday = new GregorianCalendar();
		int yearToday = calToday.get(Calendar.YEAR);
		int dayofYearToday = calToday.get(Calendar.DAY_OF_YEAR);

		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(pref.getLong(PARAM_LAST_RUN_DATE, 0));
		int year = cal.get(Calendar.YEAR);
		int dayofYear = cal.get(Calendar.DAY_OF_YEAR);

		return (yearToday != year || dayofYearToday != dayofYear);
	}

	private static void updateDates(long currentDate, SharedPreferences pref) {
		Calendar calToday = new GregorianCalendar();
		int yearToday = calToday.get(Calendar.YEAR);
		int dayofYearToday = calToday.get(Calendar.DAY_OF_YEAR);

		Calendar cal = new GregorianCalendar();
		long last_run = pref.getLong(PARAM_LAST_RUN_DATE, 0);
		cal.setTimeInMillis(last_run);
		int year = cal.get(Calendar.YEAR);
		int dayofYear = cal.get(Calendar.DAY_OF_YEAR);

		// Counts every year as 365 days: a last run on day 360 and today on day 5 of the next year
		// give 1 * 365 + (5 - 360) = 10.
		int nDaysElapse = dayofYearToday - dayofYear;
		int nYearsElapse = (yearToday - year);
		int days = nYearsElapse * 365 + nDaysElapse;
		// With no previous run the difference from the epoch means nothing, so 0 is reported.
		if (last_run == 0) {
			variables.put(PARAM_NUM_DAYS_SINCE_LAST_LAUNCH, 0);
		} else {
			variables.put(PARAM_NUM_DAYS_SINCE_LAST_LAUNCH, days);
		}

		if (yearToday == year && dayofYearToday == dayofYear) {
			variables.put(PARAM_FIRST_LAUNCH_TODAY, false);
		} else {
			variables.put(PARAM_FIRST_LAUNCH_TODAY, true);
		}

		int monthToday = calToday.get(Calendar.MONTH);
		int month = cal.get(Calendar.MONTH);
		// Compares with the last run's year and month; with no previous run the epoch month
		// differs, so this reports true.
		if (yearToday == year && monthToday == month) {
			variables.put(PARAM_FIRST_LAUNCH_THIS_MONTH, false);
		} else {
			variables.put(PARAM_FIRST_LAUNCH_THIS_MONTH, true);
		}
		
		// Defaults to now, so before a first run date is saved this reports 0 days.
		cal.setTimeInMillis(pref.getLong(PARAM_FIRST_RUN_DATE, currentDate));
		
		year = cal.get(Calendar.YEAR);
		dayofYear = cal.get(Calendar.DAY_OF_YEAR);
		nDaysElapse = dayofYearToday - dayofYear;
		nYearsElapse = (yearToday - year);
		days = nYearsElapse * 365 + nDaysElapse;
		variables.put(PARAM_NUM_DAYS_SINCE_FIRST_LAUNCH, days);
		
		// The stored upgrade date is -1 when none exists, so before any upgrade 0 days is
		// reported.
		long last_upgrade = pref.getLong(PARAM_LAST_UPGRADE_DATE, -1);
		if (last_upgrade > 0) {
			cal.setTimeInMillis(last_upgrade);
			
			year = cal.get(Calendar.YEAR);
			dayofYear = cal.get(Calendar.DAY_OF_YEAR);
			nDaysElapse = dayofYearToday - dayofYear;
			nYearsElapse = (yearToday - year);
			days = nYearsElapse * 365 + nDaysElapse;
			variables.put(PARAM_NUM_DAYS_SINCE_LAST_UPGRADE, days);
		} else {
			variables.put(PARAM_NUM_DAYS_SINCE_LAST_UPGRADE, 0);
		}
		
		// HOUR_OF_DAY gives 0 to 23 in the default time zone.
		variables.put(PARAM_HOUR, calToday.get(Calendar.HOUR_OF_DAY));
		// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so index 0 is an unused
		// null entry.
		String dayOfWeek[] = {null, "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
		int dayOfWeekInt = calToday.get(Calendar.DAY_OF_WEEK);
		variables.put(PARAM_DAY_OF_WEEK, dayOfWeek[dayOfWeekInt]);
	}
}
