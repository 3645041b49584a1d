/*
 * Builds a notice page in code: a scroll view around a vertical layout holding the subject, the
 * content and an optional link button. The constructor that takes a notice stores its four texts
 * in the arguments bundle. onCreateView reads them back through getArgument, which turns any
 * missing value into an empty string.
 */
package com.jaltalor.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaltalor.utils.Debug;
import com.jaltalor.utils.DimensionUtils;

/**
 * One page of NotifyActivity's pager: the notice's subject, its content and, when the notice has
 * a url, a button named by buttonName that opens it. The texts are kept in the arguments, so a
 * fragment the system re-creates through the no-arg constructor shows the same notice.
 */
public class NoticeFragment extends Fragment {

	/**
	 * These Bundle keys are shared by the constructor and onCreateView; changing one side without
	 * the other leaves that text empty.
	 */
	private static final String KEY_SUBJECT = "subject";
	private static final String KEY_CONTENT = "content";
	private static final String KEY_URL = "url";
	private static final String KEY_BUTTON_NAME = "buttonName";

	public NoticeFragment() {
	}

	public NoticeFragment(NotifyActivity.Notice notice) {
		Bundle args = new Bundle();
		args.putString(KEY_SUBJECT, notice.subject);
		args.putString(KEY_CONTENT, notice.content);
		args.putString(KEY_URL, notice.url);
		args.putString(KEY_BUTTON_NAME, notice.buttonName);
		setArguments(args);
	}

	private String getArgument(String key) {
		Bundle args = getArguments();
		// Missing arguments and a missing key both yield an empty string, so the views never get
		// null and the url length test below needs no null check.
		if (args == null || args.getString(key) == null) {
			return "";
		}
		return args.getString(key);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		// url is final so that the click listener below can capture it.
		final String url = getArgument(KEY_URL);
		// One 12 dp spacing, converted to pixels once, serves as the outer padding and as the top
		// margin of both the content and the button.
		int padding = DimensionUtils.dpToPx(12);

		// The ScrollView lets content longer than the screen scroll. It is the root view returned
		// to the fragment manager, which attaches it to the container.
		ScrollView scrollView = new ScrollView(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		scrollView.addView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView subjectView = new TextView(context);
		subjectView.setText(getArgument(KEY_SUBJECT));
		subjectView.setTextColor(Color.BLACK);
		subjectView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		subjectView.setTypeface(Typeface.DEFAULT_BOLD);
		subjectView.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.addView(subjectView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView contentView = new TextView(context);
		contentView.setText(getArgument(KEY_CONTENT));
		contentView.setTextColor(Color.DKGRAY);
		contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		contentParams.topMargin = padding;
		layout.addView(contentView, contentParams);

		// A notice without a url has nothing to open, so it gets no button.
		if (url.length() > 0) {
			Button button = new Button(context);
			button.setText(getArgument(KEY_BUTTON_NAME));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// No app to open the link is only logged.
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					} catch (Exception e) {
						Debug.w(e);
					}
				}
			});
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			buttonParams.topMargin = padding;
			// The button keeps its natural width and is centered, while the two texts span the
			// full width.
			buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
			layout.addView(button, buttonParams);
		}

		return scrollView;
	}
}
