/*
 * Runs the base application's setup first, then installs multidex so that classes in secondary dex
 * files can load.
 */
package com.zenvitec.tianci_hw;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.jaltalor.engine.TivicloudApplication;

public class GameApplication extends TivicloudApplication
{
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
