/*
 * Turns any value into a string: primitive arrays list their elements through Arrays.toString,
 * other arrays become the placeholder "[...]", other objects use their own toString, and null
 * gives null, not "null".
 */
package org.zenrovel.acclerate;

import java.util.Arrays;

public class Utils {

	public static String toString(Object element) {
		if(element == null)return null;
		Class<? extends Object> eClass = element.getClass();
		if(eClass.isArray()) {
			// The class is matched exactly, so Object[] and nested arrays fall through to the
			// placeholder.
			if(eClass == byte[].class) {
				return Arrays.toString((byte[]) element);
			}else if(eClass == short[].class) {
				return Arrays.toString((short[]) element);
			}else if(eClass == int[].class) {
				return Arrays.toString((int[]) element);
			}else if(eClass == long[].class) {
				return Arrays.toString((long[]) element);
			}else if(eClass == char[].class) {
				return Arrays.toString((char[]) element);
			}else if(eClass == float[].class) {
				return Arrays.toString((float[]) element);
			}else if(eClass == double[].class) {
				return Arrays.toString((double[]) element);
			}else if(eClass == boolean[].class) {
				return Arrays.toString((boolean[]) element);
			}else {
				return "[...]";
			}
		}else {
			return element.toString();
		}
	}

}
