// Stand-in for the Facebook SDK's FacebookCallback (com.facebook): the app's callback for the
// outcome of a login or dialog.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
