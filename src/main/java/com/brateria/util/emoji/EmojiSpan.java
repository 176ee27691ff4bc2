/*
 * Image span that draws one emoji drawable, loaded from its resource id the first time the base
 * class needs it. The drawable's bounds are set to its intrinsic size, so the base class can scale
 * it to the line height.
 */
package com.brateria.util.emoji;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class EmojiSpan extends LineHeightMatchingImageSpan {
	public final String ecsName;
	private Context context;
	private int resId;
	
	public EmojiSpan(Context context, int resId, String ecsName) {
		this.ecsName = ecsName;
		this.context = context;
		this.resId = resId;
	}
	
	@Override
	protected Drawable loadDrawable() {
		// A missing resource throws with the ECS name and id instead of drawing nothing.
		Drawable d = getDrawable(context, resId);
		if(d == null)
			throw new NullPointerException("drawable not found '" + ecsName + "' " + resId);
		
		d.setBounds(0,0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		return d;
	}
	
	private static Drawable getDrawable(Context context, int resId) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return getDrawableLollipop(context, resId);
		}
		else {
			return context.getResources().getDrawable(resId);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static Drawable getDrawableLollipop(Context context, int resId) {
		return context.getDrawable(resId);
	}
}
