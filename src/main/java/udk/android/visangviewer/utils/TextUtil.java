package udk.android.visangviewer.utils;

/**
 * 텍스트 처리 관련 유틸리티.
 */
public class TextUtil {
	
	private static final String NULL_STRING = "null";
	private static final String EMPTY_STRING = "";
	
	/**
	 * null string을 empty string으로 변환
	 */
	public static String getEmptyIfNull(Object input) {
		 if (input == null) { return EMPTY_STRING; }
		 // String.valueOf returns a String, so this calls the String overload rather than itself.
		 return getEmptyIfNull(String.valueOf(input)); 
	}
	
	/**
	 * null 또는 "null" 문자열을 empty string으로 변환
	 */
	public static String getEmptyIfNull(String str) {
		if (str == null) { return EMPTY_STRING; }
		str = str.trim();
		// A literal "null" in any case, or text that is blank after trimming, becomes "".
		if (str.length() == 0 || str.equalsIgnoreCase(NULL_STRING)) {
			return EMPTY_STRING;
		}
		return str;
	}
	
	/**
	 * null string을 지정된 문자열로 대체
	 * 
	 * @param input
	 * @param elseReplace
	 */
	public static String getEmptyIfNull(String input, String elseReplace) {
		String result = getEmptyIfNull(input);
		// elseReplace must be non-null whenever the input is null, blank or "null".
		return (result.equals(EMPTY_STRING) ? elseReplace.trim() : result);
	}
	
	/** 텍스트의 값이 존재하는지 여부를 반환 */
	public static boolean isAssigned(String text) {
		// Whitespace-only text counts as not assigned.
		return (text != null && text.trim().equals(EMPTY_STRING) == false);
	}
	
	/** 텍스트의 값이 없는지 여부를 반환 */
	public static boolean isEmpty(String text) {
		return (isAssigned(text) == false);
	}
	
	/**
	 * 특정 텍스트를 원하는 길이에 맞게 잘라내거나 채워서 반환.
	 * 
	 * 예를 들면, 8자리가 필요한 입력 파라미터 유형이라고 가정하였을때, 아래와 같은 값에 대해<br/>
	 * '1234' -> '00001234'<br/>
	 * '123456789' -> '12345678'<br/>
	 *
	 * @param text 텍스트
	 * @param requiredLen 필요한 길이
	 * @param padWithChar 왼쪽에 채워질 문자
	 */
	public static String padl(String text, int requiredLen, char padWithChar) {
		if (text == null) { text = ""; }
		StringBuffer iv = new StringBuffer();
		// Truncation keeps the leftmost characters. requiredLen must be >= 0, and 0 yields "".
		int length = Math.min(text.length(), requiredLen);
		iv.append(text.substring(0, length));
		
		int remainCharCount = requiredLen - length;
		while (remainCharCount > 0) {
			iv.insert(0,  padWithChar);
			remainCharCount--;
		}
		return iv.toString();
	}
	

}
