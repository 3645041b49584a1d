/*
 * Callback that receives a request's outcome as a Result holding a numeric code and the JSON data
 * that came with it.
 */
package com.jaltalor.network;

import org.json.JSONObject;

/**
 * 请求结果的回调，由 NetworkClient 在请求结束后调用
 * */
public interface Response {

    void onResponse(Result result);

    /**
     * code：服务器的 ret（0 成功），或网络层的错误码（见 NetworkClientURLConnectionImpl）
     */
    class Result {
        private final int code;
        /**
         * Both fields are final, so a Result cannot change after it is built.
         */
        private final JSONObject data;

        public Result(int code, JSONObject data) {
            this.code = code;
            this.data = data;
        }

        public int getCode() {
            return code;
        }

        public JSONObject getData() {
            return data;
        }
    }
}
