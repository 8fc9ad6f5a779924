/*
 * Offers a menu of links: back, sharing a fixed text, rating in an app store, and two mail actions
 * whose subjects differ, plus a hidden about entry. Each row only builds an intent and starts it,
 * catching failures where no app may handle it.
 */
package com.tortarex.iampoet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wz.wechatfilemanager.R;

public class More extends Activity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView for the title bar to be removed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.more);
        
        ImageView ivBack = (ImageView)findViewById(R.id.btn_back);
        ivBack.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View arg0) {
				More.this.finish();
			}
        });
        
        TextView tvShare = (TextView)findViewById(R.id.tv_share);
        tvShare.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String content = More.this.getString(R.string.str_share_app_text);
				// ACTION_SEND with plain text lets the system offer any app that accepts shared
				// text.
				Intent it = new Intent(android.content.Intent.ACTION_SEND); 
				it.putExtra(android.content.Intent.EXTRA_TEXT, content); 
				it.setType("text/plain");
				More.this.startActivity(it);				
			}
        });
        
        TextView tvRate = (TextView)findViewById(R.id.tv_rate);
        tvRate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse("market://details?id=com.wz.wechatfilemanager");		
				intent.setData(content_url);
				// startActivity throws when no app handles the market: scheme; the catch turns
				// that into a toast instead of a crash.
				try{
					More.this.startActivity(intent);
				}
				catch(Exception e){
					Toast.makeText(More.this, "No proper market found.", Toast.LENGTH_SHORT).show();
				}			
			}
        });
        
        TextView tvFeedback = (TextView)findViewById(R.id.tv_feedback);
        tvFeedback.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try {
					// ACTION_SENDTO with a mailto address limits the choice to mail apps; the
					// subject is the app name, a space, then the feedback title.
					Intent data=new Intent(Intent.ACTION_SENDTO);
					data.setData(Uri.parse("mailto:support@app-feedback.example"));
					data.putExtra(Intent.EXTRA_SUBJECT, More.this.getString(R.string.app_name)+" "+More.this.getString(R.string.str_feedback_title));
					
					More.this.startActivity(data);
				} catch (Exception e) { 
					e.printStackTrace();
					Toast.makeText(More.this, R.string.str_feedback_error_no_mail, Toast.LENGTH_LONG).show();
				}
			}
        });
        
        TextView tvAbout = (TextView)findViewById(R.id.tv_about);
        // The row is hidden, so its listener cannot fire unless the view is made visible again.
        tvAbout.setVisibility(View.GONE);
        tvAbout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent it = new Intent(More.this, About.class);
				More.this.startActivity(it);				
			}
        });
        
        // 公司信息
        TextView tvCorparate = (TextView)findViewById(R.id.tv_corporate);
        tvCorparate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try {
					// Same mail action as feedback, but with the corporate subject string.
					Intent data=new Intent(Intent.ACTION_SENDTO);
					data.setData(Uri.parse("mailto:support@app-feedback.example"));
					data.putExtra(Intent.EXTRA_SUBJECT, More.this.getString(R.string.app_name)+" "+More.this.getString(R.string.str_corporate));
					
					More.this.startActivity(data);
				} catch (Exception e) { 
					e.printStackTrace();
					Toast.makeText(More.this, R.string.str_feedback_error_no_mail, Toast.LENGTH_LONG).show();
				}
				
			}
        });
    }

}
