/*
 * Sends an image as a chat post through several blocking steps. executeRequest first creates the
 * post on the server in an uploading state with the original image's dimensions. It then has
 * uploadableImageFile shrink and re-encode the image into a temp file, gets an upload signature,
 * sends the file to the storage bucket, and finally updates the post with the file's URL and the
 * shrunk dimensions. Each step must succeed before the next starts; any failure throws, and since
 * the image source is closed only at the very end, it stays open.
 */
package com.brateria.model.pending;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;

import com.google.common.base.MoreObjects;
import com.google.gson.JsonObject;
import com.brateria.DasherApplication;
import com.brateria.model.AWSSign;
import com.brateria.net.ClientFactory;
import com.brateria.net.PostsClient;
import com.brateria.net.SignClient;
import com.brateria.net.UploadClient;
import com.brateria.ui.img.LocalImageSource;
import com.brateria.util.FileUtils;
import com.brateria.util.IoUtils;
import com.brateria.util.TaggedLog;
import com.brateria.util.img.ImageType;
import com.brateria.util.img.ScalingUtils;

import im.dasher.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class PendingImageMessage extends PendingRequest {

  /**
   * Quality passed to every compress call whatever the format; Android ignores it for lossless
   * formats such as PNG.
   */
  public static final int JPEG_QUALITY = 70;
  /**
   * 10 * 1024 * 1024 = 10,485,760 bytes; once the temp directory grows past this,
   * uploadableImageFile cleans it before writing a new file.
   */
  public static final long TRANSFERS_TMP_DIR_MAX_SIZE = 10 * 1024 * 1024;

  private static final TaggedLog log = TaggedLog.of(PendingImageMessage.class);

  public LocalImageSource imageSrc;
  /**
   * Post id, also used as the temp file name and sent as the post's uuid field.
   */
  public String uuid;
  public String channelUuid;

  public PendingImageMessage(LocalImageSource imageSrc, String postUuid, String channelUuid) {
    this.imageSrc = imageSrc;
    this.uuid = postUuid;
    this.channelUuid = channelUuid;
  }

  /**
   * Deserialization constructor, do not use on your own as it leaves
   * all fields uninitialized
   */
  public PendingImageMessage() {}

  @Override
  public void executeRequest(Context context) throws Exception {
    DasherApplication app = DasherApplication.app(context);
    final PostsClient client = app.deps().postsClient();
    final SignClient signClient = app.deps().signClient();
    final String origin = app.origin();

    log.d("Starting image message process");

    Uri strippedUri = imageSrc.uri();

    JsonObject jsonDimensions = new JsonObject();
    // These dimensions come from the original image; when they cannot be decoded, width and height
    // are left out of the JSON.
    ScalingUtils.ImageSizeType sizeType = ScalingUtils.decodeSizeType(context.getContentResolver(), strippedUri);
    if (sizeType != null) {
      jsonDimensions.addProperty("width", sizeType.bounds.x);
      jsonDimensions.addProperty("height", sizeType.bounds.y);
    }
    jsonDimensions.addProperty("status", "uploading");
    jsonDimensions.addProperty("origin", origin);
    jsonDimensions.addProperty("uuid", uuid);

    // The placeholder post must answer exactly 201; any other status or no response stops the
    // request before anything is uploaded.
    Response response = client
        .updateImagePost(channelUuid, "message_image", uuid, jsonDimensions.toString(), uuid);
    if (response == null || response.getStatus() != 201) {
      throw new RuntimeException("The image post with uuid " + uuid
          + " did not return a response or did not respond 201");
    }

    // From here on the compressed copy is used: its MIME type is signed and sent, and its size is
    // what the post is updated with.
    UploadableImageFile imageFile = uploadableImageFile(context, strippedUri, uuid);
    String contentType = imageFile.sizeType.mimeType;
    log.d("sniffed contentType: " + contentType);

    final AWSSign sign = signClient.signSync(contentType);

    log.d("Uploading file");
    log.d("contentType " + contentType +
        "; sign.contentType " + sign.getContentType() +
        "; sign.policy " + sign.getPolicy());
    TypedFile typedFile = new TypedFile(contentType, imageFile.file);


    UploadClient uploadClient = ClientFactory.makeAWSClient(UploadClient.class, context);
    Response uploadResponse = uploadClient.uploadFileSync(context.getString(R.string.upload_s3_images_bucket), sign.getKey(),
        sign.getAcl(),
        sign.getContentType(), sign.getAWSAccessKeyId(), sign.getPolicy(), sign.getSignature(), typedFile);

    // delete local image file immediately after upload
    imageFile.file.delete();

    // The temp file is already deleted at this point, whether or not the upload returned a
    // response.
    if (uploadResponse == null) {
      throw new RuntimeException("The image post with uuid " + uuid
          + " upload gave us a null response, cannot continue.");
    }
    String url = null;
    // Only a header named exactly "Location", with that case, is taken.
    for (Header headr : uploadResponse.getHeaders()) {
      if ("Location".equals(headr.getName())) {
        log.d(headr.getName() + ": " + headr.getValue());
        url = headr.getValue();
        break;
      }
    }
    if (url == null) {
      throw new RuntimeException("The image post with uuid " + uuid
          + " upload gave us a response but with no URL, cannot continue.");
    }
    log.d("File uploaded");

    log.d("Updating message in dasher");
    // Sends the upload URL, an empty string and the compressed image's width and height; a missing
    // response or any status but 200 fails.
    Response dasherUpdateResponse = client.updateImagePostSync(channelUuid, uuid, url, "", imageFile.sizeType.bounds.x,
        imageFile.sizeType.bounds.y);

    if (dasherUpdateResponse == null) {
      throw new RuntimeException("The image post with uuid " + uuid
          + " post update gave us a null response, cannot continue.");
    }

    if (dasherUpdateResponse.getStatus() != 200) {
      throw new RuntimeException("The image post with uuid " + uuid + " post update gave did not return 200 OK");
    }

    // ensure we do not leak when this request is completed
    imageSrc.close();

    log.d("Updating message in dasher DONE");
  }

  @Override
  public PendingRequestType type() {
    return PendingRequestType.POST_IMG_CREATE;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("channelUuid", channelUuid)
        .add("postUuid", uuid)
        .add("imageSrc", imageSrc)
        .toString();
  }

  /**
   * Creates an attachment file in a temp directory for later usage.
   * The caller needs to delete the returned file once done with it.
   */
  public static UploadableImageFile uploadableImageFile(Context context, Uri uri, final String title) throws IOException {
    // clean the transfers dir if it grew beyond 10MB
    File transfersTmpDir = FileUtils.searchDirectoryFor(context, true, true, true, "tmp");
    long transferDirSize = FileUtils.sizeOfDirectory(transfersTmpDir);
    if (transferDirSize > TRANSFERS_TMP_DIR_MAX_SIZE) {
      log.i("Cleaning transfers dir as it was of " + transferDirSize + " bytes > " + TRANSFERS_TMP_DIR_MAX_SIZE);
      FileUtils.cleanDirectory(transfersTmpDir);
    } else {
      log.d("Transfers dir size OK " + transferDirSize + " bytes vs " + TRANSFERS_TMP_DIR_MAX_SIZE);
    }

    ScalingUtils.ImageSizeType sizeType = ScalingUtils.decodeSizeType(context.getContentResolver(), uri);
    // When the image's type and size cannot be read, it is treated as a 640 by 480 JPEG, which
    // also makes it landscape below.
    if (sizeType == null) {
      sizeType = new ScalingUtils.ImageSizeType(
          "image/jpeg",
          640,
          480);
    }

    final android.graphics.Point originalSize = sizeType.bounds;
    final ImageType imageType = ImageType.byContentType(sizeType.mimeType);

    final String imageFile;

    // The file name is the title plus the type's extension, or the bare title when the MIME type
    // maps to no ImageType.
    if (imageType != null) {
      imageFile = title + "." + imageType.ext;
    } else {
      imageFile = title;
    }

    final File destFile = new File(transfersTmpDir, imageFile);

    log.d("Compressing the image " + uri + " to " + imageFile);

    final Resources resources = context.getResources();
    final int maxWidth;
    final int maxHeight;

    // Square images count as landscape. A portrait image, e.g. 3000 by 4000, gets the landscape
    // limits swapped, so its height is capped by the landscape width limit and its width by the
    // landscape height limit.
    if (originalSize.x >= originalSize.y) {
      maxWidth = (int) resources.getDimension(R.dimen.image_land_for_transfer_max_width);
      maxHeight = (int) resources.getDimension(R.dimen.image_land_for_transfer_max_height);
    } else {
      maxWidth = (int) resources.getDimension(R.dimen.image_land_for_transfer_max_height);
      maxHeight = (int) resources.getDimension(R.dimen.image_land_for_transfer_max_width);
    }

    final android.graphics.Point boundingBox = new android.graphics.Point(maxWidth, maxHeight);
    final File tmpFile = new File(transfersTmpDir, imageFile + ".tmp");
    // The source is copied to a tmp file first because the decode and EXIF reads below take a file
    // path, not a content URI.
    final InputStream is = context.getContentResolver().openInputStream(uri);
    try {
      final OutputStream os = new FileOutputStream(tmpFile);
      try {
        IoUtils.copy(is, os);
      } finally {
        os.close();
      }
    } finally {
      is.close();
    }

    // The decode is fitted to the bounding box, then createReducedBitmap fits again and is given
    // the copied file's EXIF data.
    Bitmap bmp = ScalingUtils.decodeFile(tmpFile.getAbsolutePath(), boundingBox.x, boundingBox.y,
        ScalingUtils.ScalingLogic.FIT, true);
    Bitmap scaledBitmap = ScalingUtils.createReducedBitmap(bmp, boundingBox.x, boundingBox.y,
        ScalingUtils.ScalingLogic.FIT, new ExifInterface(tmpFile.getAbsolutePath()));

    // When a new bitmap was made, the decoded one is recycled and the tmp copy deleted.
    if (bmp != scaledBitmap) {
      bmp.recycle();
      tmpFile.delete();
    }

    final Bitmap.CompressFormat type;
    final ImageType finalImageType;

    // Unknown types fall back to JPEG so the compressed file always has a format, which also makes
    // JPEG the returned content type.
    if (imageType != null) {
      type = imageType.compressFormat;
      finalImageType = imageType;
    } else {
      type = ImageType.JPEG.compressFormat;
      finalImageType = ImageType.JPEG;
    }

    final OutputStream destOs = new FileOutputStream(destFile);
    scaledBitmap.compress(
        type,
        JPEG_QUALITY,
        destOs);
    destOs.close();

    // The output size is read from the scaled bitmap, so the returned bounds and the EXIF tags
    // below match the pixels actually written.
    final int outW = scaledBitmap.getWidth();
    final int outH = scaledBitmap.getHeight();
    final android.graphics.Point outBounds = new android.graphics.Point(outW, outH);
    ExifInterface exif = new ExifInterface(destFile.getAbsolutePath());

    exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(outW));
    exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(outH));
    exif.setAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION, String.valueOf(outW));
    exif.setAttribute(ExifInterface.TAG_PIXEL_Y_DIMENSION, String.valueOf(outH));
    // EXIF width, length and pixel-dimension tags are rewritten so they describe the new size.
    exif.saveAttributes();

    scaledBitmap.recycle();
    // The returned size type carries the final format's content type, not the original MIME type,
    // plus the output dimensions.
    return new UploadableImageFile(
        destFile,
        new ScalingUtils.ImageSizeType(finalImageType.contentType, outBounds.x, outBounds.y));
  }

  /**
   * Pairs a compressed temp image file with its content type and pixel bounds, as returned by
   * uploadableImageFile.
   */
  public static class UploadableImageFile {
    public final File file;
    public final ScalingUtils.ImageSizeType sizeType;

    public UploadableImageFile(final File file, final ScalingUtils.ImageSizeType sizeType) {
      this.file = file;
      this.sizeType = sizeType;
    }

  }
}
