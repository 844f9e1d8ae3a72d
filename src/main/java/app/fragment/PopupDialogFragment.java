/*
 * Displays a simple alert built from a JSON string. newInstance stores the raw JSON in the
 * arguments, and onCreateDialog parses it to read the title and message and adds an Ok button that
 * dismisses the dialog. show adds the fragment with its own transaction.
 */
package app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.action2.JsonData;

public class PopupDialogFragment extends DialogFragment {

    public static PopupDialogFragment newInstance(String jsonStr) {
        PopupDialogFragment fragment = new PopupDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("system_popup_json_view", jsonStr);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The JSON is parsed again each time the dialog is created, including after recreation,
        // from the saved arguments.
        JsonData popup = new JsonData(getArguments().getString("system_popup_json_view"));
        builder.setTitle(popup.getStringOrEmpty("title"));
        builder.setMessage(popup.getStringOrEmpty("message"));
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PopupDialogFragment.this.dismiss();
            }
        });
        return builder.create();
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // The add is committed directly, not through the superclass show.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(this, tag);
        transaction.commit();
    }
}
