/*
 * Hosts a three-page swipeable pager with small videos, images and a file manager, bound to a tab
 * indicator, and drives the background scans. onCreate opens one database cursor each for videos
 * and images, gives them to two fragments, and starts the video scan service. A broadcast receiver
 * registered in onStart refreshes the matching fragment as scans report progress, and it starts
 * the image scan once the video scan completes. The options menu switches list or grid view and
 * reorders all pages by reopening both cursors. File operations are allowed only on the file
 * manager page, and Back must be pressed twice within two seconds to leave.
 */
package com.wz.wechatfilemanager;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.Toast;

import com.viewpagerindicator.TabPageIndicator;
import com.tortarex.iampoet.More;
import com.wz.wechatfilemanager.db.DBHelper;
import com.wz.wechatfilemanager.fragment.FileManagerFragment;
import com.wz.wechatfilemanager.fragment.WeChatSmallVideoFragment2;

import java.lang.reflect.Field;

public class ActionTabWithSlippingFragmentActivity2
                           extends FragmentActivity
                           implements android.app.ActionBar.TabListener {

	static final String TAG = "ActionTabWithSlippingFragmentActivity";

	/**
	 * Ids for the view and ordering items. They differ from the Menu.FIRST-based ids 1 to 3 used
	 * for the file-manager items, so each switch case in onOptionsItemSelected matches exactly one
	 * item.
	 */
	static final int MENU_ID_SHOW_LIST = 20;
	static final int MENU_ID_SHOW_GRID = 30;
	static final int MENU_ID_ORDER_TIME_ASC = 100;
	static final int MENU_ID_ORDER_TIME_DESC = 200;
	static final int MENU_ID_ORDER_NAME_ASC = 300;
	static final int MENU_ID_ORDER_NAME_DESC = 400;

	private ViewPager mViewPager;
	private ViewPagerAdapter mViewPagerAdapter;

	/**
	 * Returned by getCount. It must agree with the cases in getItem and getPageTitle, because
	 * getItem throws for any other position.
	 */
	private static final int TAB_INDEX_COUNT = 3;

	private static final int TAB_INDEX_ONE = 0;
	/**
	 * Same page as TAB_INDEX_THREE. The menu handler and onKeyDown compare the current pager item
	 * with it to decide whether file-manager actions apply.
	 */
	private static final int FILE_MANGER_TAB_INDEX = 2; //文件管理器

	private static final int TAB_INDEX_TWO = 1;
	private static final int TAB_INDEX_THREE = 2;

	private FileManagerFragment mFileManagerFragment;

	ProgressDialog mProgressDialog;

	/**
	 * Owned by the activity. Every reorder closes and replaces them, and onDestroy closes them.
	 * Fragments receive them through their constructor or setCursor rather than querying on their
	 * own.
	 */
	Cursor mVideoCursor;
	Cursor mImageCursor;

	private WeChatSmallVideoFragment2 mWeChatSmallVideoFragment;
	private WeChatSmallVideoFragment2 mWeChatImageFragment;

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// These action strings must match the four added to the filter in onStart. DATA_CHANGE
			// branches show the fragment's path view while scanning goes on, and COMPLETE branches
			// hide it.
			if( action.equals("SearchImageService.ACTION_SCAN_IMAGE_COMPLETE") ) {
				Log.d(TAG, "receive SearchImageService2.ACTION_SCAN_IMAGE_COMPLETE");
				mWeChatImageFragment.refreshFileList(false);
				mWeChatImageFragment.mTvPath.setVisibility(View.GONE);
			} else if( action.equals("SearchImageService.ACTION_SCAN_IMAGE_DATA_CHANGE") ) {
				Log.d(TAG, "receive SearchImageService2.ACTION_SCAN_IMAGE_DATA_CHANGE");
				mWeChatImageFragment.refreshFileList(false);
				mWeChatImageFragment.mTvPath.setVisibility(View.VISIBLE);
			} else if( action.equals("SearchSmallVideoService.ACTION_SCAN_SMALL_VIDEO_DATA_CHANGE") ) {
				Log.d(TAG, "receive SearchSmallVideoService.ACTION_SCAN_SMALL_VIDEO_DATA_CHANGE");
				mWeChatSmallVideoFragment.refreshFileList(false);
				mWeChatSmallVideoFragment.mTvPath.setVisibility(View.VISIBLE);
			} else if( action.equals("SearchSmallVideoService.ACTION_SCAN_SMALL_VIDEO_COMPLETE") ) {
				Log.d(TAG, "receive SearchSmallVideoService.ACTION_SCAN_SMALL_VIDEO_COMPLETE");
				mWeChatSmallVideoFragment.refreshFileList(false);
				mWeChatSmallVideoFragment.mTvPath.setVisibility(View.GONE);
				//小视频扫描完成后，启动SearchImageService2
				Intent it = new Intent(ActionTabWithSlippingFragmentActivity2.this, SearchImageService2.class);
				// The image scan is started only here, so images are scanned after videos finish.
				// The receiver stays registered until onDestroy, so this holds while stopped too.
				startService(it);
			}
		}
	};

	public interface OnViewCreated {
		void init();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The saved fragments are not handed back: the pager then takes the three made below from
		// getItem, which the fields, the receiver and the menu act on.
		super.onCreate(null);
		setContentView(R.layout.main);

		// getItem returns the fragment fields assigned further down in this method, so those
		// fields must be set before the pager first asks for its pages.
		setUpViewPager();

		TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.indicator);
		indicator.setViewPager(mViewPager);

		btn_file_operation = (ImageView) findViewById(R.id.btn_file_operation);
		btn_more= (ImageView) findViewById(R.id.btn_more);
		btn_file_operation.setVisibility(View.VISIBLE);
		btn_more.setVisibility(View.VISIBLE);

		btn_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(ActionTabWithSlippingFragmentActivity2.this, More.class);
				startActivity(it);
			}
		});

		btn_file_operation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The file-operation button opens the same options menu that onCreateOptionsMenu
				// builds.
				openOptionsMenu();
			}
		});

		mAdsHelper = new AdsHelper();
		Handler handler = new Handler();

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) return;
			}
		}, 5*1000);

		//重要。因为滚动的ViewPager（Android官方未提供）需要不停的更新数据，所以这里
		//将Cursor信息统一化，同一只管一份。不然多个Fragment会到处都是查询，会导致有差异。
		mVideoCursor = DBHelper.getInstance(this).getAllSmallVideo("", "file_time DESC");
		// Both cursors start in file_time DESC order, the same query the MENU_ID_ORDER_TIME_DESC
		// case reissues.
		mImageCursor = DBHelper.getInstance(this).getAllImage("", "file_time DESC");
		// One fragment class serves both videos and images. Only the cursor and the
		// waiting-message string differ.
		mWeChatSmallVideoFragment = new WeChatSmallVideoFragment2(mVideoCursor, getString(R.string.str_wati_video_body));
		mFileManagerFragment = new FileManagerFragment();
		mWeChatImageFragment = new WeChatSmallVideoFragment2(mImageCursor, getString(R.string.str_wati_image_body));

		//first, we search small videos. after finishing searching, then we search image files.
		Intent it = new Intent(this, SearchSmallVideoService.class);
		startService(it);

	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The first three items act only on the file manager page. The hidden-file item's title is
		// swapped later in onOptionsItemSelected.
		MenuItem itemFileOperation = menu.add(Menu.NONE, Menu.FIRST + 0, 0, R.string.str_show_hidden_file);
		MenuItem itemAddFile = menu.add(Menu.NONE, Menu.FIRST + 1, 0, R.string.str_new_file);
		MenuItem itemAddFold = menu.add(Menu.NONE, Menu.FIRST + 2, 0, R.string.str_new_folder);
		MenuItem itemShowList = menu.add(Menu.NONE, MENU_ID_SHOW_LIST, 0, R.string.show_list);
		MenuItem itemShowGrid = menu.add(Menu.NONE, MENU_ID_SHOW_GRID, 0, R.string.show_grid);
		MenuItem itemOrderTimeAsc = menu.add(Menu.NONE, MENU_ID_ORDER_TIME_ASC, 0, R.string.order_asc);
		MenuItem itemOrderTimeDesc = menu.add(Menu.NONE, MENU_ID_ORDER_TIME_DESC, 0, R.string.order_desc);
		MenuItem itemOrderNameAsc = menu.add(Menu.NONE, MENU_ID_ORDER_NAME_ASC, 0, R.string.order_name_asc);
		MenuItem itemOrderNameDesc = menu.add(Menu.NONE, MENU_ID_ORDER_NAME_DESC, 0, R.string.order_name_desc);

		// All nine items are placed in the overflow menu and never in the action bar.
		itemFileOperation.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		itemAddFile.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		itemAddFold.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		itemShowList.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		itemShowGrid.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		itemOrderTimeAsc.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		itemOrderTimeDesc.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		itemOrderNameAsc.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		itemOrderNameDesc.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		return true;
	}

	/**
	 * 设置Overflow表现，总是显示（三点） dust menu
	 */
	private void setOverflowShowingAlways() {
		// Uses reflection to set the framework field sHasPermanentMenuKey to false on this
		// context's ViewConfiguration, so the overflow button is shown even on devices with a menu
		// key. If the field is missing or not accessible, the exception is only printed.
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
		switch (item.getItemId()) {
		case Menu.FIRST + 0: {
			// On other pages a toast is shown and the switch exits with break, so the method still
			// returns true and the item counts as handled.
			if( mViewPager.getCurrentItem() != FILE_MANGER_TAB_INDEX ) {
				Toast.makeText(
						ActionTabWithSlippingFragmentActivity2.this,
						R.string.str_this_operation_is_allowed_in_file_manager_tab,
						Toast.LENGTH_SHORT).show();
				break;
			}
			// The returned flag picks the next title: true turns the item into "hide hidden
			// files", and false turns it back into "show".
			boolean ret = mFileManagerFragment.showHiddenFile();
			if( ret ) {
				item.setTitle(getString(R.string.str_hide_hidden_file));
			} else {
				item.setTitle(getString(R.string.str_show_hidden_file));
			}
		}
			break;
		case Menu.FIRST + 1:
			if( mViewPager.getCurrentItem() != FILE_MANGER_TAB_INDEX ) {
				Toast.makeText(
						ActionTabWithSlippingFragmentActivity2.this,
						R.string.str_this_operation_is_allowed_in_file_manager_tab,
						Toast.LENGTH_SHORT).show();
				break;
			}
			mFileManagerFragment.showEditor(FileManagerFragment.EDITOR_TYPE.ET_NEW_FILE,
					"", null);
			break;
		case Menu.FIRST + 2:
			if( mViewPager.getCurrentItem() != FILE_MANGER_TAB_INDEX ) {
				Toast.makeText(
						ActionTabWithSlippingFragmentActivity2.this,
						R.string.str_this_operation_is_allowed_in_file_manager_tab,
						Toast.LENGTH_SHORT).show();
				break;
			}
			mFileManagerFragment.showEditor(FileManagerFragment.EDITOR_TYPE.ET_NEW_FOLDER,
					"", null);
			break;
		// The view mode is applied to both media fragments at once, whichever page is visible.
		case MENU_ID_SHOW_LIST:
			mWeChatSmallVideoFragment.showList();
			mWeChatImageFragment.showList();
			break;
		case MENU_ID_SHOW_GRID:
			mWeChatSmallVideoFragment.showGrid();
			mWeChatImageFragment.showGrid();
			break;
		case MENU_ID_ORDER_TIME_ASC:
			// The old cursors are closed before new ones are opened with a different ORDER BY
			// text, here "file_time ASC". Each fragment gets its new cursor through setCursor
			// before refreshFileList runs. The file manager is reordered too, so all three pages
			// change whatever page is current.
			mVideoCursor.close();
			mImageCursor.close();
			mVideoCursor = DBHelper.getInstance(this).getAllSmallVideo("", "file_time ASC");
			mImageCursor = DBHelper.getInstance(this).getAllImage("", "file_time ASC");
			mWeChatSmallVideoFragment.setCursor(mVideoCursor);
			mWeChatSmallVideoFragment.refreshFileList(true);
			mWeChatImageFragment.setCursor(mImageCursor);
			mWeChatImageFragment.refreshFileList(true);
			mFileManagerFragment.reorder_asc();
			break;
		case MENU_ID_ORDER_TIME_DESC:
			mVideoCursor.close();
			mImageCursor.close();
			mVideoCursor = DBHelper.getInstance(this).getAllSmallVideo("", "file_time DESC");
			mImageCursor = DBHelper.getInstance(this).getAllImage("", "file_time DESC");
			mWeChatSmallVideoFragment.setCursor(mVideoCursor);
			mWeChatSmallVideoFragment.refreshFileList(true);
			mWeChatImageFragment.setCursor(mImageCursor);
			mWeChatImageFragment.refreshFileList(true);
			mFileManagerFragment.reorder_desc();
			break;
		// Name ordering uses the file_name column instead of file_time. Otherwise the steps are
		// the same as for time ordering.
		case MENU_ID_ORDER_NAME_ASC:
			mVideoCursor.close();
			mImageCursor.close();
			mVideoCursor = DBHelper.getInstance(this).getAllSmallVideo("", "file_name ASC");
			mImageCursor = DBHelper.getInstance(this).getAllImage("", "file_name ASC");
			mWeChatSmallVideoFragment.setCursor(mVideoCursor);
			mWeChatSmallVideoFragment.refreshFileList(true);
			mWeChatImageFragment.setCursor(mImageCursor);
			mWeChatImageFragment.refreshFileList(true);
			mFileManagerFragment.reorder_by_name_asc();
			break;
		case MENU_ID_ORDER_NAME_DESC:
			mVideoCursor.close();
			mImageCursor.close();
			mVideoCursor = DBHelper.getInstance(this).getAllSmallVideo("", "file_name DESC");
			mImageCursor = DBHelper.getInstance(this).getAllImage("", "file_name DESC");
			mWeChatSmallVideoFragment.setCursor(mVideoCursor);
			mWeChatSmallVideoFragment.refreshFileList(true);
			mWeChatImageFragment.setCursor(mImageCursor);
			mWeChatImageFragment.refreshFileList(true);
			mFileManagerFragment.reorder_by_name_desc();
			break;
		default:
			// Ids not handled here go to the framework. Every handled id, including a refused
			// file-manager action, returns true.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void setUpActionBar() {
	}

	private void setUpViewPager() {
		mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
	    mViewPager = (ViewPager) findViewById(R.id.pager);
	    mViewPager.setAdapter(mViewPagerAdapter);
	    // With three pages, a limit of 2 keeps both other pages alive from any page. The receiver
	    // and the menu can then act on all fragments while one page is shown.
	    mViewPager.setOffscreenPageLimit(2);
	    mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				switch (state) {
				case ViewPager.SCROLL_STATE_IDLE:
					break;
				}
			}
	    });
	}

	/**
	 * Adds one action bar tab per adapter page, titled by getPageTitle, with this activity as
	 * listener. onTabSelected then moves the pager to the tab's position.
	 */
	private void setUpTabs() {
	    final android.app.ActionBar actionBar = getActionBar();

	    for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
	        actionBar.addTab(
	                actionBar.newTab()
	                        .setText(mViewPagerAdapter.getPageTitle(i))
	                        .setTabListener(this));
	    }
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// unregisterReceiver is called only if onStart registered the receiver. The shared cursors
		// are closed after that.
		if (mReceiverRegistered)
			unregisterReceiver(mBroadcastReceiver);
		mVideoCursor.close();
		mImageCursor.close();
	}

	@Override
	public void onTabReselected(android.app.ActionBar.Tab tab, FragmentTransaction ft) {
		// When the given tab is already selected
	}

	/**
	 * A tab's position maps directly to a pager page index.
	 */
	@Override
	public void onTabSelected(android.app.ActionBar.Tab tab, FragmentTransaction ft) {
		// When the given tab is selected, switch to the
	    // corresponding page in the ViewPager.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(android.app.ActionBar.Tab tab, FragmentTransaction ft) {
	}

	ImageView btn_file_operation;//文件管理器的操作
	ImageView btn_more;//更多

	AdsHelper mAdsHelper;

	/**
	 * Set by the first Back press and cleared by a delayed task 2000 ms later. A second Back while
	 * it is set finishes the activity.
	 */
	boolean mUserPressBackKey = false;

	//点下退出时，提示。再点一次退出。
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//如果文件管理器在运行，需要将其预先处理
		if( mViewPager.getCurrentItem() == FILE_MANGER_TAB_INDEX ) {
			// On the file manager page that fragment sees every key first. If it reports the key
			// as consumed, the double-Back exit logic is skipped.
			boolean ret = mFileManagerFragment.onKeyDown(keyCode, event);
			if( ret ) return true;
		}

		boolean ret;
		// Example: Back at 0 s shows the hint and sets the flag, and Back at 1.5 s finishes. Back
		// at 2.5 s finds the flag cleared and shows the hint again.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!mUserPressBackKey) {
				Toast.makeText(
						ActionTabWithSlippingFragmentActivity2.this,
						R.string.str_quit_hint,
						Toast.LENGTH_SHORT).show();

				mUserPressBackKey = true;
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						mUserPressBackKey = false;
					}
				}, 2000);
			} else {
				finish();
			}
			ret = true;
		} else {
			// Keys other than Back get the default handling.
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * onStart runs on every return to the foreground. This flag keeps the receiver from being
	 * registered twice.
	 */
	boolean mReceiverRegistered = false;

	@Override
	public void onStart() {
		super.onStart();
		// Registered at the first start and removed in onDestroy, so a scan that ends while the
		// activity is stopped still refreshes the lists and starts the image scan.
		if (mReceiverRegistered) return;
		mReceiverRegistered = true;
		// The filter lists the same four action strings that onReceive compares.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("SearchImageService.ACTION_SCAN_IMAGE_COMPLETE");
		intentFilter.addAction("SearchImageService.ACTION_SCAN_IMAGE_DATA_CHANGE");
		intentFilter.addAction("SearchSmallVideoService.ACTION_SCAN_SMALL_VIDEO_COMPLETE");
		intentFilter.addAction("SearchSmallVideoService.ACTION_SCAN_SMALL_VIDEO_DATA_CHANGE");
	    registerReceiver(mBroadcastReceiver, intentFilter);
	}

	/**
	 * Maps pager positions 0 to 2 to the activity's three fragment fields. FragmentPagerAdapter
	 * calls getItem only when the fragment manager has no fragment yet for that position.
	 */
	public class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        	Fragment f = null;
            switch (position) {
            case TAB_INDEX_ONE:
                f = mWeChatSmallVideoFragment;
                break;
            case TAB_INDEX_TWO:
                f = mWeChatImageFragment;
                break;
            case TAB_INDEX_THREE:
                f = mFileManagerFragment;
                break;
            default:
                // Positions outside 0 to 2 throw instead of returning null.
                throw new IllegalStateException("No fragment at position " + position);
            }
            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
        	// A position outside 0 to 2 gives a null title.
        	String str = null;
        	    switch (position) {
        	    case TAB_INDEX_ONE:
        	    	str = getString(R.string.tab_1);
        	    	break;
        	    case TAB_INDEX_TWO:
        	    	str = getString(R.string.tab_2);
        	    	break;
        	    case TAB_INDEX_THREE:
        	    	str = getString(R.string.tab_3);
        	    	break;
        	    }
        	return str;
        }

        @Override
        public int getCount() {
            return TAB_INDEX_COUNT;
        }
    }
}
