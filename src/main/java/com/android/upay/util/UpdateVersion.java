/*
 * Runs SDK start-up for a caller. The constructor reads two resource strings, reports success to
 * the InitCallback at once, and then starts a background thread. That thread posts the version and
 * the channel, app and cp identifiers to the init endpoint, and stores the returned data under
 * "appInfor" when both the outer and inner codes are 200. The inner AsyncTask reads a
 * version-check reply and either shows an update dialog that ends in onInitFailed, shows a message
 * dialog that ends in onInitSuccess, or calls onInitSuccess directly. Both dialog methods share
 * one alertdialog field, which cancelDialog dismisses and clears.
 */
package com.android.upay.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.upay.listener.InitCallback;
import com.android.upay.net.ConnectionNet;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateVersion {
	/**
	 * Values matched against the code field of a version-check reply: URL picks the non-cancelable
	 * update dialog, MSG picks the plain message dialog, and IGNORE or any other value goes
	 * straight to success.
	 */
	private static String STYLE_CODE_MSG = "MSG";
	private static String STYLE_CODE_IGNORE = "IGNORE";
	private static String STYLE_CODE_URL = "URL";
	/**
	 * Holds the dialog shown last; each show method overwrites it, so cancelDialog dismisses only
	 * the most recent one.
	 */
	private AlertDialog alertdialog;
	public Activity activity;

	public InitCallback init;

	/**
	 * Button label for both dialogs; it is set only when the constructor gets a non-null activity
	 * and callback.
	 */
	private String confirm;

	public UpdateVersion(Activity activity, InitCallback init) {
		this.activity = activity;
		this.init = init;
		// With a null activity or callback nothing happens: no callback fires and the init thread
		// is not started.
		if (activity != null && init != null) {
			String version = CusRes.getInstance(activity).getResString(
					"upay_sdk_txt_version");
			confirm = CusRes.getIns().getResString("upay_sdk_txt_confirm");
			
			// Success is reported before the request thread starts, so the caller never waits on
			// the init call; that call's result only updates stored info.
			init.onInitSuccess();
			new InitAppInfor(activity, version).start();
		}
	}

	public void showAlertDialog(String msg) {
		alertdialog = new AlertDialog.Builder(activity).setTitle(msg)
				.setPositiveButton(confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						init.onInitSuccess();
					}
				}).create();
		alertdialog.show();
	}

	public void showUpdateDialog(String msg) {
		alertdialog = new AlertDialog.Builder(activity).setTitle(msg)
				.setPositiveButton(confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						init.onInitFailed();
					}
				}).create();
		// Not cancelable, so the back key cannot close it; only the button closes it, and that
		// reports failure.
		alertdialog.setCancelable(false);
		alertdialog.show();
	}

	public void cancelDialog() {
		if (alertdialog != null) {
			alertdialog.dismiss();
			alertdialog = null;
		}
	}

	class updateInfor extends AsyncTask<Object, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Object... params) {

			// Parameters are read positionally as url, Context, version; the channel comes from
			// the "PubChannel" preferences and defaults to the text "null".
			String url = "";
			Context context = null;
			String version = "";
			int index = 0;
			if (params != null) {
				url = (String) params[index++];
				context = (Context) params[index++];
				version = (String) params[index++];
			}
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put(Constants.HTTP_VERSION, version);
			SharedPreferences pub = context.getSharedPreferences("PubChannel",
					Context.MODE_PRIVATE);
			String channel = pub.getString("pubChannelId", "null");
			parameters.put("channelId", channel);
			return ConnectionNet.connectService(url, parameters, context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (result != null) {
				// The reply wraps a status code plus a body held as a JSON string; a null reply, a
				// non-200 code or a parse error all fall back to onInitSuccess.
				int code = result.optInt(Constants.STATUSCODE);
				String infor = result.optString(Constants.STATUSINFOR);
				if (code == 200) {
					try {
						JSONObject resultJson = new JSONObject(infor);
						String codeResult = resultJson
								.getString(Constants.HTTP_CODE);
						if (TextUtils.equals(codeResult, STYLE_CODE_URL)) {
							String msg = resultJson
									.getString(Constants.HTTP_MSG);
							showUpdateDialog(msg);
						} else if (TextUtils.equals(codeResult, STYLE_CODE_MSG)) {
							String msg = resultJson
									.getString(Constants.HTTP_MSG);
							showAlertDialog(msg);
						} else if (TextUtils.equals(codeResult,
								STYLE_CODE_IGNORE)) {
							init.onInitSuccess();
						} else {
							init.onInitSuccess();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						init.onInitSuccess();
					}
				} else {
					init.onInitSuccess();
				}
			} else {
				init.onInitSuccess();
			}
		}
	}

	class InitAppInfor extends Thread {
		Context context = null;
		String version = "";

		public InitAppInfor(Context context, String version) {
			this.context = context;
			this.version = version;
		}

		@Override
		public void run() {
			// Elements 0, 1 and 2 of the returned array are sent as the channel, app and cp
			// identifiers.
			String[] appInfors = UQUtils.getAppInfor(context);
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put(Constants.HTTP_VERSION, version);
			parameters.put("channelId", appInfors[0]);
			parameters.put("appId", appInfors[1]);
			parameters.put("cpId", appInfors[2]);
			parameters.put("type", "and");
			JSONObject resultJson = ConnectionNet.connectService(Constants.URL_INIT_APP_INFOR, parameters, context);
			if (resultJson != null) {
				int code = resultJson.optInt(Constants.STATUSCODE);
				String infor = resultJson.optString(Constants.STATUSINFOR);
				// Failures are silent except an inner respCode other than 200, which is sent to
				// reportLog together with the raw body.
				if (code == 200) {
					try {
						JSONObject respJson = new JSONObject(infor);
						int respCode = respJson.optInt(Constants.HTTP_RESPCODE);
						if (respCode == 200) {
							String data = respJson.optString(Constants.HTTP_DATA);
							UQUtils.setInfor(new String[] { "appInfor" }, new String[] { data }, context);
						} else {
							UQUtils.reportLog(
									"初始化参数失败: " + infor, context);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		}
	}
}
