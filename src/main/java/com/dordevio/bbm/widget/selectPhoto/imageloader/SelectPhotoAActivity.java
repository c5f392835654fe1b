/*
 * Lets the user pick up to a requested number of JPEG and PNG images from the media store, browsed
 * one folder at a time in a grid. onCreate wires the buttons, then scans on a background thread
 * and passes the folder list to the UI thread, which shows the first entry, the combined
 * all-pictures folder. Grid taps toggle paths in selectedPhotos, and the folder popup switches
 * currentFolder. Both adapters read these fields directly, so each change is followed by
 * notifyDataSetChanged. Confirming returns the chosen paths in pick order.
 */
package com.dordevio.bbm.widget.selectPhoto.imageloader;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dordevio.bbm.R;
import com.dordevio.bbm.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 相册多选：按文件夹浏览手机里的图片，最多选 number 张，以结果 2001 返回 photos（文件路径）
 */
public class SelectPhotoAActivity extends Activity {
    private static final String TAG = "SelectPhotoAActivity";

    /**
     * Read from the "number" extra, 1 if absent; once this many paths are chosen, new selections
     * are refused.
     */
    private int maxNumber;
    private GridView gridView;
    private TextView tvChooseDir;
    private TextView tvTotalCount;
    private PopupWindow popupWindow;

