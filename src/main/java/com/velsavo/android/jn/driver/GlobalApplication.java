/*
 * Keeps one lazily created instance holding a list of activities and the order id passed with the
 * latest registration. Activities join through addActivity and leave through deleteActivity. exit
 * and exitAll finish every listed activity and empty the list, but exit acts only when its id
 * matches that latest one.
 */
package com.velsavo.android.jn.driver;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.util.ArrayList;

public class GlobalApplication extends Application{

	private static GlobalApplication instance;
	
	private ArrayList<Activity> removeActivities = new ArrayList<Activity>();
	private String currentOrderIdString = "";
	
	private GlobalApplication(){
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.e("appdebug", "GlobalApplication onCreate ");
	}
	
	public static GlobalApplication getInstance(){
		if(instance == null){
			instance = new GlobalApplication();
		}
		return instance;
	}
	
	public synchronized void addActivity(Activity activity,String orderId){
		removeActivities.add(activity);
		this.currentOrderIdString = orderId;
	}
	
	public synchronized void deleteActivity(Activity activity){
		removeActivities.remove(activity);
	}
	
	public synchronized void exit(String orderId){
		// A null id, or one that differs from the latest addActivity id, leaves the list
		// untouched; after adding for orders "A" then "B", exit("A") does nothing.
		if(orderId == null || !orderId.equals(currentOrderIdString)){
			return;
		}
		for (Activity activity : removeActivities) {
			activity.finish();
		}
		removeActivities.clear();
	}
	
	public synchronized void exitAll(){
		for (Activity activity : removeActivities) {
			activity.finish();
		}
		removeActivities.clear();
	}
}
