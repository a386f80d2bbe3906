/*
 * Loads cover bitmaps for a list: it fetches them over HTTP, shrinks them to 80 by 120 thumbnails
 * and keeps them in an ACache. Image views are found in the list by a tag equal to their URL, so a
 * bitmap lands only on a view still tagged with that URL. loadImages walks a range of mUrls and
 * either uses the cache or starts an ImageTask that downloads, caches and then displays. Running
 * tasks stay in mTasks until they post their result. showImageByThread instead downloads on a
 * plain thread and hands the result to mHandler without caching it.
 */
package com.obvadex.sixbrowser.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.obvadex.sixbrowser.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class ImageLoader {

    private ACache mCache;
    private Set<ImageTask> mTasks;
    private View mListView;
    public String[] mUrls;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the ImageLoader,
     * so the loader must be built on the main thread for handleMessage to update views there.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each message carries the view, url and bitmap of its own showImageByThread call. The
            // view's tag must be non-null.
            Object[] data = (Object[]) msg.obj;
            ImageView imageView = (ImageView) data[0];
            // The tag check drops the result when the view has been reused for another URL while
            // the download ran.
            if (imageView.getTag().equals(data[1])) {
                imageView.setImageBitmap((Bitmap) data[2]);
            }
        }

    };

    public ImageLoader(Context context, View listView) {
        mListView = listView;
        mTasks = new HashSet<ImageTask>();
        mCache = ACache.get(context);
    }

    public Bitmap getBitmapFromCache(String key) {
        return mCache.getAsBitmap(key);
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        // Only the first bitmap stored under a key is kept; a later bitmap for the same URL is
        // ignored.
        if (getBitmapFromCache(key) == null) {
            mCache.put(key, bitmap);
        }
    }

    /**
     * Covers indices from start inclusive to end exclusive. Both caught exceptions skip only the
     * current index. For example, with mUrls of length 3, loadImages(0, 5) prints two
     * ArrayIndexOutOfBoundsExceptions, for indices 3 and 4. A null mUrls, or no view tagged with a
     * cached URL, gives a NullPointerException instead.
     */
    public void loadImages(int start, int end) {
        for (int i = start; i < end; i++) {
            try {
                String url = mUrls[i];
                if (getBitmapFromCache(url) != null) {
                    ImageView imageView = (ImageView) mListView
                            .findViewWithTag(url);
                    imageView.setImageBitmap(getBitmapFromCache(url));
                } else {
                    ImageTask task = new ImageTask(url);
                    mTasks.add(task);
                    task.execute(url);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        }
    }

    public void showImage(ImageView imageView, String url) {
        Bitmap bitmap = getBitmapFromCache(url);
        if (bitmap == null) {
            imageView.setImageResource(R.mipmap.book_cover_default);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    public void cancelAllAsyncTask() {
        if (mTasks != null) {
            for (ImageTask task : mTasks) {
                // cancel(false) does not interrupt a download already running; a cancelled task
                // gets onCancelled instead of onPostExecute.
                task.cancel(false);
            }
        }
    }

    /**
     * 在子线程中从网络下载图片，下载完成后若ImageView的tag仍与url一致则显示。
     */
    public void showImageByThread(ImageView iv, final String url) {
        // 启动子线程
        new Thread() {
            @Override
            public void run() {
                Bitmap bitmap = getBitmapFromUrl(url);
                Message message = Message.obtain();
                message.obj = new Object[]{iv, url, bitmap};
                mHandler.sendMessage(message);
            }
        }.start();
    }

    public Bitmap getBitmapFromUrl(String urlString) {
        Bitmap bitmap = null;
        InputStream input = null;
        HttpURLConnection httpconn = null;

        try {
            URL url = new URL(urlString);
            httpconn = (HttpURLConnection) url
                    .openConnection();
            // BufferedInputStream 优化
            input = new BufferedInputStream(httpconn.getInputStream());
            bitmap = BitmapFactory.decodeStream(input);
            // Crops and scales the image to 80 by 120 pixels; OPTIONS_RECYCLE_INPUT frees the
            // full-size decoded bitmap.
            bitmap = ThumbnailUtils
                    .extractThumbnail(bitmap, 80, 120,
                            ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            httpconn.disconnect();
            input.close();
            return bitmap;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            if (httpconn != null) {
                httpconn.disconnect();
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void showImageByAsyncTask(String url) {
        Bitmap bitmap = getBitmapFromCache(url);
        if (bitmap != null) {
            ImageView imageView = (ImageView) mListView.findViewWithTag(url);
            imageView.setImageBitmap(bitmap);
            return;
        } else {
            // This task is not added to mTasks, so cancelAllAsyncTask does not reach it.
            new ImageTask(url).execute(url);
        }
    }

    private class ImageTask extends AsyncTask<String, Void, Bitmap> {

        private String mUrl;

        ImageTask(String url) {
            mUrl = url;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String url = params[0];
            Bitmap bitmap = getBitmapFromUrl(url);
            if (bitmap != null) {
                addBitmapToCache(url, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            ImageView imageView = (ImageView) mListView.findViewWithTag(mUrl);
            if (bitmap != null && imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
            // Removing itself here keeps mTasks limited to the tasks still in flight.
            mTasks.remove(this);
            return;
        }

    }

}
