/*
 * Receiver for the results AdBase delivers from its asynchronous ad request.
 */
package jp.lorvavo.nagisa.ad.com;

import jp.lorvavo.nagisa.ad.model.AdRoot;

public interface AdResponseCallback {
	// 取得したAdを引数(AdRoot)にして実行するメソッド
	void onReceiveResponse(AdRoot root);
	

	void onTimeout();
	
	/**
	 * Called with the Volley error message when the fetch fails and no cached JSON exists.
	 */
	void onReceiveError(final String message);

}
