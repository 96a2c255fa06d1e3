/*
 * Collects app and device values through DeviceUtils, PushSdk and a stored bind string, and turns
 * them into "&key=value" query fragments with ParamUtils.encode. buildAppParams, buildDeviceParams
 * and buildQueryString only return strings, skipping a value when it is empty or equals
 * "PARAM_ERROR", depending on the field. buildParams and appendExtraParams also append fragments
 * to a caller's StringBuilder. While doing so they compare each fragment with registerControl and
 * return a marker: the first key whose fragment is absent from it or is accepted by
 * ParamUtils.matchesParam, "bind_device" or "unBind_device" for the bind state, or an empty
 * string. The getters read fresh values on every call through the current context, which SdkState
 * may swap via setContext.
 */
package com.cmcm.sdk.push.config;

import android.content.Context;
import android.text.TextUtils;

import com.cmcm.sdk.core.PrefsStore;
import com.cmcm.sdk.model.PushSdk;
import com.cmcm.sdk.utils.DeviceUtils;
import com.cmcm.sdk.utils.ParamUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Generate device-related parameters
 */

public class DeviceParams {

    /**
     * Used by the DeviceUtils lookups, the package name and the PrefsStore reads; SdkState
     * replaces it through setContext each time it hands out the shared instance.
     */
    private Context context;

    /**
     * Starts empty, and the builders add applang only when it holds text.
     */
    private String appLang = "";

    private String registrationId;

    private String clientId;

    /**
     * Starts empty, and the builders add channel only when it holds text.
     */
    private String channel = "";

    /**
     * Its entries are only compared against registerControl in buildParams; while it is null or
     * empty that loop is skipped.
     */
    private HashMap<String, String> extraParams;

    private String deviceId = "";

    public DeviceParams(Context context) {
        this.context = context;
    }

    public String getMcc() {
        return DeviceUtils.getMcc(context);
    }

    public String getMnc() {
        return DeviceUtils.getMnc(context);
    }

