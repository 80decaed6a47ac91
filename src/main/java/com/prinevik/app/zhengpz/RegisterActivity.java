/*
 * Reuses the reset-password screen, sending register as code type and endpoint.
 */
package com.prinevik.app.zhengpz;

/**
 * 注册：与找回密码同一流程，验证码类型与接口为register
 */
public class RegisterActivity extends ResetPasswordActivity {
    public RegisterActivity() {
        type = "register";
        action = "register";
    }
}
