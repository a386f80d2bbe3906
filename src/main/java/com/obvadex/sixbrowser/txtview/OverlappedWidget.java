/*
 * Shows a book one page at a time, from a cached chapter file or from a byte range of the book's
 * text file. loadChapter reads a chapter's bytes and paginate lays them out into lines and page
 * starts, replacing lines, pages and the chapter bounds together; pageAt maps a saved byte address
 * back to a page, and showPage redraws and reports the chapter, page and address to the listener,
 * also passing the page text while reading aloud. Font size and colours have to be set before the
 * view gets its size, because the first layout opens the saved position from onSizeChanged; paging
 * and drawing rely on lines being non-empty.
 */
package com.obvadex.sixbrowser.txtview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.obvadex.sixbrowser.bean.ChapterBean;
import com.obvadex.sixbrowser.bean.InfoBean;
import com.obvadex.sixbrowser.service.ReadAloudService;
import com.obvadex.sixbrowser.utils.FileUtils;
import com.obvadex.sixbrowser.utils.ParamsUtils;
import com.obvadex.sixbrowser.utils.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * 阅读页面：把当前章节的文字按字号、行高排成页，一次显示一页。
 * 点击或拖动左右两侧翻页，点击中间拉起菜单；翻过章节首尾时进入上一章或下一章。
 * TXT书籍（type 1）的章节是原文件中 "start,end" 的字节段，网页书籍的章节是缓存文件
 * "<id>/<章节url的hashCode>"。页的地址是页首在该文件中的字节位置。
 */
public class OverlappedWidget extends View {

    /**
     * 取得尺寸、排好首页之后为true，之后才能跳转章节
     */
    public boolean isPrepared;

    private InfoBean infoBean;
    private OnReadStateChangeListener listener;

    /**
     * textPaint draws the body and decides line breaks; infoPaint draws the title, battery, page
     * count and info text.
     */
    private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint infoPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private int bgColor = Color.WHITE;
    private float lineSpace;
    private int battery;
    private String info;

    /**
     * Pixel values from dp: 16 dp side margins and 32 dp top and bottom bars, which body lines
     * never enter.
     */
    private int margin;
    private int barHeight;
    private int touchSlop;
    private float downX, downY;

    private int chapter;
    private int page;
    /**
     * 本章排好的行，及本章在文件中的字节范围 [chapterStart, chapterEnd)
     */
    private List<Line> lines = new ArrayList<>();
    private int chapterStart, chapterEnd;
    /**
     * 每页第一行在lines中的序号
     */
    private List<Integer> pages = new ArrayList<>();
    private boolean isAloud;

    /**
     * 排好的一行：文字、行首在文件中的字节位置、是否段首
     */
    private static class Line {
        String text;
        int address;
        boolean paraStart;

        Line(String text, int address, boolean paraStart) {
            this.text = text;
            this.address = address;
            this.paraStart = paraStart;
        }
    }

    public OverlappedWidget(Context context, InfoBean infoBean, OnReadStateChangeListener listener) {
        super(context);
        this.infoBean = infoBean;
        this.listener = listener;
        float density = getResources().getDisplayMetrics().density;
        margin = (int) (16 * density);
        barHeight = (int) (32 * density);
        infoPaint.setTextSize(12 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setFontSize(int fontSize, float lineHeight) {
        textPaint.setTextSize(fontSize);
        lineSpace = fontSize * lineHeight;
    }

    public void setBattery(int battery) {
        this.battery = battery;
        invalidate();
    }

    public void init(String backgroundColor) {
        bgColor = Color.parseColor(backgroundColor);
    }

    public void setTextColor(int textColor, int infoColor) {
        textPaint.setColor(textColor);
        infoPaint.setColor(infoColor);
    }

    /**
     * 底部的提示文字（如缓存进度），null为不显示
     */
    public void setInfo(String info) {
        this.info = info;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w == 0 || h == 0) return;
        if (!isPrepared) {
            // 首次取得尺寸：打开书籍记录的章节和位置。回调放到布局之后，因为接收方可能移除本视图
            isPrepared = true;
            final int position = infoBean.getPosition();
            final int address = infoBean.getAddress();
            post(new Runnable() {
                @Override
                public void run() {
                    if (loadChapter(position)) {
                        page = pageAt(address);
                        showPage(false);
                    } else {
                        listener.onLoadChapterFailure(position);
                    }
                }
            });
        } else if (!lines.isEmpty()) {
            // 尺寸改变：重新排版并停在原来的位置
            int address = lines.get(pages.get(page)).address;
            if (loadChapter(chapter)) page = pageAt(address);
        }
    }

    /**
     * 读取章节文字并排版；读不到时返回false，当前章节不变
     */
    private boolean loadChapter(int index) {
        // An index outside the list fails without touching the current chapter.
        if (index < 0 || index >= infoBean.getList().size()) return false;
        ChapterBean bean = infoBean.getList().get(index);
        String path;
        byte[] bytes;
        int start = 0;
        String charset;
        try {
            if (infoBean.getType() == 1) {
                path = infoBean.getUri();
                // Example: "100,250" reads 150 bytes starting at offset 100 of the book file.
                String[] pos = bean.getUrl().split(",");
                start = Integer.parseInt(pos[0]);
                bytes = new byte[Integer.parseInt(pos[1]) - start];
                charset = FileUtils.getCharset(path);
            } else {
                // GetDetail用String.getBytes()写入，按平台默认编码读取
                path = infoBean.getId() + "/" + bean.getUrl().hashCode();
                File cache = new File(path);
                // A missing file, or one of at most 10 bytes, counts as not cached.
                if (!cache.exists() || cache.length() <= 10) return false;
                bytes = new byte[(int) cache.length()];
                charset = Charset.defaultCharset().name();
            }
            // start stays 0 for cache files, so the whole file is read.
            try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
                file.seek(start);
                file.readFully(bytes);
            }
            paginate(bytes, start, charset);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        }
        // paginate replaces lines only at its end, so lines, pages and chapter change together or
        // not at all.
        chapter = index;
        return true;
    }

