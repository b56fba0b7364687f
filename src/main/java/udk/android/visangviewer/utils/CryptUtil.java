/*
 * Converts between byte arrays and lowercase hex text and produces MD5 digests as hex.
 */
package udk.android.visangviewer.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptUtil
{
	/**
	 * Two lowercase digits per byte, negatives included: {0x0f, (byte) 0xa0} gives "0fa0".
	 */
	public static String bin2hex(byte[] data) {
	    if (data == null)
	    	return null;
	    StringBuilder hex = new StringBuilder(data.length * 2);
	    for (int i = 0; i < data.length; i++)
	        hex.append(String.format("%02x", data[i]));

	    return hex.toString();
	}

	public static byte[] hex2bin(String hex) throws Exception	{
		
		if (hex == null || hex.length() == 0) 
			throw new Exception("Hex string is null or empty");
        // An odd final character is dropped; either letter case is accepted, and a non-hex pair
        // throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for( int i = 0; i < bytes.length; i++ ) {
            bytes[i] = (byte) Integer.parseInt( hex.substring( 2 * i, 2 * i + 2 ), 16 );
        }
        return bytes;			
	}
		
	public static String makeMd5Hash(byte[] data) {
		
		String md5Hash = null;
		
		try 
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest( data);
			md5Hash = bin2hex(digest);
		} 
		catch (NoSuchAlgorithmException e) 
		{
			LogEx.e( e.toString() );
		}
		
		return md5Hash;
	}
	
	/**
	 * The string is turned into bytes with the platform default charset.
	 */
	public static String makeMd5Hash(String data) {
		return makeMd5Hash( data.getBytes() );
	}

	public static String makeBinaryString(String data) {
		return bin2hex( data.getBytes() );	
	}
}
