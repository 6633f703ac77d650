/*
 * Stand-in for com.okhttplib (no registry here serves it): a request to make and, once made, its answer.
 */
package com.okhttplib;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Response;

public class HttpInfo {
    String url;
    String paramJson;
    String requestEncoding;
    String responseEncoding;
    final Map<String, String> heads = new LinkedHashMap<>();
    int netCode;
    String retDetail;
    Response response;

    public static Builder Builder() {
        return new Builder();
    }

    /** The HTTP status, 0 where no answer came. */
    public int getNetCode() {
        return netCode;
    }

    /** The answer's body text, or the error's text where no answer came. */
    public String getRetDetail() {
        return retDetail;
    }

    /** The answer, whose body can still be read once; null where no answer came. */
    public Response getResponse() {
        return response;
    }

    public static class Builder {
        private final HttpInfo info = new HttpInfo();

        public Builder setUrl(String url) {
            info.url = url;
            return this;
        }

        public Builder addHead(String name, String value) {
            info.heads.put(name, value);
            return this;
        }

        /** The JSON body of a POST or PUT. */
        public Builder addParamJson(String json) {
            info.paramJson = json;
            return this;
        }

        /** The answer is kept whatever this says. */
        public Builder setNeedResponse(boolean needResponse) {
            return this;
        }

        public Builder setResponseEncoding(String encoding) {
            info.responseEncoding = encoding;
            return this;
        }

        public Builder setRequestEncoding(String encoding) {
            info.requestEncoding = encoding;
            return this;
        }

        public HttpInfo build() {
            return info;
        }
    }
}
