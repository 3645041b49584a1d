/*
 * Builds the horizontal menu that FloatButtonPopup opens beside its button, inflated from a
 * layout, sized to its content and 55 dp tall. The static leftSide, set by the caller before
 * construction, switches the background when true. With no active user, only a toast is shown and
 * no item gets a listener. Otherwise the user-center item opens a web activity with the user's id
 * and token, and the community item opens the configured page or is hidden. The Facebook bind item
 * appears only for guest logins with registration allowed. The content is measured last so callers
 * can read its natural width.
 */
package com.jaltalor.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.jaltalor.engine.TivicloudPlatform;
import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.engine.manager.impl.UserManagerImpl;
import com.jaltalor.entity.User;
import com.jaltalor.event.handler.UserLoginHandler;
import com.jaltalor.ui.user.OriginalUserCenterWebActivity;
import com.jaltalor.utils.AppConfig;
import com.jaltalor.utils.DimensionUtils;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.TR;

import java.util.Arrays;

public class FloatPopupItem extends PopupWindow {

    /**
     * Read only inside the constructor, so it must be set before each new instance is built.
     */
    public static boolean leftSide;
    private TextView userCenterView;
    private TextView communityView;
    private TextView fbBindView;

    public FloatPopupItem(final Context context){
        super();

        // 导入布局
        LinearLayout menuView = (LinearLayout) LayoutInflater.from(context).inflate(TR.layout.gg_float_layout_item, null);
        menuView.setOrientation(LinearLayout.HORIZONTAL);
        menuView.setGravity(Gravity.CENTER_VERTICAL);

        // When false, the layout's own background is kept.
        if(leftSide) {
            menuView.setBackgroundResource(TR.drawable.gg_icon_flost_background_rl);
        }

        this.setContentView(menuView);

        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setHeight(DimensionUtils.dpToPx(55));
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setOutsideTouchable(true);
        this.setFocusable(false);

        // Returning here skips every listener and the final measure, so the menu still shows but
        // ignores taps and its content is never measured.
        if(EngineController.getInstance().getUserManager().getActiveUser() == null) {
            Toast.makeText(context, TR.string.gg_unlogin, Toast.LENGTH_LONG).show();
            return;
        }

        // 用户中心
        final String userId = EngineController.getInstance().getUserManager().getActiveUser().getUserId();
        final String token = EngineController.getInstance().getUserManager().getActiveUser().getToken();

        userCenterView = (TextView) menuView.findViewById(TR.id.gg_tx_float_user_center);
        userCenterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent userCenterIntent = new Intent(context, OriginalUserCenterWebActivity.class);
                userCenterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                userCenterIntent.putExtra("screen_orientation", EngineController.getInstance().getScreenOrientation());
                userCenterIntent.putExtra("userId", userId);
                userCenterIntent.putExtra("loginToken", token);
                context.startActivity(userCenterIntent);
            }
        });

        // 社区
        communityView = (TextView) menuView.findViewById(TR.id.gg_tx_float_fb_community);
        // An empty configured URL hides the community item instead of wiring a click.
        if (!AppConfig.getFacebookPageUrl().equals("")) {
            communityView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening the page can fail, for example when no app handles the view intent;
                    // the failure is logged and the tap does nothing.
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri url = Uri.parse(AppConfig.getFacebookPageUrl());
                        intent.setData(url);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Debug.w("FloatPopupItem", "LoginStage Open the Failure ");
                        Debug.w(e);
                    }
                }
            });
        } else {
            communityView.setVisibility(View.GONE);
        }

        // FB Bind
        fbBindView = (TextView) menuView.findViewById(TR.id.gg_tx_float_visitors_bind_fb);
        // Bind is offered only to guest logins while the configuration does not close Facebook
        // registration.
        if ((EngineController.getInstance().getLoginType().equals("guest") && !AppConfig.getCloseFbUserRegister())) {
            fbBindView.setVisibility(View.VISIBLE);

            fbBindView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //去绑定facebook
                    LoginManager.getInstance().logInWithReadPermissions((Activity) context, Arrays.asList("public_profile"));
                    EngineController.getInstance().getEventDispatcher().registerEventHandler(new UserLoginHandler() {
                        @Override
                        protected void onLoginSuccess(User user) {
                            fbBindView.setVisibility(View.GONE);
                        }

                        @Override
                        protected void onLoginFailed() {

                        }

                        @Override
                        protected void onUserCancel() {

                        }

                        @Override
                        protected void onTPLoginFailed(String errMsg) {

                        }
                    });
                }
            });

            ((UserManagerImpl) TivicloudPlatform.getInstance().getUserManager()).getFacebookSignInHelper().registerLoginCallback(LoginManager.getInstance(), true);
        } else {
            fbBindView.setVisibility(View.GONE);
        }

        // Zero is MeasureSpec UNSPECIFIED with size 0, so this gives the content's natural size.
        // showMenu reads that width to place the menu left of a right-edge button.
        menuView.measure(0,0);
    }
}
