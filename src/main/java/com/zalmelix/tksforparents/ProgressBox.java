/*
 * Builds a progress dialog with no title, a transparent window background, an indeterminate
 * indicator and no cancel on outside touches. The setup methods set these options, and onCreate
 * swaps in a custom layout once the dialog is first shown.
 */
package com.zalmelix.tksforparents;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

public class ProgressBox extends ProgressDialog {
    public ProgressBox(Context context) {
        super(context);
    }

    public static ProgressBox setup(Context context) {
        // The one-argument form makes the box non-cancellable, so Back does not dismiss it.
        return setup(context, false);
    }

    public static ProgressBox setup(Context context, boolean bIsCancellable) {
        ProgressBox pbNew = new ProgressBox(context);
        // The title feature has to be requested before the dialog builds its content. That happens
        // here, before onCreate calls setContentView.
        pbNew.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pbNew.setCanceledOnTouchOutside(false);
        pbNew.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pbNew.setIndeterminate(true);
        pbNew.setCancelable(bIsCancellable);
        return pbNew;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Replaces the standard progress layout with progress_box. This runs when the dialog is
        // first shown, after setup has applied its options.
        setContentView(R.layout.progress_box);
    }
}
