/*
 * Opens OriginalLoginActivity under each of the four combinations of AppConfig's close-Facebook
 * and close-guest flags and checks that exactly the closed buttons are GONE. setUp saves both
 * flags and tearDown restores them, so other tests see the app's own settings. Each round opens
 * the screen with doLogin and shuts it with its close button before the next round sets new flags.
 */
package com.jaltalor.ui.origin;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.jaltalor.utils.AppConfig;
import com.jaltalor.utils.TR;
import com.unity3d.player.UnityPlayer;
import com.zenvitec.tianci_hw.GameHost;
import com.zenvitec.tianci_hw.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The four login-stage layouts that the app settings choose between (only the default ones are opened by the login jobs). */
@RunWith(RobolectricTestRunner.class)
public class LoginStageVariantsTest {

    /**
     * Boxed so whatever the getters return, null included, is handed back unchanged in tearDown.
     */
    private Boolean closeFb;
    private Boolean closeGuest;

    @Before
    public void setUp() {
        UnityPlayer.sentMessages.clear();
        closeFb = AppConfig.getCloseFbUserRegister();
        closeGuest = AppConfig.getCloseGuestRegister();
    }

    @After
    public void tearDown() {
        AppConfig.setCloseFbUserRegister(closeFb);
        AppConfig.setCloseGuestRegister(closeGuest);
    }

    @Test
    public void eachVariantOpensWithItsClosedButtonsHidden() {
        MainActivity main = GameHost.launch(true);
        for (boolean fbClosed : new boolean[] {false, true}) {
            for (boolean guestClosed : new boolean[] {false, true}) {
                AppConfig.setCloseFbUserRegister(fbClosed);
                AppConfig.setCloseGuestRegister(guestClosed);
                // Each round needs a newly opened screen, because the flags are read when the
                // layout is shown.
                main.doLogin("");
                OriginalLoginActivity login = GameHost.next(main, OriginalLoginActivity.class);
                String variant = "fb closed " + fbClosed + ", guest closed " + guestClosed;
                assertEquals(variant, fbClosed ? View.GONE : View.VISIBLE,
                        login.findViewById(TR.id.gg_btn_facebook_login).getVisibility());
                assertEquals(variant, guestClosed ? View.GONE : View.VISIBLE,
                        login.findViewById(TR.id.gg_btn_guest_login).getVisibility());
                // Closing the screen before the next doLogin matters: AccountJobsTest shows a
                // doLogin while the screen is already open is ignored.
                login.findViewById(TR.id.gg_iv_close).performClick();
            }
        }
    }
}
