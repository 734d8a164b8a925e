package com.bravivan.dpns.http.async;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

/**
 * Reads the JSON answer of the dpns server, {"code":0,"msg":"...","data":...}: code 0 hands on
 * data, any other code (and a failed request, with its http status) reaches onFailure.
 */
public abstract class NetForJsonDataCallBack extends AsyncHttpResponseHandler {

    public abstract void onSuccess(JsonElement data);

    public abstract void onFailure(int code, String msg, Throwable e);

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        JsonObject json;
        try {
            json = JsonParser.parseString(new String(responseBody, getCharset())).getAsJsonObject();
        } catch (Exception e) {
            onFailure(statusCode, "bad json answer", e);
            return;
        }
        int code = json.get("code").getAsInt();
        if (code == 0) {
            onSuccess(json.get("data"));
        } else {
            onFailure(code, json.has("msg") ? json.get("msg").getAsString() : null, null);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        onFailure(statusCode, error == null ? null : error.getMessage(), error);
    }
}
