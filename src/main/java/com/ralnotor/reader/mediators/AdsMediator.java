/*
 * Builds and shows a DoubleClick banner for the reader's navigation jumps. lowLevelJump picks an
 * ad zone from the link's table type or vertex. It then builds a semicolon-separated query from
 * the zone, size, user attributes, keyword, breadcrumbs, label and uid, stores it as the spec's
 * keyname and asks the GoogleAdView to fetch. The view is built hidden in init, which contextReset
 * calls again. After a fetch, the listener makes the ad's WebView prompt its HTML back, and testAd
 * reveals the view unless that HTML is a no-match placeholder. The index and isAdLoadSuccessful
 * fields are shared between the jump and the listener callbacks.
 */
package com.ralnotor.reader.mediators;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.ads.AdViewListener;
import com.google.ads.DoubleClickSpec;
import com.google.ads.DoubleClickSpec.SizeProfile;
import com.google.ads.GoogleAdView;
import com.ralnotor.reader.ads.AdsUtil;
import com.ralnotor.reader.ads.ReaderDoubleClickSpec;
import com.ralnotor.reader.messaging.PushMessage;
import com.ralnotor.reader.messaging.PushMessagingSQLiteHelper;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.utils.Utils;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;
import com.ralnotor.reader.utils.sqlite.RegistrationDBHelper;
import com.ralnotor.reader.views.AdsLayout;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

public class AdsMediator extends Mediator {
	public static final String INDEX_SEARCH = "index_search";
	private static final String KEYNAME = "";

	private final Manager manager;
	private final CGDB database;
	private GoogleAdView adView;
	private AdsLayout layout;
	/**
	 * Maps link names such as "push" and INDEX_SEARCH to the ids that JumpLink.getId() is compared
	 * against.
	 */
	private final Hashtable<String, Integer> linksMap;
	private ReaderDoubleClickSpec myDoubleClickSpec;
	/**
	 * Rewritten by each lowLevelJump and read later by onAdFetchFailure to decide whether the
	 * views must be laid out again.
	 */
	private boolean index;
	/**
	 * Reset to true when a fetch starts and set to false on failure, so onFinishFetchAd only
	 * inspects ads that actually loaded.
	 */
	private boolean isAdLoadSuccessful = true;

	public AdsMediator(Manager manager, final CGDB _database, final Hashtable<String, Integer> linksMap) {
		this.manager = manager;
		this.database = _database;
		this.linksMap = linksMap;
		init();
	}

