/*
 * Runs a Service that adds a draggable floating icon to an overlay window, snaps it to the left or
 * right edge on release and, after a second untouched, fades it and slides most of it past that
 * edge. onCreate builds and attaches the view, and onBind and onStartCommand hide it.
 * setFloatVisible(true) shows the icon again only when the engine has an active user. The dragging
 * and hideEnabled flags, shared by the touch listener and queued runnables, decide whether a
 * delayed auto-hide still applies. A tap opens the user-center activity with the active user's
 * credentials and hides the icon.
 */
package com.jaltalor.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.ui.user.OriginalUserCenterWebActivity;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.TR;

public class SuspensionWindowService extends Service {

    LinearLayout floatLayout = null;
    WindowManager.LayoutParams layoutParams = null;
    WindowManager windowManager = null;
    ImageView floatIcon = null;
    public LocalBinder binder = new LocalBinder();
    /**
     * True only between a move and the following release; a queued auto-hide does nothing while it
     * is set.
     */
    protected boolean dragging = false;
    /**
     * Cleared on touch down and after a slide so that queued auto-hides do nothing; set again on
     * release so the next queued one can slide the icon.
     */
    protected boolean hideEnabled= true;

    /**
     * Tags passed to scheduleAutoHide to say which edge the icon was snapped to.
     */
    int leftAlign = 1;
    int rightAlign = 2;

    /**
     * Press and release positions. upRawX also picks the edge for the auto-hide queued when the
     * float is shown again; before any release it is 0, the left edge where the icon starts.
     */
    float downRawX = 0;
    float downRawY = 0;
    float upRawX = 0;
    float upRawY = 0;
    TranslateAnimation slideAnimation;

    private void createFloatView() {
        layoutParams = new WindowManager.LayoutParams();
        //获取WindowManager

        windowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);

        //设置Window type
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        //设置图片格式，效果为背景透明
        layoutParams.format = PixelFormat.RGBA_8888;
        //设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        //调整悬浮窗显示的停靠位置为左侧置顶
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // 以屏幕左上角为原点，设置x、y初始值，相对于gravity
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // 获取浮动窗口视图所在布局
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // Starts at the left edge, half way down the screen: y 1200 on a display 2400 px tall.
        layoutParams.x = 0;
        layoutParams.y = metrics.heightPixels / 2;

        floatLayout = (LinearLayout) LayoutInflater.from(getApplication()).inflate(TR.layout.gg_float_layout, null);
        windowManager.addView(floatLayout, layoutParams);


        floatIcon = (ImageView) floatLayout.findViewById(TR.id.gg_iv_float_id);

        // Measuring with unspecified specs gives the icon its natural size before the first
        // layout, and the drag code uses that size to centre the icon under the finger.
        floatLayout.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        floatIcon.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // Metrics are read on every event, so snapping uses the current display width.
                DisplayMetrics metrics = new DisplayMetrics();

                windowManager.getDefaultDisplay().getMetrics(metrics);

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        // Clearing the animation brings back an icon that fillAfter left slid off.
                        // Turning hideEnabled off stops any queued auto-hide from sliding the icon
                        // during the touch.
                        floatIcon.clearAnimation();
                        hideEnabled = false;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            floatIcon.setAlpha(1.0f);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // getRawX是触屏位置相对于整个屏幕的坐标
                        dragging = true;
                        // Centres the icon on the finger: a finger at x 500 with a 120 px icon
                        // gives x 440.
                        layoutParams.x = (int) event.getRawX() - floatIcon.getMeasuredWidth() / 2;
                        layoutParams.y = (int) event.getRawY() - floatIcon.getMeasuredHeight() / 2;
                        windowManager.updateViewLayout(floatLayout, layoutParams);
                        break;
                    case MotionEvent.ACTION_UP:
                        dragging = false;
                        hideEnabled = true;

                        // Snaps to the half the finger was released in, keeps the vertical centre
                        // on the finger, and queues an auto-hide for that edge.
                        if (event.getRawX() > metrics.widthPixels / 2) {
                            layoutParams.x = metrics.widthPixels;
                            layoutParams.y = (int) event.getRawY() - floatIcon.getMeasuredHeight() / 2;
                            windowManager.updateViewLayout(floatLayout, layoutParams);
                            scheduleAutoHide(floatIcon, rightAlign);
                        } else {
                            layoutParams.x = 0;
                            layoutParams.y = (int) event.getRawY() - floatIcon.getMeasuredHeight() / 2;
                            windowManager.updateViewLayout(floatLayout, layoutParams);
                            scheduleAutoHide(floatIcon, leftAlign);
                        }

