/*
 * Shows a finished task's customer, car, service and price details and lets the driver report the
 * task as complete. onCreate reads a TaskBean from the launching Intent. Only when it is present
 * does it fill the views and register the screen with GlobalApplication under the order id. The
 * price, and the user's payment method when the complete button is pressed, are fetched on a
 * ThreadUtil worker and handed back to the UI thread through mHandler. Confirming the payment
 * dialog sends the completion request through CommunicationHelper.
 */
package com.velsavo.android.jn.driver.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsavo.android.jn.driver.GlobalApplication;
import com.velsavo.android.jn.driver.R;
import com.velsavo.android.jn.driver.control.CommunicationHelper;
import com.velsavo.android.jn.driver.model.TaskBean;
import com.velsavo.android.jn.driver.model.UserPayment;
import com.velsavo.android.jn.driver.tools.CustomToast;
import com.velsavo.android.jn.driver.tools.DriverJsonTools;
import com.velsavo.android.jn.driver.util.DialogUtil;
import com.velsavo.android.jn.driver.util.ThreadUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 任务完成界面
 */
@ContentView(R.layout.activity_complete_task1)
public class TaskCompleteActivity extends Activity {
    @ViewInject(R.id.user_info_layout)
    private RelativeLayout user_info_layout;
    @ViewInject(R.id.come_back_btn)
    private Button come_back_btn;
    @ViewInject(R.id.complete_task_btn)
    private Button complete_task_btn;
    @ViewInject(R.id.car_num_tv)
    private TextView car_num_tv;// 车牌号码TextView
    @ViewInject(R.id.user_name_tv)
    private TextView user_name_tv;// 用户名TextView
    @ViewInject(R.id.user_tel_tv)
    private TextView user_tel_tv;// 用户电话TextView
    @ViewInject(R.id.call_time_tv)
    private TextView call_time_tv;// 呼叫时间TextView
    @ViewInject(R.id.car_type_tv)
    private TextView car_type_tv;// 车型TextView
    @ViewInject(R.id.is_vip_iv)
    private ImageView is_vip_iv;// vip

    @ViewInject(R.id.task_type_tv)
    private TextView task_type_tv;// 任务类型
    @ViewInject(R.id.task_item_tv)
    private TextView task_item_tv;// 任务子类型

    @ViewInject(R.id.task_type_layout)
    private LinearLayout task_type_layout;
    @ViewInject(R.id.task_item_layout)
    private LinearLayout task_item_layout;

    @ViewInject(R.id.price_tv)
    private TextView price_tv;

    private TaskBean mTaskBean;
    /**
     * Same object as this; used inside the anonymous runnables and listeners, where this would
     * refer to them instead.
     */
    private Context mContext;

    private ProgressDialog mProgressDialog;
    /**
     * Built by a field initializer while the activity is constructed on the main thread, so
     * runnables posted here from worker threads run on the UI thread and may touch views.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initData, because it fills the @ViewInject fields that initData writes
        // to.
        ViewUtils.inject(this);
        this.mContext = this;
        Intent intent = getIntent();
        if (intent != null) {
            // Without this extra initData never runs, so the views stay unfilled and
            // mProgressDialog stays null; the null checks in comfirmUserPayment allow for that.
            mTaskBean = (TaskBean) intent.getSerializableExtra("taskbean");
            if (mTaskBean != null) {
                initData();
                // Registers this screen under its order id; onKeyDown undoes this with
                // deleteActivity when back is pressed.
                GlobalApplication.getInstance().addActivity(this, mTaskBean.getOrderId());
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            GlobalApplication.getInstance().deleteActivity(this);
            TaskCompleteActivity.this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 初始化填充数据
     */
    private void initData() {
        user_name_tv.setText(mTaskBean.getUserName());
        user_tel_tv.setText(mTaskBean.getMobile());
        car_num_tv.setText(mTaskBean.getCarNum());
        car_type_tv.setText(mTaskBean.getCarBrand());
        call_time_tv.setText(mTaskBean.getCreateTime());
        // isWyk is an int flag: only the value 1 shows the VIP badge, and any other value hides it
        // and frees its space (GONE).
        if (mTaskBean.isWyk() == 1) {
            is_vip_iv.setVisibility(View.VISIBLE);
        } else {
            is_vip_iv.setVisibility(View.GONE);
        }
        task_type_tv.setText(mTaskBean.getServiceTypeString());
        // The sub-type row is shown only for RESCUE_LIVE, filled from getServicePro;
        // RESCUE_TRAILER and every other type hide it.
        if (mTaskBean.getServiceType() == TaskBean.RESCUE_TRAILER) {// 代驾
            task_item_layout.setVisibility(View.GONE);
        } else if (mTaskBean.getServiceType() == TaskBean.RESCUE_LIVE) {// 道路
            task_item_layout.setVisibility(View.VISIBLE);
            task_item_tv.setText(mTaskBean.getServicePro());
        } else {
            task_item_layout.setVisibility(View.GONE);
        }
        // The price lookup runs off the UI thread, and only the text update is posted back through
        // mHandler, since views may be changed only on the main thread.
        ThreadUtil.executeMore(new Runnable() {
            public void run() {
                final String price = DriverJsonTools.getOrderPriceInfo(mTaskBean.getOrderId());
                mHandler.post(new Runnable() {
                    public void run() {
                        price_tv.setText(price);
                    }
                });
            }
        });

        // Created only on this path, so it exists only when a TaskBean was loaded; it is shown and
        // dismissed around the payment lookup.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.toast_loading));
    }

    @OnClick({R.id.user_info_layout, R.id.complete_task_btn, R.id.come_back_btn})
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.user_info_layout:
            // ACTION_CALL dials at once without showing the dialer, which on Android needs the
            // CALL_PHONE permission.
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri
                    .parse("tel:" + mTaskBean.getMobile()));
            startActivity(callIntent);
            break;
        case R.id.complete_task_btn:
            comfirmUserPayment();
            break;
        case R.id.come_back_btn:
            this.finish();
            break;

        default:
            break;
        }
    }

    /**
     * 获取用户付款方式，司机确认之后通知服务器任务已完成
     */
    private void comfirmUserPayment() {
        if (null != mProgressDialog) {
            mProgressDialog.show();
        }
        ThreadUtil.executeMore(new Runnable() {
            @Override
            public void run() {
                // 在后台线程中请求付款方式
                final UserPayment payment = DriverJsonTools.getUserPayment(mTaskBean.getOrderId());
                // Back on the UI thread the loading dialog is dismissed first, whatever the
                // result, so it does not stay up after a failed lookup.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (null != mProgressDialog) {
                            mProgressDialog.dismiss();
                        }
                        // A null payment counts as a failed lookup and only shows a toast; no
                        // dialog and no completion request follow.
                        if (null != payment) {
                            DialogUtil.dialogCreate(mContext, getResources().getString(R.string.toast_payment_method),
                                    getResources().getString(R.string.toast_payment_method) + payment.getPaymentString(),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Only payment codes 0, 1 and 2 send the completion
                                            // request; with any other code, confirming the dialog
                                            // sends nothing.
                                            if (payment.getPayment() == 1 || payment.getPayment() == 2
                                                    || payment.getPayment() == 0) {
                                                // Passes the Application rather than this Activity,
                                                // because completeTask casts its context to
                                                // DriverApplication.
                                                CommunicationHelper.completeTask(getApplication(), mTaskBean.getOrderId());
                                            }
                                        }
                                    });
                        } else {
                            CustomToast.showToast(mContext, R.string.toast_user_payment_method_failed);
                        }
                    }
                });
            }
        });
    }
}
