/*
 * Acts as the static facade a game calls into. init loads the configuration, starts the engine
 * controller, and builds the shared instance. That instance is either this class or a
 * PlatformProxy subclass loaded by reflection, and its check() runs a version check on a
 * background thread that ends in the init callback. After that, login, payment, share, invitation
 * and toolbar calls are forwarded to the instance's managers. Activity and application lifecycle
 * calls become events on the controller's dispatcher. Most entry points catch and log exceptions
 * instead of throwing them, so most calls made before init or after release only log.
 */
package com.jaltalor.engine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.engine.manager.impl.FacebookInvitationManagerImpl;
import com.jaltalor.engine.manager.impl.ShareManagerImpl;
import com.jaltalor.engine.manager.impl.ToolBarManagerImpl;
import com.jaltalor.engine.manager.impl.UniformPaymentManagerImpl;
import com.jaltalor.engine.manager.impl.UserManagerImpl;
import com.jaltalor.entity.ShareInfo;
import com.jaltalor.event.ExitEvent;
import com.jaltalor.event.exevent.ActivityBackPressedEvent;
import com.jaltalor.event.exevent.ActivityConfigurationChangedEvent;
import com.jaltalor.event.exevent.ActivityNewIntentEvent;
import com.jaltalor.event.exevent.ActivityPauseEvent;
import com.jaltalor.event.exevent.ActivityRequestPermissionsResultEvent;
import com.jaltalor.event.exevent.ActivityRestartEvent;
import com.jaltalor.event.exevent.ActivityResultEvent;
import com.jaltalor.event.exevent.ActivityResumeEvent;
import com.jaltalor.event.exevent.ActivityStartEvent;
import com.jaltalor.event.exevent.ActivityStopEvent;
import com.jaltalor.event.handler.AccountEventHandler;
import com.jaltalor.event.handler.EventHandler;
import com.jaltalor.event.handler.ExitHandler;
import com.jaltalor.event.handler.IdentityHandler;
import com.jaltalor.event.handler.InvitationHandler;
import com.jaltalor.event.handler.PaymentHandler;
import com.jaltalor.event.handler.ShareHandler;
import com.jaltalor.event.handler.UserLoginHandler;
import com.jaltalor.event.handler.UserLogoutHandler;
import com.jaltalor.manager.ExceptionManager;
import com.jaltalor.manager.InvitationManager;
import com.jaltalor.manager.PaymentManager;
import com.jaltalor.manager.ShareManager;
import com.jaltalor.manager.ToolBarManager;
import com.jaltalor.manager.TrackManager;
import com.jaltalor.manager.UserManager;
import com.jaltalor.network.CheckVersionRequest;
import com.jaltalor.service.FloatButtonPopup;
import com.jaltalor.ui.CheckVersionActivity;
import com.jaltalor.ui.ExitDialog;
import com.jaltalor.ui.pay.WebPaymentActivity;
import com.jaltalor.ui.share.ShareWebActivity;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.InputValidator;
import com.jaltalor.utils.NotProguard;
import com.jaltalor.utils.TR;
import com.jaltalor.utils.TivicloudString;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Tivicloud SDK 的平台入口类
 * 
 * 主要负责 sdk 整体管控，根据配置加载第三方渠道 sdk 的 PlatformProxy 实现。
 * 
 * 原则上，Tivicloud类对外暴露的接口，在系统发生异常时不要将异常抛出，以免影响游戏正常的生命周期。
 * 
 */
public class TivicloudPlatform implements NotProguard {
	public static boolean isLoginSuccess = false;
	/**
	 * When true, check() never reports SUCCESS to the init callback: each successful path returns
	 * early, and the only report left is INIT_FAILED after a parse exception.
	 */
	public static boolean isThirdPlatform = false;
	// ToolBar Manager
	protected ToolBarManager toolbarManager;
	// 支付Manager
	protected PaymentManager paymentManager;
	/**
	 * These fields are built by createManager, and the static request methods reach them through
	 * instance, so those methods only work while instance is set.
	 */
	protected UserManager userManager;
	protected ShareManager shareManager;

	protected InvitationManager invitationManager;
	/************************ 回调接口定义 ***********************/
	public interface PlatformInitCompleteCallback extends NotProguard {

