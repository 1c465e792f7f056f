/*
 * Lists the driver's orders, loading them off the main thread, and shows a tapped order's details
 * in a dialog whose buttons send the driver to the next step for that order's status. initData,
 * run 500 ms after each onResume, and refreshData both fetch the full list with DriverJsonTools
 * and sort it so active orders lead. They then post the result to mHandler, which replaces
 * allOrderList and notifies the adapter. The isLoading flag, read and written on the main thread,
 * keeps the two loads from overlapping. findView must run before either load, since it creates the
 * adapter and the dialogs they use.
 */
package com.velsavo.android.jn.driver.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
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

import com.velsavo.android.jn.driver.DriverApplication;
import com.velsavo.android.jn.driver.DriverMainActivity;
import com.velsavo.android.jn.driver.R;
import com.velsavo.android.jn.driver.help.CommonHelp;
import com.velsavo.android.jn.driver.model.DriverInfo;
import com.velsavo.android.jn.driver.model.TaskBean;
import com.velsavo.android.jn.driver.tools.CustomToast;
import com.velsavo.android.jn.driver.tools.DriverJsonTools;
import com.velsavo.android.jn.driver.util.ThreadUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AllTaskFragment extends Fragment implements AdapterView.OnItemClickListener {
	private View mView;
	private ListView mListView;
	private ImageView mNoDataImg;
	private ProgressDialog mProgressDialog;
	private AllOrderListAdapter mAdapter;
	/**
	 * Backing list shared by the adapter, the click handler and updateImageNoData; it is changed
	 * only on the main thread, followed by notifyDataSetChanged.
	 */
	private List<TaskBean> allOrderList = new ArrayList<TaskBean>();
	private Handler mHandler = new Handler();
	/**
	 * One dialog and content view are built in findView and reused for every order shown;
	 * updateDialogDetail refills the views each time.
	 */
	private Dialog mTaskDetailDialog;
	private View mDialogContent;
	private DriverMainActivity mainActivity = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		// The activity is cast without a check, so the host must be a DriverMainActivity;
		// jumpWithStatus uses it for navigation.
		mainActivity = (DriverMainActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_alltask, container,
					false);
		}
		findView(mView);

		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e("tasklog", "Allfragment onResume");
		// The load starts 500 ms after each resume; onDestroy removes the pending post if the
		// fragment is destroyed first.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				initData();

			}
		}, 500);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 离开后不再加载
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Set on the main thread when a load starts and cleared there after the result is applied.
	 * initData and refreshData skip their work while it is true.
	 */
	boolean isLoading = false;

	private void initData() {
		if (isLoading) {
			return;
		}
		if (CommonHelp.isValidContext(getActivity())) {
			if (mProgressDialog != null) {
				mProgressDialog.show();
			}
		}

		// Set before the worker starts, so a second call made before the result arrives, from
		// onResume or refreshData, returns at once.
		isLoading = true;
		// Taken while attached: the worker may run after the fragment has left its activity.
		final DriverApplication driverApplication = (DriverApplication) getActivity()
				.getApplication();
		ThreadUtil.executeMore(new Runnable() {

			@Override
			public void run() {
				final DriverInfo mDriver = driverApplication
						.getDriverInfo(driverApplication);
				// Fetching and sorting both happen on the worker, so the main thread only copies
				// the finished list.
				final List<TaskBean> orderList = DriverJsonTools
						.getDriverAllOrder(mDriver.getDriverId());
				sort(orderList);
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (CommonHelp.isValidContext(getActivity())) {
							if (mProgressDialog != null
									&& mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
						}
						// A null or empty result leaves the previous rows and the no-data image
						// unchanged; only a non-empty list replaces the contents.
						if (orderList != null && orderList.size() > 0) {
							allOrderList.clear();
							allOrderList.addAll(orderList);
							mAdapter.notifyDataSetChanged();

							updateImageNoData();
						}
						// Cleared here on the main thread after the list is applied, which lets
						// the next initData or refreshData run.
						isLoading = false;
					}
				});

			}
		});

	}

	// Orders in status 2, 3 or 8 come first
	public void sort(List<TaskBean> list) {
		// A null list from the fetch is passed through untouched.
		if (list == null) {
			return;
		}
		// Collections.sort is stable, so orders keep their fetched order inside each group; for
		// statuses 5, 2, 7, 8 the ranks are 1, 0, 1, 0, and the result is 2, 8, 5, 7.
		Collections.sort(list, new Comparator<TaskBean>() {
			public int compare(TaskBean task1, TaskBean task2) {
				int status1 = task1.getOrderStatus();
				int status2 = task2.getOrderStatus();
				int rank1 = (status1 == 2 || status1 == 3 || status1 == 8) ? 0 : 1;
				int rank2 = (status2 == 2 || status2 == 3 || status2 == 8) ? 0 : 1;
				// Both ranks are 0 or 1, so the difference stays between -1 and 1 and cannot
				// overflow.
				return rank1 - rank2;
			}
		});
	}

	private void findView(View rootView) {
		mListView = (ListView) rootView.findViewById(R.id.listview);
		mNoDataImg = (ImageView) rootView.findViewById(R.id.no_task_img);
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getString(R.string.toast_loading));
		mAdapter = new AllOrderListAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		LayoutInflater factory = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDialogContent = factory.inflate(R.layout.dialog_all_task_details1,
				null);
		mTaskDetailDialog = new Dialog(getActivity(), R.style.Dialog);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mTaskDetailDialog.addContentView(mDialogContent, layoutParams);

		// Sets the placeholder to match the current list, which is empty on the first view but may
		// hold rows when the view is rebuilt.
		updateImageNoData();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void updateImageNoData() {
		if (allOrderList.size() > 0) {
			mNoDataImg.setVisibility(View.INVISIBLE);
		} else {
			mNoDataImg.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes allOrderList directly because no header rows are added; only the
		// order id is passed, and the full detail is fetched again.
		showTaskDetail(allOrderList.get(position).getOrderId());
	}

	/**
	 * Only statuses 2, 3 and 8 lead anywhere, to navigation through the host activity, the photo
	 * screen or the completion screen; every other status and a null task do nothing.
	 */
	private void jumpWithStatus(TaskBean taskBean) {
		if (taskBean != null) {
			int orderStatus = taskBean.getOrderStatus();
			switch (orderStatus) {
			case 1:
				break;
			case 2:
				mainActivity.startNavActivity(taskBean);
				break;
			case 3:
				CommonHelp.startTakePictureActivity(getActivity(), taskBean);
				break;
			case 4:
				break;
			case 5:
				break;
			case 6:
				break;
			case 7:
				break;
			case 8: // 去完工照片拍照界面
				CommonHelp.startTaskCompleteActivity(getActivity(), taskBean);
				break;

			default:
				break;
			}
		}

	}
	
	/**
	 * The detail is fetched on a worker with the driver's id and the order id; on the main thread
	 * the dialog is filled and shown, or a failure toast appears when the result is null.
	 */
	private void showTaskDetail(final String orderId) {
		if (mProgressDialog != null) {
			mProgressDialog.show();
		}

		ThreadUtil.executeMore(new Runnable() {

			@Override
			public void run() {
				DriverApplication driverApplication = (DriverApplication) getActivity()
						.getApplication();
				final DriverInfo mDriver = driverApplication
						.getDriverInfo(getActivity());
				final TaskBean orderDetail = DriverJsonTools
						.getOrderDetailInfo(mDriver.getDriverId(), orderId);
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						if (orderDetail != null) {
							updateDialogDetail(orderDetail);
						} else {
							CustomToast.showToast(getActivity(),
									R.string.toast_get_order_details_failed);
						}
					}
				});
			}
		});

	}

	/**
	 * Views are looked up again on each call in the shared content view, and each button's
	 * listener is replaced so that it acts on this order rather than on one shown earlier.
	 */
	private void updateDialogDetail(final TaskBean orderDetail) {
		if (orderDetail != null) {
			TextView car_num_tv = (TextView) mDialogContent
					.findViewById(R.id.car_num_tv);
			ImageView is_vip_img = (ImageView) mDialogContent
					.findViewById(R.id.is_vip_img);
			TextView car_type_tv = (TextView) mDialogContent
					.findViewById(R.id.car_type_tv);
			TextView call_time_tv = (TextView) mDialogContent
					.findViewById(R.id.call_time_tv);
			TextView pay_type_content_tv = (TextView) mDialogContent
					.findViewById(R.id.pay_type_content_tv);
			TextView actual_pay_content_tv = (TextView) mDialogContent
					.findViewById(R.id.actual_pay_content_tv);
			LinearLayout task_type_layout = (LinearLayout) mDialogContent
					.findViewById(R.id.task_type_layout);
			TextView task_type_tv = (TextView) mDialogContent
					.findViewById(R.id.task_type_tv);
			LinearLayout bottom_layout = (LinearLayout) mDialogContent
					.findViewById(R.id.bottom_layout);
			Button continue_task_btn = (Button) mDialogContent
					.findViewById(R.id.continue_task_btn);
			Button cancel_task_btn = (Button) mDialogContent
					.findViewById(R.id.cancel_task_btn);
			Button re_take_picture_btn = (Button) mDialogContent
					.findViewById(R.id.re_take_picture_btn);

			continue_task_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					jumpWithStatus(orderDetail);
					mTaskDetailDialog.dismiss();
				}
			});

			re_take_picture_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CommonHelp.startTakePictureActivity(getActivity(),
							orderDetail);
					mTaskDetailDialog.dismiss();

				}
			});

			cancel_task_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CommonHelp
							.startCancelTaskActivity(getActivity(), orderDetail);
					mTaskDetailDialog.dismiss();

				}
			});
			// The action buttons appear only for statuses 2, 3 and 8, the same set that sort puts
			// first and that jumpWithStatus acts on.
			if (orderDetail.getOrderStatus() == 3
					|| orderDetail.getOrderStatus() == 2
					|| orderDetail.getOrderStatus() == 8) {
				bottom_layout.setVisibility(View.VISIBLE);
				if (orderDetail.getOrderStatus() == 8) { // 完工状态时显示重拍照片
					re_take_picture_btn.setVisibility(View.VISIBLE);
				} else {
					re_take_picture_btn.setVisibility(View.GONE);
				}
			} else {
				bottom_layout.setVisibility(View.GONE);
			}
			car_num_tv.setText(orderDetail.getCarNum());
			// isWyk returns an int here; only the value 1 shows the VIP icon.
			if (orderDetail.isWyk() == 1) {
				is_vip_img.setVisibility(View.VISIBLE);
			} else {
				is_vip_img.setVisibility(View.GONE);
			}
			car_type_tv.setText(orderDetail.getCarBrand());
			call_time_tv.setText(orderDetail.getCreateTime());
			pay_type_content_tv
					.setText(orderDetail.getPaymentconfigname());
			actual_pay_content_tv.setText(orderDetail.getPrice());
			// The task type row appears only for the RESCUE_LIVE service type, showing the
			// getServicePro text.
			if (orderDetail.getServiceType() == TaskBean.RESCUE_LIVE) {
				task_type_layout.setVisibility(View.VISIBLE);
				task_type_tv.setText(orderDetail.getServicePro());
			} else {
				task_type_layout.setVisibility(View.GONE);
			}
			mTaskDetailDialog.show();
			
		}
	}

	/**
	 * Reads allOrderList directly, so it must be notified after every change to that list, which
	 * both loaders do.
	 */
	public class AllOrderListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public AllOrderListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return allOrderList.size();
		}

		@Override
		public Object getItem(int position) {
			return allOrderList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled: a new row inflates the layout and stores its views in a
			// ViewHolder tag, while a reused row gets the holder back from its tag.
			if (null == convertView) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.layout_all_task_list_item1, null);
				holder.order_type_img = (ImageView) convertView
						.findViewById(R.id.order_type_img);
				holder.order_pay_status_img = (ImageView) convertView
						.findViewById(R.id.order_pay_status_img);
				holder.begin_place_tv = (TextView) convertView
						.findViewById(R.id.begin_place_tv);
				holder.call_time_tv = (TextView) convertView
						.findViewById(R.id.call_time_tv);
				holder.order_pay_status_tv = (TextView) convertView
						.findViewById(R.id.order_pay_status_tv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			TaskBean order = allOrderList.get(position);
			holder.order_type_img.setImageResource(order.getBnessImgId());
			holder.order_pay_status_img.setImageResource(order
					.getPayStauseImgId());
			holder.begin_place_tv.setText(order.getBeginLocal());
			holder.call_time_tv.setText(order.getCreateTime());
			// The status text is resolved through TaskBean.getOrderStatusString, with the activity
			// as context.
			holder.order_pay_status_tv.setText(TaskBean.getOrderStatusString(
					getActivity(), order.getOrderStatus()));
			Log.e("driverlog", "id:" + order.getOrderId());

			return convertView;
		}
	}

	/**
	 * Holds one row's views and is kept as the row's tag, so getView can skip findViewById on
	 * reuse.
	 */
	public final class ViewHolder {
		public ImageView order_type_img;
		public ImageView order_pay_status_img;
		public TextView begin_place_tv;
		public TextView call_time_tv;
		public TextView order_pay_status_tv;
	}

	/**
	 * Reloads like initData but without the progress dialog; it does nothing until findView has
	 * set mListView, and nothing while a load is in flight.
	 */
	public void refreshData() {
		if (mListView != null && !isLoading) {
			isLoading = true;
			// The application is taken on the calling thread, so the worker does not call
			// getActivity.
			final DriverApplication driverApplication = (DriverApplication) getActivity()
					.getApplication();
			ThreadUtil.executeMore(new Runnable() {

				@Override
				public void run() {
					final DriverInfo mDriver = driverApplication
							.getDriverInfo(driverApplication);
					final List<TaskBean> orderList = DriverJsonTools
							.getDriverAllOrder(mDriver.getDriverId());
					sort(orderList);
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							// As in initData, a null or empty result keeps the rows already shown.
							if (orderList != null && orderList.size() > 0) {
								allOrderList.clear();
								allOrderList.addAll(orderList);
								mAdapter.notifyDataSetChanged();

								updateImageNoData();
							}
							isLoading = false;
						}
					});

				}
			});

		}
	}

}