	@Override
	public boolean lowLevelJump(JumpLink link, JumpState state) {
		String ad_zone = null;
		boolean hierarchy = false;
		String table_type = link.getTableType();
		String messageParams = "";
		String label = null;

		// The branches are tested in order and only the first match sets ad_zone, so index
		// detection wins over every table type.
		index = isIndex(link);
		if (index) {
			ad_zone = "index";
		} else if (table_type.equals("html") || table_type.equals("extended html")) {
			ad_zone = "internal_html";
		} else if (table_type.equals("figure")) {
			ad_zone = "figures";
		} else if (table_type.equals("table")) {
			ad_zone = "grids";
		} else if (table_type.equals("questionnaire")) {
			ad_zone = "questionnaires";
		} else if (link.getId() == linksMap.get("push")) {
			String param = link.getStringAt(0);
			if (param != null && param.equals("messages")) {
				ad_zone = "message";
				String messageId = link.getStringAt(1);
				messageParams = "mid=" + messageId + ";";
				PushMessage message = PushMessagingSQLiteHelper.getInstance().getMessage(messageId);
				if (message != null && message.title != null) {
					label = formatString(message.title.replaceAll("<.*?>", ""));
				}
				messageParams += "prm=0;";
			}
		} else if (link.getId() > 0 && link.getId() < database.getVertexCount() && new CGVertex(
				database, link.getId()).getVertexType().contains("calculator")) {
			ad_zone = "calculator";
		} else if (table_type.contains("hierarchy")) {
			// The zone becomes the name of the nearest "table" ancestor, lowercased and encoded,
			// so a table named "Drug Index" gives the zone "drug_index".
			CGCursor cursor = new CGCursor(database, link.getId());
			cursor.goUp("table");
			ad_zone = formatString(cursor.getVertex().toString().toLowerCase());
			hierarchy = true;
		}

		if (ad_zone != null) {
			setResolution(myDoubleClickSpec);

			String breadcrumb;
			if (hierarchy) {
				breadcrumb = getBreadcrumbTrails(link);
			} else {
				breadcrumb = "";
			}

			// For example, an html page whose vertex has unique_id 7, with no user attributes,
			// ends as "/internal_html;sz=300x50;mclktodial=true;lbl=Title;uid=7;".
			StringBuilder adQuery = new StringBuilder(Config.getString("reader", "doubleclick.site"))
					.append("/").append(ad_zone).append(";sz=300x50;")
					.append(getUserAtrributes()).append(messageParams).append("mclktodial=true;");

			// The view is hidden before each request unless this is an index jump with a keyword;
			// testAd shows it again once a real ad arrives.
			if (index) {
				String keyword = getKeyword(link);
				if (keyword == null) {
					adView.setVisibility(View.GONE);
				} else {
					adQuery.append(keyword);
				}
			} else {
				adView.setVisibility(View.GONE);
			}

			adQuery.append(breadcrumb);
			if (label == null) {
				adQuery.append(getLabel(link));
			} else {
				adQuery.append("lbl=").append(label).append(";");
			}
			adQuery.append(getUid(link));

			// The debug copy appends u and the size profile, which the keyname does not contain; u
			// also reaches the request as a spec parameter set in init.
			DebugMediator.getInstance().addAdRequests(adQuery.toString() + "u=" + getUid() + AdsUtil
					.getSizeProfile(myDoubleClickSpec));

			myDoubleClickSpec.setKeyname(adQuery.toString());
			RALNOTORLogger.e("QR", adQuery.toString());
			adView.showAds(myDoubleClickSpec);
			manager.setView(layout, index ? 2 : 4, 3);
		}
		// Search-index jumps are marked exclusive whether or not an ad zone was found.
		if (link.getId() == linksMap.get(INDEX_SEARCH)) {
			state.exclusive = true;
		}

		return (ad_zone != null);
	}

	/**
	 * The first integer parameter is a vertex id whose text becomes the kw= term; null means no
	 * keyword, and the caller then hides the view.
	 */
	private String getKeyword(JumpLink link) {
		if (link.hasParameters()) {
			Integer parameter = link.getIntegerAt(0);
			if (parameter != null) {
				String keyword = new CGVertex(database, parameter).toString();
				if (keyword != null) {
					return "kw=" + formatString(keyword) + ";";
				}
			}
		}
		return null;
	}

	/**
	 * Flattens response.user_attributes into key=value pairs, so {"age":"30"} gives "age=30;". A
	 * missing object or any error gives "", and the query simply omits the attributes.
	 */
	public static String getUserAtrributes() {
		JSONObject registrationInfo = AccountMediator.getRegistrationInfo();

		if (registrationInfo == null) {
			return "";
		}

		try {
			if (registrationInfo.has("response")) {
				JSONObject attributes = registrationInfo.getJSONObject("response")
						.optJSONObject("user_attributes");

				if (attributes == null) {
					return "";
				}

				@SuppressWarnings("unchecked")
				Iterator<String> keys = attributes.keys();

				StringBuilder value = new StringBuilder();

				while (keys.hasNext()) {
					String key = keys.next();
					value.append(key).append('=').append(attributes.get(key)).append(';');
				}
				return value.toString();
			}
		} catch (Exception e) {
			return "";
		}

		return "";
	}

	/**
	 * Questionnaire pages are labelled by their enclosing table; ids outside 1 to vertexCount-1
	 * give no label.
	 */
	private String getLabel(JumpLink link) {
		int id = link.getId();
		String s = "";

		if (id > 0 && id < database.getVertexCount()) {
			CGCursor cursor = new CGCursor(database, id);
			if (link.getTableType().equals("questionnaire")) {
				cursor.goUp("table");
			}
			s = "lbl=" + formatString(cursor.getVertex().toString()) + ";";
		}
		return s;
	}

