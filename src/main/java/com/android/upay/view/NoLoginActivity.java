/*
 * Shows an order summary and a grid of payment channels, and opens the payment activity of a
 * chosen channel. The order arrives as a serialized UserOrder extra. The channel list comes from
 * the PaychannelImpl JSON in the payment.properties asset, and each entry's implActivity class is
 * loaded by name and opened with the order. onResume alternates between launching the first
 * channel and reporting an error to CallbackCp. A canPay flag, which myHandler resets two seconds
 * after each launch, throttles the grid, the single button and startPay. TaskPrice, started by
 * getAmountAndCode, fetches price data, fills the conversion-ratio text and the order's virtual
 * currency, then redraws the order and starts payment.
 */
package com.android.upay.view;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.upay.bean.UserOrder;
import com.android.upay.interfaceUpay.CallbackCp;
import com.android.upay.net.ConnectionNet;
import com.android.upay.util.CacheZone;
import com.android.upay.util.Constants;
import com.android.upay.util.CusRes;
import com.android.upay.util.Logger;
import com.android.upay.util.UQUtils;
import com.android.upay.widget.UPayProgressDialog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoLoginActivity extends ParentActivity {
	private TextView tv_currencyAmount;
	private TextView tv_reason;
	private TextView tv_game_name;
	private TextView tv_merchant_name;
	private GridView gridView;
	private List<HashMap<String, Object>> lstMap;
	private String pay_name = "name";
	private String pay_icon = "icon";
	private String pay_id = "id";
	private String pay_implActivity = "impActivity";
	private UserOrder order; // 传递过来的订单
	private RelativeLayout layout_back;

	private TextView txt_title;
	/**
	 * Taken from the "store" meta value; when true, the single button replaces the multi-channel
	 * layout.
	 */
	private boolean storeIs = false;
	private UPayProgressDialog progDlg;
	private LinearLayout layout_mul_pay;
	private Button btn_single_play;

	/**
	 * False for about two seconds after any launch; clicks in that window show the "order dealing"
	 * note instead.
	 */
	private boolean canPay = true;

	/**
	 * Any message resets canPay; every sender posts message 1 with a 2000 ms delay.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			canPay = true;
		}
	};

	/**
	 * Toggled on each onResume: on the first resume it launches payment; when the user returns,
	 * the next resume finds it true, reports an error and clears it, so a third resume would
	 * launch again.
	 */
	private boolean isSendPay = false;

	private UPayProgressDialog showUpayDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		order = (UserOrder) getIntent().getSerializableExtra(
				Constants.PAYINFOR_BEAN);
		setContentView(CusRes.getInstance(getApplicationContext())
				.getResLayoutView("upay_sdk_activity_nologin"));
		initView(); // 初始化控件
		initInfo(); // 初始化信息
		initListener(); // 初始化监听方法
		CallbackCp.setMianActivity(NoLoginActivity.this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.d("onResume");
		if (!isSendPay) {
			isSendPay = true;
			startPay();
		} else {
			isSendPay = false;
			CallbackCp.callBackError(Constants.PAYMENT_FLAG_UPAY_CODE,
					Constants.PAYMENT_FLAG_UPAY, null);
		}
	}

	public void getAmountAndCode() {
		// The progress dialog is kept in a field so TaskPrice and onDestroy can dismiss it; three
		// values are passed, but doInBackground reads only currency and amount.
		showUpayDialog = UQUtils.showUpayDialog(new UPayProgressDialog(this));
		String currency = UQUtils.getCurrency(getApplicationContext());
		String amount = String.valueOf(order.getAmount());
		String cpCurrency = order.getCurrency();
		new TaskPrice().execute(currency, amount, cpCurrency);
	}

	private void initView() {
		tv_currencyAmount = (TextView) findViewById(CusRes.getIns()
				.getResViewID("upay_sdk_tv_currencyAmount"));
		tv_reason = (TextView) findViewById(CusRes.getIns().getResViewID(
				"upay_sdk_tv_reason"));
		tv_game_name = (TextView) findViewById(CusRes.getIns()
				.getResViewID("upay_sdk_tv_game_name"));
		tv_merchant_name = (TextView) findViewById(CusRes.getIns()
				.getResViewID("upay_sdk_tv_merchant_name"));
		gridView = (GridView) findViewById(CusRes.getIns().getResViewID(
				"upay_sdk_grid_pay_way"));

		layout_back = (RelativeLayout) findViewById(CusRes.getIns()
				.getResViewID("upay_sdk_back_to_game"));
		tv_currencyAmount.getPaint().setFakeBoldText(true);

		btn_single_play = (Button) findViewById(CusRes.getIns().getResViewID(
				"uq_btn_google"));
		layout_mul_pay = (LinearLayout) findViewById(CusRes.getIns()
				.getResViewID("uq_layout_paystyle"));

		Object isStore = UQUtils.getMetas(this, "store");
		// Applied only when the meta value exists; otherwise both layouts keep their layout-file
		// visibility.
		if (isStore != null) {
			storeIs = Boolean.parseBoolean(isStore.toString());
			if (storeIs) {
				layout_mul_pay.setVisibility(View.GONE);
				btn_single_play.setVisibility(View.VISIBLE);
			} else {
				layout_mul_pay.setVisibility(View.VISIBLE);
				btn_single_play.setVisibility(View.GONE);
			}
		}
		txt_title = (TextView) findViewById(CusRes.getIns().getResViewID(
				"uq_navigation_title"));

		txt_title.setVisibility(View.VISIBLE);
		String title = CusRes.getIns().getResString("uq_txt_save_pay");
		txt_title.setText(title);

	}

	private void initInfo() {
		String orderDesc = order.getAmount() + "";
		String curr = order.getCurrency();
		// A non-CNY currency code is shown in unit_1, while CNY sets unit_2 to the yuan sign; a
		// non-empty product description then replaces the amount text and hides both unit labels.
		if (!"CNY".equalsIgnoreCase(curr)) {
			TextView txt = (TextView) findViewById(CusRes.getIns()
					.getResViewID("uq_display_unit_1"));
			txt.setVisibility(View.VISIBLE);
			txt.setText(curr);
		} else {
			TextView txt_1 = (TextView) findViewById(CusRes.getIns()
					.getResViewID("uq_display_unit_2"));
			txt_1.setText("元");
		}
		if (!TextUtils.isEmpty(order.getProductDesc())) {
			orderDesc = order.getProductDesc();
			TextView txt = (TextView) findViewById(CusRes.getIns()
					.getResViewID("uq_display_unit_1"));
			txt.setVisibility(View.INVISIBLE);
			TextView txt_1 = (TextView) findViewById(CusRes.getIns()
					.getResViewID("uq_display_unit_2"));
			txt_1.setVisibility(View.INVISIBLE);
		}
		tv_currencyAmount.setText(orderDesc);
		tv_reason.setText(order.getGoodsName());
		tv_game_name.setText(order.getAppName());
		tv_merchant_name.setText(order.getCpName());
	}

	private void initListener() {
		lstMap = getAdapterList(getApplicationContext());
		// getAdapterList always returns a list, empty if the asset cannot be read.
		resetGridViewHeight(lstMap.size());
		if (lstMap != null) {
			// Only the icon key is bound to the grid cell; the name, id and activity keys are read
			// only on click.
			ListAdapter adapter = new SimpleAdapter(this, lstMap,
					CusRes.getIns().getResLayoutId("upay_sdk_griditem"),
					new String[] { pay_icon },
					new int[] { CusRes.getIns().getResViewID("pay_way_img") });
			gridView.setAdapter(adapter);
		}
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position < lstMap.size()) {
					if (canPay) {
						canPay = false;
						myHandler.sendEmptyMessageDelayed(1, 2000);
						HashMap<String, Object> map = lstMap.get(position);
						String targetName = String.valueOf(map
								.get(pay_implActivity)); // 点击事件的跳转目标Activity
						// The target activity receives the channel id under the key "id".
						String[] targetIdKey = new String[] { pay_id }; // 跳转传递数据key
						String[] targetIdValue = new String[] { String
								.valueOf(map.get(pay_id)) }; // 跳转传递数据value
						try {
							UQUtils.openActivity(NoLoginActivity.this,
									Class.forName(targetName), targetIdKey,
									targetIdValue, order);
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
					} else {
						String note = CusRes.getInstance(
								getApplicationContext()).getResString(
								"uq_txt_order_dealing");
						UQUtils.showNote(getApplicationContext(), note);
					}
				}
			}
		});

		layout_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back(v);
			}
		});

		btn_single_play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canPay) {
					canPay = false;
					myHandler.sendEmptyMessageDelayed(1, 2000);
					// The single button always opens the first channel and passes no id.
					HashMap<String, Object> map = lstMap.get(0);
					String targetName = String.valueOf(map
							.get(pay_implActivity)); // 点击事件的跳转目标Activity
					try {
						UQUtils.openActivity(NoLoginActivity.this,
								Class.forName(targetName), null, null, order);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				} else {
					String note = CusRes.getInstance(getApplicationContext())
							.getResString("uq_txt_order_dealing");
					UQUtils.showNote(getApplicationContext(), note);
				}
			}
		});

	}

	public void resetGridViewHeight(int size) {
		// Height is (size / 3 + 1) rows of 80 dp, rounded; for example, 4 channels at density 2.0
		// give 2 rows, 2 × 80 × 2 + 0.5 = 320 px, and 3 channels also give 2 rows.
		int rows = (size / 3) + 1;
		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		float scale = getResources().getDisplayMetrics().density;
		params.height = (int) (rows * 80 * scale + 0.5f);
		gridView.setLayoutParams(params);
	}

	public List<HashMap<String, Object>> getAdapterList(Context context) {
		getPayList(context);

		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		Properties props = new Properties();
		try {
			// Each array entry needs name, icon (a drawable name) and implActivity (a class name);
			// id is optional. A missing required key throws, and the catch returns the entries
			// parsed so far.
			InputStream in = context.getAssets().open("payment.properties");
			props.load(in);
			in.close();
			String implInfo = props.getProperty("PaychannelImpl");
			Logger.d("NologinActivity--->getAdapterList-->PaychannelImpl="
					+ implInfo);

			JSONArray jsonArray = new JSONArray(implInfo);

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put(pay_name, json.getString("name"));

				map.put(pay_icon,
						CusRes.getIns().getDrawableId(json.getString("icon")));
				map.put(pay_implActivity, json.getString("implActivity"));
				String id = json.optString("id");
				Logger.d("NologinActivity-->getAdapterList-->id=" + id);
				map.put(pay_id, id);
				list.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Collects the ids of the cached init info's payTypes; it returns null when there is no cache
	 * or no such array.
	 */
	public ArrayList<String> getPayList(Context context) {
		ArrayList<String> array = null;
		JSONObject initInfs = CacheZone.getInitInfs(context);
		Logger.d("NologinActivity-->getPayList-->initInfs=" + initInfs);
		if (initInfs != null) {
			JSONArray payTypes = initInfs.optJSONArray("payTypes");
			if (payTypes != null) {
				array = new ArrayList<String>();
				int size = payTypes.length();
				for (int i = 0; i < size; i++) {
					JSONObject payType = payTypes.optJSONObject(i);
					String id = payType.optString("id");
					array.add(id);
				}
			}
		}
		return array;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed here so no dialog window outlives the activity.
		if (progDlg != null && progDlg.isShowing()) {
			progDlg.dismiss();
		}
		if (showUpayDialog != null && showUpayDialog.isShowing()) {
			showUpayDialog.dismiss();
		}
	}

	class TaskPrice extends AsyncTask<String, Void, JSONObject> {
		/**
		 * Starts at -1 and is changed only in setRatio, which computes it only while it is still
		 * at or below zero.
		 */
		int conversionRatio = -1;

		@Override
		protected JSONObject doInBackground(String... params) {
			int index = 0;
			String currency = "";
			String amount = "";
			String url = Constants.URL_BASE_UPAY
					+ Constants.getAmountAndCodeUrl;
			if (params != null) {
				currency = params[index++];
				amount = params[index++];
			}
			// Runs a separate blocking ratio request on the worker thread before the price
			// request.
			getRatio(currency);
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(Constants.HTTP_CURRENCY, currency);
			map.put(Constants.HTTP_BASE_AMOUNT, amount);
			return ConnectionNet.connectService(url, map,
					getApplicationContext());
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (showUpayDialog != null)
				showUpayDialog.dismiss();
			// A null result means no response: a timeout note is shown and the screen closes
			// through onBackPressed.
			if (result == null) {
				UQUtils.showNote(
						getApplicationContext(),
						CusRes.getIns().getResString("upay_sdk_txt_timeout"));
				onBackPressed();
				return;
			}
			int code = result.optInt(Constants.STATUSCODE);
			String infor = result.optString(Constants.STATUSINFOR);
			if (code == 200) {
				// Order matters: setRatio updates the order, initInfo redraws it, then startPay
				// launches, which is still subject to canPay.
				setRatio(infor);
				initInfo();
				startPay();
			} else {
				UQUtils.showNote(
						getApplicationContext(),
						CusRes.getIns().getResString(
								"upay_sdk_note_init_error"));
				onBackPressed();
			}
		}

		/**
		 * Ratio is vcAmount / baseAmount in integer division, for example 100 / 10 = 10; a non-200
		 * code or any exception, including a zero baseAmount or a null reply, returns -1.
		 */
		public int getRatio(String currency) {
			try {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put(Constants.HTTP_CURRENCY, currency);
				String url = Constants.URL_BASE_UPAY
						+ Constants.URL_QUERY_RATIO;
				JSONObject result = ConnectionNet.connectService(url, map,
						getApplicationContext());
				int code = result.optInt(Constants.STATUSCODE);
				String infor = result.optString(Constants.STATUSINFOR);
				if (code == 200) {
					JSONObject resultJson = new JSONObject(infor);
					int baseAmount = resultJson
							.optInt(Constants.HTTP_BASE_AMOUNT);
					int vcAmount = resultJson.optInt(Constants.HTTP_VCAMOUNT);
					return vcAmount / baseAmount;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1;
		}

		/**
		 * Computes the ratio as (int)(total / amount), for example 650 / 100.0 = 6, giving
		 * "1USD=6Ucoins"; a ratio of 1 or less gives "=1Ucoin". The currency in the reply
		 * overrides the local one.
		 */
		public void setRatio(String resultInfor) {
			try {
				String currency = UQUtils.getCurrency(getApplicationContext());
				String virtualCurrencySt = "";
				double amount = order.getAmount();
				int virtualCurrency;
				if (resultInfor != null) {
					JSONObject resultJson = new JSONObject(resultInfor);
					currency = resultJson.optString(Constants.HTTP_CURRENCY);
					virtualCurrencySt = resultJson
							.optString(Constants.HTTP_TOTAL);
					// A non-numeric total throws here, so neither CacheZone nor the order is
					// updated.
					virtualCurrency = Integer.parseInt(virtualCurrencySt);
					if (conversionRatio <= 0) {
						conversionRatio = (int) (virtualCurrency / amount);
					}
				}

				if (conversionRatio > 1) {
					CacheZone.conversionRatio = "1" + currency + "="
							+ conversionRatio + "Ucoins";
				} else {
					CacheZone.conversionRatio = "1" + currency + "=1Ucoin";
				}
				// With a null response body the empty string is stored as the virtual currency.
				order.setVirtualCurrency(virtualCurrencySt);
			} catch (JSONException | NumberFormatException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Opens the first channel with the order and no id; within two seconds of another launch it
	 * shows the "order dealing" note instead.
	 */
	public void startPay() {
		if (canPay) {
			canPay = false;
			myHandler.sendEmptyMessageDelayed(1, 2000);
			HashMap<String, Object> map = lstMap.get(0);
			String targetName = String.valueOf(map.get(pay_implActivity)); // 跳转目标Activity
			try {
				UQUtils.openActivity(NoLoginActivity.this,
						Class.forName(targetName), null, null, order);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			String note = CusRes.getInstance(getApplicationContext())
					.getResString("uq_txt_order_dealing");
			UQUtils.showNote(getApplicationContext(), note);
		}
	}
}