		/**
		 * These are the result codes passed to onPlatformInitComplete: SUCCESS is 0 and the
		 * failures are negative. This class itself only ever sends SUCCESS and INIT_FAILED.
		 */
		int WRONG_CONFIG = -3;

		int NETWORK_FAILED = -1;

		int INIT_FAILED = -2;

		int SUCCESS = 0;

		void onPlatformInitComplete(int result);

	}

	/**
	 * The init callback is kept on the instance so that check() can report when the version
	 * request finishes; a null value means no report is made.
	 */
	protected PlatformInitCompleteCallback callback;

	/****************** singleton *******************/

	protected static TivicloudPlatform instance = null;

	/**
	 * After logging an error, this returns null until init has built an instance, and returns null
	 * again after release().
	 */
	public static TivicloudPlatform getInstance() {
		if (null == instance) {
			Debug.e("TivicloudPlatform", "TivicloudPlatform has not init");
		}

		return instance;
	}

	/**
	 * Reflection in init needs each proxy subclass to have a public constructor with exactly this
	 * (PlatformConfig, PlatformInitCompleteCallback) signature, because getConstructor only finds
	 * public constructors. createManager runs here, so a subclass override runs before that
	 * subclass's own field initializers. EngineController must already be initialized, because the
	 * managers take its context.
	 */
	protected TivicloudPlatform(PlatformConfig config, PlatformInitCompleteCallback callback) {
		this.callback = callback;
		createManager();
	}

	/**
	 * 用户身份获取回调事件
	 * 
	 * @param activity
	 */
	public static void Identity(Activity activity, IdentityHandler identityHandler) {

		// This only registers the handler on the dispatcher; nothing here starts an identity
		// request, so its events arrive only when other code dispatches them.
		if (null != identityHandler) {
			try {
				EngineController.getInstance().getEventDispatcher().registerEventHandler(identityHandler);
			} catch (Exception e) {
				Debug.e("exit");
				Debug.e(e);
			}

		}
	}

	/**
	 * 退出回调事件
	 * 
	 * @param activity
	 */
	public static void exit(Activity activity, ExitHandler exitHandler) {
		try {
			// The handler is registered before doExit, so it is already listening when the
			// dialog's confirm or cancel dispatches the ExitEvent. If init has not run, instance
			// is null and the resulting exception is logged, not thrown.
			if (null != exitHandler) {
				EngineController.getInstance().getEventDispatcher().registerEventHandler(exitHandler);
			}
			instance.doExit(activity);
		} catch (Exception e) {
			Debug.e("exit");
			Debug.e(e);

		}

	}

	/**
	 * 获取接入平台的AppID
	 * 
	 * @return
	 */
	public static String getAppID() {
		String appID = null;
		try {
			appID = EngineController.getInstance().getAppId();
			Debug.i("TivicloudPlatform", "getAppID = " + appID);
		} catch (Exception e) {
			Debug.e("getAppID");
			Debug.e(e);

		}
		return appID;
	}

	/**
	 * 获取接入平台的渠道ID
	 * 
	 * @return
	 */

	public static String getChannel() {
		String channelID = null;
		try {
			channelID = EngineController.getInstance().getChannelId();
		} catch (Exception e) {
			Debug.e("getChannelID");
			Debug.e(e);
		}
		// The log call sits after the try, so a failed lookup still logs, reports null, and
		// returns null.
		Debug.i("TivicloudPlatform", "getChannelID = " + channelID);
		return channelID;
	}

	/**
	 * 同 getChannel
	 * 
	 * @return
	 */
	public static String getChannelID() {
		return getChannel();
	}

	/**
	 * 获取手机设备ID
	 * 
	 * @return
	 */
	public static String getDeviceID() {
		return EngineController.getInstance().getDeviceInfo().udid;
	}

	/**
	 * 获取游戏的PackageID
	 * 
	 * @return
	 */
	public static String getPackageID() {
		String packageID = null;
		try {
			packageID = EngineController.getInstance().getPackageId();
			Debug.i("TivicloudPlatform", "packageID = " + packageID);
		} catch (Exception e) {
			Debug.e("packageID");
			Debug.e(e);

		}
		return packageID;
	}

