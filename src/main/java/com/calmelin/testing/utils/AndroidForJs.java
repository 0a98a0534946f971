/*
 * Bridge object that a WebView's JavaScript calls to close the page, open activities, show toasts
 * and dialogs, take or pick photos, and record, play and upload audio. Its state is static, so the
 * constructor's Activity and WebView become those used by every instance and every static method.
 * Bridge calls run on a background thread, so UI work is posted with runOnUiThread, and results of
 * launched activities arrive in the host activity's onActivityResult. Audio goes through
 * initAndRecorder, stopRecorder, an upload thread in upLoadAudio and uploadHandler, which passes
 * the server's url to the page's ShowReturnData.
 */
package com.calmelin.testing.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.Toast;

import com.calmelin.testing.CaptureScanningActivity;
import com.calmelin.testing.GetPhotoActivity;
import com.calmelin.testing.GetSignaturePhoto;
import com.calmelin.testing.GuideGesturePasswordActivity;
import com.calmelin.testing.MainActivity;
import com.calmelin.testing.R;
import com.calmelin.testing.RecorderChatActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidForJs {
	/**
	 * Shared by all instances and overwritten by each construction.
	 */
	public static Activity mContext;
	public static WebView mywebview;
	public static Bitmap bmp;
	/**
	 * Request codes let the host's onActivityResult tell camera (100) from gallery (200) results.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private static final int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 200;
	 /**
	  * Absolute path of the most recent camera output, set before the camera starts; the file
	  * exists only once the camera has written it.
	  */
	 public static String picFilePath;
	 // 相机缓存文件地址
	/**
	 * 一个标记，标记播放状态   用于录音
	 */
	private static boolean playState = false;
	public static MediaPlayer mediaPlayer; // 播放音频
	
	public AndroidForJs(Activity mContext, WebView mywebview) {
		AndroidForJs.mContext = mContext;
		AndroidForJs.mywebview = mywebview;
	}

	// 点击后，h5关闭页面
	@JavascriptInterface
	public void Close() {
		// 与主页面有交流时，setResult方法的参数才有用。其他情况可直接将参数写成“RESULT_OK”
		mContext.setResult(Activity.RESULT_OK);
		// overridePendingTransition is called right after finish so the slide animation applies to
		// this exit.
		mContext.finish();
		mContext.overridePendingTransition(R.anim.slide_in_right,
			R.anim.slide_out_left);
	}

	@JavascriptInterface
	public void showToast(String toast) {
		// 网页的调用在JavaBridge线程里，界面操作要回到主线程
		mContext.runOnUiThread(new Runnable() { public void run() {
		Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
		}});
	}

	// 根据type打开MainActivity，并传递id和name
	@JavascriptInterface
	public void OpenActivity(String id, String name, String type) {
		Intent intent = null;
		// Types "1" and "2" both open MainActivity; any other value, including null, returns
		// without starting anything.
		if (TextUtils.equals(type, "1")) {
			intent = new Intent(mContext, MainActivity.class);
		} else if (TextUtils.equals(type, "2")) {
			intent = new Intent(mContext, MainActivity.class);
		} else {
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		bundle.putString("name", name);
		bundle.putString("from_other", "1");
		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}

	@JavascriptInterface
	public static void showDialog(String title, String msg) {
		mContext.runOnUiThread(new Runnable() { public void run() {
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

		alert.setTitle(title).setMessage(msg)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog alertDialog = alert.create();
		alertDialog.show();
		}});
	}
	
		@JavascriptInterface
		public String mtakePicture() {
			// Returns picFilePath at once, before the photo is taken; when storage is not mounted
			// no camera starts and the previous path, possibly null, is returned.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				Intent cameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				
				File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				// Create the storage directory if it does not exist
				if (!mediaStorageDir.exists()) {
					mediaStorageDir.mkdirs();
				}
				// Files are named by the current time in milliseconds, as in <millis>.jpg.
				File mFile = new File(mediaStorageDir, System.currentTimeMillis()+".jpg");  
				picFilePath = mFile.getAbsolutePath();
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFile));
				cameraIntent
						.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
				
				// startActivity, not startActivityForResult, so no result reaches the host for
				// this capture.
				mContext.startActivity(cameraIntent);
				
			} else {
				AlertDialogWrapper.showDialog(mContext, "提示", "SD不存在，请插入SD卡");
			}
			return picFilePath;
		}
	/**
	 * 调取系统照相机拍照
	 */
	@JavascriptInterface
	public static  void takePicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String appName = "/by";
		String rootPath;
		// Determine Uri of camera image to  save.
		String status = Environment.getExternalStorageState();
		// Without mounted external storage the path falls back to the system root directory.
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			// 有SD卡
			rootPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		} else {
			// 使用系统根目录
			rootPath = Environment.getRootDirectory().getAbsolutePath();
		}
		String path = rootPath + appName;
		File folder = new File(path);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// Gives, for example, <root>/by/<millis>.jpg; the host can read picFilePath when request
		// code 100 returns.
		picFilePath = path +"/"+ System.currentTimeMillis() + ".jpg";
		
		intent.putExtra("mime_type", "image/*");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(picFilePath)));
		mContext.startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	   
	}
	/**
	 * 释放bitmap资源
	 */
	@JavascriptInterface
	public void destoryBimap() {
		// Clearing bmp after recycle keeps a second call from touching a recycled bitmap.
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
			bmp = null;
		}
	}
	
	// 相册选好的图片：页面所在的Activity在onActivityResult里交回，openLocalPhoto在页面线程上等它
	private static CountDownLatch photoAnswered;
	/**
	 * The Uri handed back by photoPicked; null when the user cancelled.
	 */
	private static Uri pickedPhoto;

	/**
	 * The host must call this from onActivityResult for request code 200, including on cancel,
	 * where data is null; otherwise openLocalPhoto keeps waiting.
	 */
	public static void photoPicked(Intent data) {
		pickedPhoto = data == null ? null : data.getData();
		if (photoAnswered != null) {
			photoAnswered.countDown();
		}
	}

	/**
	 * 打开本地相册  获取图片路径（等到用户选好或取消）
	 * @return
	 */
	@JavascriptInterface
	public static String  openLocalPhoto() {
		Intent i = new Intent();
		i.setType("image/*");
		i.setAction(Intent.ACTION_GET_CONTENT);
		// The latch is created before the picker starts, so even an immediate answer counts down
		// this call's latch.
		photoAnswered = new CountDownLatch(1);
		mContext.startActivityForResult(i, PICK_IMAGE_ACTIVITY_REQUEST_CODE);
		try {
			// Blocks the calling bridge thread until photoPicked runs on the main thread, so this
			// must not be called on the main thread.
			photoAnswered.await();
		} catch (InterruptedException e) {
			// An interrupt stops the wait early; the interrupt flag is restored and whatever
			// pickedPhoto holds is used.
			Thread.currentThread().interrupt();
		}
		Uri photoUri = pickedPhoto;
		if (photoUri != null) {
			try {
				// Looks up the file path stored in the DATA column for the picked content Uri.
				String[] imgs = { MediaStore.Images.Media.DATA };
				// 根据URI获取对应的Cursor;
				android.database.Cursor cursor = mContext.managedQuery(
						photoUri, imgs, null, null, null);

				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				// 将光标移至开头 ；
				cursor.moveToFirst();
				// 最后根据索引值获取图片路径
				String imgPath = cursor.getString(column_index);
				return imgPath;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached when the lookup throws, for example for a Uri without a DATA column; it then
		// returns the Uri's path part, or null on cancel.
		return photoUri == null ? null : photoUri.getPath();
     }
	
	
	
	
	@JavascriptInterface
	public static void getPhoto() {
		mContext.runOnUiThread(new Runnable() { public void run() {

		// The dialog offers two buttons: take photo calls takePicture and local photo calls
		// openLocalPictrue.
		TableLayout photoTypeLayout = (TableLayout) LayoutInflater.from(mContext)
				.inflate(R.layout.get_photo_type, null);// 渲染布局
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle("选择图片：")
				.setView(photoTypeLayout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.create().show();
		final Button takephoto = (Button) photoTypeLayout.findViewById(R.id.takephoto);
		takephoto.setOnClickListener(new  android.view.View.OnClickListener() {
			 @Override
			 public void onClick(View arg0) {
				 takePicture();
			     }
	     });
		//设置拍照按钮背景
		takephoto.setOnTouchListener(new android.view.View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Button takephoto = (Button) v;
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					takephoto.setBackgroundResource(R.drawable.button_hover_02);
				}else if (event.getAction() == MotionEvent.ACTION_UP) { 
					takephoto.setBackgroundResource(R.drawable.button_takephoto);
				}
				v.invalidate();
				// Returning false leaves the event unconsumed, so the click listener still fires
				// after the background swap.
				return false;
			}
		});
		final Button localphoto = (Button) photoTypeLayout.findViewById(R.id.localphoto);
		localphoto.setOnTouchListener(new android.view.View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					localphoto.setBackgroundResource(R.drawable.button_hover_03);
				}else if (event.getAction() == MotionEvent.ACTION_UP) {
					localphoto.setBackgroundResource(R.drawable.button_local_photo);
				}
				v.invalidate();
				return false;
			}
		});
		
		localphoto.setOnClickListener(new android.view.View.OnClickListener() {
			 @Override
			 public void onClick(View arg0) {
				  openLocalPictrue();
				 
			     }
	     });
		}});
	}
	
	@JavascriptInterface
	public void getUserPhoto() {
		mContext.runOnUiThread(new Runnable() { public void run() {
				android.app.AlertDialog.Builder builder = new  AlertDialog.Builder(mContext);  
		        builder.setTitle("选择图片方式");  
		        final String[] userphotos = {"拍照","本地图库"};  
		        builder.setItems(userphotos, new DialogInterface.OnClickListener() {  
		            @Override  
		            public void onClick(DialogInterface dialog, int which) {  
		              // Item 0 opens the camera; any other item opens the gallery.
		              if (userphotos[which].equals(userphotos[0])) {
						takePicture();
					}else {
						openLocalPictrue();
					}
		            }
		        });  
		   builder.create().show();  
		}});
		}
	/**
	 * 打开本地相册
	 */
		@JavascriptInterface
	  public static void openLocalPictrue() {
			// Unlike openLocalPhoto, this does not wait; the picked image reaches only the host's
			// onActivityResult under request code 200.
			Intent i = new Intent();
			i.setType("image/*");
			i.setAction(Intent.ACTION_GET_CONTENT);
			mContext.startActivityForResult(i, PICK_IMAGE_ACTIVITY_REQUEST_CODE);
	     
	}	
	
    //启动扫码界面
		@JavascriptInterface
		public void codeScan()
		{
		  Intent intent = new Intent();
		  intent.setClass(mContext, CaptureScanningActivity.class);
		  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		  // Request code 3 identifies the scan result; CLEAR_TOP reuses an existing scanning
		  // activity by clearing those above it.
		  mContext.startActivityForResult(intent, 3);
		}
		
	     //打开Gesturepassword界面
			@JavascriptInterface
			public void openGesturePass()
			{
			  Intent intent = new Intent(mContext,GuideGesturePasswordActivity.class);
			  // Request code 4 is also used by recorderChat, so the host's onActivityResult gets
			  // the same code for both.
			  mContext.startActivityForResult(intent,4);
			}
			
	@JavascriptInterface
	public void upLoadPhoto(){
		Intent intent = new Intent(mContext,GetPhotoActivity.class);
		// Request code 1 identifies the photo upload result.
		mContext.startActivityForResult(intent, 1);
	}
	
	@JavascriptInterface
	public void upLoadSizePhoto(String picwide,String pichigh){
		Intent intent = new Intent(mContext,GetSignaturePhoto.class);
		intent.putExtra("picwide", picwide);
		intent.putExtra("pichigh", pichigh);
		// Width and height are passed as strings, and request code 2 identifies the result.
		mContext.startActivityForResult(intent, 2);
	
	 }
	
	
	@JavascriptInterface
	public void recorderChat() {
	  Intent intent = new Intent(mContext, RecorderChatActivity.class);
      mContext.startActivityForResult(intent, 4);		
	  }
	//初始化MediaRecord对象
	public static MediaRecorder recorder;       //录音
	/**
	 * Sampling rate in Hz given to the recorder.
	 */
	private static int SAMPLE_RATE_IN_HZ = 8000;  //设置采样率
	/**
	 * Set by getAmrPath and read by play and stopRecorder.
	 */
	public static String voicePath; //保存路径
	public static String realPath;  //真实路径
	
	@JavascriptInterface
	public void initAndRecorder() {
		// A recorder from an earlier call is released first, so repeated calls do not keep the
		// microphone held.
		if (recorder != null) {
			recorder.release();
		}
		recorder = new MediaRecorder();
		// The setter order matters for MediaRecorder: source, then output format, then encoder and
		// its settings, then the file, then prepare and start; out of order it throws
		// IllegalStateException.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	    //THREE_GPP  GPP编码  .3gpp文件
	    recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
	    //音频编码
	    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	    //音频采样率  8000
	    recorder.setAudioSamplingRate(SAMPLE_RATE_IN_HZ);
	    //设置输出文件
	    recorder.setOutputFile(getAmrPath());
	    try {
			// On a prepare failure the recorder is released and set to null, so stopRecorder skips
			// stop.
			recorder.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			recorder.release();
			recorder = null;
			return;
		} catch (IOException e) {
			e.printStackTrace();
			recorder.release();
			recorder = null;
			return;
		}
		recorder.start();
		mContext.runOnUiThread(new Runnable() { public void run() {
		Toast.makeText(mContext, "正在录音......", Toast.LENGTH_SHORT).show();
		}});
		
	}
	//关闭录音并上传
		@JavascriptInterface
	public static void stopRecorder() throws IOException {
	   // After stop and release the field is null, so the next initAndRecorder builds a new
	   // recorder.
	   if (recorder != null) {
		   recorder.stop();
		   recorder.release();
		   recorder = null;
		   
       }
		// The upload runs even when no recording was active, using the last voicePath; it is
		// posted to the UI thread because upLoadAudio shows toasts.
		mContext.runOnUiThread(new Runnable() { public void run() {
	  upLoadAudio(voicePath);	
		}});
	}
	//设置录音的路径
		public String getAmrPath() {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File mediaStorageDir = new File(Environment
						.getExternalStorageDirectory().getAbsolutePath() + "/baiyyyprogram/voice/");
				if (!mediaStorageDir.exists()) {
					mediaStorageDir.mkdirs();
				}
				voicePath = mediaStorageDir.getAbsolutePath()
						+ "/" + System.currentTimeMillis() + ".wav";
				return voicePath;
			} else {
				return null;
			}
		}
		
		//点击播放音频
		@JavascriptInterface
		public void play() {
			// Toggles playback: when idle it builds a new player on voicePath and starts it; when
			// playing it stops it. The completion listener resets playState so the next call
			// starts again, and a failed prepare leaves playState false.
			if (!playState) {
				if (mediaPlayer != null) {
					mediaPlayer.release();
				}
				mediaPlayer = new MediaPlayer(); // 初始化mediaplayer 对象
				try {
					mediaPlayer.setDataSource(voicePath); // 设置音频源：录音文件的路径
					mediaPlayer.prepare();
					mediaPlayer.start();
					playState = true;
					mediaPlayer
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { // 设置监听状态的
								@Override
								public void onCompletion(MediaPlayer mp) { // 播放结束时调用的方法
									if (playState) {
										playState = false;
									}
								}
							});
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// mediaPlayer is non-null here because playState becomes true only after a player
				// is created.
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
					playState = false;
				} else {
					playState = false;
				}

			}
		}
		public static final int MEDIA_TYPE_IMAGE = 1;
		public static final int MEDIA_TYPE_VIDEO = 2;
		public Uri fileUri;
		DataOutputStream dos;
		private static String uploadAudioURL = "http://203.0.113.10:9001/api/AudioUpload/";
	/**
	 * The Handler binds to the looper of the thread that first initializes this class. A message
	 * with what 1 carries the server reply: bystatus "1" toasts and sends url to the page, "0"
	 * toasts a network error, other values do nothing, and unparsable text, including "" from a
	 * failed upload, toasts a data error.
	 */
	private static Handler uploadHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					final String response = msg.obj.toString();
					try {
						JSONObject jsonObject = new JSONObject(response);
						String resultStr = jsonObject.get("bystatus").toString();
						if (resultStr.equals("1")) {
							Toast.makeText(mContext, "上传文件成功", Toast.LENGTH_SHORT)
									.show();
							   String url=jsonObject.get("url").toString();
							   // JSONObject.quote wraps url as an escaped string literal, so the
							   // value stays one argument of ShowReturnData.
							   mywebview.loadUrl("javascript:ShowReturnData(" + JSONObject.quote(url) + ")");   
							   
						}else if (resultStr.equals("0")) {
							Toast.makeText(mContext, "网络异常，请稍后再试！", Toast.LENGTH_SHORT)
							.show();
						}
					} catch (JSONException e) {
						Toast.makeText(mContext, "数据异常，请稍后再试！", Toast.LENGTH_SHORT)
						.show();

					}
				}
			}

		};
		
		/**
		 * Must run on a thread with a looper, since it shows toasts; a null or empty path is
		 * skipped without a message, after the network check.
		 */
		public static void upLoadAudio(String audiopath) {
			if (IsNetWorking.isNetWorking(mContext)) {
				if (audiopath != null && audiopath.length() > 0) {
					Toast.makeText(mContext, "正在上传文件", Toast.LENGTH_SHORT).show();
					new Thread(new Runnable() {
						@Override
						public void run() {
							File file = new File(audiopath);
							String mresult = "";
							try {
								mresult = UploadImageUtils.uploadFile(file,
										uploadAudioURL, null);
							} catch (Exception e1) {
								// A failed upload leaves mresult as "", which the handler reports
								// as a data error.
								e1.printStackTrace();
							}
							Message msg = new Message();
							msg.what = 1;
							msg.obj = mresult;
							// The message is built on the worker thread and handled on
							// uploadHandler's thread.
							uploadHandler.sendMessage(msg);
						}
					}).start();
				}

			} else {
				Toast.makeText(mContext, "你手机目前没有连接网络", Toast.LENGTH_LONG)
				.show();
			}
		}

}
