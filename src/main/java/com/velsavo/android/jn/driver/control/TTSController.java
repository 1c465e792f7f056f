/*
 * Speaks text through the platform TextToSpeech engine and also acts as an AMap navigation
 * listener, turning route, arrival and deviation events into spoken string resources and reading
 * navigation text as it arrives. getInstance returns one shared instance and refreshes its
 * application context. init must run before anything is heard, and playText stays silent until
 * startSpeaking sets the allow flag. Text is queued with QUEUE_ADD, so prompts play in order
 * instead of cutting each other off, and stopSpeaking both blocks new text and stops the queue.
 */
package com.velsavo.android.jn.driver.control;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviInfo;
import com.velsavo.android.jn.driver.R;

import java.util.Locale;

/**
 * 语音播报 (系统 TextToSpeech), 同时朗读导航提示
 */
public class TTSController implements AMapNaviListener {

	/**
	 * Process-wide instance; it is never cleared once created.
	 */
	private static TTSController ttsManager;

	private Context mContext;
	private TextToSpeech mTts;
	/** 创建 mTts 时用的 context */
	private Context mTtsContext;
	/** 是否允许播报 */
	private volatile boolean isSpeakAllowed = false;

	private TTSController() {
	}

	public static synchronized TTSController getInstance(Context context) {
		if (ttsManager == null) {
			ttsManager = new TTSController();
		}
		// Only the application context is stored, so the static instance does not keep an Activity
		// alive.
		ttsManager.mContext = context.getApplicationContext();
		return ttsManager;
	}

	/**
	 * 创建语音引擎; 已为当前 context 创建过则不重复创建
	 */
	public synchronized void init() {
		// The reuse check compares by identity, so the engine is rebuilt only when getInstance has
		// stored a different context since the last init.
		if (mTts != null && mTtsContext == mContext) {
			return;
		}
		if (mTts != null) {
			// Shuts down the old engine before replacing it.
			mTts.shutdown();
		}
		mTtsContext = mContext;
		mTts = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				// Reads mTts when the callback runs; a null value is handled the same way as a
				// failed init.
				TextToSpeech tts = mTts;
				if (status != TextToSpeech.SUCCESS || tts == null) {
					Log.e("TTSController", "TextToSpeech init failed: " + status);
					return;
				}
				// LANG_AVAILABLE and the more specific results are all zero or above, so Chinese
				// is set only when the engine supports it. Otherwise the engine keeps its default
				// language.
				if (tts.isLanguageAvailable(Locale.CHINA) >= TextToSpeech.LANG_AVAILABLE) {
					tts.setLanguage(Locale.CHINA);
				}
			}
		});
	}

	/** 允许播报 */
	public void startSpeaking() {
		isSpeakAllowed = true;
	}

	/** 禁止播报, 并停止正在播报的内容 */
	public void stopSpeaking() {
		isSpeakAllowed = false;
		TextToSpeech tts = mTts;
		if (tts != null) {
			tts.stop();
		}
	}

	/** 加入播报队列 */
	public void playText(String text) {
		TextToSpeech tts = mTts;
		// Null or empty text, a missing engine or a cleared allow flag all drop the text without
		// any error.
		if (isSpeakAllowed && tts != null && text != null && text.length() > 0) {
			tts.speak(text, TextToSpeech.QUEUE_ADD, null, null);
		}
	}

	/**
	 * Resolves the resource through the stored application context; used by the navigation
	 * callbacks below.
	 */
	private void playText(int resId) {
		playText(mContext.getString(resId));
	}

	@Override
	public void onArriveDestination() {
		playText(R.string.reach_destination);
	}

	@Override
	public void onArrivedWayPoint(int wayID) {
	}

	@Override
	public void onCalculateRouteFailure(int errorInfo) {
		playText(R.string.path_calculation_failure);
	}

	@Override
	public void onCalculateRouteSuccess() {
		playText(R.string.path_calculation);
	}

	@Override
	public void onEndEmulatorNavi() {
		playText(R.string.nav_end);
	}

	@Override
	public void onGetNavigationText(int type, String text) {
		// Navigation guidance is spoken exactly as received, subject to the same allow flag.
		playText(text);
	}

	@Override
	public void onGpsOpenStatus(boolean enabled) {
	}

	@Override
	public void onInitNaviFailure() {
	}

	@Override
	public void onInitNaviSuccess() {
	}

	@Override
	public void onLocationChange(AMapNaviLocation location) {
	}

	@Override
	public void onNaviInfoUpdate(NaviInfo naviInfo) {
	}

	@Override
	public void onNaviInfoUpdated(AMapNaviInfo naviInfo) {
	}

	@Override
	public void onReCalculateRouteForTrafficJam() {
		playText(R.string.congestion_ahead_and_path_calculation);
	}

	@Override
	public void onReCalculateRouteForYaw() {
		playText(R.string.you_have_to_yaw);
	}

	@Override
	public void onStartNavi(int type) {
	}

	@Override
	public void onTrafficStatusUpdate() {
	}
}
