/*
 * Splits a memory-mapped text file into chapters with byte ranges. The constructor maps the file
 * read-only and records its length and charset. getChapterList finds title lines by line index in
 * the decoded text, then turns those indices into byte offsets by scanning the mapped bytes for
 * line feeds. getMaps, or getChapterList as a side effect, fills two maps between each line's
 * starting byte offset and its index.
 */
package com.obvadex.sixbrowser.txtview;

import android.util.Log;

import com.obvadex.sixbrowser.bean.ChapterBean;
import com.obvadex.sixbrowser.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChapterFactory {
    /**
     * Maps the byte offset just past each line feed to that line feed's zero-based count;
     * posAddMap holds the same pairs reversed.
     */
    private HashMap<Integer,Integer> addPosMap;
    private HashMap<Integer,Integer> posAddMap;
    private int mappedFileLength;
    private String encoding;
    private MappedByteBuffer mappedByteBuffer;
    private String path;

    public HashMap<Integer, Integer> getAddPosMap() {
        return addPosMap;
    }

    public HashMap<Integer, Integer> getPosAddMap() {
        return posAddMap;
    }

    //内存映射
    public ChapterFactory(String path) {
        this.path = path;
        try {
            File file = new File(path);
            long fileLength = file.length();
            // If opening or mapping fails, the exception is only printed and mappedByteBuffer
            // stays null, which the later methods check.
            mappedByteBuffer = new RandomAccessFile(file, "r").getChannel().map(FileChannel.MapMode.READ_ONLY, 0, fileLength);
            mappedFileLength = (int)fileLength;
            encoding = FileUtils.getCharset(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //建立换行后字节位置与段落序号之间的双向映射
    public void getMaps(){
        addPosMap = new HashMap<>();
        posAddMap = new HashMap<>();
        // A file that could not be mapped leaves both maps empty.
        if (mappedByteBuffer == null) return;
        byte[] cbuf = new byte[mappedFileLength];
        int index = 0;
        // Rewinding after the bulk copy lets the next bulk read start again at byte 0 instead of
        // failing for lack of remaining bytes.
        mappedByteBuffer.get(cbuf);
        ((Buffer) mappedByteBuffer).position(0);
        // For bytes "ab\ncd\n" the line feeds sit at 2 and 5, giving addPosMap {3:0, 6:1} and
        // posAddMap {0:3, 1:6}.
        for (int i = 0; i < mappedFileLength; ++i) {
            if (cbuf[i] == 10) {
                addPosMap.put(i+1,index);
                posAddMap.put(index,i+1);
                index += 1;
            }
        }
    }

    /**
     * 获取整本书的章节目录
     *
     * @return List<ChapterBean>
     */
    public List<ChapterBean> getChapterList() {
        int pos;
        // A file that could not be mapped has no chapters, so none are saved for it.
        if (mappedByteBuffer == null) return new ArrayList<>();
        List<ChapterBean> chapterList = findChapterParagraphPosition(); //获得每个章节标题的段落位置

        //得到段落在所有字符中的位置
        List<Integer> paragraphInBytePosition = findParagraphInBytePosition();
        // The line-start list must reach the last title's line index so get(pos-1) stays in range;
        // otherwise, or with no titles, the whole file becomes one chapter.
        if (chapterList.size() != 0 && paragraphInBytePosition.size() >= chapterList.get(chapterList.size() - 1).getPosition()) {
            int chapterP;
            for (int i = 0; i < chapterList.size() - 1; i++) {
                pos = chapterList.get(i).getPosition();
                int nextPos = chapterList.get(i+1).getPosition();
                chapterP = pos == 0 ? 0 : paragraphInBytePosition.get(pos-1);
                chapterList.get(i).setUrl(chapterP + "," + paragraphInBytePosition.get(nextPos-1));
            }
            pos = chapterList.get(chapterList.size() - 1).getPosition();
            chapterP = pos == 0 ? 0 : paragraphInBytePosition.get(pos-1);
            chapterList.get(chapterList.size() - 1).setUrl(chapterP + "," + (mappedFileLength));
        } else {
            chapterList = new ArrayList<>();
            ChapterBean catalogBean = new ChapterBean();
            catalogBean.setUrl(0 + "," + (mappedFileLength - 1));
            catalogBean.setTitle("正文");
            catalogBean.setPosition(0);
            chapterList.add(catalogBean);
        }
        // Replaces line indices with chapter order 0, 1, 2 and marks every chapter as saved.
        for(int i = 0; i < chapterList.size(); ++i ) {
            chapterList.get(i).setPosition(i);
            chapterList.get(i).setIssaved(true);
        }
        return chapterList;
    }

    /**
     * 获得章节标题的段落位置
     *
     * @return List<ChapterBean>
     */
    private List<ChapterBean> findChapterParagraphPosition() {
        String nextLine = null;
        int catalogIndex = 0;  //段落数
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        List<ChapterBean> list = new ArrayList<>();

        try {
            inputStreamReader = new InputStreamReader(new FileInputStream(new File(path)), encoding);
            bufferedReader = new BufferedReader(inputStreamReader);
            // Every line advances catalogIndex, so a title's position is its zero-based line
            // number.
            while ((nextLine = bufferedReader.readLine()) != null) {
                // Numbered titles are under 25 characters and contain 第 plus 章, 节, 回 or 部分;
                // prefixed titles are under 20 characters and start with Chapter or 分卷阅读.
                boolean numberedTitle = nextLine.length() < 25 && nextLine.indexOf("第") != -1 && (nextLine.indexOf("章") != -1 || nextLine.indexOf("节") != -1
                        || nextLine.indexOf("回") != -1 || nextLine.indexOf("部分") != -1);
                boolean prefixedTitle = nextLine.length() < 20 && (nextLine.startsWith("Chapter") || nextLine.startsWith("分卷阅读"));
                if (numberedTitle || prefixedTitle) {
                    ChapterBean catalogBean = new ChapterBean();
                    catalogBean.setTitle(nextLine.trim());
                    catalogBean.setPosition(catalogIndex);
                    list.add(catalogBean);
                }
                catalogIndex++;
            }
            Log.e("TAGS", "ChapterFactory 总行数：" + catalogIndex);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // After a read error, titles found before it are still returned.
        return list;
    }

    /**
     * 全部段落在全部字符之间的位置
     *
     * @return List<Integer>
     */
    private List<Integer> findParagraphInBytePosition() {
        List<Integer> list = new ArrayList<>();
        // Rebuilding both maps here leaves them filled after getChapterList without a call to
        // getMaps.
        addPosMap = new HashMap<>();
        posAddMap = new HashMap<>();
        byte[] cbuf = new byte[mappedFileLength];
        int index = 0;
        mappedByteBuffer.get(cbuf);
        ((Buffer) mappedByteBuffer).position(0);
        for (int i = 0; i < mappedFileLength; ++i) {
            if (cbuf[i] == 10) {
                list.add(i+1);
                addPosMap.put(i+1,index);
                posAddMap.put(index,i+1);
                index += 1;
            }
        }
        return list;
    }
}
