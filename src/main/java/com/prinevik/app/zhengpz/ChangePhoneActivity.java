/*
 * Screen for moving an account from an old phone number to a new one. Two send buttons ask the
 * server to text a code to the old or the new number, and the confirm button submits both numbers
 * and both codes. Each request runs asynchronously through OkHttp, whose callbacks run off the
 * main thread, so results are handed back with runOnUiThread or View.post. A button is made
 * unclickable while its request is in flight and clickable again on failure. A successful send
 * starts a 60-second countdown on that button's own Handler, which onDestroy clears.
 */
package com.prinevik.app.zhengpz;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class ChangePhoneActivity extends AppCompatActivity {
    /**
     * The fields ending in N hold the new number and its code, sent as new_mobile and new_code;
     * the others hold the old ones.
     */
    EditText editPhoneNum;
    EditText editPhoneNumN;
    EditText editCodeNum;
    EditText editCodeNumN;
    TextView btnChangePhone;
    Button btnSendCode;
    Button btnSendCodeN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone);

        editCodeNum = findViewById(R.id.resetpass_edit_codenum);
        editPhoneNum = findViewById(R.id.resetpass_edit_phonenum);
        editCodeNumN = findViewById(R.id.resetpass_edit_codenum_new);
        editPhoneNumN = findViewById(R.id.resetpass_edit_phonenum_new);

        btnChangePhone = findViewById(R.id.resetpass_btn_login);
        btnSendCode = findViewById(R.id.resetpass_btn_send_code);
        btnSendCodeN = findViewById(R.id.resetpass_btn_send_code_new);
        btnSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the trimmed length is checked: "138 0000" (8 characters) shows a toast and
                // sends nothing, while any text of 11 or more characters is accepted.
                if(editPhoneNum.getText().toString().trim().length() <11) {
                    Toast.makeText(ChangePhoneActivity.this,"请输入正确的手机号",Toast.LENGTH_SHORT).show();
                    return;
                }

                // Blocks repeat taps until a request callback makes the button clickable again or
                // the countdown finishes.
                btnSendCode.setClickable(false);
                sendCode();
            }
        });

        btnSendCodeN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(editPhoneNumN.getText().toString().trim().length() <11) {
                    Toast.makeText(ChangePhoneActivity.this,"请输入正确的手机号",Toast.LENGTH_SHORT).show();
                    return;
                }

                // Same check and lock as the old-number button, but for the new number field and
                // its own button.
                btnSendCodeN.setClickable(false);
                sendCodeN();
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangePhoneActivity.this.finish();
            }
        });

        btnChangePhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submitting needs an old number of at least 11 characters and a non-empty old
                // code before anything is sent.
                if(editPhoneNum.getText().toString().trim().length() <11) {
                    Toast.makeText(ChangePhoneActivity.this,"请输入正确的手机号",Toast.LENGTH_SHORT).show();
                    return;
                }

                if(editCodeNum.getText().toString().trim().length() < 1) {
                    Toast.makeText(ChangePhoneActivity.this,"请输入验证码",Toast.LENGTH_SHORT).show();
                    return;
                }

                // Stays unclickable until a failure re-enables it; success closes the screen
                // instead.
                btnChangePhone.setClickable(false);
                changePhone();
            }
        });
    }


    protected void changePhone() {
        OkHttpClient phoneClient = new OkHttpClient();
        // The query string is built by concatenating the trimmed text of all four fields into the
        // URL.
        Request phoneRequest = new Request.Builder()
                .url(Config.Host + "/Home/Login/editMobile?old_mobile=" + editPhoneNum.getText().toString().trim() + "&old_code=" + editCodeNum.getText().toString().trim() + "&new_mobile=" + editPhoneNumN.getText().toString().trim() + "&&new_code=" + editCodeNumN.getText().toString().trim() + "&type=findpwd")
                .build();
        // enqueue returns at once, and both callbacks run on an OkHttp worker thread rather than
        // the main thread.
        phoneClient.newCall(phoneRequest).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("resetpass", "sendCode-网络请求失败"+e.getLocalizedMessage());
                // Runs off the main thread, so the button is re-enabled through enable, which
                // posts to the view.
                enable(btnChangePhone);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i("resetpass", "sendCode-网络请求成功");

                // Reads the whole body into memory as a string before parsing.
                String responseData = response.body().string();



                try {

                    // A body that is not a JSON object throws here, and the outer catch re-enables
                    // the button.
                    final JSONObject jsonObject = new JSONObject(responseData);
                    Log.i("resetpass", jsonObject.toString());
                    ChangePhoneActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Status 1 means success: the server message is shown and the
                                // screen closes. Any other status shows the message and allows
                                // another try.
                                if (jsonObject.getInt("status") != 1) {
                                    btnChangePhone.setClickable(true);
                                    Toast.makeText(ChangePhoneActivity.this,jsonObject.getString("msg"),Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(ChangePhoneActivity.this,jsonObject.getString("msg"),Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }catch(Exception e) {
                                btnChangePhone.setClickable(true);
                            }
                        }
                    });

                } catch (Exception e) {
                    enable(btnChangePhone);
                }

            }
        });
    }

    protected void sendCode() {
        OkHttpClient okHttpClient = new OkHttpClient();
        // Asks the server to text a code to the old number.
        Request request = new Request.Builder()
                .url(Config.Host+"/Home/Login/sendSms?mobile="+editPhoneNum.getText().toString().trim()+"&type=findpwd")
                .build();
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("resetpass", "sendCode-网络请求失败"+e.getLocalizedMessage());
                enable(btnSendCode);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i("resetpass", "sendCode-网络请求成功");

                String responseData = response.body().string();



                try {

                    final JSONObject jsonObject = new JSONObject(responseData);
                    Log.i("resetpass", jsonObject.toString());
                    ChangePhoneActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // On success the button stays unclickable and the countdown takes
                                // over; otherwise it is made clickable and the server message
                                // shown.
                                if (jsonObject.getInt("status") == 1) {
                                    showVerifySuccess();
                                }else {
                                    btnSendCode.setClickable(true);
                                    Toast.makeText(ChangePhoneActivity.this,jsonObject.getString("msg"),Toast.LENGTH_SHORT).show();
                                }
                            }catch(Exception e) {
                                btnSendCode.setClickable(true);
                            }
                        }
                    });

                } catch (Exception e) {
                    enable(btnSendCode);
                }
            }
        });
    }

    /**
     * Same flow as sendCode but for the new number, re-enabling or counting down on btnSendCodeN.
     */
    protected void sendCodeN() {
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(Config.Host+"/Home/Login/sendSms?mobile="+editPhoneNumN.getText().toString().trim()+"&type=findpwd")
                .build();
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("resetpass", "sendCode-网络请求失败"+e.getLocalizedMessage());
                enable(btnSendCodeN);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i("resetpass", "sendCode-网络请求成功");

                String responseData = response.body().string();



                try {

                    final JSONObject jsonObject = new JSONObject(responseData);
                    Log.i("resetpass", jsonObject.toString());
                    ChangePhoneActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (jsonObject.getInt("status") == 1) {
                                    showVerifySuccessN();
                                }else {
                                    btnSendCodeN.setClickable(true);
                                    Toast.makeText(ChangePhoneActivity.this,jsonObject.getString("msg"),Toast.LENGTH_SHORT).show();
                                }
                            }catch(Exception e) {
                                btnSendCodeN.setClickable(true);
                            }
                        }
                    });

                } catch (Exception e) {
                    enable(btnSendCodeN);
                }
            }
        });
    }

    /**
     * 请求失败后在界面线程恢复按钮(找回密码页同用)
     */
    static void enable(final View button) {
        // View.post runs the change on the main thread, so this can be called from OkHttp callback
        // threads.
        button.post(new Runnable() {
            @Override
            public void run() {
                button.setClickable(true);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending runnable on each handler, stopping a running
        // countdown so it no longer updates this screen's buttons.
        taskHandler.removeCallbacksAndMessages(null);
        taskHandlerN.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Built during field initialisation without a Looper argument, so it uses the looper of the
     * thread that creates the activity, normally the main thread.
     */
    protected Handler taskHandler = new Handler();

    private static final int DELAY_MILLIS = 1000;

    public void showVerifySuccess() {
        countdown(taskHandler, btnSendCode);
    }


    /**
     * A separate handler lets the two send buttons count down independently.
     */
    protected Handler taskHandlerN = new Handler();

    public void showVerifySuccessN() {
        countdown(taskHandlerN, btnSendCodeN);
    }

    /**
     * 验证码已发出：按钮60秒后才可重新发送(找回密码页同用)
     */
    static void countdown(final Handler handler, final Button button) {
        // Locks the button again in case the caller left it clickable.
        button.setClickable(false);
        handler.postDelayed(new Runnable() {
            // The count survives between ticks because the same runnable instance is re-posted.
            private int verifyCodeCountdown = 60;

            @Override
            public void run() {
                // Trace: the first tick runs 1 s after the call and shows 60, each later tick
                // shows one less, and the tick at about 61 s finds 0 and makes the button
                // clickable with the resend text.
                if (verifyCodeCountdown == 0) {
                    button.setClickable(true);
                    button.setText("点击重新发送");
                } else {
                    button.setText(verifyCodeCountdown + "秒后重新发送");
                    verifyCodeCountdown--;
                    handler.postDelayed(this, DELAY_MILLIS);
                }

            }
        }, DELAY_MILLIS);
    }
}
