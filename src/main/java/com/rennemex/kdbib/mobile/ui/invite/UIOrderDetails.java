/*
 * Shows the state of the user's goods order. On each onResume it asks MobileExtraserverModel for
 * express details. The observer stores the returned DataBean in object and posts GET_INFO_SUCC to
 * handler, which fills one of two layouts depending on the status. The back key and the header
 * back button both open UINavi before closing, but only when AppContext.isFromBrowser is "YES" and
 * isFromInvite is not.
 */
package com.rennemex.kdbib.mobile.ui.invite;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.ui.UINavi;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.okhttp.responseBean.ExpressDetailBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.util.HashMap;
import java.util.Map;

public class UIOrderDetails extends BaseActivity {
  /**
   * The what code the observer posts and handler checks; no other value makes handler render
   * anything.
   */
  private static final int GET_INFO_SUCC = 200;
  @BindView(R.id.ll_order_already) LinearLayout mLlOrderAlready;  //已收货
  @BindView(R.id.ll_order_not) LinearLayout mLlOrderNot;  //未收货
  @BindView(R.id.tv_order_state) TextView mTvOrderState;
  @BindView(R.id.tv_express_company) TextView mTvExpressCompany;
  @BindView(R.id.tv_express_no) TextView mTvExpressNo;
  @BindView(R.id.tv_good_receiver) TextView mTvGoodReceiver;
  @BindView(R.id.tv_receiver_phone) TextView mTvReveiverPhone;
  @BindView(R.id.tv_address) TextView mTvAddress;
  @BindView(R.id.tv_order_state_not) TextView mTvOrderStateNot;
  @BindView(R.id.tv_good_receiver_not) TextView mTvGoodReceiverNot;
  @BindView(R.id.tv_receiver_phone_not) TextView mTvReveiverPhoneNot;
  @BindView(R.id.tv_address_not) TextView mTvAddressNot;
  private MobileExtraserverModel mMesModel = MobileExtraserverModel.getInstance();
  /**
   * Written by onParse before GET_INFO_SUCC is posted, then read by handler; onParse posts only
   * when it is non-null.
   */
  private ExpressDetailBean.DataBean object;
  /**
   * Created with the no-argument constructor, so it uses the Looper of the thread that builds the
   * activity, the main thread, and the views below are updated there.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == GET_INFO_SUCC) {
        // If the status is neither DISPATCHING nor DELIVERED, or is null, nothing changes and both
        // layouts keep the visibility the layout file gives them.
        if ("DISPATCHING".equals(object.getStatus())) {  //DISPATCHING 已下单未收货,
          mLlOrderAlready.setVisibility(View.GONE);
          mLlOrderNot.setVisibility(View.VISIBLE);
          mTvOrderStateNot.setText(getString(R.string.invite_order_not));
          mTvGoodReceiverNot.setText(object.getLinkMan());
          mTvReveiverPhoneNot.setText(object.getPhoneNo());
          mTvAddressNot.setText(object.getAddress());
        } else if ("DELIVERED".equals(object.getStatus())) { //DELIVERED  已收货
          mLlOrderNot.setVisibility(View.GONE);
          mLlOrderAlready.setVisibility(View.VISIBLE);
          mTvOrderState.setText(getString(R.string.invite_order_already));
          mTvExpressCompany.setText(object.getExpressType());
          mTvExpressNo.setText(object.getExpressNo());
          mTvGoodReceiver.setText(object.getLinkMan());
          mTvReveiverPhone.setText(object.getPhoneNo());
          mTvAddress.setText(object.getAddress());
        }
      }
    }
  };
  /**
   * Receives the express-detail reply; a transport error is shown as the generic server-error text
   * instead of the exception.
   */
  private SimpleObserver<ExpressDetailBean> mExpressDetailObserver =
      new SimpleObserver<ExpressDetailBean>() {
        @Override
        public void onError(Throwable e) {
          super.onError(e);
          Tools.showNotify(getApplicationContext(),
              getResources().getString(R.string.error_final_server));
        }

        @Override public void onParse(ExpressDetailBean bean) {
          // A null bean is ignored without any notice. success is compared ignoring case, so
          // "TRUE" also counts. A success reply with no customerPosSale shows the server message,
          // just as a failure does.
          if (bean != null) {
            if ("true".equalsIgnoreCase(bean.getSuccess())) {
              object = bean.getCustomerPosSale();
              if (object != null) {
                UIHelper.sendMsgToHandler(handler, GET_INFO_SUCC);
              } else {
                Tools.showNotify(getApplicationContext(), bean.getMsg());
              }
            } else {
              Tools.showNotify(getApplicationContext(), bean.getMsg());
            }
          }
        }

        @Override public void onCompleted() {

        }
      };

  @OnClick(R.id.tv_header_left_btn)
  @Override
  public void onClick(View v) {
    super.onClick(v);
    switch (v.getId()) {
      case R.id.tv_header_left_btn:
        // From a browser and not from an invite: start UINavi, then close. In every other case:
        // just close.
        if ("YES".equals(AppContext.isFromBrowser)) {
          if (!"YES".equals(AppContext.isFromInvite)) {
            Intent intent = new Intent(this, UINavi.class);
            startActivity(intent);
            finish();
          } else {
            finish();
          }
        } else {
          finish();
        }
        break;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The request runs on every resume, so coming back to this screen reloads the order; the
    // server reads the keys oc, lk, pm and customerNo.
    Map<String, String> params = new HashMap<String, String>();
    params.put("oc", AppContext.getOperatorCode());
    params.put("lk", AppContext.getLoginKey());
    params.put("pm", AppContext.getDevUniqueID());
    params.put("customerNo", AppContext.getCustomerNo());
    mMesModel.expressDetail(params, mExpressDetailObserver);
  }

  @Override public void initViews() {
    setTitle(R.string.invite_goods_order_details);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Only the browser-not-invite case is handled here (start UINavi, then finish);
    // super.onKeyDown still runs for every key, including the default back handling.
    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
      if ("YES".equals(AppContext.isFromBrowser)) {
        if (!"YES".equals(AppContext.isFromInvite)) {
          Intent intent = new Intent(this, UINavi.class);
          startActivity(intent);
          finish();
        }
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void destroy() {

  }

  @Override
  public int layoutResId() {
    return R.layout.layout_order_details;
  }
}
