/*
 * Base of every network request. The constructor adds the device's common parameters, execute
 * starts sending, and the start and finish hooks drive the loading prompt.
 */
package com.jaltalor.network;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.utils.InputValidator;
import com.jaltalor.utils.TivicloudString;

/**
 * 所有请求的基类：execute() 发出请求，请求进行中按 showLoading 显示加载提示
 * */
public abstract class BaseRequest extends NetworkRequest {

    protected boolean showLoading = true;
    protected String loadingMessage = TivicloudString.network_loading_loading;

    /**
     * 每个请求都带上设备的公共参数（引擎 init 时先建好 SystemInfo，再发第一个请求）
     */
    public BaseRequest() {
        params.putAll(EngineController.getInstance().getDeviceInfo().getSimpleSystemInfo());
    }

    /**
     * 发送请求的唯一入口
     */
    public void execute() {
        send();
    }

    @Override
    protected void markStarted() {
        super.markStarted();
        // showLoading and loadingMessage are read at each call, so a subclass sets them in its
        // constructor, before execute.
        if (showLoading) {
            EngineController.getInstance().showLoading(loadingMessage);
        }
    }

    @Override
    protected void markFinished() {
        super.markFinished();
        if (showLoading) {
            EngineController.getInstance().dismissLoading(loadingMessage);
        }
    }

    /**
     * 登录名是邮箱还是手机号
     */
    protected boolean isEmail(String name) {
        // A null result from validateEmail counts as a valid email; any non-null result makes the
        // name count as a phone number.
        return InputValidator.validateEmail(name) == null;
    }
}
