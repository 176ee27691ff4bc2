/*
 * Uploads a new profile picture and then points the user's profile at it, as a queued request
 * whose fields survive serialization. executeRequest blocks on the calling thread through each
 * step in turn. It shrinks the local image into a temp file and gets an upload signature for that
 * file's content type. It then sends the file to the storage bucket, reads the stored file's URL
 * from the response's Location header and sends that URL as the user's image. Only when all of
 * this succeeds is the image source closed and the user-self manager told, on the main thread,
 * that the update finished.
 */
package com.brateria.model.pending;

import android.content.Context;

import com.google.common.base.MoreObjects;
import com.brateria.DasherApplication;
import com.brateria.data.Handlers;
import com.brateria.data.UserSelfManagerImpl;
import com.brateria.model.AWSSign;
import com.brateria.model.UserSelf;
import com.brateria.net.ClientFactory;
import com.brateria.net.SignClient;
import com.brateria.net.UploadClient;
import com.brateria.net.UsersClient;
import com.brateria.ui.img.LocalImageSource;
import com.brateria.util.TaggedLog;
import com.brateria.util.UuidUtils;
import com.brateria.util.img.ScalingUtils;

import im.dasher.R;

import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class PendingAvatarUpdate extends PendingRequest {
  private final TaggedLog log = TaggedLog.of(PendingAvatarUpdate.class);

  public LocalImageSource imageSrc;
  /**
   * Random id made once at construction and kept through serialization, so it names the temp image
   * file and tags every error message for this update.
   */
  public String uuid;

  public PendingAvatarUpdate(final LocalImageSource imageSrc) {
    this.imageSrc = imageSrc;
    this.uuid = UuidUtils.newB64Uuid();
  }

  /**
   * Deserialization constructor, do not use on your own as it leaves
   * all fields uninitialized
   */
  public PendingAvatarUpdate() {}

  @Override
  public void executeRequest(final Context context) throws Exception {
    final DasherApplication app = DasherApplication.app(context);
    final Handlers handlers = app.deps().handlers();
    final SignClient signClient = app.deps().signClient();
    final UploadClient uploadClient = ClientFactory.makeAWSClient(UploadClient.class, context);
    final UsersClient usersClient = app.deps().usersClient();
    final PendingImageMessage.UploadableImageFile uploadableImgFile =
        PendingImageMessage.uploadableImageFile(context, imageSrc.uri(), uuid);
    // The size type describes the compressed file, not the original, so its MIME type is what gets
    // signed and sent as the upload's content type.
    final ScalingUtils.ImageSizeType sizeType = uploadableImgFile.sizeType;

    log.d("Signing the aws request");
    log.d("sniffed contentType: " + sizeType.mimeType);
    final AWSSign sign = signClient.signSync(sizeType.mimeType);

    log.d("Uploading file");
    log.d("contentType " + sizeType.mimeType +
        "; sign.contentType " + sign.getContentType() +
        "; sign.policy " + sign.getPolicy());

    final Response response = uploadClient.uploadFileSync(
        context.getString(R.string.upload_s3_images_bucket),
        sign.getKey(),
        sign.getAcl(),
        sign.getContentType(),
        sign.getAWSAccessKeyId(),
        sign.getPolicy(),
        sign.getSignature(),
        new TypedFile(sizeType.mimeType, uploadableImgFile.file));

    // delete local image file immediately after upload
    uploadableImgFile.file.delete();

    // The temp file was deleted before the response is checked, so it is removed whether or not
    // the upload worked.
    if (response == null) {
      throw new RuntimeException("failed avatar upload " + uuid);
    }
    String url = null;
    // Header names are matched without regard to case, and the first Location header found wins.
    for (final Header headr : response.getHeaders()) {
      if ("location".equalsIgnoreCase(headr.getName())) {
        log.d(headr.getName() + ": " + headr.getValue());
        url = headr.getValue();
        break;
      }
    }
    if (url == null) {
      throw new RuntimeException("The avatar update with uuid " + uuid
         + " upload gave us a response but with no URL, cannot continue.");
    }
    log.d("File uploaded");

    log.d("Updating userSelf avatar");
    // Only the image URL is set on this fresh object before it is sent.
    final UserSelf userSelf = new UserSelf();

    userSelf.setImageUrl(url);
    // Any status other than 200 throws, which also skips the close of the image source below.
    if (usersClient.updateUserSelfSync(userSelf).getStatus() != 200) {
      throw new RuntimeException("The avatar update with uuid " + uuid + " post update gave did not return 200 OK");
    }

    // ensure we do not leak the image source
    imageSrc.close();

    // completeAvatarUpdate runs later on the main thread, after executeRequest has returned, so
    // its exceptions can only be logged here and cannot fail this request.
    handlers.main().post(new Runnable() {
      @Override
      public void run() {
        try {
          ((UserSelfManagerImpl.Client)app.deps().userSelfManager()).completeAvatarUpdate();
        } catch (final Exception e) {
          log.e("completeAvatarUpdate", e);
        }
      }
    });
    log.d("Updating userSelf avatar DONE");
  }

  @Override
  public PendingRequestType type() {
    return PendingRequestType.AVATAR_UPDATE;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("imageSrc", imageSrc)
        .add("uuid", uuid)
        .toString();
  }

}