    /**
     * 按换行符分段，段内按宽度折行，再按每页行数分页。行首地址 = 段首字节位置 + 段内前文的字节数
     */
    private void paginate(byte[] bytes, int base, String charset) throws IOException {
        List<Line> newLines = new ArrayList<>();
        float width = getWidth() - 2 * margin;
        int paraStart = 0;
        // i runs up to bytes.length inclusive so the last paragraph is flushed even without a
        // trailing newline.
        for (int i = 0; i <= bytes.length; i++) {
            if (i < bytes.length && bytes[i] != '\n') continue;
            String para = new String(bytes, paraStart, i - paraStart, charset).replace("\r", "");
            if (para.trim().length() != 0) {
                int c = 0;
                while (c < para.length()) {
                    // breakText counts the characters that fit the width; the minimum of 1 keeps
                    // the loop moving when not even one fits.
                    int n = Math.max(1, textPaint.breakText(para, c, para.length(), true, width, null));
                    // Example: UTF-8 chapter at base 1000, paragraph at byte 40, after 10 Chinese
                    // characters of 3 bytes each: 1000 + 40 + 30 = 1070.
                    int address = base + paraStart + para.substring(0, c).getBytes(charset).length;
                    newLines.add(new Line(para.substring(c, c + n), address, c == 0));
                    c += n;
                }
            }
            paraStart = i + 1;
        }
        // An empty or blank chapter still gets one empty line, so pages, drawing and addresses
        // have something to point at.
        if (newLines.isEmpty()) newLines.add(new Line("", base, true));
        // Example: height 1000, bars of 64 each, lineSpace 48: (1000 - 128) / 48 gives 18 lines
        // per page.
        int perPage = Math.max(1, (int) ((getHeight() - 2 * barHeight) / lineSpace));
        List<Integer> newPages = new ArrayList<>();
        for (int i = 0; i < newLines.size(); i += perPage) {
            newPages.add(i);
        }
        lines = newLines;
        pages = newPages;
        chapterStart = base;
        chapterEnd = base + bytes.length;
    }

    /**
     * 含该地址的页；地址不在本章内时为第一页
     */
    private int pageAt(int address) {
        int result = 0;
        if (address < chapterStart || address >= chapterEnd) return result;
        for (int i = 0; i < pages.size(); i++) {
            // Takes the last page starting at or before the address; example: pages starting at
            // 1000, 1500 and 2000 with address 1700 give page 1.
            if (lines.get(pages.get(i)).address <= address) result = i;
        }
        return result;
    }

    private int pageEnd() {
        // Exclusive end: the next page's first line, or the line count on the last page.
        return page + 1 < pages.size() ? pages.get(page + 1) : lines.size();
    }

    private String getPageText() {
        StringBuilder builder = new StringBuilder();
        for (int i = pages.get(page); i < pageEnd(); i++) {
            // A newline goes only before a new paragraph, so wrapped lines rejoin into their
            // paragraph for reading aloud.
            if (lines.get(i).paraStart && builder.length() != 0) builder.append("\n");
            builder.append(lines.get(i).text);
        }
        return builder.toString();
    }

    private void showPage(boolean chapterChanged) {
        invalidate();
        if (chapterChanged) listener.onChapterChanged(chapter);
        // The address of the page's first line is what a later pageAt maps back to this page.
        listener.onPageChanged(chapter, page, lines.get(pages.get(page)).address);
        if (isAloud) listener.readAloud(getPageText());
    }

