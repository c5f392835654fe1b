/*
 * Groups static helpers: screen size, density and dp conversion, image display with fixed options,
 * and push client id lookup. It also covers age from a birthday string, level and thank drawable
 * choice, a one-second click throttle, URL coding, array and list copies, and IWXAPI and external
 * storage checks. The only shared state is lastClickTime, which isFastDoubleClick both reads and
 * writes.
 */
package com.dordevio.bbm.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import com.igexin.sdk.PushManager;
import com.dordevio.bbm.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Utils {
	
	/**
	 * 获取屏幕宽度
	 * @param context
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);   
		Display d = wm.getDefaultDisplay();	
		return d.getWidth();
	}  
	
	/**
	 * 获取屏幕高度
	 * @param context
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static int getScreenHeight(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);   
		Display d = wm.getDefaultDisplay();	
		return d.getHeight();
	} 
	
	/**
	 * 获取屏幕密度
	 * @param context
	 * @return
	 */
	public static float getScreenDensity(Context context) {
		// Any failure falls back to 1.0, the density at which one dp equals one pixel.
		try {
			DisplayMetrics dm = new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
			return dm.density;
		} catch (Exception e) {
			return 1.0f;
		}
	}
	
	/**
	 * 转换dp 转成px
	 * @param res
	 * @param dp
	 * @return
	 */
	public static int dpToPx(Resources res ,int dp) {
		// applyDimension multiplies by the density and the cast truncates: 10dp at 1.5 gives 15,
		// and at 1.33 gives 13.
		return (int) TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, dp,
				res.getDisplayMetrics());
	}
	
	/**
	 * 下载,显示图片
	 * @param imageUrl
	 * @param mImageView
	 */
	public static void loadImage(String imageUrl,ImageView mImageView) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_launcher)//设置图片Uri为空或是错误的时候显示的图片
				.showStubImage(R.drawable.bg_gray) //设置图片在下载期间显示的图片
				.showImageOnFail(R.drawable.ic_launcher) //设置图片加载/解码过程中错误时候显示的图片
				.cacheInMemory(true)//设置下载的图片是否缓存在内存中
				.cacheOnDisc(true)//设置下载的图片是否缓存在SD卡中
				.imageScaleType(ImageScaleType.EXACTLY)
				.build();//创建配置过得DisplayImageOption对象
		// ImageLoader must already be initialised with a configuration before displayImage, as the
		// library requires; the options are rebuilt on every call.
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(imageUrl, mImageView, options);
	}
	
	
	/**
	 * 获取推送的ClientID(cid)
	 * @param context
	 * @return
	 */
	public static String getCid(Context context) {
		return PushManager.getInstance().getClientid(context);
	}
	
	/**
	 * 根据生日计算年龄
	 * @param birthday
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static int getAge(String birthday) {
		int yage = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String bir = "0000-00-00";
		// The placeholder 0000-00-00 returns 0 without parsing; any other text must be yyyy-MM-dd.
		if (bir.equals(birthday)) {
			return 0;
		}
		try {
			Date bday = sdf.parse(birthday);
			//当前时间
			Date d = new Date();

			// Whole elapsed days plus one, divided by 365 with no leap-year correction: 3652 days
			// becomes 3653, giving 10. A parse failure leaves yage at 0.
			long days = ((d.getTime() - bday.getTime()) / (24*60*60*1000) + 1);

			yage = (int) days / 365;

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return yage;
	}
	
	
	/**
	 * 根据等级获取等级的图片
	 * @param level
	 * @return
	 */
	public static int getMyDrawable(int level){
		int drawable;
		// Negative levels get level1, and 1 to 9 get the drawable one number higher, so 3 shows
		// level4; 10 and upward share level10.
		if(level < 0){
			drawable = R.drawable.level1;
		}else{
			switch (level) {
			case 1:
				drawable = R.drawable.level2;
				break;
			case 2:
				drawable = R.drawable.level3;
				break;
			case 3:
				drawable = R.drawable.level4;
				break;
			case 4:
				drawable = R.drawable.level5;
				break;
			case 5:
				drawable = R.drawable.level6;
				break;
			case 6:
				drawable = R.drawable.level7;
				break;
			case 7:
				drawable = R.drawable.level8;
				break;
			case 8:
				drawable = R.drawable.level9;
				break;
			case 9:
				drawable = R.drawable.level10;
				break;
			default:
				drawable = R.drawable.level10;
				break;
			}
		}
		return drawable;
	}
	
	
	//防止重复提交
	public static long lastClickTime=0;
	  /**
	   * A call less than 1000 ms after the last accepted one returns true without moving
	   * lastClickTime, so calls at 0, 600 and 1100 ms give false, true, false. A zero or negative
	   * gap counts as accepted.
	   */
	  public static boolean isFastDoubleClick() {
	   long time = System.currentTimeMillis();
	   long timeD = time - lastClickTime;
	   if ( 0 < timeD && timeD < 1000) {   
	    return true;   
	   }     
	   lastClickTime = time;   
	   return false;   
	}
	
	public static int getLevel(int achievement){
		// Divides by 20 with integer division, raises the result to at least 1, takes the floor of
		// log base 2 and adds 1. So 19 or less gives 1, 40 gives 2, and 100 gives 5, whose log2 is
		// about 2.32, so 3.
		return	(int) (Math.log(Math.max(achievement/20, 1))/Math.log(2))+1;
	}
	
	public static int getLevel(String achievement){
		int value = 20;
		// Empty or "null" text counts as 20, which is level 1. Other non-numeric text makes
		// parseInt throw, and a null argument throws before either check.
		if(!achievement.equals("") && !achievement.equals("null")){
			value = Integer.parseInt(achievement);
		}
		return	getLevel(value);
	}
	
	/**
	 * 选择感谢图片
	 * @param index
	 * @return
	 */
	public static int getThankImage(int index){
		// Stays gift_orange for any index outside 0 to 8.
		int image = R.drawable.gift_orange;
		switch (index) {
		case 0:
			image = R.drawable.thank0;
			break;
		case 1:
			image = R.drawable.thank1;
			break;
		case 2:
			image = R.drawable.thank2;
			break;
		case 3:
			image = R.drawable.thank3;
			break;
		case 4:
			image = R.drawable.thank4;
			break;
		case 5:
			image = R.drawable.thank5;
			break;
		case 6:
			image = R.drawable.thank6;
			break;
		case 7:
			image = R.drawable.thank7;
			break;
		case 8:
			image = R.drawable.thank8;
			break;
		default:
			break;
		}
		return image;
	}
	
	/**
	 * urlEncode 编码
	 * @param str
	 * @return
	 */
	public static String uRLEncoderUtil(String str){
		String string = null;
		if(str == null)
			string = "";
		else
			try {
				// Form encoding, so "a b&c" gives "a+b%26c". Java guarantees UTF-8 support, so the
				// catch does not run in practice.
				string = URLEncoder.encode(str,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		return string;
	}
	
	/**
	 * urlDecode 解码
	 * @param str
	 * @return
	 */
	public static String uRLDecoderUtil(String str){
		String string = null;
		if(str == null)
			string = "";
		else
			try {
				// Turns + back into a space; a malformed % sequence throws
				// IllegalArgumentException, which is not caught.
				string = URLDecoder.decode(str, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		return string;
	}
	
	/**
	 * 数组转集合
	 * @param arr
	 * @return
	 */
	public static ArrayList getArrayList(Object[] arr){

		ArrayList arrayList = new ArrayList();
		for(int i=0;i<arr.length;i++){
			arrayList.add(arr[i]);
		}
		return arrayList;
	}
	
	
	/**
	 * 集合转数组
	 * @param list
	 * @return
	 */
	public static Object[] listToArray(List list) {
		Object[] data = new Object[list.size()];
 		for(int i = 0; i < list.size(); i++) {
 		data[i] = list.get(i);
 		}
 		
 		return data;
	}
	
	/**
	 * 判断微信是否可用
	 * @param context
	 * @param api
	 * @return
	 */
	public static boolean isWXAppInstalledAndSupported(Context context,IWXAPI api) {
        // && short-circuits, so API support is queried only when the app is installed.
        return api.isWXAppInstalled()
                && api.isWXAppSupportAPI();
    }
	
	/**
	 * 判断是否有sdcard
	 * @return
	 */
	public static boolean hasSdcard() {
		// Only the writable mounted state counts; a read-only card reports MEDIA_MOUNTED_READ_ONLY
		// and gives false.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

}
