/*
 * Connects the Facebook SDK share and app-invite dialogs to the engine's share requests and
 * reports each outcome as a ShareEvent on the engine's event dispatcher. The constructor creates
 * one CallbackManager and registers an engine handler that forwards every ActivityResultEvent to
 * it. That forwarding is what lets the dialogs' callbacks fire after the SDK activity returns.
 * requestShare picks a dialog by share mode and registers a callback on that same manager. It then
 * shows content built from the request, or dispatches a failure event at once when the needed
 * fields are missing. The events use code 0 for success, 4 for cancel and 1 for failure.
 */
package com.jaltalor.engine.thirdplatform;

import android.app.Activity;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.event.Handle;
import com.jaltalor.event.ShareEvent;
import com.jaltalor.event.exevent.ActivityResultEvent;
import com.jaltalor.event.handler.EventHandler;
import com.jaltalor.manager.ShareManager;
import com.jaltalor.utils.Debug;

import java.util.Map;

public class FacebookPlatform extends BaseThirdPlatform {

    /**
     * Shared by every dialog this instance opens, because the activity-result handler forwards
     * only to this one manager.
     */
    private CallbackManager callbackManager;

    public FacebookPlatform(final Map<String,String> params) {
        super(params);
        Debug.d(TAG,"FacebookPlatform");

        // Created before the handler below is registered, so a forwarded result never reaches a
        // null manager.
        callbackManager = CallbackManager.Factory.create();

        //注册回调
        EngineController.getInstance().getEventDispatcher().registerEventHandler(new EventHandler() {
            // Passes request code, result code and intent data through unchanged, so the SDK can
            // match the result to the dialog that started it.
            @Handle(ActivityResultEvent.class)
            private void onActivityResult(ActivityResultEvent activityResultEvent){
                Debug.i(TAG,"onActivityResult " + activityResultEvent.getRequestCode());
                callbackManager.onActivityResult(activityResultEvent.getRequestCode(),
                        activityResultEvent.getResultCode(), activityResultEvent.getData());
            }
        });
    }

    @Override
    public void requestLogin() {
    }

    @Override
    public int getIconResource() {
        return 0;
    }

    @Override
    public String getName() {
        return "Facebook";
    }

    @Override
    public void requestShare(final ShareManager.ShareRequest request) {
        Debug.d(TAG,"requestShare");
        // share mode 1 is an app invite, anything else is a normal share
        if(request.getShareMode() != 1) {
            // The dialog needs an Activity, so the engine context must be one; any other context
            // makes this cast throw ClassCastException.
            ShareDialog shareDialog = new ShareDialog((Activity) EngineController.getInstance().getContext());

            //注册回调
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    Debug.d(TAG, "share success");
                    //dispatch share succes event
                    EngineController.getInstance().getEventDispatcher().dispatchEvent(new ShareEvent(0, result.getPostId()));
                }

                @Override
                public void onCancel() {
                    Debug.d(TAG, "share cancel");
                    //dispatch share cancel event
                    EngineController.getInstance().getEventDispatcher().dispatchEvent(new ShareEvent(4, null));
                }

                @Override
                public void onError(FacebookException e) {
                    Debug.d(TAG, "share error" + e.toString());
                    //dispatch share failed event
                    EngineController.getInstance().getEventDispatcher().dispatchEvent(new ShareEvent(1, e.toString()));
                }
            });

            // The link wins over the picture, so a request with both shares only the link. Only
            // null is checked, so an empty link string is still parsed and shown.
            if (request.getTargetLink() != null) {
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(request.getTargetLink()))
                        .build();
                shareDialog.show(linkContent);
            } else if (request.getPictureSource() != null) {
                SharePhoto sharePhoto = new SharePhoto.Builder()
                        .setBitmap(request.getPictureSource())
                        .build();
                SharePhotoContent photoContent = new SharePhotoContent.Builder()
                        .addPhoto(sharePhoto)
                        .build();
                shareDialog.show(photoContent);
            } else {
                //dispatch share failed event
                EngineController.getInstance().getEventDispatcher().dispatchEvent(new ShareEvent(1, "Error Params"));
            }
        }else{
            // Share mode 1 sends an app invite instead of a post, using the same shared callback
            // manager.
            AppInviteDialog dialog = new AppInviteDialog((Activity) EngineController.getInstance().getContext());

            dialog.registerCallback(callbackManager, new FacebookCallback<AppInviteDialog.Result>() {
                @Override
                public void onSuccess(AppInviteDialog.Result result) {
                    // The payload here is the string form of the result data bundle rather than a
                    // post id.
                    Debug.d(TAG,"share success");
                    //dispatch share succes event
                    EngineController.getInstance().getEventDispatcher().dispatchEvent(new ShareEvent(0,result.getData().toString()));
                }

                @Override
                public void onCancel() {
                    Debug.d(TAG,"share cancel");
                    //dispatch share cancel event
                    EngineController.getInstance().getEventDispatcher().dispatchEvent(new ShareEvent(4,null));
                }

                @Override
                public void onError(FacebookException error) {
                    Debug.d(TAG,"share error = " + error.toString());
                    //dispatch share failed event
                    EngineController.getInstance().getEventDispatcher().dispatchEvent(new ShareEvent(1,error.toString()));
                }
            });

            // Both links must be non-null and non-empty. For example, a target link with an empty
            // picture link skips the dialog and dispatches code 1 with "Error Params".
            if(request.getTargetLink() != null && !request.getTargetLink().isEmpty()
                    && request.getPictureLink() != null && !request.getPictureLink().isEmpty()) {
                AppInviteContent content = new AppInviteContent.Builder()
                        .setApplinkUrl(request.getTargetLink())
                        .setPreviewImageUrl(request.getPictureLink())
                        .build();
                dialog.show(content);
            }else{
                //dispatch share failed event
                EngineController.getInstance().getEventDispatcher().dispatchEvent(new ShareEvent(1,"Error Params"));
            }
        }
    }

    private static final String TAG = "FacebookPlatform";
}
