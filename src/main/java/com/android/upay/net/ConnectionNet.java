/*
 * Sends a map of parameters to a platform URL as a UTF-8 form POST. It wraps the HTTP status and
 * the body text in a JSONObject under Constants.STATUSCODE and STATUSINFOR. Any exception,
 * including a refused connection or a timeout from the client that UQUtils builds, is logged and
 * returns null, so callers must check for null before reading the status.
 */
package com.android.upay.net;

import android.content.Context;

import com.android.upay.util.Constants;
import com.android.upay.util.Logger;
import com.android.upay.util.UQUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 以表单 POST 访问平台
 */
public class ConnectionNet {

	public static JSONObject connectService(String url, HashMap<String, String> params, Context context) {
		return connectServiceByHttp(url, params, context);
	}

	/**
	 * @return STATUSCODE 为 HTTP 状态码, STATUSINFOR 为应答内容; 没有应答时为 null
	 */
	public static JSONObject connectServiceByHttp(String url, HashMap<String, String> params, Context context) {
		try {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// Form field order follows HashMap iteration, which is not fixed; a null value becomes
			// an empty field.
			for (Map.Entry<String, String> param : params.entrySet()) {
				parameters.add(new BasicNameValuePair(param.getKey(), param.getValue()));
			}
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(parameters, "utf-8"));
			HttpClient client = UQUtils.getNewHttpClient(context);
			HttpResponse response = client.execute(post);
			JSONObject result = new JSONObject();
			// The status is stored whatever its value, so a 404 or 500 still returns a non-null
			// result for the caller to judge.
			result.put(Constants.STATUSCODE, response.getStatusLine().getStatusCode());
			result.put(Constants.STATUSINFOR, EntityUtils.toString(response.getEntity(), "utf-8"));
			client.getConnectionManager().shutdown();
			return result;
		} catch (Exception e) {
			Logger.d("请求失败 " + url + ": " + e);
			return null;
		}
	}
}
