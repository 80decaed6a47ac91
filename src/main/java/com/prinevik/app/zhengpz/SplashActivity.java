/*
 * Shows a splash screen that fetches one advertisement from the server, displays its image, and
 * then moves on to MainActivity. reqAds sends an asynchronous GET. A network failure, an
 * unparseable reply or a failed image load goes straight to navigate2Main, while a loaded image
 * starts a three-second countdown that ends in the same call. The skip button can call
 * navigate2Main at any moment, and the isFinishing check there stops a later path from opening
 * MainActivity a second time. When the ad carries a link, tapping the image opens MainActivity
 * with that link as an extra.
 */
package com.prinevik.app.zhengpz;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    /**
     * ORs the translucent-status flag into the window's current layout attributes and leaves every
     * other flag as it was.
     */
    public void setStatusBarTranslucent() {
        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
    }

    TextView btnNext;
    ImageView imvAds;
    /**
     * Several paths lead here: the skip button, the end of the countdown, a failed request and a
     * failed image load. All of them run on the UI thread, so after the first one calls finish,
     * isFinishing is true and the later ones return without starting MainActivity again.
     */
    private void navigate2Main()
    {
        if(isFinishing())  //check if activity still running or not
            return;
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        setStatusBarTranslucent();
        imvAds=findViewById(R.id.imv_ads);
        btnNext=findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigate2Main();
            }
        });
        // The request starts only after imvAds and btnNext are bound, because its callbacks set
        // the image and the click listener on imvAds.
        reqAds();
    }

    //广告取不到时直接进入主页
    private final Runnable toMain = new Runnable() {
        // Posted with runOnUiThread from the OkHttp callback thread, so navigate2Main still runs
        // on the UI thread.
        @Override
        public void run() {
            navigate2Main();
        }
    };

    /**
     * Runs 3000 ms in 1000 ms ticks. The ticks do nothing, so the ad stays up for about three
     * seconds before onFinish moves on. The countdown is started only after Picasso reports that
     * the ad image has loaded.
     */
    private void startCountdown()
    {
        new CountDownTimer(3000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                navigate2Main();
            }
        }.start();
    }

    /**
     * Sends a GET to Config.Host plus /Home/Main/getAd. OkHttp calls back on a background thread,
     * which is why every view change and every navigation below goes through runOnUiThread.
     */
    private void reqAds() {
        // 获取OkHttpClient对象
        OkHttpClient okHttpClient=new OkHttpClient();
        //构建Request对象
        Request request=new Request.Builder()
                .url(Config.Host+"/Home/Main/getAd")
                .build();
        //执行请求
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("main","main-网络请求失败");
                // Any connection or I/O failure skips the ad entirely.
                runOnUiThread(toMain);
            }
            //请求成功
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i("main","main-网络请求成功");
                // The body is read once as a string. If it is not valid JSON, the constructor
                // below throws, and the outer catch sends the user on.
                final String responseData=response.body().string();//拿到请求返回的数据
                try{
                    JSONObject jsonObject=new JSONObject(responseData);
                    Log.i("main",jsonObject.toString());

                    runOnUiThread(new Runnable() {  //动态更新UI
                        @Override
                        public void run() {
                            try {
                                // data must be a non-empty array, and only its first element is
                                // used. A missing key or an empty array throws here, and the catch
                                // at the end of this runnable goes to MainActivity.
                                JSONObject adJsonObj=jsonObject.getJSONArray("data").getJSONObject(0);
                                final String thumbUrl=adJsonObj.getString("thumb");
                                final String outUrl=adJsonObj.getString("url");
                                final String apkUrl=adJsonObj.getString("apkurl");
                                // The image becomes clickable only when at least one link is
                                // longer than one character. Otherwise tapping does nothing, and
                                // only the countdown or the skip button leaves the screen.
                                if((outUrl!=null && outUrl.length()>1) || (apkUrl!=null && apkUrl.length()>1))
                                {
                                    imvAds.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            Intent i = new Intent(SplashActivity.this, MainActivity.class);
                                            if (apkUrl != null && apkUrl.length() > 1) {
                                                i.putExtra("apkUrl", apkUrl);
                                            } else if (outUrl != null && outUrl.length() > 1) {
                                                String targetUrl=outUrl;
                                                if(!outUrl.contains("http")) targetUrl="http://"+outUrl;
                                                i.putExtra("adUrl", targetUrl);
                                            }
                                            startActivity(i);
                                            // Leaves without going through navigate2Main. If the
                                            // countdown fires later, isFinishing is already true,
                                            // so it does nothing.
                                            finish();
                                        }
                                    });
                                }

                                // The countdown starts only in onSuccess, so the three seconds
                                // begin once the ad is actually visible. A load error moves on at
                                // once.
                                Picasso.get()   //加载图片
                                        .load(thumbUrl)
                                        .into(imvAds, new com.squareup.picasso.Callback() {

                                            @Override
                                            public void onSuccess() {
                                                startCountdown();
                                            }

                                            @Override
                                            public void onError(Exception e) { navigate2Main();
                                            }

                                        });


                            }catch(Exception ex)
                            {
                                ex.printStackTrace();
                                navigate2Main();
                            }
                        }
                    });

                }catch (Exception es){
                    es.printStackTrace();
                    runOnUiThread(toMain);
                }
            }
        });
    }
}