    public String getChannel() {
        return channel;
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public String getLanguage() {
        return DeviceUtils.getLanguage(context);
    }

    public String getVersionCode() {
        return DeviceUtils.getVersion(context, false);
    }

    public String getVersionName() {
        return DeviceUtils.getVersion(context, true);
    }

    public HashMap<String, String> getExtraParams() {
        return extraParams;
    }

    public String getAppLang() {
        return appLang;
    }

    public String getOsVersion() {
        return DeviceUtils.getOsVersion(context);
    }

    public String getBuildNumber() {
        return DeviceUtils.getBuildNumber(context);
    }

    public String getPushVersion() {
        return PushSdk.getVersion();
    }

    public String getNetwork() {
        return String.valueOf(DeviceUtils.getNetworkType(context));
    }

    public String getBrand() {
        return DeviceUtils.getBrand(context);
    }

    public String getModel() {
        return DeviceUtils.getModel(context);
    }

    public String getAid() {
        return DeviceUtils.getAid(context);
    }

    public String getTimezone() {
        return DeviceUtils.getTimezone();
    }

    /**
     * Builds the app-level subset in a fixed order: versioncode, versionname, brand, model, aid,
     * applang, language. Version values and applang are dropped when empty. Brand, model, aid and
     * language are dropped only when they equal "PARAM_ERROR". A null brand, model or aid is still
     * sent with an empty value, such as "&brand=".
     */
    public String buildAppParams() {
        StringBuilder params = new StringBuilder();
        String versionCode = getVersionCode();
        if (!TextUtils.isEmpty(versionCode)) {
            params.append("&versioncode=").append(ParamUtils.encode(versionCode));
        }
        String versionName = getVersionName();
        if (!TextUtils.isEmpty(versionName)) {
            params.append("&versionname=").append(ParamUtils.encode(versionName));
        }
        String brand = getBrand();
        if (!"PARAM_ERROR".equals(brand)) {
            params.append("&brand=").append(brand == null ? "" : ParamUtils.encode(brand));
        }
        String model = getModel();
        if (!"PARAM_ERROR".equals(model)) {
            params.append("&model=").append(model == null ? "" : ParamUtils.encode(model));
        }
        String aid = getAid();
        if (!"PARAM_ERROR".equals(aid)) {
            params.append("&aid=").append(aid == null ? "" : ParamUtils.encode(aid));
        }
        String applang = getAppLang();
        if (!TextUtils.isEmpty(applang)) {
            params.append("&applang=").append(ParamUtils.encode(applang));
        }
        String language = getLanguage();
        if (!"PARAM_ERROR".equals(language)) {
            params.append("&language=").append(ParamUtils.encode(language));
        }
        return params.toString();
    }

    /**
     * Builds the full device fragment list in a fixed order. pushversion has no check and is
     * always added, so the result is never empty and always starts with '&'. The same
     * "PARAM_ERROR" and emptiness rules as buildAppParams apply to the other keys.
     */
    public String buildDeviceParams() {
        StringBuilder params = new StringBuilder();
        String versionCode = getVersionCode();
        if (!TextUtils.isEmpty(versionCode)) {
            params.append("&versioncode=").append(ParamUtils.encode(versionCode));
        }
        String versionName = getVersionName();
        if (!TextUtils.isEmpty(versionName)) {
            params.append("&versionname=").append(ParamUtils.encode(versionName));
        }
        String osVersion = getOsVersion();
        if (!"PARAM_ERROR".equals(osVersion)) {
            params.append("&osversion=").append(osVersion == null ? "" : ParamUtils.encode(osVersion));
        }
        String pushVersion = getPushVersion();
        params.append("&pushversion=").append(ParamUtils.encode(pushVersion));
        String brand = getBrand();
        if (!"PARAM_ERROR".equals(brand)) {
            params.append("&brand=").append(brand == null ? "" : ParamUtils.encode(brand));
        }
        String model = getModel();
        if (!"PARAM_ERROR".equals(model)) {
            params.append("&model=").append(model == null ? "" : ParamUtils.encode(model));
        }
        String aid = getAid();
        if (!"PARAM_ERROR".equals(aid)) {
            params.append("&aid=").append(aid == null ? "" : ParamUtils.encode(aid));
        }
        String timezone = getTimezone();
        if (!"PARAM_ERROR".equals(timezone)) {
            params.append("&timezone=").append(timezone == null ? "" : ParamUtils.encode(timezone));
        }
        String channel = getChannel();
        if (!TextUtils.isEmpty(channel)) {
            params.append("&channel=").append(ParamUtils.encode(channel));
        }
        String applang = getAppLang();
        if (!TextUtils.isEmpty(applang)) {
            params.append("&applang=").append(ParamUtils.encode(applang));
        }
        String network = getNetwork();
        if (!TextUtils.isEmpty(network)) {
            params.append("&network=").append(ParamUtils.encode(network));
        }
        String language = getLanguage();
        if (!"PARAM_ERROR".equals(language)) {
            params.append("&language=").append(ParamUtils.encode(language));
        }
        return params.toString();
    }

    /**
     * Appends mcc, mnc, buildnum and pkg after the buildDeviceParams output. It then adds the bind
     * string stored under "push_sdk_bind_login" exactly as stored, without encoding; an absent
     * value adds nothing because the default is an empty string.
     */
    public String buildQueryString() {
        StringBuilder otherParams = new StringBuilder();
        String mcc = getMcc();
        if (!"PARAM_ERROR".equals(mcc)) {
            otherParams.append("&mcc=").append(mcc == null ? "" : ParamUtils.encode(mcc));
        }
        String mnc = getMnc();
        if (!"PARAM_ERROR".equals(mnc)) {
            otherParams.append("&mnc=").append(mnc == null ? "" : ParamUtils.encode(mnc));
        }
        String buildNumber = getBuildNumber();
        if (!"PARAM_ERROR".equals(buildNumber)) {
            otherParams.append("&buildnum=").append(buildNumber == null ? "" : ParamUtils.encode(buildNumber));
        }
        String pkg = getPackageName();
        if (!TextUtils.isEmpty(pkg)) {
            otherParams.append("&pkg=").append(ParamUtils.encode(pkg));
        }
        String bindLogin = PrefsStore.getInstance(context).getString("push_sdk_bind_login", "");
        return buildDeviceParams() + otherParams.toString() + bindLogin;
    }

    /**
     * Returns the same string as buildQueryString, re-reading every value on each call.
     */
    public String getPayload() {
        return buildQueryString();
    }

    /**
     * Runs buildParams first, so params receives every device fragment and the returned marker
     * already reflects them. The caller's extra entries are then only compared, not appended. A
     * key listed in ParamUtils.getReservedKeys() is compared as "&ext_key=value" and others as
     * "&key=value". A mismatch sets the marker to that key only while the marker is still empty.
     */
    public String appendExtraParams(String registerControl, StringBuilder params, Map<String, String> extraParams) {
        String control_output = buildParams(registerControl, params, extraParams);
        if (extraParams != null && extraParams.size() > 0) {
            for (Map.Entry<String, String> entry : extraParams.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                String paramString;
                String paramKey;
                if (ParamUtils.getReservedKeys().contains(key)) {
                    paramString = "&ext_" + key + "=" + ParamUtils.encode(value);
                    paramKey = "ext_" + key;
                } else {
                    paramKey = key;
                    paramString = "&" + key + "=" + ParamUtils.encode(value);
                }
                // The single '&' evaluates both sides, so registerControl.contains runs even when
                // the marker is already set, and registerControl must be non-null.
                if (TextUtils.isEmpty(control_output) & ((!registerControl.contains(paramString) || ParamUtils.matchesParam(registerControl, paramString)))) {
                    control_output = paramKey;
                }
            }
        }

        return control_output;
    }

    /**
     * Appends fragments to params in this order: versioncode, versionname, osversion, pushversion,
     * brand, model, aid, timezone, channel, network, applang, language, mcc, mnc, buildnum, pkg,
     * then the bind pairs. It returns the marker. Once a step sets the marker, later steps still
     * append but leave it unchanged, so it names the earliest changed key. For example, if only
     * model is absent from registerControl the result is "model", unless the bind step replaces
     * it.
     */
    public String buildParams(String registerControl, StringBuilder params, Map<String, String> extraParams) {
        String control_output = appendParamIfNotEmpty("", getVersionCode(), "versioncode", params, registerControl);
        control_output = appendParamIfNotEmpty(control_output, getVersionName(), "versionname", params, registerControl);
        control_output = appendParam(control_output, getOsVersion(), "osversion", params, registerControl);
        control_output = appendParamIfNotEmpty(control_output, getPushVersion(), "pushversion", params, registerControl);
        control_output = appendParam(control_output, getBrand(), "brand", params, registerControl);
        control_output = appendParam(control_output, getModel(), "model", params, registerControl);
        control_output = appendParam(control_output, getAid(), "aid", params, registerControl);
        control_output = appendParam(control_output, getTimezone(), "timezone", params, registerControl);
        control_output = appendParamIfNotEmpty(control_output, getChannel(), "channel", params, registerControl);
        // network, mcc and mnc are appended whenever non-empty but never set the marker, so a
        // change in them alone produces no key name.
        String network = getNetwork();
        if (!TextUtils.isEmpty(network)) {
            params.append("&network").append("=").append(ParamUtils.encode(network));
        }
        control_output = appendParamIfNotEmpty(control_output, getAppLang(), "applang", params, registerControl);
        control_output = appendParam(control_output, getLanguage(), "language", params, registerControl);
        String mcc = getMcc();
        if (!TextUtils.isEmpty(mcc)) {
            params.append("&mcc").append("=").append(ParamUtils.encode(mcc));
        }
        String mnc = getMnc();
        if (!TextUtils.isEmpty(mnc)) {
            params.append("&mnc").append("=").append(ParamUtils.encode(mnc));
        }
        control_output = appendParam(control_output, getBuildNumber(), "buildnum", params, registerControl);
        control_output = appendParamIfNotEmpty(control_output, getPackageName(), "pkg", params, registerControl);

        // Runs after the standard keys, so a marker set by any earlier key becomes "bind_device"
        // when a bind string is stored.
        control_output = appendBindParams(control_output, params, registerControl);
        // Entries of the field map are compared here but not appended to params. A key also
        // present in the argument map is skipped; appendExtraParams compares that entry after this
        // method returns.
        if (this.extraParams != null && this.extraParams.size() > 0) {
            for (Map.Entry<String, String> entry : this.extraParams.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                String paramString;
                String paramKey;
                if (ParamUtils.getReservedKeys().contains(key)) {
                    paramString = "&ext_" + key + "=" + ParamUtils.encode(value);
                    paramKey = "ext_" + key;
                } else {
                    paramKey = key;
                    paramString = "&" + key + "=" + ParamUtils.encode(value);
                }
                if (TextUtils.isEmpty(control_output) & ((!registerControl.contains(paramString) || ParamUtils.matchesParam(registerControl, paramString))) && (extraParams == null || !extraParams.containsKey(key))) {
                    control_output = paramKey;
                }
            }
        }
        return control_output;
    }

    /**
     * Skips values equal to "PARAM_ERROR"; a null value is still sent with an empty value, giving
     * "&brand=" for a null brand. A fragment that is not skipped is always appended. It sets the
     * marker to the key only when the marker is still empty and the fragment is absent from
     * registerControl or accepted by ParamUtils.matchesParam.
     */
    private String appendParam(String control_output, String value, String stringRepresentation, StringBuilder params, String registerControl) {
        if (!"PARAM_ERROR".equals(value)) {
            String paramString = "&" + stringRepresentation + "=" + (value == null ? "" : ParamUtils.encode(value));
            if (TextUtils.isEmpty(control_output) & ((!registerControl.contains(paramString) || ParamUtils.matchesParam(registerControl, paramString)))) {
                control_output = stringRepresentation;
            }
            params.append(paramString);
        }

        return control_output;
    }

    /**
     * Same as appendParam except that null or empty values are skipped instead of "PARAM_ERROR",
     * so this path never emits a fragment with an empty value.
     */
    private String appendParamIfNotEmpty(String control_output, String value, String stringRepresentation, StringBuilder params, String registerControl) {
        if (!TextUtils.isEmpty(value)) {
            String paramString = "&" + stringRepresentation + "=" + ParamUtils.encode(value);
            if (TextUtils.isEmpty(control_output) & ((!registerControl.contains(paramString) || ParamUtils.matchesParam(registerControl, paramString)))) {
                control_output = stringRepresentation;
            }
            params.append(paramString);
        }
        return control_output;
    }

    /**
     * The stored value is split on '&' and each "key=value" part is appended, split at its first
     * '='. For example, "&a=1&b=" gives a=1 and b with an empty value, "&t=x==" gives t=x==, while
     * parts without '=' are dropped.
     */
    private String appendBindParams(String control_output, StringBuilder params, String registerControl) {
        String bindLogin = PrefsStore.getInstance(context).getString("push_sdk_bind_login", "");
        if (!TextUtils.isEmpty(bindLogin)) {
            String[] split = bindLogin.split("&");
            for (String aSplit : split) {
                if (!TextUtils.isEmpty(aSplit) && aSplit.contains("=")) {
                    String[] keyValue = aSplit.split("=", 2);
                    if (keyValue.length > 1) {
                        control_output = appendParam(control_output, keyValue[1], keyValue[0], params, registerControl);
                    } else {
                        control_output = appendParam(control_output, "", keyValue[0], params, registerControl);
                    }
                }
            }
            // Any marker present here, whether from a bind pair or from an earlier standard key,
            // is reported as "bind_device".
            if (!TextUtils.isEmpty(control_output)) {
                control_output = "bind_device";
            }
        } else if (registerControl.contains("login_token=")) {
            control_output = "unBind_device";
        }
        return control_output;
    }

    /**
     * Encodes the field map with ParamUtils.encodeMap, passing null while the map was never
     * assigned.
     */
    public String getEncodedExtras() {
        return ParamUtils.encodeMap(getExtraParams());
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Replaces the context used by all later lookups.
     */
    public void setContext(Context context) {
        this.context = context;
    }
}
