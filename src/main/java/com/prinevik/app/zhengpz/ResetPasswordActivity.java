/*
 * Runs a phone-plus-SMS-code form. One button asks the server to send a code, and the other
 * submits the phone, code and new password. Both go through request, which uses the presence of a
 * form body to choose GET or POST and to choose which button it locked. It then handles the JSON
 * reply on the UI thread. A successful send starts the resend countdown on taskHandler; a
 * successful submit shows the server's message and finishes. Subclasses change only type and
 * action.
 */
package com.prinevik.app.zhengpz;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 找回密码：手机号+验证码设置新密码
 */
public class ResetPasswordActivity extends AppCompatActivity {
    EditText editPhoneNum;
    EditText editCodeNum;
    EditText editPassword;
    Button btnReset;
    Button btnSendCode;

    //验证码类型与提交接口，注册页改为register
    protected String type = "findpwd";
    protected String action = "findPwd";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        editPhoneNum = findViewById(R.id.resetpass_edit_phonenum);
        editCodeNum = findViewById(R.id.resetpass_edit_codenum);
        editPassword = findViewById(R.id.resetpass_edit_password);
        btnReset = findViewById(R.id.resetpass_btn_login);
        btnSendCode = findViewById(R.id.resetpass_btn_send_code);

        btnSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the trimmed length is checked, and only against 11: 1390000000 (10
                // characters) is refused, and any 11 or more characters pass.
                if(phone().length() <11) {
                    Toast.makeText(ResetPasswordActivity.this,"请输入正确的手机号",Toast.LENGTH_SHORT).show();
                    return;
                }

                // The button is locked before the request so a double tap can't send twice. The
                // failure paths in request give it back through setClickable(true) or
                // ChangePhoneActivity.enable.
                btnSendCode.setClickable(false);
                // Uri.encode keeps a + or & in the typed number from breaking the query. The null
                // body makes request send a GET.
                request("/Home/Login/sendSms?mobile=" + Uri.encode(phone()) + "&type=" + type, null);
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResetPasswordActivity.this.finish();
            }
        });

        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = editCodeNum.getText().toString().trim();
                String password = editPassword.getText().toString().trim();
                // The checks run in order (phone, code, password), so only the first problem is
                // toasted.
                if(phone().length() <11) {
                    Toast.makeText(ResetPasswordActivity.this,"请输入正确的手机号",Toast.LENGTH_SHORT).show();
                    return;
                }
                if(code.length() < 1) {
                    Toast.makeText(ResetPasswordActivity.this,"请输入验证码",Toast.LENGTH_SHORT).show();
                    return;
                }
                if(password.length() < 1) {
                    Toast.makeText(ResetPasswordActivity.this,"请输入密码",Toast.LENGTH_SHORT).show();
                    return;
                }

                btnReset.setClickable(false);
                // The non-null form makes request POST it and treat btnReset as the button to
                // unlock.
                request("/Home/Login/" + action, new FormBody.Builder().add("mobile", phone()).add("code", code).add("password", password).build());
            }
        });
    }

    private String phone() {
        return editPhoneNum.getText().toString().trim();
    }

    /**
     * 发送验证码(GET, form为null)或提交(POST form，密码不进网址)
     */
    protected void request(String path, RequestBody form) {
        // A new client per call. The URL is Config.Host followed by path, for example Config.Host
        // plus /Home/Login/findPwd.
        OkHttpClient okHttpClient = new OkHttpClient();
        Request.Builder builder = new Request.Builder()
                .url(Config.Host + path);
        if (form != null) builder.post(form);
        Request request = builder.build();
        // form == null is the only signal of which flow this is. It picks the button to unlock and
        // whether success means a countdown or finish.
        final boolean isSendCode = form == null;
        final Button button = isSendCode ? btnSendCode : btnReset;
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors produce no toast, only a log line, and the button goes to
                // ChangePhoneActivity.enable.
                Log.i("resetpass", "网络请求失败"+e.getLocalizedMessage());
                ChangePhoneActivity.enable(button);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // body().string() reads the whole reply once. Parsing happens here on OkHttp's
                // callback thread, and only the UI work is posted to the main thread.
                String responseData = response.body().string();
                try {
                    final JSONObject jsonObject = new JSONObject(responseData);
                    Log.i("resetpass", jsonObject.toString());
                    ResetPasswordActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A status of 1 means success. Any other value shows the server's
                                // msg and makes the button clickable again for a retry. A missing
                                // status or msg key throws into the catch below, which only
                                // unlocks the button.
                                if (jsonObject.getInt("status") == 1) {
                                    if (isSendCode) {
                                        showVerifySuccess();
                                    } else {
                                        Toast.makeText(ResetPasswordActivity.this,jsonObject.getString("msg"),Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                } else {
                                    button.setClickable(true);
                                    Toast.makeText(ResetPasswordActivity.this,jsonObject.getString("msg"),Toast.LENGTH_SHORT).show();
                                }
                            }catch(Exception e) {
                                button.setClickable(true);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Reached when the reply isn't valid JSON; the user sees no message.
                    ChangePhoneActivity.enable(button);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removes everything posted to taskHandler, which showVerifySuccess hands to
        // ChangePhoneActivity.countdown, so nothing runs after destroy.
        taskHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The no-argument Handler binds to the looper of the thread constructing the activity, which
     * is the main thread.
     */
    protected Handler taskHandler = new Handler();

    public void showVerifySuccess() {
        ChangePhoneActivity.countdown(taskHandler, btnSendCode);
    }
}
