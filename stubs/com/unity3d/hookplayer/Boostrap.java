// Stand-in for the Java face of the game engine's native loader (com.unity3d.hookplayer.Boostrap):
// no native library here, so it logs the directories it is given and records the ones tests read.
package com.unity3d.hookplayer;

import android.util.Log;

public class Boostrap {

    private static final String TAG = "Boostrap";

    /** The directory the base libraries would be loaded from (initBaseSo). */
    public static String baseSoDir;
    /** The hot-update directory given by setDataDir (beside the app's data directory). */
    public static String updateDir;

    public static void initBaseSo(String dir) {
        Log.d(TAG, "initBaseSo " + dir);
        baseSoDir = dir;
    }

    public static void setDataDir(String dir, String updatePath) {
        Log.d(TAG, "setDataDir " + dir + " , " + updatePath);
        updateDir = updatePath;
    }
}
