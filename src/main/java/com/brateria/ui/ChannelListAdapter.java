/*
 * Backs a filterable Android list of channel rows: subscriptions, invitations and conversation
 * starters, plus an optional contacts-upload row and an optional contacts-inviter row at the end.
 * The inner Model keeps the full channel list and the currently shown, possibly filtered, list;
 * getCount, getItem and getItemId read from it. getView picks a per-type builder that inflates or
 * reuses a row, attaches a holder as the view tag and binds it. Elevation, shadow backgrounds and
 * padding depend on neighbouring row types. Clicks go back through the tag holders to two
 * callbacks, and the filter search fills a cache of bolded names that every holder reads through
 * the shared name provider.
 */
package com.brateria.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.brateria.DasherApplication;
import com.brateria.model.NotificationStatus;
import com.brateria.model.User;
import com.brateria.model.flow.ChannelListItem;
import com.brateria.model.flow.impl.AvatarImageImpl;
import com.brateria.model.flow.impl.ConversationStarterChannelListItemImpl;
import com.brateria.model.flow.impl.ImageAvatarImageImpl;
import com.brateria.ui.util.AvatarUtils;
import com.brateria.util.CollectionUtils;
import com.brateria.util.StringUtils;
import com.brateria.util.UuidUtils;

import im.dasher.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import rx.functions.Action2;

/**
 * Rows are recycled by type, so each builder may assume a non-null convertView carries the holder
 * its own type created. The adapter is its own click listener for every row button and returns a
 * single filter instance from getFilter.
 */
public class ChannelListAdapter extends BaseAdapter implements View.OnClickListener, Filterable {

    /**
     * Elevation levels are in dp. setElevation converts them to pixels on API 21 and later, and on
     * older APIs uses a background drawable instead.
     */
    public static final int ELEVATION_CONVERSATION_STARTER_DP = 0;
    public static final int ELEVATION_INVITATION_BACKGROUND_DP = 1;
    public static final int ELEVATION_INVITATION_CARD_DP = 2;
    public static final int ELEVATION_INVITER_DP = 0;
    public static final int ELEVATION_SUBSCRIPTION_DP = 1;

    /**
     * Results of surroundedByLowerLevels. They tell where a card-like row borders a lower row,
     * which is a conversation starter, an inviter or the list end. They select the padding in
     * setDynamicPadding and the shadow drawable in shadowFallbackFromSurroundedValue.
     */
    private static final int LOWER_ELEVATION_NO_SURROUNDED = 0;
    private static final int LOWER_ELEVATION_ON_NEXT = 1;
    private static final int LOWER_ELEVATION_ON_PREVIOUS = -1;
    private static final int LOWER_ELEVATION_SURROUNDED = 2;
    /**
     * Resolved colours are cached in static fields on first use, so every adapter instance shares
     * them after the first lookup.
     */
    private static Integer COLOR_BLACK_60;
    private static Integer COLOR_SOFT_GREY;

