/*
 * Orders strings by walking both in step, comparing letters case-insensitively and aligned digit
 * runs by numeric value, so "file9" sorts before "file10". A shared stateless instance is exposed
 * for reuse, and null input throws from toCharArray.
 */
package unnamed;

import java.util.Comparator;

/**
 * Compares strings case-insensitively, treating runs of digits as numbers.
 */
public class NaturalOrderComparator implements Comparator {
	public static final NaturalOrderComparator INSTANCE = new NaturalOrderComparator();

	public int compareNatural(String s1, String s2) {
		boolean num1 = false;
		boolean num2 = false;

		char[] c1 = s1.toCharArray();
		char[] c2 = s2.toCharArray();

		int chunkEnd1, chunkEnd2;

		for (int idx1 = 0, idx2 = 0; idx1 < c1.length && idx2 < c2.length; idx1++, idx2++) {
			//Ready to compare chunks.
			if (!num1 && (Character.isDigit(c1[idx1]) || c1[idx1] == '.') && !num2 &&
					(Character.isDigit(c2[idx2]) || c2[idx2] == '.')) {
				// A chunk is the starting digit or dot plus the digits after it, and a dot inside
				// a run ends it, so "1.5" compares as 1 and then ".5", read as 0.5.
				chunkEnd1 = idx1 + 1;
				chunkEnd2 = idx2 + 1;

				num1 = true;
				num2 = true;

				while (chunkEnd1 < c1.length && Character.isDigit(c1[chunkEnd1])) {
					chunkEnd1++;
				}

				while (chunkEnd2 < c2.length && Character.isDigit(c2[chunkEnd2])) {
					chunkEnd2++;
				}

				double num1Val, num2Val;
				try {
					num1Val = Double.parseDouble(s1.substring(idx1, chunkEnd1));
				} catch (NumberFormatException e) {
					// A chunk that is only a dot fails to parse; stepping both indexes back while
					// the other flag stays set makes the loop revisit the same positions in the
					// character branch.
					num1 = false;
					idx1--;
					idx2--;
					continue;
				}

				try {
					num2Val = Double.parseDouble(s2.substring(idx2, chunkEnd2));
				} catch (NumberFormatException e) {
					num2 = false;
					idx1--;
					idx2--;
					continue;
				}

				double diff = num1Val - num2Val;
				if (diff != 0) {
					return (int) Math.signum(diff);
				} else {
					// Equal values such as "02" and "2" resume after each chunk; the loop's
					// increment lands on the next character.
					idx1 = chunkEnd1 - 1;
					idx2 = chunkEnd2 - 1;
					num1 = false;
					num2 = false;
				}
			} else {
				char ch1 = Character.toLowerCase(c1[idx1]);
				char ch2 = Character.toLowerCase(c2[idx2]);
				if (ch1 != ch2) {
					return ch1 - ch2;
				}
				num1 = false;
				num2 = false;
			}
		}

		// Any difference left is in length, so the shorter sorts first: "a02" against "a2" gives
		// 1.
		return c1.length - c2.length;
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareNatural((String) o1, (String) o2);
	}
}
