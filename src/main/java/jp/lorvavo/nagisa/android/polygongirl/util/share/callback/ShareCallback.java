/*
 * Callback through which share operations report back: succeed or failed, each with one of the int
 * codes below.
 */
package jp.lorvavo.nagisa.android.polygongirl.util.share.callback;

/**
 * 共有処理のコールバックインターフェースです。
 */
public interface ShareCallback {
	static final int RESULT_POST_SUCCESSED = 1;
	static final int RESULT_AUTH_SUCCESSED = 2;
	static final int RESULT_OK = 0;
	static final int ERROR_POST_FAILED = -1;
	static final int ERROR_AUTH_ERROR = -2;
	static final int ERROR_POST_ERROR = -3;

	/**
	 * 成功時に実行されます。
	 * 
	 * @param code
	 *            結果コード
	 */
	void succeed(int code);

	/**
	 * 失敗時に実行されます。
	 * 
	 * @param code
	 *            エラーコード
	 */
	void failed(int code);
}
