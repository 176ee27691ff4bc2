/*
 * Declares the post operations of the data layer: getting, sending and deleting posts, adding and
 * removing favorites, syncing and paging a channel's posts, and updating a stored post's message,
 * delivery status, measured sizes, colors and GIF. Calls that return an Observable report their
 * result or failure through it, while the void calls return nothing to the caller. The nested
 * exceptions give send failures a common base type, and the payment case also carries a separate
 * message for display.
 */
package com.brateria.data;

import android.graphics.Point;
import android.support.annotation.ColorInt;

import com.brateria.model.Post;
import com.brateria.model.PostDeliveryStatus;

import rx.Observable;

public interface PostManager {
    void postDelete(String postUuid);
    Observable<Post> postGet(String postUuid);
    Observable<Void> postSend(String browserSlug, Post post);
    void postAddFavorite(String browserSlug, String postUuid);
    void postDeleteFavorite(String browserSlug, String postUuid);
    void channelPostsSync(String channelUuid, boolean isCurrentChannel);
    Observable<Void> channelPostsPage(String channelUuid);
    Observable<Void> channelPostsPageFullscreen(String channelUuid);
    void postMessageUpdate(String postUuid, String messageType, String message);

    void postDeliveryStatusUpdate(String postUuid, PostDeliveryStatus deliveryStatus);

    void postImageSizeUpdate(String postUuid, Point postImageSize);

    void postRenderSizeUpdate(String postUuid, Point postRenderSize);

    void postPaletteUpdate(String postUuid, @ColorInt int backgroundColor, @ColorInt int textColor);

    void postGifShuffle(String postUuid);

    /**
     * This class is abstract and has only protected constructors, so instances exist only as
     * subclasses such as SendPaymentException, and catching this type covers all of them.
     */
    public static abstract class SendPostException extends Exception {
        private static final long serialVersionUID = 1L;
        protected SendPostException(Throwable cause) {
            super(cause);
        }
        protected SendPostException(String message, Throwable cause) {
            super(message, cause);
        }
        protected SendPostException(String message) {
            super(message);
        }
    }

    public static class SendPaymentException extends SendPostException {
        private static final long serialVersionUID = 1L;
        /**
         * This is kept apart from the message passed to super, so the exception's own message and
         * the text shown to the user can differ.
         */
        public final String displayErrorMessage;
        public SendPaymentException(String message, String displayErrorMessage, Throwable cause) {
            super(message, cause);
            this.displayErrorMessage = displayErrorMessage;
        }
    }
}
