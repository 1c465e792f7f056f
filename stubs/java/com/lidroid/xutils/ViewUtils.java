// Stand-in for xUtils 2's ViewUtils (not served): view injection by reflection, written for this
// project's callers only (activities using @ContentView, @ViewInject and @OnClick).
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewUtils {

	private ViewUtils() {
	}

	/**
	 * 设置布局, 注入控件, 绑定点击事件. Fields and methods of the activity's class and its
	 * superclasses below android.app.Activity are handled.
	 */
	public static void inject(final Activity activity) {
		// Only @ContentView, @ViewInject and @OnClick are processed in this stub, whereas xUtils
		// 2's ViewUtils also handles @ResInject and other event annotations such as @OnLongClick
		// and @OnItemClick.
		ContentView contentView = activity.getClass().getAnnotation(ContentView.class);
		if (contentView != null) {
			activity.setContentView(contentView.value());
		}
		for (Class<?> c = activity.getClass(); c != null && c != Activity.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewInject inject = field.getAnnotation(ViewInject.class);
				if (inject == null) {
					continue;
				}
				View view = activity.findViewById(inject.value());
				try {
					field.setAccessible(true);
					field.set(activity, view);
				} catch (IllegalAccessException | IllegalArgumentException e) {
					throw new RuntimeException("cannot inject view into " + c.getName() + "." + field.getName(), e);
				}
			}
			for (final Method method : c.getDeclaredMethods()) {
				OnClick onClick = method.getAnnotation(OnClick.class);
				if (onClick == null) {
					continue;
				}
				method.setAccessible(true);
				for (int id : onClick.value()) {
					View view = activity.findViewById(id);
					if (view == null) {
						continue; // 布局中没有这个id
					}
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							invoke(method, activity, v);
						}
					});
				}
			}
		}
	}

	private static void invoke(Method method, Object target, View view) {
		try {
			method.invoke(target, view);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
