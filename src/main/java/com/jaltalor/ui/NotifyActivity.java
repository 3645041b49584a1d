/*
 * Shows a pager of notices parsed from a JSON array in the intent's data extra, with one fragment
 * and one indicator dot per notice. Paging moves the enabled dot and reports a notice when its
 * page is selected; the first notice is reported right after loading. Closing by button or back
 * key finishes the activity. If any notice was non-cancelable, the engine is first told the
 * notices were closed.
 */
package com.jaltalor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.network.ReportEventRequest;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.TR;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyActivity extends FragmentActivity {

	protected ViewPager viewPager;
	protected LinearLayout indicatorLayout;
	protected Button closeButton;
	protected NoticePagerAdapter pagerAdapter;
	private Notice[] notices;
	private NoticeFragment[] fragments;
	private int currentPage = 0;
	/**
	 * Stays true only while every loaded notice has cancelable true; it is the AND of all their
	 * flags.
	 */
	private boolean allCancelable = true;

	protected void cancel() {
		Debug.i("cancel??" + allCancelable);
		if (!allCancelable) {
			EngineController.getInstance().onNoticeClosed();
		}
		finish();
	}

	protected void reportNotice(Notice notice) {
		// The flag is cleared before the request is sent, so each notice is reported at most once
		// per activity instance, even when its page is selected again.
		if (notice.report) {
			notice.report = false;
			new NoticeReporter(notice.noticeId).execute();
		}
	}

	protected void loadNotices(String json) {
		try {
			viewPager = (ViewPager) findViewById(TR.id.gg_vp);
			indicatorLayout = (LinearLayout) findViewById(TR.id.gg_indicator);
			closeButton = (Button) findViewById(TR.id.gg_btn_notify_close);

			// A malformed array, or any exception inside the loop, ends the activity before the
			// pager is built.
			JSONArray jsonArray = new JSONArray(json);

			notices = new Notice[jsonArray.length()];
			fragments = new NoticeFragment[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Notice notice = new Notice(jsonObject);
				notices[i] = notice;

				fragments[i] = new NoticeFragment(notice);

				allCancelable &= notice.cancelable;

				View circleIndicator = new View(this);
				circleIndicator
						.setBackgroundResource(TR.drawable.gg_circle_indicator);
				circleIndicator.setEnabled(false);
				// Dots are 30 by 30 pixels, and every dot after the first gets a 10-pixel left
				// margin.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						30, 30);
				if (i != 0) {
					params.leftMargin = 10;
				}
				indicatorLayout.addView(circleIndicator, params);
			}
		} catch (Exception e) {
			Debug.w(e);
			finish();
			return;
		}

		pagerAdapter = new NoticePagerAdapter(this.getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		currentPage = 0;

		indicatorLayout.getChildAt(currentPage).setEnabled(true);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

				// The dot follows the page being scrolled, not only the settled page: the
				// previously enabled dot is turned off and the one at position is turned on.
				indicatorLayout.getChildAt(currentPage).setEnabled(false);
				indicatorLayout.getChildAt(position).setEnabled(true);

				currentPage = position;
			}

			@Override
			public void onPageSelected(int position) {
				Debug.d("onPageSelected " + position + " r = "
						+ notices[position].report);
				reportNotice(notices[position]);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		viewPager.setCurrentItem(0);
		// The pager already starts at page 0, so the first notice is reported directly here.
		reportNotice(notices[0]);
	}

	@Override
	public void onBackPressed() {
		cancel();

		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(EngineController.getInstance().getScreenOrientation());
		setContentView(TR.layout.gg_notify_activity);

		loadNotices(getIntent().getStringExtra("data"));
	}

	@Override
	protected void onDestroy() {
		Debug.i("Notify Activity onDestroy" + allCancelable);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Only logs the outcome of reporting a notice id; failures are not retried.
	 */
	static class NoticeReporter extends ReportEventRequest {
		public NoticeReporter(int noticeId) {
			super(noticeId);
		}

		@Override
		protected void onReportFailure(int code, String errorMsg) {
			Debug.i("reportEvent " + code);
		}

		@Override
		protected void onReportSuccess(JSONObject json) {
			Debug.i("reportEvent " + json.toString());
		}
	}

	public class Notice {
		public int noticeId = 0;
		public String subject = "";
		public String content = "";
		public String url = "";
		public boolean report = false;
		public boolean cancelable = true;
		public String action = "";
		public String buttonName = "";

		/**
		 * Keys are read in order, and a JSONException stops at the first missing or mistyped key,
		 * keeping the values read so far and defaults for the rest. If url is missing, for
		 * example, id, subject and content are set while report stays false and cancelable stays
		 * true.
		 */
		public Notice(JSONObject json) {
			try {
				noticeId = json.getInt("id");
				subject = json.getString("subject");
				content = json.getString("content");
				url = json.getString("url");
				report = json.getBoolean("report");
				cancelable = json.getBoolean("cancelable");
				action = json.getString("action");
				buttonName = json.getString("btn_name");
			} catch (JSONException e) {
				Debug.w(e);
			}
		}
	}

	public class NoticePagerAdapter extends FragmentPagerAdapter {

		public NoticePagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public int getCount() {
			// The adapter serves the prebuilt fragments, so the page count is fixed once loading
			// ends.
			return fragments.length;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments[position];
		}
	}

}
