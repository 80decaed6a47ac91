/*
 * Builds a vertical list of article cards fetched from the server. onCreateView binds the views
 * and calls getHomeList. Its OkHttp callback parses the reply on a background thread and, when
 * status is 1, posts updateList with the data array to the UI thread. updateList wraps the array
 * in a new HomeListAdapter, which binds each row's title, content, tags, button text and thumbnail
 * and sends taps on the button or the row to MainActivity. Failed requests and unparseable replies
 * are dropped silently, so the list stays empty.
 */
package com.prinevik.app.zhengpz.ui.home;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinevik.app.zhengpz.Config;
import com.prinevik.app.zhengpz.MainActivity;
import com.prinevik.app.zhengpz.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    private HomeViewModel homeViewModel;
    LinearLayout llHomeLoginBg,llHomeLoginRoot;
    RecyclerView recyclerView;

    /**
     * Only read and written through isHomepage and setHomepage; nothing in this class branches on
     * it.
     */
    private boolean isHomepage = true;  //是否为首页

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        homeViewModel = ViewModelProviders.of(this).get(HomeViewModel.class);
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        llHomeLoginBg=root.findViewById(R.id.home_ll_login_bg);
        llHomeLoginRoot=root.findViewById(R.id.home_ll_login_root);

        recyclerView=root.findViewById(R.id.home_recycleview);
        // Vertical and not reversed, so rows appear top to bottom in the order of the server's
        // array.
        LinearLayoutManager mLinearLayoutManager=new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLinearLayoutManager);

        // The list is requested once each time the view is created, so recreating the view sends a
        // new request.
        getHomeList();
        return root;
    }

    /**
     * 加载主页内容列表
     */
    protected void getHomeList()
    {
        // 获取OkHttpClient对象
        OkHttpClient okHttpClient=new OkHttpClient();
        //构建Request对象
        Request request=new Request.Builder()
                .url(Config.Host+"/home/Article/getArtList")
                .build();
        //执行请求
        okHttpClient.newCall(request).enqueue(new Callback() {
            // Failure is only logged. The RecyclerView keeps the adapter it had, which is none on
            // the first load.
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("main","main-网络请求失败");
            }
            //请求成功
            @Override
            public void onResponse(Call call, Response response) throws IOException{
                Log.i("main","main-网络请求成功");
                // A body that is not JSON makes the constructor below throw, and the outer catch
                // swallows it without any UI change.
                final String responseData=response.body().string();//拿到请求返回的数据
                try{
                    JSONObject jsonObject=new JSONObject(responseData);
                    Log.i("main",jsonObject.toString());

                    getActivity().runOnUiThread(new Runnable() {  //动态更新UI
                        @Override
                        public void run() {
                            try {
                                // Only status 1 replaces the list. Any other status, or a missing
                                // status or data key, leaves the RecyclerView as it was.
                                if(jsonObject.getInt("status")==1)
                                {
                                    updateList(jsonObject.getJSONArray("data"));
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

    /**
     * Installs a new adapter instead of changing the old one, so each successful response rebuilds
     * every row from the new array.
     */
    protected void updateList(JSONArray data)
    {
        HomeListAdapter mAdapter = new HomeListAdapter(data);
        recyclerView.setAdapter(mAdapter);
    }

    public void updateLoginStatus(boolean isLogin)
    {

    }

    /**
     * Reads rows straight from the JSONArray. The row count is the array length, and a position is
     * used directly as the array index.
     */
    public class HomeListAdapter extends RecyclerView.Adapter<HomeListAdapter.MyHolder>
    {

        private JSONArray mData;
        HomeListAdapter(JSONArray list)
        {
            // Keeps the reference it is given, so every bind reads from the same array that
            // getHomeList received.
            mData=list;
        }

        @NonNull
        @Override
        public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list_item,parent,false);
            MyHolder holder=new MyHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull MyHolder holder, int position) {
            // A missing key throws JSONException, which is only printed. Fields set before the
            // failing key keep their new values, and those after it are not set. Because rows are
            // recycled, such a row can show text, listeners or an image left over from another
            // item.
            try {
                JSONObject jsonObject=mData.getJSONObject(position);
                holder.tvTitle.setText(jsonObject.getString("title"));
                holder.tvContent.setText(jsonObject.getString("content"));

                //拼标签
                String tagsStr="";
                // Each tag is followed by one space. For example, ["a","b"] gives "a b ".
                JSONArray tags=jsonObject.getJSONArray("tag");
                for(int i=0;i<tags.length();i++)
                {
                    tagsStr+=tags.getString(i)+" ";
                }
                holder.btnFlag.setText(tagsStr);

                // Captured as finals so both click listeners use this row's values, even after the
                // holder is rebound.
                final String urlTypes=jsonObject.getString("url_type");
                final String url=jsonObject.getString("url");
                Log.d("url",url);
                String btnInfo=jsonObject.getString("button_info");
                holder.btnGo.setText(btnInfo);

                //跳转2事件
                holder.btnGo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jump2Detail(urlTypes,url);
                    }
                });

                //跳转2事件
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The whole row behaves exactly like the button.
                        jump2Detail(urlTypes,url);
                    }
                });

                Picasso.get()   //加载图片
                        .load(jsonObject.getString("thumb"))
                        .into(holder.imv);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * A url_type of exactly "0" opens url in MainActivity's web view. Any other string is
         * treated as an APK download link. The host activity must be MainActivity for the cast to
         * succeed.
         */
        private void jump2Detail(String urlTypes,String url)
        {
            MainActivity mainActivity=(MainActivity)getActivity();
            //跳转2详情
            if(urlTypes.equals("0"))
            {
                //跳html
                mainActivity.openWebView(url);
            }else{
                //下载应用
                mainActivity.downloadApk(url);
            }
        }

        @Override
        public int getItemCount() {
            return mData.length();
        }

        /**
         * Looks up the five row views once per inflated item, so rebinding does not search the
         * layout again.
         */
        class MyHolder extends RecyclerView.ViewHolder
        {
            TextView tvContent,tvTitle;
            ImageView imv;
            Button btnFlag,btnGo;
            public MyHolder(@NonNull View itemView) {
                super(itemView);
                tvContent=itemView.findViewById(R.id.home_list_item_tv_content);
                tvTitle=itemView.findViewById(R.id.home_list_item_tv_title);
                imv=itemView.findViewById(R.id.home_list_item_imv);
                btnFlag=itemView.findViewById(R.id.home_list_item_tv_flag);
                btnGo=itemView.findViewById(R.id.home_list_item_btn_go);
            }
        }

    }

    public boolean isHomepage() {
        return isHomepage;
    }

    public void setHomepage(boolean homepage) {
        isHomepage = homepage;
    }
}
