/*
 * Reads a local TXT book through the shared reader in BaseReadActivity. initInfo shows the cached
 * chapter catalog when infoBean already has one, and in both cases starts ChapterAsyncTask. That
 * task builds the catalog with ChapterFactory when it is missing, and always fills the
 * address-to-line and line-to-address maps. setSeekBar uses those maps to turn the current
 * chapter's address range into seek-bar steps, and pageChange saves the reading position through
 * DataManager.
 */
package com.obvadex.sixbrowser.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.obvadex.sixbrowser.adapter.CatalogAdapter;
import com.obvadex.sixbrowser.bean.ChapterBean;
import com.obvadex.sixbrowser.manager.DataManager;
import com.obvadex.sixbrowser.txtview.ChapterFactory;

import java.util.List;

/**
 * TXT阅读
 */
public class TxtReadActivity extends BaseReadActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Refresh, detail, more and info controls are hidden for TXT reading, and so is the add-to-shelf
     * button (the file already has its shelf row); the settings button opens the menus.
     */
    protected void initViews() {
        super.initViews();
        shujiaView.setVisibility(View.GONE);
        shezhiView.setOnClickListener(view -> changeMenuView());
        tv_refresh.setVisibility(View.GONE);
        tv_detail.setVisibility(View.GONE);
        iv_more.setVisibility(View.GONE);
        ll_info.setVisibility(View.GONE);
    }

    @Override
    protected void openChapter(ChapterBean chapterBean) {
        super.openChapter(chapterBean);
        // Redraws the reader after the base class has switched chapter.
        setReader(false, false);
    }

    @Override
    protected void initInfo() {
        super.initInfo();
        // An empty catalog means the file has not been split yet, so the task builds it and
        // onPostExecute installs it. Otherwise the stored catalog is shown at once, and the task
        // only rebuilds the maps and returns null, so onPostExecute changes nothing.
        if (infoBean.getList().size() == 0) {
            new ChapterAsyncTask().execute();
        } else {
            revisePosition();
            catalogAdapter = new CatalogAdapter(this, infoBean.getList());
            catalogAdapter.setSelected(infoBean.getPosition());
            lv_list.setAdapter(catalogAdapter);
            lv_list.setSelection(infoBean.getPosition());
            setReader(false, false);
            new ChapterAsyncTask().execute();
        }
    }

    @Override
    protected void setSeekBar() {
        super.setSeekBar();
        // Until ChapterAsyncTask has filled the maps, only the base class's seek-bar setup
        // applies.
        if (addPosMap == null || addPosMap.size() == 0) {
            return;
        }
        int curChapter = infoBean.getPosition();
        int curAddress = infoBean.getAddress();
        // Each TXT chapter's url holds its start and end addresses as "start,end". addPosMap turns
        // these into line numbers, falling back to 0 for the start and to the map size minus one
        // for the end when an address has no entry.
        String[] posArray = infoBean.getList().get(curChapter).getUrl().split(",");
        int startAddress = Integer.parseInt(posArray[0]);
        int endAddress = Integer.parseInt(posArray[1]);

        int startLine = 0;
        if (addPosMap.get(startAddress) != null) {
            startLine = addPosMap.get(startAddress);
        }
        int endLine = addPosMap.size() - 1;
        if (addPosMap.get(endAddress) != null) {
            endLine = addPosMap.get(endAddress);
        }
        seekPosition = startLine;
        int max = endLine - startLine;
        sb_range.setMax(max);
        if (curAddress >= startAddress && curAddress < endAddress) {
            int progress = 0;
            if (endAddress > startAddress) {
                progress = (curAddress - startAddress) * max / (endAddress - startAddress);
            }
            sb_range.setProgress(progress);
        }
    }

    @Override
    protected void pageChange(int chapter, int page, int address) {
        // An address of 0 is not saved, so the stored position stays as it was.
        if (address != 0) {
            infoBean.setPosition(chapter);
            infoBean.setAddress(address);
            DataManager.getInstance().updateBookInfo(chapter, address, infoBean.getId());
        }
    }

    protected void exit() {
        super.exit();
        finish();
    }

    private class ChapterAsyncTask extends AsyncTask<Void, Integer, List<ChapterBean>> {

        @Override
        protected List<ChapterBean> doInBackground(Void... voids) {
            ChapterFactory chapterFactory = new ChapterFactory(infoBean.getUri());
            List<ChapterBean> list = null;
            if (infoBean.getList().size() == 0) {
                list = chapterFactory.getChapterList();
                DataManager.getInstance().saveTxtCatalog(infoBean.getUri(), list);
            } else {
                chapterFactory.getMaps();
            }
            // The maps are assigned here on the background thread and read later by setSeekBar on
            // the main thread.
            addPosMap = chapterFactory.getAddPosMap();
            posAddMap = chapterFactory.getPosAddMap();
            return list;
        }

        @Override
        protected void onPostExecute(List<ChapterBean> list) {
            if (list != null && list.size() != 0) {
                infoBean.setList(list);
                revisePosition();
                catalogAdapter = new CatalogAdapter(TxtReadActivity.this, list);
                catalogAdapter.setSelected(infoBean.getPosition());
                lv_list.setAdapter(catalogAdapter);
                lv_list.setSelection(infoBean.getPosition());
                setReader(false, false);
            }
        }
    }
}
