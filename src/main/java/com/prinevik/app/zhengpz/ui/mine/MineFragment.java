/*
 * Runs a tab that shows a login form when signed out and a settings panel when signed in, plus an
 * about section filled from the server. Login state lives in a private SharedPreferences file. The
 * login button checks the input and calls login, which posts the credentials; on status 1 it
 * stores isLogin, a zero-padded uid, the phone and the password, then calls
 * MainActivity.showMineFragment. updateLoginStatus reads the same file to choose which views are
 * visible, and the quit row clears isLogin and then calls it. getAboutInfo runs from onCreateView
 * and fills both copies of the about fields.
 */
package com.prinevik.app.zhengpz.ui.mine;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.prinevik.app.zhengpz.ChangePhoneActivity;
import com.prinevik.app.zhengpz.Config;
import com.prinevik.app.zhengpz.MainActivity;
import com.prinevik.app.zhengpz.R;
import com.prinevik.app.zhengpz.RegisterActivity;
import com.prinevik.app.zhengpz.ResetPasswordActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MineFragment extends Fragment {

    /**
     * llLoginRoot, llSetting, tvPhone and imvHead are the four views whose visibility
     * updateLoginStatus switches.
     */
    LinearLayout llLoginRoot,llSetting;
    ImageView imvHead;
    private MineViewModel mViewModel;
    TextView textName,tvPhone;
    EditText editPhonenum,editPassword;
    TextView tvWechatId,tvDeveloper,tvSlogon,tvVersion;
    /**
     * Each of these mirrors the field of the same name above. updateAboutInfo writes the same text
     * into both, and each copy button reads only its own copy.
     */
    TextView tvWechatIdll,tvDeveloperll,tvSlogonll,tvVersionll;

    /**
     * Plain factory with no arguments; it sets no state beyond the default constructor.
     */
    public static MineFragment newInstance() {
        return new MineFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.mine_fragment, container, false);
        editPhonenum=root.findViewById(R.id.home_edit_phonenum);
        editPassword=root.findViewById(R.id.home_edit_password);
        llLoginRoot=root.findViewById(R.id.mine_ll_login_bg);
        llSetting=root.findViewById(R.id.mine_ll_setting);
        imvHead=root.findViewById(R.id.mine_imv_head);
        tvPhone=root.findViewById(R.id.mine_text_name);

        //点击登陆
        root.findViewById(R.id.home_btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //校验
                if(editPhonenum.getText().toString().trim().length()<11)
                {
                    Toast.makeText(getActivity(),"请输入正确的手机号",Toast.LENGTH_SHORT).show();
                    return;
                }
                if(editPassword.getText().toString().trim().length()<1)
                {
                    Toast.makeText(getActivity(),"请输入密码",Toast.LENGTH_SHORT).show();
                    return;
                }
                // The trimmed values are sent, so spaces typed around the phone number or password
                // never reach the server.
                login(editPhonenum.getText().toString().trim(),editPassword.getText().toString().trim());
            }
        });

        //修改密码
        root.findViewById(R.id.home_btn_forgotpassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().startActivity(new Intent(getActivity(), ResetPasswordActivity.class));
            }
        });


        //注册
        root.findViewById(R.id.home_btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().startActivity(new Intent(getActivity(), RegisterActivity.class));
            }
        });

        //退出
        root.findViewById(R.id.mine_ll_quit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only isLogin is cleared. The stored uid, phone and password stay, so
                // updateLoginStatus refills the login form with them.
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("playownmoney", Context.MODE_PRIVATE);
                sharedPreferences.edit().putBoolean("isLogin", false).apply();
                updateLoginStatus();
            }
        });

        //修改密码
        root.findViewById(R.id.mine_ll_resetpass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().startActivity(new Intent(getActivity(), ResetPasswordActivity.class));
            }
        });

        //更换手机号
        root.findViewById(R.id.mine_ll_changephone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().startActivity(new Intent(getActivity(), ChangePhoneActivity.class));
            }
        });

        /* About us*/
        tvWechatId=root.findViewById(R.id.tv_wechat_id);
        tvDeveloper=root.findViewById(R.id.tv_developer);
        tvSlogon=root.findViewById(R.id.tv_slogon);
        tvVersion=root.findViewById(R.id.tv_version);

        tvWechatIdll=root.findViewById(R.id.tv_wechat_id_ll);
        tvDeveloperll=root.findViewById(R.id.tv_developer_ll);
        tvSlogonll=root.findViewById(R.id.tv_slogon_ll);
        tvVersionll=root.findViewById(R.id.tv_version_ll);

        root.findViewById(R.id.btn_copy_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Copies the trimmed text, so the spaces that updateAboutInfo puts around the
                // customer-service id are left out of the clipboard.
                ClipboardManager clipboardManager = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                //取出字符串
                String wechatId =tvWechatIdll.getText().toString().trim() ;
                //创建ClipData
                ClipData mClipData = ClipData.newPlainText("wechatId", wechatId);
                //将ClipData内容放到系统剪贴板里。
                clipboardManager.setPrimaryClip(mClipData);
                Toast.makeText(getActivity(),"复制成功!",Toast.LENGTH_SHORT).show();
            }
        });

        Button btnCopy=root.findViewById(R.id.btn_copy);
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the other copy button, but reads tvWechatId instead of tvWechatIdll.
                ClipboardManager clipboardManager = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                //取出字符串
                String wechatId =tvWechatId.getText().toString().trim() ;
                //创建ClipData
                ClipData mClipData = ClipData.newPlainText("wechatId", wechatId);
                //将ClipData内容放到系统剪贴板里。
                clipboardManager.setPrimaryClip(mClipData);
                Toast.makeText(getActivity(),"复制成功!",Toast.LENGTH_SHORT).show();
            }
        });

        // The about section is requested again each time the view is created.
        getAboutInfo();
        return root;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public MineFragment() {
    }

    /**
     * 登陆事件
     */
    public  void login(String phonenum,String password)
    {
        // Writes the arguments back into the fields because, on success, the stored phone and
        // password are read from these EditTexts rather than from the parameters. This way any
        // caller gets the values it passed saved.
        editPhonenum.setText(phonenum);
        editPassword.setText(password);

        // 获取OkHttpClient对象
        OkHttpClient okHttpClient=new OkHttpClient();
        //构建Request对象
        Request request=new Request.Builder()
                .url(Config.Host+"/Home/Login/login")
                .post(new FormBody.Builder().add("mobile",phonenum).add("password",password).build())
                .build();
        //执行请求
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("home","login-网络请求失败");
                // Goes through showToast because this callback runs off the UI thread and the
                // fragment may already be detached.
                showToast("网络请求失败");
            }
            //请求成功
            @Override
            public void onResponse(Call call, Response response) throws IOException{
                Log.i("home","login-网络请求成功");
                final String responseData=response.body().string();//拿到请求返回的数据
                try{
                    final JSONObject jsonObject=new JSONObject(responseData);
                    Log.i("home",jsonObject.toString());

                    //uid不足5位时前面补0
                    String temp=jsonObject.optString("uid");
                    // Left-pads the uid with zeros to five characters. For example, "42" becomes
                    // "00042". A missing uid gives "" from optString and stays empty, and five or
                    // more characters are kept as they are.
                    int tempLength=temp.length();
                    if(tempLength<5 && tempLength>0)
                    {
                        for(int i=0;i<5-tempLength;i++)
                        {
                            temp="0"+temp;
                        }
                    }
                    final String fUid=temp;

                    getActivity().runOnUiThread(new Runnable() {  //动态更新UI
                        @Override
                        public void run() {
                            try {
                                // Status 1 means success. Any other status shows the server's msg,
                                // and if msg is missing the exception is swallowed and nothing is
                                // shown.
                                if(jsonObject.getInt("status")==1)
                                {
                                    //登陆成功跳转
                                    SharedPreferences.Editor editor= requireActivity().getSharedPreferences("playownmoney",Context.MODE_PRIVATE).edit();
                                    editor.putBoolean("isLogin",true);
                                    editor.putString("uid",fUid);
                                    editor.putString("phonenum",editPhonenum.getText().toString().trim());
                                    editor.putString("password",editPassword.getText().toString().trim());
                                    editor.apply();

                                    //更新UI
                                    MainActivity mainActivity=(MainActivity)getActivity();
                                    // Hands the refresh of this tab to MainActivity after the new
                                    // state is saved, since updateLoginStatus reads only the
                                    // preferences.
                                    mainActivity.showMineFragment();
                                }else{
                                    Toast.makeText(getActivity(),jsonObject.getString("msg"),Toast.LENGTH_SHORT).show();
                                }
                            }catch(Exception ex)
                            {
                            }
                        }
                    });

                }catch (Exception es){
                    // Reached when the body is not JSON. Exceptions thrown later inside the posted
                    // runnable are caught there instead.
                    showToast("登录失败");
                }
            }
        });
    }

    /**
     * 在界面线程提示，页面已关闭时不提示
     */
    private void showToast(final String msg)
    {
        // The activity is captured once, so the runnable shows the toast on the same activity even
        // if the fragment detaches before it runs.
        final Activity activity=getActivity();
        if(activity==null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity,msg,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 更新登陆状态
     */
    public  void updateLoginStatus()
    {
        SharedPreferences sharedPreferences=getActivity().getSharedPreferences("playownmoney", Context.MODE_PRIVATE);
        // Missing isLogin counts as signed out, so a fresh install shows the login form.
        boolean isLogin=sharedPreferences.getBoolean("isLogin",false);
        if(isLogin)   //已登录显示设置界面
        {
            llLoginRoot.setVisibility(View.GONE);
            llSetting.setVisibility(View.VISIBLE);
            tvPhone.setVisibility(View.VISIBLE);
            imvHead.setVisibility(View.VISIBLE);

            // Missing keys fall back to "1111". The phone is masked only when it has exactly 11
            // characters. For example, 12345678901 keeps characters 0 to 2, adds four stars and
            // keeps from index 7 on, giving 123****8901.
            String phone=sharedPreferences.getString("phonenum","1111");
            String uid=sharedPreferences.getString("uid","1111");
            if(phone.length()==11)
            {
                phone=phone.substring(0,3)+"****"+phone.substring(7);
            }
            tvPhone.setText("手机号："+phone+"\nUid: "+uid);

        }else{
            // Prefills the form from the last stored credentials. The fields are empty if nobody
            // has logged in on this device.
            String phone=sharedPreferences.getString("phonenum","");
            String password=sharedPreferences.getString("password","");

            editPhonenum.setText(phone);
            editPassword.setText(password);

            llLoginRoot.setVisibility(View.VISIBLE);
            llSetting.setVisibility(View.GONE);
            tvPhone.setVisibility(View.GONE);
            imvHead.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the fields in order, so a missing key throws at its line and every field after it keeps
     * its old text. For example, without "version", the version and customer-service fields are
     * not updated.
     */
    public void updateAboutInfo(JSONObject data)
    {
        try {
            tvDeveloper.setText("开发者："+data.getString("developer"));
            tvDeveloperll.setText("开发者："+data.getString("developer"));
            tvSlogon.setText(data.getString("remark"));
            tvSlogonll.setText(data.getString("remark"));
            tvVersion.setText("版本号："+data.getString("version"));
            tvVersionll.setText("版本号："+data.getString("version"));
            // The spaces are for display only; both copy buttons trim them off again.
            tvWechatId.setText(" "+data.getString("customer_service")+" ");
            tvWechatIdll.setText(" "+data.getString("customer_service")+" ");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a GET to Config.Host plus /Home/Main/setting. A failure is only logged, and the about
     * fields keep their layout text.
     */
    public void getAboutInfo()
    {
        // 获取OkHttpClient对象
        OkHttpClient okHttpClient=new OkHttpClient();
        //构建Request对象
        Request request=new Request.Builder()
                .url(Config.Host+"/Home/Main/setting")
                .build();
        //执行请求
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("setting","setting-网络请求失败");
            }
            //请求成功
            @Override
            public void onResponse(Call call, Response response) throws IOException{
                Log.i("main","setting-网络请求成功");
                final String responseData=response.body().string();//拿到请求返回的数据
                try{
                    final JSONObject jsonObject=new JSONObject(responseData);
                    Log.i("setting",jsonObject.toString());

                    getActivity().runOnUiThread(new Runnable() {  //动态更新UI
                        @Override
                        public void run() {
                            try {
                                // Only status 1 fills the fields. Other statuses, and any
                                // exception while reading them, are swallowed.
                                if(jsonObject.getInt("status")==1)
                                {
                                    updateAboutInfo(jsonObject.getJSONObject("data"));
                                }

                            }catch(Exception ex)
                            {
                            }
                        }
                    });

                }catch (Exception es){
                }
            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mViewModel = ViewModelProviders.of(this).get(MineViewModel.class);
    }

}
