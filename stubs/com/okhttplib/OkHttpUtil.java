/*
 * Stand-in for com.okhttplib (no registry here serves it): the members that the app calls,
 * handing the HTTP work to okhttp3.
 */
package com.okhttplib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.okhttplib.callback.Callback;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpUtil {
    private static OkHttpUtil defaultUtil;

    private final OkHttpClient client;
    private final String logTag;
    private final String requestEncoding;
    private final String responseEncoding;

    private OkHttpUtil(Builder builder) {
        OkHttpClient.Builder client = new OkHttpClient.Builder()
                .connectTimeout(builder.connectTimeout, TimeUnit.SECONDS)
                .writeTimeout(builder.writeTimeout, TimeUnit.SECONDS)
                .readTimeout(builder.readTimeout, TimeUnit.SECONDS)
                .retryOnConnectionFailure(builder.retryOnConnectionFailure);
        if (builder.context != null && builder.maxCacheSize > 0)
            client.cache(new Cache(new File(builder.context.getCacheDir(), "okhttp"), builder.maxCacheSize));
        if (builder.showHttpLog)
            client.addInterceptor(chain -> {
                Response response = chain.proceed(chain.request());
                Log.i(builder.logTag, chain.request().method() + " " + chain.request().url() + " " + response.code());
                return response;
            });
        this.client = client.build();
        this.logTag = builder.logTag;
        this.requestEncoding = builder.requestEncoding;
        this.responseEncoding = builder.responseEncoding;
    }

    public static Builder init(Context context) {
        return new Builder(context);
    }

    /** The client that init(...).build() made, or one with default settings; the owner is not tracked. */
    public static synchronized OkHttpUtil getDefault(Object owner) {
        return defaultUtil != null ? defaultUtil : new Builder(null).build();
    }

    public void doGetSync(HttpInfo info) {
        execute(info, "GET");
    }

    public void doPostSync(HttpInfo info) {
        execute(info, "POST");
    }

    public void doPutSync(HttpInfo info) {
        execute(info, "PUT");
    }

    public void doGetAsync(HttpInfo info, Callback callback) {
        enqueue(info, "GET", callback);
    }

    public void doPostAsync(HttpInfo info, Callback callback) {
        enqueue(info, "POST", callback);
    }

    public void doPutAsync(HttpInfo info, Callback callback) {
        enqueue(info, "PUT", callback);
    }

    /** Makes the request off the main thread, then calls back on it: onSuccess for a 2xx answer. */
    private void enqueue(HttpInfo info, String method, Callback callback) {
        client.dispatcher().executorService().execute(() -> {
            execute(info, method);
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    if (info.netCode / 100 == 2)
                        callback.onSuccess(info);
                    else
                        callback.onFailure(info);
                } catch (IOException e) {
                    Log.e(logTag, "callback failed", e);
                }
            });
        });
    }

    /** Makes the request and fills info with the answer, or with the error where none came. */
    private void execute(HttpInfo info, String method) {
        String charset = info.requestEncoding != null ? info.requestEncoding : requestEncoding;
        RequestBody body = method.equals("GET") ? null : RequestBody.create(info.paramJson != null ? info.paramJson : "",
                MediaType.get("application/json; charset=" + charset));
        Request.Builder request = new Request.Builder().url(info.url).method(method, body);
        info.heads.forEach(request::addHeader);
        Call call = client.newCall(request.build());
        try (Response response = call.execute()) {
            byte[] bytes = response.body().bytes();
            info.netCode = response.code();
            info.retDetail = new String(bytes, Charset.forName(info.responseEncoding != null ? info.responseEncoding : responseEncoding));
            info.response = response.newBuilder().body(ResponseBody.create(bytes, response.body().contentType())).build();
        } catch (IOException e) {
            info.retDetail = e.toString();
        }
    }

    public static class Builder {
        private final Context context;
        private int connectTimeout = 10;
        private int writeTimeout = 10;
        private int readTimeout = 10;
        private int maxCacheSize;
        private String logTag = "OkHttpUtil";
        private boolean showHttpLog;
        private boolean retryOnConnectionFailure = true;
        private String responseEncoding = "UTF-8";
        private String requestEncoding = "UTF-8";

        Builder(Context context) {
            this.context = context;
        }

        public Builder setConnectTimeout(int seconds) {
            connectTimeout = seconds;
            return this;
        }

        public Builder setWriteTimeout(int seconds) {
            writeTimeout = seconds;
            return this;
        }

        public Builder setReadTimeout(int seconds) {
            readTimeout = seconds;
            return this;
        }

        public Builder setMaxCacheSize(int bytes) {
            maxCacheSize = bytes;
            return this;
        }

        /** okhttp3 has no cache types: its cache follows the answers' headers. */
        public Builder setCacheType(int cacheType) {
            return this;
        }

        public Builder setHttpLogTAG(String tag) {
            logTag = tag;
            return this;
        }

        /** okhttp3 unzips gzipped answers by itself. */
        public Builder setIsGzip(boolean gzip) {
            return this;
        }

        public Builder setShowHttpLog(boolean show) {
            showHttpLog = show;
            return this;
        }

        /** No lifecycle is tracked, so there is none to log. */
        public Builder setShowLifecycleLog(boolean show) {
            return this;
        }

        public Builder setRetryOnConnectionFailure(boolean retry) {
            retryOnConnectionFailure = retry;
            return this;
        }

        public Builder setResponseEncoding(String encoding) {
            responseEncoding = encoding;
            return this;
        }

        public Builder setRequestEncoding(String encoding) {
            requestEncoding = encoding;
            return this;
        }

        /** Makes the default client from these settings. */
        public OkHttpUtil build() {
            synchronized (OkHttpUtil.class) {
                return defaultUtil = new OkHttpUtil(this);
            }
        }
    }
}
