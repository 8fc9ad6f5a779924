/*
 * Shows the small-video files listed by a database cursor as a grid or a list, and lets the user
 * open, delete, rename, copy, move, share or copy each one into the camera folder, or upload it.
 * List and grid adapters, click handlers and reorder methods all read the shared mCursor by
 * position, so swapping that cursor must be followed by refreshFileList(true). Copy and move keep
 * the chosen file in mSelectFile while a folder picker runs, then finish in onActivityResult on a
 * worker thread. Uploading is a chain driven through MyHandler: the video goes first, then a
 * thumbnail made from it, then a request that registers both names with the category picked in the
 * edit dialog.
 */
package com.wz.wechatfilemanager.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tortarex.forumutil.AlertUtil;
import com.tortarex.http.HttpGetter;
import com.tortarex.xml.MyXml;
import com.wz.wechatfilemanager.Cst;
import com.wz.wechatfilemanager.OrderType;
import com.wz.wechatfilemanager.R;
import com.wz.wechatfilemanager.SelectFolderActivity;
import com.wz.wechatfilemanager.db.DBHelper;
import com.wz.wechatfilemanager.util.FileUploader2;
import com.wz.wechatfilemanager.util.FileUploader2.UploadFileInfo;
import com.wz.wechatfilemanager.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Stack;

import org.apache.commons.io.FileUtils;

public class WeChatSmallVideoFragment2 extends Fragment implements OnItemClickListener,OnCheckedChangeListener{
	/**
	 * Request codes for the folder picker; onActivityResult uses them to decide between moving and
	 * copying mSelectFile.
	 */
	final static int REQ_COPY = 1;
	final static int REQ_MOVE = 2;
	public static String TAG="WeChatSmallVideoFragment2";
	View mFragmentView;
	GridView mGridView;
	ListView mListView;
	Dialog mInputNameDialog;
	Dialog mMenuDialog;
	Dialog mEditVideoDialog;
	ProgressDialog mWaitProgressDialog;
	Stack<Integer> mStack;

