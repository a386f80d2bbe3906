/*
 * Static file helpers for text books, caches, downloads and size labels; no method shares state
 * with another, and they are not called in any fixed order. Most I/O failures are printed and
 * swallowed, and the caller sees a false, a failure message or an empty result instead of an
 * exception. Charset detection reads a bounded sample of the file and tests it against the
 * byte-order marks, then against UTF-8 rules, falling back to GBK.
 */
package com.obvadex.sixbrowser.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.webkit.URLUtil;

import com.obvadex.sixbrowser.bean.FileBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件工具类
 */
public class FileUtils {

    /**
     * 写入文本（UTF-8），append 为 true 时追加到文件末尾。
     *
     * @return 是否写入成功
     */
    public static boolean writeFile(String path, String content, boolean append) {
        // The writer is closed when the try ends, which flushes it; if closing throws, the catch
        // still turns the result into false.
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(path, append), "UTF-8")) {
            writer.write(content);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 删除文件，或递归删除目录及其内容。null（如不可用的外部缓存目录）不做处理。
     */
    public static void deleteFileOrDirectory(File file) {
        if (file == null) {
            return;
        }
        // listFiles gives null for a plain file or an unreadable directory, so recursion only
        // descends into directories; children go first because a non-empty directory cannot be
        // deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileOrDirectory(child);
            }
        }
        file.delete();
    }

    /**
     * 用文件通道复制文件，target 已存在时被覆盖。
     */
    public static void fileChannelCopy(File source, File target) {
        // The output stream truncates an existing target before the bytes from position 0 to
        // in.size() are transferred; both channels close when the try ends.
        try (FileChannel in = new FileInputStream(source).getChannel();
             FileChannel out = new FileOutputStream(target).getChannel()) {
            in.transferTo(0, in.size(), out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 在后台下载图片，存入系统图片目录（Pictures），完成后提示保存位置。
     */
    public static void saveImage(final String url) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                dir.mkdirs();
                // The name is derived from the URL, and an existing picture with the same name is
                // overwritten.
                File file = new File(dir, URLUtil.guessFileName(url, null, null));
                try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // read returns -1 at the end of the stream, which stops the loop.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    return "图片已保存到" + file.getAbsolutePath();
                } catch (IOException e) {
                    e.printStackTrace();
                    return "图片保存失败";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // onPostExecute runs on the main thread, so the toast can be shown from here.
                ToastUtils.shortToast(result);
            }
        }.execute();
    }

    /**
     * 应用的缓存根目录：外部存储可用时为外部缓存目录，否则为内部缓存目录。
     */
    public static String createRootPath(Context context) {
        File dir = null;
        // getExternalCacheDir can still return null while storage is mounted, so the null check
        // covers both that and unmounted storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalCacheDir();
        }
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getAbsolutePath();
    }

    /**
     * 书籍目录（ParamsUtils.getFilePath()）下的 txt 书籍，名称去掉 .txt 后缀。
     */
    public static List<FileBean> getTxtFiles() {
        List<FileBean> list = new ArrayList<>();
        File[] files = new File(ParamsUtils.getFilePath()).listFiles();
        // A missing or unreadable book directory yields an empty list rather than null.
        if (files == null) {
            return list;
        }
        for (File file : files) {
            String name = file.getName();
            // The suffix test ignores case, and the last four characters are cut whatever their
            // case, so "Book.TXT" becomes "Book".
            if (file.isFile() && name.toLowerCase().endsWith(".txt")) {
                FileBean fileBean = new FileBean();
                fileBean.setPath(file.getAbsolutePath());
                fileBean.setName(name.substring(0, name.length() - 4));
                fileBean.setSize(file.length());
                fileBean.setTime(file.lastModified());
                list.add(fileBean);
            }
        }
        return list;
    }

    /**
     * 格式化文件大小，如 512B、1.50KB、2.31MB。
     */
    public static String formatSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        // Each threshold is checked in order; for example, 1023 gives "1023B", 1536 gives 1536 /
        // 1024.0 = 1.5, shown as "1.50KB".
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    /**
     * 判断文本文件编码：先看 BOM（UTF-8、UTF-16LE、UTF-16BE），再看开头 64KB 是否为合法 UTF-8，
     * 都不是则按 GBK。
     */
    public static String getCharset(String path) {
        // A single read may return fewer bytes than asked, so the loop repeats until the buffer is
        // full or the stream ends; on an IOException, len keeps what was read, and an empty sample
        // later counts as UTF-8.
        byte[] buf = new byte[64 * 1024];
        int len = 0;
        try (FileInputStream in = new FileInputStream(path)) {
            int n;
            while (len < buf.length && (n = in.read(buf, len, buf.length - len)) > 0) {
                len += n;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (len >= 3 && (buf[0] & 0xFF) == 0xEF && (buf[1] & 0xFF) == 0xBB && (buf[2] & 0xFF) == 0xBF) {
            return "UTF-8";
        }
        if (len >= 2 && (buf[0] & 0xFF) == 0xFF && (buf[1] & 0xFF) == 0xFE) {
            return "UTF-16LE";
        }
        if (len >= 2 && (buf[0] & 0xFF) == 0xFE && (buf[1] & 0xFF) == 0xFF) {
            return "UTF-16BE";
        }
        // Without a BOM the sample decides: for example, E4 B8 AD passes as one UTF-8 character,
        // while a GBK lead byte such as B0 is rejected.
        return isUtf8(buf, len) ? "UTF-8" : "GBK";
    }

    /**
     * A sequence cut off by the end of the sample counts as valid.
     */
    private static boolean isUtf8(byte[] buf, int len) {
        // Lead bytes C0, C1 and F5 to FF, and a continuation byte where a lead is expected (80 to
        // BF), fail at once.
        int i = 0;
        while (i < len) {
            int b = buf[i] & 0xFF;
            int follow;
            if (b < 0x80) {
                follow = 0;
            } else if (b >= 0xC2 && b <= 0xDF) {
                follow = 1;
            } else if (b >= 0xE0 && b <= 0xEF) {
                follow = 2;
            } else if (b >= 0xF0 && b <= 0xF4) {
                follow = 3;
            } else {
                return false;
            }
            for (int j = 1; j <= follow; j++) {
                // The 64KB sample can end in the middle of a character, so a sequence cut off
                // there is not held against the text.
                if (i + j >= len) {
                    return true;
                }
                // A continuation byte must have 10 as its top two bits, which the 0xC0 mask
                // isolates.
                if ((buf[i + j] & 0xC0) != 0x80) {
                    return false;
                }
            }
            i += follow + 1;
        }
        return true;
    }
}