	/**
	 * A uid term is added only when the vertex's unique_id is positive.
	 */
	private String getUid(JumpLink link) {
		int id = link.getId();

		if (id > 0 && id < database.getVertexCount()) {
			CGVertex vx = new CGVertex(database, id);
			if (vx.unique_id > 0) {
				return "uid=" + vx.unique_id + ";";
			}
		}

		return "";
	}

	/**
	 * A hierarchy node counts as an index when its first "view mode" child reads "index".
	 */
	private boolean isIndex(JumpLink link) {
		boolean isIndex = false;
		if (link.getTableType().equals("index")) {
			isIndex = true;
		} else if (link.getId() == linksMap.get(INDEX_SEARCH)) {
			isIndex = true;
		} else if (link.getTableType().contains("hierarchy")) {
			CGCursor cursor = new CGCursor(database, link.getId());
			if (cursor.goToFirstChild("view mode")) {
				isIndex = cursor.getVertex().toString().equals("index");
			}
		}
		return isIndex;
	}

	/**
	 * Uses the shorter screen side in pixels and converts it to dp for the custom width. For
	 * example, 800 px at density 2.0 is above 728, so it gets XL at 400x90. A 480 px side at
	 * density 1.5 gets L at 320x50.
	 */
	public static void setResolution(DoubleClickSpec spec) {
		DisplayMetrics metrics = new DisplayMetrics();
		Manager.getInstance().getContext().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = Math.min(metrics.widthPixels, metrics.heightPixels);

		if (width > 728) {
			spec.setSizeProfile(SizeProfile.XL);
			RALNOTORLogger.i("SIZE", SizeProfile.XL.getWidth() + "\t" + SizeProfile.XL.getHeight());
			spec.setCustomSize((int) (width / Manager.getInstance().getContext().getResources().getDisplayMetrics().density), 90);
		} else {
			spec.setSizeProfile(SizeProfile.L);
			spec.setCustomSize((int) (width / Manager.getInstance().getContext().getResources().getDisplayMetrics().density), 50);
		}
	}

	@Override
	public void init() {
		adView = new GoogleAdView(manager.getContext());
		adView.setBackgroundDrawable(null);
		adView.setBackgroundColor(Color.WHITE);
		adView.setPadding(0, 0, 0, 0);
		adView.setFocusableInTouchMode(false);
		layout = new AdsLayout(manager.getContext(), adView);
		adView.setVisibility(View.GONE);
		myDoubleClickSpec = new ReaderDoubleClickSpec(KEYNAME);

		myDoubleClickSpec.setSizeProfile(SizeProfile.XL);
		myDoubleClickSpec.addParameter("forecast", "1");
		myDoubleClickSpec.addParameter("u", getUid());
		// Reaches the ad's WebView as the first child of the GoogleAdView's second child. Prompts
		// tagged "ad_tester" from that page are routed to testAd.
		final WebView webView = (WebView) ((FrameLayout) adView.getChildAt(1)).getChildAt(0);
		webView.setWebChromeClient(new AdsUtil.PromptChannel("ad_tester") {
			@Override
			protected void onPrompt(String value) {
				testAd(value);
			}
		});
		adView.setAdViewListener(new AdViewListener() {

			@Override
			public void onStartFetchAd() {
				isAdLoadSuccessful = true;
			}

			@Override
			public void onFinishFetchAd() {
				// Hand the loaded ad markup to testAd(), which shows the view only for a real ad
				if (isAdLoadSuccessful && Utils.isInternetAvailable()) {
					webView
							.loadUrl("javascript:prompt('ad_tester', document.getElementsByTagName('html')[0].innerHTML)");
				}

				RALNOTORLogger.i("onFinishFetchAd", "Finish fetching ad");
			}

			@Override
			public void onClickAd() {
				RALNOTORLogger.i("onClickAd", "Ad was just clicked");

			}

			@Override
			public void onAdFetchFailure() {
				// Hides the slot; index layouts are laid out again so the space the ad took is
				// released.
				adView.setVisibility(View.GONE);
				if (index) {
					Manager.getInstance().getViewManager().layoutViews();
				}
				isAdLoadSuccessful = false;
				RALNOTORLogger.i("adFetchFailure", "Ad did not load successfully");

			}
		});
	}

