/*
 * Host activity for the login and register stages. onCreate creates both fragments once and shows
 * the login stage. switchStage adds the first stage directly. Later switches lock the current
 * views, hide the keyboard, flip the container out, replace the fragment, then flip it back in.
 * currentStage is the shared state. Back presses and the close button route to it, and it changes
 * only when the flip-out animation ends. BaseStage subclasses call shakeStage and
 * showLoginStage/showRegisterStage back on this activity.
 */
package com.jaltalor.ui.origin;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltalor.ui.LoginActivity;
import com.jaltalor.ui.animation.FlipAnimation;
import com.jaltalor.utils.TR;

public class OriginalLoginActivity extends LoginActivity {
    protected BaseStage currentStage;
    protected View stageContainer;
    protected TextView titleView;
    protected ImageView backButton;
    protected ImageView closeButton;
    /**
     * Posted to the container so the shake starts on the UI thread, after any pending layout.
     */
    public void shakeStage(){
        stageContainer.post(new Runnable() {
            @Override
            public void run() {
                Animation shake = AnimationUtils.loadAnimation(OriginalLoginActivity.this, TR.anim.gg_shake);
                stageContainer.startAnimation(shake);
            }
        });
    }
    /**
     * Recurses through nested ViewGroups and changes only leaf views. The groups themselves keep
     * their clickable state.
     */
    protected void setChildrenClickable(ViewGroup parent, boolean clickable) {
        int size = parent.getChildCount();
        for (int i = size - 1; i >= 0; i--) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                setChildrenClickable((ViewGroup) child, clickable);
            } else {
                child.setClickable(clickable);
            }
        }
    }

    protected void switchStage(BaseStage targetStage, boolean forward) {
        switchStage(targetStage, forward, null);
    }

    protected void switchStage(final BaseStage targetStage, final boolean forward, final Bundle args) {
        // Returning here prevents a second flip when the requested stage is already current.
        if (targetStage == null || targetStage == currentStage) return;

        // The first stage is added without animation and marked visible.
        if (currentStage == null) {
            currentStage = targetStage;
            fragmentManager.beginTransaction().add(TR.id.gg_stage_container, targetStage).commitAllowingStateLoss();
            targetStage.setUserVisibleHint(true);
        } else {
            // Locks the outgoing stage's views and closes the keyboard, so no input reaches it
            // while it flips away.
            setChildrenClickable((ViewGroup) stageContainer, false);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(stageContainer.getWindowToken(), 0);

            // flip the current stage out, swap the fragment, then flip the new stage in
            stageContainer.post(new Runnable() {
                @Override
                public void run() {
                    // Inputs are wiped before the flip, so returning to a stage later shows empty
                    // fields.
                    currentStage.clearInputs();
                    // The flip pivots on the container's centre. For example, a 600 by 400
                    // container gives a pivot at (300, 200).
                    final float centerX = stageContainer.getWidth() / 2.0f;
                    final float centerY = stageContainer.getHeight() / 2.0f;
                    // Forward switches use flip mode 1 to go out and mode 0 to come in. Backward
                    // switches use modes 3 and 2.
                    FlipAnimation flipAnimation = new FlipAnimation(centerX, centerY, forward ? 1 : 3);
                    flipAnimation.setFillEnabled(true);
                    flipAnimation.setFillAfter(true);
                    flipAnimation.setInterpolator(new AccelerateInterpolator());
                    flipAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Arguments are only applied when given. A null Bundle leaves any
                            // arguments from an earlier switch in place.
                            if(args != null) {
                                targetStage.setArguments(args);
                            }
                            // currentStage is updated only here, so until the flip-out finishes,
                            // back and close still go to the outgoing stage.
                            fragmentManager.beginTransaction().replace(TR.id.gg_stage_container, targetStage).commitAllowingStateLoss();
                            currentStage = targetStage;

                            float newCenterX = stageContainer.getWidth() / 2.0f;
                            float newCenterY = stageContainer.getHeight() / 2.0f;

                            // If the container reports no size after the replace, it is measured
                            // with unspecified specs and those measured sizes are used, so the
                            // pivot is not left at the origin.
                            if (newCenterX == 0.0f || newCenterY == 0.0f) {
                                stageContainer.measure(0, 0);
                                newCenterX = stageContainer.getMeasuredWidth() / 2.0f;
                                newCenterY = stageContainer.getMeasuredHeight() / 2.0f;
                            }

                            FlipAnimation flipAnimation = new FlipAnimation(newCenterX, newCenterY, forward ? 0 : 2);
                            flipAnimation.setInterpolator(new DecelerateInterpolator());
                            flipAnimation.setFillEnabled(true);
                            flipAnimation.setFillAfter(true);
                            flipAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            stageContainer.startAnimation(flipAnimation);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    stageContainer.startAnimation(flipAnimation);
                }
            });
        }
    }

    protected void showLoginStage() {
        switchStage(loginStage, true);
    }

    protected void showRegisterStage() {
        switchStage(registerStage, true);
    }

    protected LoginStage loginStage;
    protected RegisterStage registerStage;

    @Override
    public void onBackPressed() {
        // super is never called, so back never finishes the activity directly. Each stage decides
        // what to do: login closes the flow, register returns to login.
        if (currentStage != null) {
            currentStage.onStageBack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(TR.layout.gg_stage_layout);
        stageContainer = findViewById(TR.id.gg_stage_container);
        titleView = (TextView) findViewById(TR.id.gg_title);
        backButton = (ImageView) findViewById(TR.id.gg_iv_return);
        closeButton = (ImageView) findViewById(TR.id.gg_iv_close);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentStage is already set by showLoginStage at the end of onCreate, so this
                // click has a stage to close.
                currentStage.finishLogin(true);
            }
        });

        // The same two fragment instances are reused for every switch. Showing a stage again
        // rebuilds its views through onCreateView.
        loginStage = new LoginStage();
        registerStage = new RegisterStage();

        // Runs after the views are bound, because switchStage needs stageContainer, and it takes
        // the no-animation path since currentStage is still null.
        showLoginStage();
    }
}
