/*
 * Hosts three tab labels that each swap one of three fragments into a shared container, and keeps
 * two kinds of state in the app's folder on external storage: the rule list behind the scanner
 * adapter, and a small settings record. On creation it finds extra storage volume paths by
 * reflection, builds the adapter and fragments, loads saved rules or falls back to bundled
 * defaults, then shows the video tab. Going back to the video tab refreshes the video list and
 * rewrites the rules file, but only when the scanner fragment reports a change. A static instance
 * reference lets any caller post a toast onto the UI thread.
 */
package com.norsatec.videojoiner;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    public static final String PKG_NAME = "com.norsatec.videojoiner";
    /**
     * Taken from the external storage directory once, when the class is initialized.
     */
    public static final String DATA_PATH = Environment.getExternalStorageDirectory().getPath() + "/Android/data";
    public static final String PATTERNS_FILE = MainActivity.DATA_PATH + "/" + MainActivity.PKG_NAME + "/patterns.txt";
    /**
     * Static fields are initialized in text order, so DATA_PATH must stay above this line: the
     * Setting constructor and its SETTING_FILE field read it and would see null otherwise. The
     * constructor creates the app folder and loads the settings file before any onCreate runs.
     */
    public static final Setting SETTING = new Setting();

    private TextView vTextView; // 视频Tab标签
    private TextView vsTextView; // 搜索Tab标签
    private TextView sTextView; // 全局设置Tab标签
    private TextView sensor; // 传感器文本

    private VideoFragment vFragment; // 视频界面
    private VideoScannerFragment vsFragment; // 搜索界面
    private SettingFragment sFragment; // 全局设置界面

    private VideoScannerAdapter vsAdapter; // 搜索规则适配器

    /**
     * Set in onCreate. toast and ToastRunnable depend on it, so neither works before the first
     * activity is created.
     */
    private static MainActivity instance;


    
    public VideoFragment getVFragment() {
        return vFragment;
    }

    public VideoScannerFragment getVsFragment() {
        return vsFragment;
    }

    public SettingFragment getSFragment() {
        return sFragment;
    }

    public VideoScannerAdapter getVsAdapter() {
        return vsAdapter;
    }

    /**
     * Replaces whatever fragment currently sits in flCenter. The commit id it returns is ignored
     * by every caller here.
     */
    private int transactFragment(Fragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.flCenter, fragment);
        return transaction.commit();

    }

    private void addListeners() {
        vTextView.setOnClickListener(new VideoTabListener());
        vsTextView.setOnClickListener(new VideoScannerTabListener());
        sTextView.setOnClickListener(new SettingTabListener());
    }

    /**
     * The selected tab is marked by a white background and the other two by light tints. Each
     * listener repeats this pattern for its own tab.
     */
    class VideoTabListener implements View.OnClickListener {
        private final MainActivity activity = MainActivity.this;

        @Override
        public void onClick(View v) {
            activity.vTextView.setBackgroundColor(Color.WHITE);
            activity.vsTextView.setBackgroundColor(0xffe8f0ff);
            activity.sTextView.setBackgroundColor(0xffdfefff);
            activity.transactFragment(activity.vFragment);
            // The list refresh and the disk write both happen only when change() returns true, so
            // switching tabs without edits costs no file I/O.
            if (activity.vsFragment.change()) {
                activity.vFragment.updateListView(activity.vsAdapter);
                //更新视频列表界面
                activity.saveVsAdapter();
            }
        }
    }
                                     
    class VideoScannerTabListener implements View.OnClickListener {
        private final MainActivity activity = MainActivity.this;

        @Override
        public void onClick(View v) {
            activity.vTextView.setBackgroundColor(0xffe8f0ff);
            activity.vsTextView.setBackgroundColor(Color.WHITE);
            activity.sTextView.setBackgroundColor(0xffdfefff);
            activity.transactFragment(activity.vsFragment);
        }
    }

    class SettingTabListener implements View.OnClickListener {
        private final MainActivity activity = MainActivity.this;

        @Override
        public void onClick(View v) {
            activity.vTextView.setBackgroundColor(0xffe8f0ff);
            activity.vsTextView.setBackgroundColor(0xffe8f0ff);
            activity.sTextView.setBackgroundColor(0xfffefefe);
            activity.transactFragment(activity.sFragment);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);

        // 设置布局：
        setContentView(R.layout.main);

        // 初始化控件：
        vTextView = (TextView) findViewById(R.id.video);
        vsTextView = (TextView) findViewById(R.id.pattern);
        sTextView = (TextView) findViewById(R.id.setting);
        sensor = (TextView) findViewById(R.id.sensor);

        // Assigned before the storage probe and rule loading, because failures there report
        // through toast.
        instance = this;

        // 获取sd路径
        if (MainActivity.SETTING.getSdcard1() == null) {
            List<String> result = new ArrayList<String>();
            try {
                Class<?> storageManager;
                try {
                    storageManager = Class.forName("android.os.storage.StorageManager");
                } catch (ClassNotFoundException ex) {
                    // NoClassDefFoundError is an Error, not an Exception, so it escapes the catch
                    // below instead of being silently ignored.
                    throw new NoClassDefFoundError(ex.getMessage());
                }
                // 通过反射调用隐藏的getVolumePaths，跳过第一个（内置存储）
                String[] paths = (String[]) storageManager
                    .getDeclaredMethod("getVolumePaths")
                    .invoke(getSystemService(STORAGE_SERVICE));
                // Starts at index 1, skipping the first volume. For paths {"/storage/a",
                // "/storage/b", null} only "/storage/b" is kept.
                for (int i = 1; i < paths.length; i++) {
                    if (paths[i] != null) {
                        result.add(paths[i]);
                    }
                }
            } catch (Exception ex) {
            }
            // Any reflection failure leaves result empty, so sdcard1 becomes a zero-length array
            // rather than null.
            MainActivity.SETTING.setSdcard1(result.toArray(new String[result.size()]));
        }

        // 添加监听事件
        addListeners();

        vsAdapter = new VideoScannerAdapter(this);
        vFragment = new VideoFragment();
        vsFragment = new VideoScannerFragment();
        sFragment = new SettingFragment();

        // Saved rules are tried first. Bundled defaults are parsed only when nothing was loaded:
        // no file, an empty file, or a read error.
        loadVsAdapter();
        if (vsAdapter.getCount() < 1) {
            loadPatterns();
        }
        // Called once, after whichever source filled the adapter.
        vsAdapter.notifyDataSetChanged();

        vTextView.setBackgroundColor(Color.WHITE);
        transactFragment(vFragment);
    }

    
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Safe to call from background threads, since the message is shown through runOnUiThread on
     * the current instance.
     */
    public static void toast(Object msg) {
        instance.runOnUiThread(new ToastRunnable(msg));
    }

    /**
     * 从assets中加载默认的视频解析规则
     */
    private void loadPatterns() {
        try {
            // Decoded with the platform default charset, whereas the saved rules file is read and
            // written as UTF-8.
            InputStream is = getAssets().open("patterns.txt");
            byte[] data = new byte[is.available()];
            is.read(data);
            is.close();
            if (data != null) {
                vsAdapter.parse(new String(data));
            }
        } catch (Exception ex) {
            MainActivity.toast(ex);
        }
    }

    /**
     * 加载视频扫描模块的解析规则
     */
    public void loadVsAdapter() {
        try {
            byte[] data;
            File file = new File(MainActivity.PATTERNS_FILE);
            if (file.exists()) {
                // The length is cast to int, so the buffer matches the file size for any normal
                // rules file.
                int len = (int) file.length();
                // The whole file is read, however many rules it holds.
                data = new byte[len];
                RandomAccessFile fis = new RandomAccessFile(file, "r");
                // readFully loops until the buffer is full. A file that shrinks meanwhile raises
                // EOFException, which is caught and shown as a toast.
                fis.readFully(data);
                fis.close();
                vsAdapter.parse(new String(data, "utf-8"));
            }
        } catch (Exception ex) {
            MainActivity.toast(ex);
        }
    }

    /**
     * 保存视频扫描模块的解析规则
     */
    public void saveVsAdapter() {
        try {
            byte[] data;
            File file = new File(MainActivity.PATTERNS_FILE);
            // A directory occupying the file's path is removed first, so that RandomAccessFile can
            // create the file.
            if (file.isDirectory()) {
                file.delete();
            }
            File dir = new File(file.getParent());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < vsAdapter.getCount(); i++) {
                // Items are joined with no separator, so reading them back through parse depends
                // entirely on each item's toString text.
                sb.append(vsAdapter.getItem(i).toString());
            }
            data = sb.toString().getBytes("utf-8");
            RandomAccessFile fos = new RandomAccessFile(file, "rw");
            // Truncates first, so a shorter rule list leaves no tail of older bytes behind.
            fos.setLength(0);
            fos.write(data);
            fos.close();
        } catch (Exception e) {
            MainActivity.toast(e);
        }
    }


    /**
     * Holds the output folder, output extension and cache flag, persisted as three lines in a
     * hidden file. Every setter writes the file at once.
     */
    public static class Setting {
        private String outputPath = "/sdcard/videos"; // 输出文件夹
        private String outputFormat = ".mp4"; // 输出文件类型
        private boolean removeCache = false; // 是否删除缓存
        /**
         * Replaced in the constructor by the actual external storage path, when that path is
         * non-empty.
         */
        private String sdcard = "/sdcard"; // 默认SD卡路径
        private String sdcard1[]; // 外置SD卡路径
        /**
         * Instance field initializers run before the constructor body, so load() already sees this
         * path.
         */
        private String SETTING_FILE = MainActivity.DATA_PATH + "/" + MainActivity.PKG_NAME + "/.setting";
        
        public String getOutputPath() {
            return outputPath;
        }

        public String getOutputFormat() {
            return outputFormat;
        }

        public boolean getRemoveCache() {
            return removeCache;
        }

        public void setOutputPath(String path) {
            outputPath = path;
            save();
        }

        public void setOutputFormat(String format) {
            outputFormat = format;
            save();
        }

        public void setRemoveCache(boolean cache) {
            removeCache = cache;
            save();
        }

        public String getSdcard() {
            return sdcard;
        }
        /**
         * Package-private. Only the storage probe in onCreate sets it.
         */
        void setSdcard1(String[] sdcard1) {
            this.sdcard1 = sdcard1;
        }
        public String[] getSdcard1() {
            return sdcard1;
        }
        
        public Setting() {
            String sdcard = Environment.getExternalStorageDirectory().getPath();
            if (sdcard != null && sdcard.length() > 0) {
                // Drops one trailing slash, so "/storage/x/" becomes "/storage/x", while a bare
                // "/" is kept as is.
                if (sdcard.length() > 1 && sdcard.endsWith("/")) {
                    this.sdcard = sdcard.substring(0, sdcard.length() - 1);
                } else {
                    this.sdcard = sdcard;
                }
            }
            File file = new File(MainActivity.DATA_PATH + "/" + MainActivity.PKG_NAME);
            if (!file.exists()) {
                file.mkdirs();
            }
            load();
        }
        /**
         * Reads up to three newline-separated lines in the order save writes them. Missing lines
         * keep their defaults, and any error is swallowed.
         */
        private void load() {
            try {
                byte[] data;
                File file = new File(SETTING_FILE);
                if (file.exists()) {
                    int len = (int) file.length();
                    // Caps the read at 4096 bytes. A larger file is cut off there.
                    len = len > 1024 * 4 ? (1024 * 4) : len; // 最大支持4K
                    data = new byte[len];
                    RandomAccessFile fis = new RandomAccessFile(file, "r");
                    fis.read(data);
                    fis.close();
                    String conf = new String(data, "utf-8");
                    if (conf != null) {
                        String[] confs = conf.split("\n");
                        // The saved output path is used only if it still names an existing
                        // directory. Otherwise the default stays.
                        if (confs.length > 0 && confs[0] != null && new File(confs[0]).isDirectory()) {
                            outputPath = confs[0];
                        }
                        if (confs.length > 1 && confs[1] != null) {
                            outputFormat = confs[1];
                        }
                        if (confs.length > 2 && confs[2] != null) {
                            // Only the exact text "true" enables the flag. "True" or an empty line
                            // gives false.
                            removeCache = "true".equals(confs[2]);
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
        /**
         * Writes e.g. "/sdcard/videos\n.mp4\nfalse" with no trailing newline, so load's split
         * yields exactly three entries.
         */
        private void save() {
            try {
                File file = new File(SETTING_FILE);
                if (file.isDirectory()) {
                    file.delete();
                }
                StringBuffer sb = new StringBuffer();
                sb.append(outputPath).append("\n");
                sb.append(outputFormat).append("\n");
                sb.append(removeCache);
                byte[] data = sb.toString().getBytes("utf-8");
                RandomAccessFile fos = new RandomAccessFile(file, "rw");
                fos.setLength(0);
                fos.write(data);
                fos.close();
            } catch (Exception e) {
                // Reports through MainActivity.toast, which needs an activity instance to exist.
                MainActivity.toast(e);
            }
        }
    }

    
    static class ToastRunnable implements Runnable {
        private final Object msg;

        @Override
        public void run() {
            // A null message is shown as the text "null". Exceptions appear through their
            // toString, i.e. class name plus message.
            Toast.makeText(MainActivity.instance.getApplicationContext(),
                           msg == null ? "null" : msg.toString(),
                           Toast.LENGTH_SHORT).show();
        }

        ToastRunnable(Object msg) {
            super();
            this.msg = msg;
        }
    }
}
