/*
 * Hands out random notification ids from one shared Random, in the range 0 to Integer.MAX_VALUE -
 * 1.
 */
package com.fenlalor.zaplista.noti;

import java.util.Random;

public class AndroidSystemUtil {

	private static final Random random = new Random();

	/**
	 * A random notification id, so a new notification does not replace the earlier ones.
	 */
	public static int randInt() {
		return random.nextInt(Integer.MAX_VALUE);
	}

}
