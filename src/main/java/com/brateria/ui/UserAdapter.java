/*
 * Feeds a list of selectable users: a friends header, the sorted contacts, then a hint row or an
 * others header, then the sorted people, and offers fast-scroll letter sections for the contacts
 * part. Callers load rows through addAllContacts, addAllUsers and setFullContactsList, toggle
 * ticks by ContactKey and switch the people part with setPeopleVisible, and each of these ends in
 * notifyDataSetChanged. That override rebuilds the sections and picks an indexer before the list
 * queries getCount, getItemViewType, getItem and getView again. Selection flags live in two maps
 * keyed by ContactKey that are never cleared here, so a user kept across reloads keeps its tick.
 */
package com.brateria.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.view.MarginLayoutParamsCompat;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.brateria.data.Contact;
import com.brateria.data.ContactKey;
import com.brateria.model.User;
import com.brateria.ui.util.AvatarUtils;
import com.brateria.ui.util.UserUtils;
import com.brateria.util.StringUtils;
import com.brateria.util.TaggedLog;
import com.brateria.util.ViewUtils;

import im.dasher.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UserAdapter extends BaseAdapter implements SectionIndexer {

    private static final TaggedLog log = TaggedLog.of(UserAdapter.class);

    /**
     * Set by the last addAllContacts or addAllUsers call; together with peopleVisible it decides
     * whether the row after the contacts is a hint, an others header or absent.
     */
    private boolean isFiltered = false;
    /**
     * Held weakly so the adapter does not keep the Context reachable; getView returns null once it
     * has been collected.
     */
    private WeakReference<Context> contextRef;

    /**
     * Selection flags for contact rows; addAllContacts adds false only for unseen keys, and no
     * entry is removed, so a tick survives a reload of the list.
     */
    private Map<ContactKey, Boolean> selectedContacts;
    /**
     * Same for people rows; selectUser and unselectUser write here for any key not already in
     * selectedContacts, even one that no row has.
     */
    private Map<ContactKey, Boolean> selectedPeople;

    /**
     * When true the others header shows and sections are turned off; setting it false also empties
     * people.
     */
    private boolean peopleVisible = false;

    /**
     * One bold span handed to every phone contact row when styling its chosen number and label.
     */
    private final StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);

    private SectionIndexer mZeroSectionIndexer = new ZeroSectionIndexer();
    private SectionIndexer mFriendsSectionIndexer = new FriendsSectionIndexer();
    /**
     * Indexer the SectionIndexer methods delegate to; notifyDataSetChanged switches it between the
     * zero and friends indexers.
     */
    private SectionIndexer mSectionIndexer = mZeroSectionIndexer;
    /**
     * Maps each section label to the position of its first row; null until updateSections first
     * runs, which only happens while people are hidden.
     */
    private Map<String,Integer> sectionPositionMap;
    private String[] sections = null;
    /**
     * Start positions parallel to sections, ascending because they are added in list order.
     */
    private Integer[] sectionsPositions = null;

    public UserAdapter(Context context) {
        super();
        this.contextRef = new WeakReference<>(context);
        selectedContacts = new HashMap<>();
        selectedPeople = new HashMap<>();
    }


    /**
     * Rows under the friends header, resorted after every change.
     */
    private List<User> contacts = new ArrayList<>();
    private List<User> people = new ArrayList<>();
    /**
     * Used only for uuid membership checks and the emptiness query; setFullContactsList appends
     * without clearing.
     */
    private List<User> fullContactsList = new ArrayList<>();

    /**
     * Builds or refills one row: the view type picks the layout, a newly inflated view gets extra
     * end margin on its selection marker, the holder is reset and then filled for the row type;
     * hint rows have no holder and are returned as inflated.
     */
    @Override
    public View getView(int position, View v, ViewGroup parent) {
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }

        final int viewType = getItemViewType(position);
        // Valid because getItemViewType only returns ViewType ordinals.
        ViewType vt = ViewType.values()[viewType];

        if (v == null) {
            v = LayoutInflater.from(context).inflate(vt.layoutResId, parent, false);
            View selectView = v.findViewById(R.id.user_selected_layout);
            // leave room for the scrollbar next to the selection marker
            if (selectView != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) selectView.getLayoutParams();
                int margedValue = context.getResources().getDimensionPixelSize(R.dimen.horizontal_margin_w_scroll_space);
                layoutParams.rightMargin = margedValue;
                // Setting the end margin as well covers layouts where end is not the right side.
                MarginLayoutParamsCompat.setMarginEnd(layoutParams, margedValue);
                selectView.setLayoutParams(layoutParams);

            }
        }

        ViewHolder h = createOrGetViewHolder(v, vt);

        // Cleanup resets everything the setup methods only change in some cases (tick, SMS label,
        // sub line), so a recycled row keeps nothing from its last use; hint rows yield a null
        // holder and skip this.
        if (h != null) {
            h.cleanup();
        }

        switch (vt) {
            case SEPARATOR:
                setupSeparatorRow(position, context, h);
                break;
            case USER:
                setupUserRow(position, (UserViewHolder) h);
                break;
            case HINT:
                break;
            default:
                throw new IllegalArgumentException("unsupported ViewType: " + vt);
        }


        return v;
    }

    /**
     * For a phone Contact the SMS label shows only while the row is unselected, and the sub line
     * shows the chosen number only when an index is set; for other users the sub line shows the
     * styled username when there is one.
     */
    private void setupUserRow(int position, UserViewHolder u) {
        User user = (User) getItem(position);
        boolean isSelectedUser = checkSelectedUser(user, u);
        AvatarUtils.applyAvatar(u.imageView, user);
        u.imageView.setVisibility(View.VISIBLE);
        u.textView.setText(user.getStyledName());
        if (user instanceof Contact) {
            Contact contact = (Contact) user;
            if (!isSelectedUser) {
                u.viaSMSView.setVisibility(View.VISIBLE);
            }

            // -1 is the none-chosen value written by unsetupContactPhone.
            if (contact.getPhoneSelectedIdx() > -1) {
                u.userNameSubView.setVisibility(View.VISIBLE);
                CharSequence phoneContactInfo = contact.formatSimpleSelectedPhoneAndLabelStyled(styleSpan);
                u.userNameSubView.setText(phoneContactInfo);
            }
        } else {
            CharSequence username = UserUtils.displayStyledUsername(user, u.userNameSubView.getContext());
            if (username != null) {
                u.userNameSubView.setText(username);
                u.userNameSubView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Position 0 is always the friends heading, left visible by cleanup; any other separator is
     * the others heading, shown with its top line only while people are visible.
     */
    private void setupSeparatorRow(int position, Context context, ViewHolder h) {
        SeparatorViewHolder s = (SeparatorViewHolder) h;

        String headerText = "";
        if (position == 0) {
            headerText = context.getString(R.string.new_chat_friends_heading);
        } else {
            headerText = context.getString(R.string.new_chat_others_heading);
            if (peopleVisible) {
                s.textView.setVisibility(View.VISIBLE);
                s.lineTop.setVisibility(View.VISIBLE);
            } else {
                s.textView.setVisibility(View.GONE);
                s.lineTop.setVisibility(View.GONE);

            }
        }

        s.textView.setText(headerText);
    }

    /**
     * Checks selectedContacts first, then selectedPeople; a key in neither leaves the tick as
     * cleanup set it (invisible) and counts as unselected.
     */
    private boolean checkSelectedUser(User user, UserViewHolder viewHolder) {
        boolean isSelectedUser = false;
        ContactKey key = ContactKey.fromUser(user);

        if (selectedContacts.containsKey(key)) {
            if (selectedContacts.get(key)) {
                viewHolder.tickView.setVisibility(View.VISIBLE);
                isSelectedUser = true;
            } else {
                viewHolder.tickView.setVisibility(View.INVISIBLE);
            }
        } else if (selectedPeople.containsKey(key)) {
            if (selectedPeople.get(key)) {
                viewHolder.tickView.setVisibility(View.VISIBLE);
                isSelectedUser = true;
            } else {
                viewHolder.tickView.setVisibility(View.INVISIBLE);

            }
        }
        return isSelectedUser;
    }

    /**
     * Reuses a holder found in the view's tag, else builds one for USER or SEPARATOR from child
     * views; HINT gets null.
     */
    private ViewHolder createOrGetViewHolder(View v, ViewType vt) {
        ViewHolder h = null;

        if (v.getTag() instanceof ViewHolder) {
            h = (ViewHolder) v.getTag();
        } else {

            switch (vt) {
                case USER:
                    UserViewHolder u = new UserViewHolder();
                    u.imageView = (SimpleDraweeView) v.findViewById(R.id.user_image);
                    u.textView = (TextView) v.findViewById(R.id.display_user_name);
                    u.tickView = (ImageView) v.findViewById(R.id.user_selected_check);
                    u.viaSMSView = (TextView) v.findViewById(R.id.user_via_sms);
                    u.userNameSubView = (TextView) v.findViewById(R.id.display_user_sub);
                    if (v instanceof ViewGroup) {
                        ViewGroup vg = (ViewGroup) v;
                        // The user row layout carries a delete button, which is taken out of the
                        // row here.
                        vg.removeView(v.findViewById(R.id.user_delete_button));
                    }
                    h = u;

                    break;
                case SEPARATOR:
                    SeparatorViewHolder s = new SeparatorViewHolder();
                    s.textView = (TextView) v.findViewById(R.id.new_chat_separator_text);
                    s.lineTop = v.findViewById(R.id.line_top);
                    h = s;

                    break;

            }
        }
        return h;
    }

    /**
     * Hiding people drops the loaded people, so people rows only come back after a new addAllUsers
     * call.
     */
    public void setPeopleVisible(boolean peopleVisible) {
        this.peopleVisible = peopleVisible;
        if (!peopleVisible) {
            this.people.clear();
        }

        notifyDataSetChanged();
    }

    /**
     * Appends the users, or replaces them when clear is true, then resorts the whole list;
     * duplicates are not filtered, so a user passed twice gets two rows.
     */
    public void addAllContacts(User[] newContacts, boolean clear, boolean filtered) {
        if (clear) {
            contacts.clear();
        }

        for (int i = 0; i < newContacts.length; i++) {
            contacts.add(newContacts[i]);
            ContactKey key = ContactKey.fromUser(newContacts[i]);

            if (!selectedContacts.containsKey(key)) {
                selectedContacts.put(key, false);
            }
        }

        sortUsers(contacts);

        // Stored even when no users were given, which can change whether the row after the
        // contacts is a hint.
        isFiltered = filtered;

        notifyDataSetChanged();
    }

    /**
     * Always replaces people; selection flags are added as for contacts, keeping existing ticks.
     */
    public void addAllUsers(User[] newPeople, boolean filtered) {
        people.clear();
        for (int i = 0; i < newPeople.length; i++) {
            people.add(newPeople[i]);
            ContactKey key = ContactKey.fromUser(newPeople[i]);
            if (!selectedPeople.containsKey(key)) {
                selectedPeople.put(key, false);
            }
        }

        sortUsers(people);

        isFiltered = filtered;
        notifyDataSetChanged();
    }

    /**
     * Set the selected phone number currently shown for the contact.
     *
     * @param key the contacts key
     * @param idx the 0 based index of the contacts phone numbers
     */
    public void setupAndShowContactPhone(@NonNull ContactKey key, int idx) {
        // getUser returns null for an unknown key and instanceof is false on null, so an unknown
        // key is ignored without a refresh.
        User user = getUser(key);
        if (userIsPhoneContact(user)) {
            ((Contact) user).setPhoneSelectedIdx(idx);
            notifyDataSetChanged();
        }
    }

    /**
     * Reset the selected phone number so nothing is displayed for the contact.
     *
     * @param key the contact to reset
     */
    public void unsetupContactPhone(ContactKey key) {
        setupAndShowContactPhone(key, -1);
    }

    /**
     * Linear search of contacts, then people; the first user whose key matches wins, so one
     * present in both lists is found in contacts.
     */
    public User getUser(ContactKey key) {
        //Recycled check key to reduce Object allocations
        ContactKey recycled = new ContactKey();
        for (User user : contacts) {
            if (key.equals(recycled.reset(user))) {
                return user;
            }
        }
        for (User user : people) {
            if (key.equals(recycled.reset(user))) {
                return user;
            }
        }

        return null;
    }

    /**
     * Maps a position to its user, or null for header, separator and hint rows. Example with 3
     * contacts and 2 people, filtered, people visible: 0 is the friends header, 1 to 3 are
     * contacts[0..2], 4 is the others header, and 5 gives people.get(5 - 3 - 1 - 1) = people[0].
     */
    @Override
    public Object getItem(int position) {

        Object result = null;
        int contactCount = contacts.size();

        if (position == 0 || (isFiltered && peopleVisible && position == contactCount + 1)) {
            return result;
        }

        if (position - 1 < contactCount) {
            result = contacts.get(position - 1);
        } else if (isFiltered || position != contactCount + 1) {

            // The extra 1 skips the hint or others-header row; filtered with people hidden there
            // is no such row, so with 3 contacts position 4 gives people.get(4 - 3 - 1 - 0) =
            // people[0].
            result = people.get(position - contactCount - 1 - (!peopleVisible && isFiltered ? 0 : 1));
        }

        return result;
    }

    @Override
    public long getItemId(int position) {

        long result = 0;
        // Adds the ordinal times 2^31 so rows of different types never share an id: position 4
        // gives 4 as a user and 4 + 2147483648 as a separator.
        result = position + getItemViewType(position) * ((long) Integer.MAX_VALUE + 1);
        return result;
    }

    /**
     * One friends header, every contact and person, plus a hint or others-header row unless
     * filtered with people hidden. Example: 3 contacts, 2 people, unfiltered gives 1 + 5 + 1 = 7.
     */
    @Override
    public int getCount() {
        int count = 1 + contacts.size() + people.size();
        return count + (!peopleVisible && isFiltered ? 0 : 1);

    }

    @Override
    public int getViewTypeCount() {
        return ViewType.values().length;
    }

    /**
     * Must agree with getItem and getCount: unfiltered lists put a hint right after the contacts,
     * filtered lists with people visible put the others header there, and filtered lists with
     * people hidden run straight into people rows.
     */
    @Override
    public int getItemViewType(int position) {

        int contactCount = contacts.size();
        if (position == 0 || (isFiltered && peopleVisible && position == contactCount + 1)) {
            return ViewType.SEPARATOR.ordinal();
        }

        if (!isFiltered && position == contactCount + 1) {
            return ViewType.HINT.ordinal();
        }
        return ViewType.USER.ordinal();
    }

    /**
     * Header, separator and hint rows are disabled through isEnabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isHeaderOrSeparator(position);
    }

    public boolean isPeopleVisible() {

        return peopleVisible;
    }

    /**
     * A key not in selectedContacts goes into selectedPeople.
     */
    public void selectUser(ContactKey key) {
        if (selectedContacts.containsKey(key)) {
            selectedContacts.put(key, true);
        } else {
            selectedPeople.put(key, true);
        }

        notifyDataSetChanged();
    }

    public void unselectUser(ContactKey key) {
        if (selectedContacts.containsKey(key)) {
            selectedContacts.put(key, false);
        } else {
            selectedPeople.put(key, false);
        }

        notifyDataSetChanged();
    }

    public boolean isHeaderOrSeparator(int position) {
        return getItemViewType(position) != ViewType.USER.ordinal();
    }

    /**
     * Removes only users that are neither in fullContactsList by uuid nor phone Contacts, matching
     * by User equals; otherwise it just refreshes.
     */
    public void removeUserFromContacts(User user) {

        boolean userIsDasherContact = userIsDasherContact(user);
        boolean userIsPhoneContact = userIsPhoneContact(user);

        if (!userIsDasherContact && !userIsPhoneContact){
            contacts.remove(user);

            sortUsers(contacts);
        }

        notifyDataSetChanged();
    }

    public void setFullContactsList(User[] list) {
        for (int i = 0; i < list.length; i++) {
            fullContactsList.add(list[i]);
        }

        sortUsers(fullContactsList);
        notifyDataSetChanged();
    }

    /**
     * Same guard as removal; a qualifying user is put in front and the list resorted, and since
     * Collections.sort is stable it stays ahead of existing users that sort equal. No duplicate
     * check is made.
     */
    public void addUserToContacts(User user) {
        boolean userIsDasherContact = userIsDasherContact(user);
        boolean userIsPhoneContact = userIsPhoneContact(user);

        if (!userIsDasherContact && !userIsPhoneContact){
            log.d(user.getFirstName()+" "+user.getLastName()+"adding");
            List<User> userAndContacts = new ArrayList<>();
            userAndContacts.add(user);

            for (User c : contacts){
                userAndContacts.add(c);
            }
            contacts.clear();
            contacts.addAll(userAndContacts);
            log.d(contacts.get(0).getFirstName()+contacts.get(0).getLastName()+" added");
            sortUsers(contacts);
        }
        notifyDataSetChanged();
    }

    /**
     * Check if the specified {@link User} is a phone {@link com.brateria.data.Contact}.
     *
     * @param user user to be checked
     * @return true if the user is a phone contact
     */
    public static boolean userIsPhoneContact(User user) {
        boolean userIsPhoneContact = user instanceof Contact;
        return userIsPhoneContact;
    }

    /**
     * Stops at the first uuid match; each entry's uuid must be non-null since equals is called on
     * it.
     */
    private boolean userIsDasherContact(User user) {
        boolean userIsDasherContact = false;

        Iterator<User> iterator = fullContactsList.iterator();
        while (!userIsDasherContact && iterator.hasNext()) {
            User u = iterator.next();
            userIsDasherContact = u.getUuid().equals(user.getUuid());
        }

        return userIsDasherContact;
    }

    public boolean fullContactsListsIsEmpty() {
        return fullContactsList.isEmpty();
    }

    /**
     * Orders by first name, falling back to last name only when the first names match ignoring
     * case.
     */
    private void sortUsers(List<User> list) {
        Collections.sort(list, new Comparator<User>() {
            @Override
            public int compare(User user0, User user1) {
                if (!StringUtils.equalsIgnoreCase(user0.getFirstName(), user1.getFirstName())) {
                    return StringUtils.nullSafeStringCompare(user0.getFirstName(), user1.getFirstName());
                } else {
                    return StringUtils.nullSafeStringCompare(user0.getLastName(), user1.getLastName());
                }
            }
        });
    }

    /**
     * With people visible sections are turned off; otherwise they are rebuilt from contacts before
     * the list reloads, so fast scroll sees positions that match the new rows.
     */
    @Override
    public void notifyDataSetChanged() {
        if (peopleVisible) {
            mSectionIndexer = mZeroSectionIndexer;
        } else {
            updateSections();
            mSectionIndexer = mFriendsSectionIndexer;

        }
        super.notifyDataSetChanged();
    }

    /**
     * Section 0 is the empty label at the friends header; contact sections start at position 1.
     * Example: contacts Anna, Bob, Bert give sections ["", "A", "B"] at positions [0, 1, 2].
     */
    private void updateSections() {
        List<Integer> sectionPositionsList = new ArrayList<>();
        sectionPositionMap = new HashMap<>();
        List<String> sectionsList = new ArrayList<>();
        sectionsList.add("");
        sectionPositionsList.add(0);
        sectionPositionMap.put("",0);
        int posOffset = 1;
        posOffset = setupUserSections(contacts, sectionsList, sectionPositionsList, posOffset, 0);

        sections = new String[sectionsList.size()];
        sectionsList.toArray(sections);
        sectionsPositions = new Integer[sectionPositionsList.size()];
        sectionPositionsList.toArray(sectionsPositions);
    }

    private int setupUserSections(List<User> users, List<String> sections, List<Integer> sectionPositions, int posOffset, int startOffset) {
        for (int i=0; i < users.size(); i++) {
            // Upper-cases the first character of getName with a fixed locale; each name must be
            // non-empty for substring to succeed.
            String firstLetter = users.get(i).getName().substring(0, 1).toUpperCase(Locale.US);
            // Digits, symbols and other non-letters share the "#" section.
            if(!Character.isLetter(firstLetter.charAt(0))) {
                firstLetter = "#";
            }
            // Only the first row with a given label opens its section; a label that reappears
            // later keeps its first position.
            if (!sectionPositionMap.containsKey(firstLetter)) {
                sections.add(firstLetter);
                sectionPositions.add(posOffset);
                sectionPositionMap.put(firstLetter,posOffset);

            }
            // Counts every contact, so the returned offset is the position just after the last
            // contact.
            posOffset++;
        }

        return posOffset;

    }

    @Override
    public Object[] getSections() {
        return mSectionIndexer.getSections();
    }

    @Override
    public int getPositionForSection(int section) {
        return mSectionIndexer.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return mSectionIndexer.getSectionForPosition(position);
    }

    /**
     * Ordinals serve as view type ids and feed getItemId, so reordering the constants changes
     * both.
     */
    enum ViewType {
        USER(R.layout.userlist_item_user),
        SEPARATOR(R.layout.userlist_item_separator),
        HINT(R.layout.userlist_item_hint);

        public final @LayoutRes
        int layoutResId;

        ViewType(@LayoutRes int layoutResId) {
            this.layoutResId = layoutResId;
        }
    }

    interface ViewHolder {
        public void cleanup();
    }


    static class SeparatorViewHolder implements ViewHolder {
        TextView textView;
        View lineTop;

        /**
         * Restores the friends-heading look: text shown and empty, top line hidden.
         */
        public void cleanup() {
            textView.setVisibility(View.VISIBLE);
            textView.setText("");
            lineTop.setVisibility(View.GONE);
        }


    }



    static class UserViewHolder implements ViewHolder {
        SimpleDraweeView imageView;
        TextView textView;
        ImageView tickView;
        TextView viaSMSView;
        TextView userNameSubView;

        /**
         * Returns the row to its default: image cleared and gone, tick and SMS label invisible,
         * sub line gone.
         */
        public void cleanup() {
            textView.setText("");
            ViewUtils.clearImageView(imageView, View.GONE);
            tickView.setVisibility(View.INVISIBLE);
            viaSMSView.setVisibility(View.INVISIBLE);
            userNameSubView.setVisibility(View.GONE);
        }

    }

    private class FriendsSectionIndexer implements SectionIndexer {
        @Override
        public Object[] getSections() {
            return sections;
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            final int maxIndex = sections.length - 1;
            return Math.min(sectionPositionMap.get(sections[Math.min(sectionIndex, maxIndex)])
                    , getCount() - 1);
        }

        @Override
        public int getSectionForPosition(int position) {
            int len = sectionsPositions.length;
            for (int i = 0; i < len; i ++) {
                if ( position >= sectionsPositions[i] &&
                        (i >= len - 1 || position < sectionsPositions[i + 1])) {
                    return i;
                }
            }
            // no matching section, fall back to the first one
            return 0;
        }
    }
    /**
     * Used while people are visible: no sections, and every lookup gives 0.
     */
    private class ZeroSectionIndexer implements SectionIndexer {

        @Override
        public Object[] getSections() {
            return null;
        }

        @Override
        public int getPositionForSection(int section) {
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            return 0 ;
        }

    }
}