	boolean mShowHiddenFile = false;
	public TextView mTvPath;
	SimpleCursorAdapter mAdapter2=null,mAdapterForGridView=null;
	/**
	 * Category buttons of the upload dialog, filled by showEditVideoDialog; index i stands for
	 * category id i+1 when the upload is registered.
	 */
	RadioButton[] mRBArr=new RadioButton[5];
	/**
	 * Upload phase flag: true while the video itself is uploading, false once its success arrives
	 * and the thumbnail upload begins. Both progress text and success handling branch on it.
	 */
	public boolean mUploadingFile=false;
	/**
	 * Upload state written by the upload worker thread and read by MyHandler as each upload step
	 * finishes.
	 */
	public String mUploadingFilePath="";
	public String mTitle="";
	public String mBody="";
	public String mUploadingFileUrl="";
	public String mUploadingFileThumbnailUrl="";
	public static final String ADD_VIDEO_URL="http://www.video-share.example/smallvideo/add_video.php";
	ProgressDialog mUploadProgressDialog;
	/**
	 * Message codes HttpGetter sends back to mHandler; they must not clash with the FileUploader2
	 * codes handled in the same switch.
	 */
	public static final int hmsg_add_video_success = 100;
	public static final int hmsg_add_video_fail = 200;
	public static final String hmsg_add_video_response="hmsg_add_video_response";
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the fragment, so upload
	 * and HTTP results from worker threads are handled on that thread.
	 */
	MyHandler mHandler=new MyHandler();
	Cursor mCursor;
	String mCurrentPath;
	String mLoadingString;
	/**
	 * The cursor supplies rows with file_name, file_path, file_size and file_time columns;
	 * loadingString is the text shown in the path bar.
	 */
	public WeChatSmallVideoFragment2(Cursor cursor,String loadingString) {
		super();
		mCursor=cursor;
		mLoadingString=loadingString;
	}
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG,"onCreateView===>"+mLoadingString);
		View fragment_view=inflater.inflate(R.layout.activity_pick_file, container,false);
		mFragmentView=fragment_view;
		mStack=new Stack<Integer>();
		mListView=(ListView)fragment_view.findViewById(R.id.listview);
		mGridView=(GridView)fragment_view.findViewById(R.id.gridview);
		mListView.setOnItemClickListener(this);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(TAG, "onItemLongClick:"+position);
				// The shared cursor is moved to the pressed row so that file_path is read from the
				// same row the grid shows.
				mCursor.moveToPosition(position);
				int pathIdx = mCursor.getColumnIndex("file_path");
				String filePath = mCursor.getString(pathIdx);
				Log.d(TAG, "filePath:"+filePath);
				showMenu(new File(filePath));
				return true;
			}
		});
		
		// New files and folders from showEditor are created under this external storage root.
		mCurrentPath=Environment.getExternalStorageDirectory().getAbsolutePath()+"";
		mTvPath=(TextView)fragment_view.findViewById(R.id.tv_path);
		mTvPath.setText(mLoadingString);
		mTvPath.setVisibility(View.VISIBLE);
		// Each progress dialog is built with show and dismissed at once, so later code only calls
		// show and dismiss on an existing instance.
		mWaitProgressDialog=ProgressDialog.show(getActivity(), "", getString(R.string.str_wait_hint), true,false);
		mWaitProgressDialog.dismiss();
		mUploadProgressDialog=ProgressDialog.show(getActivity(), "", getString(R.string.str_wait_hint), true,false);
		mUploadProgressDialog.dismiss();
		// Grid mode is the default; refreshFileList(true) then builds both adapters for the first
		// time.
		showGrid();
		refreshFileList(true);
		return fragment_view;
	}
	
	/**
	 * Re-runs the cursor query, then either builds fresh adapters on the current mCursor or only
	 * notifies the existing ones. Building fresh is required when mCursor was replaced (as the
	 * reorder methods do) and resets scroll position; passing false keeps the user's place after a
	 * single-file change.
	 */
	public void refreshFileList(boolean moveToTop)
	{
		Log.d(TAG,"====refreshFileList====");
		mCursor.requery();
		if(moveToTop || null==mAdapter2)
		{
			Log.d(TAG,"new MyAdapter2");
			// List and grid adapters share one cursor; only the boolean chooses the row layout.
			mAdapter2 = new MyAdapter2(getActivity(),R.layout.filedialogitem, mCursor, new String[]{ }, new int[]{ }, false);
			mListView.setAdapter(mAdapter2);
			mAdapterForGridView = new MyAdapter2(getActivity(),R.layout.gridview_item, mCursor, new String[]{ }, new int[]{ }, true);
			mGridView.setAdapter(mAdapterForGridView);
		}
		else
		{
			mAdapter2.notifyDataSetChanged();
			mAdapterForGridView.notifyDataSetChanged();
			mListView.invalidate();
			mGridView.invalidate();
		}
	}
	
	enum EDITOR_TYPE{
		ET_NEW_FILE,
		ET_NEW_FOLDER,
		ET_RENAME
	}

	/**
	 * name and renameFile are used only for ET_RENAME; the new-file and new-folder paths ignore
	 * them and build under mCurrentPath.
	 */
	void showEditor(EDITOR_TYPE type,String name, final File renameFile)
	{
		mInputNameDialog = new Dialog(getActivity(),R.style.CustomDialog);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.rename, null);
		final EditText et = (EditText)view.findViewById(R.id.et_name);
		if(type == EDITOR_TYPE.ET_RENAME)
		{
			et.setText(name);
			// Places the text cursor after the old name so the user can edit its end at once.
			et.setSelection(name.toString().length());
		}
		Button btn_cancel = (Button)view.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mInputNameDialog.dismiss();
			}
		});
		Button btn_ok = (Button)view.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog closes before the name is checked, so an empty name shows a toast and
				// the user has to reopen the editor.
				mInputNameDialog.dismiss();
				String name = et.getText().toString();
				if(name.length()<=0)
					Toast.makeText(getActivity(), R.string.str_error_no_name, Toast.LENGTH_SHORT).show();
				else
				{
					if(type == EDITOR_TYPE.ET_NEW_FILE)
					{
						File f=null;
						// Avoids a doubled separator when the root already ends in a slash, e.g.
						// "/sdcard/" + "a.txt" instead of "/sdcard//a.txt".
						if(mCurrentPath.endsWith("/"))
						{
							f = new File(mCurrentPath + name);
						}
						else
							f = new File(mCurrentPath + "/" + name);
						
						try {
							f.createNewFile();
							Toast.makeText(getActivity(), R.string.str_new_file_created, Toast.LENGTH_SHORT).show();
						} catch (IOException e) {
							e.printStackTrace();
							Toast.makeText(getActivity(), R.string.str_permission_deny_or_exist, Toast.LENGTH_SHORT).show();
						}
					}
					else if(type == EDITOR_TYPE.ET_NEW_FOLDER)
					{
						File  f=null;
						if(mCurrentPath.endsWith("/"))
						{
							f = new File(mCurrentPath + name);
						}
						else
							f = new File(mCurrentPath + "/" + name);
						
						try {
							f.mkdir();
							Toast.makeText(getActivity(), R.string.str_new_folder_created, Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(getActivity(), R.string.str_permission_deny_or_exist, Toast.LENGTH_SHORT).show();
						}
					}
					else if(type == EDITOR_TYPE.ET_RENAME)
					{
						String oldPath = renameFile.getAbsolutePath();
						Log.d(TAG, "oldPath: "+oldPath);
						// The parent folder is everything before the last slash: "/sdcard/v/a.mp4"
						// gives "/sdcard/v", so the renamed file is "/sdcard/v/" + name.
						int idx = oldPath.lastIndexOf("/");
						String path = oldPath.substring(0,idx);
						Log.d(TAG, "path: "+path);
						File f = new File(path+"/"+name);
						if (renameFile.renameTo(f)) {
							Toast.makeText(getActivity(), R.string.str_rename_done, Toast.LENGTH_SHORT).show();
							// The database row is updated only when the rename on disk succeeded,
							// keeping stored paths in step with real files.
							DBHelper.getInstance(getActivity()).updateFileName(oldPath, f);
						} else
							Toast.makeText(getActivity(), R.string.str_permission_deny_or_exist, Toast.LENGTH_SHORT).show();
					}
					// Refreshes without rebuilding adapters so the scroll position stays.
					refreshFileList(false);
				}
			}
		});
		
		mInputNameDialog.setContentView(view);
		mInputNameDialog.show();
	}

	/**
	 * Builds the per-file action menu; every action dismisses it, and the delete, rename and
	 * upload actions finish through the other methods of this class.
	 */
	void showMenu(final File f)
	{
		mMenuDialog = new Dialog(getActivity(),R.style.CustomDialog);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.menu, null);
		LinearLayout layout_delete = (LinearLayout)view.findViewById(R.id.layout_delete);
		layout_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				f.delete();
				DBHelper helper=DBHelper.getInstance(getActivity());
				// Removes the row keyed by the absolute path so the file disappears from the
				// cursor on the next requery.
				helper.deleteFileByPath(f.getAbsolutePath());
				refreshFileList(false);
				mMenuDialog.dismiss();
			}
			
		});
		LinearLayout layout_rename = (LinearLayout)view.findViewById(R.id.layout_rename);
		layout_rename.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mMenuDialog.dismiss();
				showEditor(EDITOR_TYPE.ET_RENAME, f.getName(),f);
			}
			
		});
		LinearLayout layout_move = (LinearLayout)view.findViewById(R.id.layout_move);
		layout_move.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picked file waits here until the folder picker returns; the current sort
				// order is passed on to that picker.
				mSelectFile = f;
				mMenuDialog.dismiss();
				Intent it = new Intent(getActivity(),SelectFolderActivity.class);
				it.putExtra("ACTION_EXTRA_ORDER_TYPE", mOrderType);
				startActivityForResult(it,REQ_MOVE);
			}
			
		});
		LinearLayout layout_copy = (LinearLayout)view.findViewById(R.id.layout_copy);
		layout_copy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mSelectFile = f;
				mMenuDialog.dismiss();
				Intent it = new Intent(getActivity(),SelectFolderActivity.class);
				it.putExtra("ACTION_EXTRA_ORDER_TYPE", mOrderType);
				startActivityForResult(it,REQ_COPY);
			}
			
		});
		LinearLayout layout_move_to_gallery = (LinearLayout)view.findViewById(R.id.layout_move_to_imagelib);
		layout_move_to_gallery.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mMenuDialog.dismiss();
				mWaitProgressDialog.show();
				// The worker posts its result through this activity; a page left meanwhile skips it.
				final Activity activity = getActivity();
				Thread tt=new Thread(){  
					public void run() {
						try {							
							// Copies go into the DCIM/Camera folder of external storage; Commons
							// IO copies a folder as a whole subfolder.
							File destDir=new File(Environment.getExternalStorageDirectory()+"/DCIM/Camera/");
							if(f.isDirectory())
							{
								FileUtils.copyDirectoryToDirectory(f, destDir);
							}
							else
							{
								FileUtils.copyFileToDirectory(f, destDir);
							}
							
							// Tell the media scanner about the new file so that it is
					        // immediately available to the user.
					        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					        // The scan targets the copied file, at destination folder plus the
					        // source name, so it shows up in the gallery.
					        Uri uri = Uri.fromFile(new File(destDir.getAbsolutePath()+"/"+f.getName()));
					        Log.d(TAG, "uri:"+uri.toString());
					        intent.setData(uri);
					        activity.sendBroadcast(intent);
					        
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (getActivity() == null) return;
									mWaitProgressDialog.dismiss();
									Toast.makeText(getActivity(), R.string.str_copy_to_done, Toast.LENGTH_SHORT).show();
									refreshFileList(false);
								}
							});
						} catch (IOException e) {
							e.printStackTrace();
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (getActivity() == null) return;
									mWaitProgressDialog.dismiss();
									Toast.makeText(getActivity(), R.string.str_permission_deny_or_exist, Toast.LENGTH_SHORT).show();
									refreshFileList(false);
								}
							});
						}  
					}  
				};  
				tt.start();				
			}
			
		});
		LinearLayout layout_share = (LinearLayout)view.findViewById(R.id.layout_share);
		layout_share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mMenuDialog.dismiss();
				
				Intent intent = new Intent(Intent.ACTION_SEND);  
			    // The MIME type comes from Util.getMIMEType, and the chooser is titled with the
			    // hosting activity's title.
			    intent.setType(Util.getMIMEType(f));  
			    intent.putExtra(Intent.EXTRA_SUBJECT, "Share");  
			    Uri uri = Uri.fromFile(f);  
			    intent.putExtra(Intent.EXTRA_STREAM, uri);
			    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    startActivity(Intent.createChooser(intent, getActivity().getTitle()));  
			}
			
		});
		LinearLayout layout_share_up = (LinearLayout)view.findViewById(R.id.layout_share_up);
		layout_share_up.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mMenuDialog.dismiss();

				showEditVideoDialog(f);
			}
			
		});
		
		mMenuDialog.setContentView(view);
		mMenuDialog.show();
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Keeps exactly one category checked by hand: checkedId radio_sport matches index 2, so
		// mRBArr[2] is checked and the other four are cleared. It needs mRBArr filled by
		// showEditVideoDialog first.
		int[] idArr=new int[]{R.id.radio_funny,R.id.radio_art,R.id.radio_sport,R.id.radio_bady,R.id.radio_others};
		
		for(int i=0;i<idArr.length;i++)
		{
			if (checkedId==idArr[i])
			{
				mRBArr[i].setChecked(true);
			}
			else
			{
				mRBArr[i].setChecked(false);
			}
		}
	}

	/**
	 * Builds the upload form with category 1 preselected; on confirm, a worker thread records the
	 * upload state and starts the first FileUploader2 upload, whose results reach MyHandler.
	 */
	void showEditVideoDialog(final File f) {
		mEditVideoDialog = new Dialog(getActivity(),R.style.CustomDialog);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.edit_video, null);
		RadioGroup mRadioCategory = (RadioGroup)view.findViewById(R.id.rg_set_category);
		RadioButton mRdbtn_funny=(RadioButton)view.findViewById(R.id.radio_funny);
		RadioButton mRdbtn_art=(RadioButton)view.findViewById(R.id.radio_art);
		RadioButton mRdbtn_sport=(RadioButton)view.findViewById(R.id.radio_sport);
		RadioButton mRdbtn_bady=(RadioButton)view.findViewById(R.id.radio_bady);
		RadioButton mRdbtn_others=(RadioButton)view.findViewById(R.id.radio_others);
		mRBArr[0]=mRdbtn_funny;
		mRBArr[1]=mRdbtn_art;
		mRBArr[2]=mRdbtn_sport;
		mRBArr[3]=mRdbtn_bady;
		mRBArr[4]=mRdbtn_others;
		mRdbtn_funny.setChecked(true);
		mRdbtn_art.setChecked(false);
		mRdbtn_sport.setChecked(false);
		mRdbtn_bady.setChecked(false);
		mRdbtn_others.setChecked(false);
		
		mRadioCategory.setOnCheckedChangeListener(this);
		
		final EditText etTitle = (EditText)view.findViewById(R.id.et_title);
		final EditText etBody = (EditText)view.findViewById(R.id.et_detail);

		Button btn_cancel = (Button)view.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mEditVideoDialog.dismiss();
			}
		});
		
		Button btn_ok = (Button)view.findViewById(R.id.btn_upload);
		btn_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String title = etTitle.getText().toString();
				final String body = etBody.getText().toString();
				// Unlike showEditor, an empty title keeps this dialog open so the user can type
				// one.
				if(title.length()==0)
				{
					Toast.makeText(getActivity(), "标题不能为空", Toast.LENGTH_SHORT).show();
				}
				else
				{
					mEditVideoDialog.dismiss();
					mUploadProgressDialog.show();
					// The upload dialog can be cancelled with back but not by touching outside it.
					mUploadProgressDialog.setCancelable(true);
					mUploadProgressDialog.setCanceledOnTouchOutside(false);
					Thread t = new Thread() {  
						public void run() {
							// These fields must be set before upload starts, since MyHandler reads
							// them to choose the phase and to find the video for its thumbnail.
							mUploadingFile=true;
							mUploadingFilePath=f.getAbsolutePath();
							mTitle=title;
							mBody=body;

							UploadFileInfo ufi = new UploadFileInfo();
							// The source video is kept after upload.
							ufi.mDeleteAfterUpload=false;
							ufi.mSrcFilePath = f.getAbsolutePath();
							ufi.mUploadUrl="http://www.video-share.example/smallvideo/upload_file.php";
							FileUploader2 uploader = new FileUploader2(mHandler);
							uploader.upload(ufi);
						}
					};
					t.start();						
				}
			}
		});
		
		mEditVideoDialog.setContentView(view);
		mEditVideoDialog.show();
	}

	private int getScreenWidth() {
		DisplayMetrics dm = new DisplayMetrics();     
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);     
		int screenWidth = dm.widthPixels;    
		return screenWidth;
	}

	/**
	 * The top of the window's visible frame is taken as the status bar height; the success message
	 * subtracts it to line up with the fragment.
	 */
	private int getStatusBarHeight() {
		Rect frame = new Rect();     
		getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);     
		int statusBarHeight = frame.top; 
		return statusBarHeight;
	}

	// URL-encodes a query parameter value
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Set by the move and copy menu actions; a non-OK picker result clears it, and without it the
	 * picker result is ignored.
	 */
	File mSelectFile = null;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode!=Activity.RESULT_OK)
			mSelectFile=null;
		else if(mSelectFile!=null)
		{
			// The picker returns the chosen folder under the "path" extra.
			final String path=data.getStringExtra("path");
			final File destDir=new File(path);
			// The field is copied to a final local so the worker keeps using this file even if the
			// menu picks another one meanwhile.
			final File srcFile=mSelectFile;
			// The worker posts its result through this activity; a page left meanwhile skips it.
			final Activity activity = getActivity();
			switch(requestCode)
			{
			case REQ_MOVE:
				mWaitProgressDialog.show();
				Thread tt=new Thread(){  
					public void run() {
						try {
							if(srcFile.isDirectory())
								FileUtils.moveDirectoryToDirectory(srcFile, destDir, true);
							else
								FileUtils.moveFileToDirectory(srcFile, destDir,true);
							
							// Only the old path's row is removed; the moved file is not added back
							// to the database here.
							DBHelper helper=DBHelper.getInstance(getActivity());
							helper.deleteFileByPath(srcFile.getAbsolutePath());
							// Tell the media scanner about the new file so that it is
					        // immediately available to the user.
					        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					        // Scans the file at its new location: destination folder plus its
					        // original name.
					        Uri uri = Uri.fromFile(new File(destDir.getAbsolutePath()+"/"+srcFile.getName()));
					        Log.d(TAG, "uri:"+uri.toString());
					        intent.setData(uri);
					        activity.sendBroadcast(intent);
					        
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (getActivity() == null) return;
									mWaitProgressDialog.dismiss();
									Toast.makeText(getActivity(), R.string.str_move_to_done, Toast.LENGTH_SHORT).show();
									refreshFileList(false);
								}
							});
						} catch (IOException e) {
							e.printStackTrace();
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (getActivity() == null) return;
									mWaitProgressDialog.dismiss();
									Toast.makeText(getActivity(), R.string.str_permission_deny_or_exist, Toast.LENGTH_SHORT).show();
									refreshFileList(false);
								}
							});
						}  
					}  
				};  
				tt.start();

				break;
			case REQ_COPY:
				mWaitProgressDialog.show();
				Thread t=new Thread(){  
					public void run() {
						try {
							// Copying leaves the database unchanged, since the source file still
							// exists at its old path.
							if(srcFile.isDirectory())
								FileUtils.copyDirectoryToDirectory(srcFile, destDir);
							else
								FileUtils.copyFileToDirectory(srcFile, destDir);

							// Tell the media scanner about the new file so that it is
					        // immediately available to the user.
					        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					        Uri uri = Uri.fromFile(new File(destDir.getAbsolutePath()+"/"+srcFile.getName()));
					        Log.d(TAG, "uri:"+uri.toString());
					        intent.setData(uri);
					        activity.sendBroadcast(intent);
					        
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (getActivity() == null) return;
									mWaitProgressDialog.dismiss();
									Toast.makeText(getActivity(), R.string.str_copy_to_done, Toast.LENGTH_SHORT).show();
									refreshFileList(false);
								}
							});
						} catch (IOException e) {
							e.printStackTrace();
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (getActivity() == null) return;
									mWaitProgressDialog.dismiss();
									Toast.makeText(getActivity(), R.string.str_permission_deny_or_exist, Toast.LENGTH_SHORT).show();
									refreshFileList(false);
								}
							});
						}  
					}  
				};  
				t.start();
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Current sort order: passed to the folder picker and compared by the reorder methods so that
	 * re-picking the same order does nothing.
	 */
	int mOrderType = OrderType.TIME_ASC;
	
	/**
	 * Serves both list and grid; in either view, position indexes the same shared cursor, and the
	 * file is opened through Util.openFile.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		Log.d(TAG, "onItemClick:"+position);
		mCursor.moveToPosition(position);
		int pathIdx = mCursor.getColumnIndex("file_path");
		String filePath = mCursor.getString(pathIdx);
		
		Log.d(TAG, "filePath:"+filePath);
		Util.openFile(getActivity(), new File(filePath));
	}
	
	/**
	 * Only swaps the field. getView and the click handlers read mCursor directly, but the adapters
	 * keep the cursor they were built with until refreshFileList(true) rebuilds them.
	 */
	public void setCursor(Cursor cursor) {
		mCursor=cursor;
	}

	/**
	 * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
	 */
	class ViewHolder
	{
		TextView tv_name;
		TextView tv_time;
		TextView tv_size;
		ImageView iv_img;
		ImageView iv_more;
		ImageView iv_upload;
	}
	
	/**
	 * The from and to arrays are passed empty, so SimpleCursorAdapter maps no columns; getView
	 * binds every field by hand.
	 */
	class MyAdapter2 extends SimpleCursorAdapter
	{
		private LayoutInflater mLayoutInflater ;  
		Context mContext;
		boolean mGrid=false;
		public MyAdapter2(Context context, int layout, Cursor c,
				String[] from, int[] to,boolean grid) {
			super(context, layout, c, from, to);
			mLayoutInflater=LayoutInflater.from(context);
			mContext=context;
			mGrid=grid;
		}

		public View getView(int position,View convertView,ViewGroup parent)    
	    {    
	        View v=convertView;  
			final ViewHolder holder;
	        if(null==v)    
	        {
	        	if(mGrid){
		   			v= mLayoutInflater.inflate(R.layout.gridview_item, null);
	        	}else{
	        		v= mLayoutInflater.inflate(R.layout.filedialogitem, null);
	        	}
	        	ImageView iv_img = (ImageView)v.findViewById(R.id.filedialogitem_img);
	        	ImageView iv_more = (ImageView)v.findViewById(R.id.iv_more);
	        	ImageView iv_upload=(ImageView)v.findViewById(R.id.iv_upload);
	        	TextView tv_name = (TextView)v.findViewById(R.id.filedialogitem_name);
	        	TextView tv_time = (TextView)v.findViewById(R.id.filedialogitem_last_modify_time);
	        	TextView tv_size = (TextView)v.findViewById(R.id.filedialogitem_size);

	        	holder= new ViewHolder();  
	        	holder.iv_img=iv_img;
	        	holder.iv_more=iv_more;
	        	holder.iv_upload=iv_upload;
	        	holder.tv_name=tv_name;
	        	holder.tv_size=tv_size;
	        	holder.tv_time=tv_time;
	            
	            v.setTag(holder);
	        }    
	        else
	        {    
	        	holder = (ViewHolder) v.getTag();
	        }

	        // Reads from the outer mCursor rather than the adapter's own cursor, which is why a
	        // replaced cursor needs both adapters rebuilt.
	        mCursor.moveToPosition(position);
	        int nameIdx = mCursor.getColumnIndex("file_name");
			int pathIdx = mCursor.getColumnIndex("file_path");
			int sizeIdx = mCursor.getColumnIndex("file_size");
			int timeIdx = mCursor.getColumnIndex("file_time");
			final String filePath=mCursor.getString(pathIdx);
			String time=mCursor.getString(timeIdx);
	        holder.tv_name.setText(mCursor.getString(nameIdx));
	        holder.tv_time.setText(time);
	        holder.tv_size.setText(mCursor.getString(sizeIdx));
	        
	        // Visibility and background are reset on every bind so a recycled view starts in the
	        // same state before the grid-only changes.
	        holder.iv_img.setBackgroundResource(0);
	        holder.tv_name.setVisibility(View.VISIBLE);
	        holder.tv_time.setVisibility(View.VISIBLE);
	        holder.tv_size.setVisibility(View.VISIBLE);
	        holder.iv_more.setVisibility(View.VISIBLE);

	        if(mGrid){
	        	holder.tv_name.setVisibility(View.GONE);
	        	holder.iv_img.setBackgroundResource(R.drawable.btn_bg_selector);
	        }

	        File file = new File(filePath);
	        // The image loader fetches the picture for the item's file Uri into the image view,
	        // using the app's shared display options.
	        ImageLoader.getInstance().displayImage(Uri.fromFile(file).toString(), holder.iv_img, Cst.mUILOptions );

	        // Listeners are set again on every bind so a recycled view acts on its current row's
	        // path, not an earlier one.
	        holder.iv_more.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showMenu(new File(filePath));
				}
			});
	        holder.iv_upload.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showEditVideoDialog(new File(filePath));
				}
			});
	        
			return v; 
	    }
	}
	
	/**
	 * Drives the upload chain on the handler's thread: progress updates the dialog text, the first
	 * success starts the thumbnail upload, the second sends the register request, and that
	 * request's reply ends the chain.
	 */
	class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "handleMessage, msg.what: "+msg.what);
			switch(msg.what)
			{
			case FileUploader2.HMSG_UPLOAD_TOTAL_PROGRESS:
				Bundle data=msg.getData();
				// Progress arrives as an int under this key and is shown with a percent sign.
				String progress=data.getInt("HMSG_UPLOAD_PROGRESS_DATA_KEY_PROGRESS")+"";

				if(mUploadingFile)
				{
					mUploadProgressDialog.setMessage(getString(R.string.str_wait_hint)+"\n"+"正在上传小视频..."+progress+"%");
				}
				else
				{
					mUploadProgressDialog.setMessage(getString(R.string.str_wait_hint)+"\n"+"正在小视频缩略图..."+progress+"%");
				}
				break;
				
			case FileUploader2.HMSG_UPLOAD_ONE_FILE_SUCCESS:
				String resp=msg.getData().getString("HMSG_UPLOAD_SERVER_RESPONSE");
				// The server reply is read by MyXml for its "path" value; only the part after the
				// last slash is kept, e.g. "up/v12.mp4" gives "v12.mp4".
				String path=MyXml.getValue(resp, "path");
				
				if(mUploadingFile)
				{
					// get file url
					mUploadingFile=false;
					mUploadingFileUrl=path.substring(path.lastIndexOf("/")+1);
					Log.d(TAG, "mUploadingFileUrl:"+mUploadingFileUrl);
					
					//create thumbnail and upload
					Bitmap bp = Util.getVideoThumbnail(mUploadingFilePath);
					// Without a thumbnail the chain stops through the same failure path as a
					// failed upload.
					if(bp==null) {
						Log.d(TAG, "bp null");
						sendEmptyMessage(hmsg_add_video_fail);
					} else
					{
						String thumbnailPath=Util.saveBitmap(bp);
						UploadFileInfo ufi = new UploadFileInfo();
						ufi.mDeleteAfterUpload=false;
						ufi.mSrcFilePath = thumbnailPath;
						ufi.mUploadUrl="http://www.video-share.example/smallvideo/upload_file.php";
						FileUploader2 uploader = new FileUploader2(mHandler);
						uploader.upload(ufi);
					}
				}
				else
				{
					mUploadingFileThumbnailUrl=path.substring(path.lastIndexOf("/")+1);
					Log.d(TAG, "mUploadingFileThumbnailUrl:"+mUploadingFileThumbnailUrl);
					
					// upload info to server
					SharedPreferences mSp = getActivity().getSharedPreferences("PN", Context.MODE_PRIVATE);
					String name = mSp.getString("PN_USER_NAME", "");
					String passwd = mSp.getString("PN_USER_PASSWD", "");
					String uid = mSp.getString("PN_USER_ID", "");
					
					// Category is the first checked button's index plus one, e.g. sport at index 2
					// gives 3; it stays 1 if none is checked.
					int category=1;
					for(int i=0;i<mRBArr.length;i++)
					{
						if (mRBArr[i].isChecked())
						{
							category=i+1;
							break;
						}					
					}
					String encodedPasswd=encodeParam(passwd);
					// User name, password, title and body are URL-encoded; the user id and the two
					// uploaded file names are appended as they are.
					String targetUrl=ADD_VIDEO_URL+"?userid="+uid+"&username="+encodeParam(name)+"&password="+encodedPasswd+"&title="+encodeParam(mTitle)+"&body="+encodeParam(mBody)+"&url="+mUploadingFileUrl+"&thumbnail_url="+mUploadingFileThumbnailUrl+"&category_id="+category;
					// The logged URL has the password value replaced by asterisks.
					Log.d(TAG, "targetUrl:"+targetUrl.replace("&password="+encodedPasswd, "&password=***"));
					// HttpGetter reports back to this handler with the success or fail code, the
					// reply stored under hmsg_add_video_response.
					new HttpGetter(mHandler,hmsg_add_video_response,hmsg_add_video_success,hmsg_add_video_fail,targetUrl).get();
				}
				break;
			case hmsg_add_video_success:
			{
				mUploadProgressDialog.dismiss();
				// The server answers <result>fail</result> when it takes no video.
				if (!msg.getData().getString(hmsg_add_video_response).contains("success")) {
					Toast.makeText(getActivity(), "上传失败，请重试", Toast.LENGTH_SHORT).show();
					break;
				}
				// The fragment's screen position, less the status bar height, places the success
				// message over this page.
				int[] position = new int[2];
				mFragmentView.getLocationOnScreen(position);
				AlertUtil.autoDisappearMsgShortAtPosition(getActivity(), "上传成功", position[0], position[1]-getStatusBarHeight(), getScreenWidth());				
				break;
			}
			// A failed file upload and a failed register request both close the dialog and show
			// the same error toast.
			case FileUploader2.HMSG_UPLOAD_ONE_FILE_FAIL:
			case hmsg_add_video_fail:
				mUploadProgressDialog.dismiss();
				Toast.makeText(getActivity(), "上传失败，请重试", Toast.LENGTH_SHORT).show();				
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Each reorder method swaps mCursor for a new query sorted by the given clause and rebuilds
	 * both adapters; picking the current order again does nothing. E.g. from TIME_ASC,
	 * reorder_desc queries "file_time DESC".
	 */
	public void reorder_asc() {
		if(mOrderType != OrderType.TIME_ASC)
		{
			mOrderType = OrderType.TIME_ASC;
			mCursor=DBHelper.getInstance(getActivity()).getAllSmallVideo("", "file_time ASC");
			refreshFileList(true);
		}
	}
	
	public void reorder_desc() {
		if(mOrderType != OrderType.TIME_DESC)
		{
			mOrderType = OrderType.TIME_DESC;
			mCursor=DBHelper.getInstance(getActivity()).getAllSmallVideo("", "file_time DESC");
			refreshFileList(true);
		}
	}
	
	public void reorder_by_name_asc() {
		if(mOrderType != OrderType.NAME_ASC)
		{
			mOrderType = OrderType.NAME_ASC;
			mCursor=DBHelper.getInstance(getActivity()).getAllSmallVideo("", "file_name ASC");
			refreshFileList(true);
		}
	}
	
	public void reorder_by_name_desc() {
		if(mOrderType != OrderType.NAME_DESC)
		{
			mOrderType = OrderType.NAME_DESC;
			mCursor=DBHelper.getInstance(getActivity()).getAllSmallVideo("", "file_name DESC");
			refreshFileList(true);
		}
	}
	
	/**
	 * List and grid are two views over the same data; only one is visible at a time.
	 */
	public void showList()
	{
		mGridView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
	}
	
	public void showGrid()
	{
		mGridView.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
	}
}
