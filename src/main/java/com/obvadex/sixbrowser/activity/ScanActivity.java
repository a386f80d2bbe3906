/*
 * Finds .txt files on external storage through the MediaStore files table and lists those larger
 * than 1024 bytes. onCreate binds the views and wires the list click, then runs queryFiles
 * synchronously on the main thread. queryFiles turns each cursor row into a FileBean and hands the
 * list to a FileAdapter. A tap opens optionDialog, which checks the file on disk again and then
 * either adds it to the shelf or opens it directly through OpenTxt.
 */
package com.obvadex.sixbrowser.activity;

import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obvadex.sixbrowser.MyApplication;
import com.obvadex.sixbrowser.R;
import com.obvadex.sixbrowser.adapter.FileAdapter;
import com.obvadex.sixbrowser.bean.FileBean;
import com.obvadex.sixbrowser.manager.DataManager;
import com.obvadex.sixbrowser.model.OpenTxt;
import com.obvadex.sixbrowser.utils.FileUtils;
import com.obvadex.sixbrowser.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ScanActivity extends BaseViewActivity {

    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.tv_tit)
    TextView tvTit;
    private ListView lv_list;
    private FileAdapter scanAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        ButterKnife.bind(this);
        // The list is looked up by hand, not through @BindView, so it must come after
        // setContentView.
        lv_list= (ListView) findViewById(R.id.scan_list);
        tvTit.setText("扫描书籍");
        lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter, so position maps onto the filtered list that
                // queryFiles built.
                FileBean fileBean= (FileBean) parent.getAdapter().getItem(position);
                optionDialog(fileBean.getPath());
            }
        });
        queryFiles();
    }
    private void optionDialog(final String path){
        final String[] single_list = {"加入书架", "直接打开"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择操作");
        builder.setItems(single_list, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                File book = new File(path);
                // The file is checked again at click time because it may have gone since the scan.
                // Files of 10 bytes or less also count as missing.
                if (!book.exists() || book.length() <= 10) {
                    ToastUtils.shortToast("不存在该书籍");
                } else {
                    // which is the index into single_list: 0 adds the book to the shelf and 1
                    // opens it directly.
                    boolean isCollected = DataManager.getInstance().isShelfExist(path);
                    if (which == 0) {
                        if (!isCollected) {
                            // The shelf check guards only the add branch, so opening directly
                            // works whether or not the book is already collected. Its only
                            // difference from the other branch is the false flag here versus true.
                            new OpenTxt(ScanActivity.this).openBook(path, false);
                            ToastUtils.shortToast("添加成功，请刷新书架后查看");
                        } else {
                            ToastUtils.shortToast("已存在该书籍");
                        }
                    } else {
                        new OpenTxt(ScanActivity.this).openBook(path, true);
                    }
                }
                // Runs in every branch, including the missing-file toast.
                dialog.dismiss();
            }
        });
        builder.show();
    }
    private void queryFiles(){
        String[] projection = new String[]{
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.SIZE
        };
        // The first selection argument wraps this root path in %, so files under the app's own
        // folder are left out of the results.
        String bookpath = FileUtils.createRootPath(MyApplication.getContext());
        Uri contentUri = Uri.parse("content://media/external/file");
        // Matches rows whose path does not contain bookpath and ends in .txt. For example,
        // /sdcard/Books/a.txt matches unless its path includes the app root.
        Cursor cursor = this.getContentResolver().query(contentUri,
                projection,
                "_data not like ? and (_data like ?)",
                new String[]{"%" + bookpath + "%", "%.txt"} ,
                null);
        //判空（很重要哦）
        if (cursor != null && cursor.moveToFirst()) {
            //获取路径的索引
            int pathIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
            //获取文件大小
            int sizeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
            List<FileBean> list=new ArrayList<>();
            do {
                String path = cursor.getString(pathIndex);
                // Example: "/sdcard/Books/My.Story.txt" gives name "My.Story". The > 0 test leaves
                // a name such as ".txt", whose only dot is at index 0, unchanged.
                int slash = path.lastIndexOf("/");
                String name = path.substring(slash + 1);
                if (name.lastIndexOf(".") > 0) name = name.substring(0, name.lastIndexOf("."));
                FileBean fileBean=new FileBean();
                fileBean.setName(name);
                fileBean.setPath(path);
                // File.lastModified returns 0 when the file is not on disk.
                fileBean.setTime(new File(path).lastModified());
                long size=cursor.getLong(sizeIndex);
                fileBean.setSize(size);
                // Only files over 1024 bytes are kept, so a file of exactly 1024 bytes is skipped.
                if(size>1024){
                    list.add(fileBean);
                }
            } while (cursor.moveToNext());
            cursor.close();
            // If every row was 1024 bytes or less, the adapter gets an empty list and no toast is
            // shown.
            scanAdapter=new FileAdapter(ScanActivity.this,list,lv_list);
            lv_list.setAdapter(scanAdapter);
        }else {
            // The cursor can be non-null but empty, and it still has to be closed.
            if (cursor != null) cursor.close();
            ToastUtils.shortToast("没有扫描到本地书籍");
        }

    }


    @OnClick(R.id.img_back)
    public void onViewClicked() {
        finish();
    }
}
