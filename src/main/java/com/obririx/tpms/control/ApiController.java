/*
 * Fetches the server's MAC list for one device with an asynchronous GET and hands the parsed data
 * to the caller's callback. getMacList builds the query and NetClient performs the request. The
 * anonymous callback then either passes on the failure code or parses the JSON body with Gson into
 * a BaseResponse wrapper, whose data goes to the caller. A single shared instance and a single
 * Gson serve every call.
 */
package com.obririx.tpms.control;

import android.text.TextUtils;
import android.util.Log;

import com.obririx.tpms.bean.BaseResponse;
import com.obririx.tpms.bean.ResponeListData;
import com.obririx.tpms.utils.NetClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class ApiController {
    private static final String TAG = "ApiController";

    // 这里定义域名
    public static final String baseUrl = "http://tpms.example";

    // 获取设备mac地址数组
    public static final String GET_MAC_LIST = "/anon/mac/get_mac_list.tym";

    private static Gson mGson = new Gson();

    private static ApiController instance = null;

    private ApiController() {
    }

    /**
     * 获取Instance
     *
     * @return instance
     */
    public static ApiController getInstance() {
        if (instance == null) {
            instance = new ApiController();
        }
        return instance;
    }

    /**
     * 从后台获取mac的集合
     *
     * @param mac      设备mac地址
     * @param callBack 回调方法
     */
    public void getMacList(String mac, final NetClient.EntityCallBack<ResponeListData> callBack) {

        Map<String, String> params = new HashMap<>();
        // The address is sent without colons, so AA:BB:CC:DD:EE:FF goes out as AABBCCDDEEFF. mac
        // must be non-null because replace is called on it. isDeleted is fixed to 0 on every
        // request.
        params.put("mac", mac.replace(":", ""));
        params.put("isDeleted", "0");
        NetClient.getNetClient().asyncGet(baseUrl + GET_MAC_LIST, "", params, new NetClient.MyCallBack() {
            @Override
            public void onFailure(int errCode) {
                Log.w(TAG, "getMacList" + errCode);
                // A null callback is allowed; failures and responses are then only logged.
                if (callBack != null) {
                    callBack.onFailure(errCode);
                }
            }

            @Override
            public void onResponse(String response) {
                Log.w(TAG, response);
                // An empty body calls neither callback method, so the caller gets no notice for
                // it.
                if (!TextUtils.isEmpty(response)) {
                    if (callBack != null) {
                        // A TypeToken is needed because the generic argument is erased at runtime.
                        // Without it Gson could not build the nested ResponeListData type.
                        Type entityType = new TypeToken<BaseResponse<ResponeListData>>() {
                        }.getType();
                        BaseResponse<ResponeListData> result;
                        try {
                            result = mGson.fromJson(response, entityType);
                        } catch (JsonSyntaxException e) {
                            result = null;
                        }
                        // A body that is not this JSON fails like a request that cannot be made.
                        if (result == null) {
                            callBack.onFailure(-1);
                            return;
                        }
                        // Only the wrapper's data part reaches the caller.
                        callBack.onResponse(result.getData());
                    }
                }
            }
        });
    }

}
