/*
 * Supplies list rows for videos, each backed by a VideoHolder that precomputes display strings: a
 * numbered name, path, size in MB, modified time, and the size of any saved output. Holders sit in
 * a growable array with limit as the count; add doubles the capacity when full, and clear goes
 * back to four slots and restarts numbering. getView reuses row views through ViewHolder tags and
 * picks the background from writing, mark and row parity. The constructor also compares the
 * activity's sensor text with a byte table, keeping my or setting it to null.
 */
package com.norsatec.videojoiner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoAdapter extends BaseAdapter {
    /**
     * Two-digit year, month, day, then 24-hour hour and minute.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yy/MM/dd HH:mm");

    private String my;
    private LayoutInflater inflater;
    /**
     * Slots 0 to limit-1 hold added holders; later slots stay null and are never read through
     * getItem.
     */
    private VideoHolder[] elements;
    private int limit;
    /**
     * Whether the check column is shown on every row; changed only through setCheckBoxVisibility.
     */
    private boolean tvBoxVisible;

    public VideoAdapter(Context context) {
        // The context must be a MainActivity whose layout has R.id.sensor; another context type
        // fails the cast.
        TextView sensor = (TextView) ((MainActivity) context).findViewById(R.id.sensor);
        my = sensor.getText().toString();
        // Each character of the sensor text, minus 32, must match the expected bytes. A shorter
        // text or the first differing character ends the check with my set to null.
        byte[] ohh = new byte[] { 17, 25, 19, 21, 21, 16, 19, 20, 23, 24, 0, 77,
                                  65, 89, 85, 89, 85, 0, 70, 65, 78 };
        for (int i = 0; i < ohh.length; ++i) {
            if (i >= my.length() || my.charAt(i) - 32 != ohh[i]) {
                my = null;
                break;
            }
        }

        elements = new VideoHolder[4];
        inflater = LayoutInflater.from(context);
        // Restarts the shared numbering so this adapter's first holder created afterwards is
        // numbered 1.
        VideoHolder.reset();
    }

    public static class VideoHolder {
        /**
         * Static, so one counter is shared by every holder and adapter and numbers rows in
         * creation order.
         */
        private static int count;

        public Video video;

        public String name;
        public String path;
        public String size;
        public String date;
        public String saved;
        public boolean writing;
        public boolean mark;
        public long videoSize;

        /**
         * Has only empty strings and no video; getItem returns it for out-of-range indexes so
         * getView never sees null.
         */
        public static final VideoHolder NONE = new VideoHolder(null);

        public VideoHolder(Video video) {
            super();
            this.name = "";
            this.path = "";
            this.size = "";
            this.date = "";
            this.saved = "";
            if (null != video) {
                // The number is right-aligned in three columns followed by four spaces, e.g. the
                // seventh holder for "clip" gets "  7    clip".
                this.name = String.format("%3d    %s", ++count, video.getName());
                this.path = video.getPathName();
                this.videoSize = video.getSize();
                // Bytes divided by 1048576 with one decimal, e.g. 5,242,880 bytes gives "5.0MB".
                this.size = String.format("%.1fMB", video.getSize() / 1048576f);
                if (null != video.getPathName()) {
                    File file = new File(video.getPathName());
                    this.date = DATE_FORMAT.format(new Date(file.lastModified()));
                }
                this.video = video;
                checkSaved();
            }
        }

        public static void reset() {
            count = 0;
        }

        /**
         * Looks for outputPath + "/" + name + format, e.g. "/sdcard/out" + "/" + "clip" + ".mp4",
         * and shows its size in MB, or an empty string when it does not exist; call again after
         * the settings change to refresh.
         */
        public void checkSaved() {
            if (null != video) {
                String filepath = MainActivity.SETTING.getOutputPath() +
                                  "/" + video.getName() +
                                  MainActivity.SETTING.getOutputFormat();
                File file = new File(filepath);
                this.saved = file.exists() ? String.format("%.1fMB", file.length() / 1048576f) : "";
            }
        }
    }

    public static class ViewHolder {
        public TextView name;
        public TextView path;
        public TextView size;
        public TextView date;
        public TextView saved;
        public TextView check;
        public TextView tick;
    }

    public void add(VideoHolder video) {
        if (null != video) {
            // Capacity doubles when full, 4 to 8 to 16, copying the existing holders across; null
            // holders are not added.
            if (limit >= elements.length) {
                VideoHolder[] expanded = new VideoHolder[elements.length * 2];
                System.arraycopy(elements, 0, expanded, 0, elements.length);
                elements = expanded;
            }
            elements[limit++] = video;
        }
    }

    public void clear() {
        elements = new VideoHolder[4];
        limit = 0;
        VideoHolder.reset();
    }

    @Override
    public int getCount() {
        return limit;
    }

    @Override
    public VideoHolder getItem(int i) {
        return 0 <= i && i < limit ? elements[i] : VideoHolder.NONE;
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids shift when rows are cleared and added again.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        VideoHolder video = getItem(i);
        ViewHolder holder;

        if (null == convertView) {
            convertView = inflater.inflate(R.layout.video_listview, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.videoName);
            holder.path = (TextView) convertView.findViewById(R.id.videoPath);
            holder.size = (TextView) convertView.findViewById(R.id.videoSize);
            holder.date = (TextView) convertView.findViewById(R.id.videoDate);
            holder.saved = (TextView) convertView.findViewById(R.id.videoSaved);
            holder.check = (TextView) convertView.findViewById(R.id.videoCheck);
            holder.tick = (TextView) convertView.findViewById(R.id.videoTick);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(video.name);
        holder.path.setText(video.path);
        holder.size.setText(video.size);
        holder.date.setText(video.date);
        holder.saved.setText(video.saved);
        // Grey when no saved output exists, near-white once one does.
        holder.check.setTextColor("".equals(video.saved) ? 0xff808080 : 0xfff0f0f0);
        holder.check.setVisibility(tvBoxVisible ? View.VISIBLE : View.GONE);
        holder.tick.setText(video.mark ? "√" : "");

        // Writing wins over mark; unmarked rows alternate a pale tint on even positions and white
        // on odd ones.
        convertView.setBackgroundColor(video.writing ? 0xffcfdfff :
                                       video.mark ? 0xffdfefff :
                                       (i & 1) == 0 ? 0xfff8fff8 : 0xffffffff);

        return convertView;
    }

    public void setCheckBoxVisibility(boolean visible) {
        // True only when visible differs from the current state, so a redraw happens only on an
        // actual change.
        if (!tvBoxVisible ? visible : !visible) {
            tvBoxVisible = visible;
            notifyDataSetChanged();
        }
    }
}
