package com.zenvitec.tianci_hw;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

    @Test
    public void iconToGameSendsInitSuccess() {
        MainActivity main = GameHost.launch(true);
        main.setUnityGameObjectName("Game");
        assertTrue(GameHost.awaitMessage("OnInitSuccess;1"));
    }
}
