/*
 * Shows the group list from maps keyed g_read, g_avatar, g_name, g_date and g_last_message, with
 * an unread marker when g_read is "1". Each avatar is looked for as a file in bycloud/grouplogo on
 * external storage, named by getFileName from the avatar URL. When the file is found,
 * getBitmapByPath decodes it. Otherwise the directory is created if storage is mounted, and
 * GroupPicLoadAndSaveImage is given the URL, the image view and that file name.
 */
package com.calmelin.testing.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calmelin.testing.R;
import com.calmelin.testing.utils.BitmapCache;
import com.calmelin.testing.utils.GroupPicLoadAndSaveImage;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 加载群列表
 *
 */
public class GroupListAdapter extends BaseAdapter {

	/**
	 * 上下文
	 */
	private Context context;
	/**
	 * 群列表
	 */
	private ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
	/**
	 * 用来保存图片的引用
	 */
	private HashMap<String, SoftReference<Bitmap>> hashMap = new HashMap<String, SoftReference<Bitmap>>();
	
	private BitmapCache bitmapCache;

	public GroupListAdapter(Context context, ArrayList<HashMap<String,String>> list, BitmapCache bitmapCache) {

		this.context = context;
		this.list = list;
		this.bitmapCache = bitmapCache;
	}

	@Override
	public int getCount() {

		return list.size();
	}

	@Override
	public Object getItem(int position) {

		return list.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		HashMap<String,String> group = list.get(position);
		viewHoder v;
		if (convertView == null) {

			v = new viewHoder();
			convertView = LayoutInflater.from(context).inflate(R.layout.group_list_item, parent, false);
			v.logo = (ImageView) convertView.findViewById(R.id.msg_logo);
			v.name = (TextView) convertView.findViewById(R.id.msg_name);
			v.time = (TextView) convertView.findViewById(R.id.msg_time);
			v.content = (TextView) convertView.findViewById(R.id.lastmsg);
			v.remind = (ImageView) convertView.findViewById(R.id.msg_remind);
			convertView.setTag(v);
		} else
			v = (viewHoder) convertView.getTag();
		// g_read must be present in the map, because equals is called on its value.
		String aread = group.get("g_read");
		if(aread.equals("1")){
			v.remind.setVisibility(View.VISIBLE);
		}else
			v.remind.setVisibility(View.GONE);

		//本地加载图片文件
		File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/bycloud/grouplogo/",getFileName(group.get("g_avatar")));
		// A saved file skips the loader, which is constructed only while no file of that name
		// exists.
		if(f.exists()){
			Bitmap bm=getBitmapByPath(Environment.getExternalStorageDirectory().getAbsolutePath()+"/bycloud/grouplogo/"+getFileName(group.get("g_avatar")));
			Drawable drawableimg=new BitmapDrawable(bm);
			v.logo.setImageDrawable(drawableimg);
		}else{
			//判断sdcard是否存在
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File outFile=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/bycloud/grouplogo/");
				if(!outFile.exists()){
					outFile.mkdirs();
				}
			} else {
				Toast.makeText(context, "SD卡不存在", Toast.LENGTH_LONG).show();
			}
			//加载网络图片
			new GroupPicLoadAndSaveImage(context,group.get("g_avatar"), v.logo,getFileName(group.get("g_avatar")));
			
		}
		//姓名
		v.name.setText(group.get("g_name"));
		// 时间
		v.time.setText(group.get("g_date"));
		// 内容
		v.content.setText(group.get("g_last_message"));

		return convertView;
	}
	/**
	 * 获取文件名称
	 * @param pathandname 文件路径加名称
	 * @return 文件名称
	 */
	public String getFileName(String pathandname){
		
		int start=pathandname.lastIndexOf("/");
		int end=pathandname.lastIndexOf(".");
		if(start!=-1 && end!=-1){
			return pathandname.substring(start+1,end);    
			
		}else{
			return null;
		}
	}
	/**
	 * 根据文件路径返回bitmap对象
	 * @param imagePath 文件路径
	 * @return Bitmap
	 */
	public static Bitmap getBitmapByPath(String imagePath) {
		// decodeFile gives null for a file it cannot decode, and any Exception or Error thrown
		// while decoding, such as running out of memory, is printed and also leads to null.
		Bitmap bitmap = null;
		if (imagePath == null) {
			return null;
		}
		try {
			bitmap = BitmapFactory.decodeFile(imagePath);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error error) {
			error.printStackTrace();
		}
		return bitmap;
	}	

	class viewHoder {

		ImageView logo;
		TextView name;
		TextView time;
		TextView content;
		ImageView remind;
	}
}
