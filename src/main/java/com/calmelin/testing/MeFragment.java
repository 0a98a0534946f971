/*
 * Shows the logged-in user's profile page: name, phone and avatar, plus rows that open password,
 * gesture, feedback, about and user-info screens, an update check and logout. On creation it posts
 * the stored user id and access token to the user-info endpoint on a worker thread. logoHandler
 * receives the reply on the main thread, rewrites this user's row in the local user_info table
 * through Dbconn, reads name and avatar back from it, and shows a cached avatar file or starts a
 * download. Changing the avatar runs from the popup to the gallery or camera, then crop, saving to
 * external storage and a background upload whose result returns to the same handler.
 */
package com.calmelin.testing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmelin.testing.adapter.CircleImageView;
import com.calmelin.testing.service.Dbconn;
import com.calmelin.testing.utils.AlertDialogWrapper;
import com.calmelin.testing.utils.IsNetWorking;
import com.calmelin.testing.utils.LoadAndSaveImage;
import com.calmelin.testing.utils.LoadingHelper;
import com.calmelin.testing.utils.SharedPrefUtil;
import com.calmelin.testing.utils.UploadImageUtils;
import com.calmelin.testing.widget.ModelPopup;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MeFragment extends Fragment implements View.OnClickListener,
		ModelPopup.OnDialogListener {
	/**
	 * Name of a temporary avatar file that getUserPhotoPath looks for under the bycloud/byclouds
	 * folder.
	 */
	private static final String PHOTO_FILE_NAME = "temp_photo.jpg";

	private CircleImageView user_logo;
	private ModelPopup mPopup;
	private View mRootView;
	/**
	 * Request codes 0 to 2 drive the fragment's own avatar chain: gallery or camera result first,
	 * then the crop result. They are started through the fragment's startActivityForResult, so
	 * this fragment's onActivityResult receives them.
	 */
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int RESULT_REQUEST_CODE = 2;
	private File tempFile;
	private TextView userName;
	private RelativeLayout pad_layout, feed_user, about_me;
	private RelativeLayout group_layout_app_update;
	private RelativeLayout group_layout_gp;
	private RelativeLayout group_layout_02;
	private Button exit_login_btn;
	private LinearLayout linear_layout;
	private ImageView img_app_version_new;
	/**
	 * Checked when the update row is tapped; it starts false here.
	 */
	private boolean has_new_app_version = false;
	/**
	 * Codes used by takePicture and openAlbum, which start their activities through the host
	 * activity, so those results go to the activity's onActivityResult.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private static final int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 200;
	private String outDir = null;
	private String picFileFullName;
	private WebView mWebView;
	private Context mcontext;
	private ProgressDialog pd;
	private String photoPath;
	private String userLogoURL = null;
	private String uploadUserLogo = "http://203.0.113.10:9001/api/Upload/UploadPhoto";
	private String userInfoURL = "http://203.0.113.10:9001/api/User/GetUserInfo";
	private Bitmap bitmap;
	private String username;
	private static final String IMAGE_FILE_NAME = "faceImage.jpg";
	/**
	 * Read in onCreateView before downLoadDataFromServer, whose worker copies these values when it
	 * starts.
	 */
	private String token;
	private String user_id;
	/**
	 * Avatar URL read back from user_info by logoHandler on the main thread.
	 */
	private String picpath;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_me, container, false);
		System.gc();
		// Token and id must be loaded before the download starts because the worker captures these
		// fields' values at start.
		token = SharedPrefUtil.getAccessToken(getActivity());
		user_id = SharedPrefUtil.getUserID(getActivity());
		// 先从网络上面下载用户数据，然后更新
		System.gc();
		// The reply is handled on the main thread, which cannot dispatch it until this method
		// returns, so initView below has already bound userName and user_logo when logoHandler
		// uses them.
		downLoadDataFromServer();
		System.gc();
		// 初始化组件
		initView();

		// 图片选择器
		mPopup = new ModelPopup(getActivity(), this, false);
		return mRootView;
	}

	/**
	 * Fills name and phone from saved preferences at once, so the page shows cached values until
	 * the server reply replaces the name; it also binds each clickable row to onClick.
	 */
	private void initView() {
		String musername = SharedPrefUtil.getRealName(getActivity());
		String musertel = SharedPrefUtil.getTel(getActivity());
		TextView userPhone = (TextView) mRootView.findViewById(R.id.userPhone);
		userPhone.setText(musertel);

		userName = (TextView) mRootView.findViewById(R.id.userName);
		userName.setText(musername);
		userName.setOnClickListener(this);

		img_app_version_new = (ImageView) mRootView
				.findViewById(R.id.img_app_version_new);
		group_layout_02 = (RelativeLayout) mRootView
				.findViewById(R.id.group_layout_02);
		group_layout_02.setOnClickListener(this);
		// linear_layout is the anchor for the avatar popup shown from onClick.
		linear_layout = (LinearLayout) mRootView.findViewById(R.id.p_layout);
		// 用户头像
		user_logo = (CircleImageView) mRootView
				.findViewById(R.id.usercenter_login_main_logo_view);
		user_logo.setOnClickListener(this);
		exit_login_btn = (Button) mRootView.findViewById(R.id.exit_login_btn);
		exit_login_btn.setOnClickListener(this);
		group_layout_gp = (RelativeLayout) mRootView
				.findViewById(R.id.group_layout_gp);
		group_layout_gp.setOnClickListener(this);
		group_layout_app_update = (RelativeLayout) mRootView
				.findViewById(R.id.group_layout_update);
		group_layout_app_update.setOnClickListener(this);
		about_me = (RelativeLayout) mRootView
				.findViewById(R.id.group_layout_about);
		about_me.setOnClickListener(this);
		feed_user = (RelativeLayout) mRootView
				.findViewById(R.id.group_layout_fankui);
		feed_user.setOnClickListener(this);
		pad_layout = (RelativeLayout) mRootView
				.findViewById(R.id.group_layout_01);
		pad_layout.setOnClickListener(this);
	}

	public View getRootView() {
		return mRootView;
	}

	@Override
	public void onClick(View view) {
		// Dispatches on the tapped view's id; most rows open a screen with a right-to-left slide.
		switch (view.getId()) {

		case R.id.usercenter_login_main_logo_view:
			mPopup.showAtLocation(linear_layout, Gravity.BOTTOM, 0, 0);
			break;
		case R.id.userName:
			// 个人资料
			startActivity(new Intent(getActivity(), PersonalActivity.class));
			break;
		case R.id.group_layout_02:
			// 跳转用户信息界面
			Intent intent = new Intent(getActivity(), UserInfoActivity.class);
			// Request code 7 makes onActivityResult reload userName from the saved real name when
			// this screen returns without cancelling.
			startActivityForResult(intent, 7);
			getActivity().overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		case R.id.group_layout_01:
			// 设置普通密码
			Intent pwdintent = new Intent(getActivity(),
					ModifyPasswordActivity.class);
			startActivity(pwdintent);
			getActivity().overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		case R.id.group_layout_gp:
			// 设置手势密码
			Intent sp_intent = new Intent(getActivity(),
					GuideGesturePasswordActivity.class);
			// Code 201 has no case in onActivityResult, so its result only reaches the superclass.
			startActivityForResult(sp_intent, 201);
			getActivity().overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		case R.id.group_layout_update:
			// 强制更新
			if (has_new_app_version) {
				UmengUpdateAgent.forceUpdate(getActivity());
			} else {
				Toast toast = Toast.makeText(getActivity(), "目前已经是最新版本",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}

			break;
		case R.id.group_layout_fankui:
			// 意见反馈
			Intent fintent = new Intent(getActivity(), FeedBackActivity.class);
			startActivity(fintent);
			getActivity().overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		case R.id.group_layout_about:
			Intent aintent = new Intent(getActivity(), AboutActivity.class);
			startActivity(aintent);
			getActivity().overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;

		case R.id.exit_login_btn:
			// 退出登陆，但是缓存不清除
			SharedPrefUtil.setAccessToken(getActivity(), "");
			SharedPrefUtil.setRealName(getActivity(), "");
			Intent logoutintent = new Intent(getActivity(), LoginActivity.class);
			startActivity(logoutintent);
			getActivity().finish();
			getActivity().overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		default:
			break;
		}
	}

	// 上传头像对话框
	public void getUserPhoto() {
		// Offers camera or gallery; index 0 goes to takePicture, any other choice to openAlbum.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("选择图片方式");
		final String[] userphotos = new String[] { "拍照", "本地图库" };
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
		builder.create().show();
	}

	@SuppressLint("NewApi")
	public void takePicture() {
		// Needs mounted external storage because the camera writes straight into the public
		// pictures folder.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File outDir = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			if (!outDir.exists()) {
				outDir.mkdirs();
			}
			// A millisecond timestamp name, such as 123456789.jpg, keeps each shot from
			// overwriting an earlier one.
			File outFile = new File(outDir, System.currentTimeMillis() + ".jpg");
			// picFileFullName keeps the path so a later step can find the saved shot.
			picFileFullName = outFile.getAbsolutePath();
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile));
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			getActivity().startActivityForResult(intent,
					CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		} else {
			AlertDialogWrapper.showDialog(mcontext, "提示", "SD不存在，请插入SD卡");
		}
	}

	public void openAlbum() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		getActivity().startActivityForResult(intent,
				PICK_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	/**
	 * Decodes the file, asks readPictureDegree for its EXIF turn and, if positive, rotates with a
	 * filtered matrix; e.g. a 400x300 photo tagged ROTATE_90 becomes 300x400 before display.
	 */
	private void setImageView(String realPath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inSampleSize values below 1 are treated as 1, so the image decodes at full size.
		options.inSampleSize = 0;
		Bitmap bmp = BitmapFactory.decodeFile(realPath, options);
		int degree = readPictureDegree(realPath);
		if (degree <= 0) {
			user_logo.setImageBitmap(bmp);
		} else {
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0,
					bmp.getWidth(), bmp.getHeight(), matrix, true);
			user_logo.setImageBitmap(resizedBitmap);
		}
	}

	@SuppressWarnings("deprecation")
	public String getRealPathFromURI(Uri contentUri) {
		String result;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = ((Activity) mcontext).managedQuery(contentUri,
					proj, null, null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			result = cursor.getString(column_index);
		} catch (Exception e) {
			result = contentUri.getPath();
		}
		return result;
	}

	/**
	 * Maps the EXIF orientation tag to clockwise degrees of 90, 180 or 270; normal, missing or
	 * mirrored tags and unreadable files all give 0.
	 */
	public static int readPictureDegree(String path) {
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
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker, camera or crop skips every case; super is still called.
		if (resultCode != Activity.RESULT_CANCELED) {
			switch (requestCode) {
			// 从相册取图片
			case IMAGE_REQUEST_CODE:
				// The gallery returns the picked image's Uri in data, which then goes to the crop
				// step.
				if (data != null) {
					Uri uri = data.getData();
					crop(uri);
				}
				break;
			case CAMERA_REQUEST_CODE:
				// Storage is checked again before tempFile is handed to the crop step.
				if (hasSdcard()) {
					crop(Uri.fromFile(tempFile));
				} else {
					Toast.makeText(getActivity(), "未找到存储卡，无法存储照片！",
							Toast.LENGTH_LONG).show();
				}
				break;
			case RESULT_REQUEST_CODE:
				try {
					// Crop returns a small bitmap in the data extra because crop() asks for
					// return-data; it is saved, shown and uploaded in that order, and any failure
					// shows the exception text.
					bitmap = data.getParcelableExtra("data");
					photoPath = saveBitmap(bitmap);
					user_logo.setImageBitmap(bitmap);
					// 开始上传头像
					upLoadPhoto(photoPath);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), "异常为" + e.toString(),
							Toast.LENGTH_LONG).show();
				}
				break;
			case 7:
				userName.setText(SharedPrefUtil.getRealName(getActivity()));
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 上传头像路径
	private String getUserPhotoPath() {
		// Returns the full path only when the temporary photo already exists, else null.
		String path = null;
		File f = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/bycloud/byclouds/", PHOTO_FILE_NAME);
		if (f.exists()) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/bycloud/byclouds/" + PHOTO_FILE_NAME;
		}
		return path;
	}

	public String saveBitmap(Bitmap bm) {
		// Each call writes a new timestamp-named JPEG under bycloud/byclouds on external storage.
		File f = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/bycloud/byclouds/",
				System.currentTimeMillis() + ".jpg");

		// mkdirs on the full file path also builds the parent folders; the delete then removes the
		// empty folder it made at the file's own name, so the stream can create the file there.
		f.mkdirs();
		if (f.exists()) {
			f.delete();
		}
		String path = f.getPath();
		// Writes at JPEG quality 90; on a write error the trace is printed and the path is still
		// returned.
		try {
			FileOutputStream out = new FileOutputStream(f);
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return path;

	}

	/**
	 * 判断sdcard是否被挂载
	 */
	public boolean hasSdcard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * 从相册中获取
	 */
	public void gallery() {
		// Uses the fragment's startActivityForResult so code 0 returns to this fragment's
		// onActivityResult.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, IMAGE_REQUEST_CODE);
	}

	/**
	 * 打开相机
	 */
	public void camera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 指定调用相机拍照后照片的储存路径
		if (hasSdcard()) {
			// The output file is set only when the SD card is mounted. Otherwise the camera
			// returns its picture in the result data. tempFile keeps the path for the crop.
			tempFile = new File(Environment.getExternalStorageDirectory(),
					System.currentTimeMillis() + ".jpg");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
		}
		// Code 1 returns here; with storage mounted the camera writes to tempFile, which
		// onActivityResult then crops.
		startActivityForResult(intent, CAMERA_REQUEST_CODE);
	}

	// 点击事件监听
	@Override
	public void onModel() {
	}

	@Override
	public void onChoosePhoto() {
		// ModelPopup callbacks: choosing a photo starts the gallery chain and taking one starts
		// the camera chain; onModel and onCancel do nothing.
		gallery();
	}

	@Override
	public void onTakePhoto() {
		camera();
	}

	@Override
	public void onCancel() {

	}

	// 加载用户头像
	private void getUserLogo(final String picpath, final String picname,
			CircleImageView userlogo) {
		// 判断网络链接
		boolean success = IsNetWorking.isNetWorking(getActivity());
		// Needs a connection; LoadAndSaveImage gets the URL, the extensionless file name and the
		// user_logo field.
		if (success) {
			new LoadAndSaveImage(getActivity(), picpath, picname, user_logo);
		} else {
			Toast.makeText(getActivity(), "您手机目前没有链接网络", Toast.LENGTH_LONG)
					.show();
		}
	}

	// 获取用户信息用户信息
	private String mgetUserLogo() {
		// 判断网络链接
		boolean success = IsNetWorking.isNetWorking(getActivity());
		// Starts a background post with token and id, and returns userLogoURL as it is right now,
		// not the reply; the reply reaches logoHandler with what 18, or -8 carrying the exception.
		if (success) {
			// 提交给服务器
			final String access_token = SharedPrefUtil
					.getAccessToken(getActivity());
			final String id = SharedPrefUtil.getUserID(getActivity());
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("access_token",
							access_token));
					params.add(new BasicNameValuePair("id", id));
					try {
						String result = UploadImageUtils.doPost(userInfoURL,
								params);
						Message msg = Message.obtain();
						msg.what = 18;
						msg.obj = result;
						logoHandler.sendMessage(msg);
					} catch (Exception e) {
						Message msg = Message.obtain();
						msg.what = -8;
						msg.obj = e;
						logoHandler.sendMessage(msg);
					}
				}
			}).start();
		} else {
			Toast.makeText(getActivity(), "您手机目前没有链接网络", Toast.LENGTH_LONG)
					.show();
		}
		return userLogoURL;
	}

	// 上传头像
	public void upLoadPhoto(String photopath) {
		// Token and id are read on the calling thread and copied for the worker.
		final String token = SharedPrefUtil.getAccessToken(getActivity());
		final String userID = SharedPrefUtil.getUserID(getActivity());
		boolean success = IsNetWorking.isNetWorking(getActivity());
		if (success) {
			// A null or empty path does nothing: no dialog and no request.
			if (photopath != null && photopath.length() > 0) {
				final String photopaths = photopath;
				// The loading dialog cannot be cancelled by the user and is hidden by logoHandler
				// when any message arrives.
				LoadingHelper.showDialogForLoading(getActivity(), "正在上传头像...",
						false);
				new Thread(new Runnable() {
					public void run() {
						Map<String, String> params = new HashMap<String, String>();
						params.put("access_token", token);
						params.put("id", userID);
						File file = new File(photopaths);
						String mresult = "";
						try {
							mresult = UploadImageUtils.uploadFile(file,
									uploadUserLogo, params);
						} catch (Exception e) {
							e.printStackTrace();
							Intent intent = new Intent();
							intent.setClass(getActivity(), MainActivity.class);
							startActivity(intent);
							getActivity().finish();
						}
						Message msg = new Message();
						msg.what = 7;
						msg.obj = mresult;
						logoHandler.sendMessage(msg);
					}
				}).start();
			}
		} else {
			Toast.makeText(getActivity(), "您手机当前没有连接网络", Toast.LENGTH_LONG)
					.show();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler logoHandler = new Handler() {
		public void handleMessage(Message msg) {
			// 请求回来前已离开界面：没有可用的Activity，不再处理
			if (getActivity() == null)
				return;
			// Every message closes the loading dialog, including messages from requests that never
			// opened it.
			LoadingHelper.hideDialogForLoading();
			if (msg.what == 1) {
				String responseStr = msg.obj.toString();
				if (responseStr == null) {
					Toast.makeText(getActivity(), "网络异常，请稍后再试",
							Toast.LENGTH_LONG).show();
				} else {
					try {
						JSONObject jsonObject = new JSONObject(responseStr);
						// bystatus carries the server's result: 1 means success and 0 failure; any
						// other value shows nothing.
						String result = jsonObject.getString("bystatus");
						if (result.equals("1")) {
							if (jsonObject.getString("data") == null) {
								Toast.makeText(getActivity(), "您没有填写账户信息",
										Toast.LENGTH_LONG).show();
								return;
							}
							JSONObject userInfo = new JSONObject(jsonObject
									.getString("data"));
							String username = userInfo.getString("name");
							String userLogoURL = userInfo.getString("photo");
							// 删除数据库，并且重新插入数据
							String userid = SharedPrefUtil
									.getUserID(getActivity());
							// Delete before insert so this user id keeps a single row. The reads
							// below take this user's row; other users' rows stay (logout keeps them).
							MeFragment.deleteUserInfoToDb(userid);
							System.gc();
							MeFragment.inserUserInfoToDb(userid, username,
									userLogoURL);
							// 获取用户名和头像存储路径
							picpath = getUserLogoFromDb();
							// getFileName strips folder and extension from the avatar URL, e.g.
							// .../img/ab12.png gives ab12, the name then looked up in the cache
							// folder.
							String filename = getFileName(picpath);
							username = getUserNameFromDb();
							userName.setText(username);
							// 判断用户头像是否存在sd卡中
							System.gc();
							// A cached avatar is decoded from disk; otherwise the folder is
							// created when storage is mounted and the image is fetched by
							// getUserLogo.
							if (new File(Environment
									.getExternalStorageDirectory()
									.getAbsolutePath()
									+ "/bycloud/byclouds/", filename).exists()) {
								System.gc();
								Bitmap bm = getBitmapByPath((Environment
										.getExternalStorageDirectory()
										.getAbsolutePath()
										+ "/bycloud/byclouds/" + filename));
								Drawable drawableimg = new BitmapDrawable(bm);
								System.gc();
								user_logo.setImageDrawable(drawableimg);
							} else {
								String state = Environment
										.getExternalStorageState();
								if (state
										.equals(Environment.MEDIA_MOUNTED)) {
									File outFile = new File(
											Environment
													.getExternalStorageDirectory()
													.getAbsolutePath()
													+ "/bycloud/byclouds/");
									if (!outFile.exists()) {
										outFile.mkdirs();
									}
								} else {
									Toast.makeText(getActivity(), "SD卡不存在",
											Toast.LENGTH_LONG).show();
								}
								System.gc();
								getUserLogo(picpath, getFileName(picpath),
										user_logo);
								System.gc();
							}
						} else if (result.equals("0")) {
							Toast.makeText(getActivity(), "加载数据失败，请稍后重试",
									Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						// Thrown for malformed JSON or a missing key such as data, name or photo.
						Toast.makeText(getActivity(), "请先填写账户信息",
								Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
			}
			if (msg.what == 7) {
				String response = msg.obj.toString();
				try {
					JSONObject jsonObject = new JSONObject(response);
					// On status 0 the server's Message text is shown to the user.
					String resultStr = jsonObject.get("bystatus").toString();
					if (resultStr.equals("1")) {
						Toast.makeText(getActivity(), "上传头像成功",
								Toast.LENGTH_LONG).show();
					} else if (resultStr.equals("0")) {
						Toast.makeText(getActivity(),
								jsonObject.get("Message").toString(),
								Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), "异常错误：" + e.toString(),
							Toast.LENGTH_LONG).show();
				}
			}
			if (msg.what == -1) {
				Toast.makeText(getActivity(), "加载数据失败，请稍后重试",
						Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri
	 */
	private void crop(Uri uri) {
		// 裁剪图片意图
		Intent intent = new Intent("com.android.camera.action.CROP");
		// Asks the system crop activity for a square scaled to 80x80 and returned as a bitmap
		// extra, which the RESULT_REQUEST_CODE case in onActivityResult reads.
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// 裁剪框的比例，1：1
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 裁剪后输出图片的尺寸大小
		intent.putExtra("outputX", 80);
		intent.putExtra("outputY", 80);
		intent.putExtra("outputFormat", "JPEG");// 图片格式
		intent.putExtra("noFaceDetection", true);// 取消人脸识别
		intent.putExtra("return-data", true);
		// 开启一个带有返回值的Activity，请求码为RESULT_REQUEST_CODE
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	/**
	 * Decodes at full size; catching Error also covers out-of-memory, so a failed decode yields
	 * null instead of ending the app.
	 */
	public static Bitmap getBitmapByPath(String path) {
		Bitmap bitmap = null;
		if (path == null)
			return null;
		try {
			bitmap = BitmapFactory.decodeFile(path);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	// 截取文件名称
	public String getFileName(String pathandname) {
		// Returns the text between the last slash and the last dot; null input gives an empty
		// string, and a path lacking either character gives null.
		if (pathandname == null)
			return "";
		int start = pathandname.lastIndexOf("/");
		int end = pathandname.lastIndexOf(".");
		if (start != -1 && end != -1) {
			return pathandname.substring(start + 1, end);
		} else {
			return null;
		}
	}

	// 从本地数据中心获取用户姓名
	private String getUserNameFromDb() {
		// Reads the logged-in user's row. With no row, or a failed query, it returns null.
		Dbconn Db = new Dbconn();
		Cursor c = null;
		try {
			String strSQL = "select u_name from user_info where u_id=?";
			c = Db.DoSelect(strSQL, SharedPrefUtil.getUserID(getActivity()));
			if (c == null || c.getCount() == 0) {
				return null;
			} else {
				c.moveToFirst();
				return c.getString(c.getColumnIndex("u_name"));
			}

		}

		catch (Exception ex) {
			Toast.makeText(getActivity(), ex.toString(), Toast.LENGTH_LONG)
					.show();
		} finally {
			if (c != null) {
				c.close();
			}
			Db.CloseDb();
		}
		return null;
	}

	// 从本地数据中获取用户头像
	private String getUserLogoFromDb() {
		// Same pattern as getUserNameFromDb for the u_avatar column; the cursor and connection
		// close in finally, even on the early returns.
		Dbconn Db = new Dbconn();
		Cursor c = null;
		try {
			String strSQL = "select u_avatar from user_info where u_id=?";
			c = Db.DoSelect(strSQL, SharedPrefUtil.getUserID(getActivity()));
			if (c == null || c.getCount() == 0) {
				return null;
			} else {
				c.moveToFirst();
				return c.getString(c.getColumnIndex("u_avatar"));
			}

		}

		catch (Exception ex) {
			Toast.makeText(getActivity(), ex.toString(), Toast.LENGTH_LONG)
					.show();
		} finally {
			if (c != null) {
				c.close();
			}
			Db.CloseDb();
		}
		return null;
	}

	// 从本地数据中获取用户头像，姓名，等信息
	private HashMap<String, String> getUserInfoFromDb() {
		// Reads the first row of user_info without filtering by user, mapping null columns to
		// empty strings; no rows gives null, and a query error shows a toast and returns the map
		// filled so far.
		HashMap<String, String> userinfo = new HashMap<String, String>();
		Dbconn Db = new Dbconn();
		Cursor c = null;
		try {
			String strSQL = "select * from user_info";
			c = Db.DoSelect(strSQL);
			if (c == null || c.getCount() == 0) {
				return null;
			} else {
				c.moveToFirst();
				if (c.isNull(c.getColumnIndex("u_id"))) {
					userinfo.put("u_id", "");
				} else {
					userinfo.put("u_id",
							c.getString(c.getColumnIndex("u_id")));
				}
				if (c.isNull(c.getColumnIndex("u_name"))) {
					userinfo.put("u_name", "");
				} else {
					userinfo.put("u_name",
							c.getString(c.getColumnIndex("u_name")));
				}
				if (c.isNull(c.getColumnIndex("u_avatar"))) {
					userinfo.put("u_avatar", "");
				} else {
					userinfo.put("u_avatar",
							c.getString(c.getColumnIndex("u_avatar")));
				}
			}

		}

		catch (Exception ex) {
			Toast.makeText(getActivity(), ex.toString(), Toast.LENGTH_LONG)
					.show();
		} finally {
			if (c != null) {
				c.close();
			}
			Db.CloseDb();
		}
		return userinfo;
	}

	// 在程序开始运行的时候从网络下载用户的信息
	// 服务器请求
	private void downLoadDataFromServer() {
		// 判断手机是否有网络链接
		boolean success = IsNetWorking.isNetWorking(getActivity());
		// Uses the token and user_id fields set in onCreateView; offline, only a toast is shown
		// and the handler gets nothing.
		if (success) {
			final String access_token = token;
			final String id = user_id;
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("access_token",
							access_token));
					params.add(new BasicNameValuePair("id", id));
					try {
						System.gc();
						String result = UploadImageUtils.doPost(userInfoURL,
								params);
						Message msg = Message.obtain();
						msg.what = 1;
						msg.obj = result;
						logoHandler.sendMessage(msg);
					} catch (Exception e) {
						// Failure sends what -1 without a payload, which the handler turns into a
						// retry toast.
						e.printStackTrace();
						Message msg = Message.obtain();
						msg.what = -1;
						logoHandler.sendMessage(msg);
					}
				}
			}).start();
		} else {
			Toast.makeText(getActivity(), "您手机目前没有链接网络", Toast.LENGTH_LONG)
					.show();
		}
	}

	// 转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		// Doubles each single quote so the value stays inside its quoted SQL literal, e.g. O'Neil
		// becomes O''Neil; null stays null.
		return value == null ? null : value.replace("'", "''");
	}

	// 数据插入到本地账户中
	public static void inserUserInfoToDb(final String u_id,
			final String u_name, String u_avatar) {
		Dbconn dbconn = null;
		try {
			// Values are positional, so their order must match user_info's column order; a null
			// argument becomes the text null inside quotes through string concatenation.
			String sql = "insert into user_info values ('"
					+ escapeSql(u_id) + "','" + escapeSql(u_name) + "','"
					+ escapeSql(u_avatar) + "');";
			dbconn = new Dbconn();
			dbconn.DoExecSql(sql);
		} finally {
			dbconn.CloseDb();
		}
	}

	// 删除本地账户
	public static void deleteUserInfoToDb(String u_id) {
		Dbconn dbconn = null;
		try {
			// Deletes all rows matching the escaped id; it runs on the caller's thread, which for
			// logoHandler is the main thread.
			String sql = "delete from user_info where u_id='"
					+ escapeSql(u_id) + "'";
			dbconn = new Dbconn();
			dbconn.DoExecSql(sql);
		} finally {
			dbconn.CloseDb();
		}
	}
}
