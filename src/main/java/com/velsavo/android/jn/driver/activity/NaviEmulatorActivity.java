/*
 * Runs AMap turn-by-turn navigation for the task passed in the "taskbean" extra and lets the
 * driver act on that task from the navigation screen. onCreate injects the views, then init starts
 * navigation and builds a reusable detail dialog, and initData fills the header from the task.
 * Taps lead back, to the detail dialog, to an arrival confirmation or to the cancel screen.
 * Arrival sends the order update on a worker thread and returns to the main thread through the
 * shared Handler to open the photo step or show a failure toast. Lifecycle callbacks are forwarded
 * to the navigation view.
 */
package com.velsavo.android.jn.driver.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewListener;
import com.velsavo.android.jn.driver.GlobalApplication;
import com.velsavo.android.jn.driver.R;
import com.velsavo.android.jn.driver.control.TTSController;
import com.velsavo.android.jn.driver.help.CommonHelp;
import com.velsavo.android.jn.driver.model.TaskBean;
import com.velsavo.android.jn.driver.tools.CustomToast;
import com.velsavo.android.jn.driver.tools.DriverJsonTools;
import com.velsavo.android.jn.driver.util.DialogUtil;
import com.velsavo.android.jn.driver.util.ThreadUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 导航页面
 */
@ContentView(R.layout.activity_task_navigation)
public class NaviEmulatorActivity extends Activity implements AMapNaviViewListener{
    
    /**
     * Created during construction on the main thread, so posted runnables run there; arrivePlace
     * uses it to get back to the UI thread after the network call.
     */
    Handler handler = new Handler();
    
    @ViewInject(R.id.standernavimap)
    private AMapNaviView mAmapAMapNaviView;
    @ViewInject(R.id.arrive_place_btn)
    private Button mArrivePlaceBtn;
    @ViewInject(R.id.cancel_task_btn)
    private Button mCancelTaskBtn;
    @ViewInject(R.id.simple_right_layout)
    private LinearLayout mSimpleRightLayout;
    @ViewInject(R.id.end_place_tv)
    private TextView mEndPlaceTv;
    @ViewInject(R.id.order_type_img)
    private ImageView order_type_img;
    @ViewInject(R.id.begin_place_tv)
    private TextView begin_place_tv;
    @ViewInject(R.id.simple_info_layout)
    private RelativeLayout simple_info_layout;
    @ViewInject(R.id.come_back_btn)
    private Button comeBackBtn;

