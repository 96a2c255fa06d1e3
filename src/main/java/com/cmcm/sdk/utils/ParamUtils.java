/*
 * Helpers for the push SDK's server traffic and broadcasts: form-encoding values and maps, a
 * blocking HTTP POST that reports whether the answer was 200, matching parameters in a
 * register-control string, and turning vivo notification params into a Bundle. sendCommandResult
 * broadcasts a CommandResult to the app and names the receiver class directly on Android O and
 * later. encode and encodeMap build the "&k=v" pieces that the callers append after each other.
 */
package com.cmcm.sdk.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcm.sdk.model.CommandResult;
import com.cmcm.sdk.model.PushSdk;
import com.vivo.push.model.UPSNotificationMessage;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ParamUtils {

    /**
     * Fixed names that the device query already sends, so a caller can tell its own parameters
     * apart from them.
     */
    private static final List<String> RESERVED_KEYS = Arrays.asList("versioncode", "versionname", "osversion",
            "pushversion", "brand", "model", "aid", "timezone", "channel", "network", "applang", "language",
            "mcc", "mnc", "buildnum", "pkg");

    /**
     * Sends the result to the app's PushMessageReceiver, named directly on O and later as PushSender does.
     */
    public static void sendCommandResult(Context context, CommandResult result) {
        Intent intent = new Intent("com.cm.push.sdk.RECEIVE_COMMAND_RESULT");
        intent.setPackage(context.getPackageName());
        String receiverClassName = PushSdk.getReceiverClassName();
        // The receiver is named only when a class name is set and the SDK level is O or higher;
        // otherwise the broadcast is only package-scoped.
        if (!TextUtils.isEmpty(receiverClassName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setComponent(new ComponentName(context.getPackageName(), receiverClassName));
        }
        // The result travels under the "message" extra.
        intent.putExtra("message", result);
        context.sendBroadcast(intent);
    }

    public static Bundle toBundle(UPSNotificationMessage msg) {
        Bundle bundle = new Bundle();
        // Null params give an empty Bundle rather than an error.
        Map<String, String> params = msg.getParams();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        return bundle;
    }

    public static String encode(String value) {
        try {
            // A null value becomes "", so a null field is sent as "k=" rather than "k=null".
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is only reached if that guarantee
            // fails.
            throw new IllegalStateException(e);
        }
    }

    /**
     * "&k=v" for each entry, both encoded.
     */
    public static String encodeMap(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // For example {a=1 2} gives "&a=1+2", since URLEncoder encodes a space as '+'; an
                // empty or null map gives "".
                sb.append('&').append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            }
        }
        return sb.toString();
    }

    /**
     * The parameter names DeviceParams sends itself.
     */
    public static List<String> getReservedKeys() {
        return RESERVED_KEYS;
    }

    /**
     * True when paramString occurs in registerControl, but only as the start of a longer value:
     * "&brand=ab" in "&brand=abc" is true, in "&brand=ab&model=x" or "&brand=ab" false.
     */
    public static boolean matchesParam(String registerControl, String paramString) {
        // Trace for "&brand=ab" in "&brand=abc&brand=ab": the first hit ends at 'c', so the search
        // goes on; the second hit ends the string, so the result is false.
        int index = registerControl.indexOf(paramString);
        if (index < 0) {
            return false;
        }
        while (index >= 0) {
            int end = index + paramString.length();
            // Any occurrence ending at '&' or at the end of the string is an exact value, and that
            // alone makes the answer false.
            if (end == registerControl.length() || registerControl.charAt(end) == '&') {
                return false;
            }
            index = registerControl.indexOf(paramString, index + 1);
        }
        // Reached only when every occurrence continued past paramString's end.
        return true;
    }

    /**
     * Posts the form body and tells whether the server answered 200. Blocks: call it off the main thread.
     */
    public static boolean post(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // Connect and read each time out after 10 seconds, so the call can block for about 20
            // seconds at most before returning false.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            // The body is written and the stream closed before getResponseCode, which sends the
            // request and waits for the answer.
            out.close();
            // Only 200 counts as success; other 2xx codes and redirects that are not followed give
            // false.
            return connection.getResponseCode() == 200;
        } catch (Exception e) {
            // Any failure, including a bad URL or a timeout, is logged as a warning and reported
            // as false instead of being thrown.
            LogUtils.warn("post to " + url + " failed: " + e);
            return false;
        } finally {
            if (connection != null) {
                // Runs on both success and failure, so the connection is released after every
                // call.
                connection.disconnect();
            }
        }
    }
}
