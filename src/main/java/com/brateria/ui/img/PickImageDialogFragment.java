/*
 * Fragment that shows a chooser of the image sources usable on this device and starts the chosen
 * source's activity. It reports both the choice and the picked image to a PickImageListener
 * located through FragmentUtils. The active helper and the last result are saved in instance
 * state, so a pick in flight survives recreation and the result is emitted again in
 * onActivityCreated. Callers get the fragment from findOrCreate, may set a title, and then call
 * show.
 */
package com.brateria.ui.img;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.brateria.util.FragmentUtils;
import com.brateria.util.TaggedLog;

import im.dasher.R;

import java.util.ArrayList;
import java.util.List;

public class PickImageDialogFragment extends Fragment {

    public static PickImageDialogFragment findOrCreate(FragmentActivity activity, String tag) {
        return FragmentUtils.findOrCreate(activity, tag, PickImageDialogFragment.class);
    }

    public static PickImageDialogFragment findOrCreate(Fragment fragment, String tag) {
        return FragmentUtils.findOrCreate(fragment, tag, PickImageDialogFragment.class);
    }

    private static final TaggedLog log = TaggedLog.of(PickImageDialogFragment.class);

    private static final String TAG_HELPER = "helper";
    private static final String TAG_RESULTIMGSRC = "resultImgSrc";
    private static final String TAG_TITLE = "title";

    private Dialog dialog;
    private PickImageHelper helper;
    private LocalImageSource resultImageSrc;

    public void setDialogTitle(CharSequence title) {
        // The title is kept in the argument bundle so it outlives recreation. getDialogTitle reads
        // it back and gets null when no title was set.
        FragmentUtils.requireArguments(this).putCharSequence(TAG_TITLE, title);
    }

    protected CharSequence getDialogTitle() {
        Bundle args = getArguments();
        return (args != null ? args.getCharSequence(TAG_TITLE) : null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The helper is restored here so a result arriving after recreation can still be
            // matched to its request code.
            helper = savedInstanceState.getParcelable(TAG_HELPER);
            resultImageSrc = savedInstanceState.getParcelable(TAG_RESULTIMGSRC);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // if previous instance had a result image, we need to emit it again during the next
        // onActivityCreated event (since event dispatch is controlled by FragmentManager)
        if (resultImageSrc != null)
            emitPickImageResult(resultImageSrc);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putParcelable(TAG_HELPER, helper);
        out.putParcelable(TAG_RESULTIMGSRC, resultImageSrc);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null helper means no pick is pending, or its result was already handled, so stray
        // results are dropped.
        if (helper == null)
            return;

        FragmentActivity activity = getActivity();

        // The helper answers true only for its own request code. After that it is discarded
        // whether or not an image came back; a cancelled pick yields null and nothing is emitted.
        if (helper.onActivityResult(activity, requestCode, resultCode, data)) {
            resultImageSrc = helper.resultImageSource();
            helper = null;

            if (resultImageSrc != null) {
                emitPickImageResult(resultImageSrc);
            }
        }
    }

    @Override
    public void onPause() {
        // The dialog is not part of saved state, so it is dismissed on pause and does not come
        // back unless show is called again.
        if (dialog != null)
            dialog.dismiss();

        super.onPause();
    }

    public LocalImageSource getResultImageSource() {
        return resultImageSrc;
    }

    public void show() {
        // Any dialog still tracked from an earlier call is dismissed before a new one is built.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        final FragmentActivity activity = getActivity();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        CharSequence title = getDialogTitle();
        if (title == null)
            title = getString(R.string.select_image_dialog_title);

        dialogBuilder.setTitle(title);

        final List<PickImageSource> srcs = PickImageSource.supportedSourceTypes(activity);
        // With no usable source, a message-only dialog is shown instead. It is not stored in the
        // dialog field, so onPause does not dismiss it.
        if (srcs.size() < 1) {
            dialogBuilder.setMessage(R.string.select_image_dialog_error_unsupported);
            dialogBuilder.show();
            return;
        }

        final List<String> buttonStrs = new ArrayList<>(srcs.size());

        // Labels keep the order of srcs, so the clicked index maps straight back to its source
        // type.
        for (PickImageSource src : srcs)
            buttonStrs.add(getString(src.messageResId));

        dialog = dialogBuilder.setItems(buttonStrs.toArray(new String[buttonStrs.size()]),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The source is reported before the picker starts. The old result is
                        // cleared and a fresh helper supplies the intent and request code; for the
                        // camera, this creates a new temp file on every click.
                        PickImageSource srcType = srcs.get(which);
                        emitPickImageSource(srcType);

                        dialog.dismiss();
                        PickImageDialogFragment.this.dialog = null;
                        resultImageSrc = null;

                        helper = srcType.newHelper(activity);
                        startActivityForResult(helper.intentToStart(), helper.requestCode());
                    }

                }).create();

        dialog.show();
    }

    private void emitPickImageSource(PickImageSource srcType) {
        PickImageListener listener = FragmentUtils.findTargetInstance(this, PickImageListener.class);
        if (listener != null)
            listener.onPickImageSource(srcType);
    }

    private void emitPickImageResult(LocalImageSource imgSrc) {
        PickImageListener listener = FragmentUtils.findTargetInstance(this, PickImageListener.class);
        if (listener != null) {
            listener.onPickImageResult(imgSrc);
        } else {
            log.w("result not delivered; listener not found (" + imgSrc.uri() + ")", null);
        }
    }

    public interface PickImageListener {

        void onPickImageSource(PickImageSource source);

        void onPickImageResult(LocalImageSource imageSrc);

        /**
         * Empty implementations, so a listener can override only the callback it needs.
         */
        class Adapter implements PickImageListener {

            @Override
            public void onPickImageSource(PickImageSource source) {
                // no-op
            }

            @Override
            public void onPickImageResult(LocalImageSource imageSrc) {
                // no-op
            }

        }

    }

}
