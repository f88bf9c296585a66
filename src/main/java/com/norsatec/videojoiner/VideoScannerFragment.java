/*
 * Shows the activity's list of scanner entries and lets the user either tick entries on and off
 * or, in edit mode, add, delete and save them. In select mode a tap flips a holder's enable flag,
 * and markCount follows those flips so the check-all button is active only while some entry is
 * unticked. In edit mode a tap picks adapter.touchPosition as the target for Delete and Save. The
 * canDelete, canSave and canCheckAll flags record each toolbar button's state, and their setters
 * recolour its symbol on the UI thread. onCreateView must run first, because it finds the views
 * and the adapter that every listener uses.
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

public class VideoScannerFragment extends Fragment {
	private View view;
	private MainActivity activity;
	private LinearLayout vsAdd, vsDelete, vsSave, vsCheckAll, vsMode, vsEditMode, vsSelectMode;
	private ListView vsListView;
	private TextView vsDeleteSymbol, vsSaveSymbol, vsCheckAllSymbol;
	private VideoScannerAdapter adapter;
	/**
	 * changed is set by every toggle, check-all and save, and is read and cleared by change().
	 */
	private boolean editMode, canDelete, canSave, canCheckAll, changed;
	/**
	 * Number of holders whose enable flag is true; kept in step with the adapter so that markCount
	 * equal to getCount() means every entry is ticked.
	 */
	private int markCount;
	
	class ItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			VideoScannerAdapter.VideoScannerHolder holder = adapter.getItem(pos);
			if (editMode) {
				// Clearing both touch flags means a later Save copies neither name nor pattern
				// until one of them is set elsewhere.
				adapter.touchPosition = pos;
				adapter.touchOnName = false;
				adapter.touchOnPattern = false;
				adapter.beginEdit = true;
				setCanDelete(true);
			} else {
				adapter.touchPosition = -1;
				holder.enable = !holder.enable;
				if (holder.enable) {
					// Example with 3 entries and 2 ticked: ticking the third makes markCount 3,
					// which equals the count, so check-all turns inactive.
					markCount++; if (markCount == adapter.getCount()) setCanCheckAll(false);
				} else {
					// Unticking from 3 of 3 gives markCount 2, and 2 + 1 equals the count, so
					// check-all turns active again only on leaving the all-ticked state.
					markCount--; if ((markCount + 1) == adapter.getCount()) setCanCheckAll(true);
				}
				changed = true;
			}
			adapter.notifyDataSetChanged();
		}
	}

	class EditModeListener implements View.OnClickListener {
		public void onClick(View v) {
			// Delete and Save become INVISIBLE rather than GONE outside edit mode, so they keep
			// their place in the toolbar, while Add is removed from the layout.
			editMode = !editMode;
			if (editMode) {
				vsDelete.setVisibility(View.VISIBLE);
				vsCheckAll.setVisibility(View.GONE);
				vsAdd.setVisibility(View.VISIBLE);
				vsSave.setVisibility(View.VISIBLE);
				vsSelectMode.setVisibility(View.VISIBLE);
				vsEditMode.setVisibility(View.GONE);
				// No row is chosen on entering edit mode, so Delete starts inactive.
				setCanDelete(false);
				adapter.editMode = true;
			} else {
				vsDelete.setVisibility(View.INVISIBLE);
				vsCheckAll.setVisibility(View.VISIBLE);
				vsAdd.setVisibility(View.GONE);
				vsSave.setVisibility(View.INVISIBLE);
				vsSelectMode.setVisibility(View.GONE);
				vsEditMode.setVisibility(View.VISIBLE);
				// Dropping the selection on leaving edit mode stops the adapter from drawing a row
				// as being edited.
				adapter.touchPosition = -1;
				adapter.editMode = false;
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	class AddListener implements View.OnClickListener {	
		public void onClick(View v) {
			final EditText editText = new EditText(activity);
			editText.setHint("请输入表达式...");
			new AlertDialog.Builder(activity)
			.setTitle("\u271b    新建扫描表达式")
			.setView(editText)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// New entries start with an empty name and are ticked, which is why markCount
					// is raised right after.
					adapter.add(new VideoScannerAdapter.VideoScannerHolder(new VideoScanner(editText.getText().toString()),
							"", true));
					markCount++;
					// The new entry is the last row, so it becomes the selected row and the list
					// scrolls to it.
					adapter.touchPosition = adapter.getCount() - 1;
					if (adapter.touchPosition >= 0) {
						adapter.beginEdit = true;
						setCanSave(true);
						adapter.notifyDataSetChanged();
						vsListView.setSelection(adapter.touchPosition);
						setCanDelete(true);
						MainActivity.toast("已添加");
					}		
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
		}
	}
	
	class DeleteListener implements View.OnClickListener {	
		public void onClick(View v) {
			if (canDelete && adapter.touchPosition >= 0 && adapter.touchPosition < adapter.getCount()) {
				TextView message = new TextView(activity);
				message.setMaxLines(5);
				message.setPadding(10, 0, 0, 0);
				message.setHorizontallyScrolling(true);
				message.setText("    " + adapter.getItem(adapter.touchPosition).name + "\n" +
						adapter.getItem(adapter.touchPosition).pattern);
				new AlertDialog.Builder(activity)
				.setTitle("✕×    删除扫描表达式")
				.setMessage("？  是否删除 :")
				.setView(message)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The enable flag is read before removal because the holder is no longer
						// reachable afterwards.
						if (adapter.getItem(adapter.touchPosition).enable) markCount--;
						adapter.remove(adapter.touchPosition);
						// Recomputed from the counts rather than toggled, because the removed
						// entry may have been ticked or not.
						setCanCheckAll(markCount < adapter.getCount());
						// Selection moves to the last remaining row; when the list is now empty
						// this is -1 and Save is left as it was.
						adapter.touchPosition = adapter.getCount() - 1;
						if (adapter.touchPosition >= 0) {
							adapter.beginEdit = true;
							vsListView.setSelection(adapter.touchPosition);
							setCanSave(true);
						}
						adapter.notifyDataSetChanged();
						MainActivity.toast("已删除");
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
			}
		}
	}
	
	class SaveListener implements View.OnClickListener {
		public void onClick(View v) {
			if (canSave) {
				// Cleared first, so further clicks do nothing until an edit or a change to the
				// list enables Save again.
				setCanSave(false);
				VideoScannerAdapter.VideoScannerHolder holder = adapter.getItem(adapter.touchPosition);
				if (adapter.touchOnName) {
					if (holder.nameEdit != null) holder.name = holder.nameEdit.toString();
				} else if (adapter.touchOnPattern) {
					if (holder.patternEdit != null) {
						holder.pattern = holder.patternEdit.toString();
						// The scanner object is given the new pattern as well, so it stays
						// consistent with the displayed text.
						holder.videoScanner.setPattern(holder.pattern);
					}
				}
				// The activity stores the whole adapter, not just the edited entry.
				activity.saveVsAdapter();
				MainActivity.toast("已保存");
				changed = true;
			}
		}
	}
	
	class CheckAllListener implements View.OnClickListener {
		public void onClick(View v) {
			for (int i = 0; i < adapter.getCount(); ++i) {
				adapter.getItem(i).enable = canCheckAll;
			}
			// Example: while canCheckAll is true every entry is ticked and markCount equals the
			// count; the flag then flips, so the next click unticks all and sets markCount to 0.
			markCount = canCheckAll ? adapter.getCount() : 0;
			setCanCheckAll(!canCheckAll);
			adapter.notifyDataSetChanged();
			changed = true;
		}
	}
		
	/**
	 * The three setters act only when the value differs and the symbol view exists, so calls made
	 * before onCreateView leave the flag unchanged.
	 */
	public void setCanDelete(boolean canDelete) {
		if (this.canDelete != canDelete && vsDeleteSymbol != null) {
			this.canDelete = canDelete;
			activity.runOnUiThread(new SetDeleteColor(canDelete));
		}
	}
	
	public void setCanSave(boolean canSave) {
		if (this.canSave != canSave && vsSaveSymbol != null) {
			this.canSave = canSave;
			activity.runOnUiThread(new SetSaveColor(canSave));
		}
	}
	
	public void setCanCheckAll(boolean canCheckAll) {
		if (this.canCheckAll != canCheckAll && vsCheckAllSymbol != null) {
			this.canCheckAll = canCheckAll;
			activity.runOnUiThread(new SetCheckAllColor(canCheckAll));
		}
	}
	
	// Returns whether anything changed since the last call, and resets the flag.
	public boolean change() {
		if (changed) {
			changed = false; return true;
		}
		return false;
	}

	/**
	 * Needs the views from onCreateView; calling it earlier would dereference null fields.
	 */
	public void addListeners() {
		vsListView.setOnItemClickListener(new ItemClickListener());
		vsMode.setOnClickListener(new EditModeListener());
		vsAdd.setOnClickListener(new AddListener());
		vsDelete.setOnClickListener(new DeleteListener());
		vsSave.setOnClickListener(new SaveListener());
		vsCheckAll.setOnClickListener(new CheckAllListener());
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built once and reused, so markCount is counted only on the first call.
		if (view == null) {
			view = inflater.inflate(R.layout.videoscanner_fragment, container, false);
			activity = (MainActivity) getActivity();
			vsListView = (ListView) view.findViewById(R.id.videoScannerList);
			
			vsAdd = (LinearLayout) view.findViewById(R.id.videoScannerAdd);
			vsDelete = (LinearLayout) view.findViewById(R.id.videoScannerDelete);
			vsSave = (LinearLayout) view.findViewById(R.id.videoScannerSave);
			vsCheckAll = (LinearLayout) view.findViewById(R.id.videoScannerCheckAll);
			
			vsMode = (LinearLayout) view.findViewById(R.id.videoScannerMode);
			vsEditMode = (LinearLayout) view.findViewById(R.id.videoScannerEditMode);
			vsSelectMode = (LinearLayout) view.findViewById(R.id.videoScannerSelectMode);
			
			vsDeleteSymbol = (TextView) view.findViewById(R.id.videoScannerDeleteSymbol);
			vsSaveSymbol = (TextView) view.findViewById(R.id.videoScannerSaveSymbol);
			vsCheckAllSymbol = (TextView) view.findViewById(R.id.videoScannerCheckAllSymbol);
			
			vsListView.setAdapter(adapter = activity.getVsAdapter());
			
			// Seeds markCount from the stored enable flags, so the check-all state matches the
			// saved list.
			for (int i = 0; i < adapter.getCount(); ++i) {
				if (adapter.getItem(i).enable) markCount++;
			}
			setCanCheckAll(markCount < adapter.getCount());
			
			addListeners();
		}
		return view;
	}
	
	
	// Symbol colors: enabled / disabled
	class SetDeleteColor implements Runnable {
		/**
		 * The value is captured when the Runnable is posted, so it applies the state requested at
		 * that moment even if the field changes before it runs.
		 */
		private final boolean canDelete;
		SetDeleteColor(boolean canDelete) {
			this.canDelete = canDelete;
		}
		public void run() {
			vsDeleteSymbol.setTextColor(canDelete ? 0xFF6FAFFF : 0xFFBFDFFF);
		}
	}
	
	class SetSaveColor implements Runnable {
		private final boolean canSave;
		SetSaveColor(boolean canSave) {
			this.canSave = canSave;
		}
		public void run() {
			vsSaveSymbol.setTextColor(canSave ? 0xFF6FAFFF : 0xFFBFDFFF);
		}
	}
	
	class SetCheckAllColor implements Runnable {
		private final boolean canCheckAll;
		SetCheckAllColor(boolean canCheckAll) {
			this.canCheckAll = canCheckAll;
		}
		public void run() {
			vsCheckAllSymbol.setTextColor(canCheckAll ? 0xFF6FAFFF : 0xFFBFDFFF);
		}
	}
	
}
