package udk.android.util;

import java.security.SecureRandom;

/**
 * Random value helpers.
 */
public class RandomUtil {

	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	private static final SecureRandom RANDOM = new SecureRandom();

	private RandomUtil() {
	}

	/**
	 * length random letters from A-Z and a-z.
	 */
	public static String getRandomAlphabetString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for(int i = 0; i < length; i++) {
			sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
		}
		return sb.toString();
	}
}
