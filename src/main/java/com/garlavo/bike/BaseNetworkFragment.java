/*
 * Wraps the bike app's calls to one REST server: user info, wallet charges and bonuses, the
 * journey list, lock open and close status, and login. It also keeps login data in shared
 * preferences. Each request method builds its URL from the base address and sends the token in the
 * Authorization header. It then hands the parsed result to an empty onXxxSuccess or onXxxFailure
 * hook for subclasses to override. The ...Sync variants make a blocking request on a new thread
 * and post the outcome through the stored view, so onViewCreated must have run first. Response
 * bodies are cut at their last brace or bracket with substring before Gson parses them.
 */
package com.garlavo.bike;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.android.tu.loadingdialog.LoadingDailog;
import com.garlavo.bike.DataModel.CloseLockStatus;
import com.garlavo.bike.DataModel.Journey;
import com.garlavo.bike.DataModel.LoginData;
import com.garlavo.bike.DataModel.UserInfo;
import com.garlavo.bike.DataModel.Wallet;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.okhttplib.HttpInfo;
import com.okhttplib.OkHttpUtil;
import com.okhttplib.callback.Callback;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseNetworkFragment extends Fragment {
    /**
     * Base address that every request URL in this class starts with. It is read from the
     * bike.server system property and falls back to a fixed host and port when that property is
     * unset.
     */
    private final String IP=System.getProperty("bike.server", "http://203.0.113.10:7777");
    /**
     * Holds only the dialog from the most recent showLoadingDialog call; a second call replaces
     * the reference, so dismissLoadingDialog closes only the latest dialog.
     */
    private LoadingDailog dialog;
    LoginData loginData;
    /**
     * The Sync methods call view.post, so they need this to be non-null, which holds only after
     * onViewCreated.
     */
    View view;

    //keep the created view: the ...Sync calls post their results through it
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
    }

    /**
     * Sets each of the three timeouts to 5, a cache of 10 * 1024 * 1024 = 10,485,760, UTF-8 for
     * requests and responses, no gzip, and no retry after a connection failure.
     */
    protected void initOkHttp3(Context context) {
        OkHttpUtil.init(context)
                .setConnectTimeout(5) //connect timeout
                .setWriteTimeout(5)  //write timeout
                .setReadTimeout(5) //read timeout
                .setMaxCacheSize(10 * 1024 * 1024) //cache size
                .setCacheType(1)
                .setHttpLogTAG("HttpLog")
                .setIsGzip(false)  //gzip
                .setShowHttpLog(true) //show log
                .setShowLifecycleLog(false) //show life circle log
                .setRetryOnConnectionFailure(false) //if need to retry after failure
                .setResponseEncoding("UTF-8")
                .setRequestEncoding("UTF-8")
                .build();
    }

    //展示/关闭加载圈dialog
    public void showLoadingDialog(String text) {
        // The dialog can be cancelled, but not by touching outside it.
        dialog = new LoadingDailog.Builder(this.getContext())
                .setMessage(text)
                .setCancelable(true)
                .setCancelOutside(false)
                .create();
        dialog.show();
    }

    public void dismissLoadingDialog() {
        // Covers the case where showLoadingDialog was never called.
        if(dialog!=null) {
            dialog.dismiss();
        }
    }

    //1.get user info

    public void getUserInfo(String token,String userId) {
        // Sends GET /api/user/{userId}; the outcome arrives later in the library callback rather
        // than on a thread started here.
        String url = IP+"/api/user/"+userId;
        OkHttpUtil.getDefault(this).doGetAsync(
                HttpInfo.Builder().setUrl(url)
                        .addHead("Authorization",token)
                        .build(),

                new Callback() {
                    @Override
                    public void onFailure(HttpInfo info) throws IOException {
                        Log.i("获取用户信息失败",info.getRetDetail());
                        onUserInfoFailure();                   }
                    @Override
                    public void onSuccess(HttpInfo info) throws IOException {
                        Log.i("获取用户信息成功1", "111");
                        String s = info.getRetDetail();
                        Log.i("获取用户信息成功", s);
                        // Keeps the text from the last "{" up to, but not including, the final
                        // character. For a body of {"status":200,"data":{"name":"a"}}, that gives
                        // {"name":"a"}, which Gson then maps onto UserInfo.
                        final String userInfoJson=s.substring(s.lastIndexOf("{"),s.length()-1);
                        UserInfo userInfo = new Gson().fromJson(userInfoJson, UserInfo.class);
                        onUserInfoSuccess(userInfo);
                    }
                }
        );
    }

    //overwrite to do something
    public void onUserInfoFailure() {
    }
    public void onUserInfoSuccess(UserInfo userInfo) {
    }

    //2 put to user's wallet a consumption
    public void putComsumption(String token,double money,String type,String userId,int cycleRecordId) {
        // The wallet endpoint gets a PUT whose JSON body holds money, type and cycleRecordId.
        String url =IP+"/api/user/"+userId+"/wallet";
        JSONObject jsonObject=new JSONObject();
        // org.json rejects a NaN or infinite double in put. The exception is only printed, and the
        // request still goes out with whatever fields were added before it.
        try {
            jsonObject.put("money",money);
            jsonObject.put("type",type);
            jsonObject.put("cycleRecordId",cycleRecordId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtil.getDefault(this).doPutAsync(
                HttpInfo.Builder().setUrl(url)
                        .addHead("Authorization",token)
                        .addParamJson(jsonObject.toString())
                        .build(),

                new Callback() {
                    @Override
                    public void onFailure(HttpInfo info) throws IOException {
                        Log.i("结算失败",info.getRetDetail());
                        onConsumptionFailure();                   }
                    @Override
                    public void onSuccess(HttpInfo info) throws IOException {
                        String s = info.getRetDetail();
                        Log.i("结算成功", s);
                        s.substring(s.lastIndexOf("{"),s.length()-1);
                        onConsumptionSuccess();
                    }
                }
        );
    }

    //3 同步put消费记录
    public void putComsumptionSync(String token,double money,String type,String userId,int cycleRecordId) {
        final String url =IP+"/api/user/"+userId+"/wallet";
        final JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("money",money);
            jsonObject.put("type",type);
            jsonObject.put("cycleRecordId",cycleRecordId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The blocking doPutSync runs on a fresh thread so the caller's thread is not held. The
        // result is then posted back through view so the hooks run on the view's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HttpInfo info = HttpInfo.Builder().setUrl(url)
                        .addHead("Authorization",token)
                        .addParamJson(jsonObject.toString())
                        .build();
                OkHttpUtil.getDefault(this).doPutSync(info);
                final String result = info.getRetDetail();
                Log.i("putComsumptionSync", result);
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only HTTP 200 counts as success; every other net code, including one
                        // from a failed connection, goes to onConsumptionFailure.
                        if (info.getNetCode() == 200) {
                            onConsumptionSuccess();
                        } else {
                            onConsumptionFailure();
                        }
                    }
                });
            }
        }).start();
    }
    //overwrite to do something
    public void onConsumptionFailure() {
    }
    public void onConsumptionSuccess() {
    }

    //4 putBonusSync
    public void putBonusSync(String token,String userId,int cycleRecordId) {
        // The bonus endpoint gets a PUT whose body carries only cycleRecordId; the outcome goes to
        // the protected onPutBonus hooks.
        final String url =IP+"/api/user/"+userId+"/wallet/bonus";
        final JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("cycleRecordId",cycleRecordId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HttpInfo info = HttpInfo.Builder().setUrl(url)
                        .addHead("Authorization",token)
                        .addParamJson(jsonObject.toString())
                        .build();
                OkHttpUtil.getDefault(this).doPutSync(info);
                final String result = info.getRetDetail();
                Log.i("putBonusSync", result);
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // Success is judged the same way as in putComsumptionSync: net code 200 or
                        // nothing.
                        if (info.getNetCode() == 200) {
                            onPutBonusSuccess();
                        } else {
                            onPutBonusFailure();
                        }
                    }
                });
            }
        }).start();
    }
    //overwrite to do something
    protected void onPutBonusFailure() {
    }
    protected void onPutBonusSuccess() {
    }

    //5 get /wallet
    public void getWallet(String token,String userId) {
        // Same GET path as the PUT in putComsumption, but with no body; it reads the wallet back.
        String url =IP+"/api/user/"+userId+"/wallet";
        OkHttpUtil.getDefault(this).doGetAsync(
                HttpInfo.Builder().setUrl(url)
                        .addHead("Authorization",token)
                        .build(),
                new Callback() {
                    @Override
                    public void onFailure(HttpInfo info) throws IOException {
                        Log.i("获取用户信息失败",info.getRetDetail());
                        onWalletFailure();                   }
                    @Override
                    public void onSuccess(HttpInfo info) throws IOException {
                        String s = info.getRetDetail();
                        // Uses the same cut as getUserInfo, so the innermost-last object becomes
                        // the Wallet. For {"status":200,"data":{"balance":5}} this gives
                        // {"balance":5}.
                        final String walletJson=s.substring(s.lastIndexOf("{"),s.length()-1);
                        Wallet wallet = new Gson().fromJson(walletJson, Wallet.class);
                        onWalletSuccess(wallet);
                    }
                }
        );
    }
    //同步get wallet
    public void getWalletSync(String token,String userId) {
        // Blocking counterpart of getWallet. It reports to the same onWalletSuccess and
        // onWalletFailure hooks, but only after a net code of 200.
        final String url =IP+"/api/user/"+userId+"/wallet";
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HttpInfo info = HttpInfo.Builder().setUrl(url)
                        .addHead("Authorization",token)
                        .build();
                OkHttpUtil.getDefault(this).doGetSync(info);
                final String result = info.getRetDetail();
                Log.i("getCloseLockStatusSync", result);
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        if (info.getNetCode() == 200) {
                            // The substring and parse run on the view's thread inside the posted
                            // Runnable, not on the worker thread.
                            final String walletJson=result.substring(result.lastIndexOf("{"),result.length()-1);
                            Wallet wallet = new Gson().fromJson(walletJson, Wallet.class);
                            onWalletSuccess(wallet);
                        } else {
                            onWalletFailure();
                        }
                    }
                });
            }
        }).start();

    }
    //overwrite to do something
    public void onWalletFailure() {
    }
    public void onWalletSuccess(Wallet userWallet) {
    }


    //6 get Journey
    public void getJourneySync(String token, String userId) {
        // The path always ends in /journeyList/0.
        final String url =IP+"/api/user/"+userId+"/journeyList/0";
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HttpInfo info = HttpInfo.Builder().setUrl(url)
                        .addHead("Authorization",token)
                        .build();
                OkHttpUtil.getDefault(this).doGetSync(info);
                final String result = info.getRetDetail();
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        if (info.getNetCode() == 200) {
                            Gson gson = new Gson();
                            ArrayList<Journey> journeyList = new ArrayList<Journey>();
                            // no array in the response: report an empty list
                            try {
                                // When the body has no "[", lastIndexOf returns -1 and substring
                                // throws; that exception is how the empty-list case is detected.
                                result.substring(result.lastIndexOf("["),result.length()-1);
                            }catch (Exception e){
                                onJourneySuccess(journeyList);
                                return;
                            }
                            // Takes from the last "[" up to the final character. For
                            // {"status":200,"data":[{...},{...}]} this yields [{...},{...}].
                            String jsonArray = result.substring(result.lastIndexOf("["),result.length()-1);
                            JsonParser parser = new JsonParser();
                            JsonArray array = parser.parse(jsonArray).getAsJsonArray();
                            // Each array element is converted to a Journey on its own, and the
                            // list keeps the server's order.
                            for(JsonElement obj : array ){
                                //这里第一步是转换成gson自带的element对象
                                //第二部转换成自己定义的Journey对象
                                Journey journey = gson.fromJson(obj , Journey.class);
                                journeyList.add(journey);
                            }
                            onJourneySuccess(journeyList);

                        } else {
                            onJourneyFailure();

                        }
                    }
                });
            }
        }).start();

    }
    public void onJourneyFailure() {
    }
    public void onJourneySuccess(ArrayList<Journey> journeyList) {
    }


    //7 getCloseLockStatus
    protected void getCloseLockStatusSync(String userId, String lockId, String cyclingRecordId, String token) {
        // lockId and cyclingRecordId go in as query parameters on a GET to
        // /api/user/{userId}/bike.
        final String url =IP+"/api/user/"+userId+"/bike?lockId="+lockId+"&cyclingRecordId="+cyclingRecordId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HttpInfo info = HttpInfo.Builder().setUrl(url)
                        .addHead("Authorization",token)
                        .build();
                OkHttpUtil.getDefault(this).doGetSync(info);
                final String result = info.getRetDetail();
                Log.i("getCloseLockStatusSync", result);
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        if (info.getNetCode() == 200) {
                            // The body is cut at its last "{" and into CloseLockStatus, following
                            // the same pattern as the wallet and user-info parsers.
                            final String closeLockJson=result.substring(result.lastIndexOf("{"),result.length()-1);
                            CloseLockStatus closeLockStatus = new Gson().fromJson(closeLockJson, CloseLockStatus.class);
                            onCloseLockSuccess(closeLockStatus);
                        } else {
                            onCloseLockFailure();

                        }
                    }
                });
            }
        }).start();
    }
    //overwrite to do something
    public void onCloseLockFailure() {
    }
    public void onCloseLockSuccess(CloseLockStatus closeLockStatus) {
    }

    //8. call open lock api
    public void openLock(String userId,String token,String bikeId) {
        String url =IP+"/api/user/"+userId+"/bike/"+bikeId;
        // The POST has no body; setNeedResponse(true) lets onSuccess read the raw response through
        // info.getResponse().
        OkHttpUtil.getDefault(this).doPostAsync(
                HttpInfo.Builder().setUrl(url)
                        .addHead("Authorization", token)
                        .setNeedResponse(true)
                        .build(),

                new Callback() {
                    @Override
                    public void onFailure(HttpInfo info) throws IOException {
                        onOpenLockFailure();
                    }

                    @Override
                    public void onSuccess(HttpInfo info) throws IOException {

                        //handle strings
                        String data = info.getResponse().body().string();
                        Log.i("异步请求成功", data+getStatusCode(data));
                        // Success here depends on the status field inside the body, read by
                        // getStatusCode, and not on the HTTP code. A body whose text between the
                        // first ":" and the first "," is not "200" goes to onOpenLockFailure.
                        if (getStatusCode(data).equals("200")) {
                            String statusData=data.substring(data.lastIndexOf("{"),data.length()-1);
                            // Quotes and braces are stripped, then the text is split on ":" and
                            // the second piece is kept. For {"lockId":"L7"} this becomes lockId:L7
                            // and then L7.
                            String lockId = statusData.replaceAll("[{}\"]", "").split(":")[1];
                            onOpenLockSuccess(lockId);
                        } else {
                            onOpenLockFailure();
                        }
                    }
                }
        );
    }
    //overwrite to do something
    public void onOpenLockFailure() {
    }
    public void onOpenLockSuccess(String lockId) {
    }

    //9 loginSync
    protected void loginSync(final String tel,final String password) {
        // The phone number is sent under the JSON key userId. No Authorization header is added,
        // since the token only comes back from this call.
        final String url = IP+"/api/login";
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("userId",tel);
                    jsonObject.put("password",password);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final HttpInfo info = HttpInfo.Builder().setUrl(url)
                        .addParamJson(jsonObject.toString())
                        .setResponseEncoding("UTF-8")
                        .setRequestEncoding("UTF-8")
                        .build();
                OkHttpUtil.getDefault(this).doPostSync(info);
                final String result = info.getRetDetail();
                Log.i("loginSync", String.valueOf(info.getNetCode()));
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        if (info.getNetCode() == 200) {
                            // The object after the last "{" is parsed into LoginData, and the same
                            // raw JSON text is stored so loadLoginData can rebuild it later.
                            final String loginDataJson=result.substring(result.lastIndexOf("{"),result.length()-1);
                            final LoginData loginData = new Gson().fromJson(loginDataJson, LoginData.class);
                            //持久化储存LoginData
                            storeLoginData(loginDataJson);
                            onLoginSuccess(loginData);
                        } else {
                            onLoginFailure();
                        }
                    }
                });
            }
        }).start();
    }

    //持化loginData到shared preference
    public void storeLoginData(String loginData) {
        // Login data and the saved user and password share one preferences file under separate
        // keys. commit writes synchronously, while storeUserPassword uses apply, which returns
        // before the write finishes.
        SharedPreferences loginDataSp= getActivity().getSharedPreferences("LoginDataJson", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginDataSp.edit();
        editor.putString("LoginDataJson", String.valueOf(loginData));
        editor.commit();
    }

    public LoginData loadLoginData() {
        SharedPreferences loginDataSp= getActivity().getSharedPreferences("LoginDataJson",Context.MODE_PRIVATE);
        String loginData = loginDataSp.getString("LoginDataJson","");
        // An empty string means nothing was stored yet. In that case a blank LoginData comes back
        // instead of null, so callers can read it without a null check.
        if("".equals(loginData)) {
            return new LoginData();
        }
        return new Gson().fromJson(loginData,LoginData.class);
    }

    //持化用户名密码
    public void storeUserPassword(String userTel,String password) {
        // Writes the keys userId and password next to LoginDataJson in the same file;
        // loadUserPassword reads these two keys back.
        SharedPreferences loginDataSp= getActivity().getSharedPreferences("LoginDataJson", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginDataSp.edit();
        editor.putString("userId", userTel);
        editor.putString("password", password);
        editor.apply();
    }

    public HashMap loadUserPassword() {
        SharedPreferences loginDataSp= getActivity().getSharedPreferences("LoginDataJson",Context.MODE_PRIVATE);
        // Missing keys come back as empty strings, so the map always holds both userId and
        // password entries.
        String userTel = loginDataSp.getString("userId","");
        String password = loginDataSp.getString("password","");
        HashMap userPassword = new HashMap();
        userPassword.put("userId",userTel);
        userPassword.put("password",password);
        return userPassword;
    }


    //overwrite to do something
    public void onLoginFailure() {
    }
    public void onLoginSuccess(LoginData loginData) {
    }

    public void onRidingStatusFailure() {
    }
    public void onRidingStatusSuccess() {
    }

    public void onRealLocFailure() {
    }


    //parse and return Date object
    public Date parseTime(String timeString) {
        // Expects text such as "yyyy-MM-dd HH:mm:ss" and reads it as clock time in GMT+8. The Date
        // it returns is therefore that moment shifted to UTC internally.
        SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINESE);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        Date date = null;
        try {
            // Any parse error is swallowed, so a caller gets null for text that does not match the
            // pattern.
            date = sdf.parse(timeString);
        } catch (Exception e) {
        }
        return date;
    }


    //parse status code from controller return
    public String getStatusCode(String s) {
        // Returns the text between the first ":" and the first ",". For {"status":200,"data":...}
        // that is "200". Without a "," in the string, indexOf returns -1 and substring throws.
        String statusCode = s.substring(s.indexOf(":")+1,s.indexOf(","));
        return statusCode;
    }

}
