/*
 * Shows and edits the signed-in user's profile. onCreate reads the token, phone and id from
 * SharedPrefUtil, then fetches the profile on a worker thread and fills the fields through
 * userInfoHandler. Submitting validates the fields and posts them on another worker thread, and
 * the reply returns to the same handler, which closes the screen with RESULT_OK on success.
 * Choosing an avatar by camera or gallery comes back through onActivityResult, which shows a
 * preview rotated by its EXIF orientation and rebinds the submit button so that it uploads the
 * image first. checkHandler then calls submitUserInfo once the upload reports success.
 */
package com.calmelin.testing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.calmelin.testing.utils.AlertDialogWrapper;
import com.calmelin.testing.utils.IsNetWorking;
import com.calmelin.testing.utils.LoadingHelper;
import com.calmelin.testing.utils.SharedPrefUtil;
import com.calmelin.testing.utils.ToastWrapper;
import com.calmelin.testing.utils.UploadImageUtils;
import com.calmelin.testing.widget.ModelPopup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ModelPopup.OnDialogListener so that the avatar popup's take-photo and choose-photo
 * choices reach takePicture and openAlbum.
 */
public class UserInfoActivity extends Activity implements ModelPopup.OnDialogListener {

	private EditText et_xingming;
	private EditText et_nicheng;
	private EditText et_xingbie;
	private EditText et_age;
	private EditText et_addr;
	private Button btn_submit;
	Calendar cCalendar;
	/**
	 * Only onDateSet writes these; it pads month and day to two digits before joining them.
	 */
	String cyear;
	String cday;
	String cmonth;
	String nowDate;

	/**
	 * Released by destoryBimap when the activity is destroyed.
	 */
	private Bitmap bmp;// 导入用户图像变量声明
	
	private String[] sex;
	/**
	 * Index last tapped in the sex dialog, kept as a field so that its confirm button can read it.
	 */
	private int mIndex = 0;
	private DatePickerDialog dialog;
	/**
	 * Seeded from the current date in onCreate as the picker's initial value; monthOfYear is
	 * zero-based like Calendar.MONTH.
	 */
	private int year;
	private int monthOfYear;
	private int dayOfMonth;
	/**
	 * submitUserInfo posts the text fields here, and upLoadPhoto also sends the image file here.
	 */
	private String uploadImgURL = "http://203.0.113.10:9001/api/User/UpdateUserInfo";//提交修改信息的链接
	private String userInfoURL = "http://203.0.113.10:9001/api/User/GetUserInfo";//返回个人信息的链接
	private ProgressDialog pd;
	private ModelPopup mPopup;
	private Button btn_back;
	private EditText et_dianhua;
	private Button btn_change;

