/*
 * Saves a post's image to a local file and announces it to the media scanner. doImageDownload
 * checks the post, creates the target file, and hands a mutable copy of the post's image requests
 * to downloadImageToFile. That method fetches the encoded bytes of the first request through
 * Fresco's pipeline. The subscriber writes the bytes and shows a success toast; on failure it
 * retries with the next request, sharing the same shrinking list. When no requests remain, it
 * deletes the file and shows an error toast.
 */
package com.brateria.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.widget.Toast;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.memory.PooledByteBuffer;
import com.facebook.imagepipeline.memory.PooledByteBufferInputStream;
import com.facebook.imagepipeline.request.ImageRequest;
import com.brateria.DasherApplication;
import com.brateria.model.Post;
import com.brateria.render.PostImageRender;
import com.brateria.util.CollectionUtils;
import com.brateria.util.ExecutorUtils;
import com.brateria.util.FileUtils;
import com.brateria.util.IoUtils;
import com.brateria.util.StringUtils;
import com.brateria.util.TaggedLog;

import im.dasher.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

public class ImageDownloadHelper {
    
    private static final TaggedLog log = TaggedLog.of(ImageDownloadHelper.class);
    
    private final Activity activity;
    /**
     * Wraps the app's main Handler, so data source callbacks, including the toasts and the
     * broadcast, run through that handler.
     */
    private Executor executor;
    
    public ImageDownloadHelper(Activity activity) {
        this.activity = activity;
        Handler main = DasherApplication.app(activity).deps().handlers().main();
        executor = new ExecutorUtils.HandlerExecutor(main);
    }
    
    /**
     * True when the post yields at least one image request, the same condition doImageDownload
     * needs before it starts.
     */
    public static boolean canDownload(Post post) {
        ImageRequest[] imageRequests = PostImageRender.imageRequests(post);
        return imageRequests != null && imageRequests.length > 0;
    }

    public void doImageDownload(Post post) {
        if ((post == null) || StringUtils.isEmpty(post.getUuid())) {
            return;
        }
        final String postUuid = post.getUuid();
        final ImageRequest[] imageRequests = PostImageRender.imageRequests(post);
        if (imageRequests == null || imageRequests.length < 1) {
            return;
        }
        String src = imageRequests[0].getSourceUri().toString();
        // postUuid was already checked above; an empty URI on the first request aborts without any
        // message.
        if (StringUtils.isEmpty(postUuid) || StringUtils.isEmpty(src)) {
            return;
        }

        try {
            // Named from the post uuid with the extension jpg; a null file leads to an error toast
            // but no log entry, since no throwable is passed.
            File file = FileUtils.createImageDownloadFile(postUuid, "jpg", activity);
            if (file == null) {
                processError("error creating file " + postUuid, null);
            } else {
                // Copied into a resizable list because Arrays.asList is fixed-size, and
                // downloadImageToFile removes from it.
                final List<ImageRequest> imageRequestList = CollectionUtils.newArrayList(Arrays.asList(imageRequests));
                downloadImageToFile(imageRequestList, file, post);
            }
        } catch (IOException e) {
            processError("error downloading image " + postUuid, e);
        }
    }

    private void downloadImageToFile(List<ImageRequest> imageRequests, File file, Post post) {
        // Precondition: the list is non-empty. Removing the head leaves only the requests still to
        // try. For example, with three requests the first try leaves two, and after three failures
        // none remain.
        ImageRequest imgRequest = imageRequests.remove(0);
        String src = imgRequest.getSourceUri().toString();
        ImagePipeline ip = Fresco.getImagePipeline();
        DataSource<CloseableReference<PooledByteBuffer>> dataSource =
                ip.fetchEncodedImage(imgRequest, null);
        // The subscriber keeps the remaining requests so a failure can move on to the next one.
        dataSource.subscribe(new ImgBaseDataSubscriber(file, post, src, imageRequests), executor);
    }

    private void processError(String message, Throwable t) {
        toast(R.string.post_fullscreen_saved_to_gallery_error);
        // Every error shows the toast, but only errors that carry a cause are logged.
        if (t != null) {
            log.e("saving image to gallery " + message, t);
        }
    }

    private void toast(@StringRes int id) {
        Toast.makeText(activity, id, Toast.LENGTH_SHORT).show();
    }

    private class ImgBaseDataSubscriber extends BaseDataSubscriber<CloseableReference<PooledByteBuffer>> {

        private File file;
        private Post mPost;
        private String mSrc;
        private List<ImageRequest> srcs;

        public ImgBaseDataSubscriber(File file, Post post, String src, List<ImageRequest> srcs) {
            this.file = file;
            mPost = post;
            mSrc = src;
            this.srcs = srcs;
        }

        @Override
        protected void onNewResultImpl(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
            FileOutputStream fos = null;
            CloseableReference<PooledByteBuffer> ref = null;

            try {
                // The stream is opened before the result is read, so the file is truncated even
                // when the result turns out empty.
                fos = new FileOutputStream(file);
                ref = dataSource.getResult();
                if (ref != null && ref.get() != null) {
                    InputStream is = new PooledByteBufferInputStream(ref.get());
                    IoUtils.copy(is, fos);
                    // Closed before the toast and broadcast so the bytes are written when the
                    // scanner reads the file; the second close in finally is quiet.
                    fos.close();

                    toast(R.string.post_fullscreen_saved_to_gallery);

                    // Advertise the new file
                    activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(file)));
                }
            } catch (IOException e) {
                onError(e);

            } finally {
                IoUtils.closeQuietly(fos);
                // Releases the pooled buffer reference back to Fresco whether or not the copy
                // succeeded.
                CloseableReference.closeSafely(ref);
            }
        }

        @Override
        protected void onFailureImpl(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
            Throwable t = dataSource.getFailureCause();
            onError(t);
        }
        /**
         * While requests remain, retries the next one into the same file; after the last failure,
         * the partial file is deleted and the error is shown.
         */
        private void onError(Throwable dataSource) {

            String message = "error downloading image " + mPost.getUuid() + " " +
                    mSrc + " to " + file.getAbsolutePath();

            if (srcs.size() > 0) {
                log.w(message + "; will retry with next src", dataSource);
                downloadImageToFile(srcs, file, mPost);
            } else {
                file.delete();
                processError(message, dataSource);
            }
        }

    }
}
