package jp.lorvavo.nagisa.ad.model;

import java.util.List;

/**
 * Gson fills fields by name. posts is null when absent.
 */
public class AdRoot {
	/** ステータス */
	public String status;
	/** 件数 */
	public String count;
	/** カテゴリ */
	public Category category;
	/** 広告情報 */
	public List<AdBody> posts;
	/** ページ */
	public int pags;
}
