package com.obvadex.sixbrowser.view;

import com.obvadex.sixbrowser.bean.ChapterBean;

import java.util.List;

public interface FileView {
    /**
     * 文件选择完成之后的回调
     *
     * @param type         操作的类型
     * @param chapterBeans 对应条目的文件信息
     */
    void seccond(int type, List<ChapterBean> chapterBeans);
}
