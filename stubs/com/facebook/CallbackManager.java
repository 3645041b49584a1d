// Stand-in for the Facebook SDK's CallbackManager (com.facebook): the activity results the app
// forwards reach the callback registered for their request code (login 0xface, one per dialog).
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class CallbackManager {

    /** Extra of a screen's answer that carries an error message. */
    public static final String EXTRA_ERROR = "com.facebook.stub.ERROR";

    private final Map<Integer, ResultHandler<?>> handlers = new HashMap<>();

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** The results that come back with requestCode go to handler (one per code, the last wins). */
    public void registerHandler(int requestCode, ResultHandler<?> handler) {
        handlers.put(requestCode, handler);
    }

    /** Returns false when no callback is registered for requestCode. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultHandler<?> handler = handlers.get(requestCode);
        if (handler == null) {
            return false;
        }
        handler.handle(resultCode, data);
        return true;
    }

    /**
     * No Facebook app or web dialog here: the stand-in screens answer at once. This hands the answer
     * (null: the user closed the screen, RESULT_CANCELED) back to the activity that opened the
     * screen the way Android returns an activity result: later, on the main thread, into the
     * activity's onActivityResult, from where the app forwards it to its CallbackManager.
     */
    public static void returnResult(final Activity activity, final int requestCode, final Answer answer) {
        final int resultCode = answer == null ? Activity.RESULT_CANCELED : answer.resultCode;
        final Intent data = answer == null ? null : answer.data;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(activity, requestCode, resultCode, data);
                } catch (NoSuchMethodException | IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                }
            }
        });
    }

    /**
     * A screen's answer: a result code and its data. Each stand-in login or dialog has a public
     * static test seam holding one (set only by test code); success answers come from that
     * component's successAnswer(...) (the invite's is RESULT_OK with its data as extras),
     * failures from error(message).
     */
    public static final class Answer {

        private final int resultCode;
        private final Intent data;

        public Answer(int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }

        /** The screen failed with message: the callback's onError gets a FacebookException. */
        public static Answer error(String message) {
            return new Answer(Activity.RESULT_CANCELED, new Intent().putExtra(EXTRA_ERROR, message));
        }
    }

    /** Turns one kind of screen's answer into its callback: onError, onSuccess or onCancel. */
    public abstract static class ResultHandler<RESULT> {

        private final FacebookCallback<RESULT> callback;

        protected ResultHandler(FacebookCallback<RESULT> callback) {
            this.callback = callback;
        }

        /** The success result a RESULT_OK answer carries. */
        protected abstract RESULT readResult(Intent data);

        void handle(int resultCode, Intent data) {
            if (data != null && data.hasExtra(EXTRA_ERROR)) {
                callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
            } else if (resultCode == Activity.RESULT_OK) {
                callback.onSuccess(readResult(data));
            } else {
                callback.onCancel();
            }
        }
    }
}
