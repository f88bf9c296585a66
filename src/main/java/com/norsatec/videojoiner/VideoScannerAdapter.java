/*
 * Backs a ListView of video scanner entries with a growable array of holders, drawing each row as
 * read-only text except the row at touchPosition, which shows two EditTexts for name and pattern.
 * Touch, focus and text listeners on those EditTexts write shared adapter fields (which field was
 * touched, whether focus was lost, the live Editables kept in the holder), and getView reads them
 * back to restore text, cursor and focus whenever the row is rebound. Entries come from parse,
 * which reads '#'-prefixed text blocks in the same layout that a holder's toString writes.
 */
package com.norsatec.videojoiner;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class VideoScannerAdapter extends BaseAdapter {
	public static class VideoScannerHolder {
		/**
		 * Shared empty holder that getItem returns for any out-of-range position, so callers get a
		 * holder with empty name and pattern instead of null.
		 */
		public static final VideoScannerHolder NONE = new VideoScannerHolder();
		public VideoScanner videoScanner;
		public boolean enable;
		public String pattern = "";
		public String name = "";
		/**
		 * Live Editables of the row being edited, captured in getView and replaced in
		 * afterTextChanged; they differ from name and pattern until those are updated elsewhere.
		 */
		public Editable nameEdit, patternEdit;
		public boolean singleLine, editable;

		public VideoScannerHolder() {
		}

		/**
		 * A null scanner leaves every field at its default: empty name and pattern, disabled, no
		 * scanner.
		 */
		public VideoScannerHolder(VideoScanner videoScanner, String name, boolean enable) {
			if (videoScanner != null) {
				this.videoScanner = videoScanner;
				pattern = videoScanner.getPattern() == null ? "" : videoScanner.getPattern();
				this.name = name == null ? "" : name;
				this.enable = enable;
			}
		}
		
		@Override
		public String toString() {
			return "#" + name + "\n" +
				   enable + "\n" +
				   pattern + "\n";
		}
		
		/**
		 * Example: "a\ntrue\n x.mp4 " gives name "a", enabled, and a scanner built from "x.mp4\n";
		 * each pattern line is trimmed and ends with a newline. Fewer than two lines returns null,
		 * which add ignores.
		 */
		public static VideoScannerHolder parse(String s) {
			if (s == null)
				return null;
			String[] ss = s.split("\n");
			if (ss == null || ss.length < 2)
				return null;
			StringBuilder sb = new StringBuilder();
			String name = ss[0];
			boolean enable = false;
			// When the second line is neither "true" nor "false", the entry stays disabled and
			// only lines from the third on feed the pattern.
			if (!"true".equals(ss[1]) && !"false".equals(ss[1]))
				for (int i = 2; i < ss.length; ++i)
					sb.append(ss[i].trim()).append('\n');
			else {
				enable = "true".equals(ss[1]);
				for (int i = 2; i < ss.length; ++i)
					sb.append(ss[i].trim()).append('\n');
			}
			return new VideoScannerHolder(new VideoScanner(sb.toString()), name, enable);
		}
	}
	/**
	 * Caches one row's child views in the row's tag, plus flags recording its current display mode
	 * and whether the text watcher is attached.
	 */
	public class ViewHolder {
		private final VideoScannerAdapter adapter = VideoScannerAdapter.this;
		public LinearLayout text, edit;
		public EditText nameEdit, patternEdit;
		public FrameLayout check;
		public TextView name, pattern, tick;
		public boolean listening, editable;
		
		public void setEditable(boolean editable) {
			// Acts only when the requested state differs from the current one, so repeated calls
			// do no work.
			if (this.editable ? !editable : editable) {
				this.editable = editable;
				if (editable) {
					text.setVisibility(View.GONE);
					edit.setVisibility(View.VISIBLE);
				} else {
					text.setVisibility(View.VISIBLE);
					edit.setVisibility(View.GONE);
				}
			}
		}
		public void listenText(boolean listen) {
			// The same change-only test keeps the shared watcher from being added twice to one
			// EditText, which would run afterTextChanged twice per edit.
			if (this.listening ? !listen : listen) {
				this.listening = listen;
				if (this.listening) {
					nameEdit.addTextChangedListener(adapter.textChangedListener);
					patternEdit.addTextChangedListener(adapter.textChangedListener);
				} else {
					nameEdit.removeTextChangedListener(adapter.textChangedListener);
					patternEdit.removeTextChangedListener(adapter.textChangedListener);
				}
			}
		}
	}
	
	private class TouchNameListener implements View.OnTouchListener {
		private final VideoScannerAdapter adapter;

		private TouchNameListener(VideoScannerAdapter adapter) {
			this.adapter = adapter;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent e) {
			// Only the finger-up event records which field is being edited; returning false lets
			// the EditText still take focus and place its cursor.
			if (e.getAction() == MotionEvent.ACTION_UP) {
				adapter.touchOnName = true;
				adapter.touchOnPattern = false;
			}
			return false;
		}
	}
	private class TouchPatternListener implements View.OnTouchListener {
		private final VideoScannerAdapter adapter;
		
		private TouchPatternListener(VideoScannerAdapter adapter) {
			this.adapter = adapter;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent e) {
			if (e.getAction() == MotionEvent.ACTION_UP) {
				adapter.touchOnName = false;
				adapter.touchOnPattern = true;
			}
			return false;
		}
	}
	private class FocusChangedListener implements View.OnFocusChangeListener {
		private final VideoScannerAdapter adapter;

		private FocusChangedListener(VideoScannerAdapter adapter) {
			this.adapter = adapter;
		}
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// One flag serves both EditTexts of every row, so the most recent focus event decides
			// whether getView requests focus again.
			adapter.lostFocus = !hasFocus;
		}
	}
	private class TextChangedListener implements TextWatcher {
		private final VideoScannerAdapter adapter;

		private TextChangedListener(VideoScannerAdapter adapter) {
			this.adapter = adapter;
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		
		@Override
		public void afterTextChanged(Editable s) {
			// The holder is looked up through touchPosition; when that position is out of range
			// the edit is stored on the shared NONE holder.
			VideoScannerHolder holder = adapter.getItem(adapter.touchPosition);
			if (holder != null) {
				if (adapter.touchOnName) {
					holder.nameEdit = s;
					// Any text other than the stored one marks the list as savable.
					if (!s.toString().equals(holder.name))
						adapter.activity.getVsFragment().setCanSave(true);
				} else if (adapter.touchOnPattern) {
					holder.patternEdit = s;
					if (!s.toString().equals(holder.pattern))
						adapter.activity.getVsFragment().setCanSave(true);
				}
			}
		}
	}
	
	private MainActivity activity;
	private ListView vsListView;
	private LayoutInflater inflater;
	/**
	 * Starts at capacity 4; add doubles it when full.
	 */
	private VideoScannerHolder[] mObjects = new VideoScannerHolder[4];
	private int mCount;
	public boolean editMode;
	public int touchPosition = -1;
	public boolean touchOnName, touchOnPattern;
	public boolean beginEdit;
	public int nameEditCursor, patternEditCursor;
	public boolean lostFocus;
	private ViewHolder lastVwh;
	
	private View.OnTouchListener touchOnNameListener = new TouchNameListener(this);
	private View.OnTouchListener touchOnPatternListener = new TouchPatternListener(this);
	private View.OnFocusChangeListener focusChangedListener = new FocusChangedListener(this);
	private TextWatcher textChangedListener = new TextChangedListener(this);
	
	
	public VideoScannerAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		activity = (MainActivity)context;
	}
	
	public void add(VideoScannerHolder videoScannerHolder) {
		if (videoScannerHolder == null)
			return;
		if (mCount >= mObjects.length) {
			// Example: adding a fifth entry to a full array of 4 copies it into a new array of 8.
			VideoScannerHolder[] objects = new VideoScannerHolder[mObjects.length << 1];
			System.arraycopy(mObjects, 0, objects, 0, mObjects.length);
			mObjects = objects;
		}
		mObjects[mCount++] = videoScannerHolder;
	}
	
	public VideoScannerHolder remove(int position) {
		VideoScannerHolder holder = null;
		if (position >= 0 && position < mCount) {
			holder  = mObjects[position];
			// Shifts the entries after position one slot left to close the gap; an out-of-range
			// position changes nothing and returns null.
			if (position + 1 < mCount)
				System.arraycopy(mObjects, position + 1, mObjects, position, mCount - (position + 1));
			--mCount;
		}
		return holder;
	}
	
	public void clear() {
		mObjects = new VideoScannerHolder[4];
		mCount = 0;
	}
	
	
	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public VideoScannerHolder getItem(int position) {
		return position < 0 || position >= mCount ? VideoScannerHolder.NONE : mObjects[position];
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change when an earlier entry is removed.
		return position;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vwh = null;
		View view = convertView;
		VideoScannerHolder holder = getItem(position);
		// A new row is inflated and its listeners attached once; a recycled row reuses its tagged
		// ViewHolder.
		if (convertView == null) {
			if (vsListView == null)
				vsListView = (ListView)parent;
			view = inflater.inflate(R.layout.videoscanner_listview, null);
			vwh = new ViewHolder();
			vwh.text = (LinearLayout)view.findViewById(R.id.videoScannerText);
			vwh.name = (TextView)view.findViewById(R.id.videoScannerNameText);
			vwh.pattern = (TextView)view.findViewById(R.id.videoScannerPatternText);
			vwh.edit = (LinearLayout)view.findViewById(R.id.videoScannerEdit);
			vwh.nameEdit = (EditText)view.findViewById(R.id.videoScannerNameEdit);
			vwh.patternEdit = (EditText)view.findViewById(R.id.videoScannerPatternEdit);
			vwh.check = (FrameLayout)view.findViewById(R.id.videoScannerCheck);
			vwh.tick = (TextView)view.findViewById(R.id.videoScannerTick);
			view.setTag(vwh);
			vwh.nameEdit.setOnTouchListener(touchOnNameListener);
			vwh.nameEdit.setOnFocusChangeListener(focusChangedListener);
			vwh.patternEdit.setOnTouchListener(touchOnPatternListener);
			vwh.patternEdit.setOnFocusChangeListener(focusChangedListener);
		} else
			vwh = (ViewHolder)convertView.getTag();
		// Detaching the watcher before binding keeps the setText calls below from firing
		// afterTextChanged, which would mark the list savable and overwrite the holder's
		// Editables.
		vwh.listenText(false);
		
		if (position == touchPosition) {
			vwh.setEditable(true);
			vwh.listenText(false);
			
			// On the first bind after editing starts, the stored values are copied into the
			// EditTexts, and their Editables become the holder's working copies.
			if (beginEdit) {
				beginEdit = false;
				vwh.nameEdit.setText(holder.name == null ? "" : holder.name);
				vwh.patternEdit.setText(holder.pattern == null ? "" : holder.pattern);
				lastVwh = vwh;
				holder.nameEdit = vwh.nameEdit.getText();
				holder.patternEdit = vwh.patternEdit.getText();
			}
			if (touchOnName) {
				nameEditCursor = vwh.nameEdit.getSelectionStart();
				// A cursor at 0 may come from a freshly recycled view, so the position is taken
				// from the view that last showed this row.
				if (nameEditCursor < 1)
					nameEditCursor = lastVwh.nameEdit.getSelectionStart();
				vwh.nameEdit.setText(holder.nameEdit);
				vwh.patternEdit.setText(holder.patternEdit);
				// The cursor is clamped to the text length; for example a saved position of 7 in a
				// 5-character text becomes 5.
				vwh.nameEdit.setSelection(nameEditCursor < vwh.nameEdit.getText().length() ? nameEditCursor : vwh.nameEdit.getText().length());
				if (lostFocus)
					vwh.nameEdit.requestFocus();
			} else if (touchOnPattern) {
				patternEditCursor = vwh.patternEdit.getSelectionStart();
				if (patternEditCursor < 1)
					patternEditCursor = lastVwh.patternEdit.getSelectionStart();
				vwh.nameEdit.setText(holder.nameEdit);
				vwh.patternEdit.setText(holder.patternEdit);
				vwh.patternEdit.setSelection(patternEditCursor < vwh.patternEdit.getText().length() ? patternEditCursor : vwh.patternEdit.getText().length());
				if (lostFocus)
					vwh.patternEdit.requestFocus();
			}
			
			lastVwh = vwh;
			vwh.listenText(true);
		} else {
			// While no field has been touched, the next bind of the edit row reloads the stored
			// values.
			if (!touchOnName && !touchOnPattern)
				beginEdit = true;
			vwh.setEditable(false);
			vwh.name.setText(holder.name == null ? "" : holder.name);
			vwh.pattern.setText(holder.pattern == null ? "" : holder.pattern);
		}
		
		vwh.tick.setText(holder.enable ? "\u221A" : "");
		
		// The edited row gets its own colour; other rows alternate by even and odd position, with
		// a different even-row tint in edit mode.
		view.setBackgroundColor(touchPosition == position ? 0xffdfefff : editMode ? ((position & 1) == 0 ? 0xfff6faff : 0xffffffff) : ((position & 1) == 0 ? 0xfff8fff8 : 0xffffffff));

		return view;
	}
	
	public void parse(String str) {
		if (str == null || str.length() < 1)
			return;
		int index;
		// Skips any text before the first block: a leading '#' starts at index 1, otherwise
		// parsing begins after the first "\n#", and input with neither adds nothing.
		if (str.charAt(0) == '#')
			index = 1;
		else if ((index = str.indexOf("\n#")) >= 0)
			index += 2;
		if (index >= 0 && index < str.length()) {
			// Splitting on "\n#" leaves each block without its '#', as VideoScannerHolder.parse
			// expects; a block it rejects yields null, which add ignores.
			String[] ss = str.substring(index).split("\n#");
			if (ss != null)
				for (int i = 0; i < ss.length; ++i)
					add(VideoScannerHolder.parse(ss[i]));
		}
	}
}
