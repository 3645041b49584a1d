/*
 * Connects a Unity game to the platform SDK. Public methods take JSON text, build SDK requests,
 * and report results back through callUnityFunc, which sends a "cmd;param" string to the bound
 * game object's OnMsg method. Platform init starts in onCreate, and its result can arrive before
 * the game object name is bound, so initState holds the outcome until setUnityGameObjectName
 * replays it. The account-change handler is registered only after init succeeds. Lifecycle
 * callbacks, activity results and permission results are forwarded to the platform, and back
 * presses go through the platform's exit flow.
 */
package com.zenvitec.tianci_hw;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.jaltalor.engine.TivicloudPlatform;
import com.jaltalor.entity.BalaceInfo;
import com.jaltalor.entity.ShareInfo;
import com.jaltalor.entity.User;
import com.jaltalor.event.PaymentEvent;
import com.jaltalor.event.handler.AccountEventHandler;
import com.jaltalor.event.handler.ExitHandler;
import com.jaltalor.event.handler.PaymentHandler;
import com.jaltalor.event.handler.UserLoginHandler;
import com.jaltalor.event.handler.UserLogoutHandler;
import com.jaltalor.manager.PaymentManager;
import com.jaltalor.manager.UserManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;

public class MainActivity extends UnityPlayerActivity {
	private static final String TAG = "tianci_hw_MainActivity";
	/**
	 * Until this is set, callUnityFunc drops every message.
	 */
	private String gameObjectName=null; //unity3d的onmsg接收游戏对象
	/**
	 * Stays non-zero only while an init result is waiting for a game object to be bound, and is
	 * cleared once that result has been delivered.
	 */
	private int initState=0;   // 初始化状态：0 = null, 1 = success,-1 = failed

    /**
     * If init has already finished (initState 1 or -1), the matching OnInitSuccess or OnInitFailed
     * message is sent now. Resetting to 0 afterwards means a later rebind does not send it again,
     * and with 0 nothing is sent.
     */
    public void setUnityGameObjectName(String objName)
    {
        gameObjectName=objName;
        Log.d(TAG,"bind gameObjectName="+objName);

        // 当gameObjectName设置后，如果初始化已完成，马上通知unity3d
        switch (initState)
        {
            case 1:
                callUnityFunc("OnInitSuccess","1");break;
            case -1:
                callUnityFunc("OnInitFailed","-1");break;
        }

        // 执行完后重置初始化获取状态
        initState=0;
    }

    /**
     * Joins cmd and param with a semicolon. For example, "OnLoginFailed" with "login Cancel"
     * becomes "OnLoginFailed;login Cancel", and a null param sends cmd alone.
     */
    public void callUnityFunc(String cmd, String param)
    {
        // 判断是否有未设置unity的gameobject名称
        if(gameObjectName==null || gameObjectName.isEmpty())
        {
            Log.e(TAG,"gameObject is null, please set gameObject first>"+cmd+"_"+param);
            return;
        }


        if(param!=null)
            cmd += ";" + param;

        UnityPlayer.UnitySendMessage(gameObjectName,"OnMsg",cmd);
    }

    protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // The display cutout mode exists from API 28 on, and SHORT_EDGES lets the window extend
        // into the cutout along the short edges.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES; // 或使用 LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
            getWindow().setAttributes(lp);
        }

		// A non-zero result means failure. The failure path calls callUnityFunc directly in the
		// callback, while the success path posts its work to the main looper.
		TivicloudPlatform.init(this, new TivicloudPlatform.PlatformInitCompleteCallback() {
			@Override
			public void onPlatformInitComplete(int result) {

                if(result!=0)
                {
                    // With no game object bound, callUnityFunc drops the message and initState
                    // stays -1, so setUnityGameObjectName sends the failure later. With one bound,
                    // the message has gone out and the state is cleared.
                    initState=-1;
                    callUnityFunc("OnInitFailed","-1");
                    if(gameObjectName!=null) initState=0;
                }
                else {
                    initState=1;


                    // The Unity notification and the account registration run as one task on the
                    // main thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Code here will run in UI thread
                            callUnityFunc("OnInitSuccess","1");
                            if(gameObjectName!=null) initState=0;

                            // An account change reaches Unity as "OnLoginOut;float logout
                            // success". Login and logout events are left empty here.
                            TivicloudPlatform.registerAccountEvent(MainActivity.this, new AccountEventHandler() {
                                @Override
                                protected void onAccountChange() {
                                    // 登入状态改变后执行该方法。游戏方可根据实际情况选择是否切换角色或切换账号，是否重新login等操作。
                                    Log.d(TAG,"logout success");
                                    callUnityFunc("OnLoginOut","float logout success");
                                }

                                @Override
                                protected void onAccountLogin() {

                                }

                                @Override
                                protected void onAccountLogout() {

                                }
                            });

                        }
                    });
                }
            }
		});
	}
	
	//登入接口
	public void doLogin(String param)
    {
		//启动登录请求，result返回的惟一区分用户的标识
		TivicloudPlatform.requestLogin(MainActivity.this,new UserLoginHandler() {

			@Override
			protected void onLoginSuccess(User user) {
				// 登录成功
				String uid = user.getUserId(); //区分用户的标识
				String token = user.getToken(); // 获取token
                String channelID = TivicloudPlatform.getChannelID();// 获取向游戏下发的渠道号
                String appID = TivicloudPlatform.getAppID();// 获取后台创建应用生成的原始appID

                // The result is sent as
                // "OnLoginSuccess;{"userId":...,"token":...,"channelID":...,"appID":...}".
                JsonObject json = new JsonObject();
                json.addProperty("userId",uid);
                json.addProperty("token",token);
                json.addProperty("channelID",channelID);
                json.addProperty("appID",appID);

                Log.d(TAG,"login\u00a0登录成功");
				// 在这里进行游戏登录
				callUnityFunc("OnLoginSuccess",json.toString());
			}

			// All three failure callbacks send OnLoginFailed and differ only in param: "login
			// Cancel", "login Failed", or "sdk failed>" followed by the SDK message.
			@Override
			protected void onUserCancel() {
				// 用户取消登录
				Log.d(TAG,"login\u00a0登录失败，请重新登录");
                callUnityFunc("OnLoginFailed","login Cancel");
			}

			@Override
			protected void onLoginFailed() {
				// 登录失败
                callUnityFunc("OnLoginFailed","login Failed");

			}

			@Override
			protected void onTPLoginFailed(String errorMsg) {

				// 登录失败
				Log.d(TAG,"login\u00a0登录失败，请重新登录");
                callUnityFunc("OnLoginFailed","sdk failed>" + errorMsg);

			}
		});

	}

	/**
	 * Parses param as a JSON object; a root that is not an object throws ClassCastException on the
	 * cast. Every field read with get(...).getAsString() without a null check must be present,
	 * because Gson returns null for a missing key and the call then throws.
	 */
	public void recordPlayerInfo(String param)
    {
        JsonParser parser = new JsonParser();
        JsonObject json = (JsonObject) parser.parse(param);    // 创建JsonObject对象

        UserManager.GameUserInfo gameUser = new UserManager.GameUserInfo();
        gameUser.setGameUserId(json.get("roleId").getAsString());//游戏用户ID(必须)
        gameUser.setGameUserName(json.get("roleName").getAsString());//游戏用户名(必须)
        gameUser.setGameServerId(json.get("serverId").getAsString());//游戏服ID(必须)
        gameUser.setGameServerName(json.get("serverName").getAsString());//游戏服名(必须)
        gameUser.setGameUserLevel(json.get("roleLevel").getAsString());//游戏用户等级(必须)
        gameUser.setGameRoleCreateAt(json.get("createTime").getAsString());// 游戏角色创建时间(必须)
        gameUser.setGameUserVipLevel(json.get("vip").getAsString());//游戏用户vip等级(必须)
        gameUser.setType(json.get("type").getAsString());//ータ送信タイプ(1：enterServer,2:roleUpgrade,3:createRole) (必须)

        if(json.get("power")!=null)
            gameUser.setPower(json.get("power").getAsString());//setPower(1 用户战斗力)

        // Gold is read only inside this branch. For example, {"diamond":"50","gold":"200"} yields
        // keys diamond (id "1") and gold (id "2"), while {"gold":"200"} alone sets no balance.
        if(json.get("diamond")!=null) {
            HashMap<String, BalaceInfo> map = new HashMap<>();

            BalaceInfo diamond = new BalaceInfo("1", "diamond", json.get("diamond").getAsString());
            map.put("diamond", diamond);

            if(json.get("gold")!=null)
            {
                BalaceInfo gold = new BalaceInfo("2", "gold", json.get("gold").getAsString());
                map.put("gold", gold);
            }

            gameUser.setBalance(map);//游戏用户余额、99田次、金币等。 可添加多个约定key值对应余额金额，其中key值须与渠道约定 例如：Map<String, BalaceInfo>类型 map，key: gold、vip_gold 等。 val:BalaceInfo 类型。
        }

        TivicloudPlatform.updateGameUserInfo(gameUser);
    }

    /**
     * On success Unity gets "OnLoginOut;logout success". When no user is logged in, this is only
     * logged and Unity gets no message.
     */
    public void doLogout()
    {
        // 启动注销请求
        TivicloudPlatform.requestLogout(new UserLogoutHandler() {
            @Override
            protected void onUserNotLogin() {
                Log.d(TAG,"logout failed UserNotLogin");
            }

            @Override
            protected void onLogoutSuccess(User user){
                // 注销成功后执行该方法,通知游戏方，游戏方可根据实际情况选择是否重新login等操作。
                Log.d(TAG,"logout success");
                callUnityFunc("OnLoginOut","logout success");
            }
        });
    }

    /**
     * Fills the server and role fields that both payment paths share. pType must be present,
     * because its value is dereferenced in the comparison below.
     */
    public void doPay(String param)
    {
        JsonParser parser = new JsonParser();
        JsonObject json = (JsonObject) parser.parse(param);    // 创建JsonObject对象

		PaymentManager.PaymentRequest paymentRequest = new PaymentManager.PaymentRequest();
        paymentRequest.setServerId(json.get("serverId").getAsString());// 游戏服ID(必须)
        paymentRequest.setServerName(json.get("serverName").getAsString());// 游戏服名(必须)
        paymentRequest.setGameUserId(json.get("roleId").getAsString());// 游戏用户ID(必须)
        paymentRequest.setGameUsername(json.get("roleName").getAsString());// 游戏用户名(必须)
        paymentRequest.setGameExtra(json.get("customInfo").getAsString());// 游戏透传参数(必须)

        // JsonPrimitive equality compares values, so a string "web" matches. That path opens
        // payParam as a URL with only the shared fields set, and no product fields are read.
        if(json.get("pType").equals(new JsonPrimitive("web")))
        {
            TivicloudPlatform.openWebViewWithUrl(MainActivity.this, json.get("payParam").getAsString(), paymentRequest);
        }
        else
        {
            // On the native path the product fields are required, amount is read as a float, and
            // count is fixed at 1.
            paymentRequest.setProductId(json.get("productId").getAsString());// 商品ID(必须)
            paymentRequest.setProductName(json.get("subject").getAsString());// 商品名(必须)
            paymentRequest.setProductDescription(json.get("remark").getAsString());// 商品描述
            paymentRequest.setAmount(json.get("amount").getAsFloat());// 商品金额，保留2位小数(必须)
            paymentRequest.setCurrency(json.get("coinType").getAsString());// 商品金额，货币种类。如（USD等）(必须)
            paymentRequest.setCount(1);// 商品数量(必须)
            paymentRequest.setGameUserLevel(json.get("roleLevel").getAsString());// 玩家游戏等级(必须)

            // 启动支付请求
            TivicloudPlatform.requestPay(MainActivity.this, paymentRequest, new PaymentHandler() {
                @Override
                protected void onPaymentProcessing() {

                }

                @Override
                protected void onPaymentSuccess(PaymentEvent paymentEvent) {
                    // 充值成功
                    Log.d(TAG, "Payment Success , orderId : " + paymentEvent.getOrderId());
                }

                @Override
                protected void onUserCancel() {
                    // 用户取消充值
                    Log.d(TAG, "User Cancel Payment.");
                }

                @Override
                protected void onPaymentFailed() {
                    // 充值失败
                    Log.d(TAG, "Payment Failed.");
                }

                @Override
                protected void onUserTokenUnavailable() {
                    // 用户Token不可用
                    Log.d(TAG, "The token of user is unavailable.");
                }

                @Override
                protected void onServerError() {
                    // 支付出现错误
                    Log.d(TAG, "Payment Failed Cause Server Error.");
                }
            });
        }

    }

    /**
     * roleId, roleName, serverId and serverName are required, while extra is optional.
     */
    public void FBShare(String param)
    {
        // {"roleId":"","roleName":"r2222","serverId":"255","serverName":"smallte","extra":"跳转web Link"}

        JsonParser parser = new JsonParser();
        JsonObject json = (JsonObject) parser.parse(param);    // 创建JsonObject对象

        ShareInfo shareInfo = new ShareInfo();
        shareInfo.setGameUserId(json.get("roleId").getAsString());//游戏用户ID(必须)
        shareInfo.setGameUserName(json.get("roleName").getAsString());//游戏用户名(必须)
        shareInfo.setServerId(json.get("serverId").getAsString());//游戏服ID(必须)
        shareInfo.setServerName(json.get("serverName").getAsString());//游戏服名(必须)
        if(json.get("extra")!=null)
            shareInfo.setGameExtra(json.get("extra").getAsString()); // 跳转的游戏web地址

        TivicloudPlatform.openShareWebView(MainActivity.this, shareInfo);
    }

    /**
     * Returning true for the back key stops the default key handling. Other keys go to the base
     * class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitGame(); // 当用户点击返回按钮时退出游戏
            return true; // 处理了这个KeyEvent事件
        }
        return super.onKeyDown(keyCode, event); // 交由系统处理
    }

    /**
     * Back navigation that reaches onBackPressed instead of onKeyDown also ends in exitGame.
     */
    @Override
    public void onBackPressed() {
        exitGame(); // 当用户点击返回按钮时退出游戏
    }

    /**
     * The activity finishes only when the platform calls onExit. onCancel leaves the game running.
     */
    private void exitGame() {
        TivicloudPlatform.exit(MainActivity.this, new ExitHandler() {
            // 当确认退出游戏时，执行一些关于游戏退出的终结处理
            @Override
            protected void onExit() {
                MainActivity.this.finish();
            }

            // 当取消退出游戏时，对游戏进行处理
            @Override
            protected void onCancel() {

            }
        });
    }

    /**
     * These lifecycle overrides call the base class first, then the matching platform hook.
     */
    @Override
	protected void onPause() {
		super.onPause();
		TivicloudPlatform.onActivityPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		TivicloudPlatform.onActivityResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		TivicloudPlatform.onActivityStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		TivicloudPlatform.onActivityStop();
	}

	/**
	 * Platform release has to come before System.exit, because nothing runs after exit. The
	 * process then ends with status 1.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		TivicloudPlatform.release();

        // 强制结束进程
        System.exit(1);
	}

	/**
	 * The platform receives the result before the base class does, and permission results below
	 * follow the same order.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		TivicloudPlatform.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		TivicloudPlatform.onActivityRestart();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		TivicloudPlatform.onActivityNewIntent(intent);
	}

	/**
	 * Android calls this only for configuration changes the manifest declares as handled by the
	 * activity. Other changes recreate the activity instead.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		TivicloudPlatform.onActivityConfigurationChanged(newConfig);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		TivicloudPlatform.onRequestPermissionsResult(requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
