/*
 * Builds a two-button dialog around the dialog_donate layout, which ProcessActivity shows after a
 * file is saved. "Donate" opens a fixed donation web address through an ACTION_VIEW intent and
 * then closes the dialog, while "Not now" only closes it.
 */
package com.melrator.image2stl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class DialogDonate extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_donate,null))

                .setPositiveButton("Donate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Uri uri = Uri.parse("https://www.paypal.com/paypalme/exampleuser");
                        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                        startActivity(intent);
                        dismiss();
                    }
                })
                .setNeutralButton("Not now",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });

        // create() only builds the dialog; this fragment shows and owns it, which is why both
        // buttons close it through the fragment's dismiss() and not through the DialogInterface
        // they receive.
        return builder.create();
    }
}