    public void jumpToChapter(int index) {
        if (loadChapter(index)) {
            page = 0;
            showPage(true);
        } else {
            listener.onLoadChapterFailure(index);
        }
    }

    private BookStatus turn(boolean next) {
        if (lines.isEmpty()) return next ? BookStatus.NO_NEXT_PAGE : BookStatus.NO_PRE_PAGE;
        boolean chapterChanged = false;
        if (next && page < pages.size() - 1) {
            page++;
        } else if (!next && page > 0) {
            page--;
        } else {
            // At a chapter edge, move to the neighbour chapter; going back opens its last page,
            // going forward its first.
            int index = next ? chapter + 1 : chapter - 1;
            if (index < 0) return BookStatus.NO_PRE_PAGE;
            if (index >= infoBean.getList().size()) return BookStatus.NO_NEXT_PAGE;
            if (!loadChapter(index)) {
                listener.onLoadChapterFailure(index);
                return next ? BookStatus.NEXT_CHAPTER_LOAD_FAILURE : BookStatus.PRE_CHAPTER_LOAD_FAILURE;
            }
            page = next ? 0 : pages.size() - 1;
            chapterChanged = true;
        }
        showPage(chapterChanged);
        // Fires whenever the new page is a chapter's first, including stepping back to it within a
        // chapter.
        if (page == 0) listener.onFlip();
        return BookStatus.LOAD_SUCCESS;
    }

    public void prePage() {
        if (turn(false) == BookStatus.NO_PRE_PAGE) ToastUtils.shortToast("已经是第一页了");
    }

    /**
     * @param fromAloud 朗读完一页后自动翻页时为true
     */
    public void nextPage(boolean fromAloud) {
        // Automatic turns from reading aloud switch aloud mode on, so showPage hands the new page
        // to the listener to be read.
        if (fromAloud) isAloud = true;
        BookStatus status = turn(true);
        if (status == BookStatus.NO_NEXT_PAGE) ToastUtils.shortToast("已经是最后一页了");
        // Reading aloud stops when no page follows or the next chapter fails to load.
        if (status != BookStatus.LOAD_SUCCESS && isAloud) ReadAloudService.stop(getContext());
    }

    public void readAloudStart() {
        isAloud = true;
        if (!lines.isEmpty()) listener.readAloud(getPageText());
    }

    public void readAloudStop() {
        isAloud = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            // A drag counts only when it is mostly horizontal and longer than the touch slop;
            // other movement beyond the slop is ignored.
            if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                // 向左拖为下一页，向右拖为上一页
                if (dx < 0) nextPage(false);
                else prePage();
            } else if (Math.abs(dx) <= touchSlop && Math.abs(dy) <= touchSlop) {
                int w = getWidth();
                // Example: width 1080 makes the middle 360 to 720 exclusive; taps right of it turn
                // forward, left of it back unless isAlwaysNext makes every side tap turn forward.
                if (downX > w / 3 && downX < w * 2 / 3) listener.onCenterClick();
                else if (downX >= w * 2 / 3 || ParamsUtils.isAlwaysNext()) nextPage(false);
                else prePage();
            }
        }
        // Every event is consumed so the up event arrives after its down.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(bgColor);
        if (lines.isEmpty()) return;
        int w = getWidth();
        int h = getHeight();
        // Baseline that roughly centres the 12 dp info text in a bar: (bar height + text size) /
        // 2.
        float infoBase = (barHeight + infoPaint.getTextSize()) / 2;
        String title = infoBean.getList().get(chapter).getTitle();
        if (title != null) {
            canvas.drawText(TextUtils.ellipsize(title, infoPaint, w - 2 * margin, TextUtils.TruncateAt.END).toString(),
                    margin, infoBase, infoPaint);
        }
        // The first body baseline sits one text size below the top bar, each later one lineSpace
        // lower.
        float y = barHeight + textPaint.getTextSize();
        for (int i = pages.get(page); i < pageEnd(); i++) {
            canvas.drawText(lines.get(i).text, margin, y, textPaint);
            y += lineSpace;
        }
        float bottom = h - barHeight + infoBase;
        String batteryText = "电量" + battery + "%";
        String pageText = (page + 1) + "/" + pages.size();
        canvas.drawText(batteryText, margin, bottom, infoPaint);
        float pageWidth = infoPaint.measureText(pageText);
        canvas.drawText(pageText, w - margin - pageWidth, bottom, infoPaint);
        if (info != null) {
            // The info text is ellipsized to fit between the battery text and the page count, then
            // centred in that gap.
            float left = margin * 2 + infoPaint.measureText(batteryText);
            float room = w - margin * 2 - pageWidth - left;
            String text = TextUtils.ellipsize(info, infoPaint, room, TextUtils.TruncateAt.END).toString();
            canvas.drawText(text, left + (room - infoPaint.measureText(text)) / 2, bottom, infoPaint);
        }
    }
}
