/*
 * Runs each HTTP GET on a new background thread and hands the outcome back on the main thread.
 * asyncGet builds the query, reads the body only for a 2xx status, then posts one runnable to
 * mainHandler that calls either onResponse or onFailure. The single shared instance comes from
 * getNetClient and holds no state besides that handler.
 */
package com.obririx.tpms.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Makes HTTP requests off the main thread and answers on the main thread.
 */
public class NetClient {

    private static NetClient netClient = null;

    /**
     * Bound to the main looper, so every callback runs on the main thread whichever thread made
     * the request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static NetClient getNetClient() {
        if (netClient == null) {
            netClient = new NetClient();
        }
        return netClient;
    }

    private NetClient() {
    }

    /**
     * GET url + path, with params URL-encoded as the query. A 2xx answer reaches onResponse with
     * the body, any other status onFailure with that status, and a request that cannot be made
     * onFailure with -1.
     */
    public void asyncGet(final String url, final String path, final Map<String, String> params, final MyCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status;
                String body = null;
                try {
                    // Parameters join in the map's iteration order, the first after "?" and the
                    // rest after "&": a map iterating mac=C4000000000A then isDeleted=0 gives
                    // "?mac=C4000000000A&isDeleted=0". An empty map adds nothing to the URL.
                    StringBuilder query = new StringBuilder();
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        query.append(query.length() == 0 ? "?" : "&")
                                .append(URLEncoder.encode(param.getKey(), "UTF-8"))
                                .append('=')
                                .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(url + path + query).openConnection();
                    try {
                        status = connection.getResponseCode();
                        // Integer division makes every status from 200 to 299 a success; any other
                        // status leaves body null.
                        if (status / 100 == 2) {
                            body = read(connection.getInputStream());
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    // This also covers a 2xx whose body fails to read, so the callback then gets
                    // -1 and not the status.
                    status = -1;
                }
                final int code = status;
                final String response = body;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null body is the only failure signal, so a 2xx with an empty body
                        // still reaches onResponse with "".
                        if (response != null) {
                            callBack.onResponse(response);
                        } else {
                            callBack.onFailure(code);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Collects every byte before decoding UTF-8 once, so a multi-byte character split across two
     * 4096-byte reads still decodes whole.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    public interface MyCallBack {
        void onFailure(int errCode);

        void onResponse(String response);
    }

    /**
     * Typed counterpart of MyCallBack, for callers that hand over a parsed object in place of the
     * raw body.
     */
    public interface EntityCallBack<T> {
        void onFailure(int errCode);

        void onResponse(T response);
    }
}
