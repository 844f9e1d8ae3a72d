/*
 * Shows a fingerprint prompt that either turns on biometric sign-in or logs in with saved form
 * data. newInstance packs the success action and mode into the arguments, and onCreateDialog
 * unpacks them, builds the dialog and starts a FingerprintListener with this fragment as its
 * callback. The listener reports back through onSuccess or onFailure, and the mode chosen at
 * creation decides what onSuccess does. Both dismiss and onDismiss cancel the listener, so they
 * rely on onCreateDialog having created it first.
 */
package app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quaridor.ccmd.ui.ActionDispatcher;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.rocketrewards.R;

import app.action2.DataStore;
import app.action2.JsonData;
import app.ui2.FingerprintListener;

public class FingerprintDialogFragment extends DialogFragment implements FingerprintListener.AuthCallback {

  /**
   * Created in onCreateDialog and cancelled on each dismissal path.
   */
  private FingerprintListener fingerprintController;
  private TextView descriptionView;
  /**
   * Parsed only when the argument string is non-empty, so it stays null when newInstance was given
   * null.
   */
  private JsonData successAction;

  /**
   * onSuccess acts only on "verifyMode" or "acquireMode"; any other value makes it return without
   * doing anything.
   */
  private String mode;

  public static FingerprintDialogFragment newInstance(JsonData successAction, String mode) {
    FingerprintDialogFragment fragment = new FingerprintDialogFragment();
    Bundle args = new Bundle();
    // A null action is stored as an empty string, which onCreateDialog reads back as no action.
    args.putString("successAction", successAction != null ? successAction.toString() : "");
    args.putString("fingerprintDialogMode", mode);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onFailure() {
    if (descriptionView != null) {
      descriptionView.setText("Error!  Try Again!");
    }
  }

  @Override
  public void onSuccess() {
    // The login path needs verifyMode, a success action and stored login form data; if any of
    // these is missing, only acquireMode goes on and every other mode ignores the callback.
    if (!mode.equals("verifyMode") || successAction == null || DataStore.getInstance().getData("Internal_Login_FormData") == null) {
      if (!mode.equals("acquireMode")) {
        return;
      }
      if (descriptionView != null) {
        descriptionView.setText("Success !");
        descriptionView.setTextColor(-16744448);
      }
      // Enable biometric sign-in and move the pending login form data into secure storage
      DataStore.getInstance().setSystemFlag("biometricAuthenticationEnabled", true);
      // Clearing the TEMP key afterwards leaves the form data under the permanent key only.
      DataStore.getInstance().put("Internal_Login_FormData", DataStore.getInstance().getData("Internal_Login_FormData_TEMP"), "secure");
      DataStore.getInstance().put("Internal_Login_FormData_TEMP", null, "secure");
      (((CcmdActivity) getActivity()).getUiHandler()).postDelayed(new Runnable() {
        public void run() {
          FingerprintDialogFragment.this.dismiss();
        }
      }, 1000);
      return;
    }
    // Submit the stored login form data as a fingerprint login
    new ActionDispatcher(null, new JsonData("{\"SubmitLogin\":{\"isFingerprintLogin\":\"true\",\"target\":\"" + successAction.getStringOrEmpty("target") + "\",\"postParams\":{\"partnerAttributes\":\"${SettingsData.partnerAttributes}\"}}}"), (CcmdActivity) getActivity(), null).execute(DataStore.getInstance().getData("Internal_Login_FormData"));
    dismiss();
  }

  @Override
  public void dismiss() {
    // Cancels the scan started in onCreateDialog before the dialog closes.
    fingerprintController.cancel();
    super.dismiss();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // Back key and recreation close the dialog without calling dismiss(), so stop listening here too.
    fingerprintController.cancel();
    super.onDismiss(dialog);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    View inflate = getActivity().getLayoutInflater().inflate(R.layout.fingerprint_content, null);
    descriptionView = (TextView) inflate.findViewById(R.id.fingerprint_description);
    if (!TextUtils.isEmpty(getArguments().getString("successAction"))) {
      successAction = new JsonData(getArguments().getString("successAction"));
    }
    mode = getArguments().getString("fingerprintDialogMode");
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // acquireMode gets the enable title; every other mode gets the sign-in title.
    if (mode.equals("acquireMode")) {
      builder.setTitle("Enable Fingerprint Sign in");
    } else {
      builder.setTitle("Sign in");
    }
    builder.setView(inflate);
    fingerprintController = new FingerprintListener(this);
    // Authentication starts while the dialog is being built, before it is shown.
    fingerprintController.authenticate((FingerprintManager) getActivity().getSystemService("fingerprint"));
    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        FingerprintDialogFragment.this.dismiss();
      }
    });
    Dialog dialog = builder.create();
    // Outside taps do not close the dialog, so it ends through Cancel, the back key or a result.
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

  @Override
  public void show(FragmentManager fragmentManager, String tag) {
    // Commits a plain add transaction in place of the superclass show logic.
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    transaction.add(this, tag);
    transaction.commit();
  }
}