	/**
	 * 初始化 SDK，callback:初始化完成回调接口
	 */
	public static void init(Context context, PlatformInitCompleteCallback callback) {
		try {
			// Order matters here. The controller must be initialized from the loaded config before
			// the second init builds the instance, because createManager takes the controller's
			// context. The context is cast to Activity, so an Application context throws
			// ClassCastException, which the catch turns into INIT_FAILED.
			PlatformConfig config = PlatformConfig.load(context);
			EngineController.init(config);
			EngineController.getInstance().getLifecycleManager().setCurrentActivity((Activity) context);
			init(config, callback);
			// This runs after init(config, callback) returns, when check() has only started its
			// background thread, so the event is reported before the version result arrives.
			EngineController.getInstance().reportEvent(15);

		} catch (Exception e) {
			Debug.e(e);
			Debug.e("TivicloudPlatform", "init failed ");
			// This goes through notifyPlatformInitComplete, so a null callback is skipped instead
			// of throwing inside the catch.
			notifyPlatformInitComplete(callback, PlatformInitCompleteCallback.INIT_FAILED);
		}
	}

	public static void init(PlatformConfig config, PlatformInitCompleteCallback callback) {
		String extraSDK = config.getValue("extraSDK");
		// A blank value or "Tivicloud" in any letter case selects the built-in platform. Any other
		// value names a proxy class: "Foo" loads
		// com.jaltalor.engine.sdkproxy.FooPlatformProxy.
		if (null != extraSDK && !extraSDK.trim().equals("") && !extraSDK.equalsIgnoreCase("Tivicloud")) {
			// 按配置的渠道名加载对应的第三方 PlatformProxy
			String className = "com.jaltalor.engine.sdkproxy." + extraSDK + "PlatformProxy";

			try {
				// The extra-SDK flag is set before the class lookup, so it stays true even when
				// loading the proxy fails.
				EngineController.getInstance().setExtraSdk(true);

				// A class that does not extend TivicloudPlatform fails with a ClassCastException
				// when assigned to instance, and the catch handles that the same way as a missing
				// class or constructor.
				Class<TivicloudPlatform> clazz = (Class<TivicloudPlatform>) Class.forName(className);

				Constructor<TivicloudPlatform> constructor = clazz.getConstructor(PlatformConfig.class,
						PlatformInitCompleteCallback.class);

				instance = constructor.newInstance(config, callback);
			} catch (Exception e) {
				Debug.w("TivicloudPlatform", "Init SDK Failed : " + extraSDK);
				Debug.w(e);
				// On failure, instance keeps its previous value, and the callback is called
				// directly, not through notifyPlatformInitComplete; no version check follows.
				callback.onPlatformInitComplete(PlatformInitCompleteCallback.INIT_FAILED);
				return;
			}
		} else {
			instance = new TivicloudPlatform(config, callback);
		}

		// The version check runs for the built-in platform and for a proxy that loaded; it is what
		// finally reports init success or failure.
		instance.check();
	}

	/**
	 * Example: SUCCESS with a non-null callback sets initSuccess, then calls the callback unless
	 * the controller defers it. A failure code passes straight through to the callback. A null
	 * callback skips everything, including setting initSuccess.
	 */
	protected static void notifyPlatformInitComplete(PlatformInitCompleteCallback callback, int result) {
		if (null != callback) {
			if (result == PlatformInitCompleteCallback.SUCCESS) {
				initSuccess = true;

				if (EngineController.getInstance().isInitCallbackDeferred())
					return;
			}
			callback.onPlatformInitComplete(result);
		}
	}

	/**
	 * This is set to true on SUCCESS by notifyPlatformInitComplete and by check(). Nothing in this
	 * class sets it back to false, not even release().
	 */
	protected static boolean initSuccess = false;

	/** ************************事件分发******************************** */
	/**
	 * activity back pressed事件透传
	 */
	public static void onActivityBackPressed() {
		Debug.i("onActivityBackPressed");
		try {
			// Like the other lifecycle forwarders, this only wraps the call in an event for the
			// dispatcher; what reacts depends on the handlers registered there.
			EngineController.getInstance().getEventDispatcher().dispatchEvent(new ActivityBackPressedEvent());
		} catch (Exception e) {
			Debug.e("onActivityBackPressed throw exception");
			Debug.e(e);
		}

	}

