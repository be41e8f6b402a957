/*
 * Builds form requests for a backend's PHP endpoints, encrypts them, sends them asynchronously
 * with OkHttp, and decrypts replies that look encoded. Each public request method fills a FormBody
 * with a type, the appid and its own fields. postenc then serialises that body, encrypts it with
 * EncryptMgr, and re-sends it as the single form field q to a URL built by getAbsoluteUrl. post
 * enqueues the call and reports the outcome through CustomCallback. The server base is read from
 * PreferenceMgr on every request, so a changed stored value takes effect on the next call.
 */
package com.calvetec.lovebattery.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

public class HttpService {
    /**
     * getAbsoluteUrl overwrites this on every encrypted request, so the initial value only matters
     * to code that reads it before the first request.
     */
    public static String SERVER_DOMAIN = "http://www.backend.example:8010/api/";
    /**
     * Sent as appid in every request body.
     */
    public static final String gAppId = "meeting";
    private OkHttpClient client = new OkHttpClient();
    private Context context;

    public HttpService(Context context) {
        this.context = context;
    }

    /**
     * Returns immediately, and the callback runs later on an OkHttp background thread, so callers
     * must switch threads before touching UI. A network error reports false with the exception
     * text. A received response reports its HTTP 2xx success flag together with the body.
     */
    public void post(String url, RequestBody formBody, final CustomCallback callback) {
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResponseResult(false, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                // The check goes by shape only. Any non-empty body whose length is a multiple of 4
                // and that uses only Base64 characters is decrypted, which includes alphanumeric
                // text such as abcd. An empty body fails the regex and is passed through
                // unchanged.
                if(isBase64(result)) {
                    String decryptResult = EncryptMgr.decrypt(result);
                    callback.onResponseResult(response.isSuccessful(), decryptResult);
                }else
                    callback.onResponseResult(response.isSuccessful(), result);
            }
        });
    }

    /**
     * The form is flattened to its URL-encoded text, e.g. type=get_point_setting&appid=meeting,
     * before encryption, so the server receives only q with the ciphertext.
     */
    private void postenc(String method, RequestBody r, final CustomCallback callback) {
        String query = bodyToString(r);
        String enc = EncryptMgr.encrypt(query);
        RequestBody rr = new FormBody.Builder()
                .add("q", enc)
                .build();

        final String url = getAbsoluteUrl(method);
        post(url, rr, callback);
    }

    private void postupload(String method, File file, String fileName, RequestBody r, final CustomCallback callback) {
        String query = bodyToString(r);
        String enc = EncryptMgr.encrypt(query);
        RequestBody rr = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("q", enc)
                .addFormDataPart("uploadfile", fileName, RequestBody.create(MediaType.parse("image/*"), file))
                .build();

        final String url = getAbsoluteUrl(method);
        post(url, rr, callback);
    }

    /**
     * Writes the body into an in-memory buffer to get the exact text OkHttp would send. On
     * IOException the fixed text did not work is returned, and the caller encrypts that in place
     * of the query.
     */
    private static String bodyToString(final RequestBody request){
        try {
            final Buffer buffer = new Buffer();
            request.writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "did not work";
        }
    }

    /**
     * The stored base must end with a slash, because api/ and the method are appended directly: a
     * stored base B/ gives B/api/pointProc.php. Creating a PreferenceMgr here also replaces its
     * static Context with this one.
     */
    private String getAbsoluteUrl(String method) {
        PreferenceMgr prefer = new PreferenceMgr(context);
        SERVER_DOMAIN = prefer.getValue("flutter.SERVER_DOMAIN", "http://www.backend.example:8010/") + "api/";
        return SERVER_DOMAIN + method;
    }

    private static boolean isBase64(String str) {
        if (str.length() % 4 == 0) {
            String regex = "^[A-Za-z0-9+/]+[=]{0,2}$";
            return str.matches(regex);
        }
        return false;
    }

    public void getUserInfo(String userId, final CustomCallback callback) {
        RequestBody formBody = new FormBody.Builder()
                .add("type", "get_profile_info")
                .add("appid", gAppId)
                .add("id", userId)
                .build();

        postenc("accountProc.php", formBody, callback);
    }

    public void systemPoint(final CustomCallback callback) {
        RequestBody formBody = new FormBody.Builder()
                .add("type", "get_point_setting")
                .add("appid", gAppId)
                .build();

        postenc("pointProc.php", formBody, callback);
    }

    /**
     * The caller supplies type, while callkind is always empty and lang is fixed to ko. The
     * request goes to fcmProc.php, the same endpoint sendChat uses with type send.
     */
    public void fcmProc(String type, String friendUserId, String callUserId, String callNickname, String callUserSex, String callUserAge, String callUserImg, String point, final CustomCallback callback) {
        RequestBody formBody = new FormBody.Builder()
                .add("type", type)
                .add("appid", gAppId)
                .add("calluserid", callUserId)
                .add("callnickname", callNickname)
                .add("callusersex", callUserSex)
                .add("calluserage", callUserAge)
                .add("calluserimg", callUserImg)
                .add("callkind", "")
                .add("friendUserId", friendUserId)
                .add("point", point)
                .add("app_version", appVersion())
                .add("lang", "ko")
                .build();

        postenc("fcmProc.php", formBody, callback);
    }

    /**
     * Besides the app version, this request also carries the device's Android release string.
     */
    public void sendChat(String userId, String kind, String payType, String content, String peerId, String peerNick, final CustomCallback callback) {
        RequestBody formBody = new FormBody.Builder()
                .add("type", "send")
                .add("appid", gAppId)
                .add("id", userId)
                .add("kind", kind)
                .add("pay_type", payType)
                .add("content", content)
                .add("peer_id", peerId)
                .add("peerNick", peerNick)
                .add("androidversion", Build.VERSION.RELEASE)
                .add("app_version", appVersion())
                .add("lang", "ko")
                .build();

        postenc("fcmProc.php", formBody, callback);
    }

    /**
     * The local userId is sent both as id and as calluserid, while callUserId goes in peerid. The
     * request is marked with pay_type no.
     */
    public void acceptVideoAudioRequest(String callUserId, String callKind, String videoSockId, String userId, String callNickname, final CustomCallback callback) {
        RequestBody formBody = new FormBody.Builder()
                .add("type", "receive")
                .add("appid", gAppId)
                .add("id", userId)
                .add("peerid", callUserId)
                .add("kind", callKind)
                .add("pay_type", "no")
                .add("content", "")
                .add("app_version", appVersion())
                .add("lang", "ko")
                .add("calluserid", userId)
                .add("videosockid", videoSockId)
                .add("callnickname", callNickname)
                .add("callkind", "send")
                .build();

        postenc("videoProc.php", formBody, callback);
    }

    /**
     * Returns the installed versionName, or an empty string if the package lookup fails.
     */
    private String appVersion() {
        String version = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }
}
