/*
 * Shows a share menu dialog. Its items send a text through LINE, open ShareTwitterActivity with
 * the message and the point flag, or close the dialog.
 */
package jp.lorvavo.nagisa.android.polygongirl.util.share;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import jp.lorvavo.nagisa.android.polygongirl.R;
import jp.lorvavo.nagisa.android.polygongirl.ui.share.ShareTwitterActivity;

public class ShareMenuDialogFragment extends DialogFragment {

  /**
   * onClick matches items by index, so reordering this array means changing its cases to match.
   */
  String[] shareType = new String[]{"LINE", "Twitter", "閉じる"};
  private boolean isPointPresent = false;

  /**
   * Must be called before the Twitter item is chosen. The value is not stored in any Bundle here,
   * so a recreated fragment starts with false.
   */
  public void setPointPresent(boolean isPointPresent){
    this.isPointPresent = isPointPresent;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    builder.setItems(shareType, new DialogInterface.OnClickListener(){

      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case 0:
            LineShare.sendTextMessage(getActivity(), 0, getActivity().getString(R.string.share_text_setting));
            break;
          case 1:
            Intent intent = new Intent(getActivity(), ShareTwitterActivity.class);
            putIntentExtra(intent);
            getActivity().startActivity(intent);
            break;
          case 2:
            dialog.dismiss();
            break;
          default:
            break;
        }
      }
    });

    AlertDialog dialog = builder.create();
    return dialog;
  }

  private void putIntentExtra(Intent i) {
    i.putExtra("share_message", getActivity().getString(R.string.share_text_setting));
    i.putExtra("point_present", isPointPresent);
  }
}
