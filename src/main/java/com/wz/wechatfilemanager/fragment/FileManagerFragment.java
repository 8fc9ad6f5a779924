/*
 * Browses the device's folders in a list that starts at the external storage directory. From that
 * list the user can open files, create files and folders, rename, delete and share entries, and
 * copy or move an entry into a folder picked in another activity. Changes of folder, sort order or
 * hidden-file setting end in refreshFileList, which lists mCurrentPath, sorts it by mOrderType and
 * refills the shared row list that MyAdapter draws. mStack keeps the first visible row of each
 * folder the user went down from, so going back up restores the scroll position. Copy and move run
 * on a worker thread, then return to the UI thread to close the wait dialog and refresh.
 */
package com.wz.wechatfilemanager.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wz.wechatfilemanager.Cst;
import com.wz.wechatfilemanager.OrderType;
import com.wz.wechatfilemanager.R;
import com.wz.wechatfilemanager.SelectFolderActivity;
import com.wz.wechatfilemanager.util.SpeedUtil;
import com.wz.wechatfilemanager.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.io.FileUtils;

@SuppressLint("NewApi")
public class FileManagerFragment extends Fragment implements OnItemClickListener {
	/**
	 * Request codes passed to startActivityForResult by the move and copy menu items;
	 * onActivityResult switches on them to choose between copy and move.
	 */
	static final int REQ_COPY = 1;
	static final int REQ_MOVE = 2;
	public static String TAG = "FileManagerFragment";
	/**
	 * Created once in onCreateView and shown again around each background copy or move.
	 */
	ProgressDialog mWaitProgressDialog;
	GridView mGridView;
	
	Dialog mInputNameDialog;
	ListView mListView;
	Dialog mMenuDialog;
	
	/**
	 * First visible row of each folder left by entering a subfolder, pushed in onItemClick and
	 * popped when going back up; cleared on reaching the root.
	 */
	Stack<Integer> mStack;
	TextView mTvPath;
	boolean mShowHiddenFile = false;
	/**
	 * External storage path the browser starts in; the back key stops climbing here, though the
	 * '/' and '..' rows can still go above it.
	 */
	private String mUserRoot;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView===>");
		View fragment_view = inflater.inflate(R.layout.activity_pick_file, container, false);
		mStack = new Stack<Integer>();
		mListView = (ListView) fragment_view.findViewById(R.id.listview);
		mGridView = (GridView) fragment_view.findViewById(R.id.gridview);
		mGridView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		mTvPath = (TextView) fragment_view.findViewById(R.id.tv_path);
		mCurrentPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "";
		Log.d("==>", mCurrentPath);

