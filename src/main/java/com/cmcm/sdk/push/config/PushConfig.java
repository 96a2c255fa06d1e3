/*
 * Loads a JSON asset named "cmpush_config" once into a process-wide singleton and exposes
 * per-channel keys and region-specific server URLs. The constructor reads and parses the asset
 * immediately. setRegion must be called before the URL getters, which return an empty string while
 * the region is neither DOMESTIC nor OVERSEAS. A missing channel section leaves its key holder
 * null, so the matching getters return null.
 */
package com.cmcm.sdk.push.config;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

import com.cmcm.sdk.model.PushSdk;

/**
 * Responsible for reading and parsing the data in the configuration file.
 */

public class PushConfig {
    private static PushConfig instance;
    private boolean loaded = false;

    private ChannelKeys xiaomiKeys;
    private ChannelKeys gcmKeys;

    private String domesticUrl;
    private String overseasUrl;

    private String appFlag;

    private ChannelKeys oppoKeys;
    private ChannelKeys huaweiKeys;

    private PushSdk.Region region;

    private PushConfig(Context context) {
        loadConfig(context);
    }

    /**
     * Creates the instance on the first call with a non-null context. Until then a null context
     * yields null, and once it exists later calls ignore their context.
     */
    public static synchronized PushConfig getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new PushConfig(context);
        }
        return instance;
    }

    public void setRegion(PushSdk.Region region) {
        this.region = region;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Reads the whole asset in 1024-byte chunks and decodes it with
     * ByteArrayOutputStream.toString, which uses the platform default charset. Any read failure is
     * swallowed and leaves loaded false. Parse errors are caught inside parseConfig, so loaded
     * becomes true once the asset is read, even if no field was set.
     */
    private void loadConfig(Context context) {

        if (isLoaded() || context == null) {
            return;
        }

        try {
            AssetManager assets = context.getAssets();
            InputStream is = assets.open("cmpush_config");
            byte[] buffer = new byte[1024];
            int len = 0;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((len = is.read(buffer)) > 0) {
                bos.write(buffer, 0, len);
            }
            is.close();
            String content = bos.toString();
            parseConfig(content);
            loaded = true;
        } catch (Exception e) {

        }

    }

    /**
     * optString returns an empty string for absent keys, so the app flag and URL fields become ""
     * rather than null when the file lacks them. For gcm only "sendid" is kept, stored as appId.
     */
    private void parseConfig(String content) {
        if (content == null || content.length() == 0) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(content);
            appFlag = jsonObject.optString("appflag");
            domesticUrl = jsonObject.optString("domesticurl");
            overseasUrl = jsonObject.optString("overseasurl");

            JSONObject gcmO = jsonObject.optJSONObject("gcm");
            if (gcmO != null) {
                gcmKeys = new ChannelKeys();
                gcmKeys.appId = gcmO.optString("sendid");
            }

            JSONObject xiaomiO = jsonObject.optJSONObject("xiaomi");
            if (xiaomiO != null) {
                xiaomiKeys = new ChannelKeys();
                xiaomiKeys.appId = xiaomiO.optString("appid");
                xiaomiKeys.appKey = xiaomiO.optString("appkey");
            }
            JSONObject oppoO = jsonObject.optJSONObject("oppo");
            if (oppoO != null) {
                oppoKeys = new ChannelKeys();
                oppoKeys.appId = oppoO.optString("appid");
                oppoKeys.appKey = oppoO.optString("appkey");
                oppoKeys.appSecret = oppoO.optString("appsecret");
            }
            JSONObject huaweiO = jsonObject.optJSONObject("huawei");
            if (huaweiO != null) {
                huaweiKeys = new ChannelKeys();
                huaweiKeys.appId = huaweiO.optString("appid");
                huaweiKeys.appKey = huaweiO.optString("appkey");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String getXiaomiAppId() {
        return xiaomiKeys == null ? null : xiaomiKeys.appId;
    }

    public String getXiaomiAppKey() {
        return xiaomiKeys == null ? null : xiaomiKeys.appKey;
    }

    public String getOppoAppKey() {
        return oppoKeys == null ? null : oppoKeys.appKey;
    }

    public String getOppoAppSecret() {
        return oppoKeys == null ? null : oppoKeys.appSecret;
    }

    public String getAppFlag() {
        return appFlag;
    }

    /**
     * With region DOMESTIC the result is domesticUrl followed by "/rpc/device/register"; an empty
     * domesticurl leaves just the path, and a null region gives "".
     */
    public String getRegisterUrl() {
        if (region == PushSdk.Region.DOMESTIC) {
            return domesticUrl + "/rpc/device/register";
        } else if (region == PushSdk.Region.OVERSEAS) {
            return overseasUrl + "/rpc/device/register";
        }
        return "";
    }

    public String getFeedbackUrl() {
        if (region == PushSdk.Region.DOMESTIC) {
            return domesticUrl + "/rpc/feedback/android";
        } else if (region == PushSdk.Region.OVERSEAS) {
            return overseasUrl + "/rpc/feedback/android";
        }
        return "";
    }

    public String getBindUrl() {
        if (region == PushSdk.Region.DOMESTIC) {
            return domesticUrl + "/rpc/user/bind";
        } else if (region == PushSdk.Region.OVERSEAS) {
            return overseasUrl + "/rpc/user/bind";
        }
        return "";
    }

    /**
     * Holds one channel's credentials; any field parseConfig does not set stays null.
     */
    private class ChannelKeys {
        String appId;
        String appKey;
        String appSecret;
    }

}
