/*
 * Builds a venue card by evaluating each VenueInfoTag field against the post's JSON context and
 * filling title, rating, price, address, distance and phone. Empty fields hide their views, and
 * spacers show only between visible neighbours. A non-empty URL makes the card and its title and
 * address open that URL. The resolved title is also stored on the post.
 */
package com.brateria.render;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.maps.android.SphericalUtil;
import com.brateria.location.BackgroundLocationService;
import com.brateria.model.Post;
import com.brateria.model.tmpl.VenueInfoTag;
import com.brateria.ui.util.UnstyledURLSpan;
import com.brateria.util.StringUtils;
import com.brateria.util.emoji.EmojiUtils;

import im.dasher.R;

public class PostVenueInfoRender {


    /**
     * Four minutes in milliseconds (1000 * 60 * 4 = 240000); an older location fix shows no
     * distance.
     */
    private static final long MAX_TIME = 1000 * 60 * 4;

    public static View render(
            VenueInfoTag tag, final Context context, final Post post, @NonNull  ViewGroup container) {
        JsonObject postContext = post.getContext();
        ViewGroup vg = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.activity_chat_post_venueinfo, container, false);


        String url = tag.url.eval(postContext);
        String venueName = tag.name.eval(postContext);
        // Falls back to the URL when the venue name is empty; a non-empty name is converted to
        // emoji spans.
        CharSequence title = url;
        if (!StringUtils.isEmpty(venueName)) {
            title = EmojiUtils.unicodeToSpans(venueName, context);
        }
        post.venueTitleCached = title;

        TextView nameTextView = (TextView) vg.findViewById(R.id.chat_venue_title);
        nameTextView.setText(title);

        TextView ratingsView = (TextView) vg.findViewById(R.id.chat_venue_rating);
        String rating = tag.rating.eval(postContext);
        boolean hasRating = !StringUtils.isEmpty(rating);
        if (hasRating) {
            ratingsView.setText(rating);
            ratingsView.setVisibility(View.VISIBLE);
        } else {
            ratingsView.setVisibility(View.GONE);
        }

        SpannableStringBuilder sb = new SpannableStringBuilder(
                context.getString(R.string.post_venue_price_template));

        TextView priceView = (TextView) vg.findViewById(R.id.chat_venue_price);
        Integer price = tag.price.eval(postContext);
        boolean hasPrice = price != null;
        // The price is the number of leading template characters coloured chat_primary, capped at
        // the template length. A price of 2 colours the first two characters, and a price larger
        // than the template colours all of it.
        if (hasPrice) {
            sb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.chat_primary)),
                0, Math.min(price, sb.length()), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            priceView.setText(sb);
            priceView.setVisibility(View.VISIBLE);
        } else {
            priceView.setVisibility(View.GONE);
        }

        TextView addressView = (TextView)vg.findViewById(R.id.chat_venue_address);
        String address = tag.address.eval(postContext);
        boolean hasAddress = !StringUtils.isEmpty(address);
        if (hasAddress) {
            addressView.setText(address);
            addressView.setVisibility(View.VISIBLE);
        } else {
            addressView.setVisibility(View.GONE);
        }
        TextView distanceView = (TextView) vg.findViewById(R.id.chat_venue_distance);
        // Hidden by default and shown only when a fresh enough fix exists.
        distanceView.setVisibility(View.GONE);
        BackgroundLocationService.LocationMini location =
                BackgroundLocationService.getLastLocation(context);
        if (location != null
                && System.currentTimeMillis() - location.getTime() < MAX_TIME) {
            // Reads the venue position from map.center in the context as [latitude, longitude];
            // the distance comes back in metres.
            JsonArray center = postContext.getAsJsonObject("map").getAsJsonArray("center");
            LatLng venuePos = new LatLng(center.get(0).getAsDouble(), center.get(1).getAsDouble());
            LatLng lastPos = new LatLng(location.getLatitude(), location.getLongitude());
            double distance = SphericalUtil.computeDistanceBetween(lastPos, venuePos);
            // Appends ", " so the distance text follows the address.
            addressView.setText(address + ", ");
            distanceView.setText(StringUtils.stringLocalizedForDistance(distance, context));
            distanceView.setVisibility(View.VISIBLE);
        }

        TextView phoneView = (TextView) vg.findViewById(R.id.chat_venue_phone);
        String phone = tag.phone.eval(postContext);
        boolean hasPhone = !StringUtils.isEmpty(phone);
        if (hasPhone) {
            phoneView.setText(phone);
            phoneView.setVisibility(View.VISIBLE);
        } else {
            phoneView.setVisibility(View.GONE);
        }

        // The rating spacer needs both rating and price. The price spacer needs the phone plus
        // either rating or price.
        vg.findViewById(R.id.chat_venue_space_rating).setVisibility(hasRating && hasPrice? View.VISIBLE : View.GONE);
        vg.findViewById(R.id.chat_venue_space_price).setVisibility((hasRating||hasPrice)&&hasPhone? View.VISIBLE : View.GONE);

        View.OnClickListener onClickListener = null;

        // With no URL the listener stays null, which also clears click handling on the card.
        if (!StringUtils.isEmpty(url)) {
            final Uri uri = Uri.parse(url);
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            };
            // Runs after the distance step, so the address link also covers the appended ", ".
            makeUnstyledLink(nameTextView, url);
            makeUnstyledLink(addressView, url);
        }
        vg.setOnClickListener(onClickListener);

        return vg;
    }

    /**
     * Wraps the view's current text in an UnstyledURLSpan and installs LinkMovementMethod so the
     * span receives taps. It reads getText, so it must run after the text is set.
     */
    private static void makeUnstyledLink(TextView nameTextView, String url) {
        UnstyledURLSpan unstyledURLSpan = new UnstyledURLSpan(url);
        SpannableString s = SpannableString.valueOf(nameTextView.getText());
        s.setSpan(unstyledURLSpan, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        nameTextView.setText(s);
        nameTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
