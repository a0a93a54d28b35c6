/*
 * After an evolution, shows a dialog whose custom view holds a one-entry list and a close button.
 * Picking the entry starts ShareTwitterActivity through the host activity, passing the share
 * message, point_present and the current stage as the picture. Close dismisses the dialog without
 * sharing.
 */
package jp.lorvavo.nagisa.android.polygongirl.util.share;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import jp.lorvavo.nagisa.android.polygongirl.R;
import jp.lorvavo.nagisa.android.polygongirl.common.PreferenceKey;
import jp.lorvavo.nagisa.android.polygongirl.ui.share.ShareTwitterActivity;
import jp.lorvavo.nagisa.android.polygongirl.util.common.SharedPreferencesCompat;

/**
 * Offered after each evolution: sharing it on Twitter rewards the player with a 50-fan. The
 * dialog stays open while sharing; MainActivity dismisses it when the share result comes back.
 */
public class ShinkaShareMenuDialogFragment extends DialogFragment {

  /**
   * MainActivity.onActivityResult takes this code in its share branch.
   */
  public static final int REQUEST_SHARE_TWITTER = 0x101;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Inflated with no parent because setView places it into the dialog later.
    View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_shinka_share, null);
    ListView list = (ListView) view.findViewById(R.id.dialog_shinka_list);
    // The list has a single entry, so the click handler ignores the position.
    list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
        new String[] { getString(R.string.share_with_twitter) }));
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
        // The intent carries the photo-album share text, point_present set to true and the picture
        // id, which falls back to stage 1 when CURRENT_STAGE is unset.
        Intent intent = new Intent(getActivity(), ShareTwitterActivity.class);
        intent.putExtra("share_message", getString(R.string.share_text_photo_album));
        intent.putExtra("point_present", true);
        // The stage just reached, saved by the evolution.
        intent.putExtra("share_picture_id", SharedPreferencesCompat.getSharedPreferences(getActivity(),
            PreferenceKey.PREFERENCE_NAME, Context.MODE_PRIVATE).getInt(PreferenceKey.CURRENT_STAGE, 1));
        // Started from the activity, not the fragment, so the result goes to the activity's
        // onActivityResult under REQUEST_SHARE_TWITTER rather than to this fragment.
        getActivity().startActivityForResult(intent, REQUEST_SHARE_TWITTER);
      }
    });
    view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    // Title and message come from resources. The only controls are the list and close button in
    // the custom view, because the dialog has no buttons of its own.
    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.share_shinka_dialog_title)
        .setMessage(R.string.share_shinka_dialog_message)
        .setView(view)
        .create();
  }
}
