/*
 * Holds a single class, PageRef, that carries one page number as an int.
 */
package com.taldaro.viewer.model;

public class Pages {
	public static class PageRef {
		public int page;
		public PageRef(int page) {
			this.page = page;
		}
	}
}
