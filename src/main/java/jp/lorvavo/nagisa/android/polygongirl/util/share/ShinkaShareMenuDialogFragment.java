package jp.lorvavo.nagisa.android.polygongirl.util.share;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import jp.lorvavo.nagisa.android.polygongirl.R;
import jp.lorvavo.nagisa.android.polygongirl.ui.share.ShareTwitterActivity;
import jp.lorvavo.nagisa.android.polygongirl.util.common.SharedPreferencesCompat;

/**
 * Offered after each evolution: sharing it on Twitter rewards the player with a 50-fan.
 */
public class ShinkaShareMenuDialogFragment extends DialogFragment {

  /**
   * MainActivity.onActivityResult takes this code in its share branch.
   */
  public static final int REQUEST_SHARE_TWITTER = 0x101;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.share_shinka_dialog_title);
    builder.setMessage(R.string.share_shinka_dialog_message);
    builder.setPositiveButton(R.string.share_with_twitter, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(getActivity(), ShareTwitterActivity.class);
        intent.putExtra("share_message", getActivity().getString(R.string.share_text_photo_album));
        intent.putExtra("point_present", true);
        // The stage just reached, saved by the evolution.
        intent.putExtra("share_picture_id", SharedPreferencesCompat.getSharedPreferences(getActivity(),
            "nagisa_49th_girl", Context.MODE_PRIVATE).getInt("current_stage", 1));
        getActivity().startActivityForResult(intent, REQUEST_SHARE_TWITTER);
      }
    });
    builder.setNegativeButton(R.string.button_label_close, null);
    return builder.create();
  }
}