    /**
     * One bold span is shared by every highlighted name that highlite builds.
     */
    private final StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);

    /**
     * Held weakly. The filter reads it on its worker thread to reach the user manager, and it
     * checks for null first so a collected context just skips contact matching.
     */
    private WeakReference<Context> contextWR;

    private Model model;
    private ChannelListFilter filter;
    private ChannelListItemStyledNameProvider styledNameProvider;

    /**
     * Both callbacks receive an id and a flag. For invitations the id is a channel UUID, with true
     * meaning accept and false meaning block. For conversation starters it is a user UUID, with
     * true meaning start and false meaning dismiss.
     */
    private final Action2<String, Boolean> onInvitationResponse;
    private final Action2<String, Boolean> onConversationStarterResponse;


    public ChannelListAdapter(Context context,Action2<String, Boolean> onInvitationResponse,Action2<String, Boolean> onConversationStarterResponse) {
        contextWR = new WeakReference<>(context);
        // Loads the soft grey colour now. toAvatarImage falls back to the cached Integer when the
        // context is gone, and unboxing it while still unset would throw.
        getGreyedOutColor(context);
        model = new Model();
        this.onInvitationResponse = onInvitationResponse;
        this.onConversationStarterResponse = onConversationStarterResponse;
        filter = new ChannelListFilter();
        styledNameProvider = new ChannelListItemStyledNameProvider();
    }

    @Override
    public int getCount() {
        return model.size();
    }

    @Override
    public Object getItem(int position) {
        return model.get(position);
    }

    @Override
    public long getItemId(int position) {
        return model.getItemId(position);
    }

    /**
     * Returns five, one per ViewType value. getItemViewType returns ordinals, so every ordinal
     * must stay below this count.
     */
    @Override
    public int getViewTypeCount() {
        return ViewType.values().length;
    }
    /**
     * Ids stay stable because they come from channel or user UUIDs in Model.getItemId, or from
     * fixed ordinals for the two extra rows.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }
    @Override
    public int getItemViewType(int position) {
        Object item = model.get(position);

        // Any object that is none of the first four types is reported as the upload row, which
        // matches Model.get returning uploadItem or inviterItem past the channel list.
        return
            item instanceof ChannelListItem.Subscription ? ViewType.SUBSCRIPTION.ordinal() :
            item instanceof ChannelListItem.Invitation ? ViewType.INVITATION.ordinal() :
            item instanceof ChannelListItem.ConversationStarter ? ViewType.CONVERSATION_STARTER.ordinal() :
            item instanceof ContactsInviterListItem ? ViewType.CONTACTS_INVITER.ordinal() :
            ViewType.CONTACTS_UPLOAD.ordinal();
    }
    /**
     * Each branch hands off to a type-specific builder. An unknown item type would return
     * convertView unchanged, which can be null.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        Object item = getItem(position);
        View view = convertView;
        if (item instanceof ChannelListItem.Subscription) {
            view = getViewSubscription(context, convertView, parent, position, (ChannelListItem.Subscription)item);
        } else if (item instanceof ChannelListItem.Invitation) {
            view = getViewInvitation(context, convertView, parent, position, (ChannelListItem.Invitation)item);
        } else if (item instanceof ChannelListItem.ConversationStarter) {
            view = getViewConversationStarter(context, convertView, parent, position, (ChannelListItem.ConversationStarter)item);
        } else if (item instanceof ContactsInviterListItem) {
            view = getViewContactsInviter(context, convertView, parent);
        } else if (item instanceof ContactsUploadListItem) {
            view = getViewContactsUpload(context, convertView, parent);
        }
        return view;
    }

    /**
     * Builds a conversation starter row. The divider depends on the next row, the reuse shortcut
     * skips rebinding when nothing shown has changed, and disabled items get a compact
     * search-result layout.
     */
    private View getViewConversationStarter(Context context, View convertView, ViewGroup parent, int position, ChannelListItem.ConversationStarter item) {
        ConversationStarterHolder.DividerType dividerType;

        // Divider rule: the last row in the list gets a full-width divider; a row followed by
        // another starter, the inviter or the upload row gets an indented divider; a row followed
        // by a subscription or invitation gets none.
        if (position == getCount()-1) {
            dividerType = ConversationStarterHolder.DividerType.LAST_ONE;
        } else {
            ViewType next = ViewType.values()[getItemViewType(position+1)];

            if (CollectionUtils.in(next, ViewType.CONVERSATION_STARTER, ViewType.CONTACTS_INVITER, ViewType.CONTACTS_UPLOAD)) {
                dividerType = ConversationStarterHolder.DividerType.BETWEEN_ITEMS;
            } else {
                dividerType = ConversationStarterHolder.DividerType.NONE;
            }
        }

        //reuse if possible
        if (convertView != null) {
            // The cast relies on recycling by view type, so this view was created by this method.
            ConversationStarterHolder holder = (ConversationStarterHolder) convertView.getTag();
            // Reusing needs both the same item instance and the same displayed text. Comparing
            // against the styled name forces a rebind when a new filter query changes the bold
            // highlight on an otherwise unchanged row.
            if (holder.item == item && holder.textView_name.getText().equals(styledNameProvider.styledName(item))) {
                holder.applyDivider(dividerType);
                return convertView;
            }
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.channellist_item_conversation_starter, parent, false);

            ViewCompat.setElevation(convertView, ELEVATION_CONVERSATION_STARTER_DP);
        }

        //apply view holder
        ConversationStarterHolder holder = new ConversationStarterHolder(convertView, item,styledNameProvider);
        // A fresh holder is built on every rebind, because the holder's item field is final and
        // keeps the bound item.
        convertView.setTag(holder);

        holder.apply();
        holder.applyDivider(dividerType);

        //update view depending if the item is enabled or not.
        boolean isSearchItem = !item.isEnabled();

        // Disabled items are rendered as search results, such as the synthetic starters the filter
        // creates from group members. They hide both buttons so the row can take the click
        // instead.
        holder.button_dismiss.setVisibility(isSearchItem ? View.GONE : View.VISIBLE);
        holder.button_start.setVisibility(isSearchItem ? View.GONE : View.VISIBLE);

        // The height is set on the parent of whole_view, not on whole_view itself. Normal and
        // search rows use different fixed heights from dimension resources.
        ViewGroup.LayoutParams layoutParams = ((View)holder.whole_view.getParent()).getLayoutParams();
        if (!isSearchItem) {
            layoutParams.height = context.getResources().getDimensionPixelSize(R.dimen.height_conversation_starter);

            // Listeners are swapped in both branches because a recycled view may have been bound
            // in the other mode before. A normal row must not react to a tap on its body, and a
            // search row must not react to its hidden buttons.
            holder.whole_view.setOnClickListener(null);
            holder.whole_view.setClickable(false);

            holder.button_start.setOnClickListener(this);
            holder.button_dismiss.setOnClickListener(this);
        } else {
            layoutParams.height = context.getResources().getDimensionPixelSize(R.dimen.height_search_conversation_starter);

            holder.button_start.setOnClickListener(null);
            holder.button_dismiss.setOnClickListener(null);

            holder.whole_view.setOnClickListener(this);
            holder.whole_view.setClickable(true);

            // Overrides the prompt that holder.apply() just set from the item source, so this must
            // run after apply().
            holder.textView_sub.setText(R.string.tap_for_conversation);
        }

        return convertView;
    }

    private View getViewSubscription(Context context, View convertView, ViewGroup parent, int position, ChannelListItem.Subscription item) {
        //try reuse if possible
        boolean surroundedByThis =
                position < (getCount()-1) &&
                getItemViewType(position+1) == ViewType.SUBSCRIPTION.ordinal();

        // surroundedByThis is true only when the next row is also a subscription, so the divider
        // only separates consecutive subscriptions. The instanceof check makes any other tag fall
        // through to a fresh inflate.
        if (convertView != null && convertView.getTag() instanceof SubscriptionHolder) {
            SubscriptionHolder holder = (SubscriptionHolder) convertView.getTag();

            // The same item instance with the same displayed name means nothing in the row
            // changed; only the divider and the shadow, which depend on the neighbouring rows,
            // are refreshed.
            if (keepSameView(holder.item, item, holder.textView_name)) {
                // On reuse the neighbour-dependent state is recomputed because the same item can
                // move next to different rows when the list or the filter changes.
                holder.applyDivider(surroundedByThis);
                holder.surroundedByLowerLevels = surroundedByLowerLevels(position);
                // The shadow is applied to the parent of the name view rather than the row root.
                setElevation(context, (View)holder.textView_name.getParent(), ELEVATION_SUBSCRIPTION_DP, shadowFallbackFromSurroundedValue(holder.surroundedByLowerLevels));
                return convertView;
            }
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.channellist_item_subscription, parent, false);
        }

        //apply view holder
        SubscriptionHolder holder = new SubscriptionHolder(convertView, item,styledNameProvider);
        convertView.setTag(holder);

        //use holder to apply elevation
        holder.surroundedByLowerLevels = surroundedByLowerLevels(position);

        // apply() reads surroundedByLowerLevels to choose the shadow background, so the field must
        // be set before this call.
        holder.apply();
        holder.applyDivider(surroundedByThis);

        return convertView;
    }

    /**
     * The inviter and upload rows have no bound data; a recycled view is returned as is.
     */
    private View getViewContactsInviter(Context context, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.channellist_item_contacts_inviter, parent, false);
        }

        return convertView;
    }

    private View getViewContactsUpload(Context context, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.channellist_item_contacts_upload, parent, false);
        }

        return convertView;
    }

    /**
     * Returns null for positions outside 0..getCount()-1, so the neighbour checks can ask about
     * the rows before the first and after the last without bounds checks.
     */
    private Object getItemSafe(int position) {
        if (position >= 0 && position < getCount()) return getItem(position);
        return null;
    }

    private View getViewInvitation(Context context, View convertView, ViewGroup parent, int position, ChannelListItem.Invitation item) {
        //try reuse if possible
        InvitationHolder holder;

        // Computed once and used for both the background shadow and the padding, in the reuse path
        // and in the rebind path.
        int surroundedByValue = surroundedByLowerLevels(position);

        if (convertView != null) {
            holder = (InvitationHolder) convertView.getTag();

            if (keepSameView(holder.item, item, holder.textView_name)) {
                setElevation(context, convertView, ELEVATION_INVITATION_BACKGROUND_DP, shadowFallbackFromSurroundedValue(surroundedByValue));
                setDynamicPadding(context, convertView, surroundedByValue);
                return convertView;
            }
        } else {
            // Only on first inflation, the first child, the card, gets a higher elevation and the
            // card background as its pre-21 fallback. Recycled views keep that setting, so reuse
            // does not repeat it.
            convertView = LayoutInflater.from(context).inflate(R.layout.channellist_item_invitation, parent, false);

            //we set elevation to the card view, which stands for the only view that will be rendered.
            setElevation(context, ((ViewGroup) convertView).getChildAt(0), ELEVATION_INVITATION_CARD_DP, R.drawable.card_white_bg);
        }

        //apply view holder
        holder = new InvitationHolder(convertView, item,styledNameProvider);
        // Padding and height are applied after the holder is set. The row grows by the extra
        // padding on each side that borders a lower row.
        convertView.setTag(holder);

        //set padding dynamically to the item depending of its position (so that the card look has the space depending of surround items)
        setElevation(context, convertView, ELEVATION_INVITATION_BACKGROUND_DP, shadowFallbackFromSurroundedValue(surroundedByValue));

        setDynamicPadding(context, convertView, surroundedByValue);

        holder.apply();
        // Both buttons route to onClick. It tells them apart by comparing the clicked view with
        // button_accept, and anything else counts as block.
        holder.button_accept.setOnClickListener(this);
        holder.button_block.setOnClickListener(this);

        return convertView;
    }

    /**
     * True only when the row still shows the same item instance and its current styled name. A new
     * instance for the same channel, or a changed highlight, causes a full rebind.
     */
    private boolean keepSameView(ChannelListItem currentItem, ChannelListItem newItem, TextView textView_name) {
        return currentItem == newItem && textView_name.getText().equals(styledNameProvider.styledName(newItem));
    }

    /**
     * The dimensions are in pixels despite the variable name. Example with padding p=8 and base
     * height b=72: ON_PREVIOUS gives top padding 8 and height 80, ON_NEXT gives bottom padding 8
     * and height 80, SURROUNDED gives 8 on both sides and height 88, and any other value gives no
     * padding and height 72.
     */
    private void setDynamicPadding(Context context, View convertView, int surroundedByValue) {
        int verticalPaddingDp = (int) context.getResources().getDimension(R.dimen.channel_invitation_row_additional_padding_for_card);
        int baseHeight = (int) context.getResources().getDimension(R.dimen.channel_invitation_row_base_height);

        ViewGroup.LayoutParams lp = convertView.getLayoutParams();
        switch (surroundedByValue) {
        case LOWER_ELEVATION_ON_PREVIOUS:
            convertView.setPadding(0, verticalPaddingDp, 0, 0);
            lp.height = baseHeight + verticalPaddingDp;
            break;
        case LOWER_ELEVATION_ON_NEXT:
            convertView.setPadding(0, 0, 0, verticalPaddingDp);
            lp.height = baseHeight + verticalPaddingDp;
            break;
        case LOWER_ELEVATION_SURROUNDED:
            convertView.setPadding(0, verticalPaddingDp, 0, verticalPaddingDp);
            lp.height = baseHeight + (verticalPaddingDp * 2);
            break;
        case LOWER_ELEVATION_NO_SURROUNDED:
        default:
            convertView.setPadding(0, 0, 0, 0);
            lp.height = baseHeight;
            break;
        }

        // The layout params are set again so the view picks up the changed height.
        convertView.setLayoutParams(lp);
    }

    /**
     * The channel list is compared by reference, so only a new list instance replaces the model.
     * That path notifies and refilters inside updateChannels, which is why it does not set changed
     * here. The flag changes trigger one notification between them.
     */
    public void onChannelsUpdate(List<ChannelListItem> allChannels, boolean showInvite, boolean showUploadContacts) {
        boolean changed = false;
        if (model.allChannels != allChannels) {
            model.updateChannels(allChannels);
        }
        if (model.showUploadContacts != showUploadContacts) {
            model.showUploadContacts = showUploadContacts;
            changed = true;
        }

        if (model.showInvite != showInvite) {
            model.showInvite = showInvite;
            changed = true;
        }

        if (changed) notifyDataSetChanged();
    }

    /**
     * On API 21 and later the level is converted from dp to pixels with the display density and
     * applied as elevation. Below 21 the drawable is used instead, and 0 means leave the
     * background alone.
     */
    public static void setElevation(Context context, View convertView, int level, int backgroundResId) {
        if (Build.VERSION.SDK_INT < 21) {
            if (backgroundResId != 0) convertView.setBackgroundResource(backgroundResId);
        } else ViewCompat.setElevation(convertView, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, level, context.getResources().getDisplayMetrics()));
    }

    /**
     * Looks at the rows on both sides. If the next row exists and is not level zero: a level-zero
     * previous row gives ON_PREVIOUS, otherwise NO_SURROUNDED. If there is no next row or it is
     * level zero: a level-zero previous row gives SURROUNDED, otherwise ON_NEXT. Example: an
     * invitation that is last in the list and preceded by a conversation starter gets SURROUNDED.
     */
    private int surroundedByLowerLevels(int position) {
        Object next = getItemSafe(position+1);
        Object prev = getItemSafe(position-1);

        if (next != null && !isLevelZero(next)) {
            if (prev != null && isLevelZero(prev)) return LOWER_ELEVATION_ON_PREVIOUS;
            return LOWER_ELEVATION_NO_SURROUNDED;
        } else if (prev != null && isLevelZero(prev)) return LOWER_ELEVATION_SURROUNDED;

        return LOWER_ELEVATION_ON_NEXT;
    }
    /**
     * Only conversation starters and the inviter row count as level zero. The upload row,
     * subscriptions and invitations do not.
     */
    private boolean isLevelZero(Object item) {
        return
            item instanceof ChannelListItem.ConversationStarter ||
            item instanceof ContactsInviterListItem;
    }

    /**
     * Finds which holder owns the clicked view by walking up its parents. Invitation holders are
     * tried first. Inside a starter row, anything other than the dismiss button, including the
     * whole row in search mode, counts as start.
     */
    @Override
    public void onClick(View v) {
        InvitationHolder invitationHolder = findHolder(v, InvitationHolder.class);
        if (invitationHolder != null) {
            String channelUuid = invitationHolder.item.channelUuid();
            if (invitationHolder.button_accept == v) doInvitationAccept(channelUuid);
            else doInvitationBlock(channelUuid);
        } else {
            ConversationStarterHolder starterHolder = findHolder(v, ConversationStarterHolder.class);
            if (starterHolder != null) {
                final String userUuid = starterHolder.item.userUuid();
                if (starterHolder.button_dismiss == v) {
                    // The animated dismiss uses ViewPropertyAnimator.withEndAction, which needs
                    // API 16, so older devices call the callback directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) animateRowDismiss(v, userUuid);
                    else doConversationStarterDismiss(userUuid);
                } else doConversationStarterStart(userUuid);
            }
        }
    }
    /**
     * Fades the row out over 500 ms, then reports the dismiss, then fades the same view back in
     * over 3 s. The row view is recycled by the list, so its alpha has to return to 1 or the view
     * would stay invisible when reused.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void animateRowDismiss(View v, final String userUuid) {
        // This assumes the dismiss button sits inside a view whose tag is a
        // ConversationStarterHolder; a null result here would fail on the next lines.
        final View rowView = findViewWhoseHolderIs(v, ConversationStarterHolder.class);

        rowView.getHeight();

        rowView.animate()
                .setDuration(500)
                .alpha(0).withEndAction(new Runnable() {
            @Override
            public void run() {

                doConversationStarterDismiss(userUuid);

                rowView.animate()
                        .setDuration(3000)
                        .alpha(1);
            }
        });
    }
    /**
     * Recursive search from v up through its parents for the first view whose tag is an instance
     * of holderClazz. It stops with null at a ListView parent or at a parent that is not a View.
     */
    private View findViewWhoseHolderIs(View v, Class holderClazz) {
        Object tag = v.getTag();
        View pRef = null;
        if (!holderClazz.isInstance(tag)) {
            ViewParent p = v.getParent();
            if (p instanceof ListView) {
                pRef = null;
            } else if (p instanceof View) {
                pRef = findViewWhoseHolderIs((View)p, holderClazz);
            }
        } else pRef = v;
        return pRef;
    }

    /**
     * Same upward walk as findViewWhoseHolderIs, but returns the tag instead of the view. The
     * unchecked cast is sound because the tag has passed holderClazz.isInstance.
     */
    private <T extends ItemHolder> T findHolder(View v, Class<T> holderClazz) {
        Object tag = v.getTag();
        ItemHolder h = null;
        if (holderClazz.isInstance(tag)) {
            h = (ItemHolder) tag;
        } else {
            ViewParent p = v.getParent();
            if (p instanceof ListView) {
                h = null;
            } else if (p instanceof View) {
                h = findHolder((View)p, holderClazz);
            }
        }
        return (T) h;
    }

    private void doInvitationAccept(String channelUuid) {
        onInvitationResponse.call(channelUuid, true);
    }

    private void doInvitationBlock(String channelUuid) {
        onInvitationResponse.call(channelUuid, false);
    }

    private void doConversationStarterStart(String userUuid) {
        onConversationStarterResponse.call(userUuid, true);
    }
    private void doConversationStarterDismiss(String userUuid) {
        onConversationStarterResponse.call(userUuid, false);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Lazily caches the body text colour in a static field. The first caller's context resolves it
     * for all later instances.
     */
    private static int getBodyColor(Context context) {
        if (null == COLOR_BLACK_60) {
            COLOR_BLACK_60 = context.getResources().getColor(R.color.black_60);
        }
        return COLOR_BLACK_60;
    }

    private static int getGreyedOutColor(Context context) {
        if (null == COLOR_SOFT_GREY) {
            COLOR_SOFT_GREY = context.getResources().getColor(R.color.soft_grey);
        }
        return COLOR_SOFT_GREY;
    }

    /**
     * Shared holder base. It looks up the avatar, avatar background and user count views by the
     * ids each subclass passes, and binds them from the item.
     */
    private static class ItemHolder {
        final SimpleDraweeView imageView_avatar;
        final ImageView imageView_avatarBackground;
        final TextView textView_userCount;

        private final ChannelListItem item;

        /**
         * The view ids differ per row layout, so each subclass passes its own. A missing id would
         * make findViewById return null and apply() fail.
         */
        ItemHolder(View view,ChannelListItem item,int resIdImageView_avatar, int resIdImageView_avatarBackground, int resId_textView_userCount) {
            imageView_avatar = (SimpleDraweeView) view.findViewById(resIdImageView_avatar);
            imageView_avatarBackground = (ImageView) view.findViewById(resIdImageView_avatarBackground);
            textView_userCount = (TextView) view.findViewById(resId_textView_userCount);
            this.item = item;
        }

        /**
         * The count badge and its background are shown only for more than one user. INVISIBLE
         * rather than GONE keeps their space in the layout, so row alignment does not shift.
         */
        void apply() {
            AvatarUtils.applyAvatar(imageView_avatar, item.avatarImage());

            textView_userCount.setText(String.valueOf(item.userCount()));

            int visibility = View.INVISIBLE;
            if (item.userCount() > 1) visibility = View.VISIBLE;

            imageView_avatarBackground.setVisibility(visibility);
            textView_userCount.setVisibility(visibility);
        }
    }

    /**
     * Binds an invitation row: styled name, a prompt that depends on the user count, the update
     * time, and accept and block buttons enabled only for enabled items.
     */
    private static class InvitationHolder extends ItemHolder {
        final View rootView;
        final TextView textView_time;
        final TextView textView_name;
        final TextView textView_sub;
        final Button button_accept;
        final Button button_block;
        /**
         * This field hides the base class item, so the subclass keeps the typed Invitation while
         * ItemHolder.apply() uses the base reference to the same object.
         */
        final ChannelListItem.Invitation item;
        ChannelListItemStyledNameProvider styledNameProvider;

        InvitationHolder(View view,
                         ChannelListItem.Invitation item,
                         ChannelListItemStyledNameProvider styledNameProvider) {
            super(view,
                    item,
                    R.id.channellistinvitation_imageView_avatar,
                    R.id.channellistinvitation_imageView_avatarBackground,
                    R.id.channellistinvitation_textView_userCount);


            button_accept = (Button) view.findViewById(R.id.channellistinvitation_button_accept);
            button_block = (Button) view.findViewById(R.id.channellistinvitation_button_block);
            textView_name = (TextView) view.findViewById(R.id.channellistinvitation_textView_name);
            textView_sub = (TextView) view.findViewById(R.id.channellistinvitation_textView_sub);
            textView_time = (TextView) view.findViewById(R.id.channellistinvitation_textView_time);

            rootView = view;
            this.item = item;
            this.styledNameProvider = styledNameProvider;
        }


        @Override
        void apply() {
            super.apply();

            Context context = imageView_avatar.getContext();

            textView_name.setText(styledNameProvider.styledName(item));

            // A user count of 0 or 1 picks the one-to-one prompt, and 2 or more picks the group
            // prompt.
            String sub = context.getResources().getString(item.userCount() < 2
                    ? R.string.channel_list_invitation_prompt
                    : R.string.channel_list_invitation_prompt_group);
            textView_sub.setText(sub);
            String time = StringUtils.presentableDateString(item.updatedAt(), context);
            textView_time.setText(time);

            // Disabled items still show the buttons but they cannot be pressed; hiding them is
            // done only for conversation starters.
            boolean enabled = item.isEnabled();
            button_accept.setEnabled(enabled);
            button_block.setEnabled(enabled);
        }
    }

    /**
     * Binds a subscription row: unread badge, name, last post or a deleted notice, time, mute and
     * live-location indicators, and the shadow from surroundedByLowerLevels.
     */
    private static class SubscriptionHolder extends ItemHolder {
        final View view_divider;
        final TextView textView_time;
        final TextView textView_name;
        final TextView textView_summary;
        final TextView textView_unreadCount;
        final View view_muteIndicator;
        final View view_liveLocation;
        final ChannelListItem.Subscription item;
        ChannelListItemStyledNameProvider styledNameProvider;

        /**
         * Set by the adapter from surroundedByLowerLevels before apply() runs, and refreshed
         * directly on the reuse path.
         */
        int surroundedByLowerLevels;

        SubscriptionHolder(View view,
                           ChannelListItem.Subscription item,
                           ChannelListItemStyledNameProvider styledNameProvider) {
            super(view,
                    item,
                    R.id.channellistsubscription_imageView_avatar,
                    R.id.channellistsubscription_imageView_avatarBackground,
                    R.id.channellistsubscription_textView_userCount);


            textView_name = (TextView) view.findViewById(R.id.channellistsubscription_textView_name);
            textView_summary = (TextView) view.findViewById(R.id.channellistsubscription_textView_summary);
            textView_time = (TextView) view.findViewById(R.id.channellistsubscription_textView_time);
            textView_unreadCount = (TextView) view.findViewById(R.id.channellistsubscription_textView_unreadCount);
            view_divider = view.findViewById(R.id.channellistsubscription_view_divider);
            view_muteIndicator = view.findViewById(R.id.channellistsubscription_mute_indicator);
            view_liveLocation = view.findViewById(R.id.channellistsubscription_live_location);

            this.item = item;
            this.styledNameProvider = styledNameProvider;
        }

        @Override
        void apply() {
            super.apply();
            Context context = imageView_avatar.getContext();

            // A zero or negative unread count removes the badge with GONE, so the time and name
            // can use its space.
            boolean hasUnread = item.unreadCount() > 0;

            if (hasUnread) {
                textView_unreadCount.setText(String.valueOf(item.unreadCount()));
                textView_unreadCount.setVisibility(View.VISIBLE);
            } else {
                textView_unreadCount.setVisibility(View.GONE);
            }

            textView_name.setText(styledNameProvider.styledName(item));

            // A non-null deletedAt replaces the summary with a fixed string in the greyed-out
            // colour. Both branches set the colour because the view may be recycled from the other
            // state.
            if (item.deletedAt() == null) {
                textView_summary.setText(item.lastPostSummary());
                textView_summary.setTextColor(getBodyColor(context));
            } else {
                textView_summary.setText(context.getString(R.string.post_deleted));
                textView_summary.setTextColor(getGreyedOutColor(context));
            }

            String time = StringUtils.presentableDateString(item.updatedAt(), context);

            textView_time.setText(time);

            // Comparing from the constant side makes a null notification status count as not
            // muted.
            if (NotificationStatus.mute.equals(item.notificationStatus())) {
                view_muteIndicator.setVisibility(View.VISIBLE);
            } else {
                view_muteIndicator.setVisibility(View.GONE);
            }

            if (item.ongoingLiveLocation()) {
                view_liveLocation.setVisibility(View.VISIBLE);
            } else {
                view_liveLocation.setVisibility(View.GONE);
            }

            // Uses the parent of the name view as the surface, matching the reuse path in
            // getViewSubscription.
            setElevation(context, (View)textView_name.getParent(), ELEVATION_SUBSCRIPTION_DP, shadowFallbackFromSurroundedValue(surroundedByLowerLevels));
        }

        /**
         * INVISIBLE rather than GONE keeps the row height the same with or without the divider.
         */
        void applyDivider(boolean showDivider) {
            view_divider.setVisibility(showDivider ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Maps a surroundedByLowerLevels value to the pre-21 background drawable: top and bottom
     * shadow for SURROUNDED, top for ON_PREVIOUS, bottom for ON_NEXT, and a plain white background
     * for NO_SURROUNDED or any unknown value.
     */
    static int shadowFallbackFromSurroundedValue(int surroundedByLowerLevels) {
        int backgroundResId;
        switch (surroundedByLowerLevels) {
            case LOWER_ELEVATION_SURROUNDED:
                backgroundResId = R.drawable.subscription_shadow_top_bottom_bg;
                break;
            case LOWER_ELEVATION_ON_PREVIOUS:
                backgroundResId = R.drawable.subscription_shadow_top_bg;
                break;
            case LOWER_ELEVATION_ON_NEXT:
                backgroundResId = R.drawable.subscription_shadow_bottom_bg;
                break;
            case LOWER_ELEVATION_NO_SURROUNDED:
                backgroundResId = R.drawable.white_item_bg;
                break;
            default:
                backgroundResId = R.drawable.white_item_bg;
        }
        return backgroundResId;
    }

    /**
     * Runs the search on the Filter worker thread and publishes on the main thread. lastQuery is
     * kept so a new channel list can be filtered again with the same text.
     */
    private class ChannelListFilter extends Filter {

        /**
         * Starts empty, so the first refilter from updateChannels takes the no-query branch and
         * shows every channel.
         */
        private CharSequence lastQuery = "";

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Saved before any work, so a refilter triggered later repeats exactly this
            // constraint, including null or empty.
            lastQuery = constraint;
            //determine text in parameter and filter results
            FilterResults filterResults = new FilterResults();

            // Without a query the full list is returned and the name cache is cleared to null,
            // which removes every highlight. With a query, results are ordered by where the name
            // match starts, then by contact matches, then by conversation starters whose name
            // matched.
            List<ChannelListItem> channels = model.allChannels;
            Map<Long,CharSequence> styledNames = null;
            if (constraint != null && constraint.length() != 0) {
                styledNames = new ConcurrentHashMap<>();
                SparseArray<List<ChannelListItem>> matchingChannels = new SparseArray<>();
                List<ChannelListItem> matchingContactsChannel = new ArrayList<>();
                List<ChannelListItem> matchingConversationStartersChannel = new ArrayList<>();
                Set<User> matchingGroupsContacts = new HashSet<>();
                Set<User> directChannelsContacts = new HashSet<>();
                for (ChannelListItem item : channels) {
                    boolean matchContact = false;
                    if ( contextWR.get() != null
                            && item.userUuids() != null && !item.userUuids().isEmpty()) {
                        // Looks up the item's users in the user manager. A user whose name or
                        // username matches at a word start marks the item as a contact match.
                        // Non-pending members of group channels are collected as candidates for
                        // new starter rows, and members of direct channels are collected to rule
                        // those out.
                        for ( User user : DasherApplication.app(contextWR.get()).deps().userManager().getUsersNow(item.userUuids()) ) {
                            if (getStartIndexMatch(constraint, user.getName()) > -1
                                    || getStartIndexMatch(constraint, user.getUsername()) > -1) {
                                matchContact = true;
                                if (item.isGroup()) {
                                    if(!user.isPending()){
                                        matchingGroupsContacts.add(user);
                                    }
                                } else {
                                    directChannelsContacts.add(user);
                                }
                            }
                        }
                    }
                    // A name match puts the item into a bucket keyed by its start index, with
                    // starters kept separately, and bolds the match. Contact-only matches are used
                    // only when the name itself does not match.
                    int startMatch = getStartIndexMatch(constraint,item.name());
                    if (startMatch > -1) {
                        highlite(constraint,item,styledNames);
                        if (item instanceof ChannelListItem.ConversationStarter) {
                            matchingConversationStartersChannel.add(item);
                        } else {
                            // SparseArray keeps keys sorted, so iterating it later yields buckets
                            // by ascending start index. Example: for query "bo", "bob" (index 0)
                            // comes before "ann bo" (index 4) whatever their input order; items
                            // with the same index keep the input order.
                            List<ChannelListItem> matchingChannelItem = matchingChannels.get(startMatch);
                            if (matchingChannelItem == null) {
                                matchingChannelItem = new ArrayList<>();
                                matchingChannels.append(startMatch,matchingChannelItem);
                            }
                            matchingChannelItem.add(item);
                        }
                    } else {
                        if (matchContact) {
                            matchingContactsChannel.add(item);
                        }
                    }
                }
                //add contact and user groups
                for ( User user : matchingGroupsContacts) {
                    // Group members who already have a matching direct channel are skipped, so a
                    // person shows up only once. Each other member gets a new disabled
                    // conversation starter item, which getViewConversationStarter renders in
                    // search mode.
                    if (!directChannelsContacts.contains(user)) {
                        ChannelListItem newItem = new ConversationStarterChannelListItemImpl(
                                toAvatarImage(contextWR.get(),user),
                                user.getUuid(), user.getName(), false,user.getSource(),user.getCreatedAt());
                        highlite(constraint,newItem,styledNames);
                        matchingContactsChannel.add(newItem);
                    }
                }
                List<ChannelListItem> result = new ArrayList<>();
                // Puts the buckets together in key order, then appends contact matches and finally
                // matching starters.
                for (int i = 0; i < matchingChannels.size();i++) {
                    List<ChannelListItem> matchingChannelList = matchingChannels.get(matchingChannels.keyAt(i));
                    result.addAll(matchingChannelList);
                }

                result.addAll(matchingContactsChannel);
                result.addAll(matchingConversationStartersChannel);

                channels = result;
                filterResults.values = channels;
                filterResults.count = result.size();
            } else {
                filterResults.values = channels;
                filterResults.count = channels.size();
            }
            // The cache is replaced before publishResults runs, so rows bound from now on read the
            // new highlights. A null cache makes styledName return plain names.
            styledNameProvider.setCache(styledNames);
            return filterResults;
        }

        /**
         * Bolds the matched part of the name and stores it under the item's id. Example: name
         * "anna bell" and query "bell" give index 5 and a bold span over 5..9. When the name has
         * no word-start match the index is -1, setSpan throws, and the exception leaves the item
         * unhighlighted.
         */
        private void highlite(CharSequence constraint, ChannelListItem item, Map<Long, CharSequence> styledNames) {
            try {
                CharSequence name = item.name();
                int index = getStartIndexMatch(constraint,name);

                SpannableString sName = new SpannableString(name);
                sName.setSpan(styleSpan, index, constraint.length() + index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                styledNames.put(model.getItemId(item),sName);
            } catch (Exception ex) {
                //the highlight is skipped when the name does not contain the match
            }
        }

        /**
         * Filter.filter runs asynchronously, so the shown list is updated later in publishResults,
         * not on return.
         */
        void filterResultsWithLastQuery() {
            filter(lastQuery);
        }

        /**
         * Accepts a match only at the very start of the source or right after a space, and returns
         * the index where the matched text starts or -1. Example: source "anna bell" and fragment
         * "bell" give 5, but fragment "nna" gives -1 because it only occurs inside a word.
         */
        private int getStartIndexMatch(CharSequence fragment,CharSequence source) {
            if (source != null && fragment != null) {

                // We try to match the fragment pattern at the beginning of the name
                int firstIndex = StringUtils.indexOf(source, fragment,
                                                     true);
                if (firstIndex == 0) {
                    return 0;
                }

                // Else we try to match the fragment with a space before it
                int startNamePartIndex = StringUtils.indexOf(source, " " + fragment,
                                                             true);

                // The space-prefixed search finds the space, so 1 is added to point at the
                // fragment itself. A result of 0 would mean a leading space, which the first check
                // already covered.
                return startNamePartIndex > 0 ? startNamePartIndex + 1 : -1;
            }

            return -1;
        }


        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {
            // With no results the list is invalidated instead of changed. Model.size() also
            // returns 0 for an empty list, which hides the two extra rows too.
            model.channels = (List<ChannelListItem>) filterResults.values;

            if (filterResults.count == 0)
                notifyDataSetInvalidated();
            else
                notifyDataSetChanged();
        }
    }

    /**
     * The ordinals double as view type values and as the ids of the two extra rows, so reordering
     * or inserting values changes both.
     */
    enum ViewType {
        SUBSCRIPTION,
        INVITATION,

        CONVERSATION_STARTER,

        CONTACTS_INVITER,
        CONTACTS_UPLOAD
    }

    /**
     * Holds the full list from onChannelsUpdate and the shown list, which is either that same list
     * or the filter result. The upload and inviter rows are single fixed instances appended after
     * the channels when their flags are set.
     */
    private class Model {

        private final ContactsInviterListItem inviterItem;
        private final ContactsUploadListItem uploadItem = new ContactsUploadListItem();
        boolean showUploadContacts = false;
        boolean showInvite = false;

        /**
         * Both lists start as the same empty list, so before any update the adapter reports zero
         * rows whatever the flags say.
         */
        List<ChannelListItem> channels = Collections.emptyList();
        List<ChannelListItem> allChannels = Collections.emptyList();


        Model() {
            inviterItem = new ContactsInviterListItem();
        }

        int size() {
            if (channels == null || channels.isEmpty()) return 0;
            // The extra rows are counted only when at least one channel is shown. Example: 3
            // channels with both flags set give 5 rows; 0 channels give 0 rows.
            return channels.size() + (showInvite ? 1 : 0) + (showUploadContacts ? 1 : 0);
        }

        Object get(int position) {
            // Past the channels the upload row comes first when enabled, and every later position
            // returns the inviter. Example: with 3 channels and both flags, positions 3 and 4
            // return upload and inviter; with only showInvite, position 3 returns the inviter.
            return position < channels.size() ?
                    channels.get(position) :
                    (showUploadContacts && position == channels.size()) ? uploadItem : inviterItem;
        }

        long getItemId(int position) {
            // The extra rows use their ViewType ordinals as ids (4 for upload, 3 for inviter), and
            // channel rows use ids derived from UUIDs.
            return position >= channels.size() ?
                    (showUploadContacts && position == channels.size()) ?ViewType.CONTACTS_UPLOAD.ordinal() :ViewType.CONTACTS_INVITER.ordinal() :
                    getItemId(channels.get(position));
        }

        /**
         * Channels use their channel UUID. Conversation starters without one, such as the filter's
         * synthetic items, fall back to the user UUID. Any other item without a channel UUID
         * throws, because no stable id can be built.
         */
        long getItemId(ChannelListItem item) {
            long itemId;
            String uuid = item.channelUuid();
            if (!StringUtils.isBlank(uuid)) {
                itemId = UuidUtils.toPseudoId(uuid);
            } else {
                if (item instanceof ChannelListItem.ConversationStarter) {
                    itemId = UuidUtils.toPseudoId(((ChannelListItem.ConversationStarter)item).userUuid());
                } else throw new RuntimeException("Cannot generate itemId for " + item);
            }
            return itemId;
        }

        /**
         * Shows the whole new list at once and notifies, then asks the filter to apply the last
         * query again. Until that asynchronous result is published, an active search briefly shows
         * the unfiltered list.
         */
        void updateChannels(List<ChannelListItem> allChannels) {
            this.allChannels = allChannels;
            this.channels = allChannels;
            notifyDataSetChanged();
            filter.filterResultsWithLastQuery();
        }
    }

    /**
     * Marker types for the two extra rows; only their class is checked.
     */
    static class ContactsInviterListItem {}
    static class ContactsUploadListItem {}

    /**
     * Binds a conversation starter row: styled name, a prompt chosen by the user's source, buttons
     * enabled by item state, and one of three divider styles.
     */
    static class ConversationStarterHolder extends ItemHolder {
        public enum DividerType {
            NONE, BETWEEN_ITEMS, LAST_ONE
        }

        /**
         * The indented left margin for between-items dividers, resolved once from a dimension
         * resource and shared by every holder.
         */
        private static Integer DIVIDER_BETWEEN_ITEMS_LEFT_MARGIN;

        final RelativeLayout whole_view;
        final View view_divider;
        final TextView textView_time;
        final TextView textView_name;
        final TextView textView_sub;
        final Button button_start;
        final Button button_dismiss;
        final ChannelListItem.ConversationStarter item;
        ChannelListItemStyledNameProvider styledNameProvider;

        ConversationStarterHolder(View view,
                                  ChannelListItem.ConversationStarter item,
                                  ChannelListItemStyledNameProvider styledNameProvider) {
            super(view,
                    item,
                    R.id.channelliststarter_imageView_avatar,
                    R.id.channelliststarter_imageView_avatarBackground,
                    R.id.channelliststarter_textView_userCount);
            whole_view = (RelativeLayout) view.findViewById(R.id.channelliststarter);
            button_start = (Button) view.findViewById(R.id.channelliststarter_button_start);
            button_dismiss = (Button) view.findViewById(R.id.channelliststarter_button_dismiss);
            textView_name = (TextView) view.findViewById(R.id.channelliststarter_textView_name);
            textView_sub = (TextView) view.findViewById(R.id.channelliststarter_textView_sub);
            textView_time = (TextView) view.findViewById(R.id.channelliststarter_textView_time);
            view_divider = view.findViewById(R.id.channelliststarter_view_divider);


            this.item = item;

            // Must run before applyDivider, because the BETWEEN_ITEMS case unboxes this static
            // field.
            initDividerBetweenItemsleftMargin(view.getContext());

            this.styledNameProvider = styledNameProvider;
        }

        @Override
        void apply() {
            super.apply();

            textView_name.setText(styledNameProvider.styledName(item));

            // Two fixed source values each select their own prompt, and any other value, including
            // null, gets the generic prompt. The checks call equals on the literals, so a null
            // source is safe.
            if ("upload".equals(item.source())) {
                textView_sub.setText(R.string.channel_list_starter_prompt_upload);
            } else if ("facebook".equals(item.source())) {
                textView_sub.setText(R.string.channel_list_starter_prompt_facebook);
            } else {
                textView_sub.setText(R.string.channel_list_starter_prompt);
            }

            boolean enabled = item.isEnabled();
            button_start.setEnabled(enabled);
            button_dismiss.setEnabled(enabled);
        }

        /**
         * NONE hides the divider but keeps its space. BETWEEN_ITEMS shows it indented past the
         * avatar, and LAST_ONE shows it full width. The margin is set in both visible cases
         * because a recycled view may carry the other value.
         */
        void applyDivider(DividerType dividerType) {
            switch (dividerType) {
            case NONE:
                view_divider.setVisibility(View.INVISIBLE);
                break;
            case BETWEEN_ITEMS:{
                view_divider.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view_divider.getLayoutParams();

                //left margin from horizontal_margin_w_avatar_and_margins
                params.leftMargin = DIVIDER_BETWEEN_ITEMS_LEFT_MARGIN;

                view_divider.setLayoutParams(params);
            } break;
            case LAST_ONE:{
                view_divider.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view_divider.getLayoutParams();

                params.leftMargin = 0;

                view_divider.setLayoutParams(params);
            }

            break;
            }
        }

        private static int initDividerBetweenItemsleftMargin(Context context) {
            if (null == DIVIDER_BETWEEN_ITEMS_LEFT_MARGIN) {
                DIVIDER_BETWEEN_ITEMS_LEFT_MARGIN = (int) context.getResources().getDimension(R.dimen.horizontal_margin_w_avatar_and_margins);
            }
            return DIVIDER_BETWEEN_ITEMS_LEFT_MARGIN;
        }
    }

    /**
     * Builds the avatar for a synthetic starter item. It uses a colour from the user's name when a
     * context is available, otherwise the cached soft grey, and it includes an image only when the
     * user has a non-empty image URL.
     */
    private AvatarImageImpl toAvatarImage(Context context, User user) {
        int backgroundColor;
        if ( context != null ) {
            backgroundColor = AvatarUtils.getColor(user.getName(), context);
        } else {
            backgroundColor = COLOR_SOFT_GREY;
        }

        String initials = AvatarUtils.genInitials(user);
        String avatarUrl = user.getImageUrl();

        return !StringUtils.isEmpty(avatarUrl)
                ?
                new ImageAvatarImageImpl(backgroundColor, initials, avatarUrl)
                :
                new AvatarImageImpl(backgroundColor, initials);
    }

    /**
     * Gives every holder the name to display: the bold-highlighted version from the filter's cache
     * when there is one for the item's id, otherwise the plain name.
     */
    private class ChannelListItemStyledNameProvider {
        private Map<Long,CharSequence> mStyledNamesCache;

        void setCache( Map<Long,CharSequence> cache ) {
            mStyledNamesCache = cache;
        }

        public CharSequence styledName(ChannelListItem item) {
            CharSequence name = item.name();
            Map<Long,CharSequence> cache = mStyledNamesCache;
            // The field is read once into a local, so both lookups use the same map even if the
            // filter replaces it meanwhile. Ids come from Model.getItemId, so an item with no
            // usable UUID would throw here as well.
            if ( cache != null && cache.containsKey(model.getItemId(item)) ) {
                name = cache.get(model.getItemId(item));
            }
            return name;
        }

    }
}
