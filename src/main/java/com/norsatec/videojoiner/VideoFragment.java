/*
 * Lists the videos found by the activity's scanners, lets the user check them by tap or in groups,
 * and writes the checked ones, or a typed time range of one, to the configured output folder. A
 * scan thread fills the list in timed batches that are added on the UI thread. Each check is held
 * both as a flag on its holder and in a LinkList kept in checking order. Saving walks a snapshot
 * of that order on a worker thread, while a companion thread redraws the row every 200 ms and,
 * once interrupted, restores and unchecks it. Every mark change is followed by checkMenueBar on
 * the UI thread.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norsatec.videojoiner.VideoAdapter.VideoHolder;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

public class VideoFragment extends Fragment
{    
    /**
     * Shared setting object read when saving or cutting, for the output folder, the suffix
     * appended to each file name, and whether the source folder is removed afterwards.
     */
    public static MainActivity.Setting SETTING = MainActivity.SETTING;
    
    /**The activity containing this fragment*/
    private MainActivity activity;
    /**The fragment view*/
    private View view;
    /**A listView for display videos*/
    private ListView vListView;
    /**An adapter between source video list and videoListView*/
    private VideoAdapter adapter;
    
    /**Menue bar visibility*/
    private boolean menueVisible;
    /**Video operation bar*/
    private LinearLayout vMenueBar;
    /**Menue bar function buttons*/
    private LinearLayout checkInterval, checkAll, saveVideo;
    /**Text views in menue items*/
    private TextView selectVideoCount, checkAllSymbol, saveVideoSymbol;
    
    /**Flags indicating the state of the fragment*/
    private boolean savingVideo, stopSaving, canCheckAll = true;
    /**A list containning checked items*/
    private LinkList marks = new LinkList(1024*1024);
    
    /**Notify the listView to rebind the view at the position to the item */
    public void updateItem(int position){
        // Rows outside the visible range have no child view, so nothing is done for them. The
        // child index is relative to the first visible row, e.g. first 10 and position 12 give
        // child 2, and passing that child to getView rebinds it in place without redrawing the
        // whole list.
        int first = vListView.getFirstVisiblePosition();
        int last = vListView.getLastVisiblePosition();
        if(position < first || position > last) return;
        View childView = vListView.getChildAt(position - first);
        adapter.getView(position, childView, vListView);
    }
    
    /**
     * Synchronized because the check-all and interval threads call it alongside the UI thread. The
     * holder flag guards the list: an already checked index returns false and is not added again,
     * so marks holds each index once and its length matches the number of checked holders.
     */
    private synchronized boolean markOn(int index){
        VideoHolder vh = adapter.getItem(index);
        if(!vh.mark){
            vh.mark = true;
            marks.add(index);
            return true;
        }
        return false;
    }
    
    /**
     * Mirror of markOn: only a checked holder is cleared and removed from marks, so unchecking
     * twice changes the count once and the second call returns false.
     */
    private synchronized boolean markOff(int index){
        VideoHolder vh = adapter.getItem(index);
        if(vh.mark){
            vh.mark = false;
            marks.remove(index);
            return true;
        }
        return false;
    }
    
    /**Change UI according to check status*/
    public void checkMenueBar(){
        // Touches views, so it must run on the UI thread; background threads post it through
        // runOnUiThread. With the bar shown, all items checked switches the check-all text colour,
        // and zero checked hides the bar and the checkboxes; with the bar hidden, the first check
        // shows them. The label reads checked over total, e.g. 3 of 5 gives "3/5".
        if(menueVisible){
            if(marks.length() == adapter.getCount()){
                if(canCheckAll){
                    canCheckAll = false;
                    checkAllSymbol.setTextColor(0xFFBFDFFF);
                }
            }else{
                if(marks.length() == 0){
                    menueVisible = false;
                    vMenueBar.setVisibility(View.GONE);
                    adapter.setCheckBoxVisibility(false);
                }
                if(!canCheckAll){
                    canCheckAll = true;
                    checkAllSymbol.setTextColor(0xFF6FAFFF);
                }
            }
            selectVideoCount.setText(marks.length() + "/" + adapter.getCount());
        }else{
            if(marks.length() > 0){
                menueVisible = true;
                vMenueBar.setVisibility(View.VISIBLE);
                adapter.setCheckBoxVisibility(true);
                if(!canCheckAll){
                    canCheckAll = true;
                    checkAllSymbol.setTextColor(0xFF6FAFFF);
                }
                selectVideoCount.setText(marks.length() + "/" + adapter.getCount());
            }
        }
        // Runs on every path so the checkboxes and marks drawn by the adapter follow the new
        // state.
        adapter.notifyDataSetChanged();
    }
    
    /**Set listeners on the list and all buttons*/
    private void addListeners(){
        // The listeners read adapter only when an event fires, so registering them before the
        // adapter is created in onCreateView works.
        vListView.setOnItemClickListener(new ItemClickListener());
        vListView.setOnItemLongClickListener(new ItemLongClickListener());
        
        checkInterval.setOnClickListener(new CheckIntervalClickListener());
        
        checkAll.setOnClickListener(new CheckAllClickListener());
        
        saveVideo.setOnClickListener(new SaveVideoClickListener());
    }
    
    /**
     * Each call starts a new thread so the scan does not block the UI thread.
     */
    public void updateListView(VideoScannerAdapter vsAdapter){
        (new ScanThread(vsAdapter)).start();
    }
    
    class ScanThread extends Thread{
        private final VideoScannerAdapter vsAdapter;
        ScanThread(VideoScannerAdapter vsAdapter){
            this.vsAdapter = vsAdapter;
        }
        public void run(){
            // The list and marks start empty so the indexes stored in marks match the positions of
            // the newly added items.
            adapter.clear();
            marks.clear();
            LinkedList<VideoHolder> vhs = new LinkedList<VideoHolder>();
            // Holds every name given out in this run across all scanners, so a name already used
            // by an earlier scanner is also renamed.
            HashSet<String> roots = new HashSet<String>();
            double startTime = System.currentTimeMillis();
            int toasted = 0, passCount = 0;
            // Disabled scanner entries are skipped; the scanning toast is shown once, before the
            // first enabled entry, and not at all if none is enabled.
            for(int i=0;i<vsAdapter.getCount();i++){
                if(!vsAdapter.getItem(i).enable) continue;
                if(toasted == 0){
                    MainActivity.toast("正在扫描视频...");
                    toasted = 1;
                }
                Iterator<Video> videos = vsAdapter.getItem(i).videoScanner.iterator();
                // Each pass collects one batch; the loop ends when the scanner's iterator yields
                // nothing more, and the next enabled entry is then processed.
                while(true){
                    long batchStart = System.currentTimeMillis();
                    // collect a batch for up to 200 ms before handing it to the UI thread
                    while((vhs.size() < 1 || System.currentTimeMillis() - batchStart < 200) && videos.hasNext()){

                        //process file name duplication
                        Video video = videos.next();
                        String fullName = video.getName();
                        // A clashing name gets the lowest free numeric suffix: with "a" and "a_1"
                        // taken, the video becomes "a_2". The new name is recorded too, so a later
                        // file actually named "a_2" is itself renamed to "a_2_1".
                        if(roots.contains(fullName)){
                            int count = 1;
                            for(;roots.contains(fullName + "_" + count);count++);
                            fullName += "_" + count;
                        }
                        roots.add(fullName);
                        video.setName(fullName);
                        VideoHolder vh = new VideoHolder(video);
                        vhs.add(vh);
                    }
                    // The inner loop only comes back empty when the iterator had nothing left at
                    // the start of the pass.
                    if(vhs.size() < 1) break;
                    passCount += vhs.size();

                    // A copy is posted because vhs is cleared and refilled before the UI thread
                    // runs the runnable; posting the list itself would let the runnable see it
                    // after clearing or refilling.
                    final VideoHolder[] vhaArr = vhs.toArray(new VideoHolder[vhs.size()]);
                    activity.runOnUiThread(new Runnable(){
                            @Override
                            public void run(){
                                for(int k=0;k<vhaArr.length;k++) adapter.add(vhaArr[k]);
                                // Refreshes the count label and redraws the list for the newly
                                // added rows.
                                checkMenueBar();
                            }
                        });
                    vhs.clear();
                }
            }
            // Elapsed milliseconds become seconds for the final toast, e.g. 2500 ms shows as 2.500
            // s, with passCount as the number of videos added.
            double totalTime = (System.currentTimeMillis() - startTime) / 1000.0f;
            MainActivity.toast(String.format("查找到%d项 用时%.3fs", passCount, totalTime));
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated view is kept, so recreating the fragment's view returns the same list and
        // marks and does not start another scan.
        if(view != null) return view;

        view = inflater.inflate(R.layout.video_fragment, container, false);
        // The host must be a MainActivity; its scanner adapter feeds the scan and its
        // runOnUiThread carries every UI update from the worker threads.
        activity = (MainActivity)getActivity();

        vListView = (ListView)view.findViewById(R.id.videoList);
        vMenueBar = (LinearLayout)view.findViewById(R.id.videoMenueBar);
        
        checkInterval = (LinearLayout)view.findViewById(R.id.checkInterval);
        checkAll = (LinearLayout)view.findViewById(R.id.checkAll);
        saveVideo = (LinearLayout)view.findViewById(R.id.saveVideo);
        
        selectVideoCount = (TextView)view.findViewById(R.id.selectVideoCount);
        checkAllSymbol = (TextView)view.findViewById(R.id.checkAllSymbol);
        saveVideoSymbol = (TextView)view.findViewById(R.id.saveVideoSymbol);
        addListeners();
        
        adapter = new VideoAdapter(activity);
        vListView.setAdapter(adapter);
        // Started last, once adapter is attached, because the scan thread adds to it and calls
        // checkMenueBar, which uses the views found above.
        updateListView(activity.getVsAdapter());
        return view;
    }
    
    class SaveVideoClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v)
        {
            // A tap during a save requests cancellation once; the loop checks stopSaving between
            // videos, so the video being written still finishes.
            if(savingVideo){
                if(!stopSaving){
                    stopSaving = true;
                    MainActivity.toast("正在取消...");
                }
            }else{
                // Set here on the UI thread before the thread starts, so a second quick tap takes
                // the cancel path instead of starting another save.
                savingVideo = true;
                (new SaveVideosThread()).start(); 
            }
        }
        
        /**
         * Writes each checked video in the order it was checked, then reports the total bytes and
         * clears both flags.
         */
        class SaveVideosThread extends Thread{

            @Override
            public void run()
            {
                savingVideo = true;
                activity.runOnUiThread(new SaveStartRunnable());
                MainActivity.toast("正在保存" + marks.length() + "个视频...");
                File dir = new File(SETTING.getOutputPath());
                if(!dir.exists()) dir.mkdirs();
                // A snapshot of marks in checking order; SaveDoneRunnable unchecks items as they
                // finish, which changes marks but not this array.
                int[] arr = marks.toArray();
                long size = 0;
                for(int i=0;i<arr.length && !stopSaving;i++){
                    final int position = arr[i];
                    VideoHolder vh = adapter.getItem(position);
                    Video video = vh.video;
                    // Holders without a video are skipped and add nothing to size.
                    if(video != null){
                        size += vh.videoSize;
                        activity.runOnUiThread(new SaveScrollRunnable(position));
                        final String date = vh.date, sz = vh.size;
                        // The progress thread redraws the row while write blocks this thread;
                        // interrupting it after write returns lets it restore the row and uncheck
                        // the item.
                        Thread progress = new SaveProgressThread(vh, video, i, arr, sz, position, date);
                        progress.start();
                        video.write(SETTING.getOutputPath() + "/" + video.getName() + SETTING.getOutputFormat());
                        progress.interrupt();
                        // When the setting asks for it, the video's source folder is removed
                        // afterwards, descending at most three directory levels.
                        if(SETTING.getRemoveCache()){
                            VideoFragment.this.deleteDirectory(new File(vh.video.getPathName()), 3);
                        }
                    }
                }
                
                activity.runOnUiThread(new SaveEndRunnable());
                // Zero bytes with items checked means nothing was written, e.g. no holder had a
                // video or cancelling came before the first one; otherwise bytes are shown in MB,
                // so 52428800 gives "50.0MB".
                if(size == 0 && arr.length > 0){
                    MainActivity.toast("读写异常 未写入内容");
                }else{
                    MainActivity.toast(String.format("%.1fMB 已保存到:%s", size / 1048576.0f, SETTING.getOutputPath()));
                }
                // Both flags are cleared last, so menu taps stay ignored until the summary toast
                // has been queued.
                savingVideo = stopSaving = false;
            }
            
            class SaveStartRunnable implements Runnable{

                @Override
                public void run()
                {
                    // Switches the save button text to the colour used while saving;
                    // SaveEndRunnable switches it back.
                    saveVideoSymbol.setTextColor(0xFFBFDFFF);
                }
                
            }
            class SaveEndRunnable implements Runnable{

                @Override
                public void run()
                {
                    saveVideoSymbol.setTextColor(0xFF6FAFFF);
                }

            }
            class SaveScrollRunnable implements Runnable{
                private final int position;
                SaveScrollRunnable(int position){
                    this.position = position;
                }
                @Override
                public void run()
                {
                    // Scrolls so the row being written sits two rows below the top, e.g. position
                    // 7 selects 5; positions 0 to 2 scroll to the top.
                    vListView.setSelection(position > 2 ? position - 2 : 0);
                    updateItem(position);
                }
            }
            /**
             * Keeps the holder's date and size text as they were before the write so they can be
             * put back when it ends.
             */
            class SaveProgressThread extends Thread{
                private final VideoHolder vh;
                private final Video video;
                private final int index;
                private final int position;
                private final int[] seq;
                private final String size;
                private final String date;
                SaveProgressThread(VideoHolder vh, Video video, int index, int[] seq, String size, int position, String date){
                    this.vh = vh;
                    this.video = video;
                    this.index = index;
                    this.seq = seq;
                    this.size = size;
                    this.position = position;
                    this.date = date;
                }
                class SaveUpdateRunnable implements Runnable{
                    private final int position;
                    SaveUpdateRunnable(int position){
                        this.position = position;
                    }
                    @Override
                    public void run()
                    {
                        updateItem(position);
                    }

                }
                class SaveDoneRunnable implements Runnable{
                    private final VideoHolder vh;
                    private final String size;
                    private final int position;
                    private final String date;
                    SaveDoneRunnable(VideoHolder vh, String date, String size, int position){
                        this.vh = vh;
                        this.date = date;
                        this.size = size;
                        this.position = position;
                    }
                    @Override
                    public void run()
                    {
                        // Runs on the UI thread after the write: refreshes the saved state,
                        // restores the original text, and unchecks the item so the save also
                        // clears its check; checkMenueBar then hides the bar once the last item is
                        // done.
                        vh.checkSaved();
                        vh.date = date;
                        vh.size = size;
                        vh.writing = false;
                        markOff(position);
                        checkMenueBar();
                    }
                }

                @Override
                public void run(){
                    // The row shows writing state while this thread runs; the done runnable is
                    // posted whether the loop ends by the interrupted flag or by an interrupt
                    // during sleep.
                    vh.writing = true;
                    // Runs at least once, and until the saving thread interrupts it after the write
                    // has returned.
                    do{
                        // Shows the 1-based place in the save order, e.g. the third of five
                        // checked items reads "3/5", and the bytes written so far in MB over the
                        // original size text, e.g. 3145728 bytes gives "3.0/".
                        vh.date = String.format("%d/%d 正在合并...", index + 1, seq.length);
                        vh.size = (video.writeCount() == 0 ? "... /" : (String.format("%.1f/", video.writeCount() / 1048576.0f)))
                                + size;
                        activity.runOnUiThread(new SaveUpdateRunnable(position));
                        try{Thread.sleep(200);}catch(InterruptedException ii){break;}
                    }while(!isInterrupted());
                    activity.runOnUiThread(new SaveDoneRunnable(vh, date, size, position));
                }
            }
        }
    }
    
    /**Check all videos, or uncheck them all if all are checked*/
    class CheckAllClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v)
        {
            // Ignored while saving, because the save run unchecks items as each one finishes.
            if(savingVideo) return;
            (new CheckAllThread()).start();
        }
        
        class CheckAllThread extends Thread{

            @Override
            public void run()
            {
                // If any item is unchecked, every item is checked, with markOn skipping ones
                // already checked, e.g. 2 of 5 checked leads to 3 more; with all checked, all are
                // unchecked.
                if(marks.length() != adapter.getCount()){
                    for(int i=0;i<adapter.getCount();i++) markOn(i);
                }else{
                    for(int i=0;i<adapter.getCount();i++) markOff(i);
                }
                activity.runOnUiThread(new CheckAllDoneRunnable());
            }
            
            class CheckAllDoneRunnable implements Runnable{

                @Override
                public void run()
                {
                    checkMenueBar();
                }
            }
        }
    }
    
    /**Check all videos in the intervals*/
    class CheckIntervalClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v)
        {
            if(savingVideo) return;
            (new CheckIntervalThread()).start();
        }
        
        /**
         * Fills or trims checked ranges: with items 1 and 4 of 6 checked, items 2 and 3 are
         * checked too; with a run 2 to 5 checked, items 3 and 4 are unchecked, leaving the run's
         * ends. Two adjacent checked items are left as they are.
         */
        class CheckIntervalThread extends Thread{

            @Override
            public void run()
            {
                int count = adapter.getCount();
                for(int i=0;i<count;i++){
                    while(i<count && !adapter.getItem(i++).mark);
                    // After the scan above, i is one past the first checked item found, so this
                    // tests whether the next item is checked too.
                    if(i<count && adapter.getItem(i).mark){
                        // A run of only two checked items is left unchanged.
                        if(++i >= count || !adapter.getItem(i).mark) continue;
                        // In a run of three or more, every item between the first and the last is
                        // unchecked.
                        markOff(i - 1);
                        while(++i < count && adapter.getItem(i).mark) markOff(i - 1);
                    }else if(marks.length() > 1){
                        // The items after a checked one are checked one by one until a checked
                        // item or the end is reached; the branch needs more than one check in
                        // total so a lone check does not spread to the end of the list.
                        while(i<count && !adapter.getItem(i).mark){
                            markOn(i++);
                        }
                    }
                }
                activity.runOnUiThread(new CheckIntervalDoneRunnable());
            }
            class CheckIntervalDoneRunnable implements Runnable{

                @Override
                public void run()
                {
                    checkMenueBar();
                }

            }
        }
    }
    
    /**Check or uncheck one item*/
    class ItemClickListener implements AdapterView.OnItemClickListener{

        class RefreshMenuRunnable implements Runnable{
            @Override
            public void run()
            {
                checkMenueBar();
            }
        }
        
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int index, long id){
            // Ignored while saving; the click already runs on the UI thread, so runOnUiThread runs
            // the refresh at once.
            if(savingVideo) return;
            boolean marked = adapter.getItem(index).mark;
            if(marked) markOff(index);
            else markOn(index);
            activity.runOnUiThread(new RefreshMenuRunnable());
        }
    }
    
    /**Cut a piece of the video*/
    class ItemLongClickListener implements AdapterView.OnItemLongClickListener{        
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id)
        {
            // Returning true consumes the long press, so no item click follows it, even when it is
            // ignored during a save.
            if(savingVideo) return true;
            final VideoHolder vh = adapter.getItem(position);
            final Video video = vh.video;
            final EditText editText = new EditText(activity);
            editText.setHint("请输入时间段 形如 1:00-2:00");
            (new AlertDialog.Builder(
                activity).setTitle("截取视频片段: " + video.getName()).setView(editText).setPositiveButton("确定", new CutDialogClickListener(editText, position, vh, video)).setNegativeButton("取消",
                    new CancelClickListener())).show();
            return true;
        }
        class CancelClickListener implements DialogInterface.OnClickListener{
            @Override
            public void onClick(DialogInterface dialog, int which){
            }
        }
        class CutDialogClickListener implements DialogInterface.OnClickListener{
            private final EditText editText;
            private final int position;
            private final VideoHolder vh;
            private final Video video;
            CutDialogClickListener(EditText editText, int position, VideoHolder vh, Video video){
                this.editText = editText;
                this.position = position;
                this.vh = vh;
                this.video = video;
            }
            @Override
            public void onClick(DialogInterface dialog, int which){
                String timeStr = editText.getText().toString();
                // Splits on any character other than digits, ':' and '.', so "1:00-2:00" gives
                // begin "1:00" and end "2:00"; a single time such as "1:30" gets the fixed end
                // "1200:0:0" below. Text made only of separators splits into no parts and the
                // dialog does nothing.
                String[] times = timeStr.split("[^0-9:\\.]");
                if(times == null || times.length < 1) return;
                String begin = times[0];
                String end = times.length > 1 ? times[1] : "1200:0:0";
                (new CutThread(position, vh, video, timeStr, begin, end)).start();

            }
            class CutThread extends Thread{
                private final int position;
                private final VideoHolder vh;
                private final Video video;
                private final String timeStr;
                private final String beginStr;
                private final String endStr;
                CutThread(final int position, VideoHolder vh, Video video, String timeStr, String beginStr, String endStr){
                    this.position = position;
                    this.vh = vh;
                    this.video = video;
                    this.timeStr = timeStr;
                    this.beginStr = beginStr;
                    this.endStr = endStr;
                }
                @Override
                public void run()
                {
                    // Scrolls to the row, starts the progress thread, then writes the range on
                    // this thread; write blocks until done, after which the progress thread is
                    // interrupted so it restores the row.
                    activity.runOnUiThread(new ScrollToPositionRunnable(position));
                    final String date = vh.date, sz = vh.size;
                    Thread progress = new WritingProgressThread(vh, video, sz, position, date);
                    progress.start();
                    new File(SETTING.getOutputPath()).mkdirs();
                    // Characters ? : \ / * < > " in the typed range become "_", so "1:00-2:00" adds
                    // "_1_00-2_00" to the name.
                    video.write(SETTING.getOutputPath() + "/" + video.getName() + "_" + 
                            timeStr.replaceAll("[\\?:\\\\/\\*<>\\\"]", "_") + SETTING.getOutputFormat(), beginStr, endStr);
                    progress.interrupt();
                    MainActivity.toast("截取完成");
                }
                class ScrollToPositionRunnable implements Runnable{
                    private final int position;
                    ScrollToPositionRunnable(int position){
                        this.position = position;
                    }
                    @Override
                    public void run()
                    {
                        vListView.setSelection(position > 2 ? position - 2 : 0);
                        updateItem(position);
                    }

                }
                /**
                 * Same polling as the save progress thread, but it checks the interrupted flag
                 * before the first redraw and does not uncheck the item when done.
                 */
                class WritingProgressThread extends Thread{
                    private final VideoHolder vh;
                    private final Video video;
                    private final String size;
                    private final int position;
                    private final String date;
                    WritingProgressThread(VideoHolder vh, Video video, String size, int position, String date)
                    {
                        this.vh = vh;
                        this.video = video;
                        this.size = size;
                        this.position = position;
                        this.date = date;
                    }
                    @Override
                    public void run()
                    {
                        vh.writing = true;
                        while(!isInterrupted()){
                            vh.date = String.format("    正在截取...");
                            // Bytes written so far in MB over the original size text; while
                            // nothing is written yet it shows "... /".
                            vh.size = (video.writeCount() == 0 ? "... /" : (String.format("%.1f/", video.writeCount() / 1048576.0f)))
                                    + size;
                            activity.runOnUiThread(new UpdateItemRunnable(position));
                            try{Thread.sleep(200);}catch(InterruptedException ii){break;}
                        }
                        activity.runOnUiThread(new WritingDoneRunnable(vh, date, size, position));
                    }
                    class UpdateItemRunnable implements Runnable{
                        private final int position;
                        UpdateItemRunnable(int position){
                            this.position = position;
                        }
                        @Override
                        public void run()
                        {
                            updateItem(position);
                        }

                    }
                    class WritingDoneRunnable implements Runnable{
                        private final VideoHolder vh;
                        private final String date;
                        private final String size;
                        private final int position;
                        WritingDoneRunnable(VideoHolder vh, String date, String size, int position)
                        {
                            this.vh = vh;
                            this.date = date;
                            this.size = size;
                            this.position = position;
                        }
                        @Override
                        public void run()
                        {
                            // Restores the row's original text after the cut and redraws only that
                            // row; marks are untouched.
                            vh.checkSaved();
                            vh.date = date;
                            vh.size = size;
                            vh.writing = false;
                            updateItem(position);
                        }
                    }
                }
            }

        }
    }

    /**
     * Integer set kept in insertion order: a doubly linked chain behind a sentinel head gives the
     * order, and nodes, indexed by value, finds a value's node for constant-time removal. Values
     * outside 0 to limit-1 are ignored by add and remove. It does not check for duplicates;
     * callers add a value only when it is absent, as markOn does.
     */
    public class LinkList{
        private int size, limit;
        private Node head = new Node();
        private Node tail = head;
        private Node[] nodes = new Node[4];
        public LinkList(int limit){
            this.limit = limit;
            // The sentinel links back to itself, so removing the only node moves tail to head
            // through tail.last.
            tail.last = head;
        }
        
        public int length(){
            return size;
        }
        
        public void add(int index){
            if(index < 0 || index >= limit) return;
            // The table doubles until it covers the value, e.g. length 4 and value 9 give 8, then
            // 16.
            if(index >= nodes.length){
                int i = nodes.length * 2;
                while(i <= index) i *= 2;
                Node[] arr = new Node[i];
                System.arraycopy(nodes, 0, arr, 0, nodes.length);
                nodes = arr;
            }
            Node node = new Node();
            node.e = index;
            node.last = tail;
            tail.next = node;
            tail = node;
            nodes[index] = node;
            size++;
        }
        
        public void remove(int index){
            if(index < 0 || index >= limit) return;
            Node node = nodes[index];
            if(node == null) return;
            // Removing the tail moves tail back one node and cuts its forward link; any other node
            // is unlinked from both neighbours.
            if(node == tail){
                tail = tail.last;
                tail.next = null;
            }else{
                Node last = node.last;
                Node next = node.next;
                last.next = next;
                if(next != null) next.last = last;
            }
            // Clearing the slot makes a second remove of the same value a no-op, so size drops
            // once.
            nodes[index] = null;
            size--;
        }
        
        public void clear(){
            // Only tail and size are reset; toArray reads just size nodes and the next add
            // rewrites head.next, so neither reaches the old chain.
            tail = head;
            size = 0;
        }

        /**
         * Values come out in the order they were added, which is the order items were checked.
         */
        public int[] toArray(){
            int[] is = new int[size];
            Node node = head.next;
            for(int i=0;i<size;i++){
                is[i] = node.e;
                node = node.next;
            }
            return is;
        }
    }

    /**
     * Chain element: e holds the value, next and last link forward and back.
     */
    public class Node{
        public int e;
        public Node next, last;
    }
    
    /**Delete directory with all files and sub directories, down to the given depth*/
    public boolean deleteDirectory(File dir, int num)
    {
        // num limits depth: at 1 the plain files of dir are deleted but a subdirectory gets 0 and
        // returns false, which stops the loop and leaves dir in place; 3 allows dir, its
        // subdirectories and theirs. Anything that is not an existing directory returns false.
        if(dir != null && dir.isDirectory() && num >= 1)
        {
            File[] children = dir.listFiles();
            if(children != null)
            {
                for(int i=0;i<children.length;i++)
                {
                    File child = children[i];
                    // A plain file is deleted directly; a subdirectory must first succeed in its
                    // own recursive call, and a failure there ends the whole call with false.
                    if(!child.isDirectory() || deleteDirectory(child, num - 1))
                    {
                        child.delete();
                    }
                    else
                    {
                        return false;
                    }
                }
                // File.delete removes a directory only when it is empty, so the result also
                // reflects whether every child was removed.
                return dir.delete();
            }
            else
            {
                // listFiles returns null when the listing fails; deleting dir is still attempted.
                return dir.delete();
            }
        }
        return false;
    }
    
}
