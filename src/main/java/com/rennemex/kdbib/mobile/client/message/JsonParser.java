/*
 * Converts server JSON text into response beans and lists. Every method creates its result object
 * first and then fills it while parsing. On a JSONException it prints the stack trace and returns
 * whatever was filled before the failure, so callers get partial or empty data instead of an
 * exception. A ClassCastException from an array element of the wrong shape is not caught and
 * escapes to the caller.
 */
package com.rennemex.kdbib.mobile.client.message;

import com.rennemex.kdbib.mobile.client.bean.ishua.CreditCardBean;
import com.rennemex.kdbib.mobile.client.bean.ishua.MRHistoryBean;
import com.rennemex.kdbib.mobile.client.bean.ishua.Order;
import com.rennemex.kdbib.mobile.client.bean.ishua.OrderListBean;
import com.rennemex.kdbib.mobile.client.bean.ishua.OrderSettleListBean;
import com.rennemex.kdbib.mobile.client.bean.ishua.RepayHistoryBean;
import com.rennemex.kdbib.mobile.client.bean.ishua.StateInfo;
import com.rennemex.kdbib.mobile.client.bean.ishua.SubBankInfo;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseLefuTongLoginBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonParser {

	/**
	 * Maps the short keys cn, oc, ilk, llk and mk onto fields in that order; if llk is absent,
	 * customerNo, operatorCode and loginKey are set but lefuTongLoginKey and macKey keep their
	 * defaults.
	 */
	public static ResponseLefuTongLoginBean getLefuTongLogin(String json) {
		ResponseLefuTongLoginBean response = new ResponseLefuTongLoginBean();
		try {
			JSONObject jsonobj = new JSONObject(json);
			response.customerNo = jsonobj.getString("cn");
			response.operatorCode = jsonobj.getString("oc");
			response.loginKey = jsonobj.getString("ilk");
			response.lefuTongLoginKey = jsonobj.getString("llk");
			response.macKey = jsonobj.getString("mk");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return response;

	}

	/**
	 * Expects a top-level array of objects; one item missing a key ends the loop, so the list
	 * holds only the items before it.
	 */
	public static List<MRHistoryBean> getMRHistoryList(String json) {
		List<MRHistoryBean> historyList = new ArrayList<MRHistoryBean>();
		JSONObject item;
		try {
			JSONArray array = new JSONArray(json);
			for (int index = 0; index < array.length(); index++) {
				// The cast fails with ClassCastException when the element is not an object.
				item = (JSONObject) array.opt(index);
				MRHistoryBean history = new MRHistoryBean();
				history.chargeStatus = item.getString("chargeStatus");
				history.phoneNo = item.getString("phoneNo");
				history.createTime = item.getString("createTime");
				history.rechargeAmount = item.getString("rechargeAmount");
				historyList.add(history);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return historyList;
	}

	/**
	 * Expects an array of two-element arrays, code then name; optString gives "" for a missing
	 * position, and a repeated code keeps the last name.
	 */
	public static SubBankInfo getSubBank(String json) {
		SubBankInfo info = new SubBankInfo();

		JSONArray array;
		HashMap<String, String> bankCodeNameMap = new HashMap<String, String>();
		try {
			array = new JSONArray(json);

			for (int i = 0; i < array.length(); i++) {
				JSONArray item = (JSONArray) array.opt(i);
				bankCodeNameMap.put(item.optString(0), item.optString(1));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Runs even after a parse failure, so info receives whatever pairs were read.
		info.input(bankCodeNameMap);

		return info;
	}

	public static StateInfo getStateList(String json) {
		// The map passed to the constructor is replaced below by the parsed one.
		StateInfo info = new StateInfo(null);
		JSONArray array;
		HashMap<String, String> stateCodeNameMap = new HashMap<String, String>();
		try {
			array = new JSONArray(json);
			// Each element must be an object with code and name; a repeated code overwrites the
			// earlier name.
			for (int i = 0; i < array.length(); i++) {
				stateCodeNameMap.put(((JSONObject) array.opt(i))
						.getString("code"), ((JSONObject) array.opt(i))
						.getString("name"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		info.stateCodeNameMap = stateCodeNameMap;

		return info;
	}

	/**
	 * Reads four summary strings, then the orderList array with ten fields per order.
	 */
	public static OrderListBean getOrderList(String json) {
		OrderListBean orderListBean = new OrderListBean();
		List<Order> orderList = new ArrayList<Order>();
		JSONArray array;
		try {
			JSONObject object = new JSONObject(json);
			orderListBean.todayCount = object.getString("todayCount");
			orderListBean.todaySum = object.getString("todaySum");
			orderListBean.creditDayLeft = object.getString("creditDayLeft");
			orderListBean.creditMonthLeft = object.getString("creditMonthLeft");
			array = object.getJSONArray("orderList");
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = (JSONObject) array.opt(i);
				Order order = new Order();
				order.cardNo = item.getString("cardNo");
				order.orderId = item.getString("orderId");
				order.amount = item.getString("amount");
				order.orderNo = item.getString("orderNo");
				order.orderTime = item.getString("orderTime");
				order.orderStatus = item.getString("orderStatus");
				order.batchNo = item.getString("batchNo");
				order.traceNo = item.getString("traceNo");
				order.realCardNo = item.getString("realCardNo");
				order.signStatus = item.getString("signStatus");
				orderList.add(order);
			}
			// Set only after every order parses; on failure orderList keeps its initial value,
			// while summary fields read before the error stay set.
			orderListBean.orderList = orderList;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return orderListBean;
	}

	/**
	 * Same shape as getOrderList, but with two summary keys and only five fields per order.
	 */
	public static OrderSettleListBean getOrderSettleList(String json) {
		OrderSettleListBean orderSettleListBean = new OrderSettleListBean();
		List<Order> orderList = new ArrayList<Order>();
		JSONArray array;
		try {
			JSONObject object = new JSONObject(json);
			orderSettleListBean.waitSettleCount = object
					.getString("waitSettleCount");
			orderSettleListBean.watiSettleSum = object
					.getString("watiSettleSum");
			// Keys are read exactly as written, so they must match the server's spelling.
			array = object.getJSONArray("orderList");
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = (JSONObject) array.opt(i);
				Order order = new Order();
				order.cardNo = item.getString("cardNo");
				order.amount = item.getString("amount");
				order.orderNo = item.getString("orderNo");
				order.orderTime = item.getString("orderTime");
				order.orderStatus = item.getString("orderStatus");
				orderList.add(order);
			}
			orderSettleListBean.orderList = orderList;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return orderSettleListBean;
	}

	/**
	 * Returns only the orders from the object's orderList; a failure part-way returns the orders
	 * added so far.
	 */
	public static List<Order> getOrderMoreList(String json) {
		List<Order> orderList = new ArrayList<Order>();
		JSONObject object;
		JSONArray array;
		try {
			object = new JSONObject(json);
			array = object.getJSONArray("orderList");
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = (JSONObject) array.opt(i);
				Order order = new Order();
				order.orderId = item.getString("orderId");
				order.cardNo = item.getString("cardNo");
				order.amount = item.getString("amount");
				order.orderNo = item.getString("orderNo");
				order.orderTime = item.getString("orderTime");
				order.orderStatus = item.getString("orderStatus");
				order.batchNo = item.getString("batchNo");
				order.traceNo = item.getString("traceNo");
				order.realCardNo = item.getString("realCardNo");
				order.signStatus = item.getString("signStatus");
				orderList.add(order);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return orderList;
	}

	/**
	 * Expects a top-level array of objects with bankName and cardNo.
	 */
	public static List<CreditCardBean> getCreditCardBeanList(String json) {
		List<CreditCardBean> creditCardList = new ArrayList<CreditCardBean>();
		JSONArray array;
		try {
			array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = (JSONObject) array.opt(i);
				CreditCardBean card = new CreditCardBean();
				card.bankName = item.getString("bankName");
				card.cardNo = item.getString("cardNo");
				creditCardList.add(card);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return creditCardList;
	}

	/**
	 * Expects a top-level array of objects with createTime, payBackAmount and status.
	 */
	public static List<RepayHistoryBean> getRepayHistoryList(String json) {
		List<RepayHistoryBean> historyList = new ArrayList<RepayHistoryBean>();
		JSONArray array;
		try {
			array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = (JSONObject) array.opt(i);
				RepayHistoryBean history = new RepayHistoryBean();
				history.createTime = item.getString("createTime");
				history.payBackAmount = item.getString("payBackAmount");
				history.status = item.getString("status");
				historyList.add(history);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return historyList;

	}

}