    // 第一个是"所有图片"
    private List<ImageFolder> folders = new ArrayList<ImageFolder>();
    private ImageFolder currentFolder;
    /**
     * Holds file paths, so a path picked in one folder also shows as selected in any other folder
     * that contains it.
     */
    private ArrayList<String> selectedPhotos = new ArrayList<String>();
    private PhotoAdapter photoAdapter = new PhotoAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_phpto);
        maxNumber = getIntent().getIntExtra("number", 1);

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without setting a result, so the caller gets the activity's default
                // canceled result.
                finish();
            }
        });
        findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putStringArrayListExtra("photos", selectedPhotos);
                setResult(2001, intent);
                finish();
            }
        });

        gridView = (GridView) findViewById(R.id.id_gridView);
        gridView.setAdapter(photoAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid positions map directly to currentFolder.paths; taps can't come before the
                // scan, because the adapter reports 0 items while currentFolder is null.
                String path = currentFolder.paths.get(position);
                // Deselecting always works; at maxNumber a new pick only shows a toast. For
                // example, with number 3 and three picks, a fourth tap is refused, but untapping
                // one frees a slot.
                if (selectedPhotos.contains(path)) {
                    selectedPhotos.remove(path);
                } else if (selectedPhotos.size() >= maxNumber) {
                    Toast.makeText(SelectPhotoAActivity.this, "最多选择" + maxNumber + "张", Toast.LENGTH_SHORT).show();
                } else {
                    selectedPhotos.add(path);
                }
                photoAdapter.notifyDataSetChanged();
            }
        });
        tvChooseDir = (TextView) findViewById(R.id.id_choose_dir);
        tvTotalCount = (TextView) findViewById(R.id.id_total_count);
        findViewById(R.id.id_bottom_ly).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!folders.isEmpty()) {
                    showDirPopup(v);
                }
            }
        });

        // The query runs off the UI thread; folders is replaced only inside runOnUiThread, where
        // the adapters also read it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ImageFolder> result = scanImages();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        folders = result;
                        if (folders.isEmpty()) {
                            Toast.makeText(SelectPhotoAActivity.this, getString(R.string.no_photo), Toast.LENGTH_SHORT).show();
                        } else {
                            showFolder(folders.get(0));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 查询媒体库的图片，按所在文件夹分组，新的在前
     */
    private List<ImageFolder> scanImages() {
        // Folders keep the order in which each first appears, and rows come newest first. Example:
        // rows /a/1.jpg, /b/2.jpg, /a/3.jpg give all-pictures with 3 paths, then a with 2, then b
        // with 1.
        List<ImageFolder> result = new ArrayList<ImageFolder>();
        ImageFolder all = new ImageFolder("所有图片");
        LinkedHashMap<String, ImageFolder> dirs = new LinkedHashMap<String, ImageFolder>();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.Media.DATA },
                    MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?",
                    new String[] { "image/jpeg", "image/png" },
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path == null) {
                    continue;
                }
                File parent = new File(path).getParentFile();
                // Grouping uses the full directory path, so two directories with the same name
                // stay separate; the label uses only the name, and a parentless file is grouped
                // under "/".
                String dir = parent == null ? "/" : parent.getAbsolutePath();
                ImageFolder folder = dirs.get(dir);
                if (folder == null) {
                    folder = new ImageFolder(parent == null ? "/" : parent.getName());
                    dirs.put(dir, folder);
                }
                folder.paths.add(path);
                all.paths.add(path);
            }
        } catch (Exception e) {
            Log.e(TAG, "scan images: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Entries are added only when some image was found, so an empty result means no images and
        // every returned folder has at least one path.
        if (!all.paths.isEmpty()) {
            result.add(all);
            result.addAll(dirs.values());
        }
        return result;
    }

    private void showFolder(ImageFolder folder) {
        currentFolder = folder;
        tvChooseDir.setText(folder.name);
        tvTotalCount.setText(folder.paths.size() + "张");
        photoAdapter.notifyDataSetChanged();
        gridView.setSelection(0);
    }

    /**
     * 弹出文件夹列表
     */
    private void showDirPopup(View anchor) {
        // Built once on first use; FolderAdapter reads folders live, so the popup never needs
        // rebuilding.
        if (popupWindow == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.list_dir, null);
            ListView listView = (ListView) view.findViewById(R.id.id_list_dir);
            listView.setAdapter(new FolderAdapter());
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    showFolder(folders.get(position));
                    popupWindow.dismiss();
                }
            });
            popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (Utils.getScreenHeight(this) * 0.7), true);
            // The background drawable lets outside touches dismiss the popup.
            popupWindow.setBackgroundDrawable(new ColorDrawable(0xffffffff));
            popupWindow.setOutsideTouchable(true);
            popupWindow.setAnimationStyle(R.style.anim_popup_dir);
        }
        // Shifting up by the popup height plus the anchor height places the popup just above the
        // anchor; for example, a 1000 px popup on a 100 px bar moves up 1100 px.
        popupWindow.showAsDropDown(anchor, 0, -(popupWindow.getHeight() + anchor.getHeight()));
    }

    private static class ImageFolder {
        String name;
        ArrayList<String> paths = new ArrayList<String>();

        ImageFolder(String name) {
            this.name = name;
        }
    }

    private class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return currentFolder == null ? 0 : currentFolder.paths.size();
        }

        @Override
        public Object getItem(int position) {
            return currentFolder.paths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(SelectPhotoAActivity.this).inflate(R.layout.grid_item, parent, false);
            }
            ImageView ivImage = (ImageView) convertView.findViewById(R.id.id_item_image);
            ImageView ivSelect = (ImageView) convertView.findViewById(R.id.id_item_select);
            String path = currentFolder.paths.get(position);
            // The tag records which path a recycled cell shows; only a different path resets the
            // cell to the placeholder and reloads it, so redrawing selection marks doesn't reload
            // images.
            if (!path.equals(ivImage.getTag())) {
                ivImage.setTag(path);
                ivImage.setImageResource(R.drawable.pictures_no);
                Utils.loadImage("file://" + path, ivImage);
            }
            // The mark and the tint are set on every bind, because recycled cells carry the
            // previous item's state.
            if (selectedPhotos.contains(path)) {
                ivSelect.setImageResource(R.drawable.pictures_selected);
                ivImage.setColorFilter(0x77000000);
            } else {
                ivSelect.setImageResource(R.drawable.picture_unselected);
                ivImage.clearColorFilter();
            }
            return convertView;
        }
    }

    private class FolderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public Object getItem(int position) {
            return folders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(SelectPhotoAActivity.this).inflate(R.layout.list_dir_item, parent, false);
            }
            ImageFolder folder = folders.get(position);
            // The cover is the folder's newest image; paths.get(0) always exists, since a folder
            // is only created when a path is added.
            Utils.loadImage("file://" + folder.paths.get(0), (ImageView) convertView.findViewById(R.id.id_dir_item_image));
            ((TextView) convertView.findViewById(R.id.id_dir_item_name)).setText(folder.name);
            ((TextView) convertView.findViewById(R.id.id_dir_item_count)).setText(folder.paths.size() + "张");
            return convertView;
        }
    }
}
