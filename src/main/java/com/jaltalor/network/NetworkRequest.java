/*
 * Holds one request's URL, method, form parameters and callback, plus volatile flags shared
 * between the caller and the client thread. The setters return this for chaining. send hands the
 * request to the engine's NetworkClient, which calls markStarted and markFinished around the
 * execution.
 */
package com.jaltalor.network;

import com.jaltalor.engine.controller.EngineController;

import java.util.HashMap;
import java.util.Map;

public class NetworkRequest {

    protected String url;
    /**
     * Because this is a HashMap, parameters are not sent in insertion order, and adding the same
     * name twice keeps only the last value.
     */
    protected Map<String, String> params;
    private Response callback;
    protected String method;
    /**
     * These flags are volatile so a cancel made on one thread is seen by the client's checks on
     * another.
     */
    protected volatile boolean cancelled = false;
    protected volatile boolean finished = false;
    protected volatile boolean inProgress = false;

    public NetworkRequest() {
        params = new HashMap<String, String>();
        // POST is the default; subclasses change it with setMethod.
        method = "POST";
    }

    protected void markStarted(){
        inProgress = true;
    }

    protected void markFinished(){
        inProgress = false;
        finished = true;
    }

    public boolean isCancelled(){
        return cancelled;
    }

    public void send() {
        EngineController.getInstance().getNetworkClient().send(this);
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Response getCallback() {
        return callback;
    }

    public NetworkRequest addParam(String paramName, String param) {
        params.put(paramName, param);
        return this;
    }

    public NetworkRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    public NetworkRequest setMethod(String method) {
        this.method = method;
        return this;
    }

    public NetworkRequest setCallback(Response cb) {
        this.callback = cb;
        return this;
    }

    public void cancel() {
        cancelled = true;
    }
}
