/*
 * Shows the driver's list of incoming rescue tasks, toggles between taking and pausing orders, and
 * starts route calculation for a chosen task. Tasks arrive through onTaskChange, which is posted
 * to the handler's thread, or through addTask, which recomputes every task's distance from the
 * driver's stored position, sorts nearest first and trims the list. Tapping a row clears its new
 * flag and fills a reused detail dialog, whose button passes the order id and car id to
 * CommunicationHelper.beginTaskOrder. onSuccessReceiveOrder then calls calculateDriverRoute, and
 * the AMapNavi callbacks dismiss the spinner and, on success, open navigation for clickTaskBean.
 * start_pause_status mirrors the driver status kept in DriverApplication and changes only through
 * continueTask and pauseTask.
 */
package com.velsavo.android.jn.driver.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.velsavo.android.jn.driver.DriverApplication;
import com.velsavo.android.jn.driver.DriverMainActivity;
import com.velsavo.android.jn.driver.R;
import com.velsavo.android.jn.driver.config.ApplicationConfig;
import com.velsavo.android.jn.driver.control.CommunicationHelper;
import com.velsavo.android.jn.driver.control.GetNewTaskManager;
import com.velsavo.android.jn.driver.control.TTSController;
import com.velsavo.android.jn.driver.help.CommonHelp;
import com.velsavo.android.jn.driver.model.DriverInfo;
import com.velsavo.android.jn.driver.model.TaskBean;
import com.wyjy.nio.constant.WyjyDistanceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NewTaskFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener,GetNewTaskManager.GetNewTaskCallbackListener, AMapNaviListener
{
	private View mView;
	private Context mContext;
	private Button mStartOrPauseBtn;
	private Button mBeginOrderBtn;
	private ListView mTaskLv;
	/**
	 * The adapter reads mNewTaskList directly, so every change to the list must be followed by
	 * notifyDataSetChanged before the ListView draws again.
	 */
	private TaskListAdapter mTaskLvAdapter;
	private ImageView no_task_img;
	private TextView mTipTv;
	/**
	 * Built in findViews and reused for every tapped task; updateDialogDetail rewrites its views
	 * before each show.
	 */
	private Dialog mTaskDetailDialog;
	/**
	 * Backing list shared by the adapter, the dialog and the sort. updateTask prepends without
	 * sorting; addTask prepends, then updateDistance sorts by distance and trims to
	 * ApplicationConfig.TASK_MAX_SIZE.
	 */
	private List<TaskBean> mNewTaskList = new ArrayList<TaskBean>();
	/**
	 * Last tapped or last routed task. The accept button and onCalculateRouteSuccess both read it
	 * when they run, so it must be set before a route is requested.
	 */
	private TaskBean clickTaskBean;
	private View mDialogContent;
	/**
	 * Created lazily by showProgressDialog. Until then it is null, so the accept button shows no
	 * spinner on a first order.
	 */
	private ProgressDialog mProgressDialog;
	private DriverMainActivity mDriverMainActivity;
	/**
	 * Bound to the Looper of the thread that creates the fragment; onTaskChange posts through it
	 * so list and adapter updates run on that thread.
	 */
	private Handler mHandler = new Handler();
	private AMapNavi mAmapNavi;
	private NaviLatLng mNaviStart = new NaviLatLng(39.984267, 116.264258);
	private NaviLatLng mNaviEnd = new NaviLatLng(39.983456, 116.315495);
	/**
	 * The start and end lists are cleared and refilled with one point each per route request;
	 * mWayPoints is never filled, so routes have no stops.
	 */
	private ArrayList<NaviLatLng> mStartPoints = new ArrayList<NaviLatLng>();
	private ArrayList<NaviLatLng> mWayPoints = new ArrayList<NaviLatLng>();
	private ArrayList<NaviLatLng> mEndPoints = new ArrayList<NaviLatLng>();
	private DriverInfo mDriverInfo;
	/**
	 * True means orders are being taken and the button reads stop; false means paused. onCreate
	 * sets it from the driver status, and any other status leaves the default of true.
	 */
	boolean start_pause_status = true;
	/**
	 * Locks the start/pause button for ten seconds after each press; it is created in findViews,
	 * so onDestroy relies on onCreateView having run.
	 */
	private TimeCount time;
    
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		mContext = activity;
		// The host must be a DriverMainActivity, or this cast throws; updateImageNoData calls into
		// it to update the menu tip.
		mDriverMainActivity = (DriverMainActivity)activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The root view is inflated only once, but findViews still runs on every call, so the
		// dialog and the timer are rebuilt each time.
		if(mView == null)
		{
			mView =  inflater.inflate(R.layout.fragment_newtask, container, false);
		}
		findViews(mView);
		// A new adapter over the same list, so tasks gathered earlier appear again after the view
		// is recreated.
		mTaskLvAdapter = new TaskListAdapter(getActivity());
		mTaskLv.setAdapter(mTaskLvAdapter);
		mTaskLv.setOnItemClickListener(NewTaskFragment.this);
		// These must follow findViews because they use no_task_img and mStartOrPauseBtn, which it
		// assigns.
		updateImageNoData();
		updateBottomBtn();
		return mView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		
		DriverApplication application = ((DriverApplication)getActivity().getApplication());
		mDriverInfo = application.getDriverInfo(getActivity());
		// The DriverInfo loaded here also supplies the driver's position to calculateDriverRoute
		// and updateDistance until addTask or the status methods reload it.
		if (mDriverInfo.getStatus() == DriverInfo.DRIVER_STATUS_FORBIT)
		{// 目前的状态是停单，视觉上是开始单。
			start_pause_status = false;
		}
		else if (mDriverInfo.getStatus() == DriverInfo.DRIVER_STATUS_BEGIN)
		{// 目前的状态是接单中，视觉上是停止单。
			start_pause_status = true;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.e("liuyang", "NewTaskFragment onResume");
		// Registered here and removed in onPause, so route results reach this fragment only while
		// it is resumed.
		AMapNavi.getInstance(getActivity()).setAMapNaviListener(this);
		TTSController.getInstance(getActivity()).startSpeaking();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		Log.e("liuyang", "NewTaskFragment onPause");
		// 释放资源
		AMapNavi.getInstance(getActivity()).removeAMapNaviListener(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.e("liuyang", "NewTaskFragment ondestroy");
		// 释放资源
		AMapNavi.getInstance(getActivity()).destroy();
		time.cancel();
	}
	
	private void findViews(View mRoot)
	{
		mStartOrPauseBtn = (Button) mRoot.findViewById(R.id.start_pause_btn);
		mTaskLv = (ListView) mRoot.findViewById(R.id.task_listview);
		no_task_img = (ImageView) mRoot.findViewById(R.id.no_task_img);
		mStartOrPauseBtn.setOnClickListener(this);
		
		// 初始化Dialog
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
		mDialogContent = inflater.inflate(R.layout.dialog_test, null);
		// The dialog content is inflated without a parent and attached with wrap-content sizing,
		// so the dialog is sized to its layout.
		mTaskDetailDialog = new Dialog(getActivity(),R.style.Dialog);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mTaskDetailDialog.addContentView(mDialogContent, params);
        // 10000 ms in total with 1000 ms ticks, so the button label counts down about ten whole
        // seconds.
        time = new TimeCount(10000,1000);

	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		
	}
	
	public class TaskListAdapter extends BaseAdapter
	{

		private LayoutInflater mInflater;
		
		public TaskListAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}
		
		public int getCount()
		{
			return mNewTaskList.size();
		}

		public Object getItem(int position)
		{
			return mNewTaskList.get(position);
		}

		public long getItemId(int position)
		{
			// Ids are never used; onItemClick reads the task by position.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// Rows are inflated once and their child views cached in a ViewHolder tag; recycled
			// rows skip the findViewById calls.
			if (convertView == null)
			{
				holder=new ViewHolder();  
                convertView = mInflater.inflate(R.layout.layout_new_task_list_item1, null);
                holder.order_type_img = (ImageView)convertView.findViewById(R.id.order_type_img);
                holder.new_task_tag_iv= (ImageView)convertView.findViewById(R.id.new_task_tag_iv);
                holder.order_distance_tv = (TextView)convertView.findViewById(R.id.order_distance_tv);
                holder.begin_place_tv = (TextView)convertView.findViewById(R.id.begin_place_tv);
                holder.end_place_layout = (LinearLayout)convertView.findViewById(R.id.end_place_layout);
                holder.end_place_tv = (TextView)convertView.findViewById(R.id.end_place_tv);
                holder.live_rescue_content_layout = (LinearLayout)convertView.findViewById(R.id.live_rescue_content_layout);
                holder.live_rescue_content_tv = (TextView)convertView.findViewById(R.id.live_rescue_content_tv);
                convertView.setTag(holder);  
			}
			else
			{
				holder=(ViewHolder)convertView.getTag();
			}
			
			TaskBean mTask = mNewTaskList.get(position);
			holder.order_type_img.setImageResource(mTask.getServiceTypeImgId());
			String distanceString = String.format(getString(R.string.dialog_new_task_detail_distance), mTask.getDistance());
			holder.order_distance_tv.setText(distanceString);
			holder.begin_place_tv.setText(mTask.getBeginLocal());
			// A trailer task shows its destination and a live rescue task shows its service
			// content. Any other type hides both, and both visibilities are reset every time
			// because rows are recycled.
			if(mTask.getServiceType() == TaskBean.RESCUE_TRAILER)
			{
				holder.live_rescue_content_layout.setVisibility(View.GONE);
				holder.end_place_layout.setVisibility(View.VISIBLE);
				holder.end_place_tv.setText(mTask.getEndLocal());
			}
			else if(mTask.getServiceType() == TaskBean.RESCUE_LIVE)
			{
				holder.live_rescue_content_layout.setVisibility(View.VISIBLE);
				holder.end_place_layout.setVisibility(View.GONE);
				holder.live_rescue_content_tv.setText(mTask.getServicePro());
			}
			else
			{
				holder.live_rescue_content_layout.setVisibility(View.GONE);
				holder.end_place_layout.setVisibility(View.GONE);
			}
			if(mTask.isNewTask())
			{
				holder.new_task_tag_iv.setVisibility(View.VISIBLE);
			}
			else
			{
				// INVISIBLE keeps the tag's space, so row text stays aligned whether or not the
				// task is new.
				holder.new_task_tag_iv.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
		
	}
	
	public final class ViewHolder
	{
		public ImageView order_type_img;
		public ImageView new_task_tag_iv;
		public TextView order_distance_tv;
		public TextView begin_place_tv;
		/**目的地布局*/
		public LinearLayout end_place_layout;
		/**目的地 */
		public TextView end_place_tv;
		/**救援内容布局*/
		public LinearLayout live_rescue_content_layout;
		/**救援内容*/
		public TextView live_rescue_content_tv;
	}

	@Override
	public void onClick(View v){
		switch(v.getId()){
		case R.id.start_pause_btn:
			// The countdown disables the button whatever happens to the request. This handler only
			// sends it; start_pause_status changes only when continueTask or pauseTask is called.
			time.start();
			if(!start_pause_status){  // 把正在进行中 status为为false,所以是开始接单
				CommunicationHelper.startOrder(getActivity().getApplication());
			}else{  //接单中
				CommunicationHelper.pauseOrder(getActivity().getApplication());
			}
			break;
		}
		
	}

	@Override
	public void onTaskChange(final List<TaskBean> mAddTask)
	{
		// The manager may call this from another thread, so the list change is moved onto the
		// handler's thread.
		mHandler.post(new Runnable(){
			@Override
			public void run()
			{
				updateTask(mAddTask);
			}});
	}

	private void updateTask(List<TaskBean> mAddTask)
	{
		// The batch is inserted at the front in its given order, with no distance sort and no size
		// limit.
		mNewTaskList.addAll(0, mAddTask);
		mTaskLvAdapter.notifyDataSetChanged();
		updateImageNoData();
	}

	public void addTask(TaskBean taskBean)
	{
		DriverApplication application = ((DriverApplication)getActivity().getApplication());
		// Reloads driver info first so updateDistance measures from the latest stored position.
		mDriverInfo = application.getDriverInfo(getActivity());
		mNewTaskList.add(0, taskBean);
		updateDistance();
	}

	public void removeTask(String orderId)
	{
		// A probe carrying only the order id. List.remove drops the first element that
		// TaskBean.equals matches to it; if equals ignores the order id, nothing is removed.
		TaskBean taskBean = new TaskBean();
		taskBean.setOrderId(orderId);
		mNewTaskList.remove(taskBean);
		mTaskLvAdapter.notifyDataSetChanged();
		
		updateImageNoData();
	}
	
	private void updateBottomBtn(){
		Log.e("liuyang", "updateBottomBtn " +start_pause_status);
		//停单状态，就是开始接单
				if(start_pause_status){
					mStartOrPauseBtn.setText(R.string.stop_order);
				}else{
					mStartOrPauseBtn.setText(R.string.continue_order);
				}
	}
	
	private void updateImageNoData()
	{
		if(mNewTaskList.size() > 0)
		{
			no_task_img.setVisibility(View.INVISIBLE);
		}
		else
		{
			no_task_img.setVisibility(View.VISIBLE);
		}
		
		// The loop stops at the first unread task; the main activity's top-left tip shows only
		// while at least one remains.
		boolean hasNewTask = false;
		for(TaskBean taskBean : mNewTaskList)
		{
			if(taskBean.isNewTask())
			{
				hasNewTask = true;
				break;
			}
		}
		mDriverMainActivity.updateTopLeftMenuTip(hasNewTask);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		clickTaskBean = mNewTaskList.get(position);
		// Opening a task marks it read, so the tip and the row tag are refreshed before the dialog
		// appears.
		clickTaskBean.setIsNewTask(false);
		updateImageNoData();
		mTaskLvAdapter.notifyDataSetChanged();
		updateDialogDetail(clickTaskBean);
	}

	private void updateDialogDetail(TaskBean newTaskBean)
	{
		if (newTaskBean != null)
		{
			// Views are looked up on every open because the dialog content is shared by all tasks.
			TextView distance_tv = (TextView)mDialogContent.findViewById(R.id.distance_tv);
			TextView rescue_place_tv = (TextView)mDialogContent.findViewById(R.id.rescue_place_tv);
			TextView car_num_tv = (TextView)mDialogContent.findViewById(R.id.car_num_tv);
			ImageView is_vip_iv = (ImageView)mDialogContent.findViewById(R.id.is_vip_iv);
			TextView car_type_tv = (TextView)mDialogContent.findViewById(R.id.car_type_tv);
			TextView call_time_tv = (TextView)mDialogContent.findViewById(R.id.call_time_tv);
			LinearLayout task_type_layout = (LinearLayout)mDialogContent.findViewById(R.id.task_type_layout);
			TextView task_type_tv = (TextView)mDialogContent.findViewById(R.id.task_type_tv);
			
			String distanceString = String.format(getString(R.string.dialog_new_task_detail_distance), newTaskBean.getDistance());
			distance_tv.setText(distanceString);
			
			rescue_place_tv.setText(newTaskBean.getBeginLocal());
			car_num_tv.setText(newTaskBean.getCarNum());
			car_type_tv.setText(newTaskBean.getCarBrand());
			call_time_tv.setText(newTaskBean.getCreateTime());
			
			// isWyk returns an int; only 1 shows the VIP icon.
			if(newTaskBean.isWyk() == 1)
			{
				is_vip_iv.setVisibility(View.VISIBLE);
			}
			else
			{
				is_vip_iv.setVisibility(View.GONE);
			}
			
			if(newTaskBean.getServiceType() == TaskBean.RESCUE_TRAILER)
			{
				task_type_layout.setVisibility(View.GONE);
			}
			else if(newTaskBean.getServiceType() == TaskBean.RESCUE_LIVE)
			{
				task_type_layout.setVisibility(View.VISIBLE);
				task_type_tv.setText(newTaskBean.getServicePro());
			}
			else
			{
				task_type_layout.setVisibility(View.GONE);
			}
			mBeginOrderBtn = (Button)mDialogContent.findViewById(R.id.bottom_btn);
			// A new listener replaces the old one on each open. It reads clickTaskBean when
			// clicked, not the task passed in here.
			mBeginOrderBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(mProgressDialog != null)
					{
						mProgressDialog.show();
					}
					DriverApplication myApplication = ((DriverApplication)getActivity().getApplication());
					DriverInfo driver = myApplication.getDriverInfo(getActivity());
					CommunicationHelper.beginTaskOrder(getActivity().getApplication(), clickTaskBean.getOrderId(),driver.getCarId());
				}});
			mTaskDetailDialog.show();
		}
	}
	
	public void closeDialog()
	{
		if(mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}

		if(mTaskDetailDialog != null)
		{
			mTaskDetailDialog.dismiss();
		}
	}

	private void showProgressDialog()
	{
		if(mProgressDialog == null)
		{
			mProgressDialog = new ProgressDialog(getActivity());
		}

		// The one instance is reconfigured on each call and can be cancelled with back, which does
		// not cancel the route request.
		mProgressDialog
				.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCancelable(true);

		mProgressDialog.setMessage(getString(R.string.toast_route_loading));
		mProgressDialog.show();
	}
	
    private void dissmissProgressDialog(){
        if (mProgressDialog != null) {
        	mProgressDialog.dismiss();
          }
        
    }
    
    public boolean calculateDriverRoute()
    {
    	return calculateDriverRoute(clickTaskBean);
    }
    
    /**
     * Returns true only when AMapNavi accepts the request; a null task or a refused request
     * returns false and shows no spinner.
     */
    public boolean calculateDriverRoute(TaskBean newTaskBean)
    {
    	boolean isNavi = false;
    	if(newTaskBean != null)
    	{
    		clickTaskBean = newTaskBean;
    		if (mAmapNavi == null) {
    			mAmapNavi = AMapNavi.getInstance(getActivity());
    		}
    		
    		mStartPoints.clear();
    		// The start point is the driver's cached position in mDriverInfo, not a live GPS fix.
    		mStartPoints.add(new NaviLatLng(mDriverInfo.getLat(), mDriverInfo.getLng()));
    		mEndPoints.clear();
    		mEndPoints.add(new NaviLatLng(newTaskBean.getUserlat(), newTaskBean.getUserlng()));
    		boolean result = mAmapNavi.calculateDriveRoute(mStartPoints,
    				mEndPoints, mWayPoints,
    				AMapNavi.DrivingShortDistance);
    		if (result) {
    			// 算路请求已发出，结果在 onCalculateRouteSuccess/onCalculateRouteFailure 中处理
    			if(mTaskDetailDialog != null && mTaskDetailDialog.isShowing())
    			{
    				mTaskDetailDialog.dismiss();
    			}
    			// The detail dialog is closed first so the spinner is the only visible dialog
    			// while the route loads.
    			showProgressDialog();
    			isNavi = true;
    		}
    	}
    	return isNavi;
    }
    
    public void onSuccessReceiveOrder()
    {
    	// Dismisses the spinner shown by the accept button before calculateDriverRoute shows it
    	// again for the route.
    	if(mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}
		
		// 开始策略算路
		calculateDriverRoute(clickTaskBean);
    }

	@Override
	public void onArriveDestination() {
		
		
	}

	@Override
	public void onArrivedWayPoint(int wayPointIndex) {
		
	}

	@Override
	public void onCalculateRouteFailure(int errorCode) {
		// Only the spinner is dismissed on failure; the detail dialog was already closed, so no
		// task stays on screen.
		dissmissProgressDialog();
	}

	@Override
	public void onCalculateRouteSuccess() {
		dissmissProgressDialog();
		// Uses clickTaskBean, which calculateDriverRoute set to the routed task.
		CommonHelp.startNaviActivity(getActivity(), clickTaskBean);
	}

	@Override
	public void onEndEmulatorNavi() {
		
	}

	@Override
	public void onGetNavigationText(int type, String text) {
		
	}

	@Override
	public void onGpsOpenStatus(boolean enabled)
	{
		
	}

	@Override
	public void onInitNaviFailure()
	{
		
	}

	@Override
	public void onInitNaviSuccess()
	{
		
	}

	@Override
	public void onLocationChange(AMapNaviLocation location)
	{
		
	}

	@Override
	public void onNaviInfoUpdate(NaviInfo naviInfo)
	{
		
	}

	@Override
	public void onNaviInfoUpdated(AMapNaviInfo naviInfo)
	{
		
	}

	@Override
	public void onReCalculateRouteForTrafficJam() {
		
	}

	@Override
	public void onReCalculateRouteForYaw() {
		
	}

	@Override
	public void onStartNavi(int naviMode) {
		
	}

	@Override
	public void onTrafficStatusUpdate()
	{

	}
	
	public void updateDistance()
	{
		for(TaskBean taskBean : mNewTaskList)
		{
			// The task's user position and the driver's stored position go in; the result becomes
			// the value that sort compares and rows display.
			double distance = WyjyDistanceUtil.computeDistance(taskBean.getUserlat(), taskBean.getUserlng(), mDriverInfo.getLat(), mDriverInfo.getLng());
			taskBean.setDistance(distance);
		}
		sort(mNewTaskList);
		// After the ascending sort the farthest tasks sit at the end. With a limit of 5 and 7
		// tasks, the two farthest are removed.
		while(mNewTaskList.size() > ApplicationConfig.TASK_MAX_SIZE)
		{
			mNewTaskList.remove(mNewTaskList.size() - 1);
		}
		mTaskLvAdapter.notifyDataSetChanged();
		updateImageNoData();
	}
	
	public void sort(List<TaskBean> list)
	{
		Collections.sort(list, new Comparator<TaskBean>()
		{

			@Override
			public int compare(TaskBean task1, TaskBean task2)
			{
				// Nearest first. Every task's distance must be non-null, which updateDistance
				// ensures by setting them all just before sorting.
				return task1.getDistance().compareTo(task2.getDistance());
			}
		});
	}
	/**
	 * Sets the flag and writes DRIVER_STATUS_BEGIN back into the application's DriverInfo, so a
	 * later onCreate starts in the taking state.
	 */
	public synchronized void continueTask(){
		start_pause_status = true;
		DriverApplication application = ((DriverApplication)getActivity().getApplication());
		mDriverInfo = application.getDriverInfo(getActivity());
		mDriverInfo.setStatus(DriverInfo.DRIVER_STATUS_BEGIN);
		application.setDriverInfo(mDriverInfo);
	}
	/**
	 * Mirror of continueTask: clears the flag and stores DRIVER_STATUS_FORBIT.
	 */
	public synchronized void pauseTask(){
		start_pause_status = false;
		DriverApplication application = ((DriverApplication)getActivity().getApplication());
		mDriverInfo = application.getDriverInfo(getActivity());
		mDriverInfo.setStatus(DriverInfo.DRIVER_STATUS_FORBIT);
		application.setDriverInfo(mDriverInfo);
	}
		
		class TimeCount extends CountDownTimer{

			public TimeCount(long millisInFuture, long countDownInterval) {
				super(millisInFuture, countDownInterval);
			}

			@Override
			public void onFinish() {
				// Re-enables the button and drops the countdown suffix, using whatever status the
				// flag holds by now.
				mStartOrPauseBtn.setClickable(true);
				String textString;
				if(start_pause_status){
					textString = getString(R.string.stop_order);
				}else{
					textString = getString(R.string.continue_order);
				}
				mStartOrPauseBtn.setText(textString);
			}

			@Override
			public void onTick(long millisUntilFinished) {
				// Disabled on every tick so a press cannot restart the countdown. With 7500 ms
				// left, 7500 / 1000 gives 7, so the label ends with "(7" plus the seconds text.
				mStartOrPauseBtn.setClickable(false);
				String textString;
				if(start_pause_status){
					textString = getString(R.string.stop_order)+"("+(millisUntilFinished / 1000)+getString(R.string.verification_code_seconds)+")";
				}else{
					textString = getString(R.string.continue_order)+"("+(millisUntilFinished / 1000)+getString(R.string.verification_code_seconds)+")";
				}
				mStartOrPauseBtn.setText(textString);				
			}
		}

}