    /**
     * Stays null when the intent carries no "taskbean" extra; in that case initData is skipped and
     * showTaskDetail does nothing.
     */
    private TaskBean mTaskBean;
    private ProgressDialog mProgressDialog;
    /**
     * Built once in init and reused for every detail view; showTaskDetail rebinds its content each
     * time before showing it.
     */
    private Dialog mTaskDetailDialog;
    private View mDialogContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come before init, because init uses the injected navigation view field.
        ViewUtils.inject(this);
        Intent intent = getIntent();
        if (intent != null) {
            // Runs before the task is read, so the navigation view and the dialog exist even when
            // no task extra is present.
            init(savedInstanceState);
            mTaskBean = (TaskBean) intent.getSerializableExtra("taskbean");
            if(mTaskBean != null) {
                initData();
                // Registers this screen under the order id; onKeyDown removes it again on back.
                GlobalApplication.getInstance().addActivity(this, mTaskBean.getOrderId());
            }
        }
    }

    /**
     * Needs a non-null mTaskBean. The end place is shown only for the trailer service; every other
     * service type hides it.
     */
    private void initData() {
        order_type_img.setImageResource(mTaskBean.getServiceTypeImgId());
        begin_place_tv.setText(mTaskBean.getBeginLocal());
        if (mTaskBean.getServiceType() == TaskBean.RESCUE_TRAILER) {//1、换胎，2，拖车，3，搭电
            mEndPlaceTv.setVisibility(View.VISIBLE);
            mEndPlaceTv.setText(mTaskBean.getEndLocal());
        } else if (mTaskBean.getServiceType() == TaskBean.RESCUE_LIVE) {//换胎里程不显示
            mEndPlaceTv.setVisibility(View.GONE);
        } else {
            mEndPlaceTv.setVisibility(View.GONE);
        }
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.toast_loading));
    }

    /**
     * The injection library binds each listed id to this method; both the info layout and the
     * right layout open the same detail dialog.
     */
    @OnClick({R.id.come_back_btn, R.id.simple_info_layout, R.id.simple_right_layout, R.id.arrive_place_btn, 
        R.id.cancel_task_btn})
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.come_back_btn:
            comeBackBtn();
            break;
        case R.id.simple_info_layout:
            showTaskDetail(mTaskBean);
            break;
        case R.id.simple_right_layout:
            showTaskDetail(mTaskBean);
            break;
        case R.id.arrive_place_btn:
            showComfirDialg();//到达目的地
            break;
        case R.id.cancel_task_btn:
            cancelTask();
            break;
        default:
            break;
        }
    }
    
    private void showComfirDialg() {
        DialogUtil.showDialg(NaviEmulatorActivity.this, 
                            getResources().getString(R.string.toast_prompt), 
                            getResources().getString(R.string.toast_prompt_content), 
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The screen is finished right after arrivePlace returns,
                                    // while the order update is still running on the worker
                                    // thread; that thread's posted result still opens the photo
                                    // step or shows the toast.
                                    arrivePlace();
                                    finish();
                                }
                            }, 
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
    }

    /**
     * Every field is looked up in the shared dialog content and overwritten on each call, so
     * values from an earlier task do not linger. The call listener is also replaced on each call.
     */
    private void showTaskDetail(final TaskBean newTaskBean) {
        if (newTaskBean != null) {
            TextView distance_tv = (TextView) mDialogContent.findViewById(R.id.distance_tv);
            TextView rescue_place_tv = (TextView) mDialogContent.findViewById(R.id.rescue_place_tv);
            TextView car_num_tv = (TextView) mDialogContent.findViewById(R.id.car_num_tv);
            TextView person_phone_tv = (TextView) mDialogContent.findViewById(R.id.person_phone_tv);
            ImageView is_vip_iv = (ImageView) mDialogContent.findViewById(R.id.is_vip_iv);
            TextView car_type_tv = (TextView) mDialogContent.findViewById(R.id.car_type_tv);
            TextView call_time_tv = (TextView) mDialogContent.findViewById(R.id.call_time_tv);
            LinearLayout layout = (LinearLayout) mDialogContent.findViewById(R.id.task_type_layout);
            TextView task_type_tv = (TextView) mDialogContent.findViewById(R.id.task_type_tv);
            LinearLayout task_item_layout = (LinearLayout) mDialogContent.findViewById(R.id.task_item_layout);
            TextView task_item_tv = (TextView) mDialogContent.findViewById(R.id.task_item_tv);
            // The task distance is inserted into the format string resource.
            String distanceString = String.format(getString(R.string.dialog_new_task_detail_distance), newTaskBean.getDistance());
            distance_tv.setText(distanceString);
            rescue_place_tv.setText(newTaskBean.getBeginLocal());
            car_num_tv.setText(newTaskBean.getCarNum());
            person_phone_tv.setText(newTaskBean.getMobile());
            car_type_tv.setText(newTaskBean.getCarBrand());
            call_time_tv.setText(newTaskBean.getCreateTime());
            // Only the value 1 shows the VIP icon; any other value hides it.
            if(newTaskBean.isWyk() == 1) {
                is_vip_iv.setVisibility(View.VISIBLE);
            } else {
                is_vip_iv.setVisibility(View.GONE);
            }
            task_type_tv.setText(newTaskBean.getServiceTypeString());
            // The service item row is shown only for RESCUE_LIVE, where it displays getServicePro;
            // all other types hide it.
            if (newTaskBean.getServiceType() == TaskBean.RESCUE_TRAILER) {//1、换胎，2，拖车，3，搭电
                task_item_layout.setVisibility(View.GONE);
            } else if (newTaskBean.getServiceType() == TaskBean.RESCUE_LIVE) {
                task_item_layout.setVisibility(View.VISIBLE);
                task_item_tv.setText(newTaskBean.getServicePro());
            } else {
                task_item_layout.setVisibility(View.GONE);
            }
            ImageView callPhoneImg = (ImageView) mDialogContent.findViewById(R.id.call_phone_img);
            callPhoneImg.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // ACTION_CALL places the call straight away instead of opening the dialer,
                    // which requires the CALL_PHONE permission.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + newTaskBean.getMobile()));
                    startActivity(intent);
                }
            });
            mTaskDetailDialog.show();
        }
    }

    private void cancelTask() {
        Intent intent = new Intent(this, DriverConcelTaskActivity.class);
        intent.putExtra("taskbean", mTaskBean);
        // With CLEAR_TOP, if the cancel screen already exists in the task, the activities above it
        // are closed. This screen itself is not finished here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void comeBackBtn() {
        finish();
    }

    /**
     * The blocking order update runs on a ThreadUtil worker. Its boolean result is captured as
     * final and posted to the Handler so that the UI work runs on the main thread. On true it
     * opens the photo step and finishes; on false it shows a failure toast.
     */
    private void arrivePlace() {
        ThreadUtil.executeMore(new Runnable() {
            
            @Override
            public void run() {
                final boolean result = DriverJsonTools.setOrderDoing(mTaskBean.getOrderId());
                handler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        if(result) {
                            CommonHelp.startTakePictureActivity(NaviEmulatorActivity.this, mTaskBean);
                            finish();
                        } else {
                            CustomToast.showToast(NaviEmulatorActivity.this, R.string.toast_arrive_destination_operation_failed);
                        }
                    }
                });
            }
        });
    }
    
    /**
     * 初始化
     */
    private void init(Bundle savedInstanceState) {
        // The saved state is passed to the navigation view, which restores what
        // onSaveInstanceState stored.
        mAmapAMapNaviView.onCreate(savedInstanceState);
        mAmapAMapNaviView.setAMapNaviViewListener(this);
        AMapNavi.getInstance(this).setEmulatorNaviSpeed(100);
        // Both calls use the shared AMapNavi instance. The emulator speed is set first, then
        // navigation starts in GPS mode.
        AMapNavi.getInstance(this).startNavi(AMapNavi.GPSNaviMode);
        mTaskDetailDialog = new Dialog(this, R.style.Dialog);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The layout is inflated with no parent, so the wrap_content params passed to
        // addContentView decide its size.
        mDialogContent = LayoutInflater.from(this).inflate(R.layout.dialog_nav_task_detail, null);
        mTaskDetailDialog.addContentView(mDialogContent, params);
    }

    /**
     * 返回按钮点击事件回调。
     */
    public boolean onNaviBackClick() {
        // Does nothing and returns false.
        return false;
    }
    
    /**
     * 导航界面相关事件回调
     */
    public void onNaviCancel() {
        // Closes the screen when navigation is cancelled, but unlike the back key it does not
        // remove the screen from GlobalApplication's registry.
        finish();
    }
    
    /**
     * This and the callbacks below are empty; the listener interface requires them.
     */
    public void onNaviSetting() {
        
    }

    public void onNaviMapMode(int i) {
        
    }

    public void onNaviTurnClick() {
    }

    public void onNextRoadClick() {
        
    }

    public void onScanViewButtonClick() {
        
    }

    public void onLockMap(boolean isLock) {
        
    }

    /**
     * 按返回键时移除并关闭当前页面
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key unregisters and finishes the screen. The super call still runs for every
        // key, including back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            GlobalApplication.getInstance().deleteActivity(this);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 保存地图状态
        mAmapAMapNaviView.onSaveInstanceState(outState);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The navigation view must receive the activity's resume and pause events to keep its map
        // rendering in step.
        mAmapAMapNaviView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mAmapAMapNaviView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAmapAMapNaviView.onDestroy();
        // Stops any voice guidance still playing through the shared TTSController.
        TTSController.getInstance(this).stopSpeaking();
    }

}
