package com.jaltalor.network;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.utils.TivicloudString;

import java.util.regex.Pattern;

/**
 * 所有请求的基类：execute() 发出请求，请求进行中按 showLoading 显示加载提示
 * */
public abstract class BaseRequest extends NetworkRequest {

    // same e-mail format as InputValidator.validateEmail
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Za-z0-9]+([._-][A-Za-z0-9]+)*@([0-9a-zA-Z]+\\.[a-zA-Z]{2,14}(\\.[a-zA-Z]{2})?)$");

    protected boolean showLoading = true;
    protected String loadingMessage = TivicloudString.network_loading_loading;

    public BaseRequest() {
        super();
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
        return name != null && EMAIL_PATTERN.matcher(name.trim()).matches();
    }
}
