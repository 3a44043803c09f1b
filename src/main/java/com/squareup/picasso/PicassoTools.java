package com.squareup.picasso;

/**
 * Reaches Picasso's package-private memory cache.
 */
public class PicassoTools {

	/**
	 * Declared in Picasso's package so it can reach the package-private cache field. Only the
	 * in-memory cache is cleared.
	 */
	public static void clearCache(Picasso p) {
		p.cache.clear();
	}
}
