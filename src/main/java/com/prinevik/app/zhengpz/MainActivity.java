/*
 * Hosts two tab fragments stacked in one container and switches between them with hide and show,
 * so both stay attached and keep their state. A WebView is laid over them for ad pages. onCreate
 * adds the fragments and wires the tab buttons. It then acts on optional adUrl and apkUrl extras
 * from the starting intent: the first opens the overlay, and the second queues a download with the
 * system DownloadManager. The back key closes the overlay before leaving the activity.
 */
package com.prinevik.app.zhengpz;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.prinevik.app.zhengpz.ui.home.HomeFragment;
import com.prinevik.app.zhengpz.ui.mine.MineFragment;

public class MainActivity extends AppCompatActivity {

    HomeFragment homeFragment;
    MineFragment mineFragment;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView=findViewById(R.id.main_webview);
        // A plain WebViewClient makes links load inside this WebView instead of going to a
        // browser.
        webView.setWebViewClient(new WebViewClient());

        homeFragment=new HomeFragment();
        mineFragment=MineFragment.newInstance();
        // commitNow adds both fragments synchronously, so they exist before a tab click or
        // showMineFragment can use them. The mine fragment starts hidden, so home shows first.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.main_container,homeFragment)
                .add(R.id.main_container,mineFragment)
                .hide(mineFragment)
                .commitNow();

        //首页
        findViewById(R.id.main_tab_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSupportFragmentManager().beginTransaction().hide(mineFragment).show(homeFragment).commitNow();
            }
        });

        //我的
        findViewById(R.id.main_tab_mine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMineFragment();
            }
        });

        //广告跳转
        String adUrl=getIntent().getStringExtra("adUrl");
        String apkUrl=getIntent().getStringExtra("apkUrl");
        // The two extras are independent; if both are present, the page opens and the download
        // starts in the same launch.
        if(adUrl!=null) openWebView(adUrl);
        if(apkUrl!=null) downloadApk(apkUrl);
    }

    /**
     * 显示我的页面并刷新登陆状态
     */
    public void showMineFragment()
    {
        getSupportFragmentManager().beginTransaction().hide(homeFragment).show(mineFragment).commitNow();
        // Runs after the synchronous commit, so the fragment is shown by the time it refreshes.
        mineFragment.updateLoginStatus();
    }

    public void openWebView(String url)
    {
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    /**
     * 系统下载器下载应用，完成后通知
     */
    public void downloadApk(String url)
    {
        Uri uri=Uri.parse(url);
        DownloadManager.Request request=new DownloadManager.Request(uri);
        // The saved file takes the URL's last path segment as its name; a URL ending in /a/app.apk
        // saves as app.apk in the app's external Downloads folder.
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        ((DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    @Override
    public void onBackPressed() {
        // The first back press only hides a shown ad page; a second press reaches the default
        // handling.
        if(webView.getVisibility()==View.VISIBLE)
        {
            webView.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }
}