	/**
	 * activity configuration changed事件透传
	 * 
	 * @param newConfig
	 */
	public static void onActivityConfigurationChanged(Configuration newConfig) {
		Debug.i("onActivityConfigurationChanged");
		try {
			EngineController.getInstance().getEventDispatcher()
					.dispatchEvent(new ActivityConfigurationChangedEvent(newConfig));
		} catch (Exception e) {
			Debug.e("onActivityConfigurationChanged throw exception");
			Debug.e(e);
		}

	}

	/**
	 * activity new intent事件透传
	 * 
	 * @param intent
	 */
	public static void onActivityNewIntent(Intent intent) {
		Debug.i("onActivityNewIntent");
		try {
			EngineController.getInstance().getEventDispatcher().dispatchEvent(new ActivityNewIntentEvent(intent));
		} catch (Exception e) {
			Debug.e("onActivityNewIntent throw exception");
			Debug.e(e);
		}
	}

	/**
	 * activity pause事件透传
	 */
	public static void onActivityPause() {
		Debug.i("onActivityPause");
		try {
			// The float button is hidden through runOnMainThread, so the popup is only touched on
			// the main thread, and only when the toolbar is enabled; the pause event and state 3
			// follow.
			if (EngineController.getInstance().isToolBarEnabled()) {
				EngineController.getInstance().runOnMainThread(new Runnable() {

					@Override
					public void run() {
						FloatButtonPopup.getInstance().hide();
					}
				});
			}
			EngineController.getInstance().getEventDispatcher().dispatchEvent(new ActivityPauseEvent());
			EngineController.getInstance().reportActivityState(3);
		} catch (Exception e) {
			Debug.e("onActivityPause throw exception");
			Debug.e(e);
		}

	}

	/**
	 * activity restart事件透传
	 */
	public static void onActivityRestart() {
		Debug.i("onActivityRestart");
		try {
			EngineController.getInstance().getEventDispatcher().dispatchEvent(new ActivityRestartEvent());
		} catch (Exception e) {
			Debug.e("onActivityRestart throw exception");
			Debug.e(e);
		}

	}

	/**
	 * activity result事件透传
	 * 
	 * @param requestCode
	 *            请求码
	 * @param resultCode
	 *            结果码
	 * @param data
	 *            intent数据
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		Debug.i("onActivityResult");
		try {
			EngineController.getInstance().getEventDispatcher()
					.dispatchEvent(new ActivityResultEvent(requestCode, resultCode, data));
		} catch (Exception e) {
			Debug.e("onActivityResult throw exception");
			Debug.e(e);
		}
	}

	/**
	 * activity resume事件透传
	 */
	@SuppressLint("NewApi")
	public static void onActivityResume() {
		Debug.i("onActivityResume");

		try {
			// This mirrors onActivityPause: the float button is shown on the main thread, then the
			// resume event is dispatched and state 2 is reported.
			if (EngineController.getInstance().isToolBarEnabled()) {
				EngineController.getInstance().runOnMainThread(new Runnable() {

					@Override
					public void run() {
						FloatButtonPopup.getInstance().show();
					}
				});
			}
			EngineController.getInstance().getEventDispatcher().dispatchEvent(new ActivityResumeEvent());
			EngineController.getInstance().reportActivityState(2);
		} catch (Exception e) {
			Debug.e("onActivityResume throw exception");
			Debug.e(e);
		}
	}

	/**
	 * activity start事件透传
	 */
	public static void onActivityStart() {
		Debug.i("onActivityStart");
		try {
			EngineController.getInstance().getEventDispatcher().dispatchEvent(new ActivityStartEvent());
		} catch (Exception e) {
			Debug.e("onActivityStart throw exception");
			Debug.e(e);
		}
	}

	/**
	 * activity stop事件透传
	 */
	public static void onActivityStop() {
		Debug.i("onActivityStop");
		try {
			EngineController.getInstance().getEventDispatcher().dispatchEvent(new ActivityStopEvent());
		} catch (Exception e) {
			Debug.e("onActivityStop throw exception");
			Debug.e(e);
		}

	}

	/**
	 * application attach base context事件透传
	 * 
	 * @param base
	 */
	public static void onApplicationAttachBaseContext(Context base) {
		// This only logs; engine setup waits for onApplicationCreate.
		Debug.i("onApplicationAttachBaseContext");
	}

