/*
 * Sends HTTPS requests to the login servers and returns parsed JSON. get and post both go through
 * request, which runs the blocking execute on a shared thread pool and posts either the JSONObject
 * result or the exception back to the main looper. executeForModel calls execute directly on the
 * caller's thread and maps the body with Gson instead. execute adds the non-null params as query
 * parameters, writes an optional Gson body, treats any status outside 2xx as an IOException and
 * reads the whole response as UTF-8 through readAll.
 */
package com.pridalio.android.paycologin.http;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.pridalio.android.paycologin.http.api.result.ApiResult;
import com.pridalio.android.paycologin.log.Logger;
import com.pridalio.android.paycologin.util.AppInfoUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * PAYCO 서버에 HTTPS 요청을 보낸다. 요청은 작업 thread에서 실행되고 결과는 main thread로 전달된다.
 */
public class HttpExecutor {
    private static final String TAG = HttpExecutor.class.getSimpleName();
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * A cached pool creates threads on demand and reuses idle ones, so concurrent requests do not
     * wait behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Gson instances are thread-safe, so this one is shared by the worker threads and by callers
     * of executeForModel.
     */
    private static final Gson GSON = new Gson();

    /**
     * 요청 결과를 main thread에서 수신하는 listener.
     */
    public interface OnResponseListener<T> {
        void onSuccess(ApiResult<T> result);

        void onFailure(Exception exception);
    }

    /**
     * GET 요청. 파라미터는 query string으로 보낸다.
     */
    public static void get(String url, Map<String, String> params, OnResponseListener<JSONObject> listener) {
        // A null body makes execute skip the output stream and Content-Type, so a GET sends only
        // the query string.
        request("GET", url, params, null, listener);
    }

    /**
     * POST 요청. 파라미터는 query string으로, body 객체는 Gson으로 만든 JSON으로 보낸다.
     */
    public static void post(String url, Map<String, String> params, Object body, OnResponseListener<JSONObject> listener) {
        request("POST", url, params, body, listener);
    }

    private static void request(final String method, final String url, final Map<String, String> params
            , final Object body, final OnResponseListener<JSONObject> listener) {
        // The handler is bound to the main looper, so both callbacks run on the main thread
        // whichever thread called get or post.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String text = execute(method, url, params, body);
                    // An empty or whitespace-only body gives null data instead of a parse error,
                    // while non-empty text that is not a JSON object throws JSONException and is
                    // sent to onFailure.
                    final JSONObject data = text.trim().isEmpty() ? null : new JSONObject(text);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(new ApiResult<>(data));
                        }
                    });
                } catch (final Exception e) {
                    // Network errors, non-2xx statuses and JSON parse errors all end here, so each
                    // request gets exactly one of onSuccess or onFailure.
                    Logger.e(TAG, method + " " + url + " failed: " + e.getMessage(), e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * 현재 thread에서 요청을 보내고 응답 JSON을 Gson으로 주어진 model class로 변환한다.
     * main thread에서 호출하면 안 된다.
     */
    public static <T> T executeForModel(String method, String url, Map<String, String> params, Class<T> modelClass)
            throws IOException {
        // Unlike request, there is no thread switch and no listener: status and I/O errors reach
        // the caller as IOException, and a body that does not fit modelClass throws Gson's runtime
        // exception.
        return GSON.fromJson(execute(method, url, params, null), modelClass);
    }

    private static String execute(String method, String url, Map<String, String> params, Object body)
            throws IOException {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
            }
        }

        // The cast requires an https URL, because openConnection returns a connection of another
        // type for other schemes.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(builder.build().toString()).openConnection();
        try {
            connection.setRequestMethod(method);
            // Both timeouts are 15 s, so a server that does not connect or does not answer makes
            // the request fail with SocketTimeoutException, which is an IOException.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", AppInfoUtils.getDefaultApiUserAgent());
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                // The body is serialized once up front so its byte length is known before the
                // stream is opened.
                byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // Fixed-length mode sends Content-Length and streams the bytes without buffering.
                // It has to be set before getOutputStream is called.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }

            int status = connection.getResponseCode();
            // For example, 200 and 204 pass, while 302, 404 or 500 throw, and the error body is
            // never read.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            return readAll(connection.getInputStream());
        } finally {
            // Disconnecting in finally releases the connection even when the status check or the
            // read throws.
            connection.disconnect();
        }
    }

    /**
     * The stream is closed here whatever happens. The bytes are decoded only once at the end, so a
     * multibyte character split across two 4096-byte reads is still decoded correctly.
     */
    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
