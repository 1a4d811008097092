/*
 * Checks Utils.toString on null, on each primitive array type, on an object array and on a boxed
 * int; primitive arrays print their elements, while an object array prints only [...].
 */
package org.zenrovel.acclerate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class UtilsTest {
	@Test
	void toStringOfEachKind() {
		// null maps to null, not to the text null.
		assertNull(Utils.toString(null));
		assertEquals("[1, 2]", Utils.toString(new byte[] {1, 2}));
		assertEquals("[3]", Utils.toString(new short[] {3}));
		assertEquals("[4]", Utils.toString(new int[] {4}));
		assertEquals("[5]", Utils.toString(new long[] {5}));
		assertEquals("[a]", Utils.toString(new char[] {'a'}));
		assertEquals("[1.5]", Utils.toString(new float[] {1.5f}));
		assertEquals("[2.5]", Utils.toString(new double[] {2.5}));
		assertEquals("[true]", Utils.toString(new boolean[] {true}));
		assertEquals("[...]", Utils.toString(new String[] {"x"}));
		assertEquals("42", Utils.toString(42));
	}
}
