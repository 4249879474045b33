/*
 * Converts JSON response strings into the client's bean objects: a login bean, order summaries
 * with order lists, and lists or code-to-name maps of history, card, branch bank and state
 * entries. Each static method builds a fresh result, fills it field by field and returns it even
 * when parsing stops midway. A JSONException from malformed text or a missing key is caught and
 * printed, so callers receive a partly filled object or a shorter list instead of an error.
 * Elements that are not of the expected JSON type fail a cast with ClassCastException, which is
 * not caught.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.message;

import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.CreditCardBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.MRHistoryBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.Order;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.OrderListBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.OrderSettleListBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.RepayHistoryBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.StateInfo;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.SubBankInfo;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseLefuTongLoginBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonParser {
	/**
	 * Keys cn, oc, ilk, llk and mk fill customerNo, operatorCode, loginKey, lefuTongLoginKey and
	 * macKey in that order; if one key is missing, it and every later field stay at their
	 * defaults.
	 */
	public static ResponseLefuTongLoginBean getLefuTongLogin(String content) {
		ResponseLefuTongLoginBean responseBean = new ResponseLefuTongLoginBean();
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(content);
			responseBean.customerNo = jsonObject.getString("cn");
			responseBean.operatorCode = jsonObject.getString("oc");
			responseBean.loginKey = jsonObject.getString("ilk");
			responseBean.lefuTongLoginKey = jsonObject.getString("llk");
			responseBean.macKey = jsonObject.getString("mk");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return responseBean;
	}
	
	/**
	 * 转换为List<MRHistoryBean>
	 * @return
	 */
	public static List<MRHistoryBean> getMRHistoryList(String content) {
		List<MRHistoryBean> mMRHistoryList = new ArrayList<MRHistoryBean>();
		JSONArray jsonObject = null;
		try {
			jsonObject = new JSONArray(content);
			// Expects a top-level JSON array of objects, each becoming one MRHistoryBean with four
			// string fields; if the third object lacks phoneNo, the returned list holds only the
			// first two entries.
			for (int i = 0; i < jsonObject.length(); i++) {
				JSONObject content_jsonObject = (JSONObject) jsonObject.opt(i);
				MRHistoryBean mRHistoryBean = new MRHistoryBean();
				mRHistoryBean.chargeStatus = content_jsonObject.getString("chargeStatus");
				mRHistoryBean.phoneNo = content_jsonObject.getString("phoneNo");
				mRHistoryBean.createTime = content_jsonObject.getString("createTime");
				mRHistoryBean.rechargeAmount = content_jsonObject.getString("rechargeAmount");
				mMRHistoryList.add(mRHistoryBean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mMRHistoryList;
	}
	
	
	/**
	 * 转换为SubBankInfo
	 * @return
	 */
	public static SubBankInfo getSubBank(String content) {
		SubBankInfo mSubBankInfo = new SubBankInfo();
		HashMap<String,String> codeNameMap = new HashMap<String, String>();
		JSONArray jsonObject = null;
		try {
			jsonObject = new JSONArray(content);
			for (int i = 0; i < jsonObject.length(); i++) {
				// Each element is itself a two-item array, index 0 the code and index 1 the name;
				// optString gives an empty string for a missing item, and a repeated code keeps
				// the last name, e.g. [["1","A"],["1","B"]] maps 1 to B.
				JSONArray content_jsonObject = (JSONArray) jsonObject.opt(i);
				codeNameMap.put(content_jsonObject.optString(0), content_jsonObject.optString(1));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The map is passed on after the try block, so entries read before a failure still reach
		// input.
		mSubBankInfo.input(codeNameMap);
		return mSubBankInfo;
	}
	
	/**
	 * 转换为StateInfo
	 * @return
	 */
	public static StateInfo getStateList(String content) {
		// Built with a null argument; stateCodeNameMap is then replaced outright by the map read
		// here.
		StateInfo mStateInfo = new StateInfo(null);
		HashMap<String,String> codeNameMap = new HashMap<String, String>();
		JSONArray jsonObject = null;
		try {
			jsonObject = new JSONArray(content);
			for (int i = 0; i < jsonObject.length(); i++) {
				// Each object's code and name become one map entry; a repeated code overwrites the
				// earlier name.
				codeNameMap.put(((JSONObject)jsonObject.opt(i)).getString("code"), ((JSONObject)jsonObject.opt(i)).getString("name"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mStateInfo.stateCodeNameMap = codeNameMap;
		return mStateInfo;
	}
	
	/**
	 * 转换为OrderList
	 * @return
	 */
	public static OrderListBean getOrderList(String content) {
		OrderListBean mOrderListBean = new OrderListBean();
		List<Order> orders = new ArrayList<Order>();
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(content);
			// The four summary values are read before the order array, so they stay set even if a
			// later order fails to parse.
			mOrderListBean.todayCount = jsonObject.getString("todayCount");
			mOrderListBean.todaySum = jsonObject.getString("todaySum");
			mOrderListBean.creditDayLeft = jsonObject.getString("creditDayLeft");
			mOrderListBean.creditMonthLeft = jsonObject.getString("creditMonthLeft");
			JSONArray orderList = jsonObject.getJSONArray("orderList");
			for (int i = 0; i < orderList.length(); i++) {
				JSONObject orderObject = (JSONObject) orderList.opt(i);
				Order order = new Order();
				order.cardNo = orderObject.getString("cardNo");
				order.orderId = orderObject.getString("orderId");
				order.amount = orderObject.getString("amount");
				order.orderNo = orderObject.getString("orderNo");
				order.orderTime = orderObject.getString("orderTime");
				order.orderStatus = orderObject.getString("orderStatus");
				order.batchNo = orderObject.getString("batchNo");
				order.traceNo = orderObject.getString("traceNo");
				order.realCardNo = orderObject.getString("realCardNo");
				order.signStatus = orderObject.getString("signStatus");
				orders.add(order);
			}
			// The list is attached only after every order parsed; on failure the bean keeps
			// whatever orderList OrderListBean starts with, while the summary fields remain
			// filled.
			mOrderListBean.orderList = orders;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mOrderListBean;
	}
	
	/**
	 * 转换为OrderSettleList
	 * @return
	 */
	public static OrderSettleListBean getOrderSettleList(String content) {
		OrderSettleListBean mOrderSettleListBean = new OrderSettleListBean();
		List<Order> orders = new ArrayList<Order>();
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(content);
			// Keys are looked up exactly as spelled, watiSettleSum included, so any rename here
			// must match the incoming JSON.
			mOrderSettleListBean.waitSettleCount = jsonObject.getString("waitSettleCount");
			mOrderSettleListBean.watiSettleSum = jsonObject.getString("watiSettleSum");
			JSONArray orderList = jsonObject.getJSONArray("orderList");
			for (int i = 0; i < orderList.length(); i++) {
				JSONObject orderObject = (JSONObject) orderList.opt(i);
				Order order = new Order();
				// Settle orders carry only five fields; orderId, batchNo, traceNo, realCardNo and
				// signStatus stay unset on these Order objects.
				order.cardNo = orderObject.getString("cardNo");
				order.amount = orderObject.getString("amount");
				order.orderNo = orderObject.getString("orderNo");
				order.orderTime = orderObject.getString("orderTime");
				order.orderStatus = orderObject.getString("orderStatus");
				orders.add(order);
			}
			// As in getOrderList, the list is attached only when every order parsed.
			mOrderSettleListBean.orderList = orders;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mOrderSettleListBean;
	}
	
	/**
	 * 转换为OrderMoreList
	 * @return
	 */
	public static List<Order> getOrderMoreList(String content) {
		List<Order> mOrderMoreList = new ArrayList<Order>();
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(content);
			// Only the orderList array of the outer object is read and the same ten order fields
			// as getOrderList are filled; unlike there, orders parsed before a failure are kept
			// because the returned list is filled directly.
			JSONArray orderList = jsonObject.getJSONArray("orderList");
			for (int i = 0; i < orderList.length(); i++) {
				JSONObject orderObject = (JSONObject) orderList.opt(i);
				Order orderMoreBean = new Order();
				orderMoreBean.orderId = orderObject.getString("orderId");
				orderMoreBean.cardNo = orderObject.getString("cardNo");
				orderMoreBean.amount = orderObject.getString("amount");
				orderMoreBean.orderNo = orderObject.getString("orderNo");
				orderMoreBean.orderTime = orderObject.getString("orderTime");
				orderMoreBean.orderStatus = orderObject.getString("orderStatus");
				orderMoreBean.batchNo = orderObject.getString("batchNo");
				orderMoreBean.traceNo = orderObject.getString("traceNo");
				orderMoreBean.realCardNo = orderObject.getString("realCardNo");
				orderMoreBean.signStatus = orderObject.getString("signStatus");
				mOrderMoreList.add(orderMoreBean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mOrderMoreList;
	}
	
	/**
	 * 转换为CreditCardInfo
	 * @return
	 */
	public static List<CreditCardBean> getCreditCardBeanList(String content) {
		List<CreditCardBean> mCreditCardBean = new ArrayList<CreditCardBean>();
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(content);
			// Each object gives bankName and cardNo for one CreditCardBean; parsing stops at the
			// first object missing either key, keeping the earlier cards.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject cardBean = (JSONObject) jsonArray.opt(i);
				CreditCardBean mBean = new CreditCardBean();
				mBean.bankName = cardBean.getString("bankName");
				mBean.cardNo = cardBean.getString("cardNo");
				mCreditCardBean.add(mBean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mCreditCardBean;
	}
	
	/**
	 * 转换为getRepayHistoryListBean
	 * @return
	 */
	public static List<RepayHistoryBean> getRepayHistoryList(String content) {
		List<RepayHistoryBean> mReyaHistoryList = new ArrayList<RepayHistoryBean>();
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(content);
			// Same pattern as the card list, with createTime, payBackAmount and status per object
			// and entries before a failing object kept.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject historyObject = (JSONObject) jsonArray.opt(i);
				RepayHistoryBean mBean = new RepayHistoryBean();
				mBean.createTime = historyObject.getString("createTime");
				mBean.payBackAmount = historyObject.getString("payBackAmount");
				mBean.status = historyObject.getString("status");
				mReyaHistoryList.add(mBean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mReyaHistoryList;
	}
}
