/*
 * Fills a link-preview card (title, description, host and optional header image) for a post,
 * reading each field by evaluating a ContentSummaryTag's expressions against the post's JSON
 * context. render reuses the card already in the container or inflates one, and a Holder stored in
 * the view's tag keeps its subviews for later renders. Card colors come from values cached in the
 * post context. When no background is cached, a PaletteListener waits for the image to load,
 * extracts the dominant swatch from the bitmap cache, recolors the card and reports the colors
 * through OnPostModifiedListener.postPaletteUpdate.
 */
package com.brateria.render;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.graphics.Palette;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.JsonObject;
import com.brateria.data.OnPostModifiedListener;
import com.brateria.model.Post;
import com.brateria.model.tmpl.ContentSummaryTag;
import com.brateria.util.CollectionUtils;
import com.brateria.util.ExecutorUtils;
import com.brateria.util.StringUtils;
import com.brateria.util.TaggedLog;
import com.brateria.util.UriUtils;
import com.brateria.util.ViewUtils;
import com.brateria.util.emoji.EmojiUtils;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import im.dasher.R;
import rx.functions.Action1;
import rx.functions.Func1;

public class PostContentSummaryRender {
	private static final TaggedLog log = TaggedLog.of(PostContentSummaryRender.class);

	/**
	 * Context keys holding colors already extracted for this post; setDefaultColors reads them.
	 */
	public static final String CACHED_BKG_COLOR = "CachedBkgColor";
	public static final String CACHED_TEXT_COLOR = "CachedUrlTextColor";

