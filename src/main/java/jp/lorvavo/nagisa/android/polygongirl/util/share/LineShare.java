package jp.lorvavo.nagisa.android.polygongirl.util.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LineShare {

	private static final String PACKAGE_NAME = "jp.naver.line.android";
	private static final String TYPE_TEXT = "text";
	private static final String TYPE_IMAGE = "image";

	/**
	 * テキストメッセージをLINEを使って投稿
	 */
	public static void sendTextMessage(Activity activity, int requestCode, String text) {
		// The text becomes a path segment of the URI, so it must be encoded, spaces as "%20".
		sendLineMessage(activity, requestCode, TYPE_TEXT, encode(text));
	}

	/**
	 * 画像ファイルをLINEを使って投稿
	 */
	public static void sendImageMessage(Activity activity, int requestCode, String filePath) {
		// The path is encoded the same way, so its slashes become %2F and stay inside one segment.
		sendLineMessage(activity, requestCode, TYPE_IMAGE, encode(filePath));
	}

	private static void sendLineMessage(Activity activity, int requestCode, String contentType, String contentKey) {
		if(!isLineInstalled(activity)){
			Toast.makeText(activity, "LINEがインストールされていません", Toast.LENGTH_SHORT).show();
			return;
		}

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(String.format("line://msg/%s/%s", contentType, contentKey)));
		activity.startActivityForResult(intent, requestCode);
	}

	private static String encode(String text) {
		String encodedText = null;
		try {
			// URLEncoder writes a space as '+' (a literal '+' as "%2B"), which a path keeps as is.
			encodedText = URLEncoder.encode(text, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encodedText;
	}
	
	public static boolean isLineInstalled(Context context)
	{
		boolean ret = false;
		PackageManager pm = context.getPackageManager();
		
		try{
			// Throws NameNotFoundException when the package is absent, the only path that leaves
			// ret false.
			pm.getApplicationInfo(PACKAGE_NAME, 0);
			ret = true;
		}
		catch(PackageManager.NameNotFoundException e){
			ret = false;
		}
		
		return ret;
	}
}
