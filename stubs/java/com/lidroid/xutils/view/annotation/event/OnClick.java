// Stand-in for xUtils 2 (not served): @OnClick, the view ids whose clicks ViewUtils.inject sends
// to a method taking the clicked View. Written for this project's callers only.
package com.lidroid.xutils.view.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnClick {
	int[] value();
}
