package com.zenmevik.drivestrike;

import android.content.Context;
import android.util.Base64;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Comms implements communications with the backend server.
 * Singleton class that must be initialized with getInstance
 *
 */

public class Comms {
    private RequestQueue mQueue = null;
    private static Comms mInstance = null;
    private static final String TAG = "DS:Comms";
    private static final String URL = BuildConfig.DRIVESTRIKE_SERVER;  // build.gradle settings

    // msec delta either direction we will allow for timestamps
    private static final long MAX_TS_DELTA = 5 * 60 * 1000;

    // serialization format we use
    public static final String DATE_FMT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private Comms(Context context) {
        mQueue = Volley.newRequestQueue(context);
    }

    /**
     * Not synchronized; the first caller's context creates the one request queue used for all
     * later calls.
     */
    public static Comms getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Comms(context);
        }
        return mInstance;
    }

    /*
            Utility Functions
     */
    public static byte[] unhexlify(String s) {
        // Odd-length input has no whole byte for the last digit, so null is returned; non-hex
        // characters are not rejected and give digit -1.
        if (s.length() % 2 != 0) {
            return null;
        }
        int len = s.length();
        byte[] decoded = new byte[len / 2];
        for (int i = 0; i < len; i+=2) {
            decoded[i/2] = (byte)((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return decoded;
    }

    private static String hexlify(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // Masking keeps negative bytes from sign-extending, so byte -1 becomes "ff" instead of
            // "ffffffff".
            int v = b[i] & 0xFF;
            String s = Integer.toHexString(v);
            // Zero padding keeps every byte at two characters, e.g. 0x0a gives "0a", so the 8 salt
            // bytes always give 16 hex chars.
            if (s.length() == 1) {
                sb.append('0');
            }
            sb.append(s);
        }
        return sb.toString();
    }

    public static String base64encode(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    public static byte[] base64decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    private static String GenerateSalt() {
        // generate a hex string from 8 random bytes
        SecureRandom sr = new SecureRandom();
        byte[] bytes = new byte[8];
        sr.nextBytes(bytes);
        return hexlify(bytes);
    }

    private static String GenerateTS() {
        // generate an ISO8601 UTC timestamp; responses to messages must pass through a timestamp check
        // Latin digits whatever the device's locale, so that the server can read it.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FMT, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    /**
     * This mutates the caller's map when msgKey is set, adding salt and ts entries that later
     * calls will overwrite.
     */
    public static String WWWFormURLEncode(Map<String,String> params, String msgKey) throws UnsupportedEncodingException {
        if (msgKey != null) {
            // random salt is included in all messages
            params.put("salt", GenerateSalt());
            // we check timestamps on message responses to prevent replays
            params.put("ts", GenerateTS());
        }
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            // should not have any empty key entries
            if (key == null) {
                continue;
            }
            String value = entry.getValue();
            if (value == null) {
                // null values are sent as empty strings
                value = "";
            }
            String encodedKey = URLEncoder.encode(key, "UTF-8");
            String encodedValue = URLEncoder.encode(value, "UTF-8");
            if (result.length() > 0) {
                result.append('&');
            }
            result.append(encodedKey);
            result.append('=');
            result.append(encodedValue);
        }
        // The HMAC is computed over the encoded body exactly as sent, so the receiver must verify
        // the raw string before decoding it.
        if (msgKey != null) {
            // each side shall generate HMAC authenticator of k=v pairs and append result
            String authVal = HMAC(msgKey, result.toString());
            result.append("&auth=");
            result.append(authVal);
        }

        return result.toString();
    }

    public static String HMAC(String key, String data) {
        try {
            Mac hmac = Mac.getInstance("HmacSHA256");
            // The key bytes use the platform default charset, unlike the data, which is always
            // UTF-8.
            SecretKeySpec secret = new SecretKeySpec(key.getBytes(),"HmacSHA256");
            hmac.init(secret);
            byte[] digest = hmac.doFinal(data.getBytes("UTF-8"));
            // URL-safe Base64 without line wrapping keeps the tag free of '+', '/' and newlines,
            // so it needs no form encoding; the compare in WWWFormURLDecode is a plain string
            // equality.
            return Base64.encodeToString(digest,
                    Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Unsupported HMAC algorithm!", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Cannot encode message to UTF-8!", e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException("Key error while generating HMAC!", e);
        }
    }

    /**
     * Returns null on any malformed pair, bad authenticator or stale timestamp, so callers treat
     * null as a single failure case.
     */
    public static Map<String, String> WWWFormURLDecode(String data, String msgKey) {
        boolean verified = false;
        // verify the authenticator whenever a msgKey is given; the message must carry one
        if (msgKey != null) {
            if (msgKey.length() == 0) {
                throw new RuntimeException("Need msgKey to verify response!");
            }
            // The authenticator covers everything before "&auth=", matching how WWWFormURLEncode
            // appends it last.
            if (!data.contains("&auth=")) {
                return null;
            }
            // If a value ever contained the literal "&auth=", the split would give three parts and
            // the message would be rejected.
            String[] parts = data.split("&auth=");
            if (parts.length != 2) {
                return null;
            }
            String msgdata = parts[0];
            String authpart = parts[1];
            String calculated = HMAC(msgKey, msgdata);
            if (!calculated.equals(authpart)) {
                return null;
            }
            verified = true;
        }

        Map<String, String> result = new HashMap<String, String>();
        try {
            // When verified, the auth pair is decoded too and ends up in the result map under the
            // key "auth".
            String [] pairs = data.split("&");
            for (String pairstr : pairs) {
                // Split at the first "=" only: "k=" gives an empty value, and a pair without "="
                // splits to one element, so the whole message is rejected.
                String [] pair = pairstr.split("=", 2);
                if (pair.length != 2) {
                    return null;
                }
                for (int i = 0; i < pair.length; i++) {
                    pair[i] = URLDecoder.decode(pair[i], "UTF-8");
                }
                result.put(pair[0], pair[1]);
            }
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        // The timestamp is only checked for authenticated messages; unsigned decodes skip the
        // replay window entirely.
        if (verified) {
            // check the timestamp to prevent response replays
            try {
                String rspTs = result.get("ts");
                if (rspTs == null) {
                    return null;
                }
                SimpleDateFormat sdf = new SimpleDateFormat(Comms.DATE_FMT);
                // Lower-case "utc" resolves to the same zone here; responses are parsed with the
                // same pattern the request timestamp uses.
                sdf.setTimeZone(TimeZone.getTimeZone("utc"));
                Date servDate = sdf.parse(rspTs);
                Date now = new Date();
                // The window is symmetric: a response stamped up to five minutes ahead of or
                // behind the device clock is accepted, so 300001 ms off in either direction fails.
                long msecDelta = servDate.getTime() - now.getTime();
                if (msecDelta < 0) {
                    msecDelta = -msecDelta;
                }
                if (msecDelta > MAX_TS_DELTA) {
                    return null;
                }
            } catch (ParseException e) {
                return null;
            }
        }
        return result;
    }

    // plain GET fetch of the given URL
    public void SendOtherMessage(String url, Response.Listener<String> listener,
                                 Response.ErrorListener errLis) {
        StringRequest sreq = new StringRequest(Request.Method.GET, url, listener, errLis);
        mQueue.add(sreq);
    }

    /*
            SendMessage
                Generates an authenticator string for the data we are sending and
                submit. The completion routine sent to this function will be called
                once complete with onSuccess or onError as appropriate.

     */
    public void SendMessage(Map<String,String> inParams, final String msgKey, final CompletionHandler handler) {
        byte[] postData = null;

        try {
            // in use cases where an HMAC is needed, calling with msgKey != null will cause
            // an authenticator to be generated it will be checked on receipt
            String postBody = WWWFormURLEncode(inParams, msgKey);
            if (postBody == null) {
                handler.onError(-1, "Error serializing outgoing message params");
                return;
            }

            postData = postBody.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            handler.onError(-1, "Error encoding request body");
            return;
        }

        // Create URL request
        ServerRequest sr = new ServerRequest(postData,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Map<String, String> resultMap = WWWFormURLDecode(response, msgKey);
                        // null means decoding or authentication failed
                        if (resultMap == null) {
                            handler.onError(-1, "Failed to decode and validate server message: " + response);
                        }
                        else {
                            handler.onSuccess(resultMap);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // With no HTTP response, such as a timeout or connection failure, the
                        // error is reported as code 500.
                        int errCode = 500;
                        String errMsg;
                        if (error.networkResponse != null) {
                            errCode = error.networkResponse.statusCode;
                            // The server's body, when present, wins over the generic text for that
                            // status code.
                            if (error.networkResponse.data.length > 0) {
                                errMsg = new String(error.networkResponse.data);
                            }
                            else if (errCode == 404) {
                                errMsg = "Not found";
                            }
                            else if ((errCode >= 500) && (errCode <= 599)) {
                                errMsg = "Server error";
                            }
                            else {
                                errMsg = "Error contacting server";
                            }
                        }
                        else {
                            if (error instanceof TimeoutError) {
                                errMsg = "Request timeout. Network may not be available";
                            }
                            else {
                                errMsg = error.getMessage();
                            }
                        }
                        handler.onError(errCode, errMsg);
                    }
                });
        mQueue.add(sr);
    }

    public interface CompletionHandler {
        public void onSuccess(Map<String, String> response);
        public void onError(int errCode, String errMsg);
    }

    /**
     * All authenticated traffic goes as a POST to the single configured server URL with the
     * pre-encoded form body.
     */
    private class ServerRequest extends Request<String> {
        private byte[] mRequestBody = null;
        private Response.Listener<String> mListener = null;

        public ServerRequest(byte[] body, Response.Listener<String> listener,
                                Response.ErrorListener errLis) {
            super(Request.Method.POST, URL, errLis);
            mListener = listener;
            mRequestBody = body;
        }

        @Override
        public byte[] getBody() {
            return mRequestBody;
        }

        @Override
        protected void deliverResponse(String response) {
            mListener.onResponse(response);
        }

        /*
                Decode the body with the charset named in the response headers.
                If that charset is unsupported, fall back to the default charset.

         */
        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            String parsed;
            try {
                // parseCharset falls back to Volley's default when no charset header is present.
                parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            } catch (UnsupportedEncodingException e) {
                parsed = new String(response.data);
            }
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        }
    }
}
