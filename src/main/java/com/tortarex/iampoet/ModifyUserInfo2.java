/*
 * Lets the user edit their stored name, password and signature and replace their profile picture.
 * The form is pre-filled from the "PN" preferences. Save sends old and new values to the server as
 * one GET request through HttpGetter. Picking or shooting a picture leads through cropping to a
 * JPEG that is shown and uploaded on a background thread. HttpGetter and FileUploader both report
 * back as messages to MyHandler on the main thread, which updates the hint text, dismisses the
 * progress dialog and writes accepted values back to preferences.
 */
package com.tortarex.iampoet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortarex.forumutil.BasicUtil;
import com.tortarex.forumutil.BitmapUtil;
import com.tortarex.forumutil.DialogHelper;
import com.tortarex.forumutil.FileUtil;
import com.tortarex.http.FileUploader;
import com.tortarex.http.HttpGetter;
import com.tortarex.xml.MyXml;
import com.wz.wechatfilemanager.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ModifyUserInfo2 extends Activity implements View.OnClickListener {
	/**
	 * Message codes passed to FileUploader (1, 2) and HttpGetter (33, 44); MyHandler tells results
	 * apart only by these values, so they must stay distinct.
	 */
	static final int HMSG_SUCCESS 		= 1;
	static final int HMSG_FAIL	  		= 2;
	static final int HMSG_MODIFY_USER_INFO_SUCCESS = 33;
	static final int HMSG_MODIFY_USER_INFO_FAIL	   = 44;
	
    private static final String TAG = "ModifyUserInfo2";
    Bitmap  imgBitmap;
    
    public static final int REQUEST_CODE_CAMERA = 4;
    // 处理标记
	public static final int REQUEST_CODE_IMAGES = 5;
	
    public static final int REQUEST_CODE_UPDATE_USER_INFO = 6;
    public static final int RESPONE_CODE_UPDATE_USER_INFO = 7;
	
	
	final BitmapFactory.Options options = new BitmapFactory.Options();  
	
    BitmapDrawable bd_Img; 
    
    BitmapUtil bitmapUtil;
	
	/**
	 * Base address for the profile change; onClick appends the old and new values as query
	 * parameters.
	 */
	static final String URL_MODIFY_USER_INFO = "http://www.video-host.example/smallvideo/modify_user_info.php";
	/**
	 * Bundle key under which MyHandler reads the server's reply text from a success message.
	 */
	static final String HMSG_KEY_MODIFY_USER_INFO = "HMSG_KEY_MODIFY_USER_INFO";
	
    Button btn_select_image;
    Button btn_take_photo;
    LinearLayout layout_save;
    
	ImageView mIvBack;
	Handler mHandler;
	Dialog mCustomDilag;
	TextView mTvHint;
	EditText mEtName;
	EditText mEtPasswd;
	EditText mEtSign;
	private ImageView iv_user_img;
	
    /**
     * Sets up the form; a missing stored name falls back to the guest label, and a missing
     * signature or password to empty text.
     */
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.modify_user_info);
        
        // 上传结果指示文字
        mTvHint = (TextView) findViewById(R.id.tv_hint);
        // Stays hidden until an upload starts or a save of the picture fails; MyHandler then fills
        // in the outcome.
        mTvHint.setVisibility(View.GONE);
        
        // Created on the main thread, so messages sent from the upload thread and from HttpGetter
        // are handled where views may be touched.
        mHandler = new MyHandler();
        
		mIvBack = (ImageView)findViewById(R.id.btn_back);
		mIvBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0) 
			{
				ModifyUserInfo2.this.finish();
			}
		});	
              
        // 增加选取图片选取,以及拍照的相关代码
        btn_select_image = (Button)findViewById(R.id.btn_select_image);
        
        btn_take_photo = (Button)findViewById(R.id.btn_take_photo);

        layout_save = (LinearLayout)findViewById(R.id.layout_save);
       
        // All three controls share this activity's onClick, which dispatches on the view id.
        btn_select_image.setOnClickListener(this);

        btn_take_photo.setOnClickListener(this);

        layout_save.setOnClickListener(this);
       
        // 取消默认焦点
        btn_select_image.requestFocus();
        
        // 在选择图片,拍照的基础上增加图片裁剪功能
        options.inJustDecodeBounds = true;     
		bitmapUtil = new BitmapUtil(this);
		
		iv_user_img = (ImageView) findViewById(R.id.iv_user);
		
        // 更新用户个人信息
		SharedPreferences sp = getSharedPreferences("PN", MODE_PRIVATE);
        String userName = sp.getString("PN_USER_NAME", "游客");
        String userSign = sp.getString("PN_USER_SIGN", "");
        String userPasswd = sp.getString("PN_USER_PASSWD", "");
        mEtName = (EditText) findViewById(R.id.et_username);
        mEtSign = (EditText) findViewById(R.id.et_user_sign);
        mEtPasswd = (EditText) findViewById(R.id.et_user_passwd);
        mEtName.setText(userName);
        mEtSign.setText(userSign);
        mEtPasswd.setText(userPasswd);		
    }
    
    /**
     * Reloads the picture every time the screen returns to the front, so a picture changed in the
     * camera or crop screen shows up without extra calls.
     */
    public void onResume(){
    	super.onResume();
    	Log.d("ModifyUserInfo2","===> onResume");
    	update_user_image();
    }
    
    /**
     * Looks up the picture by the stored user id, for example id "42" gives wcf/img/42.jpg under
     * external storage; an unset id gives the file name ".jpg". Falls back to the bundled default
     * image when no file exists.
     */
    void update_user_image(){
        SharedPreferences prefs = getSharedPreferences("PN", MODE_PRIVATE);
        String userID = prefs.getString("PN_USER_ID", "");
		// 检查文件夹是否已经存在

		File  dir = new File(Environment.getExternalStorageDirectory()+"/wcf/");
		// mkdir makes one level only, so the parent folder is created before the img folder inside
		// it.
		if(!dir.exists()){
			dir.mkdir();
			dir = new File(Environment.getExternalStorageDirectory()+"/wcf/img/");
			if(!dir.exists()){
			dir.mkdir();
			}
		}
		File f = new File(Environment.getExternalStorageDirectory()+"/wcf/img/"+userID+".jpg");
		if(f.exists()){    
			Log.d("ModifyUserInfo2","===> exist");            			
			BitmapUtil bitmapUtil = new BitmapUtil(this);
			Bitmap b = bitmapUtil.decodeUriAsBitmap(Uri.fromFile(f));                
			iv_user_img.setImageBitmap(b);    
				}     
		else{       
			Log.d("ModifyUserInfo2","===> not exist");              
			iv_user_img.setImageResource(R.drawable.ic_default);     }    
	}
    
	@Override   
	public void onClick(View v) {
		switch ((v.getId())){
		// 保存
		case R.id.layout_save:
		{
			// Checks run before any request: an empty name or a password under 6 characters (for
			// example "abc12", 5 characters) shows a toast and sends nothing.
			String name = mEtName.getText().toString();
			String passwd = mEtPasswd.getText().toString();
			if( name.length() == 0){
				Toast.makeText(ModifyUserInfo2.this, "用户名不能为空", Toast.LENGTH_LONG).show();
			}
			else if( passwd.length() < 6){
				Toast.makeText(ModifyUserInfo2.this, "密码长度至少为6位", Toast.LENGTH_LONG).show();
			}
			else{
				// This dialog is dismissed only in MyHandler, on message 33 or 44.
				mCustomDilag = DialogHelper.showProgressDialog(this, "修改中...", false);
	        	
				// 修改用户名
				SharedPreferences sp = getSharedPreferences("PN", MODE_PRIVATE);
		        String userName = sp.getString("PN_USER_NAME", "游客");
		        String userSign = sp.getString("PN_USER_SIGN", "");
		        String userPasswd = sp.getString("PN_USER_PASSWD", "");
		        String userId = sp.getString("PN_USER_ID", "");
		        
		        // 参数需要URL编码，避免空格和特殊字符破坏查询参数
		        try {
		        HttpGetter getter = new HttpGetter(mHandler, HMSG_KEY_MODIFY_USER_INFO, 
		        		HMSG_MODIFY_USER_INFO_SUCCESS, 
		        		HMSG_MODIFY_USER_INFO_FAIL, 
		        		URL_MODIFY_USER_INFO + "?old_username=" + URLEncoder.encode(userName, "UTF-8")
		        							 + "&new_username=" + URLEncoder.encode(mEtName.getText().toString(), "UTF-8")
		        							 + "&userid=" + userId
		        							 + "&old_password=" + URLEncoder.encode(userPasswd, "UTF-8")
		        							 + "&new_password=" + URLEncoder.encode(mEtPasswd.getText().toString(), "UTF-8")
		        							 + "&sign=" + URLEncoder.encode(mEtSign.getText().toString(), "UTF-8"));
		        // The result arrives later in MyHandler as HMSG_MODIFY_USER_INFO_SUCCESS or
		        // HMSG_MODIFY_USER_INFO_FAIL.
		        getter.get();			        
		        } catch (UnsupportedEncodingException e) {
		        	e.printStackTrace();
		        }
			}
		}
			break;
		
		case R.id.btn_take_photo: 	       
			// When external storage is not mounted, the click does nothing.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {    
				bitmapUtil.doTakePhoto();                         
					}
			break;
			
		case R.id.btn_select_image:            
				// 打开本地相册，获取图片的URI             
				Intent i = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// The picked image returns in onActivityResult under REQUEST_CODE_IMAGES.
				startActivityForResult(i, REQUEST_CODE_IMAGES);         
			break;
			
		default:
			break;	
		}								
	}	
	    
    // 文件上传
	void uploadFile(final File file, final String name){
		Thread t = new Thread(){
			public void run(){
				FileUploader upl = new FileUploader(mHandler, HMSG_SUCCESS, HMSG_FAIL);
				Log.d(TAG, "upload file :" + file.getAbsolutePath());
				Log.d(TAG, "upload file name :" + name);
				upl.uploadFile2("http://www.video-host.example/smallvideo/upload.php", file, name);
			}
		};
		
		t.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("ModifyUserInfo2", "===> onActivityResult");
		switch (requestCode) {
		// 拍照返回
		case 1006:       
			if (resultCode == RESULT_OK ) {             
				try {                   
					// 调用裁剪功能                      
					bitmapUtil.cropImageUriByTakePhoto();                    
					} catch (Exception e) {                   
						e.printStackTrace();                       
						}            
				}                    
			break;
			
		// 裁剪返回
		case 1007:
			if(resultCode == RESULT_OK){   
				try {                   
					// The bitmap is written as a JPEG at quality 60 to user.jpg, then copied to a
					// file named after the user id.
					imgBitmap = bitmapUtil.decodeUriAsBitmap();                                             

					// 将文件保存到本地                   
					FileOutputStream fOut = null;    
					File file = new File(Environment.getExternalStorageDirectory()+"/wcf/img/");   
					file.mkdirs();            
					String file_path = Environment.getExternalStorageDirectory()+
								"/wcf/img"+"/user.jpg";                                    
					try {                       
						fOut = new FileOutputStream(file_path);                                     
							} catch (FileNotFoundException e) {        
								e.printStackTrace();                                    
							}                                 
					try {
						imgBitmap.compress(Bitmap.CompressFormat.JPEG, 60, fOut);                   
					} finally {
						try {                        
							fOut.flush();                       
								fOut.close();                   
								} catch (IOException e) {   
									e.printStackTrace();         
									}                     
					}
					Log.d("ModifyUserInfo2","====> here");
					
					// 将图片保存到指定文件夹
			        SharedPreferences prefs = getSharedPreferences("PN", MODE_PRIVATE);
			        // Here an unset id defaults to "1", so the copy becomes 1.jpg.
			        String userID = prefs.getString("PN_USER_ID", "1");			        
			        File f = new File(file_path);
			        File f2 = new File(Environment.getExternalStorageDirectory()+"/wcf/img/"+userID+".jpg");
			        // Copied before update_user_image and uploadFile, since both read the id-named
			        // file.
			        FileUtil.copyFile(f, f2);
			        update_user_image();
			        
			        uploadFile(f2, userID + ".jpg");
			        // The hint is shown now; MyHandler sets its text once the upload reports.
			        mTvHint.setVisibility(View.VISIBLE);
				} catch (Exception e) {                   
					e.printStackTrace();                
					mTvHint.setText("上传失败，请重试");
					mTvHint.setVisibility(View.VISIBLE);
					}            
				}           
			break;
			
		case REQUEST_CODE_IMAGES:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					Uri selectedImage = data.getData();
					if (selectedImage != null) {
						// Asks the content provider for the file path; picturePath stays null when
						// the query returns no cursor, no row or no such column.
						String[] filePathColumn = { MediaStore.Images.Media.DATA };
						Cursor cursor = getContentResolver()
								.query(selectedImage, filePathColumn,null, null, null);
						String picturePath = null;
						if (cursor != null) {
							int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
							if (cursor.moveToFirst() && columnIndex >= 0) {
								picturePath = cursor.getString(columnIndex);
							}
							cursor.close();
						}
						imgBitmap = BitmapFactory.decodeFile(picturePath);      
						if (imgBitmap == null) {
							// 没有文件路径时从Uri读取图片
							imgBitmap = bitmapUtil.decodeUriAsBitmap(selectedImage);
						}
						
						FileOutputStream fOut = null;    
						// The picked image is saved under a different folder than the cropped
						// result, and the file's Uri is what gets handed to cropping.
						File file = new File(Environment.getExternalStorageDirectory()+"/iampoet/img/");   
						file.mkdirs();            
						String file_path = Environment.getExternalStorageDirectory()+
									"/iampoet/img"+"/user.jpg";                                    
						try {                       
							fOut = new FileOutputStream(file_path);                                     
								} catch (FileNotFoundException e) {        
									e.printStackTrace();                                    
									mTvHint.setText("上传失败，请重试");
									mTvHint.setVisibility(View.VISIBLE);
									// Leaves the switch, so cropping is skipped when the file
									// cannot be opened.
									break;
								}                                 
						try {
							imgBitmap.compress(Bitmap.CompressFormat.JPEG, 60, fOut);                   								
						} finally {
							try {
								fOut.flush();
								fOut.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
							
						// Cropping starts from the saved copy rather than the gallery item.
						bitmapUtil.cropImageUriByTakePhoto(Uri.fromFile(new File(file_path)));
						}
					}
				}
			break;
			
		default:
			break;
		}
	}	
	
	/**
	 * Main-thread receiver for all four message codes, both from the upload and from the profile
	 * request.
	 */
	class MyHandler extends Handler
	{		
		
		@Override
		public void handleMessage(Message msg) {
			
			Log.d(TAG, "handleMessage, msg.what: " + msg.what);
			switch (msg.what) {
			case HMSG_SUCCESS:
				String result = (String) msg.obj;
				// The upload counts as successful only when the reply text contains "success".
				if (result.contains("success")) {
					mTvHint.setText("上传成功");
				} else {
					mTvHint.setText("上传失败，请重试");
				}
				break;
				
			case HMSG_FAIL:		        	
				mTvHint.setText("上传失败，请重试");
				break;
			
			case HMSG_MODIFY_USER_INFO_SUCCESS:
				mCustomDilag.dismiss();
				String newname = mEtName.getText().toString();			
				String xml = msg.getData().getString(HMSG_KEY_MODIFY_USER_INFO);
				Log.d(TAG, xml);
				
				// 判断服务器是否返回了自动修改后的用户名
		    	if(xml.contains("<newname>")){
		    			    		
		    		newname = MyXml.getValue(xml, "newname");
		    		Toast.makeText(ModifyUserInfo2.this, mEtName.getText().toString() 
		    				+ getString(R.string.str_auto_rename) + newname, Toast.LENGTH_LONG).show();
		        }
		    	else{
		    		Toast.makeText(ModifyUserInfo2.this, R.string.str_modify_username_done, Toast.LENGTH_SHORT).show();
		    		ModifyUserInfo2.this.finish();
		    	}
		    			        
		        // 保存用户名，密码，个性签名
		        SharedPreferences prefs = getSharedPreferences("PN", MODE_PRIVATE);
		        String userId = prefs.getString("PN_USER_ID", ""); 
		        SharedPreferences.Editor editor = prefs.edit();
		        editor.putString("PN_USER_NAME", newname);
		        editor.putString("PN_USER_PASSWD", mEtPasswd.getText().toString());
		        editor.putString("PN_USER_SIGN", mEtSign.getText().toString());
		        // The signature is stored twice, once under the general key and once under a key
		        // built from the user id.
		        editor.putString(BasicUtil.buildSignKey(userId), mEtSign.getText().toString());
		        // commit writes the preferences synchronously before the field is updated.
		        editor.commit();
		        
		        mEtName.setText(newname);		
				break;
				
			case HMSG_MODIFY_USER_INFO_FAIL:	
				mCustomDilag.dismiss();
				Toast.makeText(ModifyUserInfo2.this, "修改失败，请重试", Toast.LENGTH_LONG).show();
				break;
			}
												
		}
	}
}
