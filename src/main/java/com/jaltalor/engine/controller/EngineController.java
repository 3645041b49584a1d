package com.jaltalor.engine.controller;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltalor.engine.PlatformConfig;
import com.jaltalor.engine.log.LifeCycleItem;
import com.jaltalor.engine.log.LifeCycleLogDB;
import com.jaltalor.engine.manager.EventDispatcher;
import com.jaltalor.engine.manager.impl.EventDispatcherImpl;
import com.jaltalor.engine.manager.impl.FacebookInvitationManagerImpl;
import com.jaltalor.engine.manager.impl.LoginActivityManager;
import com.jaltalor.engine.manager.impl.ShareManagerImpl;
import com.jaltalor.engine.track.TrackManagerImpl;
import com.jaltalor.entity.User;
import com.jaltalor.event.PlatformReleaseEvent;
import com.jaltalor.event.UserLoginEvent;
import com.jaltalor.manager.ExceptionManager;
import com.jaltalor.manager.InvitationManager;
import com.jaltalor.manager.ShareManager;
import com.jaltalor.manager.TrackManager;
import com.jaltalor.network.EventRequest;
import com.jaltalor.network.NetworkClient;
import com.jaltalor.network.NetworkClientFactory;
import com.jaltalor.network.ReportEventRequest;
import com.jaltalor.ui.NotifyActivity;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.OrderStore;
import com.jaltalor.utils.PackageChecker;
import com.jaltalor.utils.ResourcesInitializer;
import com.jaltalor.utils.TR;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The engine: holds the platform config, the managers and the session, and runs the login
 * completions. getInstance() is null before init and after release.
 */
public class EngineController {

	private static final String TAG = "EngineController";
	private static final String PREFS_NAME = "engine_settings";
	private static final String KEY_LOGIN_TYPE = "login_type";

	/**
	 * Selects the dev server in NetworkUtil.
	 */
	public static boolean devEnvironment = false;

	private static EngineController instance;
	private static Application application;

	private final PlatformConfig config;
	private final int screenOrientation;
	private final boolean toolBarEnabled;
	private final SharedPreferences settings;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final LifecycleManager lifecycleManager = new LifecycleManager();
	private final ExceptionManager exceptionManager = new ExceptionManager() {
	};

	private EventDispatcher eventDispatcher;
	private LoginActivityManager loginActivityManager;
	private NetworkClient networkClient;
	private AccountStore accountStore;
	private TrackManager trackManager;
	private PlatformManager platformManager;
	private ShareManager shareManager;
	private InvitationManager invitationManager;
	private PaymentHelper paymentHelper;
	// Null until the first reportActivityState.
	private LifeCycleLogDB lifeCycleLog;
	private SystemInfo deviceInfo;

	private volatile boolean systemInfoReady = false;
	private volatile boolean running = true;
	private boolean extraSdk = false;
	/**
	 * Set by saveAccount, updatePlatformToken and saveRegisteredAccount: the next login completion
	 * is a new user's and also tracks REGISTER. Cleared by that login or when the login screen
	 * closes.
	 */
	private volatile boolean newUserPending = false;

	private Dialog loadingDialog;
	private String loadingMessage;

	public static EngineController getInstance() {
		return instance;
	}

	/**
	 * Runs from Application.onCreate, before any activity: fills TR and TivicloudString from the
	 * resources and checks the package. Does nothing for null.
	 */
	public static void attachApplication(Application app) {
		if (app == null) {
			return;
		}
		application = app;
		ResourcesInitializer.initResources(app);
		PackageChecker.checkPackageName(app);
	}

	/**
	 * Builds the engine for this config, replacing (and releasing) any earlier one. Throws when a
	 * configured tracker or platform cannot be built; getInstance() then stays null.
	 */
	public static void init(PlatformConfig config) {
		if (instance != null) {
			release();
		}
		instance = new EngineController(config);
		try {
			instance.createParts();
		} catch (RuntimeException e) {
			instance = null;
			throw e;
		}
	}