	/**
	 * application create事件透传
	 */
	public static void onApplicationCreate(Context context) {
		Debug.i("onApplicationCreate");
		// There is no try here, and the context is cast to Application, so it must be the
		// application object; any exception reaches the caller.
		EngineController.attachApplication((Application) context);
	}

	/**
	 * application terminate事件透传
	 */
	public static void onApplicationTerminate(Context context) {
		Debug.i("onApplicationTerminate");
		// This releases only the controller; unlike release(), it leaves the float button and the
		// static instance as they are.
		EngineController.release();
	}

	/**
	 * request permissions事件透传
	 * 
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		Debug.i("onRequestPermissionsResult");
		try {
			EngineController.getInstance().getEventDispatcher()
					.dispatchEvent(
							new ActivityRequestPermissionsResultEvent(requestCode, permissions, grantResults));
		} catch (Exception e) {
			Debug.e("onRequestPermissionsResult throw exception");
			Debug.e(e);
		}

	}

	/**
	 * 打开分享WebView
	 * 
	 * @param activity
	 * @param shareInfo
	 */
	public static void openShareWebView(Activity activity, ShareInfo shareInfo) {
		try {
			// The share data goes to ShareWebActivity under the "shareInfo" extra key.
			Intent t = new Intent(activity, ShareWebActivity.class);
			t.putExtra("shareInfo", shareInfo);
			activity.startActivity(t);
		} catch (Exception e) {
			Debug.w("TivicloudPlatform", "openWebViewWithUrl throws Exception : ");
			Debug.w(e);
		}
	}

	/**
	 * 打开充值WebView,用于支付异步的场景
	 * 
	 * @param activity
	 * @param url
	 * @param request
	 */
	public static void openWebViewWithUrl(Activity activity, String url, PaymentManager.PaymentRequest request) {
		try {
			// The page opens when either an active user exists or the cached token passes
			// isNotBlank. With neither, the method returns without opening anything and without
			// telling the caller.
			if (null == EngineController.getInstance().getUserManager().getActiveUser()
					&& !InputValidator.isNotBlank(EngineController.getInstance().getUserManager().getCachedToken()))
				return;
			Intent t = new Intent(activity, WebPaymentActivity.class);
			t.putExtra("request", request);
			t.putExtra("url", url);

			activity.startActivity(t);
		} catch (Exception e) {
			Debug.w("TivicloudPlatform", "openWebViewWithUrl throws Exception : ");
			Debug.w(e);
		}
	}

	/**
	 * 将任务提交到主线程中执行
	 * 
	 * @param runnable
	 */
	public static void post2MainThread(final Runnable runnable) {

		// This needs an initialized controller; there is no catch here, so a failure reaches the
		// caller.
		EngineController.getInstance().runOnMainThread(runnable);

	}

	/**
	 * 将任务提交到主线程中延后执行
	 * 
	 * @param runnable
	 * @param delay
	 */
	public static void post2MainThreadDelayed(Runnable runnable, long delay) {
		EngineController.getInstance().runOnMainThreadDelayed(runnable, delay);
	}

	/**
	 * 打开体验台用户账户事件，若包含体验台ToolBar时，本方法为对ToolBar事件的透传
	 * 
	 * @param activity
	 * @param accountEventHandler
	 */
	public static void registerAccountEvent(Activity activity, AccountEventHandler accountEventHandler) {
		try {
			// The call goes to this instance's toolbar manager; before init, the null instance
			// makes it log and return.
			instance.toolbarManager.registerAccountEvent(activity, accountEventHandler);
		} catch (Exception e) {
			Debug.e("registerAccountEvent");
			Debug.e(e);
		}
	}

	/**
	 * 释放资源，游戏停止时调用
	 */
	public static void release() {
		// The controller is released first. The float button popup is released only when a toolbar
		// manager was built. Clearing instance makes getInstance return null until init runs
		// again.
		EngineController.release();
		if (null != instance) {
			if (null != instance.toolbarManager) {
				try {
					FloatButtonPopup.getInstance().release();
				} catch (Exception e) {
					Debug.e(e);
				}
			}

			instance = null;
		}

		Debug.i("TivicloudPlatform", "release");
	}

