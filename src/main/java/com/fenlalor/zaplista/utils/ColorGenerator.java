/*
 * Maps any key to one of the ten fixed palette entries through its hashCode, so the result depends
 * only on the hash.
 */
package com.fenlalor.zaplista.utils;

import android.graphics.Color;

/**
 * Picks a colour from a palette by the key's hash, so the same key always gets the same colour.
 */
public class ColorGenerator {

	public static final ColorGenerator MATERIAL = new ColorGenerator(new int[] {
			Color.parseColor("#E57373"), Color.parseColor("#F06292"),
			Color.parseColor("#BA68C8"), Color.parseColor("#7986CB"),
			Color.parseColor("#4FC3F7"), Color.parseColor("#4DB6AC"),
			Color.parseColor("#81C784"), Color.parseColor("#FFB74D"),
			Color.parseColor("#A1887F"), Color.parseColor("#90A4AE") });

	private final int[] cores;

	private ColorGenerator(int[] cores) {
		this.cores = cores;
	}

	public int getColor(Object key) {
		// The remainder is taken before Math.abs, so it lies in -9..9 and its absolute value is a
		// valid index: a hash of -13 gives -3, then 3. A null key throws.
		return cores[Math.abs(key.hashCode() % cores.length)];
	}

}
