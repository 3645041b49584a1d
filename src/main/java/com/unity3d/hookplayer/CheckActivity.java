package com.unity3d.hookplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvitec.tianci_hw.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class CheckActivity extends Activity {

    private final String TAG = "CheckActivity";
    private final String VersionKey = "SoVersion_Local_Key";
    private final String PatchCacheKey = "Patch_Cache_Version_Local_Key";
    private boolean isFake;

    private Timer unpackTimer;
    private StrokeTextView text;

    private int versionNow = 0;
    private String md5Code;
    private String updatePath;
    private String patchPath;
    private boolean use7z = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        updatePath = getFilesDir().getPath() + File.separator + UpdateFolder;
        patchPath = getFilesDir().getPath() + File.separator + "patch.zip";
        if(new File(getFilesDir().getPath() + File.separator + "fake.tag").exists()){
            isFake = true;
        }else if(new File(getExternalFilesDir(null).getPath() + File.separator + "fake.tag").exists()){
            isFake = true;
        }
        if(isFake){
            toastTip("fake mode");
        }

        //screen always on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        View decorView = getWindow().getDecorView();
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(0);
        decorView.setSystemUiVisibility(flags);

        try {
            Bitmap bitmap = BitmapFactory.decodeStream(getResources().getAssets().open("bg.jpg"));
            RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ImageView iv = new ImageView(this);
            iv.setImageBitmap(bitmap);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addContentView(iv, layoutParam);

            layoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            text = new StrokeTextView(this);
            addContentView(text, layoutParam);

            text.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            text.borderText.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            text.setBottom(5);
            text.borderText.setBottom(5);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                text.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                text.borderText.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            }

            setTip(getStringValue("loadingTip", "string"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                init();
            }
        }).start();
    }

    private void init() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        int localVersion = preferences.getInt(VersionKey, 0);
        int resVersion = Integer.parseInt(getStringValue("soRes", "string"));
        if (resVersion >= localVersion) {
            if (resVersion > 0) {
                Log.d(TAG, "new package installed. delete old fix so>" + resVersion);
                deleteFile(new File(updatePath));
                deleteFile(new File(patchPath));

                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(VersionKey, resVersion);
                editor.apply();
                editor.commit();
            }
        }
        File file = new File(updatePath);
        if (!file.exists()) {
            file.mkdir();
        }

        downloadConfig();
    }

    private void startGameLogic() {
        Log.d(TAG, "hot check > " + updatePath);
        Boostrap.initBaseSo(getApplication().getApplicationContext().getFilesDir().getPath());
        Log.d(TAG, "startGame");

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void toastTip(final String content) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CheckActivity.this, content, Toast.LENGTH_LONG).show();
            }
        });
    }

    private int netErrorNum = 0;
    private void showNetError() {
        netErrorNum++;
        if (netErrorNum < 2) {
            Log.d(TAG, "失败自动下载>" + netErrorNum);
            downloadConfig();
            return;
        }
        netErrorNum = 0;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(CheckActivity.this);
                builder.setCancelable(false);
                builder.setTitle(getStringValue("titleTip", "string"));
                builder.setMessage(getStringValue("noNetTip", "string"));

                builder.setPositiveButton(getStringValue("yesTip", "string"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        downloadConfig();
                    }
                });
                builder.setNegativeButton(getStringValue("noTip", "string"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }
                });

                builder.show();
            }
        });
    }

    private float fakeProgress = 0;

    private void startUnpackResFakeProgress() {
        if(unpackTimer != null){
            return;
        }
        final String tip = getStringValue("unpackResTip", "string");
        unpackTimer = new Timer();
        TimerTask t = new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fakeProgress += (2 * Math.random());
                        if(fakeProgress > 100){
                            fakeProgress = 100;
                        }
                        setTip(String.format(tip, fakeProgress));
                    }
                });
            }
        };
        unpackTimer.schedule(t, 0, 100);
    }
    private void completeUnpackResFakeProgress(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String tip = getStringValue("unpackResTip", "string");
                setTip(String.format(tip, (float) 100));
                if (unpackTimer != null) {
                    unpackTimer.cancel();
                }
                unpackTimer = null;
            }
        });
    }
    private void updateProgress(long maxValue, long curValue) {
        final float up = (float) curValue / 1024 / 1024;
        final float max = (float) maxValue / 1024 / 1024;
        final String tip = getStringValue("downloadTip", "string");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setTip(String.format(tip, up, max));
            }
        });
    }

    private void setTip(String value) {
        text.setText(value);
        text.borderText.setText(value);
    }

    private final String UpdateFolder = "sof";

    private void downloadConfig() {
        Log.d(TAG, "开始下载config文件");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setTip(getStringValue("loadingTip", "string"));
            }
        });

        new WWW(getConfigUrl(), null, null,
                new WWW.IResult() {
                    @Override
                    public void OnFinish(boolean succ, byte[] bs) {
                        if (succ) {
                            String string = new String(bs);
                            Log.d(TAG, string);
                            JsonParser parser = new JsonParser();
                            boolean audit = false;
                            try {
                                JsonObject config = (JsonObject) parser.parse(string);
                                if (config.has("auditing")) {
                                    audit = config.get("auditing").getAsBoolean();
                                }
                                if (config.has("underMark") && config.get("underMark").getAsBoolean()) {
                                    audit = true;
                                }
                                versionNow = config.get("soRes").getAsInt();
                                if (config.get("soMd5") != null) {
                                    md5Code = config.get("soMd5").getAsString();
                                }
                            } catch (RuntimeException e) {
                                // a malformed config or one without soRes counts as a failed download
                                showNetError();
                                return;
                            }
                            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
                            int localVersion = preferences.getInt(VersionKey, 0);

                            if (!audit && versionNow > localVersion) {
                                Log.d(TAG, "有更新开始下载so");
                                downloadPatch(versionNow);
                            } else {
                                Log.d(TAG, "没有更新");
                                startGameLogic();
                            }
                        } else {
                            showNetError();
                        }
                    }
                }).Start();
    }

    private void downloadPatch(int version) {
        File path = new File(patchPath);
        if (!path.getParentFile().exists()) {
            path.getParentFile().mkdir();
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        int cacheVersion = preferences.getInt(PatchCacheKey, 0);
        if(cacheVersion < version){
            editor.putInt(PatchCacheKey, version);
            editor.apply();
            editor.commit();
            if (path.exists()) {
                path.delete();
            }
        }
        File oldDir = new File(updatePath);
        if (oldDir.exists()) {
            deleteFile(oldDir);
        }
        oldDir.mkdir();

        new WWW(getSoUrl(version), patchPath, new WWW.IProgress() {
            @Override
            public void OnProgress(long max, long current) {
                updateProgress(max, current);
            }

            @Override
            public void OnFinish(boolean succ) {
                if (succ) {
                    if (md5Code != null && md5Code.length() > 0) {
                        String md5 = getFileMD5(patchPath);
                        Log.d(TAG, "so下载完成，md5校验>" + md5 + ">" + md5Code);
                        if (!md5Code.contains(md5)) {
                            deleteFile(new File(patchPath));
                            downloadPatch(versionNow);
                            toastTip("error md5");
                            return;
                        }
                    }

                    startUnpackResFakeProgress();
                    Log.d(TAG, "更新so解压");
                    boolean unpacked;
                    if(use7z){
                        unpacked = Unzip.Extract7Z(patchPath, updatePath, null);
                    }else {
                        unpacked = Unzip.ExtractZip(patchPath, updatePath, null);
                    }
                    if (!unpacked) {
                        showNetError();
                        return;
                    }

                    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt(VersionKey, versionNow);
                    editor.apply();
                    editor.commit();

                    deleteFile(new File(patchPath));

                    String cachePath = getExternalFilesDir("").getPath() + "/il2cpp";
                    deleteFile(new File(cachePath));
                    Log.d(TAG, "so更新完成，删除il2cpp assets缓存文件>" + cachePath);

                    Boostrap.setDataDir(getApplication().getApplicationContext().getFilesDir().getPath(), updatePath);
                    completeUnpackResFakeProgress();
                    startGameLogic();
                } else {
                    showNetError();
                }
            }
        }, null).Start();
    }

    private String getConfigUrl() {
        String url = getStringValue("configUrl", "string");
        if(isFake){
            url = url.replaceAll("version_config.json", "version_config_fake.json") + "?" + Calendar.getInstance().getTimeInMillis();
        }else {
            url = url + "?" + Calendar.getInstance().getTimeInMillis();
        }
        return url;
    }

    private String getSoUrl(int versionNow) {
        String abi = useArm64So() ? "v8" : "v7";
        return String.format(getStringValue("soUrl", "string"), versionNow, abi) + "?" + versionNow;
    }

    public String getStringValue(String name, String type) {
        int id = getResources().getIdentifier(name, type, getPackageName());
        if (id == 0) {
            return "...";
        }
        switch (type) {
            case "bool":
                return String.valueOf(getResources().getBoolean(id));
            case "int":
                return String.valueOf(getResources().getInteger(id));
            case "string":
                return getResources().getString(id);
            default:
                return "";
        }
    }

    private boolean useArm64So() {
        //判断CPU
        String abi;
        Log.e(TAG, "cpu abi >" + Build.CPU_ABI);
        abi = Build.CPU_ABI;
        abi = abi.toLowerCase();
        if (abi.equals("x86")) {
            return false;
        }
        if (abi.contains("arm")) {
            return abi.contains("64");
        } else { //读取cpu文件获取真实的cpu信息
            String cpuInfo = "";
            try {
                byte[] bs = new byte[1024];
                RandomAccessFile cpufile = new RandomAccessFile("/proc/cpuinfo", "r");
                cpufile.read(bs);
                cpufile.close();
                cpuInfo = new String(bs);
                int index = cpuInfo.indexOf(0);
                if (index != -1) {
                    cpuInfo = cpuInfo.substring(0, index);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.e(TAG, "cpu str >" + cpuInfo);
            cpuInfo = cpuInfo.toLowerCase();
            if (cpuInfo.contains("64")) {
                return true;
            }
        }
        return false;
    }

    static boolean deleteFile(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                for (File f : file.listFiles()) {
                    deleteFile(f);
                }
            }
            return file.delete();//如要保留文件夹，只删除文件，请注释这行
        }
        return false;
    }

    public String getFileMD5(String clientFileName) {
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024 * 1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(clientFileName);
            while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                digest.update(buffer, 0, len);
            }
            BigInteger bigInt = new BigInteger(1, digest.digest());
            return bigInt.toString(16).toUpperCase();
        } catch (Exception e) {
            Log.d(TAG, "计算md5码错误>" + clientFileName);
            e.printStackTrace();
            return "";
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
