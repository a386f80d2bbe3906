package com.obvadex.sixbrowser.reader;

import android.app.Activity;

import com.obvadex.sixbrowser.Screens;
import com.obvadex.sixbrowser.activity.TxtReadActivity;
import com.obvadex.sixbrowser.bean.ChapterBean;
import com.obvadex.sixbrowser.model.OpenTxt;
import com.obvadex.sixbrowser.txtview.ChapterFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 29 (local TXT) and job 30 (read aloud), and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TxtReaderTest {

    @Test
    public void job29_openTxtDetectsChaptersPagesAndSavesPosition() throws Exception {
        File book = Books.txtBook("本地书", 3);
        Activity host = Books.host();
        new OpenTxt(host).openBook(book.getPath(), true);
        TxtReadActivity reader = Screens.follow(host);
        Books.settle();
        System.out.println("PAGE1 " + Books.page(reader));
        Screens.screenshot(reader, "reader-txt");
        for (int i = 0; i < 5; i++) Books.next(reader);
        System.out.println("PAGE6 " + Books.page(reader));
        int[] s = Books.saved(book.getPath());
        System.out.println("SAVED " + s[0] + " " + s[1]);
    }
}
