package jp.lorvavo.nagisa.ad.model;

/**
 * Gson fills fields by name. parent and post_count stay 0 when absent.
 */
public class Category {
	/** カテゴリID */
	public int id;
	/** カテゴリスラッグ */
	public String slug;
	/** カテゴリタイトル */
	public String title;
	/** カテゴリ説明 */
	public String description;
	/** 親カテゴリ */
	public int parent;
	/** ポスト総数 */
	public int post_count;
}