	/**
	 * 显示游戏邀请
	 * 
	 * @param title
	 * @param msg
	 * @param invitationHandler
	 */
	public static void requestInvitation(Activity activity, String title, String msg, InvitationHandler invitationHandler) {
		try {
			// This uses the invitationManager field built in createManager, which is not what
			// getInvitationManager returns, since that getter asks the controller.
			instance.invitationManager.requestInvitation(activity, title, msg, invitationHandler);
		} catch (Exception e) {
			Debug.e("requestPay");
			Debug.e(e);
		}
	}

	/**
	 * 登录体验台平台
	 * 
	 * @param activity
	 * @param userLoginHandler
	 */
	public static void requestLogin(Activity activity, final UserLoginHandler userLoginHandler) {
		try {
			// Login and logout both go through this instance's userManager; the handlers are
			// passed on, not registered on the dispatcher.
			instance.userManager.requestLogin(activity, userLoginHandler);
		} catch (Exception e) {
			Debug.e("requestLogin");
			Debug.e(e);
		}
	}

	/**
	 * 登出体验台平台，若包含体验台tool bar时，本方法时对tool bar事件的透传
	 * 
	 * @param userLogoutHandler
	 */
	public static void requestLogout(UserLogoutHandler userLogoutHandler) {
		try {
			instance.userManager.requestLogout(userLogoutHandler);
		} catch (Exception e) {
			Debug.e("requestLogout");
			Debug.e(e);
		}

	}

	/**
	 * 通过支付接口进行支付请求
	 * 
	 * @param activity
	 * @param paymentRequest
	 * @param paymentHandler
	 */
	public static void requestPay(Activity activity, PaymentManager.PaymentRequest paymentRequest,
			PaymentHandler paymentHandler) {
		try {
			// Payment goes through the instance's paymentManager, so a subclass that overrides
			// createManager decides which implementation handles it.
			instance.paymentManager.requestPay(activity, paymentRequest, paymentHandler);
		} catch (Exception e) {
			Debug.e("requestPay");
			Debug.e(e);
		}

	}

	/**
	 * 发起分享请求
	 * 
	 * @param activity
	 * @param title
	 * @param info
	 * @param shareHandler
	 */
	public static void requestShare(Activity activity, String title, ShareManager.ShareRequest info,
			ShareHandler shareHandler) {
		try {
			instance.shareManager.requestShare(activity, title, info, shareHandler);
		} catch (Exception e) {
			Debug.e("requestPay");
			Debug.e(e);
		}
	}

	/**
	 * 设置游戏中的用户信息
	 * 
	 * @param gameUserInfo
	 */
	public static void updateGameUserInfo(UserManager.GameUserInfo gameUserInfo) {
		try {
			instance.userManager.updateGameUserInfo(gameUserInfo);
		} catch (Exception e) {
			Debug.e("updateGameUserInfo");
			Debug.e(e);
		}
	}

