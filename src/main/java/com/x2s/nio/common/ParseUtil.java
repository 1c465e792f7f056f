/*
 * Decodes the JSON content of messages into a task object or an order id using Gson, and checks a
 * reply's code against the 200 constant; parse failures are printed and yield null or -1 rather
 * than throwing.
 */
package com.x2s.nio.common;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wyjy.nio.bean.TaskModel;
import com.x2s.nio.constant.CIMConstant;
import com.x2s.nio.mutual.Message;
import com.x2s.nio.mutual.ReplyBody;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class ParseUtil {
	public static TaskModel getMessage(Message message){
		TaskModel obj=null;
		try {
			// Only content of messages whose type equals "101" is parsed; any other type returns
			// null.
			if("101".equals(message.getType()))
				obj=new Gson().fromJson(message.getContent(),TaskModel.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	public static int getOrderId(Message message){
		int orderId = -1;
		try {
			Map<String, Integer> msgMap = new HashMap<>();
			Type type = new TypeToken<HashMap<String, Integer>>(){}.getType();
			Gson gson = new Gson();
			msgMap = gson.fromJson(message.getContent(),type);
			// A missing key gives a null value, whose unboxing throws; it is caught, so -1 is
			// returned.
			orderId = msgMap.get("orderidkey");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return orderId;
	}
	/**
	 * Builds a type "107" message with content {"orderidkey":"12"} and prints what getOrderId
	 * returns for it.
	 */
	public static void main(String[] arg) {
		Map<String, String> msgMap = new HashMap<>();
		Gson gson = new Gson();
		msgMap.put("orderidkey", "12");
		Message message = new Message();
		message.setTitle("用户取消任务");
		message.setContent(gson.toJson(msgMap));
		message.setType("107");
		message.setSender("system");
		int orderId = getOrderId(message);
		System.out.println(orderId);
	}
	public static boolean getReply(ReplyBody reply){
		return reply.getCode()==CIMConstant.ReturnCode.CODE_200;
	}
}
