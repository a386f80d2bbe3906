package com.obvadex.sixbrowser.txtview;

/**
 * Callbacks from the reader for chapter and page changes, failed loads, flips, center taps and
 * read-aloud text.
 */
public interface OnReadStateChangeListener {
	/**
	 * 加载章节数据失败的回调
	 * 
	 * @param chapterIndex 下载失败的章节索引
	 */
	void onLoadChapterFailure(int chapterIndex);

	/**
	 * 当前章节改变的回调
	 * 
	 * @param chapterIndex 当前章节索引
	 */
	void onChapterChanged(int chapterIndex);

	/**
	 * 页面改变的回调
	 * 
	 * @param chapterIndex 当前的章节
	 * @param page 当前章节下的数据页面
	 * @param address 当前页首在文件中的字节位置
	 */
	void onPageChanged(int chapterIndex, int page, int address);

	/**
	 * 翻页，章节起始位置到达首部
	 */
	void onFlip();

	/**
	 * 中间点击拉起菜单回调
	 */
	void onCenterClick();
	
	void readAloud(String str);
}
