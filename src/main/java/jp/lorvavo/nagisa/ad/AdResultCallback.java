package jp.lorvavo.nagisa.ad;

/**
 * 広告ダイアログのボタン操作の結果を受け取るリスナ
 *
 */
public interface AdResultCallback
{

	/**
	 * 広告の処理結果.
	 * @param url 処理に利用されたURL
	 */
	public void onAdResult(boolean isCanceled, String url, boolean isClicked);

}
