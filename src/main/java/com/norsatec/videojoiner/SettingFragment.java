/*
 * Shows three settings (output folder, video container format, and whether to delete the cache
 * after joining), reads them from MainActivity.SETTING and writes each back when the user confirms
 * a choice in an AlertDialog. The format and cache dialogs offer literal string arrays, while the
 * folder dialog is a chooser built in code from a path label above a ListView of subfolders. The
 * chooser's current folder lives in a one-element File array shared by the list click listener,
 * listFiles and the confirm listener, so browsing changes what the confirm button saves. Each
 * confirmed choice updates the setting and its row label through runOnUiThread.
 */
package com.norsatec.videojoiner;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SettingFragment extends Fragment {
    private MainActivity activity;
    private LinearLayout savePath;
    private LinearLayout videoFormat;
    private LinearLayout deleteCache;
    private TextView savePathText;
    private TextView videoFormatText;
    private TextView deleteCacheText;
    private View view;

    /**
     * Keeps only directories, so the chooser lists folders and never plain files.
     */
    class DirectoryFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            return pathname.isDirectory();
        }
    }

    // Hidden (dot-prefixed) names sort after visible ones; otherwise case-insensitive order.
    class FileNameComparator implements Comparator<File> {
        @Override
        public int compare(File lhs, File rhs) {
            int ret = 0;

            // A null entry sorts after any non-null one, so nulls gather at the end of the array.
            if (null == lhs) {
                ret = 1;
            } else if (null == rhs) {
                ret = -1;
            } else {
                String lhsName = lhs.getName().toLowerCase();
                String rhsName = rhs.getName().toLowerCase();
                boolean lhsHidden = lhsName.startsWith(".");
                boolean rhsHidden = rhsName.startsWith(".");
                if (lhsHidden && !rhsHidden) {
                    ret = 1;
                } else if (!lhsHidden && rhsHidden) {
                    ret = -1;
                } else {
                    // Both names are lower-cased first, so "Movies" and "music" compare as
                    // "movies" < "music", while ".cache" still sorts after both because it is
                    // hidden.
                    ret = lhsName.compareTo(rhsName);
                }
            }
            return ret;
        }
    }

    /**
     * Moves the chooser up one level for ".." or down into the tapped subfolder, then relists the
     * adapter and refreshes the path label; dir is the same array the confirm button reads.
     */
    class DirectoryItemClickListener implements AdapterView.OnItemClickListener {
        private final ArrayAdapter adapter;
        private final File[] dir;
        private final TextView pathText;

        DirectoryItemClickListener(final ArrayAdapter adapter,
                                   final File[] dir,
                                   final TextView pathText) {
            super();
            this.adapter = adapter;
            this.dir = dir;
            this.pathText = pathText;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (0 <= position && position < adapter.getCount()) {
                final String path = (String) adapter.getItem(position);
                // For example, from /sdcard/DCIM ".." gives /sdcard, and tapping "Movies" in
                // /sdcard gives /sdcard/Movies. At "/" no ".." row exists, so the parent branch is
                // not reached there.
                dir[0] = "..".equals(path)
                    ? new File(dir[0].getParent())
                    : new File(dir[0].getPath() + "/" + path);
                listFiles(adapter, dir);
                adapter.notifyDataSetChanged();
            }
            // The label is refreshed even when the position is out of range, in which case dir[0]
            // is unchanged.
            pathText.setText(dir[0].getPath());
        }
    }

    /**
     * Rebuilds the adapter for dir[0]: ".." first unless the path is exactly "/", then the sorted
     * subfolder names. When listFiles returns null or no subfolders, only ".." (or nothing at the
     * root) remains.
     */
    private void listFiles(final ArrayAdapter<String> adapter, final File[] dir) {
        adapter.clear();
        if (!"/".equals(dir[0].getPath())) {
            adapter.add("..");
        }
        if (dir[0].isDirectory()) {
            File[] files = dir[0].listFiles(new DirectoryFilter());
            if (null != files && 1 <= files.length) {
                Arrays.sort(files, new FileNameComparator());
                for (int i=0; i<files.length; ++i) {
                    adapter.addAll(files[i].getName());
                }
            }
        }
    }

    /**
     * Reads dir[0] only when OK is pressed, so it saves whatever folder the chooser shows at that
     * moment, including any navigation done after the dialog opened.
     */
    class PositiveClickListener implements DialogInterface.OnClickListener {
        private final File[] dir;

        PositiveClickListener(final File[] dir) {
            super();
            this.dir = dir;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The Runnable sets both the stored path and the savePathText label, which belongs to
            // the fragment's view.
            activity.runOnUiThread(new SaveOutputPathTask(dir));
        }

        class SaveOutputPathTask implements Runnable {
            private final File[] dir;

            SaveOutputPathTask(final File[] dir) {
                super();
                this.dir = dir;
            }

            @Override
            public void run() {
                MainActivity.SETTING.setOutputPath(dir[0].getPath());
                savePathText.setText(dir[0].getPath());
            }
        }
    }

    /**
     * Saves nothing; any folder browsed in the dialog is dropped with it.
     */
    class CancelClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    /**
     * Does nothing unless file is a directory, so callers pass an existing folder to get a dialog.
     */
    private void chooseFile(File file) {
        if (file.isDirectory()) {
            // A one-element array lets the listeners created below share and replace the current
            // folder.
            final File[] dir = new File[] { file };

            final LinearLayout linearLayout = new LinearLayout(activity);

            linearLayout.setOrientation(LinearLayout.VERTICAL);
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            TextView pathText = new TextView(activity);
            linearLayout.addView(pathText, layoutParams);
            pathText.setText(dir[0].getPath());

            ListView listView = new ListView(activity);
            linearLayout.addView(listView, layoutParams);

            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                    android.R.layout.simple_list_item_1);

            listView.setAdapter(adapter);

            // Fills the list before the dialog is shown, so it opens on the starting folder's
            // subfolders.
            listFiles(adapter, dir);

            listView.setOnItemClickListener(new DirectoryItemClickListener(adapter, dir, pathText));

            new AlertDialog.Builder(activity)
                    .setTitle("请选择一个文件夹").setView(linearLayout)
                    .setPositiveButton("确定", new PositiveClickListener(dir))
                    .setNegativeButton("取消", new CancelClickListener())
                    .show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and returned on later calls, keeping the listeners and labels
        // set up the first time.
        if (view != null) {
            return view;
        }
        view = inflater.inflate(R.layout.setting_fragment, container, false);
        savePath = (LinearLayout) view.findViewById(R.id.savePath);
        videoFormat = (LinearLayout) view.findViewById(R.id.videoFormat);
        deleteCache = (LinearLayout) view.findViewById(R.id.deleteCache);
        savePathText = (TextView) view.findViewById(R.id.savePathText);
        videoFormatText = (TextView) view.findViewById(R.id.videoFormatText);
        deleteCacheText = (TextView) view.findViewById(R.id.deleteCacheText);

        // Must be set before any row is tapped, since every dialog and runOnUiThread call uses it.
        activity = (MainActivity) getActivity();

        savePathText.setText(MainActivity.SETTING.getOutputPath());
        videoFormatText.setText(MainActivity.SETTING.getOutputFormat());
        // Uses the same two strings as the cache dialog, where index 1 stands for true.
        deleteCacheText.setText(MainActivity.SETTING.getRemoveCache() ? "是" : "否");

        savePath.setOnClickListener(new SavePathClickListener());
        videoFormat.setOnClickListener(new VideoFormatClickListener());
        deleteCache.setOnClickListener(new DeleteCacheClickListener());

        return view;
    }

    class SavePathClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // With no saved output path, browsing starts from the value SETTING.getSdcard()
            // returns.
            String path = MainActivity.SETTING.getOutputPath();
            if (null == path) {
                path = MainActivity.SETTING.getSdcard();
            }
            File file = new File(path);
            if (null != file) {
                // A folder opens as is. Any other path, a file or a folder that is gone, opens the
                // chooser at its parent folder, or at the root if that is gone too.
                if (file.isDirectory()) {
                    chooseFile(file);
                    return;
                }
                file = new File(file.getParent());
                if (file.isDirectory()) {
                    chooseFile(file);
                    return;
                }
            }
            file = new File("/");
            chooseFile(file);
        }
    }

    class VideoFormatClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Each choice keeps its leading dot; it is stored as the output format and appended
            // directly to the file name in VideoHolder.checkSaved, e.g. "clip" + ".mp4".
            final String[] CHOICES = { ".mp4", ".flv", ".raw" };
            new AlertDialog.Builder(activity)
                    .setTitle("选择视频封装格式").setItems(CHOICES, new VideoFormatItemListener(CHOICES))
                    .show();
        }

        class VideoFormatItemListener implements DialogInterface.OnClickListener {
            private final String[] items;

            VideoFormatItemListener(final String[] items) {
                super();
                this.items = items;
            }

            @Override
            public void onClick(DialogInterface dialogInterface, int position) {
                // Ignores positions outside the array so items[position] in the updater stays in
                // range.
                if (0 <= position && position < items.length) {
                    activity.runOnUiThread(new VideoFormatUpdater(items, position));
                }
            }

            class VideoFormatUpdater implements Runnable {
                private final String[] items;
                private final int position;

                VideoFormatUpdater(final String[] items, final int position) {
                    super();
                    this.items = items;
                    this.position = position;
                }

                @Override
                public void run() {
                    MainActivity.SETTING.setOutputFormat(items[position]);
                    videoFormatText.setText(items[position]);
                }
            }
        }
    }

    class DeleteCacheClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Order matters: the updater maps position 1 to true and any other position to false.
            final String[] CHOICES = { "否", "是" };
            new AlertDialog.Builder(activity)
                    .setTitle("合并之后删除缓存").setItems(CHOICES, new DeleteCacheItemListener(CHOICES))
                    .show();
        }

        class DeleteCacheItemListener implements DialogInterface.OnClickListener {
            private final String[] items;

            DeleteCacheItemListener(final String[] items) {
                super();
                this.items = items;
            }

            @Override
            public void onClick(DialogInterface dialogInterface, int position) {
                if (0 <= position && position < items.length) {
                    activity.runOnUiThread(new DeleteCacheUpdater(position, items));
                }
            }

            class DeleteCacheUpdater implements Runnable {
                private final int position;
                private final String[] items;

                DeleteCacheUpdater(final int position, final String[] items) {
                    super();
                    this.position = position;
                    this.items = items;
                }

                @Override
                public void run() {
                    // Stores a boolean and shows the chosen label, keeping the row text consistent
                    // with the setting.
                    MainActivity.SETTING.setRemoveCache(position == 1);
                    deleteCacheText.setText(items[position]);
                }
            }
        }
    }
}
