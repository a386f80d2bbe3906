/*
 * Outcomes of moving to an adjacent chapter: none exists, loading failed, or success.
 */
package com.obvadex.sixbrowser.txtview;

public enum BookStatus {
	/**
	 * 没有上一章
	 */
	NO_PRE_PAGE,
	/**
	 * 没有下一章
	 */
	NO_NEXT_PAGE,
	/**
	 * 上一章节下载失败
	 */
	PRE_CHAPTER_LOAD_FAILURE,
	/**
	 * 下一章节下载失败
	 */
	NEXT_CHAPTER_LOAD_FAILURE, LOAD_SUCCESS
}
