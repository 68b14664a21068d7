/*
 * Builds random strings of the requested length from 63 characters (digits, both letter cases and
 * a hyphen), chosen by a shared SecureRandom; length 0 gives an empty string.
 */
package unnamed;

import java.security.SecureRandom;

public class RandomStrings {

	private static SecureRandom random = new SecureRandom();

	public static String randomString(int len) {
		final String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-";
		StringBuilder sb = new StringBuilder( len );
		for( int i = 0; i < len; i++ )
			sb.append( chars.charAt( random.nextInt(chars.length()) ) );
		return sb.toString();
	}
}
