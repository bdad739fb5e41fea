/*
 * Builds a one-button alert from a message and a button label that travel in the fragment's
 * arguments. Clicking the button asks the host to retry only when that host is MainActivity; in
 * any other host the AlertDialog just closes itself.
 */
package com.peldemex.lift;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows an error with one button. In MainActivity that button retries the page; elsewhere it only
 * closes the dialog.
 */
public class ErrorDialogFragment extends DialogFragment {
  /**
   * Uses arguments rather than fields, because a fragment the framework re-creates comes back
   * through the no-argument constructor with only its arguments.
   */
  public static ErrorDialogFragment newInstance(String message, String button) {
    Bundle args = new Bundle();
    args.putString("message", message);
    args.putString("button", button);
    ErrorDialogFragment fragment = new ErrorDialogFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new AlertDialog.Builder(getActivity())
        .setMessage(getArguments().getString("message"))
        .setPositiveButton(getArguments().getString("button"), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).retryOnError();
          }
        })
        .create();
  }
}
