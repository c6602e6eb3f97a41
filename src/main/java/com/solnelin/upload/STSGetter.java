/*
 * Fetches OSS federation credentials from an STS server over HTTP and maps the JSON reply into an
 * OSSFederationToken. The URL comes from the constructor or from a default. Each call makes one
 * blocking request on the calling thread. Network errors, non-success statuses, bad JSON and a
 * false success flag are all logged and return null rather than throwing.
 */
package com.solnelin.upload;

import android.util.Log;

import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class STSGetter extends OSSFederationCredentialProvider {

    private String stsServer = "https://sts.example/getFederationToken";

    public STSGetter() {
        stsServer = "https://sts.example/getFederationToken";
    }

    public STSGetter(String stsServer) {
        this.stsServer = stsServer;
    }

    @Override
    public OSSFederationToken getFederationToken() {
        //同步请求JSON TOKEN
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(stsServer).build();
        String stsJson;
        try{
            Response response = client.newCall(request).execute();
            // Non-2xx statuses become an IOException so they fall into the same catch and return
            // null.
            if(!response.isSuccessful()){
                throw new IOException("Unexpected code "+response);
            }
            stsJson = response.body().string();
        }catch (IOException e){
            e.printStackTrace();
            Log.e("GetSTSTokenFail", e.toString());
            return null;
        }
        OSSFederationToken token;
        //将JSON TOKEN映射到OSSFederationToken
        try {
            JSONObject jsonObjs = new JSONObject(stsJson);
            // Expects a success flag, then data.token with accessKeyId, accessKeySecret,
            // securityToken and a numeric expiration; any missing key throws JSONException.
            if (jsonObjs.getBoolean("success")) {
                JSONObject tokenObjs = jsonObjs.getJSONObject("data").getJSONObject("token");
                String ak = tokenObjs.getString("accessKeyId");
                String sk = tokenObjs.getString("accessKeySecret");
                String securityToken = tokenObjs.getString("securityToken");
                long expiration = tokenObjs.getLong("expiration");
                token = new OSSFederationToken(ak, sk, securityToken, expiration);
            }else {
                token=null;
                // If msg is absent, getString throws and the catch leaves the token null.
                Log.e("GetSTSTokenFail", jsonObjs.getString("msg"));
            }
        } catch (JSONException e) {
            Log.e("GetSTSTokenFail", e.toString());
            e.printStackTrace();
            token =null;
        }
        return token;
    }
}
