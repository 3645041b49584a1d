/*
 * Runs the launch sequence. On create it shows a loading dialog and starts a permission check, and
 * whichever way the check ends, the dialog is dismissed and the splash begins. The splash reads
 * the main activity name, a per-image duration and a list of asset paths from TivicloudString. It
 * fades each image in turn, then starts the main activity and finishes. Any failure during setup
 * goes straight to launching the main activity.
 */
package com.jaltalor.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltalor.engine.ExitCallback;
import com.jaltalor.engine.PermissionHelper;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.TR;
import com.jaltalor.utils.TivicloudString;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends Activity {
	protected RelativeLayout rootLayout;

	protected ImageView splashImage;
	protected Dialog loadingDialog;
	protected String mainActivityClass;
	protected List<String> splashPaths;
	/**
	 * Milliseconds per image; startSplash replaces this default with the parsed resource value.
	 */
	protected long splashDuration = 50;

	protected void startSplash() {

		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				try {

					rootLayout = new RelativeLayout(SplashActivity.this);
					SplashActivity.this.setContentView(rootLayout);

					splashImage = new ImageView(SplashActivity.this);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
					splashImage.setLayoutParams(params);
					splashImage.setScaleType(ImageView.ScaleType.FIT_XY);
					rootLayout.addView(splashImage);

					mainActivityClass = TivicloudString.main_activity;
					// The duration is parsed from a string, in milliseconds per image. A parse
					// failure jumps to the catch below, which launches the main activity.
					splashDuration = Long.valueOf(TivicloudString.splash_duration);
					splashPaths = findSplashPaths();

					Debug.w("SplashActivity size = " + splashPaths.size());

					if (splashPaths.size() > 0) {

						playSplashSequence(splashImage, 0, splashPaths.size());
					} else {
						launchActivity(mainActivityClass);
					}

				} catch (Exception e) {
					launchActivity(mainActivityClass);
					Debug.w("SplashActivity");
					Debug.w(e);
				}

			}
		});

	}

	protected void playSplashSequence(final ImageView imageView,
			final int index, final int count) {

		// Each image fades from 10% to full opacity over splashDuration, and when the fade ends
		// the next index plays. With three paths, indices 0, 1 and 2 play, and the end of index 2
		// launches the main activity, provided its name is not empty.
		final AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
		alphaAnimation.setDuration(splashDuration);
		setSplashImage(imageView, splashPaths.get(index));
		imageView.startAnimation(alphaAnimation);

		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (index < count - 1)
					playSplashSequence(imageView, index + 1, count);
				else if (mainActivityClass != null
						&& mainActivityClass.length() > 0)
					launchActivity(mainActivityClass);
			}
		});
	}

	protected void setSplashImage(ImageView imageView, String assetName) {
		try {
			splashImage.setImageBitmap(loadBitmap(assetName));
		} catch (Exception e) {
			Debug.w("SplashActivity", "setImage");
			Debug.w(e);
		}
	}

	protected void launchActivity(String activity) {
		try {
			if (activity != null && activity.length() > 0) {
				final Intent intent = new Intent();
				intent.setClassName(this, activity);
				startActivity(intent);
				// Zero animations suppress the window transition between the splash and the main
				// activity.
				overridePendingTransition(0, 0);
			}
		} catch (Exception e) {
			Debug.e("SplashActivity");
			Debug.e(e);
		}
		// The splash always finishes, even when the name is empty or starting the activity fails,
		// so there is no way back to it.
		finish();
	}

	protected Bitmap loadBitmap(final String filePath) {
		// Returns null when the asset cannot be opened, and the caller then sets a null bitmap.
		Bitmap bitmap = null;
		try {
			AssetManager assets = getResources().getAssets();
			InputStream is;
			is = assets.open(filePath);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			Debug.w("SplashActivity", "IOException");
			Debug.w(e);
		}
		return bitmap;
	}

	protected List<String> findSplashPaths() {

		List<String> splashPaths = new ArrayList<String>();

		// Collects every public field of TivicloudString whose name starts with splash_path_,
		// keeping values that are not null, not the text "null" and not empty. Play order follows
		// the order getFields returns, which Java does not define.
		for (Field f : TivicloudString.class.getFields()) {

			final String pattern = "splash_path_";
			if (f.getName().startsWith(pattern)) {

				try {
					final String path = (String) f.get(f.getName());

					if (path != null && !path.equals("null")
							&& path.length() > 0)
						splashPaths.add(path);
				} catch (IllegalArgumentException e) {
					Debug.w("SplashActivity", "IllegalArgumentException");
					Debug.w(e);
				} catch (IllegalAccessException e) {
					Debug.w("SplashActivity", "IllegalAccessException");
					Debug.w(e);
				}

			}
		}

		return splashPaths;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When another activity already roots this task, the splash finishes at once instead of
		// restarting the flow.
		if (!isTaskRoot()) {
			Debug.e("Tivicloud", "isTaskRoot , then return");
			finish();
			return;
		}

		Debug.i("Tivicloud", "SplashActivity onCreate");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		loadingDialog = new Dialog(this, TR.style.tivic_transparent_dialog);
		loadingDialog.setContentView(TR.layout.gg_dialog);
		TextView msg = (TextView) loadingDialog
				.findViewById(TR.id.gg_tv_loadingmsg);
		// The user cannot dismiss the dialog; only the permission callback closes it.
		loadingDialog.setCancelable(false);
		msg.setText(TivicloudString.network_loading_loading);
		loadingDialog.show();

		// Both outcomes dismiss the dialog and start the splash, so it runs whether or not the
		// check succeeded.
		PermissionHelper.listener = new ExitCallback() {

			@Override
			public void onExitSuccess() {
				loadingDialog.dismiss();
				startSplash();
			}

			@Override
			public void onExitCancel() {
				loadingDialog.dismiss();
				startSplash();
			}

		};

		PermissionHelper.checkPermissions(this);

	}

	/**
	 * 权限验证结果的回调方法
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Results go to PermissionHelper along with this activity. An exception there is logged,
		// and the superclass still receives the result.
		try {
			PermissionHelper.onRequestPermissionsResult(requestCode,
					permissions, grantResults, this);
		} catch (Exception e) {
			Debug.e(" throw exception");
			Debug.e(e);
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