	/**
	 * Walks up until a "table" vertex is reached, inserting each name at the front. A path Drugs >
	 * A > Aspirin therefore gives "h=Drugs;h=A;h=Aspirin;", and starting at the table itself gives
	 * a single entry.
	 */
	private String getBreadcrumbTrails(JumpLink link) {
		CGCursor cursor = new CGCursor(database, link.getId());
		StringBuilder trail = new StringBuilder();
		trail.insert(0, "h=" + formatString(cursor.getVertex().toString()) + ";");
		while (!cursor.getVertex().getVertexType().equals("table")) {
			cursor.goUp();
			trail.insert(0, "h=" + formatString(cursor.getVertex().toString()) + ";");
		}
		return trail.toString();
	}

	/**
	 * Decodes HTML entities, trims, turns spaces into underscores, strips tags, then URL-encodes.
	 * For example, "A &amp; B" becomes "A_&_B" and then "A_%26_B".
	 */
	public static String formatString(String value) {
		return URLEncoder.encode(Html.fromHtml(value).toString().trim().replaceAll(" ", "_").replaceAll("<.*?>", ""));
	}

	@Override
	public void contextReset() {
		init();
	}

	/**
	 * Ads are enabled only below API level 14 and when the reader config flag is set.
	 */
	public static boolean isEnabled() {
		return Build.VERSION.SDK_INT < 14 && Config.getBoolean("reader", "doubleclick.enabled");
	}

	/**
	 * Hashes the subscription id joined with the telephony device id, or ANDROID_ID when that is
	 * null, with SHA-256. The result is uppercase hex, so 32 bytes give 64 characters. Any
	 * exception leaves the uid empty.
	 */
	public static String getUid() {
		String uid = "";
		try {
			TelephonyManager tm = (TelephonyManager) Manager.getInstance().getContext().getSystemService(
					Context.TELEPHONY_SERVICE);

			String device_uid = tm.getDeviceId();

			if (device_uid == null) {
				device_uid = Settings.Secure.getString(Manager.getInstance().getContext().getContentResolver(),
						Settings.Secure.ANDROID_ID);
			}
			String value = "" + RegistrationDBHelper.getSubscriptionId() + device_uid;
			uid = bin2hex(getHash(value));
			if (uid == null) {
				uid = "";
			}
		} catch (Exception e) {
		}
		return uid;
	}

	/**
	 * Returns an empty array when SHA-256 is unavailable; the string is encoded with the platform
	 * default charset.
	 */
	private static byte[] getHash(String password) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
			digest.reset();
			return digest.digest(password.getBytes());
		} catch (NoSuchAlgorithmException e) {
			return new byte[0];
		}
	}

	/**
	 * The format width is twice the byte count, so leading zeros survive; for example, {0x0A}
	 * gives "0A" and not "A".
	 */
	static String bin2hex(byte[] data) {
		return String.format("%0" + (data.length * 2) + "X", new BigInteger(1, data));
	}

	/**
	 * Ignores null HTML and the two no-ad markers. Otherwise it posts the reveal to the context's
	 * handler so the view change and relayout run on that handler's thread.
	 */
	public void testAd(String ad) {
		if (ad == null || ad.toLowerCase().contains("http://__no_matching_ad__") || ad.toLowerCase()
				.contains("iframe id=\"afmanotify\"")) {
			return;
		}

		manager.getContext().handler.post(new Runnable() {

			@Override
			public void run() {
				adView.setVisibility(View.VISIBLE);
				adView.clearFocus();
				manager.getViewManager().layoutViews();
			}
		});
	}
}