		mUserRoot = mCurrentPath;
		mTvPath.setText(mCurrentPath);
		mListView.setOnItemClickListener(this);
		// The wait dialog is built here and hidden at once, so the copy and move paths only need
		// to call show() and dismiss() on it.
		mWaitProgressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.str_wait_hint), true, false);
		mWaitProgressDialog.dismiss();
		// Must be set before the first refresh, because refreshFileList returns early while it is
		// false.
		mViewCreated = true;
		refreshFileList(true);
		return fragment_view;
	}

	public enum EDITOR_TYPE {
		ET_NEW_FILE, ET_NEW_FOLDER, ET_RENAME};
	/*
	 * /////////////////////   Manager  ////////////////////////
	 */
	boolean mViewCreated = false;

	/**
	 * Folder being shown; onCreateView replaces this start value with the external storage path.
	 */
	private String mCurrentPath = "/";

	/**
	 * Returns -1 when the view is not created yet or the folder cannot be listed (listFiles gives
	 * null or throws), and the rows are then left as they were. Otherwise it returns the raw entry
	 * count, which is 0 for an empty folder and includes entries later skipped as hidden or
	 * unreadable. With moveToTop a new adapter is set, which scrolls to the top; without it the
	 * old adapter is notified and the scroll stays.
	 */
	private int refreshFileList(boolean moveToTop) {

		int fileCount = -1;
		if (mViewCreated == false) {
			Log.e(TAG, "mViewCreated == false");
			return fileCount;
		}
		File[] files = null;
		try {
			files = new File(mCurrentPath).listFiles();
		} catch (Exception e) {
		}
		if (files == null) {
			Toast.makeText(getActivity(), R.string.str_permission_deny, Toast.LENGTH_SHORT).show();
			return fileCount;
		}
		
		// Sorting happens before the split into folders and files, so each group keeps this order.
		// If mOrderType matches none of the four types, compare returns 0 for every pair, and
		// because Arrays.sort on objects is stable the listFiles order is kept.
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public boolean equals(Object obj) {
				return true;
			}

			@Override
			public int compare(File f1, File f2) {// 排序

				int ret = 0;
				if (mOrderType == OrderType.TIME_ASC || mOrderType == OrderType.TIME_DESC) {
					// Only the sign of the difference is used, mapped to -1, 0 or 1. For example,
					// if f1 was modified later than f2, diff > 0, so f1 goes after f2 when
					// ascending and before it when descending.
					long diff = f1.lastModified() - f2.lastModified();
					if (mOrderType == OrderType.TIME_ASC) {
						if (diff > 0)
							ret = 1;
						else if (diff == 0)
							ret = 0;
						else
							ret = -1;
					} else {
						if (diff > 0)
							ret = -1;
						else if (diff == 0)
							ret = 0;
						else
							ret = 1;

					}
				} else if (mOrderType == OrderType.NAME_ASC || mOrderType == OrderType.NAME_DESC) {
					if (mOrderType == OrderType.NAME_ASC) {
						// Names are compared with a Collator for Locale.CHINA rather than
						// String.compareTo, so they follow that locale's collation order.
						Comparator com = Collator.getInstance(Locale.CHINA);
						ret = com.compare(f1.getName(), f2.getName());
					} else {
						Comparator com = Collator.getInstance(Locale.CHINA);
						ret = com.compare(f1.getName(), f2.getName());
						// Descending flips only the sign, so names the collator treats as equal
						// still compare as 0.
						if (ret < 0) {
							ret = 1;
						} else if (ret > 0) {
							ret = -1;
						}
					}
				}
				return ret;
			}

		});

		// The same list object is reused across refreshes because MyAdapter keeps a reference to
		// it; clearing and refilling it lets notifyDataSetChanged show the new rows.
		if (list != null) {
			list.clear();
		} else {
			list = new ArrayList<Map<String, Object>>(files.length);
		}

		List<Map<String, Object>> lfolders = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> lfiles = new ArrayList<Map<String, Object>>();
			
		// 当不是根目录时，显示返回根目录和返回上一层目录项目
		if (!mCurrentPath.equals("/")) {
			Map<String, Object> map = new HashMap<String, Object>();
			// The '/' row carries path '/', whose getParent() is null, so clicking it takes the
			// else branch in onItemClick and jumps to the root.
			map.put("name", "/");
			map.put("path", "/");
			map.put("img", Util.getFileIconId("/"));
			map.put("time", "");
			list.add(map);
			
			map = new HashMap<String, Object>();
			map.put("name", "..");// 返回上级目录
			// The '..' row carries the current folder's own path, and onItemClick takes its
			// parent: '/storage/emulated/0/Download' leads to '/storage/emulated/0'.
			map.put("path", mCurrentPath);
			map.put("img", Util.getFileIconId(".."));
			map.put("time", "");
			list.add(map);
		}
		
		DateFormat sdformate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// 添加文件夹和文件
		for (File file : files) {
			// 是否为隐藏文件
			if (!file.isHidden() || mShowHiddenFile) {
				// A folder whose listFiles() returns null, such as one without read permission,
				// gets no row. Entries that are neither folders nor plain files are dropped as
				// well.
				if (file.isDirectory() && file.listFiles() != null) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("name", file.getName());
					map.put("path", file.getPath());
					map.put("img", Util.getFileIconId("."));
					map.put("time", sdformate.format(new Date(file.lastModified())));
					// Folders get an empty size string, so their size column is blank.
					map.put("size", "");
					lfolders.add(map);
				} else if (file.isFile()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("name", file.getName());
					map.put("path", file.getPath());
					map.put("time", sdformate.format(new Date(file.lastModified())));
					map.put("size", SpeedUtil.bytes2kb(file.length()));
					
					// The icon is chosen by the lowercased suffix, so 'A.JPG' and 'a.jpg' get the
					// same icon.
					map.put("img", Util.getFileIconId(Util.getSuffix(file.getName()).toLowerCase()));
					lfiles.add(map);
				}
			}
		}
		// Final row order is '/' and '..' first, then folders, then files.
		list.addAll(lfolders);
		list.addAll(lfiles);
		if (moveToTop || mAdapter == null) {
			mAdapter = new MyAdapter(getActivity(), list,
					R.layout.file_manager_item,
					new String[] { "img", "name", "time", "size" }, 
					new int[] {R.id.filedialogitem_img, R.id.filedialogitem_name, R.id.filedialogitem_last_modify_time, R.id.filedialogitem_size });
			mListView.setAdapter(mAdapter);
		} else {// update
			mAdapter.notifyDataSetChanged();
			mListView.invalidate();
		}

		mTvPath.setText(mCurrentPath);
		return files.length;
	}

	SimpleAdapter mAdapter = null;
	File mSelectFile = null;
	boolean mUserPressBackKey = false;
	/**
	 * Toggles whether hidden entries are listed, refreshes without scrolling to the top, and
	 * returns the new setting.
	 */
	public boolean showHiddenFile() {
		if (!mShowHiddenFile) {
			mShowHiddenFile = true;
		} else {
			mShowHiddenFile = false;
		}
		refreshFileList(false);
		return mShowHiddenFile;
	}

	/**
	 * A single name dialog serves new file, new folder and rename. name only prefills the field,
	 * and renameFile is only used, for ET_RENAME. Each new entry, and the rename target, is placed
	 * in mCurrentPath.
	 */
	public void showEditor(final EDITOR_TYPE type, String name, final File renameFile) {
		mInputNameDialog = new Dialog(getActivity(), R.style.CustomDialog);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.rename, null);
		final EditText et = (EditText) view.findViewById(R.id.et_name);
		if (type == EDITOR_TYPE.ET_RENAME) {
			et.setText(name);
			// Puts the cursor at the end of the prefilled name.
			et.setSelection(name.toString().length());
		}

		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mInputNameDialog.dismiss();
			}
		});

		Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The dialog closes before the name is checked, so an empty name only shows a
				// toast with no refresh, and the user has to open the dialog again.
				mInputNameDialog.dismiss();
				String name = et.getText().toString();
				if (name.length() <= 0) {
					Toast.makeText(getActivity(), R.string.str_error_no_name, Toast.LENGTH_SHORT).show();
				} else {
					if (type == EDITOR_TYPE.ET_NEW_FILE) {
						File f = null ;
						// Joins the path without doubling the slash: at the root, '/' plus 'a.txt'
						// gives '/a.txt'; in '/sdcard' it gives '/sdcard/a.txt'.
						if (mCurrentPath.endsWith("/")) {
							f = new File(mCurrentPath + name);
						} else {
							f = new File(mCurrentPath + "/" + name);
						}
						try {
							// createNewFile returns false when the name already exists, so that
							// case and a permission failure share one message.
							Toast.makeText(getActivity(), f.createNewFile() ? R.string.str_new_file_created : R.string.str_permission_deny_or_exist, Toast.LENGTH_SHORT).show();
						} catch (IOException e) {
							e.printStackTrace();
							Toast.makeText(getActivity(), R.string.str_permission_deny_or_exist, Toast.LENGTH_SHORT).show();
						}
					} else if (type == EDITOR_TYPE.ET_NEW_FOLDER) {
						File f = null ;
						if (mCurrentPath.endsWith("/")) {
							f = new File(mCurrentPath + name);
						} else {
							f = new File(mCurrentPath + "/" + name);
						}
						
						try {
							// mkdir creates only the last level and returns false if the folder
							// exists or its parent is missing, so a name such as 'a/b' fails
							// unless 'a' already exists.
							Toast.makeText(getActivity(), f.mkdir() ? R.string.str_new_folder_created : R.string.str_permission_deny_or_exist, Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(getActivity(), R.string.str_permission_deny_or_exist, Toast.LENGTH_SHORT).show();
						}
					} else if (type == EDITOR_TYPE.ET_RENAME) {
						File f = null ;
						if (mCurrentPath.endsWith("/")) {
							f = new File(mCurrentPath + name);
						} else {
							f = new File(mCurrentPath + "/" + name);
						}
						
						Toast.makeText(getActivity(), renameFile.renameTo(f) ? R.string.str_rename_done : R.string.str_permission_deny_or_exist, Toast.LENGTH_SHORT).show();
					}
					// Runs after any of the three actions, whether it succeeded or not, and keeps
					// the scroll position.
					refreshFileList(false);
				}

			}
		});
		mInputNameDialog.setContentView(view);
		mInputNameDialog.show();
	}

	/**
	 * Opened from a row's more icon for that row's file. Delete and rename act at once, while move
	 * and copy store f in mSelectFile and finish in onActivityResult after a folder is picked.
	 */
	void showMenu(final File f) {
		mMenuDialog = new Dialog(getActivity(), R.style.CustomDialog);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.menu_file_manager, null);
		// 删除
		LinearLayout layout_delete = (LinearLayout) view.findViewById(R.id.layout_delete);
		layout_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A folder goes with everything in it.
				if (!FileUtils.deleteQuietly(f))
					Toast.makeText(getActivity(), R.string.str_permission_deny, Toast.LENGTH_SHORT).show();
				// The list is refreshed before the menu closes, so the deleted row is already
				// gone.
				refreshFileList(false);
				mMenuDialog.dismiss();
			}
		});
		// 重命名
		LinearLayout layout_rename = (LinearLayout) view.findViewById(R.id.layout_rename);
		layout_rename.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mMenuDialog.dismiss();
				FileManagerFragment.this.showEditor(EDITOR_TYPE.ET_RENAME, f.getName(), f);
			}
		});
		// 移动到
		LinearLayout layout_move = (LinearLayout) view.findViewById(R.id.layout_move);
		layout_move.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Must be set before the picker starts, because onActivityResult reads it to know
				// what to move.
				mSelectFile = f;
				mMenuDialog.dismiss();
				Intent it = new Intent(getActivity(), SelectFolderActivity.class);
				it.putExtra("ACTION_EXTRA_ORDER_TYPE", mOrderType);
				startActivityForResult(it, REQ_MOVE);
			}
		});
		// 拷贝到
		LinearLayout layout_copy = (LinearLayout) view.findViewById(R.id.layout_copy);
		layout_copy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mSelectFile = f;
				mMenuDialog.dismiss();
				Intent it = new Intent(getActivity(), SelectFolderActivity.class);
				it.putExtra("ACTION_EXTRA_ORDER_TYPE", mOrderType);
				startActivityForResult(it, REQ_COPY);
			}
		});
		// 分享
		LinearLayout layout_share = (LinearLayout) view.findViewById(R.id.layout_share);
		layout_share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mMenuDialog.dismiss();
				// Sends the file as a stream; the MIME type from Util.getMIMEType decides which
				// apps the chooser offers, and the chooser is titled with the activity's title.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType(Util.getMIMEType(f)); // 分享发送的数据类型
				intent.putExtra(Intent.EXTRA_SUBJECT, "Share");// 分享的主题
				Uri uri = Uri.fromFile(f);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(intent, getActivity().getTitle()));
			}
		});
		mMenuDialog.setContentView(view);
		mMenuDialog.show();
	}

	@Override  
	//requestCode 请求码，即调用startActivityForResult()传递过去的值  
	//resultCode 结果码，为 RESULT_OK 时执行拷贝或移动  
	public void onActivityResult(int requestCode, int resultCode, Intent data) {  
		// Any result other than RESULT_OK, such as backing out of the picker, drops the pending
		// file so nothing is copied or moved.
		if (resultCode != Activity.RESULT_OK) {
			mSelectFile = null;
			return;
		} else {
			if (mSelectFile != null) {
				// The picker returns the destination folder in the 'path' extra.
				String path = data.getStringExtra("path");
				final File destDir = new File(path);
				// Copied into finals so the worker thread works on this file and does not read
				// mSelectFile later.
				final File srcFile = mSelectFile;
				// The worker posts its result through this activity; a page left meanwhile skips it.
				final Activity activity = getActivity();
				// A request code other than the two does nothing and shows no dialog.
				switch (requestCode) {
					case REQ_COPY :
						// Shown on the UI thread before the worker starts; both the success and
						// the failure callbacks dismiss it.
						mWaitProgressDialog.show();
						Thread t = new Thread() {
							@Override
							public void run() {
								try {
									if (srcFile.isDirectory()) {
										// Puts a copy of srcFile inside destDir under its own
										// name: copying '/a/pics' to '/b' makes '/b/pics'.
										FileUtils.copyDirectoryToDirectory(srcFile, destDir);
									} else {
										FileUtils.copyFileToDirectory(srcFile, destDir);
									}
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (getActivity() == null) return;
											mWaitProgressDialog.dismiss();
											Toast.makeText(getActivity(), R.string.str_copy_to_done, Toast.LENGTH_SHORT).show();
											refreshFileList(false);
										}});
								} catch (IOException e) {
									e.printStackTrace();
									activity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											if (getActivity() == null) return;
											mWaitProgressDialog.dismiss();
											Toast.makeText(getActivity(), R.string.str_permission_deny_or_exist, Toast.LENGTH_SHORT).show();
											refreshFileList(false);
										}});
								}
							}};
						t.start();
						break;
					case REQ_MOVE :
						mWaitProgressDialog.show();
						Thread tt = new Thread() {
							@Override
							public void run() {
								try {
									if (srcFile.isDirectory()) {
										// The true argument lets the library create destDir if it
										// is missing. Any IOException, including a target that
										// already holds an entry with that name, ends in the
										// shared error toast.
										FileUtils.moveDirectoryToDirectory(srcFile, destDir, true);
									} else {
										FileUtils.moveFileToDirectory(srcFile, destDir, true);
									}
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (getActivity() == null) return;
											mWaitProgressDialog.dismiss();
											Toast.makeText(getActivity(), R.string.str_move_to_done, Toast.LENGTH_SHORT).show();
											refreshFileList(false);
										}});
								} catch (IOException e) {
									e.printStackTrace();
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (getActivity() == null) return;
											mWaitProgressDialog.dismiss();
											Toast.makeText(getActivity(), R.string.str_permission_deny_or_exist, Toast.LENGTH_SHORT).show();
											refreshFileList(false);
										}});
								}
							}};
						tt.start();
						break;
				}
			}
		}

		
	}  
	  
	private List<Map<String, Object>> list = null;
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// position indexes list, the same object the adapter draws, so row numbers include the '/'
		// and '..' rows.
		String pt = (String) list.get(position).get("path");
		String fn = (String) list.get(position).get("name");
		if ((fn.equals("/")) || (fn.equals(".."))) { // 返回上一层的操作
			File fl = new File(pt);
			String ppt = fl.getParent();// 获取上一层路径
			if (ppt != null) {
				mCurrentPath = ppt;
				// Entering a folder pushed its scroll position, so going up pops it. This must
				// come after refreshFileList(true), which sets a new adapter and would otherwise
				// reset the selection. If the parent cannot be listed, the path goes back to the
				// folder still shown.
				if (refreshFileList(true) < 0) {
					mCurrentPath = pt;
				} else if (!mStack.isEmpty() && mStack.size() >= 1) {
					mListView.setSelection(mStack.pop());
				}
			} else {
				mCurrentPath = "/";
				mStack.clear();
				refreshFileList(true);
			}
		} else { // 打开文件夹
			File fl = new File(pt);
			// Files are handed to Util.openFile. A path that is now neither a file nor a folder,
			// for example one deleted since the listing, does nothing.
			if (fl.isFile()) {
				Util.openFile(getActivity(), fl);
			} else if (fl.isDirectory()) {
				mCurrentPath = pt;
				// The scroll position is pushed before the refresh, because refreshFileList(true)
				// sets a new adapter and scrolls to the top.
				mStack.push(mListView.getFirstVisiblePosition());// 存储位置
				refreshFileList(true);
			}
		}
	}

	/**
	 * 监听返回--是否返回上一层
	 * 
	 * @param keyCode
	 * @param event
	 * @return
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Acts only below the start folder. At '/' or mUserRoot, or for any other key, it returns
		// false to report the key as not handled; otherwise it goes up one level and returns true.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && !mCurrentPath.equals("/") && !mCurrentPath.equals(mUserRoot)) {
			File fl = new File(mCurrentPath);
			String ppt = fl.getParent();// 获取上一层路径
			if (ppt != null) {
				mCurrentPath = ppt;
				refreshFileList(true);

				// Popped after the refresh for the same reason as in onItemClick: the new adapter
				// would otherwise reset the selection.
				if (!mStack.isEmpty()) {
					mListView.setSelection(mStack.pop());
				}
			} else {
				mCurrentPath = "/";
				mStack.clear();
				refreshFileList(true);
			}
			return true;
		}
		return false;
	}

	
	/**
	 * Sort order read by the comparator in refreshFileList; it starts as oldest first by
	 * modification time.
	 */
	int mOrderType = OrderType.TIME_ASC;
	// 1 按修改时间升序
	// 2 按修改时间降序
	// 3 按文件名升序
	// 4 按文件名降序
	public void reorder_asc() {
		// Each reorder method refreshes only when the order actually changes, and it refreshes in
		// place, so the scroll position stays.
		if (mOrderType != OrderType.TIME_ASC) {
			mOrderType = OrderType.TIME_ASC;
			refreshFileList(false);
		}
	}
	
	public void reorder_desc() {
		if (mOrderType != OrderType.TIME_DESC) {
			mOrderType = OrderType.TIME_DESC;
			refreshFileList(false);
		}
	}
	
	public void reorder_by_name_asc() {
		if (mOrderType != OrderType.NAME_ASC) {
			mOrderType = OrderType.NAME_ASC;
			refreshFileList(false);
		}
	}
	
	public void reorder_by_name_desc() {
		if (mOrderType != OrderType.NAME_DESC) {
			mOrderType = OrderType.NAME_DESC;
			refreshFileList(false);
		}
	}
	
	/*
	 * /////////////////////   Adapter  ////////////////////////
	 */
	class ViewHolder {
		/**
		 * Child views of one row, found once when the row is inflated and kept in the row's tag,
		 * so recycled rows skip findViewById.
		 */
		ImageView iv_img;
		TextView tv_name;
		TextView tv_time;
		TextView tv_size;
		ImageView iv_more;
	}

	/**
	 * Unlike SimpleAdapter's own binding, this adapter fills every row itself through a
	 * ViewHolder stored in the view tag.
	 */
	class MyAdapter extends SimpleAdapter {
		// 上下文
		Context mContext;
		private LayoutInflater mLayoutInflater;

		@SuppressWarnings("unchecked")
		public MyAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.mContext = context;
			// The cast holds because the only caller passes list, a List<Map<String, Object>>;
			// mData and list are then the same object.
			mData = (List<Map<String, Object>>) data;
			mLayoutInflater = LayoutInflater.from(context);
		}

		private List<Map<String, Object>> mData = null;

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			// Inflates a row only when the list has no recycled view to reuse.
			if (v == null) {
				v = mLayoutInflater.inflate(R.layout.file_manager_item, null);
				ImageView iv_img = (ImageView) v.findViewById(R.id.filedialogitem_img);
				ImageView iv_more = (ImageView) v.findViewById(R.id.iv_more);
				TextView tv_name = (TextView) v.findViewById(R.id.filedialogitem_name);
				TextView tv_time = (TextView) v.findViewById(R.id.filedialogitem_last_modify_time);
				TextView tv_size = (TextView) v.findViewById(R.id.filedialogitem_size);
				holder = new ViewHolder();
				holder.iv_img = iv_img;
				holder.iv_more = iv_more;
				holder.tv_name = tv_name;
				holder.tv_size = tv_size;
				holder.tv_time = tv_time;
				v.setTag(holder);
			}
			// Every field is set on each bind, because a recycled view still shows another row's
			// values.
			holder = (ViewHolder) v.getTag();
			holder.tv_name.setText((String) mData.get(position).get("name"));
			// img holds a drawable resource id as an Integer and is set first as the default icon.
			holder.iv_img.setImageResource((Integer) mData.get(position).get("img"));
			holder.tv_time.setText((String) mData.get(position).get("time"));
			holder.tv_size.setText((String) mData.get(position).get("size"));
			final int pos = position;
			String pt = (String) list.get(pos).get("path");
			holder.iv_img.setTag(pt);
			File file = new File(pt);
			// For images and videos, ImageLoader replaces that icon with a thumbnail loaded from
			// the file URI, using the shared options in Cst.
			if (Util.isImage(file) || Util.isVideo(file)) {
				ImageLoader.getInstance().displayImage(Uri.fromFile(file).toString(), holder.iv_img, Cst.mUILOptions);
			}
			// The listener is replaced on each bind so a recycled row acts on its current
			// position; the path is read from list when the click happens.
			holder.iv_more.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {

					String pt = (String) list.get(pos).get("path");
					File f = new File(pt);
					showMenu(f);
				}
			});
			return v;
		}
	}
	


}
