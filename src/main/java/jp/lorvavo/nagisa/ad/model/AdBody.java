package jp.lorvavo.nagisa.ad.model;

import java.util.List;

/**
 * Gson fills these fields by exact JSON member name, so renaming a field stops it being filled.
 * Absent members stay null or 0.
 */
public class AdBody {
	/** 広告ID */
	public int id;
	/** 広告スラッグ */
	public String slug;
	/** 広告URL */
	public String url;
	/** ポスト状態 */
	public String status;
	/** ポストタイトル */
	public String title;
	/** ポストタイトル（プレーン） */
	public String title_plain;
	/** ポスト説明（HTML）*/
	public String content;
	/** ポスト説明（エクサープト）*/
	public String excerpt;
	/** ポストタイプ */
	public String type;
	/** ポスト作成日時 */
	public String date;
	/** ポスト更新日時 */
	public String modified;
	/** カテゴリ */
	public List<Category> categories;
	/** タグ */
	public List<Tag> tags;
	/** 作成者 */
	public Author author;
	/** コメント許可状態 */
	public String comment_status;
	/** コメント一覧 */
	public List<Comment> comments;
	/** 添付 */
	public List<Attachment> attachments;
	/** コメント数 */
	public int comment_count;
	/** カスタムフィールド */
	public CustomFields custom_fields;
}