                        upRawX = event.getRawX();
                        upRawY = event.getRawY();
                        // Returning true consumes the up event, so the click listener does not
                        // fire. A move of at least 10 px on either axis is a drag: a move of 40 px
                        // right and 5 px down is not a tap.
                        return !(Math.abs(upRawX - downRawX) < 10 && Math.abs(upRawY - downRawY) < 10);
                }
                // Returning false for down and move leaves the view's own touch handling running,
                // which is what turns a short press into onClick.
                return false;
            }
        });

        floatIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SuspensionWindowService.this, OriginalUserCenterWebActivity.class);
                // Without an active user, only a toast is shown and the icon stays visible.
                if(EngineController.getInstance().getUserManager().getActiveUser() == null) {
                    Toast.makeText(SuspensionWindowService.this, TR.string.gg_unlogin, Toast.LENGTH_LONG).show();
                } else {
                    String userId = EngineController.getInstance().getUserManager().getActiveUser().getUserId();
                    String loginToken = EngineController.getInstance().getUserManager().getActiveUser().getToken();

                    intent.putExtra("userId", userId);
                    intent.putExtra("loginToken", loginToken);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("screen_orientation", EngineController.getInstance().getScreenOrientation());
                    SuspensionWindowService.this.startActivity(intent);
                    // Hides the icon while the user-center screen is open; it returns only through
                    // setFloatVisible(true).
                    setFloatVisible(false);
                }
            }
        });
    }

    /**
     * Shifts the view horizontally by startX over one second and keeps it there through fillAfter.
     * The window itself does not move, so ACTION_DOWN clears the shift.
     */
    private void slideView(View view, float startX) {
        slideAnimation = new TranslateAnimation(0, startX, 0, 0);
        slideAnimation.setDuration(1000);
        slideAnimation.setRepeatCount(0);
        slideAnimation.setFillAfter(true);
        view.startAnimation(slideAnimation);
    }

    /**
     * Each release or show posts a new runnable on a new Handler, and none is cancelled, so each
     * runnable rechecks the current state after 1000 ms.
     */
    private void scheduleAutoHide(final ImageView v, final int alignment) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            public void run(){
                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(metrics);


                if(!dragging && hideEnabled) {

                    // Fades to half opacity whenever the runnable finds the icon idle, even if
                    // neither side check below matches.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        floatIcon.setAlpha(0.5f);

                    // The side is checked against the window's current x, so a runnable queued for
                    // one edge does nothing once the icon has moved to the other. Clearing
                    // hideEnabled limits each release to one slide.
                    if (alignment == leftAlign && layoutParams.x <= metrics.widthPixels / 2) {
                        hideEnabled = false;

                        // Slides two thirds of the width toward the edge: a 120 px icon moves 80
                        // px, leaving 40 px showing on the left.
                        slideView(floatIcon, -floatIcon.getWidth() * 2 / 3);
                    } else if (alignment == rightAlign && layoutParams.x > metrics.widthPixels / 2) {
                        hideEnabled = false;

                        slideView(floatIcon, floatIcon.getWidth() * 2 / 3);
                    }
                }

            }
        }, 1000);
    }

    /**
     * A missing engine, user manager or active user, or any exception while checking them, keeps
     * the float hidden.
     */
    private boolean canShowFloat() {
        try {
            if(EngineController.getInstance() == null) {
                return false;
            }

            if(EngineController.getInstance().getUserManager() == null) {
                return false;
            }

            return EngineController.getInstance().getUserManager().getActiveUser() != null;
        } catch (Exception e) {
            Debug.w("SuspensionWindowService", "isAllowToContinue");
            Debug.w(e);

            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding or starting leaves the icon hidden; it appears only after setFloatVisible(true).
        setFloatVisible(false);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setFloatVisible(false);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Showing requires canShowFloat and queues a new auto-hide for the edge of the last release;
     * hiding happens unconditionally. Both paths use floatLayout, which only a successful
     * createFloatView sets.
     */
    public void setFloatVisible(boolean visible) {
        if(visible) {
            if(canShowFloat()) {

                floatLayout.setVisibility(View.VISIBLE);

                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(metrics);


                if(upRawX > metrics.widthPixels / 2) {
                    scheduleAutoHide(floatIcon, rightAlign);
                } else {
                    scheduleAutoHide(floatIcon, leftAlign);
                }
            }
        } else {
            floatLayout.setVisibility(View.GONE);
        }
    }

    public class LocalBinder extends Binder {
        
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // If building the overlay fails, the error is logged and the service stops itself.
        try {
            createFloatView();
        } catch (Exception e) {
            stopSelf();
            Debug.e(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (floatLayout != null && floatLayout.getParent() != null) {
            // Removes the overlay window so it does not outlive the service; a failed addView
            // attached none.
            windowManager.removeView(floatLayout);
        }
    }

}
