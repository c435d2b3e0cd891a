/*
 * Runs the app's main screen: a pager of WebView tabs whose list comes from a server JSON, with a
 * bottom navigation bar, subscription checks and live-audio control. onCreate builds the UI and
 * the shared header map, then creates a BillingManager; its UpdateListener queries purchases,
 * stores any subscription id into the headers and preferences, and then starts the tab fetch.
 * startFetchJson downloads the tab JSON off the UI thread, makeTabFromJson turns it into MyTabInfo
 * entries, menu items and pager fragments, and WebFragment loads each tab with the headers. The
 * static mExtraHeaders map and mBillingProcess are shared state: the headers travel with the
 * tab-list request and WebView loads, while mBillingProcess decides whether a purchase result
 * starts the first fetch or reloads the pages. onStop turns JavaScript off in every WebView, and
 * onResume re-queries purchases and turns it back on.
 */
package jp.ne.solsario.carpsp.rcccarpsp;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.ne.solsario.carpsp.rcccarpsp.audio.LiveAudioService;
import jp.ne.solsario.carpsp.rcccarpsp.billing.BillingManager;
import jp.ne.solsario.carpsp.rcccarpsp.fcm.RegistrationIntentService;
import jp.ne.solsario.carpsp.rcccarpsp.setting.SettingActivity;
import jp.ne.solsario.carpsp.rcccarpsp.setting.SettingNotifyActivity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends BaseActivity {
	private final String TAG = "MainActivity";

	private int mTabCount = 0;

	private BillingManager mBillingManager = null;
	/**
	 * Chooses the follow-up after onPurchasesUpdated: BILLING_PROCESS_INIT starts the tab-list
	 * fetch, BILLING_PROCESS_QUERY re-enables JavaScript and reloads the pages.
	 */
	private int mBillingProcess = 0;
	private static final int BILLING_PROCESS_INIT = 0;
	private static final int BILLING_PROCESS_QUERY = 1;

	/**
	 * Cycle values are sent in the SUBSC-CYCLE header and cached under KEY_SUBS_CYCLE; the SKUs
	 * are compared with the first product of each purchase, and the dummy SKU is only passed to
	 * queryPurchases.
	 */
	private static final String SUBS_CYCLE_YEARLY = "yearly";
	private static final String SUBS_CYCLE_MONTHLY = "monthly";
	private static final String SUBS_SKU_YEARLY = "yearly_pass_basic";
	private static final String SUBS_SKU_MONTHLY = "monthly_pass_basic";
	private static final String SUBS_SKU_DUMMY = "dummy";

	/**
	 * Sentinel meaning no subscription id is known; while user_id equals it, the ID header is left
	 * out and the registration service gets the non_paying extra.
	 */
	private static final String USER_ID_NONE = "none";
	private SharedPreferences mSharedPreferences;

	private String user_id;
	/**
	 * Order ids with the "Android-" prefix, set from purchases; when both are set, the yearly one
	 * becomes user_id.
	 */
	private String mYearlyOrderID;
	private String mMonthlyOrderID;
	/**
	 * True until the first page finishes loading, so that onPageFinished hides the splash and
	 * shows the navigation bar only once.
	 */
	private Boolean first_view;

	private Context context;
	private Calendar mCalendar;
	private LinearLayout ll_wait;
	private LinearLayout ll_splash;

	/**
	 * Static so the static WebFragment class can attach it to each WebView; every onCreate
	 * replaces it with a new instance.
	 */
	public static MyWebViewClient mWebViewClient;
	private MyPagerAdapter mAdapter = new MyPagerAdapter(getSupportFragmentManager());

	private OkHttpClient mHttpClient;

	private MainReceiver mReceiver = null;

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * The UDID is generated once; the SUBS keys cache the last seen subscription id, the time it
	 * was saved and its cycle, which checkSubsExtra uses during the grace period.
	 */
	private static final String KEY_UDID = "pref.udid";
	private static final String KEY_SUBS_ID = "pref.subs.id";
	private static final String KEY_SUBS_TICK = "pref.subs.tick";
	private static final String KEY_SUBS_CYCLE = "pref.subs.cycle";

	/**
	 * Action and extra of the local broadcast that reports live-audio status; MainReceiver listens
	 * for it while the activity is between onResume and onStop.
	 */
	public static final String EXTRA_LIVE_AUDIO_STATUS = "live_audio_status";
	public static final String ACTION_LIVE_AUDIO_STATUS = MainActivity.class.getName() + "." + EXTRA_LIVE_AUDIO_STATUS;
	public static final int LIVE_AUDIO_STATUS_NOT_PLAYING = 0;
	public static final int LIVE_AUDIO_STATUS_PLAYING = 1;

	/* For HTTP Header */
	private static final String HTTP_HEADER_ID = "X-CARPAPP-ID";
	/**
	 * Header names, all stored in mExtraHeaders and sent with the tab-list request and WebView
	 * loads.
	 */
	private static final String HTTP_HEADER_TYPE = "X-CARPAPP-TYPE";
	private static final String HTTP_HEADER_VERSION = "X-CARPAPP-VERSION";
	private static final String HTTP_HEADER_FIXED_TAB = "X-CARPAPP-FIXED-TAB";
	private static final String HTTP_HEADER_SUBSC_YEARLY = "X-CARPAPP-SUBSC-YEARLY";
	private static final String HTTP_HEADER_SUBSC_CYCLE = "X-CARPAPP-SUBSC-CYCLE";
	private static final String HTTP_HEADER_AUDIO = "X-CARPAPP-AUDIO";
	private static final String HTTP_HEADER_UDID = "X-CARPAPP-UDID";
	private static final String HTTP_HEADER_UI2021 = "X-CARPAPP-UI2021";
	/* For HTTP Header */

	private static final String KEY_USER_ID_HEADER = "Android-";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		context = this;
		mCalendar = Calendar.getInstance();

		// ツールバー
		Toolbar toolbar = findViewById(R.id.tool_bar);
		// NO_TITLE_BAR is declared true near the end of this class, so the toolbar is hidden and
		// the else branch does not run.
		if (NO_TITLE_BAR) {
			toolbar.setVisibility(View.GONE);
		} else {
			toolbar.setTitle(getString(R.string.app_name));
			toolbar.setSubtitle("カープ公式アプリ");
			setSupportActionBar(toolbar);
			toolbar.setNavigationIcon(R.mipmap.ic_launcher_round);
		}

		// ホーム画面を表示するまでの通信中表示
		ll_wait = findViewById(R.id.ll_wait);
		// The splash stays visible and the wait panel hidden until either the first page finishes
		// or a load error shows the wait panel.
		ll_wait.setVisibility(View.GONE);
		ll_splash = findViewById(R.id.ll_splash);
		ll_splash.setVisibility(View.VISIBLE);
		first_view = true;

		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// GooglePlayサービスチェック
		checkPlayServices();

		// 通知機能に関しての許可状態を確認
		MyNotificationPermission.init(this);

		// 下部タブメニュー
		final BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
		bottomNavigationView.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
		// The navigation bar stays hidden until the first page finishes or the reload button is
		// pressed after the splash is gone.
		bottomNavigationView.setVisibility(View.GONE);
		// Maps the selected menu item to a pager index by scanning mTabArray for the matching
		// mMenuId; returning false leaves the selection unchanged when no tab matches.
		bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(@NonNull MenuItem item) {
				MyViewPager pager = findViewById(R.id.pager);
				for (int i = 0, n = MyTabInfo.mTabArray.size(); i < n; i++) {
					MyTabInfo mt = MyTabInfo.mTabArray.get(i);
					if (item.getItemId() == mt.mMenuId) {
						pager.setCurrentItem(i, false);
						return true;
					}
				}
				return false;
			}
		});
		// Reselecting the current tab scrolls its WebView to the top if it is scrolled, for
		// example scrollY 350 becomes 0; a second tap at scrollY 0 shows the refresh spinner and
		// reloads the current URL with the headers.
		bottomNavigationView.setOnNavigationItemReselectedListener(new BottomNavigationView.OnNavigationItemReselectedListener() {
			@Override
			public void onNavigationItemReselected(@NonNull MenuItem item) {
				MyViewPager pager = findViewById(R.id.pager);
				int indexCurrent = pager.getCurrentItem();

				// 表示中のWebViewを先頭へスクロール、または再読み込み
				List<Fragment> fragments = getSupportFragmentManager().getFragments();
				for (int i = 0, n = fragments.size(); i < n; i++) {
					Fragment f = fragments.get(i);
					// Fragments are matched to the pager position through the "index" argument
					// that WebFragment.newInstance stores.
					if (indexCurrent == f.getArguments().getInt("index")) {
						View v = f.getView();
						if (null != v) {
							WebView wv = v.findViewById(R.id.webView);
							int wvScrollY = wv.getScrollY();
							if (0 < wvScrollY) {
								wv.setScrollY(0);
								return;
							} else if (0 == wvScrollY) {
								SwipeRefreshLayout swipe = v.findViewById(R.id.swipelayout);
								swipe.setRefreshing(true);
								String url = wv.getUrl();
								wv.loadUrl(url, mExtraHeaders);
								return;
							}
						}
						return;
					}
				}
			}
		});

		// 初期化
		String udid = mSharedPreferences.getString(KEY_UDID, "");
		// The UDID is created once and committed, so the same value is sent in the UDID header on
		// later launches.
		if (TextUtils.isEmpty(udid)) {
			udid = UUID.randomUUID().toString();
			mSharedPreferences.edit().putString(KEY_UDID, udid).commit();
		}
		mWebViewClient = new MyWebViewClient();
		user_id = USER_ID_NONE;
		mYearlyOrderID = "";
		mMonthlyOrderID = "";

		// The map is static and shared, so headers added later (ID, cycle, audio) reach every load
		// that passes it, including WebFragment loads.
		mExtraHeaders = new HashMap<String, String>();
		mExtraHeaders.put(HTTP_HEADER_TYPE, "Android");
		mExtraHeaders.put(HTTP_HEADER_VERSION, "" + getVersionCode(context));
		if (!user_id.equals(USER_ID_NONE))
			mExtraHeaders.put(HTTP_HEADER_ID, user_id);
		mExtraHeaders.put(HTTP_HEADER_FIXED_TAB, "yes");
		mExtraHeaders.put(HTTP_HEADER_SUBSC_YEARLY, "yes");
		mExtraHeaders.put(HTTP_HEADER_UDID, udid);
		mExtraHeaders.put(HTTP_HEADER_UI2021, "1");

		// 定期購読の確認
		Log.d(TAG, "Create BillingManager().");
		// INIT makes the first purchase result start the tab fetch, so the fetch is not started
		// directly from onCreate.
		mBillingProcess = BILLING_PROCESS_INIT;
		if (mBillingManager != null) {
			mBillingManager.destroy();
			mBillingManager = null;
		}
		// BillingManager reports setup and purchases through UpdateListener, which drives the rest
		// of startup.
		mBillingManager = new BillingManager(this, new UpdateListener());

		// 自動復旧を押したときのリスナ
		findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ll_wait.setVisibility(View.GONE);
				if (ll_splash.getVisibility() == View.GONE) {
					BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
					bottomNavigationView.setVisibility(View.VISIBLE);
				}
				startFetchJson();
			}
		});
	}

	/**
	 * Returns true only when Play services report SUCCESS; otherwise shows the resolution dialog
	 * when the user can fix it, or a toast, and returns false.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Toast.makeText(this, "Google Play開発者サービスが利用できません。", Toast.LENGTH_LONG).show();
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases the billing client when the activity goes away.
		if (mBillingManager != null) {
			mBillingManager.destroy();
			mBillingManager = null;
		}

	}

	private void checkSubsExtra() {
		// Without a live subscription id, a cached one is reused if it was saved less than seven
		// days ago. GRACE_MILLIS is 604,800,000 ms, which fits in an int; a tick saved three days
		// ago reuses the id, one saved eight days ago or a tick of 0 clears the cached id instead.
		if (user_id.equals(USER_ID_NONE)) {
			long tmTick = System.currentTimeMillis();
			long tmPrev = mSharedPreferences.getLong(KEY_SUBS_TICK, 0);
			String id = mSharedPreferences.getString(KEY_SUBS_ID, "");
			long GRACE_MILLIS = 7 * 24 * 60 * 60 * 1000;
			if (!TextUtils.isEmpty(id) && 0 < tmPrev && tmTick - tmPrev < GRACE_MILLIS) {
				user_id = id;
				mExtraHeaders.put(HTTP_HEADER_ID, user_id);
			} else {
				// Only the id is cleared; the tick stays but cannot revive anything because the id
				// is now empty.
				mSharedPreferences.edit().putString(KEY_SUBS_ID, "").commit();
			}
		}
	}

	// ホーム画面に表示するHTTPインターフェース対応のシンプルWebViewのタブ情報を取得
	private void startFetchJson() {
		// Runs first so a cached subscription id is already in the headers this request copies.
		checkSubsExtra();

		String url = "https://portal.example/menu-items.php";
		Request.Builder builder = new Request.Builder().url(url);
		// Every current header is copied into the request, so the server sees the same values as
		// the WebViews.
		for (Map.Entry<String, String> e : mExtraHeaders.entrySet())
			builder.addHeader(e.getKey(), e.getValue());
		Request request = builder.get().build();

		mHttpClient = new OkHttpClient.Builder().build();
		final Call call = mHttpClient.newCall(request);
		// OkHttp calls these callbacks off the UI thread, so each one posts its view changes with
		// runOnUiThread.
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						e.printStackTrace();
						// A network failure shows the wait panel with its reload button and hides
						// the navigation bar.
						ll_wait.setVisibility(View.VISIBLE);
						BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
						bottomNavigationView.setVisibility(View.GONE);
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// A non-2xx response or a missing body goes through onFailure, closing the
				// response first when it has a body.
				if (!response.isSuccessful() || null == response.body()) {
					if (null != response.body())
						response.close();
					onFailure(call, new IOException("Failed"));
					return;
				}
				// The body is read on the background thread; only the resulting string is handed
				// to the UI thread.
				final String message = response.body().string();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// タブを作成できなかった場合はすぐにメッセージを表示
						Boolean result = makeTabFromJson(message);
						if (!result) {
							ll_wait.setVisibility(View.VISIBLE);
							BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
							bottomNavigationView.setVisibility(View.GONE);
						}

						// 通知
						final Intent intent = new Intent(context, RegistrationIntentService.class);
						if (user_id.equals(USER_ID_NONE))
							intent.putExtra("non_paying", true);
						Resources res = getResources();
						String key_topics03 = res.getText(R.string.key_fcm_topics03).toString();
						Boolean topics03 = mSharedPreferences.getBoolean(key_topics03, true);
						String key_topics04 = res.getText(R.string.key_fcm_topics04).toString();
						Boolean topics04 = mSharedPreferences.getBoolean(key_topics04, false);
						// topics03 defaults to true and topics04 to false; when both are true,
						// topics04 is switched off before the service starts.
						if (topics03 && topics04)
							mSharedPreferences.edit().putBoolean(key_topics04, false).commit();
						// startService can throw IllegalStateException when the platform does not
						// allow the start; the service is then simply not started.
						try {
							startService(intent);
						} catch (IllegalStateException ex) {
						}
					}
				});
			}
		});
	}

	// タブ情報作成
	private Boolean makeTabFromJson(String json) {
		// タブ情報の初期化
		MyTabInfo.createFromJson("");
		// 下部タブ情報の作成
		BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
		Menu menu = bottomNavigationView.getMenu();
		// MyTabInfo is reset with an empty JSON, then the site JSON fills the bottom menu, and
		// makeTabArray builds mTabArray, which the adapter, pager listener and navigation
		// listeners all read; this order has to be kept.
		MyTabInfo.applySiteJson(json, menu);

		// Viewインスタンス変数初期化
		MyTabInfo.makeTabArray();

		// ViewPager設定
		int n = MyTabInfo.mTabArray.size();
		// An empty tab list returns false, and the caller shows the wait panel.
		if (0 == n) {
			return false;
		}

		// コンテンツ表示用ViewPager
		final MyViewPager vp = findViewById(R.id.pager);
		// Clearing first keeps repeated fetches from the reload button from stacking page-change
		// listeners.
		vp.clearOnPageChangeListeners();
		vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int state) {
			}

			public void onPageScrolled(int position, float ratio,
									   int intPx) {
			}

			// Keeps the bottom menu in step with swipes by checking the item whose id equals the
			// selected tab's mMenuId.
			public void onPageSelected(int position) {
				BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
				Menu menu = bottomNavigationView.getMenu();
				Integer menuId = MyTabInfo.mTabArray.get(position).mMenuId;
				for (int i = 0; i < menu.size(); i++) {
					MenuItem item = menu.getItem(i);
					if (menuId == item.getItemId()) {
						menu.getItem(i).setChecked(true);
						break;
					}
				}
			}
		});
		// An IllegalStateException from setAdapter is reported as failure, like an empty tab list.
		try {
			vp.setAdapter(mAdapter);
		} catch (java.lang.IllegalStateException e) {
			return false;
		}

		// 下部ナビゲーションバーの表示状態
		int currentIndex = vp.getCurrentItem();
		menu = bottomNavigationView.getMenu();
		// Checks the menu item at the pager's current index, relying on the menu order matching
		// mTabArray; out-of-range indexes are skipped.
		if (0 <= currentIndex && currentIndex < menu.size())
			menu.getItem(currentIndex).setChecked(true);

		return true;
	}

	/**
	 * Receives billing callbacks and turns them into either a tab fetch or a page reload,
	 * depending on mBillingProcess.
	 */
	private class UpdateListener implements BillingManager.BillingUpdatesListener {
		@Override
		public void onBillingClientSetupFinished(final Boolean success) {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// On success, purchases are queried and the result arrives in
					// onPurchasesUpdated; on failure a toast is shown and tabs are fetched with no
					// subscription.
					if (success) {
						// 定期購読の有無を確認する
						if (null != mBillingManager)
							mBillingManager.queryPurchases(SUBS_SKU_DUMMY);
					} else {
						// 定期購読は無しから始める
						String msg = getString(R.string.txt_err_msg_002);
						Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
						startFetchJson();
					}
				}
			});
		}

		@Override
		public void onPurchasesUpdated(List<Purchase> purchases) {

			// Each purchase is classified by its first product id; the order id gets the
			// "Android-" prefix and becomes the value sent in the ID header.
			for (Purchase p : purchases) {
				if (p.getProducts().get(0).equals(SUBS_SKU_MONTHLY)) {
					mMonthlyOrderID = KEY_USER_ID_HEADER + p.getOrderId();
				} else if (p.getProducts().get(0).equals(SUBS_SKU_YEARLY)) {
					mYearlyOrderID = KEY_USER_ID_HEADER + p.getOrderId();
				}
			}

			String YearlyOrMonthly = "";
			Boolean didSucceed = false;

			// Yearly wins over monthly when both order ids are present.
			if (!TextUtils.isEmpty(mYearlyOrderID)) {
				// 年間パス
				user_id = mYearlyOrderID;
				YearlyOrMonthly = SUBS_CYCLE_YEARLY;
			} else if (!TextUtils.isEmpty(mMonthlyOrderID)) {
				// 月間パス
				user_id = mMonthlyOrderID;
				YearlyOrMonthly = SUBS_CYCLE_MONTHLY;
			}

			// A found subscription puts the ID and cycle headers and caches id, time and cycle, so
			// checkSubsExtra can reuse them for seven days if a later query finds nothing.
			if (0 < YearlyOrMonthly.length()) {
				// 定期購読あり
				didSucceed = true;
				mExtraHeaders.put(HTTP_HEADER_ID, user_id);
				mExtraHeaders.put(HTTP_HEADER_SUBSC_CYCLE, YearlyOrMonthly);

				long curTime = System.currentTimeMillis();
				SharedPreferences.Editor ed = mSharedPreferences.edit();
				ed.putLong(KEY_SUBS_TICK, curTime);
				ed.putString(KEY_SUBS_ID, user_id);
				ed.putString(KEY_SUBS_CYCLE, YearlyOrMonthly);
				ed.commit();
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// INIT starts the tab fetch even when no subscription was found; QUERY, set by
					// onResume, re-enables JavaScript and reloads every page.
					if (BILLING_PROCESS_INIT == mBillingProcess) {
						// 初期化処理なので、ここからJSON取得開始
						startFetchJson();
					} else if (BILLING_PROCESS_QUERY == mBillingProcess) {
						enableJavaScript(true);
					}
				}
			});
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// [class]  MyWebViewClient
	// [desc.]  WebView内のURL遷移とアプリ独自スキーム(carp://)の処理
	////////////////////////////////////////////////////////////////////////////////
	public class MyWebViewClient extends WebViewClient {
		/**
		 * Routes every navigation: the carp scheme is handled inside the app, mailto and tel go to
		 * a mail or dialer activity, pages on other hosts open in an external viewer, and the
		 * app's own hosts reload in this WebView with the custom headers.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			String uriScheme = uri.getScheme();
			String uriAuthority = uri.getHost();
			String uriPath = uri.getPath();
			if (uriScheme.equals("carp")) {
				// start-live-audio needs a url query parameter and starts the audio service only
				// if it is not already running.
				if (uriAuthority.equals("start-live-audio")) {
					String query = uri.getQuery();
					// The raw query text is checked for the parameter name before the parameter is
					// read.
					if (!TextUtils.isEmpty(query) && 0 <= query.indexOf("url")) {
						String extra = uri.getQueryParameter("url");
						startLiveAudio(extra);
					}
					return true;
				} else if (uriAuthority.equals("stop-live-audio")) {
					stopLiveAudio();
				} else if (uriAuthority.equals("move-tab")) {
				} else if (uriAuthority.equals("move-menu")) {
					String query = uri.getQuery();
					if (!TextUtils.isEmpty(query) && 0 <= query.indexOf("id")) {
						String idString = uri.getQueryParameter("id");
						try {
							int id = Integer.parseInt(idString);
							// selectTabById changes the bottom-navigation selection, whose
							// listener moves the pager before the url is loaded.
							if (selectTabById(id)) {
								String extra = 0 <= query.indexOf("url") ? uri.getQueryParameter("url") : null;
								if (null != extra && !isAppHost(Uri.parse(extra).getHost())) {
									try {
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(extra));
										startActivity(intent);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else if (0 <= query.indexOf("url")) {
									MyViewPager pager = findViewById(R.id.pager);
									int indexCurrent = pager.getCurrentItem();
									List<Fragment> fragments = getSupportFragmentManager().getFragments();
									for (int i = 0, n = fragments.size(); i < n; i++) {
										Fragment f = fragments.get(i);
										if (indexCurrent == f.getArguments().getInt("index")) {
											View v = f.getView();
											if (null != v) {
												WebView wv = v.findViewById(R.id.webView);
												wv.loadUrl(extra, mExtraHeaders);
											}
											break;
										}
									}
								}
							} else {
								// An unknown tab id shows a toast; a non-numeric id is ignored,
								// and both still consume the URL.
								String err = "メニューが見つかりません。";
								Toast.makeText(MainActivity.this, err, Toast.LENGTH_LONG).show();
							}
						} catch (NumberFormatException e) {
						}
					}
					return true;
				} else if (uriAuthority.equals("start-ssbp-scan")) {
				} else if (uriAuthority.equals("stop-ssbp-scan")) {
				} else if (uriAuthority.equals("NOTIFICATION-SETTINGS")) {
					Intent intent = new Intent(MainActivity.this, SettingNotifyActivity.class);
					startActivityForResult(intent, 3);
					return true;
				} else if (uriAuthority.equals("TAB-SETTINGS")) {
					// TAB-SETTINGS only shows a toast that the feature is not available.
					String err = "「タブ設定」は無効です。";
					Toast.makeText(MainActivity.this, err, Toast.LENGTH_LONG).show();
					return true;
				} else if (uriAuthority.equals("BILLING")) {
					// BILLING buys monthly by default and yearly when cycle=yearly. Holding the
					// other plan turns it into an upgrade: with mYearlyOrderID set and no cycle
					// parameter, sku is monthly and skuOldId yearly, so
					// upgradePurchaseFlow(yearly, monthly) runs. mBillingProcess is set to INIT so
					// the resulting purchase update refetches the tabs.
					if (null != mBillingManager && mBillingManager.areSubscriptionsSupported()) {
						String sku = SUBS_SKU_MONTHLY;
						String query = uri.getQuery();
						if (!TextUtils.isEmpty(query) && 0 <= query.indexOf("cycle") && uri.getQueryParameter("cycle").equals(SUBS_CYCLE_YEARLY))
							sku = SUBS_SKU_YEARLY;
						String skuOldId = "";
						if (sku.equals(SUBS_SKU_MONTHLY)) {
							if (!TextUtils.isEmpty(mYearlyOrderID))
								skuOldId = SUBS_SKU_YEARLY;
						} else if (sku.equals(SUBS_SKU_YEARLY)) {
							if (!TextUtils.isEmpty(mMonthlyOrderID))
								skuOldId = SUBS_SKU_MONTHLY;
						}
						mBillingProcess = BILLING_PROCESS_INIT;

						if (TextUtils.isEmpty(skuOldId))
							mBillingManager.initiatePurchaseFlow(sku);
						else
							mBillingManager.upgradePurchaseFlow(skuOldId, sku);
					} else {
						String err = getString(R.string.txt_err_msg_002);
						Toast.makeText(MainActivity.this, err, Toast.LENGTH_LONG).show();
					}
					return true;
				} else if (uriAuthority.equals("ABOUT")) {
					startActivity(new Intent(getApplication(), AboutActivity.class));
				}
				// Any other carp authority, including the empty handlers, is consumed without
				// loading anything.
				return true;
			} else if (uriScheme.equals("mailto")) {
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				try {
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			} else if (uriScheme.equals("tel")) {
				Intent intent = new Intent(Intent.ACTION_DIAL, uri);
				try {
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			} else if (null != uriAuthority
					&& !isAppHost(uriAuthority)) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
			// App hosts and host-less URLs are loaded again with loadUrl so the custom headers go
			// with each in-app navigation.
			view.loadUrl(url, mExtraHeaders);
			return true;
		}

		private boolean isAppHost(String host) {
			// Exact host match against two names; a null host returns false.
			return "portal.example".equals(host) || "partner.example".equals(host);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Starting a load while offline shows the wait panel and hides the navigation bar.
			if (!IsOnline(context)) {
				ll_wait.setVisibility(View.VISIBLE);
				BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
				bottomNavigationView.setVisibility(View.GONE);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The first finished page hides the splash and reveals the navigation bar; first_view
			// keeps this from repeating.
			if (first_view) {
				ll_splash.setVisibility(View.GONE);
				first_view = false;
				BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
				bottomNavigationView.setVisibility(View.VISIBLE);
			}
			if (null != view) {
				View viewParent = (View) view.getParent();
				// Stops the pull-to-refresh spinner when the WebView sits directly inside a
				// SwipeRefreshLayout.
				if (null != viewParent && viewParent instanceof SwipeRefreshLayout) {
					SwipeRefreshLayout swipe = (SwipeRefreshLayout) viewParent;
					swipe.setRefreshing(false);
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Every error except the unknown-scheme one shows the wait panel; that error comes
			// from custom schemes and should not block the screen.
			if (!description.equals("net::ERR_UNKNOWN_URL_SCHEME")) {
				ll_wait.setVisibility(View.VISIBLE);
				BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
				bottomNavigationView.setVisibility(View.GONE);
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// [class]  MyPagerAdapter
	// [desc.]  コンテンツ表示のAdapter
	// ・getCount()            - 表示数(タブ数)が返る
	// ・getItem(int position) - 各インデックス(表示状態)に対応したFragment(≒Activityに対するView)
	//                           がWebFragmentの形で返る
	////////////////////////////////////////////////////////////////////////////////
	public class MyPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Serves one WebFragment per entry in MyTabInfo.mTabArray; getItemPosition returns
		 * POSITION_NONE so notifyDataSetChanged rebuilds all pages when the tab list changes.
		 */
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return MyTabInfo.mTabArray.size();
		}

		@Override
		public Fragment getItem(int index) {
			MyTabInfo mt = MyTabInfo.mTabArray.get(index);
			return WebFragment.newInstance(index, mt.mId, mt.mTitle, mt.mUrl);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return MyTabInfo.mTabArray.get(position).mTitle;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			// mItemPosition records the last primary page; notifyDataSetChanged resets it to -1.
			if (0 <= position && mItemPosition != position) {
				mItemPosition = position;
			}
		}

		public int mItemPosition = -1;

		@Override
		public void notifyDataSetChanged() {
			mItemPosition = -1;
			super.notifyDataSetChanged();
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first goes back in the current tab's WebView history; only when there is none does
		// the default handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MyViewPager pager = findViewById(R.id.pager);
			int indexCurrent = pager.getCurrentItem();

			// 動作中のWebViewを逆戻し
			List<Fragment> fragments = getSupportFragmentManager().getFragments();
			for (int i = 0, n = fragments.size(); i < n; i++) {
				Fragment f = fragments.get(i);
				if (indexCurrent == f.getArguments().getInt("index")) {
					View v = f.getView();
					if (null != v) {
						WebView wv = v.findViewById(R.id.webView);
						if (wv.canGoBack()) {
							wv.goBack();
							return true;
						}
					}
					break;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Finds the tab whose mId equals id and selects its menu item, which fires the navigation
	 * listener and moves the pager; returns false when no tab matches.
	 */
	private Boolean selectTabById(int id) {
		Boolean result = false;
		for (int i = 0, n = MyTabInfo.mTabArray.size(); i < n; i++) {
			MyTabInfo mt = MyTabInfo.mTabArray.get(i);
			if (mt.mId == id) {
				BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
				bottomNavigationView.setSelectedItemId(mt.mMenuId);
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Reads the app's versionCode for the VERSION header; a missing own package is turned into a
	 * RuntimeException.
	 */
	public static int getVersionCode(Context context) {
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns true only when there is an active network in the CONNECTED state; no active network
	 * gives false.
	 */
	public static boolean IsOnline(Context context) {
		ConnectivityManager mgr = (ConnectivityManager) (context.getSystemService(CONNECTIVITY_SERVICE));
		NetworkInfo network = mgr.getActiveNetworkInfo();
		if (network != null && network.getState() == NetworkInfo.State.CONNECTED) {
			return true;
		}
		return false;
	}

	private void enableJavaScript(boolean isEnabled) {
		// When enabling, checkSubsExtra runs first so a cached subscription id is in the headers
		// before each page reloads.
		if (isEnabled)
			checkSubsExtra();

		MyViewPager pager = findViewById(R.id.pager);

		// 全WebViewのJavaScriptを切り替え、有効化時は再読み込み
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		// Every fragment's WebView gets JavaScript switched on or off; only enabling reloads the
		// page, with the current headers.
		for (int i = 0, n = fragments.size(); i < n; i++) {
			Fragment f = fragments.get(i);
			View v = f.getView();
			if (null != v) {
				WebView wv = v.findViewById(R.id.webView);
				if (null != wv) {
					wv.getSettings().setJavaScriptEnabled(isEnabled);
					if (isEnabled)
						wv.loadUrl(wv.getUrl(), mExtraHeaders);
				}
			}
		}
	}

	/**
	 * LocalBroadcastManager.sendBroadcast returns true only if some receiver is registered for the
	 * action, which is taken as the audio service running.
	 */
	private boolean isExistLiveAudioService() {
		Intent intent = new Intent(LiveAudioService.ACTION_IS_RUNNING);
		return LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void startLiveAudio(String url) {
		if (!isExistLiveAudioService())
			LiveAudioService.startService(this, url);
	}

	private void stopLiveAudio() {
		LiveAudioService.stopService(getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registers the status receiver once per resume; onStop unregisters it and clears the
		// field.
		if (null == mReceiver) {
			mReceiver = new MainReceiver();
			LocalBroadcastManager.getInstance(this)
					.registerReceiver(mReceiver, new IntentFilter(ACTION_LIVE_AUDIO_STATUS));
		}
		// A running service is asked to broadcast its status; otherwise, if the headers still say
		// PLAYING, a NOT_PLAYING broadcast to this activity makes MainReceiver drop the header and
		// reload.
		if (isExistLiveAudioService()) {
			Intent intent = new Intent(LiveAudioService.ACTION_REQ_STATUS);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		} else {
			if (mExtraHeaders.containsKey(HTTP_HEADER_AUDIO)) {
				Intent intent = new Intent(ACTION_LIVE_AUDIO_STATUS);
				intent.putExtra(EXTRA_LIVE_AUDIO_STATUS, LIVE_AUDIO_STATUS_NOT_PLAYING);
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			}
		}

		BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
		// A non-empty menu means tabs were already built; on the first resume it is empty and the
		// billing chain from onCreate handles startup.
		if (null != bottomNavigationView && 0 < bottomNavigationView.getMenu().size()) {
			// 初期化済み
			user_id = USER_ID_NONE;
			mYearlyOrderID = "";
			mMonthlyOrderID = "";
			mExtraHeaders.remove(HTTP_HEADER_ID);
			mExtraHeaders.remove(HTTP_HEADER_SUBSC_CYCLE);
			if (null != mBillingManager && mBillingManager.areSubscriptionsSupported()) {
				mBillingProcess = BILLING_PROCESS_QUERY;
				mBillingManager.queryPurchases(SUBS_SKU_DUMMY);
				return;
			}
			enableJavaScript(true);
		}
	}

	@Override
	protected void onStop() {
		// Unregisters the status receiver and turns JavaScript off in every WebView until onResume
		// turns it back on.
		if (null != mReceiver) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
			mReceiver = null;
		}

		enableJavaScript(false);

		super.onStop();
	}

	// OptionsMenuの初期化
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each item is added only when missing, so repeated calls do not duplicate it; order
		// values start at 100 and rise by one per added item.
		int index = 100;

		MenuItem item;
		int id;
		String title;

		id = R.id.menu_item_setting;
		item = menu.findItem(id);
		if (null == item) {
			title = getString(R.string.menu_item_setting);
			menu.add(Menu.NONE, id, index++, title);
		}

		id = R.id.menu_item_subscribe;
		item = menu.findItem(id);
		if (null == item) {
			title = getString(R.string.menu_item_subscribe);
			menu.add(Menu.NONE, id, index++, title);
		}

		id = R.id.menu_item_start_live_audio;
		item = menu.findItem(id);
		if (null == item) {
			title = getString(R.string.menu_item_start_live_audio);
			menu.add(Menu.NONE, id, index++, title);
		}

		id = R.id.menu_item_stop_live_audio;
		item = menu.findItem(id);
		if (null == item) {
			title = getString(R.string.menu_item_stop_live_audio);
			menu.add(Menu.NONE, id, index++, title);
		}

		return true;
	}

	// OptionsMenuを選択したときの処理
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_item_setting) {
			Intent intent = new Intent(MainActivity.this, SettingActivity.class);
			startActivityForResult(intent, 1);
		} else if (id == R.id.menu_item_subscribe) {
			// 定期購読状態の更新
			if (null != mBillingManager && mBillingManager.areSubscriptionsSupported()) {
				mBillingProcess = BILLING_PROCESS_INIT;
				mBillingManager.initiatePurchaseFlow(SUBS_SKU_MONTHLY);
			} else {
				// 定期購読は無しから始める
				String msg = getString(R.string.txt_err_msg_002);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.menu_item_start_live_audio) {
			// Selects the tab whose id is 10005, or shows a toast when the tab list has none.
			if (!selectTabById(10005)) {
				Toast.makeText(this, "タブが見つかりません", Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.menu_item_stop_live_audio) {
			stopLiveAudio();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int reqCode,
									int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
	}

	// タブごとのWebViewを表示するFragment
	public static class WebFragment extends Fragment {
		public WebView mWebView = null;
		public SwipeRefreshLayout mSwipeRefreshLayout = null;

		public static WebFragment newInstance(int index, int id, String title, String url) {
			Bundle args = new Bundle();
			args.putInt("index", index); // インデックス(0～)
			args.putInt("id", id);       // id
			args.putString("title", title); // タイトル
			args.putString("url", url);     // URL

			WebFragment fragment = new WebFragment();
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public void onDestroyView() {
			// Stops loading, turns off scripts and storage, detaches both clients and removes
			// child views before dropping the WebView reference.
			if (null != mWebView) {
				mWebView.stopLoading();
				mWebView.getSettings().setJavaScriptEnabled(false);
				mWebView.getSettings().setDomStorageEnabled(false);
				mWebView.setWebChromeClient(null);
				mWebView.setWebViewClient(null);
				if (null != mSwipeRefreshLayout)
					mSwipeRefreshLayout.removeAllViews();
				mWebView.removeAllViews();
				mWebView = null;
			}
			super.onDestroyView();
		}

		// Fragment内のViewを構築する
		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public View onCreateView(LayoutInflater inflater,
								 ViewGroup container, Bundle savedInstanceState) {
			int index = getArguments().getInt("index");
			int id = getArguments().getInt("id");
			String url = getArguments().getString("url");
			View v = inflater.inflate(R.layout.fragment_web,
					container, false);

			WebView wv = v.findViewById(R.id.webView);
			mCustomViewContainer = v.findViewById(R.id.customView_frame);
			wv.setWebViewClient(mWebViewClient);
			wv.setWebChromeClient(new WebChromeClient() {
				// A second fullscreen request while one is shown is refused through the callback.
				// Otherwise the video view fills the container, the WebView, toolbar and
				// navigation bar are hidden, immersive flags are set and the screen is kept on;
				// onHideCustomView undoes each step.
				public void onShowCustomView(View view, CustomViewCallback callback) {
					if (mVideoCustomView != null) {
						callback.onCustomViewHidden();
						return;
					}
					FrameLayout decorView = (FrameLayout) view;
					View javascriptVideo = decorView.getChildAt(0);
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT,
							Gravity.CENTER);
					view.setLayoutParams(lp);

					mVideoCustomView = view;
					mCustomViewContainer.setVisibility(View.VISIBLE);
					mCustomViewContainer.setBackgroundColor(Color.BLACK);
					mCustomViewContainer.bringToFront();
					mWebView.setVisibility(View.GONE);
					if (!NO_TITLE_BAR) {
						getActivity().findViewById(R.id.tool_bar).setVisibility(View.GONE);
					}
					getActivity().findViewById(R.id.bottom_navigation).setVisibility(View.GONE);
					mCustomViewContainer.addView(mVideoCustomView);

					mCustomViewContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
					getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}

				@Override
				public void onHideCustomView() {
					super.onHideCustomView();

					mCustomViewContainer.removeView(mVideoCustomView);
					mVideoCustomView = null;
					mCustomViewContainer.setVisibility(View.INVISIBLE);
					mWebView.setVisibility(View.VISIBLE);
					if (!NO_TITLE_BAR) {
						getActivity().findViewById(R.id.tool_bar).setVisibility(View.VISIBLE);
					}
					getActivity().findViewById(R.id.bottom_navigation).setVisibility(View.VISIBLE);

					getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});

			wv.getSettings().setJavaScriptEnabled(true);
			wv.getSettings().setDomStorageEnabled(true);
			wv.getSettings().setBuiltInZoomControls(true);
			wv.getSettings().setDisplayZoomControls(false);
			mWebView = wv;
			// When restoring state fails, the page is reloaded if the WebView already shows the
			// tab URL, or loaded fresh with the headers otherwise.
			if (null != savedInstanceState) {
				if (null == wv.restoreState(savedInstanceState)) {
					if (url.equals(mWebView.getUrl()))
						mWebView.reload();
					else
						mWebView.loadUrl(url, mExtraHeaders);
				}
			} else
				wv.loadUrl(url, mExtraHeaders);
			mSwipeRefreshLayout = v.findViewById(R.id.swipelayout);
			mSwipeRefreshLayout.setColorSchemeResources(R.color.colorRed, R.color.colorRed, R.color.colorRed, R.color.colorRed);
			mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);
			return v;
		}

		private FrameLayout mCustomViewContainer = null;
		private View mVideoCustomView = null;

		/**
		 * Pull-to-refresh stops any running load and reloads the current URL with the headers.
		 */
		private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (null != mWebView) {
					mWebView.stopLoading();
					String url = mWebView.getUrl();
					mWebView.loadUrl(url, mExtraHeaders);
				}
			}
		};

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
		}
	}

	/**
	 * Shared by the activity and its static fragments; every change here affects the next load in
	 * every tab.
	 */
	private static Map<String, String> mExtraHeaders;
	private static final Boolean NO_TITLE_BAR = true;

	/**
	 * Keeps the AUDIO header in step with the live-audio service and reloads every WebView so
	 * pages see the new state.
	 */
	private class MainReceiver extends BroadcastReceiver {
		private static final String TAG = "MainReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_LIVE_AUDIO_STATUS)) {
				int audioStatus = intent.getExtras().getInt(EXTRA_LIVE_AUDIO_STATUS);
				// PLAYING adds the header; any other status removes it.
				if (audioStatus == LIVE_AUDIO_STATUS_PLAYING) {
					mExtraHeaders.put(HTTP_HEADER_AUDIO, "PLAYING");
				} else {
					mExtraHeaders.remove(HTTP_HEADER_AUDIO);
				}

				// 表示しているWebView全てを通知する
				MyViewPager pager = findViewById(R.id.pager);
				int indexCurrent = pager.getCurrentItem();
				List<Fragment> fragments = getSupportFragmentManager().getFragments();
				for (int i = 0, n = fragments.size(); i < n; i++) {
					Fragment f = fragments.get(i);
					View v = f.getView();
					if (null != v) {
						WebView wv = v.findViewById(R.id.webView);
						if (null != wv)
							wv.loadUrl(wv.getUrl(), mExtraHeaders);
					}
				}
			}
		}
	}

}
