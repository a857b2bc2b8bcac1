/*
 * A dialog fragment that controls the running DFU service only through local broadcasts of
 * DfuBaseService.BROADCAST_ACTION, each carrying an action code. Confirm sends ACTION_ABORT and
 * then calls the host activity's onCancelUpload. The negative button, and any dismissal by Back or
 * an outside tap, send ACTION_RESUME. The host activity must implement CancelFragmentListener, or
 * the confirm click throws ClassCastException.
 */
package com.lanralio.apps.spectre.update.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.lanralio.apps.spectre.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Asks whether to cancel the firmware upload, which is paused meanwhile: yes aborts it and tells
 * the screen; no resumes it.
 */
public class UploadCancelFragment extends DialogFragment {

    public interface CancelFragmentListener {
        void onCancelUpload();
    }

    public static UploadCancelFragment getInstance() {
        return new UploadCancelFragment();
    }

    /**
     * Uses the host activity as context, so this must run only while the fragment is attached.
     */
    private void send(int action) {
        Intent intent = new Intent(DfuBaseService.BROADCAST_ACTION);
        intent.putExtra(DfuBaseService.EXTRA_ACTION, action);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dfu_cancel_upload)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Abort is broadcast before the host is told, so by the time
                        // onCancelUpload runs the service has already been asked to stop.
                        send(DfuBaseService.ACTION_ABORT);
                        ((CancelFragmentListener) getActivity()).onCancelUpload();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resume is needed because the upload stays paused while this dialog is
                        // up.
                        send(DfuBaseService.ACTION_RESUME);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // onCancel fires only on a dismissal without a button, such as Back or an outside tap.
        // With this line, no path leaves the upload paused; a button click dismisses the dialog
        // without reaching here.
        send(DfuBaseService.ACTION_RESUME);
    }
}
