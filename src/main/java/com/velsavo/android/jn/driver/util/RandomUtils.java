package com.velsavo.android.jn.driver.util;

import java.util.Random;

public class RandomUtils {
	private static final Random RANDOM = new Random();

	/** 返回 0 到 n (含 n) 的随机整数 */
	public static int getRandom(int n) {
		return RANDOM.nextInt(n + 1);
	}
}
