/*
 * Shows an editable preview of a pending share request and sends it to a named platform when the
 * user confirms. onCreate takes the request from ShareManager.ShareRequest.Holder and clears the
 * holder. It then fills the message box, app name, description, caption and optional picture, and
 * reads the target platform from the launch intent's "platform_name" extra. The share button
 * copies the edited text back into the request before passing it to that platform's requestShare.
 * Back dispatches a ShareEvent with code 4 and closes, and start, stop and activity results are
 * forwarded to TivicloudPlatform.
 */
package com.jaltalor.ui.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltalor.engine.TivicloudPlatform;
import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.event.ShareEvent;
import com.jaltalor.manager.ShareManager;
import com.jaltalor.utils.Debug;
import com.jaltalor.utils.TR;

public class ShareActivity extends Activity{

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded before the base call, so the platform layer sees every result this activity
        // receives.
        TivicloudPlatform.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        Debug.i("ShareActivity", "onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode );
    }

    @Override
    public void onBackPressed() {
        // Back sends no share; it only dispatches ShareEvent code 4 with a null payload, then
        // closes.
        EngineController.getInstance().getEventDispatcher().dispatchEvent(new ShareEvent(4, null));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features can't be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only the two fixed orientations are copied from the engine; any other value leaves the
        // system default in place.
        if ( EngineController.getInstance().getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE )
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else if (EngineController.getInstance().getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(TR.layout.gg_origin_share_view);
        final Intent intent = this.getIntent();
        // The request is handed over through a static holder and consumed once
        final ShareManager.ShareRequest shareRequest = ShareManager.ShareRequest.Holder.request;
        ShareManager.ShareRequest.Holder.request = null;
        if (shareRequest == null) { // recreated after the request was taken: the share can't go on
            EngineController.getInstance().getEventDispatcher().dispatchEvent(new ShareEvent(1, null));
            finish();
            return;
        }

        // A missing extra leaves platformName null, and that value is passed unchanged to
        // getPlatform when the button is clicked.
        final String platformName = intent.getStringExtra("platform_name");

        final EditText editText = (EditText) this.findViewById(TR.id.gg_et_share);
        editText.setText(shareRequest.getMessage());

        ((TextView) findViewById(TR.id.gg_tv_share_appname)).setText(shareRequest.getAppName());
        ((TextView)findViewById(TR.id.gg_tv_share_description)).setText(shareRequest.getDescription());
        ((TextView) findViewById(TR.id.gg_tv_share_caption)).setText(shareRequest.getCaption());
        findViewById(TR.id.gg_tv_sharebtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The edited text replaces the request's message before sending, so the platform
                // receives what the user typed.
                shareRequest.setMessage(editText.getText().toString());
                EngineController.getInstance().getPlatformManager().getPlatform(platformName).requestShare(shareRequest);
                ShareActivity.this.finish();
            }
        });

        if (null != shareRequest.getPictureSource()) {
            ImageView pictureImageView = (ImageView) findViewById(TR.id.gg_iv_share_image);
            pictureImageView.setImageBitmap(shareRequest.getPictureSource());
        } else {
            // Without a picture the image view is removed from the layout (GONE) rather than left
            // as empty space.
            findViewById(TR.id.gg_iv_share_image).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        TivicloudPlatform.getInstance().onActivityStart();
        super.onStart();
        Debug.i("ShareActivity", "onStart");
    }

    @Override
    protected void onStop() {
        TivicloudPlatform.getInstance().onActivityStop();
        super.onStop();
        Debug.i("ShareActivity", "onStop");
    }

}
