/*
 * Static helpers for the browser's reading mode, page titles, chapter lists and images. The title
 * helpers tell reading-mode pages apart by a bracketed prefix or by URL, and trim page titles down
 * to a book name. The script builders pick an entry from the data manager's rule list and turn it
 * into a javascript: URL that hands the page HTML back through the window.local_obj bridge. The
 * chapter helpers sort lists in place, either by position or by the digits in each URL, and can
 * renumber positions to match. The bitmap helpers read image bounds first, then decode a
 * subsampled image and crop it to a fixed size.
 */
package com.obvadex.sixbrowser.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.view.WindowManager;

import com.obvadex.sixbrowser.bean.ChapterBean;
import com.obvadex.sixbrowser.bean.RuleBean;
import com.obvadex.sixbrowser.manager.DataManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class StaticUtils {

    /**
     * 是否为阅读模式
     *
     * @param title 网页标题
     */
    public static boolean isReadMode(String title) {
        // A null title counts as not read mode. Otherwise one of the two bracketed markers must
        // start at the very first character, so a leading space makes the result false.
        if (title == null) {
            return false;
        }
        return title.startsWith("[目录]") || title.startsWith("[阅读]");
    }

    /**
     * 是否为本应用的页面：主页（homeHost）或阅读模式的文字页
     *
     * @param pageUrl  页面地址
     * @param homeHost 主页的主机名
     */
    public static boolean isOwnPage(String pageUrl, String homeHost) {
        Uri uri = Uri.parse(pageUrl);
        // Only plain http URLs whose host is exactly homeHost match, or the bundled text.html
        // asset loaded by file URL; https does not match. Query and fragment play no part, since
        // only scheme, host and path are compared. homeHost must not be null.
        return ("http".equals(uri.getScheme()) && homeHost.equals(uri.getHost()))
                || ("file".equals(uri.getScheme()) && "/android_asset/resource/text.html".equals(uri.getPath()));
    }

    /**
     * 设置活动背景窗口透明度
     *
     * @param activity
     * @param bgAlpha
     */
    public static void setBackgroundAlpha(Activity activity, float bgAlpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        // Only an alpha of exactly 1 clears the dim-behind flag; any other value turns dimming on.
        if (bgAlpha == 1) {
            activity.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            activity.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // Changes to lp take effect only once it is passed back to the window here.
        activity.getWindow().setAttributes(lp);
    }

    /**
     * 在URL内解析出host
     *
     * @param url
     * @param isDomain
     */
    public static String getHost(String url, boolean isDomain) {
        String host = "";
        if (url != null) {
            host = url.replace("http://", "").replace("https://", "").split("/")[0];
            if (isDomain) {
                String[] domain = host.split("\\.");
                int len = domain.length;
                if (host.contains("com.cn") && len >= 3) {
                    host = domain[len - 3] + "." + domain[len - 2] + "." + domain[len - 1];
                } else if (len >= 2) {
                    host = domain[len - 2] + "." + domain[len - 1];
                }
            }
        }
        return host;
    }

    /**
     * 使用常用的分隔符号对网页标题进行分隔
     *
     * @param title
     * @param author
     * @return 分隔之后的字符串
     */
    public static String splitTitle(String title, String author) {
        try {
            // Each entry keeps only the text before its first match, applied in this order. The
            // entries are plain text (quoted for split). The last entry cuts at the author name.
            String[] splitStr = {"_", "-", "—", ",", " ", "/", "|", "@", "作者", "（", "全本", "小说", "漫画", "全集",
                    "下载", "在线", "阅读", "最新", "章节", "列表", "全文", "未删", "无弹窗", "txt", "TXT", "免费",
                    "未删节", "合集", "目录", "小说", "广告", "】", "》", author};
            // A separator found at the very start is skipped, so the cut never empties the title.
            // Otherwise only the text before it survives, so "书名_站点" becomes "书名". An empty author
            // starts every title and is skipped. A null author throws inside startsWith, and the
            // catch then returns the title as cut so far, without the symbol removal.
            for (String s : splitStr) {
                if (!title.startsWith(s)) {
                    title = title.split(Pattern.quote(s))[0];
                }
            }
            // Symbols are removed after cutting. For example "《书名》第一章" is cut at 》 to "《书名", and
            // the 《 is dropped here.
            String[] replaceStr = {"★", "☆", "《", "》", "【", "】"};
            for (String s : replaceStr) {
                title = title.replace(s, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return title;
    }

    /**
     * 得到无规则的脚本
     *
     * @return
     */
    public static String getNoRuleScript() {
        // The whole html element's markup is rewrapped in html tags and passed, with the page URL,
        // to replaceScript on the object the WebView exposes as local_obj.
        return "javascript:(function(){"
                + "var result=document.getElementsByTagName('html')[0].innerHTML;"
                + "window.local_obj.replaceScript('<html>'+result+'</html>',window.location.href);"
                + "})()";
    }

    /**
     * 根据链接选择对应的脚本
     *
     * @param url 网页链接
     * @return 返回当前链接对应的脚本
     */
    public static String getScriptWithUrl(String url) {
        List<RuleBean> list = DataManager.getInstance().getRuleList();
        // The default script only defines result; the final replace adds the callback.
        String script = "javascript:(function(){"
                + "var result=document.getElementsByTagName('html')[0].innerHTML;"
                + "})()";
        // Every rule is tested, and the last one whose getUrl() pattern matches wins.
        // String.matches must match the entire url, so a partial pattern never applies.
        for (RuleBean rule : list) {
            if (url.matches(rule.getUrl())) {
                script = "javascript:" + rule.getContent();
            }
        }
        // The callback is inserted before every "})()" in the chosen script. Rule content without
        // that text gets no callback, and content that has it must define result.
        return script.replace("})()", "window.local_obj.replaceScript('<html>'+result+'</html>',window.location.href);})()");
    }
    /**
     * Chooses the rule the same way as getScriptWithUrl, but the callback also passes
     * document.title as a third argument.
     */
    public static String getScriptWithUrlTitle(String url) {
        List<RuleBean> list = DataManager.getInstance().getRuleList();
        String script = "javascript:(function(){"
                + "var result=document.getElementsByTagName('html')[0].innerHTML;"
                + "})()";
        for (RuleBean rule : list) {
            if (url.matches(rule.getUrl())) {
                script = "javascript:" + rule.getContent();
            }
        }
        return script.replace("})()", "window.local_obj.replaceScript('<html>'+result+'</html>',window.location.href,document.title);})()");
    }

    /**
     * 对章节信息进行降序排序
     *
     * @param list 需要排序的章节信息
     * @return 排序完成的章节信息
     */
    public static List<ChapterBean> reversalAsPosition(List<ChapterBean> list, boolean isSetPos) {
        // Sorts the given list in place with the highest position first, and returns the same list
        // object.
        Collections.sort(list, new Comparator<ChapterBean>() {
            @Override
            public int compare(ChapterBean left, ChapterBean right) {
                return (left.getPosition() > right.getPosition() ? -1 : (left
                        .getPosition() == right.getPosition() ? 0 : 1));
            }
        });
        // Renumbering gives positions 0 to n-1 in the new order, so the chapter that had the
        // highest position becomes 0.
        if (isSetPos) {
            for (int i = 0; i < list.size(); i++) {
                list.get(i).setPosition(i);
            }
        }
        return list;
    }

    /**
     * 根据链接对章节进行排序
     *
     * @param list     需要排序的章节信息
     * @param isSetPos 是否更新pos
     * @return 排序完成的章节信息
     */
    public static List<ChapterBean> arrayAsUrl(List<ChapterBean> list, boolean isSetPos) {
        // The leading "0" lets a URL with no digits parse as zero instead of throwing.
        // Collections.sort is stable, so chapters with equal digit values keep their relative
        // order.
        Collections.sort(list, new Comparator<ChapterBean>() {
            @Override
            public int compare(ChapterBean left, ChapterBean right) {
                // Sorts ascending by the number formed from all the digits in each URL. For
                // example, "/b/12/345.html" sorts as 12345. BigInteger takes any number of digits.
                return new BigInteger("0" + left.getUrl().replaceAll("[^0-9]", ""))
                        .compareTo(new BigInteger("0" + right.getUrl().replaceAll("[^0-9]", "")));
            }
        });
        // As in reversalAsPosition, each chapter's index in the sorted list becomes its position.
        if (isSetPos) {
            for (int i = 0; i < list.size(); i++) {
                list.get(i).setPosition(i);
            }
        }
        return list;
    }

    /**
     * 对章节进行升序排序
     *
     * @param list 需要排序的章节信息
     * @return 排序完成的章节信息
     */
    public static List<ChapterBean> arrayAsPosition(List<ChapterBean> list) {
        // Sorts in place, lowest position first, without renumbering. Equal positions keep their
        // order because the sort is stable.
        Collections.sort(list, new Comparator<ChapterBean>() {
            @Override
            public int compare(ChapterBean left, ChapterBean right) {
                return (left.getPosition() > right.getPosition()
                        ? 1 : (left
                        .getPosition() == right.getPosition()
                        ? 0 : -1));
            }
        });
        return list;
    }

    /**
     * Joins every ASCII digit of str after a leading "0", so "第12章3节" gives 123 and a string with
     * no digits gives 0. Digits beyond the range of long make parseLong throw
     * NumberFormatException.
     */
    public static long getLong(String str) {
        if (str != null && !"".equals(str)) {
            String num = "0";
            for (int i = 0; i < str.length(); i++) {
                if (str.charAt(i) >= '0' && str.charAt(i) <= '9') {
                    num += str.charAt(i);
                }
            }
            return Long.parseLong(num);
        }
        return 0;
    }

    /**
     * 根据文件路径获取封面
     *
     * @param str_path
     */
    public static Bitmap getCoverFromFile(String str_path) {
        // A non-empty path without a .jpg, .png or .jpeg ending (case-sensitive) is treated as a
        // folder. It is replaced by the first entry listFiles returns, when that entry is a file.
        // The order of listFiles is not defined, and a path that is not a folder gives null and is
        // kept unchanged.
        if (!str_path.equals("") && !str_path.endsWith(".jpg") && !str_path.endsWith(".png") &&
                !str_path.endsWith(".jpeg")) {
            File file = new File(str_path);
            File[] files = file.listFiles();
            if (files != null && files.length != 0 && !files[0].isDirectory()) {
                str_path = files[0].getAbsolutePath();
            }
        }
        // Covers are always 96 by 96 thumbnails.
        return getImageThumbnail(str_path, 96, 96);
    }

    /**
     * 缩放图片
     *
     * @param imagePath 根据图片路径生成缩略图
     * @param width     图片宽度
     * @param height    图片高度
     * @return
     */
    public static Bitmap getImageThumbnail(String imagePath, int width, int height) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // 设置为true,只解析图片的边长信息,不加载像素
        options.inJustDecodeBounds = true;
        // 根据图片路径解析该文件，此时options只包含图片的边长信息.
        BitmapFactory.decodeFile(imagePath, options);
        // 得到图片高度
        int h = options.outHeight;
        // 得到图片宽度
        int w = options.outWidth;
        // 压缩比例值
        int widthRatio = w / width;
        // sampleSize is the smaller ratio, so neither side drops below the target. For example, 1000x800
        // to 96x96 gives 10 and 8, so sampleSize is 8 and the decode is 125x100. BitmapFactory may round
        // this down to a power of two.
        int heightRatio = h / height;
        int sampleSize;
        if (widthRatio < heightRatio) {
            sampleSize = widthRatio;
        } else {
            sampleSize = heightRatio;
        }
        // A target larger than the image gives a ratio of 0. An unreadable file leaves both out
        // sizes at -1, which also divides to 0. Either way the value is raised to 1.
        if (sampleSize <= 0) {
            sampleSize = 1;
        }
        // 设置比例值
        options.inSampleSize = sampleSize;
        // 设置为false,解析Bitmap对象加入到内存中
        options.inJustDecodeBounds = false;
        // This second decode loads the subsampled pixels. extractThumbnail then scales and
        // center-crops the result to exactly width by height, and recycles the intermediate bitmap
        // unless that bitmap is itself returned.
        bitmap = BitmapFactory.decodeFile(imagePath, options);
        // 利用ThumbnailUtils来创建缩略图,ThumbnailUtils是Android提供的一个生成缩略图的类
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return bitmap;
    }

    /**
     * Scales the whole bitmap by separate x and y factors with filtering, so the aspect ratio is
     * not kept. For example, 200x100 to 96x96 uses factors 0.48 and 0.96.
     */
    private static Bitmap zoomImage(Bitmap bgimage, double newWidth, double newHeight) {
        // 获取这个图片的宽和高
        float width = bgimage.getWidth();
        float height = bgimage.getHeight();
        // 创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        // 计算宽高缩放率
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 缩放图片动作
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int) width,
                (int) height, matrix, true);
        return bitmap;
    }

    /**
     * 解码图形文件
     *
     * @param filePath
     * @return
     * @throws IOException
     */
    public static Bitmap decodeFile(String filePath) throws IOException {
        // Opens the file twice. The first pass reads only the bounds into o; the second decodes at
        // full size, since inSampleSize stays 1. A missing file makes FileInputStream throw
        // FileNotFoundException to the caller.
        Bitmap b = null;
        File f = new File(filePath);
        if (f != null) {
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();
            int scale = 1;
            // Decode with in Sample size.
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            FileInputStream fis1 = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fis1, null, o2);
            fis1.close();
        }
        return b;
    }

    /**
     * 获取封面的缓存图片名称
     *
     * @param title 网页的标题
     * @return 缓存的图片的名称
     */
    public static String getCoverName(String title) {
        String coverName = "";
        // A null or empty title is named by the current time in milliseconds.
        if (title == null || title.equals("")) {
            coverName += System.currentTimeMillis();
            return coverName;
        }
        // Keeps the text before the first "_" and then before the first " - ". If that leaves less
        // than half the title, the full title is used. For example "abcd_ef" keeps "abcd" (4 ≥
        // 3.5), while "ab_cdef" and "_x" keep the whole title.
        coverName = title.split("_")[0].split(" - ")[0];
        if (coverName.length() < title.length() * 0.5) {
            coverName = title;
        }
        return coverName;
    }
}
