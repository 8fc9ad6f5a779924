/*
 * Folder picker that starts at the external storage root and returns the chosen folder's absolute
 * path as the "path" extra with RESULT_OK. refreshFileList reads the current path field into the
 * shared list that backs a SimpleAdapter. Clicking a row or pressing back changes path and calls
 * refreshFileList again. Only directories that can themselves be listed become rows, sorted by
 * name with Chinese-locale collation. Root and parent rows come first except at "/". An options
 * menu item toggles whether hidden entries are shown.
 */
package com.wz.wechatfilemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 选择文件夹界面
 */
public class SelectFolderActivity extends Activity implements
		AdapterView.OnItemClickListener {
	/**
	 * Starting folder; pressing back here or at "/" leaves the activity instead of moving up.
	 */
	private String mUserRoot; // root 根目录

	boolean mShowHiddenFile = false;

	ListView mListView;
	TextView mTvPath;

	/**
	 * When invoked, it returns the bundle as result extras and finishes.
	 */
	private CallbackBundle callback = null;

	/**
	 * Folder currently shown and the value the OK button returns. It starts as "/" and is replaced
	 * in onCreate.
	 */
	private String path = "/";

	public static final String ACTION_EXTRA_ORDER_TYPE = "ACTION_EXTRA_ORDER_TYPE";

	/**
	 * Shared with the adapter and cleared and refilled in place, so notifyDataSetChanged sees new
	 * rows without a new adapter.
	 */
	private List<Map<String, Object>> list = null;
	/**
	 * Keys are row markers or file suffixes; getImageId falls back to the doc icon for unknown
	 * keys or null.
	 */
	private Map<String, Integer> imagemap = null;

	private static final String sOnErrorMsg = "No rights to access!";
	/**
	 * sRoot and sParent are the "name" values onItemClick uses to tell navigation rows from folder
	 * rows.
	 */
	public static final String sRoot = "/";
	public static final String sParent = "..";
	public static final String sFolder = ".";
	public static final String sEmpty = "";

	public static String tag = "PickFileActivity";

	public interface CallbackBundle {
		public void callback(Bundle bundle);
	}

	int mOrderType = OrderType.TIME_ASC;//1,2是时间排序，3,4是按名称排序

	SimpleAdapter mAdapter = null;

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Menu.FIRST is the id onOptionsItemSelected matches to toggle hidden entries.
		MenuItem item = menu.add(Menu.NONE, Menu.FIRST, 0, "Show hidden file");
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	/**
	 * Uses reflection to clear the private sHasPermanentMenuKey flag so the overflow button
	 * appears even on devices with a menu key; any failure is only printed.
	 */
	private void setOverflowShowingAlways() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			menuKeyField.setAccessible(true);
			menuKeyField.setBoolean(config, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = true;
		switch (item.getItemId()) {
		case Menu.FIRST:
			if (!mShowHiddenFile) {
				mShowHiddenFile = true;
				item.setTitle("Hide hidden file");
			} else {
				mShowHiddenFile = false;
				item.setTitle("Show hidden file");
			}
			// false keeps the existing adapter, so the list is refreshed without being rebuilt.
			refreshFileList(false);
			break;
		default:
			bRet = super.onOptionsItemSelected(item);
		}
		return bRet;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick_folder);
		mListView = (ListView) this.findViewById(R.id.listview);
		mTvPath = (TextView) findViewById(R.id.tv_path);
		callback = new CallbackBundle() {
			@Override
			public void callback(Bundle bundle) {
				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				setResult(RESULT_OK, mIntent);
				finish();
			}
		};

		Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		Button btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent();
				it.putExtra("path", path);
				setResult(RESULT_OK, it);
				finish();
			}
		});

		imagemap = new HashMap<String, Integer>();
		imagemap.put(sRoot, R.drawable.filedialog_root);
		imagemap.put(sParent, R.drawable.filedialog_folder_up);
		imagemap.put(sFolder, R.drawable.filedialog_folder);
		imagemap.put("wav", R.drawable.filedialog_wavfile);
		imagemap.put("zip", R.drawable.zip);

		path = Environment.getExternalStorageDirectory().getAbsolutePath();
		Log.d("==>", path);
		mUserRoot = path;

		mTvPath.setText(path);
		Intent it = getIntent();
		if (it != null) {
			// -1 marks an absent extra, so the default order is kept.
			int type = it.getIntExtra(ACTION_EXTRA_ORDER_TYPE, -1);
			if (type != -1) {
				mOrderType = type;
			}
		}
		refreshFileList(true);
		mListView.setOnItemClickListener(this);
	}

	private String getSuffix(String filename) {
		// Returns the text after the last dot: "a.tar.gz" gives "gz", and a name with no dot gives
		// the empty string.
		int dix = filename.lastIndexOf('.');
		if (dix < 0) {
			return sEmpty;
		} else {
			return filename.substring(dix + 1);
		}
	}

	private int getImageId(String s) {
		if (imagemap == null || s == null) {
			return R.drawable.doc;
		}
		if (imagemap.containsKey(s)) {
			return imagemap.get(s);
		} else {
			return R.drawable.doc;
		}
	}

	/**
	 * 刷新当前路径下的文件夹列表，只列出可访问的文件夹.
	 * 
	 * @param moveToTop 为true时重建adapter
	 * @return 当前路径下的文件数, 无法访问时返回-1
	 */
	private int refreshFileList(boolean moveToTop) {
		File[] files = null;
		try {
			files = new File(path).listFiles();
		} catch (Exception e) {
			files = null;
		}
		// An unreadable folder leaves list and adapter untouched and reports -1, which onItemClick
		// uses to restore the old path.
		if (files == null) {
			Toast.makeText(this, sOnErrorMsg, Toast.LENGTH_SHORT).show();
			return -1;
		}
		Arrays.sort(files, new Comparator<File>() {

			@Override
			public int compare(File f1, File f2) {
				 Comparator comparator = Collator.getInstance(Locale.CHINA);
				 return comparator.compare(f1.getName(),f2.getName());
			}

			@Override
			public boolean equals(Object obj) {
				return true;
			}
		});
		if (list != null) {
			list.clear();
		} else {
			list = new ArrayList<Map<String, Object>>(files.length);
		}

		ArrayList<Map<String, Object>> lfolders = new ArrayList<Map<String, Object>>();
		ArrayList<Map<String, Object>> lfiles = new ArrayList<Map<String, Object>>();

		// The parent row stores the current path itself; onItemClick moves to its getParent. The
		// root row stores "/", whose getParent is null, so it falls back to "/".
		if (!path.equals(sRoot)) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", sRoot);
			map.put("path", sRoot);
			map.put("img", getImageId(sRoot));
			list.add(map);

			map = new HashMap<String, Object>();
			map.put("name", sParent);
			map.put("path", path);
			map.put("img", getImageId(sParent));
			list.add(map);
		}

		for (File file : files) {
			if (file.isHidden()) {
				if (!mShowHiddenFile)
					continue;
			}
			if (file.isDirectory()) {
				// A directory that cannot be listed, such as one without read access, is left out
				// so the user cannot enter it.
				if (file.listFiles() != null) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("name", file.getName());
					map.put("path", file.getPath());
					map.put("img", getImageId(sFolder));
					lfolders.add(map);
				}
			}
		}

		list.addAll(lfolders);
		list.addAll(lfiles);

		// Rebuilding the adapter returns the view to the top; the else branch keeps the scroll
		// position.
		if (moveToTop || mAdapter == null) {
			mAdapter = new SimpleAdapter(
					this,
					list,
					R.layout.pick_folder_item,
					new String[] { "img", "name" },
					new int[] { R.id.filedialogitem_img, R.id.filedialogitem_name });
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
			mListView.invalidate();
		}

		mTvPath.setText(path);
		// Counts every entry in the folder, including hidden entries and plain files, not just the
		// rows shown. Example: 3 folders and 5 files give 8.
		return files.length;
	}

	/**
	 * 点击文件夹进入该文件夹，点击根目录或上级目录项返回上一层
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Row positions index list directly because the adapter was built on the same list with no
		// header rows.
		String pt = (String) list.get(position).get("path");
		String fn = (String) list.get(position).get("name");
		String old = path;
		// Example: at /storage/emulated/0, the ".." row moves to /storage/emulated, and the "/"
		// row moves to "/".
		if (fn.equals(sRoot) || fn.equals(sParent)) {
			File fl = new File(pt);
			String ppt = fl.getParent();
			if (ppt != null) {
				path = ppt;
			} else {
				path = sRoot;
			}
		} else {
			File fl = new File(pt);
			// A plain file row returns without navigating, so path does not change.
			if (fl.isFile()) {//如果是文件直接返回 
				return;
			}
			if (fl.isDirectory()) {
				path = pt;//文件夹进入路径
			}
		}
		// If the new folder cannot be listed, the path goes back to the folder still shown.
		if (refreshFileList(true) < 0)
			path = old;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back at "/" or the starting folder uses the default action, which closes the picker;
			// elsewhere it moves up one level like the ".." row.
			if (path.equals(sRoot) || path.equals(mUserRoot)) {
				ret = super.onKeyDown(keyCode, event);
			} else {
				File fl = new File(path);
				String ppt = fl.getParent();
				if (ppt != null) {
					path = ppt;
				} else {
					path = sRoot;
				}
				refreshFileList(true);
				ret = true;
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
