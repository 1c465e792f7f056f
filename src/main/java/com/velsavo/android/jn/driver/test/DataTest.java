/*
 * Builds random placeholder data for the driver screens: task lists in two model shapes, generated
 * plate suggestions and a sample order message. Every value joins fixed text with a draw from
 * RandomUtils.getRandom. The methods share no state, so each call stands alone.
 */
package com.velsavo.android.jn.driver.test;

import com.velsavo.android.jn.driver.model.LiveRescueInfo;
import com.velsavo.android.jn.driver.model.RescueInfo;
import com.velsavo.android.jn.driver.model.TaskBean;
import com.velsavo.android.jn.driver.model.TrailerRescueInfo;
import com.velsavo.android.jn.driver.model.UserInfo;
import com.velsavo.android.jn.driver.util.RandomUtils;
import com.wyjy.nio.constant.WyjyConstant;
import com.x2s.nio.mutual.Message;

import java.util.ArrayList;
import java.util.List;

public class DataTest {
	public static List<RescueInfo> getNewTask(){
		// Only draws 0 and 1 are handled; any other value from getRandom leaves the list empty, so
		// callers must cope with zero tasks.
		int result = RandomUtils.getRandom(1);
		List<RescueInfo> data=new ArrayList<RescueInfo>();
		if(0==result){
			UserInfo user=new UserInfo("闽A111"+RandomUtils.getRandom(100));
			TrailerRescueInfo trailerRescueInfo=new TrailerRescueInfo(user, "福州市仓山万达"+RandomUtils.getRandom(100), "10-18-15");
			data.add(trailerRescueInfo);
		}else if(1==result){
			UserInfo user=new UserInfo("闽A222"+RandomUtils.getRandom(100));
			LiveRescueInfo liveRescueInfo=new LiveRescueInfo(user, "福州市鼓楼区"+RandomUtils.getRandom(100), "10-18-15", RandomUtils.getRandom(3));
			data.add(liveRescueInfo);
		}
		return data;
	}
	
	public static List<TaskBean> getNewTaskBeans(){
		// Branch 0 yields a live-rescue bean with a non-empty servicePro and branch 1 a trailer
		// bean with an empty one; any other draw returns an empty list.
		int result = RandomUtils.getRandom(2);
        List<TaskBean> data=new ArrayList<TaskBean>();
		if(0==result){
			TaskBean taskBean=new TaskBean();
			taskBean.setUserName("用户名"+RandomUtils.getRandom(100));
			// Appending a single-digit draw to the ten-digit prefix gives an eleven-digit number,
			// e.g. 7 gives "15500000007"; a longer draw makes a longer string.
			taskBean.setMobile("1550000000"+RandomUtils.getRandom(9));
			// The draw is appended as more decimal digits, so 5 gives "26.09345"; the coordinate
			// stays a string, not a number.
			taskBean.setDriverlat("26.0934"+RandomUtils.getRandom(99));
			taskBean.setDriverlng("119.3234"+RandomUtils.getRandom(99));
			taskBean.setCarNum("车牌号"+RandomUtils.getRandom(99));
			taskBean.setCarBrand("车品牌"+RandomUtils.getRandom(99));
			taskBean.setIsWyk(RandomUtils.getRandom(1));
			taskBean.setPrice("8"+RandomUtils.getRandom(9));
			taskBean.setBeginLocal("起始地"+RandomUtils.getRandom(99));
			taskBean.setEndLocal("目的地"+RandomUtils.getRandom(99));
			taskBean.setServicePro("送油 送水");
			taskBean.setServiceType(TaskBean.RESCUE_LIVE);
			taskBean.setCreateTime("创建时间"+RandomUtils.getRandom(99));
			taskBean.setDistance(RandomUtils.getRandom(99));
			data.add(taskBean);
		}else if(1==result){
			TaskBean taskBean=new TaskBean();
			taskBean.setUserName("用户名"+RandomUtils.getRandom(100));
			taskBean.setMobile("1550000000"+RandomUtils.getRandom(9));
			taskBean.setDriverlat("26.0934"+RandomUtils.getRandom(99));
			taskBean.setDriverlng("119.3234"+RandomUtils.getRandom(99));
			taskBean.setCarNum("车牌号"+RandomUtils.getRandom(99));
			taskBean.setCarBrand("车品牌"+RandomUtils.getRandom(99));
			taskBean.setIsWyk(RandomUtils.getRandom(1));
			taskBean.setPrice("8"+RandomUtils.getRandom(9));
			taskBean.setBeginLocal("起始地"+RandomUtils.getRandom(99));
			taskBean.setEndLocal("目的地"+RandomUtils.getRandom(99));
			taskBean.setServicePro("");
			taskBean.setServiceType(TaskBean.RESCUE_TRAILER);
			taskBean.setCreateTime("创建时间"+RandomUtils.getRandom(99));
			taskBean.setDistance(RandomUtils.getRandom(99));
			data.add(taskBean);
		}
		return data;
	}
	
	public static List<String> getCarNumsByKey(String key){
		List<String> result=new ArrayList<String>();
		// The draw sets how many suggestions come back: key "A1" with a count of 3 gives "A1闽0",
		// "A1闽1" and "A1闽2", and a count of 0 gives an empty list.
		int count=RandomUtils.getRandom(6);
		for(int i=0;i<count;i++){
			result.add(key+"闽"+i);
		}
		return result;
	}
	
	public static void setNewOrderMessage(){
		Message message=new Message();
		// In this JSON payload serviceType is quoted text, orderId, orderStatus and isWyk are bare
		// numbers, and the coordinates are quoted strings.
		message.setContent("{\"object\":{},\"orderId\":496,\"serviceType\":\"1\",\"servicePro\":\"送水\",\"orderStatus\":1,\"userlng\":\"119.330221\",\"userlat\":\"26.047125\",\"isWyk\":1,\"beginLocal\":\"示例省示例市示例区示例路1号\",\"createTime\":\"2015-11-03 20:37:29\"}");
		message.setType(WyjyConstant.RequestKey.TASK_ORDER_KEY);
	}
	
}
