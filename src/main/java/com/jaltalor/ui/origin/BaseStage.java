/*
 * Base for the stage fragments that OriginalLoginActivity flips between. Subclasses check input
 * through the validate methods. Each one asks InputValidator for an error hint and, when a hint
 * comes back, reports it through showError as a toast plus a shake of the host's stage container.
 * finishLogin ends the whole flow: it may dispatch a login event, then tells EngineController the
 * login UI closed, then finishes the activity. clearInputs and onStageBack are empty hooks that
 * the activity calls when it switches stages and when back is pressed.
 */
package com.jaltalor.ui.origin;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.event.UserLoginEvent;
import com.jaltalor.utils.InputValidator;

public abstract class BaseStage extends Fragment {
    protected void clearInputs() {

    }

    /**
     * With notify true, a UserLoginEvent with code 1 and no user is dispatched before
     * onLoginClosed. Stages pass false after a successful login, because EngineController has
     * already been told of the user, and true when the user backs out or closes.
     */
    protected void finishLogin(boolean notify) {
        if (notify) {
            EngineController.getInstance().getEventDispatcher().dispatchEvent(new UserLoginEvent(1, null));
        }
        EngineController.getInstance().onLoginClosed();
        getActivity().finish();
    }

    /**
     * A null hint means the input passed. The other validators follow the same pattern, so a false
     * result has already shown the error and shaken the stage.
     */
    protected boolean validateAccount(String username) {
        String errorHint = InputValidator.validateUsername(username);
        if (errorHint != null) {
            showError(errorHint);
            return false;
        }
        return true;
    }

    protected boolean validatePasswordConfirm(String password, String confirmPwd) {
        String errorHint = InputValidator.validateConfirmPassword(password, confirmPwd);
        if (errorHint != null) {
            showError(errorHint);
            return false;
        }
        return true;
    }

    protected void onStageBack() {

    }

    protected boolean validatePassword(String password) {
        String errorHint = InputValidator.validatePassword(password);
        if (errorHint != null) {
            showError(errorHint);
            return false;
        }
        return true;
    }

    /**
     * The cast requires the host activity to be an OriginalLoginActivity; any other host throws
     * here.
     */
    protected void shakeActivity() {
        ((OriginalLoginActivity) getActivity()).shakeStage();
    }

    protected boolean validateEmail(String email) {
        String errorHint = InputValidator.validateEmail(email);
        if (errorHint != null) {
            showError(errorHint);
            return false;
        }
        return true;
    }

    protected void showError(String errorHint) {
        EngineController.getInstance().showToast(errorHint);
        shakeActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }
}