	public String token;
	/**
	 * All three are read from shared preferences in onCreate and sent with every request.
	 */
	public String user_tel;
	public String user_id;
	/**
	 * A field rather than a local so that the update reply in userInfoHandler can store the
	 * submitted name.
	 */
	public String name;
	/**
	 * Created on the main thread, so handleMessage runs on the UI thread; it is the only place
	 * where worker results touch views. Codes: 1 is the fetch reply, -1 a fetch exception, 2 the
	 * update reply, -2 an update exception.
	 */
	private Handler userInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				String responseStr=msg.obj.toString();
				try {
					JSONObject jsonObject = new JSONObject(responseStr);
					// Only the string "1" counts as success; a missing key throws JSONException,
					// which the catch below reports.
					if(jsonObject.getString("bystatus").equals("1")){
						// getString returns the text of a nested object as well, so "data" is
						// parsed whether it arrives as an object or as a JSON string.
						JSONObject userInfo = new JSONObject(jsonObject.getString("data"));
						SharedPrefUtil.setRealName(UserInfoActivity.this, userInfo
								.getString("name"));
						et_xingming.setText(userInfo.getString("name"));
						et_nicheng.setText(userInfo.getString("nick_name"));
						et_xingbie.setText(userInfo.getString("sex"));
						String birthdate = userInfo.getString("birthdate");
						// Keeps the first ten characters, e.g. "1990-05-20T00:00:00" becomes
						// "1990-05-20", matching the yyyy-MM-dd form the date picker writes.
						et_age.setText(birthdate.length() > 10 ? birthdate.substring(0, 10) : birthdate);
						String photo = userInfo.getString("photo");
						et_addr.setText(userInfo.getString("location"));
					}else{
						Toast.makeText(UserInfoActivity.this, "获取信息失败,请确认是否联网", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Toast.makeText(UserInfoActivity.this, "网络异常，无法修改信息！",Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
			if (msg.what == -1){
				Toast toast = Toast.makeText(UserInfoActivity.this, "获取信息失败,请确认是否联网", Toast.LENGTH_SHORT);
				// 设置toast显示的位置
				toast.setGravity(Gravity.CENTER, 0, 0);
				// 显示该toast
				toast.show();
			}
			if (msg.what == 2) {
				String responseStr=msg.obj.toString();
				try {
					JSONObject jsonObject=new JSONObject(responseStr);
					String result=jsonObject.getString("bystatus");
					// "1" saves the submitted name, reports RESULT_OK and closes; "0" shows a
					// failure toast; any other value does nothing.
					if(result.equals("1")){
						SharedPrefUtil.setRealName(UserInfoActivity.this, name);
						Toast.makeText(UserInfoActivity.this, "信息修改完成", Toast.LENGTH_LONG).show();
						setResult(RESULT_OK);
						finish();
					}else if(result.equals("0")){
						Toast.makeText(UserInfoActivity.this, "信息提交失败，请检查网络", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (msg.what == -2) {
				Toast toast = Toast.makeText(UserInfoActivity.this, "信息修改失败,请确认是否联网", Toast.LENGTH_SHORT);
				// 设置toast显示的位置
				toast.setGravity(Gravity.CENTER, 0, 0);
				// 显示该toast
				toast.show();
			}
		}
	};
	/** Called when the activity is first created. */
	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info_layout);
		// The camera writes to a path chosen before launch, so the path must survive the activity
		// being recreated while the camera is open.
		if (savedInstanceState != null) {// 相机打开时Activity被系统回收：找回照片的保存位置
			picFileFullName = savedInstanceState.getString("picFileFullName");
		}
		token = SharedPrefUtil.getAccessToken(UserInfoActivity.this);
		user_tel = SharedPrefUtil.getTel(UserInfoActivity.this);
		user_id = SharedPrefUtil.getUserID(UserInfoActivity.this);
		et_dianhua = (EditText) findViewById(R.id.et_dianhua);
		et_dianhua.setText(user_tel);
		// TYPE_NULL stops the keyboard from opening, leaving the phone number from preferences
		// effectively read-only.
		et_dianhua.setInputType(InputType.TYPE_NULL);
		// Runs before the other fields are looked up below. This works because the reply reaches
		// the main-thread handler only after onCreate returns.
		showUserInfo();
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// Swaps the pressed and released backgrounds; returning false lets the click
				// listener still fire.
				Button ib = (Button)v;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					//手指按下去 的效果
					ib.setBackgroundResource(R.drawable.top_left_2);
				}else
				if (event.getAction() == MotionEvent.ACTION_UP) {
					//手指松开 的效果
					ib.setBackgroundResource(R.drawable.top_left_1);
				}
				v.invalidate();
				return false;
			}
		});
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			}	
		});
		// Its callbacks arrive in onTakePhoto and onChoosePhoto below.
		mPopup = new ModelPopup(UserInfoActivity.this, this, false);
		user_image = (ImageView) findViewById(R.id.user_image);
		user_image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mPopup.showAtLocation(
						user_image, Gravity.BOTTOM, 0, 0);
			}
		});
		et_xingming = (EditText) findViewById(R.id.et_xingming);
		et_nicheng = (EditText) findViewById(R.id.et_nicheng);
		et_xingbie = (EditText) findViewById(R.id.et_xingbie);
		// Gaining focus opens the sex chooser instead of letting the user type.
		et_xingbie.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					getSex();
				}
			}
		});

		Calendar calendar = Calendar.getInstance();// 获得系统当前时间
		year = calendar.get(Calendar.YEAR);// 获得年份
		monthOfYear = calendar.get(Calendar.MONTH);// 获得月份
		dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);// 获得日期

		// Built before et_age is assigned; that is fine because the listener only runs when the
		// user sets a date.
		dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
				cyear = (String.valueOf(year));
				// DatePicker months are zero-based, so one is added; e.g. month 2 and day 7 become
				// "03" and "07".
				cmonth = (String.valueOf(monthOfYear + 1));
				cday = (String.valueOf(dayOfMonth));
				cmonth = String.format("%02d", Integer.valueOf(cmonth));
				cday = String.format("%02d", Integer.valueOf(cday));
				String nowday = cyear + "-" + cmonth + "-" + cday;
				et_age.setText(nowday);
			}
		}, year, monthOfYear, dayOfMonth);
		et_age = (EditText) findViewById(R.id.et_age);
		et_age.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					dialog.show();
				}
			}
		});
		et_addr = (EditText) findViewById(R.id.et_addr);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				submitUserInfo();
			}
		});
	}

	/**
	 * Copies the token and id into finals for the thread. When offline it shows a toast and sends
	 * no request.
	 */
	private void showUserInfo() {
		if (IsNetWorking.isNetWorking(UserInfoActivity.this)) {
			final String access_token = token;
			final String id = user_id;
			new Thread(new Runnable() {
				public void run() {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("access_token", access_token));
					params.add(new BasicNameValuePair("id",id));
					try {
						// doPost blocks the worker thread; any exception turns into code -1 for
						// the handler.
						String result = UploadImageUtils.doPost(
								userInfoURL, params);
						Message msg = Message.obtain();
						msg.what = 1;
						msg.obj = result;
						userInfoHandler.sendMessage(msg);
					} catch (Exception e) {
						Message msg = Message.obtain();
						msg.what = -1;
						msg.obj = e;
						userInfoHandler.sendMessage(msg);
					}
				}
			}).start();
		} else {
			Toast.makeText(UserInfoActivity.this, "您手机目前没有链接网络",Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Checks name, nickname, sex, birthdate and location in that order; the first empty one shows
	 * a toast and stops. Only when all are filled does it post them, with the reply handled as
	 * code 2 or -2. Field text is read on the UI thread before the thread starts.
	 */
	protected void submitUserInfo() {
		if (IsNetWorking.isNetWorking(UserInfoActivity.this)) {
			name = et_xingming.getText().toString();
			final String nick_name = et_nicheng.getText().toString();
			final String sex = et_xingbie.getText().toString();
			final String birthdate = et_age.getText().toString();
			final String location = et_addr.getText().toString();
			final String access_token = token;
			final String id = user_id;
			if (name != null && name.length() != 0) {
				if (nick_name != null && nick_name.length() != 0) {
					if (sex == null || sex.length() == 0) {
						Toast.makeText(UserInfoActivity.this, "性别不能为空",Toast.LENGTH_LONG).show();
					} else {
						if (birthdate == null || birthdate.length() == 0) {
							Toast.makeText(UserInfoActivity.this, "出生日期不能为空",Toast.LENGTH_LONG).show();
						} else {
							if (location != null && location.length() != 0) {
								new Thread(new Runnable() {
									public void run() {
										List<NameValuePair> params = new ArrayList<NameValuePair>();
										params.add(new BasicNameValuePair("name", name));
										params.add(new BasicNameValuePair("nick_name",nick_name));
										params.add(new BasicNameValuePair("sex",sex));
										params.add(new BasicNameValuePair("birthdate",birthdate));
										params.add(new BasicNameValuePair("location",location));
										params.add(new BasicNameValuePair("access_token",access_token));
										params.add(new BasicNameValuePair("id",id));
										try {
											String result = UploadImageUtils.doPost(uploadImgURL, params);
											Message msg = Message.obtain();
											msg.what = 2;
											msg.obj = result;
											userInfoHandler.sendMessage(msg);
										} catch (Exception e) {
											Message msg = Message.obtain();
											msg.what = -2;
											msg.obj = e;
											userInfoHandler.sendMessage(msg);
										}
									}
								}).start();
							} else {
								Toast.makeText(UserInfoActivity.this, "常住地不能为空",Toast.LENGTH_LONG).show();
								et_addr.requestFocus();
							}
						}
					}
				} else {
					Toast.makeText(UserInfoActivity.this, "昵称不能为空",Toast.LENGTH_LONG).show();
					et_nicheng.requestFocus();
				}
			} else {
				Toast.makeText(UserInfoActivity.this, "姓名不能为空",Toast.LENGTH_LONG).show();
				et_xingming.requestFocus();
			}
		} else {
			Toast.makeText(UserInfoActivity.this, "您手机目前没有链接网络",Toast.LENGTH_LONG).show();
		}
	}
	protected void getSex() {
		// Item 0 is preselected; confirm replaces the field's text with the chosen entry and
		// cancel leaves it unchanged.
		final String arrayStatus[] = {"男", "女" };
		Dialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("选择性别")
				.setSingleChoiceItems(arrayStatus,0,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						mIndex = which;
					}
				})
				.setPositiveButton("确定",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						et_xingbie.getText().clear();
						et_xingbie.append(arrayStatus[mIndex]);
					}
				})
				.setNegativeButton("取消",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
					}
				}).create();
		alertDialog.show();
	}
	/**
	 * Picks the action by comparing the tapped label with the first one: the first entry runs the
	 * camera, any other opens the album.
	 */
	public void getUserPhoto() {
		Builder builder = new AlertDialog.Builder(UserInfoActivity.this);
		builder.setTitle("更改头像");
		final String[] userphotos = { "拍照","从本地图库选择"};
		builder.setItems(userphotos, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (userphotos[which].equals(userphotos[0])) {
					takePicture();
				} else {
					openAlbum();
				}
			}
		});
		builder.show();
	}

	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private static final int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 200;
	private String picFileFullName;// 获取保存图片的位置

	@SuppressLint("NewApi")
	public void takePicture() {
		// Capture is only attempted while external storage is mounted; otherwise a dialog explains
		// why.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// 如果存在
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File outDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);// 创建文件路径
			if (!outDir.exists()) {// 判断文件夹时候存在
				outDir.mkdirs();
			}
			// Named from the current milliseconds, so successive captures normally get distinct
			// files.
			File outFile = new File(outDir, System.currentTimeMillis() + ".jpg");// 创建文件名
			// The camera result carries no path, so onActivityResult reads this field;
			// onSaveInstanceState also keeps it.
			picFileFullName = outFile.getAbsolutePath();// 获取新建的文件的绝对路径名字
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile));// 将图像写入文件
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);// 设置图像质量
			startActivityForResult(intent,CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);// 跳到所写的onActivityResult方法
		} else {// 没有sd则输出提示
			AlertDialogWrapper.showDialog(UserInfoActivity.this, "提示","SD不存在，请插入一张SD卡");
		}
	}

	/**
	 * The null and isRecycled checks make repeated calls harmless.
	 */
	private void destoryBimap() {// 释放Bitmap内存
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
			bmp = null;
		}
	}

	public void openAlbum() {// 从本地图库导入图片
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, PICK_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	private ImageView user_image;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("picFileFullName", picFileFullName);
	}

	@Override
	protected void onDestroy() {
		destoryBimap();// 释放Bitmap内存
		super.onDestroy();
	}

	/**
	 * inSampleSize values of 1 or less decode at full size. With degree 0 the bitmap is shown as
	 * is; with 90 a rotated copy is made, so a 400x300 image shows as 300x400.
	 */
	private void setImageView(String realPath) {// 解码图片并按拍摄角度旋转后显示
		Options options = new Options();// 创建一个Options的对象获得Options的属性
		options.inSampleSize = 0;
		Bitmap bmp = BitmapFactory.decodeFile(realPath, options);// 得到位图对象
		int degree = readPictureDegree(realPath);// 读取图片旋转角度
		if (degree <= 0) {// 如果角度等于或者小于0 则直接将读取图像的bmp显示在imageview上
			user_image.setImageBitmap(bmp);
		} else {// 否则将对图像进行旋转
			Matrix matrix = new Matrix();// 创建一个Matrix的对象获得它的属性
			matrix.postRotate(degree);// 图像旋转角度
			Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0,bmp.getWidth(), bmp.getHeight(), matrix, true);// 用createBitmap
																												// 方法通过
																												// matrix把原始的bmp按照动态的角度进行旋转获得位图
			user_image.setImageBitmap(resizedBitmap);// 将旋转的位图设置在user_image上显示
		}
	}
	/**
	 * Queries the DATA column for a file path. Any exception, including a null cursor, falls back
	 * to the Uri's own path.
	 */
	public String getRealPathFromURI(Uri contentUri) {// uri为所选图片的uri
		String result;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			result = cursor.getString(column_index);
		} catch (Exception e) {
			result = contentUri.getPath();
		}
		return result;
	}
	/**
	 * Maps EXIF orientation to 90, 180 or 270; other values, flips, a missing tag or an
	 * IOException all give 0.
	 */
	public static int readPictureDegree(String path) {// 辅助代码段 帮助获取相应的
														// 图片的角度 角度为旋转图像的参数
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		btn_submit = (Button) findViewById(R.id.btn_submit);//提交按钮
			if (requestCode ==CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {// 对调用拍照和用户选择窗口返回的图片做处理
				if (resultCode == RESULT_OK) {// 拍照
					ToastWrapper.Toast(this, "拍照成功");
					// Shows the preview now, but upLoadPhoto only rebinds the submit button;
					// nothing is sent until it is clicked.
					setImageView(picFileFullName);// 调用setImageView方法，加载刚才拍的照片
					upLoadPhoto(picFileFullName);//传入选中图片的绝对路径
				} else if (resultCode == RESULT_CANCELED) {
					ToastWrapper.Toast(this, "取消拍照");
				} else {
					ToastWrapper.Toast(this, "拍照失败，重新拍照");
				}
			} else if (requestCode == PICK_IMAGE_ACTIVITY_REQUEST_CODE) {// 选择本地图片
				if (resultCode == RESULT_OK) {
					Uri uri = data.getData();
					if (uri != null) {
						String realPath = getRealPathFromURI(uri);
						ToastWrapper.Toast(this, "获取图片成功");
						setImageView(realPath);
						upLoadPhoto(realPath);//传入选中图片的绝对路径
					} else {
						ToastWrapper.Toast(this, "头像获取失败");
					}
				}
			}
	}
	/**
	 * Replaces the submit listener, so a later pick overrides an earlier one with its own path.
	 * The next click checks name, sex, phone, birthdate and address with dialogs, then uploads the
	 * file with the access token and hands the reply to checkHandler. When offline it offers to
	 * open the system settings.
	 */
	public void upLoadPhoto(final String photopath) {
		btn_submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {//头像获取完毕后点击提交按钮开始执行方法
				if (IsNetWorking.isNetWorking(UserInfoActivity.this)) {
					String xingming = et_xingming.getText().toString();
					String xingbie = et_xingbie.getText().toString();
					String dianhua = et_dianhua.getText().toString();
					String chushengriqi = et_age.getText().toString();
					String addr = et_addr.getText().toString();
					if (xingming == null || xingming.length() == 0) {
						AlertDialogWrapper.showDialog(UserInfoActivity.this, "提示","姓名不能为空");
						et_xingming.requestFocus();
					} else if (xingbie == null || xingbie.length() == 0) {
						AlertDialogWrapper.showDialog(UserInfoActivity.this, "提示","性别不能为空");
						et_xingbie.requestFocus();
					} else if (dianhua == null || dianhua.length() == 0) {
						AlertDialogWrapper.showDialog(UserInfoActivity.this, "提示","电话号码不能为空");
						et_dianhua.requestFocus();
					} else if (chushengriqi == null || chushengriqi.length() == 0) {
						AlertDialogWrapper.showDialog(UserInfoActivity.this, "提示","出生日期不能为空");
						et_age.requestFocus();
					} else if (addr == null || addr.length() == 0) {
						AlertDialogWrapper.showDialog(UserInfoActivity.this, "提示","常住地不能为空");
						et_addr.requestFocus();
					} else {
						if (photopath == null || photopath.length() <= 0) {
							ToastWrapper.Toast(UserInfoActivity.this,"你还没有选择用户头像");
						} else {//姓名、性别、电话号码、出生日期、常住地、都不为空的情况下执行上传图片
							LoadingHelper.showDialogForLoading(UserInfoActivity.this,"正在上传图片...", false);
							new Thread(new Runnable() {
								public void run() {
									File file = new File(photopath);//获得选中图片的路径
									// Stays empty if the upload throws; checkHandler then fails to
									// parse "" and only logs, though the loading dialog is still
									// hidden.
									String mresult = "";
									try {
										mresult = UploadImageUtils.uploadFile(file, uploadImgURL, Collections.singletonMap("access_token", token));
									} catch (Exception e) {
										e.printStackTrace();
										ToastWrapper.Toast(UserInfoActivity.this, "服务器异常:" + e.toString());
									}
									Message msg = new Message();
									msg.what = 1;
									msg.obj = mresult;
									checkHandler.sendMessage(msg);
								}
							}).start();
						}
					}
				} else {
					Builder builder = new AlertDialog.Builder(UserInfoActivity.this);
					builder.setTitle("提示").setMessage("您的手机没有连接网络，请进入手机系统网络设置模块进行网络设置！！！").setPositiveButton(
							"确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,int arg1) {
									startActivity(new Intent(Settings.ACTION_SETTINGS));
								}
							}).create().show();
				}
			}
		});
	}
	@SuppressLint("HandlerLeak")
	private Handler checkHandler = new Handler() {//返回修改信息接口返回JSON值
		@Override
		public void handleMessage(Message msg) {
			LoadingHelper.hideDialogForLoading();
			if (msg.what == 1) {
					String response = msg.obj.toString();
					try {
						JSONObject jsonObject = new JSONObject(response);
						String resultStr = jsonObject.get("bystatus").toString();
						if (resultStr.equals("success")) {
							ToastWrapper.Toast(UserInfoActivity.this, "修改个人信息"+jsonObject.get("bymsg"));
							submitUserInfo();// 图片上传成功后再提交修改的信息，其应答关闭界面
						} else if (resultStr.equals("faild")) {
							ToastWrapper.Toast(UserInfoActivity.this, "修改个人信息"+jsonObject.get("bymsg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

			}
		}
	};
	

	@Override
	public void onModel() {

	}

	@Override
	public void onTakePhoto() {
		takePicture();
	}

	@Override
	public void onChoosePhoto() {
		openAlbum();
	}
	@Override
	public void onCancel() {

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
		}
		return false;
	}
	
}
