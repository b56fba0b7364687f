package udk.android.visangviewer.utils;

import android.util.Log;

/**
 * 로그를 출력함.
 * 
 * sample)<br>
 * LogEx.setDebug(false);<br>
 * LogEx.setDebug(true);<br>
 * LogEx.d("디버그 메세지입니다.");<br>
 * LogEx.d("", "디버그 메세지입니다.");<br>
 * LogEx.i("info 메세지입니다.");<br>
 * LogEx.w("TAG", "warnning 메세지입니다.");<br>
 * LogEx.e("에러 메세지입니다.");<br>
 * LogEx.e("TAG", "에러 메세지입니다.");<br>
 */
public class LogEx {
	/**
	 * Levels are thresholds: a call logs only when its level is at or above the current
	 * _debugType, so higher numbers mean fewer logs.
	 */
	public static int DEBUG_TYPE_VERBOSE = 5;
	public static int DEBUG_TYPE_DEBUG = 10;
	public static int DEBUG_TYPE_INFO = 20;
	public static int DEBUG_TYPE_WARN = 30;
	public static int DEBUG_TYPE_ERROR = 50;
	/**
	 * Set as the level to silence every overload, including e(), since 99 is above every level.
	 */
	public static int DEBUG_TYPE_NOT_USE = 99;
	public static String TAG = "VISANG_VIEWER";
	
	/**
	 * Log 출력 레벨, 이 값 이상의 레벨인 로그만 출력함.<br>
	 * DEBUG_TYPE_NOT_USE 일 경우 로그 출력하지 않음.<br>
	 */
	private static int _debugType = DEBUG_TYPE_NOT_USE;
	
	/** 
	 * _debugType 변경
	 */
	public static void setDebug(boolean isDebug) {
		if (isDebug) {
			// Turning debug on allows DEBUG and above, so v() calls are still dropped.
			_debugType = DEBUG_TYPE_DEBUG;
		} else {
			_debugType = DEBUG_TYPE_NOT_USE;
		}
	}
	
	/**
	 * _debugType 변경 
	 * 
	 * @param _debugType (int)
	 */
	public static void setDebugType(int _debugType) {
		LogEx._debugType = _debugType;
	}

	/**
	 * Log 출력 레벨 설정 정보를 알려줌.
	 * 
	 * @return 현재 Log 출력 레벨
	 */
	public static int isDebug() {
		// Returns the current level number rather than a boolean.
		return _debugType;
	}

	/**
	 * Log 에 verbose 메세지를 출력함.
	 * 
	 * @param message 로그에 출력될 메시지
	 */	
	public static void v(String tag, Object message) {
		// message must be non-null, because toString() is called on it once the level passes.
		if(_debugType <= DEBUG_TYPE_VERBOSE)
			Log.v(tag, message.toString());
	}
	
	public static void v(Object message) {
		if(_debugType <= DEBUG_TYPE_VERBOSE)
			Log.v(TAG, "[" + Thread.currentThread().getName() + "]" + message.toString());
	}
	
	/**
	 * Log 에 debug 메세지를 출력함.
	 * 
	 * @param message 로그에 출력될 메시지
	 */
	public static void d(String tag, Object message) {
		if(_debugType <= DEBUG_TYPE_DEBUG)
			Log.d(tag, message.toString());
	}

	public static void d(Object message) {
		if(_debugType <= DEBUG_TYPE_DEBUG)
			Log.d(TAG, "[" + Thread.currentThread().getName() + "]" + message.toString());
	}

	public static void d(Object[] message) {
		// Each element is checked against the level on its own; a null array throws.
		for (Object object : message) {
			d((Object)object);
		}
	}

	public static void d(String tag, Object[] message) {
		for (Object object : message) {
			d(tag, (Object)object);
		}
	}

	/**
	 * Log 에 info 메세지를 출력함.
	 * 
	 * @param message 로그에 출력될 메시지
	 */		
	public static void i(String tag, Object message) {
		if(_debugType <= DEBUG_TYPE_INFO)
			Log.i(tag, message.toString());
	}
	
	public static void i(Object message) {
		if(_debugType <= DEBUG_TYPE_INFO)
			Log.i(TAG, "[" + Thread.currentThread().getName() + "]" + message.toString());
	}

	public static void i(Object[] message) {
		for (Object object : message) {
			i((Object)object);
		}
	}

	public static void i(String tag, Object[] message) {
		for (Object object : message) {
			i(tag, (Object)object);
		}
	}	

	/**
	 * Log 에 warn 메세지를 출력함.
	 * 
	 * @param message 로그에 출력될 메시지
	 */		
	public static void w(String tag, Object message) {
		if(_debugType <= DEBUG_TYPE_WARN)
			Log.w(tag, message.toString());
	}

	/**
	 * Log 에 error 메세지를 출력함.
	 * 
	 * @param message 로그에 출력될 메시지
	 */	
	public static void e(String tag, Object message, Throwable throwable) {
		if(_debugType <= DEBUG_TYPE_ERROR)
			Log.e(tag, (message != null ? message.toString() : throwable.toString()) );
	}
	
	public static void e(String tag, Object message) {
		if(_debugType <= DEBUG_TYPE_ERROR)
			Log.e(tag, message.toString());
	}
	
	public static void e(Object message) {
		// The thread name is used as the tag, so there is no bracketed prefix here.
		e(String.valueOf(Thread.currentThread().getName()), message);
	}
}