	/**
	 * This starts a plain thread whose only job is to execute the version request, whose result
	 * arrives in onError or onVersionInfo. The retry button in showCheckFailedDialog calls this
	 * again, so each retry starts a fresh thread and a fresh request.
	 */
	protected void check() {
		new Thread() {
			@Override
			public void run() {
				Debug.d("TivicloudPlatform", "check");
				new CheckVersionRequest() {

					@Override
					protected void onError(int errorCode, String errorMsg) {

						Debug.d("onCheckFailed : " + errorCode);

						// A request error never reaches the init callback; the dialog's retry or
						// exit is the only way forward.
						showCheckFailedDialog(errorCode, errorMsg);

					}

					@Override
					protected void onVersionInfo(int upgradeStatus, JSONObject upgradeInfo) {

						try {
							Debug.d("onCheckSuccess : " + upgradeStatus);

							// Example:
							// {"update_version":{"update_type":2,"force_update":"0","description_url":"d","url":"u","description":"x"}}
							// takes the else branch and shows a non-forced dialog; unless
							// isThirdPlatform is set, it then reports SUCCESS. When the
							// update_version key is missing, the code skips straight to the
							// SUCCESS report.
							if (null != upgradeInfo && upgradeInfo.has("update_version")) {
								JSONObject jsonObj = upgradeInfo.getJSONObject("update_version");

								// update_type, force_update and description_url are read before
								// the branch, so a missing key in either kind of update throws and
								// ends as INIT_FAILED.
								int update_type = jsonObj.getInt("update_type");

								// force_update is read here as a string for the activity extra,
								// and later again as an int, where only 1 counts as forced.
								String force_update = jsonObj.getString("force_update");

								String description_url = jsonObj.getString("description_url");

								boolean forceUpdate = false;

								// An update_type of 1 hands the update UI to CheckVersionActivity,
								// started from the controller's context; any other value uses the
								// dialog built by showUpdateDialog.
								if (update_type == 1) {

									Intent t = new Intent(EngineController.getInstance().getContext(),
											CheckVersionActivity.class);
									t.putExtra("force_update", force_update);
									t.putExtra("description_url", description_url);
									EngineController.getInstance().getContext().startActivity(t);

									forceUpdate = jsonObj.getInt("force_update") == 1;
									// A forced update, or a third-party platform, leaves the init
									// callback uncalled.
									if (forceUpdate || isThirdPlatform)
										return;
								} else {
									forceUpdate = jsonObj.getInt("force_update") == 1;
									// showUpdateDialog only posts the dialog, so for a non-forced
									// update SUCCESS is reported right after posting it, not after
									// the user chooses.
									showUpdateDialog(forceUpdate, jsonObj.getString("url"), jsonObj.getString("description"));
									if (forceUpdate || isThirdPlatform)
										return;
								}
							} else if (isThirdPlatform)
								return;

							// Sets initSuccess and skips a null callback. The deferral flag is not
							// checked: nothing would deliver a held-back SUCCESS later.
							initSuccess = true;
							if (null != callback)
								callback.onPlatformInitComplete(PlatformInitCompleteCallback.SUCCESS);
						} catch (Exception e) {
							// Any JSON error along the way, such as a missing key or a non-numeric
							// update_type, ends here as INIT_FAILED through
							// notifyPlatformInitComplete.
							notifyPlatformInitComplete(callback, PlatformInitCompleteCallback.INIT_FAILED);
							Debug.w("TivicloudPlatform", "onCheckSuccess");
							Debug.w(e);
						}

					}

				}.execute();
			}
		}.start();
	}

	/**
	 * Each manager is a new default implementation. The payment and toolbar managers take the
	 * controller's context, so EngineController.init must run first. Subclasses can override this
	 * protected method to supply their own managers.
	 */
	protected void createManager() {
		userManager = new UserManagerImpl();
		paymentManager = new UniformPaymentManagerImpl(EngineController.getInstance().getContext());
		toolbarManager = new ToolBarManagerImpl(EngineController.getInstance().getContext());
		shareManager = new ShareManagerImpl();
		invitationManager = new FacebookInvitationManagerImpl();
	}

	protected void doExit(Activity activity) {
		// The dialog's listener turns confirm and cancel into ExitEvents, so the handler
		// registered in exit() receives the result through the dispatcher.
		new ExitDialog().show(activity, new ExitDialog.ExitDialogListener() {
			@Override
			public void onConfirm() {
				notifyExitSuccess();
			}

			@Override
			public void onCancel() {
				notifyCancelExit();
			}

		});

	}

	/**
	 * The exception, invitation, share and track getters ask the controller, while the payment,
	 * toolbar and user getters return this instance's own fields.
	 */
	public ExceptionManager getExceptionManager() {
		return EngineController.getInstance().getExceptionManager();
	}

	public InvitationManager getInvitationManager() {
		return EngineController.getInstance().getInvitationManager();
	}

	public PaymentManager getPaymentManager() {
		return paymentManager;
	}

	public ShareManager getShareManager() {
		return EngineController.getInstance().getShareManager();
	}

	/****************** 对各个Manager的get方法 ******************/
	public ToolBarManager getToolbarManager() {
		return toolbarManager;
	}

	/****************** 通过Manager对外暴露服务 ******************/

	public TrackManager getTrackManager() {
		return EngineController.getInstance().getTrackManager();
	}

	public UserManager getUserManager() {
		return userManager;
	}

	protected void notifyCancelExit() {
		// Cancel is dispatched as ExitEvent(1), and the running flag is left untouched.
		EngineController.getInstance().getEventDispatcher().dispatchEvent(new ExitEvent(1));
	}

