/*
 * Shows a draggable button in a PopupWindow that follows the finger, snaps to the nearer side edge
 * on release, and toggles a FloatPopupItem menu beside it when the press and release are closer
 * than the system touch slop. One shared instance is built by getInstance from the engine's
 * context, and show, hide and release act on it. Each release also queues a delayed Handler
 * message carrying the snapped position. When that message fires, any open menu is closed and the
 * button is docked at half size against its edge. Every two-argument update resets the window to
 * full size, so the next drag restores the button.
 */
package com.jaltalor.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.utils.DimensionUtils;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.TR;

public class FloatButtonPopup extends PopupWindow {
    /**
     * Button edge length in pixels, used both for the window size and to centre the window under
     * the finger. With size 110, a finger at raw x 500 puts the window's left edge at 445.
     */
    private int size = DimensionUtils.dpToPx(55);
    /**
     * Screen size is read once from the system display metrics when the object is built, and later
     * snapping and clamping use these stored values.
     */
    private int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
    private int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
    private int touchSlop;

    /**
     * Edge the button last snapped to, set on every release and read by moveTo and showMenu; being
     * static, it is shared by all instances.
     */
    public static boolean leftSide = true;

    private float touchX, touchY;
    private float downX, downY;
    private float windowX, windowY;
    private Handler handler;
    private Message pendingMessage;
    private FloatPopupItem menu;
    /**
     * Set on a tap that opens the menu, flipped again by a tap that closes it or a drag that
     * dismisses it, and cleared when the delayed dock closes the menu.
     */
    private boolean menuShown = false;
    private Activity activity;

    private static FloatButtonPopup instance;

    /**
     * Creates the shared instance on first use. If construction throws, for example when the cast
     * to Activity fails, the error is logged, null is returned and the next call tries again.
     */
    public static FloatButtonPopup getInstance() {
        if(instance == null) {
            try {
                instance = new FloatButtonPopup(EngineController.getInstance().getContext());
            } catch (Exception e) {
                Debug.e(e);
            }
        }
        return instance;
    }

    @SuppressLint("HandlerLeak")
    public FloatButtonPopup(final Context context) {
        super();

        // The context must be an Activity; showMenu places the menu on this activity's decor view.
        activity = ((Activity)context);
        // Press and release must both move less than this many pixels on each axis to count as a
        // tap rather than a drag.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        menu = new FloatPopupItem(context);
        // 5秒后弹窗自动贴边
        handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Docking closes the open menu first, because the menu was placed next to the
                // full-size button.
                if(menuShown)
                {
                    hideMenu();
                    menuShown = false;
                }

                moveTo(msg.arg1, msg.arg2);
            }
        };
        pendingMessage = handler.obtainMessage();
        pendingMessage.what = 0;

        ImageView iv = new ImageView(context);

        iv.setMaxWidth(size);
        iv.setMaxHeight(size);
        iv.setImageDrawable(context.getResources().getDrawable(TR.drawable.gg_icon_float));
        this.setContentView(iv);

        this.setWidth(size);
        this.setHeight(size);
        this.setFocusable(false);
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                dismiss();
            }
        });
        this.setOutsideTouchable(true);
        // Returning true for every event keeps touches away from the content view, so all drag,
        // snap and tap handling happens here.
        this.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                touchX = event.getRawX();
                touchY = event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Keeps the button fully on screen vertically: a finger within half a
                        // button of the top or bottom pins the window to y 0 or to screenHeight -
                        // size. x is only centred on the finger.
                        if (touchY < size/2) {
                            update((int) event.getRawX() - size / 2, 0);
                        } else if (touchY > screenHeight - size/2) {
                            update((int) event.getRawX() - size / 2, screenHeight - size);
                        } else {
                            update((int) event.getRawX() - size / 2, (int) event.getRawY() - size / 2);
                        }

                        // Dragging closes an open menu and flips the flag, so the next tap opens
                        // the menu again.
                        if(menu.isShowing()) {
                            menu.dismiss();
                            menuShown = !menuShown;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Snaps to the half the finger is in. On a 1080 px wide screen with size
                        // 110, a release at x 600 gives windowX 970, and a release at x 400 gives
                        // 0.
                        if (touchX < screenWidth / 2) {
                            leftSide = true;
                            windowX = 0;
                        } else {
                            leftSide = false;
                            windowX = screenWidth - size;
                        }
                        windowY = event.getRawY() - size / 2;
                        update((int) windowX, (int) windowY);

                        // Only the press and release points are compared, so a drag that ends near
                        // its start also counts as a tap.
                        float dx = downX - touchX;
                        float dy = downY - touchY;
                        if (Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
                            // 点击
                            if (!menuShown) {
                                showMenu();
                            } else {
                                hideMenu();
                            }
                            menuShown = !menuShown;
                        }

                        // 5秒自动吸附
                        handler.removeMessages(0);
                        // Earlier what-0 messages were removed just before, so only the latest
                        // release docks the button, 5000 ms later, at the snapped windowX and
                        // windowY.
                        pendingMessage = handler.obtainMessage();
                        pendingMessage.what = 0;
                        pendingMessage.arg1 = (int) windowX;
                        pendingMessage.arg2 = (int) windowY;
                        handler.sendMessageDelayed(pendingMessage, 5000);
                }
                return true;
            }
        });
    }

    private void moveTo(int toX, int toY) {
        // Docking halves the window. On the right it shifts right by half a button so the edge
        // stays flush: windowX 970 with size 110 becomes x 1025 with width 55. On the left x stays
        // 0.
        int finalOffset = leftSide ? 0 : size / 2;
        update(toX + finalOffset, toY, size / 2, size / 2);
    }

    public void show() {
        // Reads the static instance, so getInstance must have run first. A fresh menu is built
        // from the engine context, and the button appears at (0, 400) relative to the decor view.
        if (!instance.isShowing()) {
            menu = new FloatPopupItem((Activity) EngineController.getInstance().getContext());
            instance.showAtLocation(((Activity) EngineController.getInstance().getContext()).getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 400);
        }
    }

    public void hide(){
        instance.dismiss();
        menu.dismiss();
    }

    /**
     * Cancels the pending dock, dismisses the button and clears the shared instance, so the next
     * getInstance builds a new one. This object's handler is null afterwards.
     */
    public void release() {
        handler.removeMessages(0);
        pendingMessage = null;
        handler = null;
        dismiss();
        instance = null;
        menu = null;
    }

    public void hideMenu() {
        if (menu != null) {
            menu.dismiss();
        }
    }

    /**
     * Builds a new menu on each open, setting FloatPopupItem.leftSide first because its
     * constructor reads it. On the left the menu starts at the button's centre; on the right it
     * ends there, using the measured menu width. For example, windowX 970, a 300 px menu and size
     * 110 give x 725.
     */
    public void showMenu() {
        if (leftSide) {
            FloatPopupItem.leftSide = false;
            menu = new FloatPopupItem(activity);
            menu.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, (int) (windowX + size / 2), (int) windowY);
        } else {
            FloatPopupItem.leftSide = true;
            menu = new FloatPopupItem(activity);
            menu.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, (int) (windowX - menu.getContentView().getMeasuredWidth() + size * 0.5), (int) windowY);
        }
    }

    @Override
    public void update(int x, int y) {
        update(x, y, size, size);
    }

    @Override
    public void update(int x, int y, int width, int height) {
        super.update(x, y, width, height);
    }
}
