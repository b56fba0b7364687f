package udk.android.util.enc;

/**
 * Hex text conversion.
 */
public class HexStringUtil {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	private HexStringUtil() {
	}

	/**
	 * Two lower-case hex digits per byte, e.g. {0x12, (byte) 0xAB} gives "12ab".
	 */
	public static String BinaryToHexString(byte[] data) {
		char[] out = new char[data.length * 2];
		for(int i = 0; i < data.length; i++) {
			out[i * 2] = DIGITS[(data[i] >> 4) & 0x0F];
			out[i * 2 + 1] = DIGITS[data[i] & 0x0F];
		}
		return new String(out);
	}
}
