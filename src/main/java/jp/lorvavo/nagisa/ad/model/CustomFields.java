/*
 * Gson target for a post's custom fields. Each field is a list of strings, so Gson expects a JSON
 * array under that name, and any name missing from the response stays null. AdBase's query names
 * most of these fields, but no button URL or third or fourth button.
 */
package jp.lorvavo.nagisa.ad.model;

import java.util.List;

public class CustomFields {
	// 広告中身情報
	public List<String> title;
	public List<String> body;
	
	/** 広告URL */
	public List<String> url;
	public List<String> skip_head;
	
	/** ボタン1 */
	public List<String> button1;
	/** ボタン1へのURL */
	public List<String> button1_url;

	/** ボタン2 */
	public List<String> button2;
	/** ボタン2へのURL */
	public List<String> button2_url;
	
	/** ボタン3 */
	public List<String> button3;
	/** ボタン3へのURL */
	public List<String> button3_url;
	
	/** ボタン4 */
	public List<String> button4;
	/** ボタン4へのURL */
	public List<String> button4_url;

	
	// 動作用

	/** 自社管理アプリチェック用値 */
	public List<String> version;
	
	/** 報酬タイプ */
	public List<String> reward_index;
	
	/** アプリ識別用 */
	public List<String> app_identifier;
	
	public List<String> interval;
	
	public List<String> display_type;
	
	public List<String> action_tag;
	
}