	/**
	 * Tells every handler the platform is going away (PlatformReleaseEvent), then releases the
	 * managers. Safe to call when the engine does not exist.
	 */
	public static void release() {
		EngineController engine = instance;
		if (engine == null) {
			return;
		}
		engine.eventDispatcher.dispatchEvent(new PlatformReleaseEvent());
		engine.trackManager.release();
		engine.platformManager.release();
		engine.accountStore.release();
		engine.loginActivityManager.release();
		engine.mainHandler.removeCallbacksAndMessages(null);
		if (engine.loadingDialog != null && engine.loadingDialog.isShowing()) {
			try {
				engine.loadingDialog.dismiss();
			} catch (Exception e) {
				Debug.w(e);
			}
		}
		if (engine.lifeCycleLog != null) {
			engine.lifeCycleLog.close();
		}
		engine.eventDispatcher.release();
		instance = null;
		Debug.i(TAG, "release");
	}

	private EngineController(PlatformConfig config) {
		this.config = config;
		this.screenOrientation = Integer.parseInt(config.getValue("screenOrientation"));
		this.toolBarEnabled = Boolean.parseBoolean(config.getValue("toolbar"));
		this.settings = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The order matters: later parts use the earlier ones through getInstance(), and SystemInfo
	 * calls back onSystemInfoReady.
	 */
	private void createParts() {
		eventDispatcher = new EventDispatcherImpl();
		eventDispatcher.init(config);

		loginActivityManager = new LoginActivityManager();
		loginActivityManager.init(config);

		networkClient = NetworkClientFactory.create();

		accountStore = new AccountStore();
		accountStore.init(config);

		trackManager = new TrackManagerImpl();
		trackManager.init(config);

		platformManager = new PlatformManager();
		platformManager.init(config);

		shareManager = new ShareManagerImpl();
		invitationManager = new FacebookInvitationManagerImpl();

		OrderStore.initPreferences();

		paymentHelper = new PaymentHelper(eventDispatcher);

		deviceInfo = new SystemInfo(getContext());
	}

	/* ************************ config ************************ */

	public String getAppId() {
		return config.getValue("appId");
	}

	public String getChannelId() {
		return config.getValue("channelId");
	}

	public String getPackageId() {
		return config.getValue("packageId");
	}

	public String getPlatformId() {
		return config.getValue("platformId");
	}

	public String getSignKey() {
		return config.getValue("signKey");
	}

	public String getLanguage() {
		return config.getValue("language");
	}

	/**
	 * ActivityInfo terms: 0 landscape, 1 portrait.
	 */
	public int getScreenOrientation() {
		return screenOrientation;
	}

	public boolean isToolBarEnabled() {
		return toolBarEnabled;
	}

	/* ************************ parts ************************ */

	public EventDispatcher getEventDispatcher() {
		return eventDispatcher;
	}

	public LoginActivityManager getLoginActivityManager() {
		return loginActivityManager;
	}

	public NetworkClient getNetworkClient() {
		return networkClient;
	}

	public AccountStore getUserManager() {
		return accountStore;
	}

	public LoginHistory getLoginHistory() {
		return accountStore.getLoginHistory();
	}

	public TrackManager getTrackManager() {
		return trackManager;
	}

	public PlatformManager getPlatformManager() {
		return platformManager;
	}

	public ShareManager getShareManager() {
		return shareManager;
	}

	public InvitationManager getInvitationManager() {
		return invitationManager;
	}

	public ExceptionManager getExceptionManager() {
		return exceptionManager;
	}

	public PaymentHelper getPaymentHelper() {
		return paymentHelper;
	}

	public LifecycleManager getLifecycleManager() {
		return lifecycleManager;
	}

	public SystemInfo getDeviceInfo() {
		return deviceInfo;
	}

	/* ************************ contexts and state ************************ */

	/**
	 * The current Activity (set through getLifecycleManager().setCurrentActivity); the Application
	 * until one is set.
	 */
	public Context getContext() {
		Activity activity = lifecycleManager.getCurrentActivity();
		return activity != null ? activity : application;
	}

	public Context getApplicationContext() {
		return application;
	}

	/**
	 * The kind of the last login ("email", "guest", "google", "facebook", ...); "" before any.
	 * Kept across restarts.
	 */
	public String getLoginType() {
		return settings.getString(KEY_LOGIN_TYPE, "");
	}

	public void setLoginType(String loginType) {
		settings.edit().putString(KEY_LOGIN_TYPE, loginType == null ? "" : loginType).apply();
	}

	public void setExtraSdk(boolean extraSdk) {
		this.extraSdk = extraSdk;
	}

	/**
	 * Set to false when the player confirms the exit.
	 */
	public void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * A successful init is held back while the device info (advertising id) is still being read.
	 */
	public boolean isInitCallbackDeferred() {
		return !systemInfoReady;
	}

	public void onSystemInfoReady() {
		Debug.i(TAG, "onSystemInfoReady");
		systemInfoReady = true;
	}

	/* ************************ main thread and UI ************************ */

	/**
	 * Always posts to the main looper, also when called on the main thread.
	 */
	public void runOnMainThread(Runnable runnable) {
		mainHandler.post(runnable);
	}

	public void runOnMainThreadDelayed(Runnable runnable, long delayMillis) {
		mainHandler.postDelayed(runnable, delayMillis);
	}

	public void showToast(final String message) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Shows the loading dialog with this message over the login screen when one is open, else over
	 * the current activity. One dialog at a time: a new message replaces the shown one.
	 */
	public void showLoading(final String message) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = loginActivityManager.getLoginActivity();
				if (activity == null || activity.isFinishing()) {
					activity = lifecycleManager.getCurrentActivity();
				}
				if (activity == null || activity.isFinishing()) {
					return;
				}
				try {
					if (loadingDialog == null || loadingDialog.getOwnerActivity() != activity) {
						if (loadingDialog != null && loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
						loadingDialog = new Dialog(activity, TR.style.tivic_transparent_dialog);
						loadingDialog.setOwnerActivity(activity);
						loadingDialog.setContentView(TR.layout.gg_dialog);
						loadingDialog.setCancelable(false);
					}
					TextView msg = loadingDialog.findViewById(TR.id.gg_tv_loadingmsg);
					msg.setText(message);
					loadingMessage = message;
					loadingDialog.show();
				} catch (Exception e) {
					Debug.w(TAG, "showLoading");
					Debug.w(e);
				}
			}
		});
	}

	/**
	 * Dismisses the loading dialog if it still shows this message; a request whose message was
	 * replaced by a later request's leaves the dialog to that request.
	 */
	public void dismissLoading(final String message) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (loadingDialog != null && loadingDialog.isShowing() && TextUtils.equals(message, loadingMessage)) {
					try {
						loadingDialog.dismiss();
					} catch (Exception e) {
						Debug.w(TAG, "dismissLoading");
						Debug.w(e);
					}
				}
			}
		});
	}

	/**
	 * Finishes the game's activity; MainActivity then releases the platform and ends the process.
	 */
	public void exitApp() {
		Debug.i(TAG, "exitApp");
		Activity activity = lifecycleManager.getCurrentActivity();
		if (activity != null) {
			activity.finish();
		}
	}

	/* ************************ reports ************************ */

	public void reportEvent(int eventId) {
		new ReportEventRequest(eventId) {
			@Override
			protected void onReportSuccess(JSONObject msg) {
				Debug.i(TAG, "reportEvent success");
			}

			@Override
			protected void onReportFailure(int ret, String msg) {
				Debug.w(TAG, "reportEvent failed " + ret + " , " + msg);
			}
		}.execute();
	}

	/**
	 * Writes the state (2 resume, 3 pause) with the current time to the lifecycle log.
	 */
	public void reportActivityState(int state) {
		if (lifeCycleLog == null) {
			lifeCycleLog = new LifeCycleLogDB(application);
		}
		lifeCycleLog.insert(new LifeCycleItem(String.valueOf(state)));
	}

	/* ************************ login ************************ */

	/**
	 * E-mail or phone login (LoginRequest order): email or phone is the name the player typed.
	 */
	public void onUserLogin(String email, String phone, String password, String userId, String displayName,
			String token, Map<String, String> times) {
		User user = new User(userId, displayName, token, null);
		boolean hasEmail = email != null && !email.isEmpty();
		if (hasEmail) {
			user.setEmail(email);
		}
		completeLogin(user, hasEmail ? email : phone, times, "LOGIN");
	}

	/**
	 * Guest login (GuestLoginRequest order). A guest's name is not added to the login history.
	 */
	public void onGuestLogin(String userId, String token, String displayName, Map<String, String> times) {
		completeLogin(new User(userId, displayName, token, null), null, times, "LOGIN");
	}

	/**
	 * Third-party login (FacebookLoginRequest / GoogleLoginRequest order).
	 */
	public void handleLoginSuccess(String userId, String displayName, String token, String tpName, String tpUid,
			Map<String, String> times) {
		completeLogin(new User(userId, displayName, token, tpName), null, times, "LOGIN_TP");
	}

	/**
	 * A new third-party user; its login follows at once through handleLoginSuccess.
	 */
	public void updatePlatformToken(String userId, String displayName, String tpName, String tpUid) {
		Debug.i(TAG, "new third platform user " + userId + " , " + tpName);
		newUserPending = true;
	}

	/**
	 * A new guest account; its login follows at once through onGuestLogin.
	 */
	public void saveAccount(String userId, String displayName, String password, String email) {
		Debug.i(TAG, "new guest account " + userId);
		newUserPending = true;
	}

	/**
	 * A newly registered e-mail account: the e-mail goes into the login history at once, so it is
	 * kept even if the login that follows fails.
	 */
	public void saveRegisteredAccount(String email, String password, String loginEmail) {
		Debug.i(TAG, "new registered account " + email);
		accountStore.getLoginHistory().addUsername(email);
		newUserPending = true;
	}

	/**
	 * The account got bound to another login kind (e.g. a guest bound an e-mail), which becomes the
	 * login type.
	 */
	public void onAccountBound(String loginType) {
		Debug.i(TAG, "onAccountBound " + loginType);
		setLoginType(loginType);
	}

	/**
	 * The login screen closed, after a login or without one.
	 */
	public void onLoginClosed() {
		loginActivityManager.resetLogin();
		newUserPending = false;
	}

	private void completeLogin(final User user, String loginName, Map<String, String> times, String trackName) {
		accountStore.setActiveUser(user);
		accountStore.saveLoginInfo(user.getUserId(), loginName, user.getToken());

		boolean newUser = newUserPending;
		newUserPending = false;
		if (newUser) {
			trackManager.trackEvent(buildLoginEvent("REGISTER", user, times));
		}
		trackManager.trackEvent(buildLoginEvent(trackName, user, times));

		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				eventDispatcher.dispatchEvent(new UserLoginEvent(0, user));
				requestNotices();
			}
		});
	}

	private TrackManager.TrackEvent buildLoginEvent(String name, User user, Map<String, String> times) {
		return new TrackManager.TrackEvent(name)
				.addParam("userId", user.getUserId())
				.addParam("tpName", user.getThirdPlatformName())
				.addParam("createAt", times.get("create_at"))
				.addParam("lastLoginAt", times.get("last_login_at"))
				.addParam("loginAt", times.get("login_at"));
	}

	/* ************************ notices ************************ */

	/**
	 * Asks the message server for the notices of the logged-in user; a non-empty list (the inner
	 * answer's "data" array) opens NotifyActivity with it as extra "data".
	 */
	private void requestNotices() {
		new EventRequest(10) {
			@Override
			protected void onSuccess(JSONObject jsonObject) {
				final JSONArray notices = jsonObject.optJSONArray("data");
				if (notices == null || notices.length() == 0) {
					Debug.i(TAG, "no notices");
					return;
				}
				runOnMainThread(new Runnable() {
					@Override
					public void run() {
						Context context = getContext();
						Intent intent = new Intent(context, NotifyActivity.class);
						if (!(context instanceof Activity)) {
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}
						intent.putExtra("data", notices.toString());
						context.startActivity(intent);
					}
				});
			}

			@Override
			protected void onError(int code, String errorMessage) {
				Debug.w(TAG, "notices : " + code + " , " + errorMessage);
			}
		}.execute();
	}

	/**
	 * A notice that may not be skipped was closed: the game exits.
	 */
	public void onNoticeClosed() {
		exitApp();
	}
}
