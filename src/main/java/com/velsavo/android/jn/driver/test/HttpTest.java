/*
 * Sends one asynchronous xUtils GET and logs download progress and the response body under the
 * DriverLog tag. A body that is not valid JSON is wrapped in an HttpException and passed to the
 * callback's own onFailure. Parse errors and library-reported errors therefore end up in the same
 * place.
 */
package com.velsavo.android.jn.driver.test;

import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONObject;

public class HttpTest {

    private void httpTest(){
        HttpUtils http=new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET,
                "http://pandahome.sj.91.com/commonuse/clientconfig.ashx?cname=DxhomeNav1111Ads&ver=0",
                new RequestCallBack<String>() {

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                        // Logs progress as current over total, e.g. "512/2048".
                        Log.e("DriverLog",current+"/"+total);
                    }

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        Log.e("DriverLog",""+responseInfo);
                        try {
                            String data = responseInfo.result;
                            // Building the object acts as a JSON check: a malformed body throws
                            // here, and the catch below sends it on to onFailure.
                            JSONObject rootEntity=new JSONObject(data);
                            Log.e("DriverLog","data:"+data);
                        } catch (Exception e) {
                            HttpException failure=new HttpException(e);
                            onFailure(failure,e.toString());
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                    }
                });
    }

}
