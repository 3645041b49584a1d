/*
 * Robolectric tests that drive the engine's event dispatcher and handlers directly, after setUp
 * clears the messages sent to Unity and starts the game. Recorder instances log each callback into
 * the shared calls list, and each test compares the whole list, so order matters. The tests expect
 * handler methods to be found on subclasses, a dispatch to be unaffected by changes to the handler
 * list made during it, duplicate registration to deliver once, and platform init to report its
 * result once.
 */
package com.jaltalor.engine;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.jaltalor.engine.TivicloudPlatform.PlatformInitCompleteCallback;
import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.event.AccountEvent;
import com.jaltalor.event.Event;
import com.jaltalor.event.Handle;
import com.jaltalor.event.PaymentEvent;
import com.jaltalor.event.exevent.ActivityPayResultEvent;
import com.jaltalor.event.handler.AccountEventHandler;
import com.jaltalor.event.handler.PaymentHandler;
import com.unity3d.player.UnityPlayer;
import com.zenvitec.tianci_hw.GameHost;
import com.zenvitec.tianci_hw.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/** Engine rules that no job reaches: the event dispatcher and handler codes no job produces. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {

    /**
     * JUnit creates a new test instance for each test method, so every test starts with an empty
     * list.
     */
    private final List<String> calls = new ArrayList<>();
    private MainActivity main;

    /** An account handler with a private catch-all handler method of its own. */
    private class Recorder extends AccountEventHandler {
        private final String name;
        Runnable onChange = () -> { };

        Recorder(String name) {
            this.name = name;
        }

        /**
         * Private and declared only on the subclass, so the dispatcher has to search the handler's
         * own class as well as AccountEventHandler; the expected lists show it running before the
         * typed callback.
         */
        @Handle(Event.class)
        private void everyEvent(Event event) {
            calls.add(name + " sees " + event.getClass().getSimpleName());
        }

        @Override
        protected void onAccountLogin() {
            calls.add(name + " login");
        }

        @Override
        protected void onAccountLogout() {
            calls.add(name + " logout");
        }

        @Override
        protected void onAccountChange() {
            calls.add(name + " change");
            // Runs after the entry is logged, so a hook that throws still leaves its change entry.
            onChange.run();
        }
    }

    @Before
    public void setUp() {
        // Messages from an earlier test would otherwise be seen by GameHost.sent.
        UnityPlayer.sentMessages.clear();
        main = GameHost.startGame();
    }

    private static void dispatch(Event event) {
        EngineController.getInstance().getEventDispatcher().dispatchEvent(event);
    }

    @Test
    public void dispatcherReachesPrivateMethodsUpTheChainAndCopiesOnWrite() {
        TivicloudPlatform platform = TivicloudPlatform.getInstance();
        Recorder first = new Recorder("first");
        Recorder second = new Recorder("second");
        Recorder late = new Recorder("late");
        // the first handler leaves and brings in another while the event is delivered, then fails
        first.onChange = () -> {
            platform.unRegisterEventHandler(first);
            platform.registerEventHandler(late);
            throw new IllegalStateException("a handler's own fault");
        };
        platform.registerEventHandler(first);
        platform.registerEventHandler(second);
        // Registered twice, yet each expected list shows a single delivery per dispatch.
        platform.registerEventHandler(second);

        dispatch(new AccountEvent(2));
        // first is removed and late added during this dispatch, yet delivery still follows the
        // list as it stood when dispatch began, and the exception thrown from first does not stop
        // second.
        assertEquals(asList("first sees AccountEvent", "first change", "second sees AccountEvent", "second change"), calls);
        calls.clear();
        dispatch(new AccountEvent(2));
        // The next dispatch sees the changed list: first gone, late appended after second.
        assertEquals(asList("second sees AccountEvent", "second change", "late sees AccountEvent", "late change"), calls);
    }

    /** Init without a callback still ends its version check; a proxy that can't load fails init once, no check after. */
    @Test
    public void initWithoutCallbackAndWithAProxyThatCannotLoad() throws Exception {
        // Reset so that the await can only pass through this init call.
        TivicloudPlatform.initSuccess = false;
        TivicloudPlatform.init(PlatformConfig.load(main), null);
        GameHost.await("the version check", () -> TivicloudPlatform.initSuccess);

        Constructor<PlatformConfig> config = PlatformConfig.class.getDeclaredConstructor(JSONObject.class);
        config.setAccessible(true);
        List<Integer> results = new ArrayList<>();
        // Cleared so the second init starts without the instance left by the first.
        TivicloudPlatform.instance = null;
        TivicloudPlatform.init(config.newInstance(new JSONObject("{\"extraSDK\":\"Missing\"}")), results::add);
        assertEquals(asList(PlatformInitCompleteCallback.INIT_FAILED), results);
    }

    @Test
    public void handlerCodesNoJobProducesReachTheirCallbacks() {
        Recorder account = new Recorder("account");
        TivicloudPlatform.registerAccountEvent(main, account);
        // Code 0 reaches onAccountLogin and 1 reaches onAccountLogout, each after the catch-all
        // method.
        dispatch(new AccountEvent(0));
        dispatch(new AccountEvent(1));
        assertEquals(asList("account sees AccountEvent", "account login", "account sees AccountEvent", "account logout"), calls);
        // the game's own account handler tells the game of a change (2) only
        assertFalse(GameHost.sent("OnLoginOut;float logout success"));

        // Its catch-all method takes every Event, so leaving it registered would add entries for
        // the payment events below.
        TivicloudPlatform.getInstance().unRegisterEventHandler(account);
        calls.clear();
        TivicloudPlatform.getInstance().registerEventHandler(new PaymentHandler() {
            @Override
            protected void onPaymentSuccess(PaymentEvent paymentEvent) {
                calls.add("success");
            }

            @Override
            protected void onPaymentFailed() {
                calls.add("failed");
            }

            @Override
            protected void onUserCancel() {
                calls.add("cancel");
            }

            @Override
            protected void onServerError() {
                calls.add("server error");
            }

            @Override
            protected void onPaymentProcessing() {
                calls.add("processing");
            }

            @Override
            protected void onUserTokenUnavailable() {
                calls.add("token unavailable");
            }
        });
        // a pay page answering "still processing" (ret 4), as PayActivity reports it
        dispatch(new ActivityPayResultEvent(4, "order-4", "gem_60"));
        // A SERVER_ERROR PaymentEvent reaches onServerError with no pay-page result involved.
        dispatch(new PaymentEvent(PaymentEvent.SERVER_ERROR, "order-3", "gem_60"));
        // Each event reaches exactly one callback, in dispatch order.
        assertEquals(asList("processing", "server error"), calls);
    }
}
