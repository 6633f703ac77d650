/*
 * Gives the bike app's activities one shared base for HTTP calls to the rental server and for
 * login data kept in SharedPreferences. Most request helpers build a URL from IP and the user id,
 * send the token as the Authorization header, and report through empty on...Success or
 * on...Failure hooks that subclasses override. The ...Sync helpers run a blocking request on a new
 * thread and pass the outcome back to the UI thread, while the rest use the library's async calls.
 * Payloads are cut out of the raw body by string position and parsed with Gson, and login saves
 * its payload so loadLoginData can rebuild it later.
 */
package com.garlavo.bike;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseNetworkActivity extends AppCompatActivity {

    /**
     * Holds only the most recently shown loading dialog, which is the one dismissLoadingDialog
     * closes.
     */
    private LoadingDailog dialog;

    LoginData loginData;

    /**
     * Server base URL, read from the bike.server system property with a fixed fallback; every
     * endpoint path below is appended directly, so the value must include scheme and port and end
     * without a slash.
     */
    private final String IP = System.getProperty("bike.server", "http://203.0.113.10:7777");

    /**
     * 初始化网络请求工具类（请根据自身项目修改参数）
     * @param context 上下文
     */
    protected void initOkHttp3(Context context) {
        // Builds the library-wide settings that the later getDefault(this) calls rely on; with
        // retry off, a failed connection goes straight to the caller's failure hook.
        OkHttpUtil.init(context)
                .setConnectTimeout(5) //连接超时时间（单位：秒）
                .setWriteTimeout(5) //写入超时时间（单位：秒）
                .setReadTimeout(5)  //读取超时时间（单位：秒）
                .setMaxCacheSize(10 * 1024 * 1024) //缓存空间大小
                .setCacheType(1) //缓存类型
                .setHttpLogTAG("HttpLog") //设置请求日志标识
                .setIsGzip(false) //Gzip压缩
                .setShowHttpLog(true) //显示请求日志
                .setShowLifecycleLog(false) //显示Activity销毁日志
                .setRetryOnConnectionFailure(false) //失败后不自动重连
                .setResponseEncoding("UTF-8") //设置响应编码
                .setRequestEncoding("UTF-8") //设置请求编码
                .build();
    }

    /**
     * LoadingDialog
     * @param message
     */
    public void showLoadingDialog(String message) {
        // Each call builds a new dialog and overwrites the field, so an earlier dialog still on
        // screen can no longer be closed through dismissLoadingDialog.
        dialog = new LoadingDailog.Builder(this)
                .setMessage(message)
                //是否可以按返回键取消
                .setCancelable(true)
                //点击外部是否可取消
                .setCancelOutside(false)
                .create();
        dialog.show();
    }

    /**
     * 取消LoadingDialog
     */
    public void dismissLoadingDialog() {
        // The null check covers a dismiss that comes before any dialog was shown.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * 获取用户信息
     */
    public void getUserInfo(String token, String userId){
        // GET /api/user/{userId}; the user id is concatenated as given, without encoding.
        String url = IP + "/api/user/" + userId;
        HttpInfo info = HttpInfo.Builder().setUrl(url).addHead("Authorization", token).build();
        OkHttpUtil.getDefault(this).doGetAsync(info,
                new com.okhttplib.callback.Callback() {
                    @Override
                    public void onFailure(HttpInfo info) throws IOException {
                        String s = info.getRetDetail();
                        Log.i("获取用户信息失败", s);
                        BaseNetworkActivity.this.onUserInfoFailure();
                    }
                    @Override
                    public void onSuccess(HttpInfo info) throws IOException {
                        Log.i("获取用户信息成功1", "111");
                        String retDetail = info.getRetDetail();
                        Log.i("获取用户信息成功", retDetail);
                        // Takes the last '{' up to, but not including, the final character, e.g.
                        // {"code":200,"data":{"name":"a"}} gives {"name":"a"}; this works only
                        // when the payload is the last object in the body and has no nested
                        // object.
                        String data = retDetail.substring(retDetail.lastIndexOf("{"), retDetail.length()-1);
                        UserInfo userInfo = new Gson().fromJson(data, UserInfo.class);
                        BaseNetworkActivity.this.onUserInfoSuccess(userInfo);
                    }
                });

    }

    /**
     * Empty default hooks; a subclass overrides only the ones it needs, and the rest do nothing.
     */
    public void onUserInfoSuccess(UserInfo userInfo){};

    public void onUserInfoFailure(){};

    /**
     * 结算
     */
    public void putComsumption(String token, double money, String type, String userId, int cycleRecordId){
        String url = IP + "/api/user/" + userId + "/wallet";
        // JSONObject.put rejects a NaN or infinite money, and the remaining puts in the same try
        // are then skipped, so the request would carry an empty object.
        JSONObject json = new JSONObject();
        try {
            json.put("money",money);
            json.put("type",type);
            json.put("cycleRecordId",cycleRecordId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sends the money, type and cycleRecordId object as a JSON PUT body to the user's wallet
        // endpoint.
        HttpInfo info = HttpInfo.Builder().setUrl(url).addHead("Authorization", token).addParamJson(json.toString()).build();
        OkHttpUtil.getDefault(this).doPutAsync(info,
                new com.okhttplib.callback.Callback() {
                    @Override
                    public void onFailure(HttpInfo info) throws IOException {
                        String s = info.getRetDetail();
                        Log.i("结算失败", s);
                        BaseNetworkActivity.this.onConsumptionFailure();                    }
                    @Override
                    public void onSuccess(HttpInfo info) throws IOException {
                        String retDetail = info.getRetDetail();
                        Log.i("结算成功", retDetail);
                        String data = retDetail.substring(retDetail.lastIndexOf("{"), retDetail.length()-1);
                        // Success here means only that the library reported a successful call; the
                        // body is not checked for a status code.
                        BaseNetworkActivity.this.onConsumptionSuccess();
                    }
                });
    }

    public void onConsumptionSuccess(){};

    public void onConsumptionFailure(){};

    /**
     * 结算
     */
    public void putComsumptionSync(String token, double money, String type, String userId, int cycleRecordId){
        String url = IP + "/api/user/" + userId + "/wallet";
        JSONObject json = new JSONObject();
        try {
            json.put("money",money);
            json.put("type",type);
            json.put("cycleRecordId",cycleRecordId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs the blocking doPutSync off the UI thread; url, token and json are captured from the
        // enclosing method.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HttpInfo info = HttpInfo.Builder().setUrl(url).addHead("Authorization", token).addParamJson(json.toString()).build();
                OkHttpUtil.getDefault(this).doPutSync(info);
                Log.i("putComsumptionSync", info.getRetDetail());
                // The hooks are posted back to the UI thread so that overrides can update views
                // directly.
                BaseNetworkActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a network code of exactly 200 counts as success; any other code,
                        // including other 2xx codes, goes to the failure hook.
                        if (info.getNetCode() == 200)
                            BaseNetworkActivity.this.onConsumptionSuccess();
                        else
                            BaseNetworkActivity.this.onConsumptionFailure();
                    }
                });
            }
        }).start();
    }

    /**
     * put bonus into wallet
     */
    public void putBonusSync(String token, String userId, int cycleRecordId){
        // PUT to the bonus sub-path of the wallet, with a body that carries only cycleRecordId.
        String url = IP + "/api/user/" + userId + "/wallet/bonus";
        JSONObject json = new JSONObject();
        try {
            json.put("cycleRecordId",cycleRecordId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HttpInfo info = HttpInfo.Builder().setUrl(url).addHead("Authorization", token).addParamJson(json.toString()).build();
                OkHttpUtil.getDefault(this).doPutSync(info);
                Log.i("putBonusSync", info.getRetDetail());
                BaseNetworkActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (info.getNetCode() == 200)
                            BaseNetworkActivity.this.onPutBonusSuccess();
                        else
                            BaseNetworkActivity.this.onPutBonusFailure();
                    }
                });
            }
        }).start();
    }

    /**
     * These two hooks are protected, unlike most of the others, so only subclasses and the package
     * can call them.
     */
    protected void onPutBonusSuccess(){};

    protected void onPutBonusFailure(){};

    /**
     * 查询钱包
     */
    public void getWallet(String token, String userId){
        // Same path as the settlement PUT, but read with GET; the body's last object is parsed as
        // a Wallet.
        String url = IP + "/api/user/" + userId + "/wallet";
        HttpInfo info = HttpInfo.Builder().setUrl(url).addHead("Authorization", token).build();
        OkHttpUtil.getDefault(this).doGetAsync(info,
        new com.okhttplib.callback.Callback() {
            @Override
            public void onFailure(HttpInfo info) throws IOException {
                String s = info.getRetDetail();
                Log.i("获取用户信息失败", s);
                BaseNetworkActivity.this.onWalletFailure();
            }
            @Override
            public void onSuccess(HttpInfo info) throws IOException {
                String retDetail = info.getRetDetail();
                String data = retDetail.substring(retDetail.lastIndexOf("{"), retDetail.length()-1);
                Wallet wallet = new Gson().fromJson(data, Wallet.class);
                BaseNetworkActivity.this.onWalletSuccess(wallet);
            }
        });

    }

    /**
     * Thread-based twin of getWallet that reports through the same onWalletSuccess and
     * onWalletFailure hooks.
     */
    public void getWalletSync(String token, String userId){
        String url = IP + "/api/user/" + userId + "/wallet";
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HttpInfo info = HttpInfo.Builder().setUrl(url).addHead("Authorization", token).build();
                OkHttpUtil.getDefault(this).doGetSync(info);
                final String result = info.getRetDetail();
                Log.i("getCloseLockStatusSync", result);
                BaseNetworkActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The substring and Gson parsing run on the UI thread, and only after a
                        // 200 code, so a failed call never reaches the slicing.
                        if (info.getNetCode() == 200) {
                            String data = result.substring(result.lastIndexOf("{"), result.length()-1);
                            Wallet wallet = new Gson().fromJson(data, Wallet.class);
                            BaseNetworkActivity.this.onWalletSuccess(wallet);
                        }
                        else
                            BaseNetworkActivity.this.onWalletFailure();
                    }
                });
            }
        }).start();
    }

    public void onWalletSuccess(Wallet wallet){};

    public void onWalletFailure(){};

    /**
     * 历史记录
     */
    public void getJourneySync(String token, String userId){
        // Fetches the journey list for the user; the trailing path segment is fixed in the URL.
        String url = IP + "/api/user/" + userId + "/journeyList/0";
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HttpInfo info = HttpInfo.Builder().setUrl(url).addHead("Authorization", token).build();
                OkHttpUtil.getDefault(this).doGetSync(info);
                final String result = info.getRetDetail();
                BaseNetworkActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (info.getNetCode() == 200)
                        {
                            Gson gson = new Gson();
                            ArrayList<Journey> journeyArray = new ArrayList();
                            // if no array in the response, return empty array
                            try {
                                // Probe only: when the body has no '[', lastIndexOf returns -1,
                                // substring throws, and the catch reports an empty list instead of
                                // failing.
                                String data = result.substring(result.lastIndexOf("["), result.length() - 1);
                            }
                            catch (Exception e){
                                BaseNetworkActivity.this.onJourneySuccess(journeyArray);
                                return;
                            }
                            // else json to dataModel and return array
                            String data = result.substring(result.lastIndexOf("["), result.length() - 1);
                            JsonParser parser = new JsonParser();
                            // The slice is parsed as a JSON array and each element is mapped to a
                            // Journey in order, so list order follows the server's order.
                            JsonArray array = parser.parse(data).getAsJsonArray();
                            for (final JsonElement elem : array) {
                                Journey journey = gson.fromJson(elem, Journey.class);
                                journeyArray.add(journey);
                            }
                            BaseNetworkActivity.this.onJourneySuccess(journeyArray);
                        }
                        else
                            BaseNetworkActivity.this.onJourneyFailure();
                    }
                });
            }
        }).start();
    }

    public void onJourneySuccess(ArrayList<Journey> journeyArray){};

    public void onJourneyFailure(){};

    /**
     * 获取锁状态
     */
    protected void getCloseLockStatusSync(String userId, String lockId, String cyclingRecordId, String token){
        // GET with lockId and cyclingRecordId as query parameters, concatenated without URL
        // encoding.
        String url = IP + "/api/user/" + userId +
                "/bike?lockId=" + lockId +
                "&cyclingRecordId=" + cyclingRecordId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HttpInfo info = HttpInfo.Builder().setUrl(url).addHead("Authorization", token).build();
                OkHttpUtil.getDefault(this).doGetSync(info);
                final String result = info.getRetDetail();
                Log.i("getCloseLockStatusSync", result);
                BaseNetworkActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (info.getNetCode() == 200) {
                            // Uses the same last-'{' slicing as the other helpers, so the lock
                            // status must be the last flat object in the body.
                            String data = result.substring(result.lastIndexOf("{"), result.length()-1);
                            CloseLockStatus closeLockStatus = new Gson().fromJson(data, CloseLockStatus.class);
                            BaseNetworkActivity.this.onCloseLockSuccess(closeLockStatus);
                        }
                        else
                            BaseNetworkActivity.this.onCloseLockFailure();
                    }
                });
            }
        }).start();
    }

    public void onCloseLockSuccess(CloseLockStatus closeLockStatus){};

    public void onCloseLockFailure(){};

    /**
     * 登录
     * @param username 用户名
     * @param password 密码
     */
    public void login(String username, String password) {
        // The username is sent under the key userId, alongside the password, as the login JSON
        // body.
        JSONObject json = new JSONObject();
        try {
            json.put("userId", username);
            json.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtil.getDefault(this)
            .doPostAsync(
                HttpInfo.Builder()
                    .setUrl(IP + "/api/login")
                    .addParamJson(json.toString())
                    .setNeedResponse(true)    //是否需要响应报文
                    .build()
                , new com.okhttplib.callback.Callback() {
                    @Override
                    public void onFailure(HttpInfo info) throws IOException {
                        String s = info.getRetDetail();
                        Log.i("异步请求失败", s);
                        BaseNetworkActivity.this.onLoginFailure();
                    }
                    @Override
                    public void onSuccess(HttpInfo info) throws IOException {
                            // setNeedResponse(true) above is what makes getResponse() available
                            // here; the body string can be read only once, so it is kept in data.
                            String data = info.getResponse().body().string();
                            Log.i("异步请求成功", data);
                            String statusData = data.substring(data.lastIndexOf("{"), data.length()-1);
                            LoginData loginData = new Gson().fromJson(statusData, LoginData.class);
                            // Success is decided by the code inside the body, not by the HTTP
                            // status, so an HTTP 200 carrying another code still calls
                            // onLoginFailure.
                            String statusCode = getStatusCode(data);
                            if (statusCode.equals("200")) {
                                // Stores only the extracted inner object, which is the form
                                // loadLoginData later parses back into LoginData.
                                storeLoginData(statusData);
                                BaseNetworkActivity.this.onLoginSuccess(loginData);
                            }
                            else
                                BaseNetworkActivity.this.onLoginFailure();
                    }
                });
    }

    /**
     * 同步登录
     * @param username 用户名
     * @param password 密码
     */
    protected void loginSync(String username, String password) {
        // The JSON body and the request are both built on the worker thread, from the captured
        // username and password.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("userId", username);
                    json.put("password", password);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final HttpInfo info = HttpInfo.Builder()
                        .setUrl(IP + "/api/login")
                        .addParamJson(json.toString())
                        .setResponseEncoding("UTF-8")
                        .setRequestEncoding("UTF-8")
                        .build();
                OkHttpUtil.getDefault(this).doPostSync(info);
                final String result = info.getRetDetail();
                Log.i("loginSync", result);
                BaseNetworkActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike login, this path judges success by the HTTP network code and does
                        // not read the status code inside the body.
                        if (info.getNetCode() == 200) {
                            String data = result.substring(result.lastIndexOf("{"), result.length()-1);
                            LoginData loginData = new Gson().fromJson(data, LoginData.class);
                            storeLoginData(data);
                            BaseNetworkActivity.this.onLoginSuccess(loginData);
                        }
                        else
                            BaseNetworkActivity.this.onLoginFailure();
                    }
                });
            }
        }).start();
    }

    /**
     * Returns the text between the first ':' and the first ','; e.g. {"code":200,"msg":"ok"} gives
     * indexes 7 and 11 and returns "200". The status must be the first field, and a body with no
     * ',' makes substring throw.
     */
    public String getStatusCode(String data){
        int index = data.indexOf(":");
        int index1 = data.indexOf(",");
        String code = data.substring(index+1,index1);
        return code;
    };

    public void onLoginSuccess(LoginData loginData){};

    public void onLoginFailure(){};

    /**
     * 开锁
     */
    public void openLock(String userId, String token, String lockId){
        // POST /api/user/{userId}/bike/{lockId}, sent with no body, only the Authorization header.
        String url = IP + "/api/user/" + userId + "/bike/" + lockId;
        HttpInfo info = HttpInfo.Builder().setUrl(url).addHead("Authorization", token).setNeedResponse(true).build();
        OkHttpUtil.getDefault(this).doPostAsync(info,
        new com.okhttplib.callback.Callback() {
            @Override
            public void onFailure(HttpInfo info) throws IOException {
                BaseNetworkActivity.this.onOpenLockFailure();
            }
            @Override
            public void onSuccess(HttpInfo info) throws IOException {
                // The raw body is read once from the response and reused for both the status code
                // and the payload.
                String data = info.getResponse().body().string();
                Log.i("异步请求成功", data);
                String statusData = data.substring(data.lastIndexOf("{"), data.length()-1);
                String statusCode = getStatusCode(data);
                // On code 200 the last object has braces and quotes stripped and the text after
                // the first ':' is passed on, e.g. {"k":"v"} becomes k:v and then v; this relies
                // on the value containing no ':'.
                if (statusCode.equals("200"))
                    BaseNetworkActivity.this.onOpenLockSuccess(statusData.replaceAll("[{}\"]", "").split(":")[1]);
                else {
                    // A non-200 body code does not call onOpenLockFailure; it shows a short toast
                    // and closes the loading dialog.
                    Toast.makeText(getApplicationContext(), "未建立与锁的连接", Toast.LENGTH_SHORT).show();
                    dismissLoadingDialog();
                }
            }
        });
    }

    /**
     * Receives the value extracted from the open-lock response, not the lockId that was passed to
     * openLock.
     */
    public void onOpenLockSuccess(String lockId){};

    public void onOpenLockFailure(){};

    public void onRealLocFailure(){};

    public void onRidingStatusSuccess(){};

    public void onRidingStatusFailure(){};

    /**
     * 将string转成date
     * @param str
     * @return
     */
    public Date parseTime(String str) {
        // Returns null when parsing fails, so callers must check for null.
        Date time = null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
        // The input is read as GMT+8 wall-clock time, whatever the device's time zone.
        format.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        try {
            // The pattern expects yyyy-MM-dd HH:mm:ss; any parse exception is swallowed and the
            // result stays null.
            time = format.parse(str);
        } catch (Exception e) {
        }
        return time;
    }

    /**
     * 存储登录信息json
     * @param json 字符串
     */
    public void storeLoginData(String json) {
        // commit writes synchronously before returning; its boolean result is not checked.
        SharedPreferences.Editor editor = getSharedPreferences("LoginDataJson", MODE_PRIVATE).edit();
        editor.putString("LoginDataJson", String.valueOf(json));
        editor.commit();
    }

    /**
     * 加载登录信息
     * @return json转换类
     */
    public LoginData loadLoginData() {
        SharedPreferences pref = getSharedPreferences("LoginDataJson", MODE_PRIVATE);
        String json = pref.getString("LoginDataJson","");
        // The empty default means no login has been stored yet, so a blank LoginData is returned
        // instead of calling Gson on an empty string.
        if ("".equals(json))
        {
            return new LoginData();
        }
        else
            return new Gson().fromJson(json, LoginData.class);
    }

    /**
     * 存储用户名和密码
     * @param username 用户名
     * @param password 密码
     */
    public void storeUserPassword(String username, String password) {
        // Uses the same preferences file as the login JSON but separate keys; apply writes
        // asynchronously, unlike storeLoginData.
        SharedPreferences.Editor editor = getSharedPreferences("LoginDataJson", MODE_PRIVATE).edit();
        editor.putString("userId", username);
        editor.putString("password", password);
        editor.apply();
    }

    /**
     * 读入用户名和密码
     * @return hashMap键值对
     */
    public HashMap loadUserPassword() {
        // Missing keys come back as empty strings, so the raw map always holds both userId and
        // password entries.
        SharedPreferences pref = getSharedPreferences("LoginDataJson", MODE_PRIVATE);
        String userId = pref.getString("userId","");
        String password = pref.getString("password","");
        HashMap hashMap = new HashMap();
        hashMap.put("userId", userId);
        hashMap.put("password", password);
        return hashMap;
    }
}
