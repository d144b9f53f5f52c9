/*
 * Shows a photo from a file path, lets the user preview colour effects on it, and saves the chosen
 * result as a JPEG. onCreate decodes the picture, builds one thumbnail button per available
 * effect, and wires the title bar. The left button deletes the source file and cancels. The right
 * button writes the current bitmap, asks the media scanner to index it, and then either returns
 * the path or passes it on to venue selection. bmp holds the decoded source and newBmp the effect
 * preview, which saving prefers when it is set; both are recycled in onDestroy, and a logged-out
 * broadcast closes the screen.
 */
package com.peltemex.mgt.internal.mpcamera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.activity.NearbyVenuesActivity;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**选择滤镜并保存图片*/
public class PictureEffectActivity extends Activity{

	/**
	 * Full-size preview; shows either bmp or newBmp.
	 */
	private ImageView pictureiv;
	private String path;
	private Bitmap bmp;
	/**
	 * Output of the last effect click; null means the original is selected, so saving falls back
	 * to bmp.
	 */
	private Bitmap newBmp;
	/**
	 * File at path; it is deleted when the user backs out or cancels, and is passed to the media
	 * scanner after a save.
	 */
	private File orifile;
	/**
	 * Request code for the venue screen, matched in onActivityResult.
	 */
	private final int intentVenue = 10001;
	/**
	 * True when the caller already has a venue, so saving returns the path instead of opening
	 * venue selection.
	 */
	private boolean venueChoosed = false;
	/**
	 * Degrees; saving rotates the bitmap by the negative of this value, e.g. 90 would give -90.
	 */
	private int rotation = 0;
	/**
	 * When false, saving writes a new timestamped file under MpCamera instead of overwriting path.
	 */
	private boolean fromMpCamera = false;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only closes this screen while it
	 * exists.
	 */
	private BroadcastReceiver logOutReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        	finish();
        }
    };
	    
	/**
	 * Requests a media scan of the file so galleries pick up the new image; a null file is
	 * ignored.
	 */
	private void scanFile(File file){
	    if(file != null){
	        Intent intentscan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	        Uri uri = Uri.fromFile(file);
	        intentscan.setData(uri);
	        this.sendBroadcast(intentscan);  
	    } 
	}
	
	/**保存数据*/
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These two values are read back in onCreate and take priority over the intent extras.
		outState.putString("path", path);
		outState.putBoolean("venueChoosed", venueChoosed);
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back deletes the source file before finishing; the method still returns false, so the
		// key is not consumed here.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{	
			if(orifile != null){
				orifile.delete();
			}
			finish();
		}
		else if(keyCode == KeyEvent.KEYCODE_CAMERA){
			// The camera key is consumed so it does nothing on this screen.
			return true;
		}
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		registerReceiver(logOutReceiver, new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));
		// The window feature and fullscreen flag are set before setContentView, which
		// requestWindowFeature requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_effect);
		pictureiv = (ImageView) findViewById(R.id.pictureiv);
		
		Intent intent = getIntent();
		path = intent.getStringExtra("path");
		venueChoosed = getIntent().getBooleanExtra("venueChoosed", false);
		rotation = 0;
		
		// A restored state replaces the intent extras, so a recreated activity keeps the path and
		// flag it saved.
		if(savedInstanceState != null){
			path = savedInstanceState.getString("path");
			venueChoosed = savedInstanceState.getBoolean("venueChoosed");
		}
		
		if(path != null){
		    orifile = new File(path);
			// decodeFile gives null if the file cannot be decoded; effect clicks then do nothing,
			// and saving fails inside its try block and returns.
			bmp = BitmapFactory.decodeFile(path);
			pictureiv.setImageBitmap(bmp);
		}
		
		
		UITitleBar titleBar = (UITitleBar)findViewById(R.id.friends_paipai_titleBar);
		titleBar.setIsNetWorkAction(false);
		titleBar.initLeftBtn(null, -1, -1, true);
		titleBar.initTitleContent("选择滤镜", -1, -1);
		titleBar.initRightBtn(null, -1, R.drawable.xiayibu, true);
		
		
		titleBar.setLeftBtnClickListener(new ClickAction() {
			
			@Override
			public void dealClickAction(View v) {
				if(orifile != null){
					orifile.delete();
				}
				// 0 is the value of RESULT_CANCELED.
				setResult(0);
				finish();
			}
		});
		
		titleBar.setRightBtnClickListener(new ClickAction() {
			
			@Override
			public void dealClickAction(View v) {
				if(!fromMpCamera){
					// Builds a new target such as <external storage>/maopao/MpCamera/<time
					// string>.jpg; mkdirs creates the folder first.
					path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/maopao/" +"MpCamera/";
	                orifile=new File(path); 
	                orifile.mkdirs();
					path += CameraUtil.createTimeStr()+".jpg";
					orifile = new File(path);
				}
				Bitmap savedBmp;
				if(newBmp==null){
					savedBmp = bmp;
				}
				else
					savedBmp = newBmp;
				
				try{
					Matrix mat = new Matrix();
					mat.postRotate(-rotation);
					// A rotation of 0, as set in onCreate, gives an identity matrix, so the output
					// keeps the source size.
					savedBmp = Bitmap.createBitmap(savedBmp, 0,0, savedBmp.getWidth(), savedBmp.getHeight(), mat, false);
					
					FileOutputStream fos = new FileOutputStream(path);  
					try{
						// compress returns false when it could not write; throwing turns that into
						// the same path as any other failure.
						if(!savedBmp.compress(Bitmap.CompressFormat.JPEG, 96, fos)){
							throw new IOException();
						}
						fos.flush();  
					}finally{
						fos.close();  
					}
					
				}catch(Exception e){
					// Any failure, including a null bitmap, leaves the activity open with no
					// result and no media scan.
					return;
				}
				
				scanFile(orifile);
				
				// When a venue was already chosen the saved path goes back to the caller with
				// RESULT_OK; otherwise it goes on to venue selection.
				if(venueChoosed)
				{
					// The caller receives the saved path under the key "path".
					setResult(Activity.RESULT_OK, new Intent().putExtra("path", path));
				}
				else
				{
				    Intent intent = new Intent(PictureEffectActivity.this,NearbyVenuesActivity.class);
	                intent.putExtra("path", path);
	                // The venue screen's own RESULT_OK is handled in onActivityResult.
	                startActivityForResult(intent, intentVenue);
				}
				finish();
			}
		});

		
		HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
		scrollView.setHorizontalScrollBarEnabled(false);
		LinearLayout scrollContainer = (LinearLayout) findViewById(R.id.scrollContainer);
		scrollContainer.setPadding(5, 5, 5, 5);
		
		// The position in this array is the effect index: it names the button drawable
		// effect_btn_<i> and becomes the view tag that the click handler matches on.
		String[] effectStr = {"原图","经典","流金岁月","Early","水果","黑白","幻彩","星光","清晨"
				,"雪花","阳光","荧火虫","亮晶晶","五彩LOMO","霓虹1","霓虹2","霓虹3","霓虹4","霓虹5"};
		
		for(int i=0; i<effectStr.length; i++){
			int btnBgId = getResources().getIdentifier(getPackageName()+":drawable/"+"effect_btn_"+i, null, null);
			// The non-short-circuit | evaluates every comparison but gives the same result as ||;
			// from 星光 onward all entries are skipped, so only indices 0 to 6 can get a button.
			if(effectStr[i].equals("星光")|effectStr[i].equals("清晨")|effectStr[i].equals("雪花")|effectStr[i].equals("阳光")|
	        		effectStr[i].equals("荧火虫")|effectStr[i].equals("亮晶晶")|effectStr[i].equals("五彩LOMO")|
	        		effectStr[i].equals("霓虹1")|effectStr[i].equals("霓虹2")|
	        		effectStr[i].equals("霓虹3")|effectStr[i].equals("霓虹4")|effectStr[i].equals("霓虹5"))
			{
				continue;
			}
			
			// getIdentifier returns 0 when no drawable has that name, so an effect without an icon
			// gets no button.
			if(btnBgId != 0){
				View v = LayoutInflater.from(this).inflate(R.layout.effect_btn, null);
                final ImageView iv = (ImageView) v.findViewById(R.id.effectIv);
                // The tag is the index as a string, so the handler compares against "0", "1" and
                // so on.
                iv.setTag(i+"");//0,1,2...
                iv.setImageResource(btnBgId);
                TextView tv = (TextView)v.findViewById(R.id.effectTv);
                tv.setText(effectStr[i]);
                scrollContainer.addView(v);
                
            	iv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(bmp != null){
							// Selecting 原图 restores the decoded source and clears newBmp, so a
							// later save writes the original.
							if("0".equals(iv.getTag())){//原图
								pictureiv.setImageBitmap(bmp);
								newBmp = null;
							}
							else{
								// drawer stays 0 for effects that look up no drawable; the others
								// pass the id resolved by name, which is also 0 if that drawable
								// is absent.
								int drawer=0;
								// A fresh ARGB_8888 bitmap the size of bmp is allocated on each
								// click and filled by ImgMaker.processImg, which reads from bmp,
								// so effects never stack.
								newBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
									
								if("1".equals(v.getTag())){//经典
									ImgMaker.processImg(PictureEffectActivity.this, bmp, newBmp, 1.4f, 1.4f, 1.5f, 1.8f, drawer, 0, 0);
								}
								else if("2".equals(v.getTag())){//流金岁月
									drawer = getResources().getIdentifier(getPackageName()+
											":drawable/"+"lomos_black_circle", null, null);
									ImgMaker.processImg(PictureEffectActivity.this, bmp, newBmp, 1.4f, 1.4f, 1.2f, 2.2f, drawer, 200, 0);
								}
								else if("3".equals(iv.getTag())){//Early
									ImgMaker.processImg(PictureEffectActivity.this, bmp, newBmp, 1.4f, 1.4f, 1.5f, -1.3f, drawer, 0, 0);
								}
								else if("4".equals(iv.getTag())){//水果
									drawer = getResources().getIdentifier(getPackageName()+":drawable/"+"lomos_green_circle", null, null);
									ImgMaker.processImg(PictureEffectActivity.this, bmp, newBmp, 1.0f, 1.2f, 1.0f, 2.0f, drawer, 180, 0);
								}
								else if("5".equals(iv.getTag())){//黑白
									ImgMaker.processImg(PictureEffectActivity.this, bmp, newBmp, 1.0f, 1.0f, 1.0f, 0.0f, drawer, 0, 0);
								}
								else if("6".equals(iv.getTag())){//幻彩
									drawer = getResources().getIdentifier(getPackageName()+":drawable/"+"lomos_colorful", null, null);
									ImgMaker.processImg(PictureEffectActivity.this, bmp, newBmp, 1.2f, 1.2f, 1.2f, 2.0f, drawer, 130, 1);
								}
								else if("7".equals(iv.getTag())){//星光
									drawer = getResources().getIdentifier(getPackageName()+":drawable/"+"lomos_stars", null, null);
									ImgMaker.processImg(PictureEffectActivity.this, bmp, newBmp, 1.4f, 1.2f, 1.6f, 2.0f, drawer, 130, 0);
								}
								else if("8".equals(iv.getTag())){//清晨
									drawer = getResources().getIdentifier(getPackageName()+":drawable/"+"lomos_morning", null, null);
									ImgMaker.processImg(PictureEffectActivity.this, bmp, newBmp, 1.6f, 1.6f, 1.6f, 2.0f, drawer, 150, 4);
								}
								else if("9".equals(iv.getTag())){//雪花
									drawer = getResources().getIdentifier(getPackageName()+":drawable/"+"lomos_snow", null, null);
									ImgMaker.processImg(PictureEffectActivity.this, bmp, newBmp, 1.2f, 1.3f, 1.4f, 1.5f, drawer, 240, 3);
								}
								else if("10".equals(iv.getTag())){//阳光
									drawer = getResources().getIdentifier(getPackageName()+":drawable/"+"lomos_sunshine", null, null);
									ImgMaker.processImg(PictureEffectActivity.this, bmp, newBmp, 2.3f, 2.2f, 2.1f, 2.0f, drawer, 130, 0);
								}
								else if("11".equals(iv.getTag())){//荧火虫
									drawer = getResources().getIdentifier(getPackageName()+":drawable/"+"lomos_fire_fly", null, null);
									ImgMaker.processImg(PictureEffectActivity.this, bmp, newBmp, 1.7f, 1.7f, 1.8f, 2.0f, drawer, 120, 0);
								}
								else if("12".equals(iv.getTag())){//亮晶晶
									drawer = getResources().getIdentifier(getPackageName()+":drawable/"+"lomos_stars", null, null);
									ImgMaker.processImg(PictureEffectActivity.this, bmp, newBmp, 1.7f, 1.7f, 1.8f, 2.0f, drawer, 120, 0);
								}
								else if("13".equals(iv.getTag())){//五彩LOMO
									drawer = getResources().getIdentifier(getPackageName()+":drawable/"+"lomos_colorful_circle", null, null);
									ImgMaker.processImg(PictureEffectActivity.this, bmp, newBmp, 1.5f, 1.6f, 1.6f, 2.0f, drawer, 100, 0);
								}
								else if("14".equals(iv.getTag())){//霓虹1
									drawer = getResources().getIdentifier(getPackageName()+":drawable/"+"lomos_neon_1", null, null);
									ImgMaker.processImg(PictureEffectActivity.this, bmp, newBmp, 0.6f, 0.6f, 0.6f, -1.0f, drawer, 240, 3);
								}
								else if("15".equals(iv.getTag())){//霓虹2
									drawer = getResources().getIdentifier(getPackageName()+":drawable/"+"lomos_neon_2", null, null);
									ImgMaker.processImg(PictureEffectActivity.this, bmp, newBmp, 1.7f, 1.7f, 1.8f, 2.0f, drawer, 120, 0);
								}
								else if("16".equals(iv.getTag())){//霓虹3
									drawer = getResources().getIdentifier(getPackageName()+":drawable/"+"lomos_neon_3", null, null);
									ImgMaker.processImg(PictureEffectActivity.this, bmp, newBmp, 1.6f, 1.7f, 1.8f, 2.0f, drawer, 120, 0);
									pictureiv.setImageBitmap(newBmp);
								}
								else if("17".equals(iv.getTag())){//霓虹4
									drawer = getResources().getIdentifier(getPackageName()+":drawable/"+"lomos_neon_3", null, null);
									ImgMaker.processImg(PictureEffectActivity.this, bmp, newBmp, 1.6f, 1.5f, 2.0f, 2.0f, drawer, 100, 0);
								}
								else if("18".equals(iv.getTag())){//霓虹5
									drawer = getResources().getIdentifier(getPackageName()+":drawable/"+"lomos_neon_4", null, null);
									ImgMaker.processImg(PictureEffectActivity.this, bmp, newBmp, 0.8f, 0.8f, 0.8f, -2.0f, drawer, 120, 0);
								}
								// Shown for every effect branch, including one whose tag matched
								// nothing, which leaves the new bitmap unfilled.
								pictureiv.setImageBitmap(newBmp);
							}
						}
					}
            	});
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// This matches the registerReceiver call in onCreate.
		unregisterReceiver(logOutReceiver);
		try{
			// Recycling frees the pixel memory at once; the isRecycled checks prevent recycling a
			// bitmap twice.
			if(bmp!=null&&!bmp.isRecycled()){
			 bmp.recycle(); 
			 bmp = null;
			}
			if(newBmp!=null&&!newBmp.isRecycled()){
			 newBmp.recycle(); 
			 newBmp = null;
			}
		}catch (Exception e) {
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == intentVenue){
			if(resultCode == RESULT_OK){
				// Passes success on to this screen's caller without the path extra.
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
	}
}