	protected void notifyExitSuccess() {
		// The running flag is cleared before ExitEvent(0) is dispatched, so it is already false
		// while the exit handlers run.
		EngineController.getInstance().setRunning(false);
		EngineController.getInstance().getEventDispatcher().dispatchEvent(new ExitEvent(0));

	}

	public void registerEventHandler(EventHandler handler) {
		EngineController.getInstance().getEventDispatcher().registerEventHandler(handler);

		Debug.i("TivicloudPlatform", "registerEventHandler");
	}

	/**
	 * 提交事件埋点
	 * 
	 * @param eventName
	 * @param level
	 * @param channelInfo
	 */
	public void sendActionInfo(String eventName, String level, Map<String, String> channelInfo) {

		// The channel info map becomes one JSON string under event_detail. Example: {level_id=3}
		// yields params {event_detail={"level_id":"3"}}, which is tracked with the given event
		// name and level.
		JSONObject object = new JSONObject(channelInfo);
		Map<String, String> params = new HashMap<String, String>();
		params.put("event_detail", object.toString());
		EngineController.getInstance().getTrackManager().trackEvent(new TrackManager.TrackEvent(eventName, level, params));
	}

	protected void showCheckFailedDialog(int errorCode, String errorMsg) {
		// An error code of -1 picks the network-error title and text; any other code picks the
		// generic check-failed pair.
		final String title = errorCode == -1 ? TivicloudString.update_check_title_net_error
				: TivicloudString.update_check_title_failed;
		final String content = errorCode == -1 ? TivicloudString.update_check_content_net_error
				: TivicloudString.update_check_content_failed;

		// The dialog is built and shown on the main thread whichever thread delivered the error,
		// since it goes through runOnMainThread.
		EngineController.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {

				AlertDialog.Builder adbd = new AlertDialog.Builder(EngineController.getInstance().getContext())
						.setTitle(title).setMessage(content);
				adbd.setPositiveButton(TR.string.gg_update_retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Retry restarts the whole version check, so the init callback can still
						// be reported if that check succeeds.
						check();
					}
				});

				adbd.setNegativeButton(TR.string.gg_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming exits the app; no path from this dialog reports INIT_FAILED
						// to the init callback.
						EngineController.getInstance().exitApp();
					}
				});

				AlertDialog ad = adbd.create();
				ad.show();
			}
		});

	}

	protected void showUpdateDialog(final boolean forceUpdate, final String url, String description) {

		// The view is built before posting and is captured by the runnable. The description is
		// rendered as HTML, and LinkMovementMethod makes its links tappable. The padding values
		// are in pixels.
		final TextView tipTextView = new TextView(EngineController.getInstance().getContext());
		tipTextView.setPadding(50, 20, 50, 20);
		tipTextView.setText((Html.fromHtml(description)));
		tipTextView.setMovementMethod(LinkMovementMethod.getInstance());
		EngineController.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {

				AlertDialog.Builder adbd = new AlertDialog.Builder(EngineController.getInstance().getContext())
						.setTitle(TR.string.gg_check_update).setView(tipTextView);
				// Update opens url with ACTION_VIEW through the controller's context; for a forced
				// update, it then exits the app right after starting that view.
				adbd.setPositiveButton(TR.string.gg_update, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						Context context = EngineController.getInstance().getContext();
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						context.startActivity(intent);

						if (forceUpdate) {
							EngineController.getInstance().exitApp();
						}

					}
				});

				// The cancel button exits only for a forced update; for a non-forced one, the
				// dialog just closes.
				adbd.setNegativeButton(TR.string.gg_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (forceUpdate) {
							EngineController.getInstance().exitApp();
						}
					}
				});
				/**
				 * 强制更新时，取消对话框同样退出
				 */
				adbd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						if (forceUpdate) {
							EngineController.getInstance().exitApp();
						}
					}
				});

				AlertDialog ad = adbd.create();
				ad.show();
			}
		});

	}

	public void unRegisterEventHandler(EventHandler handler) {

		EngineController.getInstance().getEventDispatcher().unregisterEventHandler(handler);

		Debug.i("TivicloudPlatform", "unRegisterEventHandler");
	}

}