	public static View render(@NonNull ContentSummaryTag contentSummaryTag,
	                          @NonNull Context context,
	                          @NonNull Post post,
	                          @NonNull ViewGroup rootContainer,
	                          @NonNull OnPostModifiedListener opml)
	{
		// Reuses the card found in the container by id; otherwise inflates a detached one
		// (attachToRoot false) and gives it that id so the next render finds it.
		View view = rootContainer.findViewById(R.id.chatitem_view_contentSummary);
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.activity_chat_post_content_contentsummary, rootContainer, false);
			view.setId(R.id.chatitem_view_contentSummary);
		}

		Holder holder = Holder.of(view);

		//
		// On Lollipop, increase the padding (beneath the text fields) in anticipation of
		// the hyperlink theme color being larger than the text fields themselves
		//
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final int bottomPadding = view.getResources().getDimensionPixelOffset(R.dimen.content_summary_padding_for_lollipop);
			holder.desc.setPadding(
					holder.desc.getPaddingLeft(),
					holder.desc.getPaddingTop(),
					holder.desc.getPaddingRight(),
					bottomPadding
			);
			holder.url.setPadding(
					holder.url.getPaddingLeft(),
					bottomPadding,
					holder.url.getPaddingRight(),
					holder.url.getPaddingBottom()
			);
		}

		// Strategy:  Given a post object, find the content-summary data:  url, title, description, image
		// Given these, populate the UI to reveal the user intent:  show an image?  do we have a title?
		JsonObject postContext = post.getContext();

		String urlString = contentSummaryTag.url.eval(postContext);
		Uri url = getWebUri(urlString);
		// Only URLs accepted by getWebUri get a click handler; null clears any listener left on a
		// recycled card.
		View.OnClickListener onClickUrl = (url != null) ?
			new ContentSummaryOnClick(url) :
			null;
		view.setOnClickListener(onClickUrl);

		// True only when a non-zero background is cached; it decides below whether a palette must
		// be computed.
		boolean colorFromCache = setDefaultColors(holder, postContext, context.getResources());

		// Without a valid URL the host text is empty.
		setUrl(holder, (url != null) ? url.getHost() : "", onClickUrl);
		String title = contentSummaryTag.title.eval(postContext);
		// An empty title falls back to the raw URL string.
		setTitle(holder,
		         !StringUtils.isEmpty(title) ? EmojiUtils.unicodeToSpans(title, context) : urlString,
		         onClickUrl);

		String descString = contentSummaryTag.description.eval(postContext);

		CharSequence desc = EmojiUtils.unicodeToSpans(descString, context);
		boolean descisempty = setDescription(holder, desc, onClickUrl);

		final String imageUrl = contentSummaryTag.image.eval(postContext);
		if (!StringUtils.isEmpty(imageUrl)) {
			// The header layout depends on whether the description is empty; see useFullHeader.
			useFullHeader(holder, descisempty);
			holder.imageUri = Uri.parse(imageUrl);

			// Colors are already cached, so the image loads without a palette listener.
			if (colorFromCache) {
				holder.image.setImageURI(holder.imageUri);
			} else {
				//
				// This will asynchronously load the image and call the passed callback below with the image as the arg
				//
				holder.image.setController(
						Fresco.newDraweeControllerBuilder()
						.setUri(holder.imageUri)
						.setControllerListener(new PaletteListener(holder.imageUri, holder, post, opml))
						.setOldController(holder.image.getController())
						.build());
			}
		} else {
			// Cleared so a pending PaletteListener for an earlier image no longer matches this
			// card.
			holder.imageUri = null;
			useImagelessHeader(holder);
		}

		return view;
	}

	/**
	 * Fetch the image from the bitmap cache to extract a color palette.
	 * bitmap must be loaded prior to calling this.
	 */
	@SuppressWarnings("unchecked")
	private static void withPaletteFromBitmapCache(final Uri uri, final Action1<Palette> callback) {
		ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
		ImagePipeline imagePipeline = Fresco.getImagePipeline();
		// Absolutely no-op if bitmap not loaded previously.
		DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchImageFromBitmapCache(request,
		                                                                                                    null);
		// The subscriber runs on the background pool, so the callback runs off the UI thread; a
		// null or recycled bitmap produces no callback.
		dataSource.subscribe(new BaseBitmapDataSubscriber() {
			@Override
			protected void onNewResultImpl(Bitmap bitmap) {
				if (bitmap != null && !bitmap.isRecycled()) {
					Palette palette = Palette.from(bitmap).generate();
					callback.call(palette);
				}
			}

			@Override
			protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
				log.e("error loading image for palette '" + uri + "'",
				      dataSource.getFailureCause());
			}
		}, ExecutorUtils.bgThreadPoolExecutor());
	}

	private static boolean setDescription(Holder holder, CharSequence desc, View.OnClickListener onClickUrl) {
		// Returns whether the description was empty; useFullHeader uses this to pick corner
		// rounding and URL placement.
		boolean descisempty = StringUtils.isEmpty(desc);
		if (!descisempty) {
			holder.desc.setText(desc);
			holder.desc.setVisibility(View.VISIBLE);
		} else {
			holder.desc.setText(null);
			holder.desc.setVisibility(View.GONE);
		}

		holder.desc.setOnClickListener(onClickUrl);
		return descisempty;
	}

	private static boolean setDefaultColors(Holder holder, JsonObject context, Resources resources) {
		boolean colorFromCache = false;
		// 0 means no cached background; a cached value of 0 is treated the same, so the palette is
		// still computed.
		int bkgColor = 0;
		int urlColor;
		if (context.has(CACHED_BKG_COLOR)) {
			bkgColor = context.getAsJsonPrimitive(CACHED_BKG_COLOR).getAsInt();
			colorFromCache = bkgColor != 0;
		}
		if (context.has(CACHED_TEXT_COLOR)) {
			urlColor = context.getAsJsonPrimitive(CACHED_TEXT_COLOR).getAsInt();
		} else {
			urlColor = resources.getColor(R.color.chat_primary);
		}
		// Applied even without cached colors, so a recycled card loses its previous post's tint;
		// the background tint is 0 in that case.
		setColors(holder, bkgColor, urlColor, false);
		return colorFromCache;
	}

	private static void setTitle(Holder holder, CharSequence title, View.OnClickListener onClickUrl) {
		holder.title.setText(title);
		holder.title.setOnClickListener(onClickUrl);
		// Both headers get the title, since only one of them is shown at a time.
		holder.imageLessHeader.setText(title);
		holder.imageLessHeader.setOnClickListener(onClickUrl);
	}

	/**
	 * When true, show the header url and hide the footer url
	 * When false, show the footer url and hide the header url
	 */
	private static void showHeaderUrl(Holder holder, boolean showHeaderUrl) {
		holder.url.setVisibility(showHeaderUrl ? View.GONE : View.VISIBLE);
		holder.headerUrl.setVisibility(showHeaderUrl ? View.VISIBLE : View.GONE);
	}

	private static void setUrl(Holder holder, String host, View.OnClickListener onClickUrl) {
		host = host.replaceFirst("^www\\.", "");    // www.google.com -> google.com

		holder.url.setText(host);
		holder.url.setOnClickListener(onClickUrl);
		holder.headerUrl.setText(host);
		holder.headerUrl.setOnClickListener(onClickUrl);
	}

	/**
	 * @param descisempty When true, rounds the footer corners
	 *                    When false, does not round the footer corner, since it'll meet with the description
	 */
	private static void useFullHeader(@NonNull Holder holder, boolean descisempty) {
		holder.imageLessHeader.setVisibility(View.GONE);
		holder.fullHeader.setVisibility(View.VISIBLE);

		float rounding = holder.image.getResources().getDimension(R.dimen.content_summary_corner_radius_inner);
		RoundingParams rounder = holder.image.getHierarchy().getRoundingParams();
		// Corner order is top-left, top-right, bottom-right, bottom-left: top-left is always
		// rounded, and bottom-left only when no description sits below the image.
		rounder.setCornersRadii(rounding, 0, 0, descisempty ? rounding
		                                                    : 0);
		holder.image.getHierarchy().setRoundingParams(rounder);

		// Empty description: the host goes in the header; otherwise it goes in the footer under
		// the description.
		showHeaderUrl(holder, descisempty);
	}

	private static void useImagelessHeader(@NonNull Holder holder) {
		holder.fullHeader.setVisibility(View.GONE);

		//
		// If we do not need an image, blank it out in case we're recycling
		//
		ViewUtils.clearImageView(holder.image, 0);
		holder.imageLessHeader.setVisibility(View.VISIBLE);

		showHeaderUrl(holder, false);
	}

	public static Palette.Swatch getDominantSwatch(Palette palette) {
		Palette.Swatch dominantSwatch = null;
		try {
			// Null swatches are filtered out; if none remain, Collections.max throws
			// NoSuchElementException, which is caught below, so the method returns null.
			Collection<Palette.Swatch> swatches = CollectionUtils.filter(palette.getSwatches(), new Func1<Palette.Swatch, Boolean>() {
				@Override
				public Boolean call(Palette.Swatch swatch) {
					return swatch != null;
				}
			});
			dominantSwatch = Collections.max(swatches, new Comparator<Palette.Swatch>() {
				@Override
				public int compare(Palette.Swatch lhs, Palette.Swatch rhs) {
					// The highest pixel population wins; for example, populations 120 and 45
					// select the 120 swatch.
					return lhs.getPopulation() - rhs.getPopulation();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dominantSwatch;
	}

	private static Uri getWebUri(String imageUrl)
	{
		// Normalizes the URL and keeps it only if UriUtils accepts its scheme; empty or rejected
		// input gives null.
		if (!StringUtils.isEmpty(imageUrl)) {
			Uri uri = Uri.parse(imageUrl);
			uri = UriUtils.normalize(uri);
			if (UriUtils.isWebScheme(uri))
				return uri;
		}
		return null;
	}

	private static class Holder {
		TextView title;
		TextView imageLessHeader;
		TextView desc;
		TextView url;
		TextView headerUrl;
		View fullHeader;
		SimpleDraweeView image;
		Uri imageUri = null;

		@NonNull
		static Holder of(View view) {
			// The holder cached in the tag means a view pays for the findViewById lookups only
			// once.
			Holder holder = (Holder) view.getTag();
			if (null == holder) {
				holder = new Holder();
				holder.title = (TextView) view.findViewById(R.id.chat_contentsummary_header_title);
				holder.imageLessHeader = (TextView) view.findViewById(R.id.chat_contentsummary_header_imageless_header);
				holder.desc = (TextView) view.findViewById(R.id.chat_contentsummary_description);
				holder.image = (SimpleDraweeView) view.findViewById(R.id.chat_contentsummary_header_image);
				holder.url = (TextView) view.findViewById(R.id.chat_contentsummary_footer_url);
				holder.headerUrl = (TextView) view.findViewById(R.id.chat_contentsummary_header_url);
				holder.fullHeader = view.findViewById(R.id.chat_contentsummary_header);
				view.setTag(holder);
			}
			return holder;
		}
	}

	private static class PaletteListener extends BaseControllerListener<ImageInfo> {
		private final Uri uri;
		/**
		 * Held weakly so a pending palette job does not keep a recycled card alive.
		 */
		private final WeakReference<Holder> holderRef;
		/**
		 * Only the uuid is kept, which is all postPaletteUpdate receives.
		 */
		private final String postUuid;
		private final OnPostModifiedListener opml;

		PaletteListener(Uri uri, Holder holder, Post post, OnPostModifiedListener opml) {
			this.uri = uri;
			holderRef = new WeakReference<>(holder);
			postUuid = post.getUuid();
			this.opml = opml;
		}

		@Override
		public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
			// Below ICE_CREAM_SANDWICH setColors does nothing, so the palette work is skipped.
			if (!shouldDetectPalette()) {
				return;
			}
			withPaletteFromBitmapCache(uri, new Action1<Palette>() {
				@Override
				public void call(Palette palette) {
					final Palette.Swatch swatch = PostContentSummaryRender.getDominantSwatch(palette);
					if (swatch != null) {
						final Holder holder = holderRef.get();
						if (holder != null) {
							// Posts to the UI thread; the uri check drops the result if the card
							// was re-bound to another image in the meantime.
							holder.image.post(new Runnable() {
								@Override
								public void run() {
									if (uri.equals(holder.imageUri)) {
										setColors(holder, swatch.getRgb(), swatch.getBodyTextColor(), true);
									}
								}
							});
						}
						// Reported even when the holder has been collected.
						opml.postPaletteUpdate(postUuid, swatch.getRgb(), swatch.getBodyTextColor());
					}
				}
			});
		}
	}

	/**
	 * SRC_IN tints only the drawable's painted shape; mutate() keeps the tint from reaching other
	 * views that share the same drawable.
	 */
	private static void setColors(Holder holder, int bkgColor, int urlColor, boolean fromPalette) {
		if (shouldDetectPalette()) {
			holder.title.setTextColor(urlColor);
			holder.title.getBackground().mutate().setColorFilter(bkgColor, PorterDuff.Mode.SRC_IN);
			holder.headerUrl.setTextColor(urlColor);
			holder.headerUrl.getBackground().mutate().setColorFilter(bkgColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private static boolean shouldDetectPalette() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
}
