/*
 * Builds the rows of a contact-invite list, with one row per phone number of each contact. Rows
 * are sorted by first name, last name and phone, and the list can be filtered by name prefix. It
 * also provides alphabetic fast-scroll sections and an invite button on every row. setContacts
 * expands contacts into entries and replaces both the full list and the visible list, and the
 * filter swaps the visible list and a cache of bolded names keyed by contact id. Every
 * notifyDataSetChanged rebuilds the section arrays from the visible list before observers redraw,
 * and a button click enqueues an invite and marks its entry so the row redraws as done.
 */
package com.brateria.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.brateria.DasherApplication;
import com.brateria.data.Contact;
import com.brateria.model.pending.PendingPostInvite;
import com.brateria.ui.util.AvatarUtils;
import com.brateria.util.StringUtils;
import com.brateria.util.ViewUtils;

import im.dasher.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContactsInviterItemsAdapter extends BaseAdapter implements
        Filterable, SectionIndexer {

    /**
     * Reused as the bold span for every filter highlight and every phone-and-label line instead of
     * being allocated per row.
     */
    private final StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);

    /**
     * Held weakly: once the context is collected, getView returns null, clicks do nothing and
     * section rebuilding is skipped.
     */
    private WeakReference<Context> contextRef;

    private ContactsFilter filter;

    /**
     * Full sorted list from setContacts; the filter always searches this list, never the visible
     * one.
     */
    private List<ContactToInvite> allContactsList;

    /**
     * Entries actually shown, either the same object as allContactsList or a filtered subset;
     * every position passed to getItem, getView and the section indexers refers to this list.
     */
    private List<ContactToInvite> currentContacts;

    private View.OnClickListener inviteOnClickListener;

    /**
     * Filled only while a non-empty query is active and set to null when the query is empty; rows
     * whose contact id is absent fall back to the plain name.
     */
    private Map<Integer, CharSequence> styledNamesCache;

    /**
     * Both lists start empty, so getCount is 0 until setContacts runs.
     */
    public ContactsInviterItemsAdapter(Context context) {
        filter = new ContactsFilter();
        this.contextRef = new WeakReference<Context>(context);
        this.allContactsList = new ArrayList<ContactToInvite>();
        this.currentContacts = new ArrayList<ContactToInvite>();

        this.inviteOnClickListener = new InviteButtonOnClickListener();
    }

    public void setContacts(Contact[] contacts){
        // Reserves space assuming about 1.5 numbers per contact, e.g. 10 contacts reserve 15
        // slots; the list still grows if more are added.
        int estimatedCapacity = (int) (contacts.length * 1.5f);
        List<ContactToInvite> contactsList = new ArrayList<ContactToInvite>(estimatedCapacity );
        for(Contact c : contacts) {
            List<String> phones = c.getPhones();
            List<String> phonesLabels = c.getPhonesLabels();
            // One entry per label paired with the phone at the same index; a contact with no
            // labels yields no rows at all.
            for(int i=0;i<phonesLabels.size();i++) {
                // Every new entry starts as not invited, so calling setContacts again drops
                // earlier invite marks.
                ContactToInvite contactToInvite = new ContactToInvite(c, phones.get(i), phonesLabels.get(i),false);
                contactsList.add(contactToInvite);
            }
        }
        sortContacts(contactsList);
        this.allContactsList = contactsList;
        // The visible list becomes the full list, so any previous filter result is discarded until
        // the filter runs again.
        this.currentContacts = allContactsList;
        notifyDataSetChanged();
    }

    /**
     * Keeps entries with the same names together so that setupUserRow can show the name and avatar
     * only once for a run of entries from one contact.
     */
    private void sortContacts(List<ContactToInvite> contacts) {
        Collections.sort(contacts, new Comparator<ContactToInvite>() {
            @Override
            public int compare(ContactToInvite x, ContactToInvite y) {
                int result = 0;
                final Contact xContact, yContact;
                xContact = x.contact;
                yContact = y.contact;
                // First names that differ only in case count as equal and fall through to last
                // name, e.g. "anna Smith" sorts after "Anna Jones".
                if (!StringUtils.equalsIgnoreCase(xContact.getFirstName(), yContact.getFirstName())) {
                    result = StringUtils.nullSafeStringCompare(xContact.getFirstName(), yContact.getFirstName());
                    if (result == 0) {
                        result = StringUtils.nullSafeStringCompare(xContact.getLastName(), yContact.getLastName());
                        if (result == 0) {
                            result = StringUtils.nullSafeStringCompare(x.phone, y.phone);
                        }
                    }
                } else {
                    result = StringUtils.nullSafeStringCompare(xContact.getLastName(), yContact.getLastName());
                    if( result == 0) {
                        result = StringUtils.nullSafeStringCompare(x.phone, y.phone);
                    }
                }
                return result;
            }
        });
    }

    @Override
    public int getCount() {
        return this.currentContacts.size();
    }

    @Override
    public Object getItem(int index) {
        return this.currentContacts.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The id is just the position, so it changes whenever filtering changes the visible list.
        return index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        if (null == convertView) {
            convertView = createInflateView(context, parent);
        }
        UserViewHolder vh = null;
        Object tag = convertView.getTag();
        // A recycled row keeps its holder in its tag; a row without one gets a new holder, which
        // also attaches the invite listener.
        if (tag != null && tag instanceof UserViewHolder) {
            vh = (UserViewHolder) tag;
        } else {
            vh = createViewHolder(convertView);
            convertView.setTag(vh);
        }
        setupUserRow(position, vh);

        return convertView;
    }

    private void setupUserRow(int position, UserViewHolder vh) {
        ContactToInvite cti = ContactToInvite.class.cast(getItem(position));
        Contact contact = cti.contact;

        // Only the first row of a run of entries from the same contact shows the avatar and name,
        // e.g. a contact at positions 4 and 5 shows them at row 4 only; later rows keep the
        // avatar's space with INVISIBLE but drop the name with GONE.
        boolean displayLetterSection = true;
        if (position != 0) {
            ContactToInvite prevCti = ContactToInvite.class.cast(getItem(position - 1));
            displayLetterSection = prevCti.contact.getContactId() != contact.getContactId();
        }

        if (displayLetterSection) {
            AvatarUtils.applyAvatar(vh.imageView, contact);
            vh.imageView.setVisibility(View.VISIBLE);
            vh.textView.setVisibility(View.VISIBLE);

            final CharSequence name;
            // Uses the bolded copy built by the current filter when one exists for this contact.
            if ((styledNamesCache != null) && styledNamesCache.containsKey(contact.getContactId())) {
                name = styledNamesCache.get(contact.getContactId());
            } else {
                name = contact.getName();
            }
            vh.textView.setText(name);
        } else {
            vh.imageView.setVisibility(View.INVISIBLE);
            vh.textView.setVisibility(View.GONE);
        }
        if (contact instanceof Contact) {
            vh.userNameSubView.setVisibility(View.VISIBLE);
            vh.userNameSubView.setText(Contact.formatSimplePhoneAndLabelStyled(cti.phone
                    ,cti.phoneLabel, styleSpan));
        }
        vh.inviteButton.setVisibility(View.VISIBLE);
        // Stores the visible-list position at bind time so the click listener can find the entry
        // this row shows.
        vh.inviteButton.setTag(position);
        // Invited entries show the done text on a disabled button at 75% alpha, and others show
        // the active invite button at full alpha.
        if (cti.invited) {
            vh.inviteButton.setText(R.string.invite_contacts_invite_button_done);
            vh.inviteButton.setEnabled(false);
            ViewUtils.setAlpha(vh.inviteButton, 0.75f);
        } else {
            vh.inviteButton.setText(R.string.invite_contacts_invite_button);
            vh.inviteButton.setEnabled(true);
            ViewUtils.setAlpha(vh.inviteButton, 1.0f);
        }
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private View createInflateView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.userlist_item_user, parent,
                false);
    }

    private UserViewHolder createViewHolder(View convertView) {
        UserViewHolder holder = new UserViewHolder();
        holder.imageView = (SimpleDraweeView) convertView.findViewById(R.id.user_image);
        holder.textView = (TextView) convertView.findViewById(R.id.display_user_name);
        holder.tickView = (ImageView) convertView.findViewById(R.id.user_selected_check);
        holder.userNameSubView = (TextView) convertView.findViewById(R.id.display_user_sub);
        holder.inviteButton = (Button) convertView.findViewById(R.id.user_invite_button);
        holder.inviteButton.setOnClickListener( this.inviteOnClickListener);

        // Removes the delete button from the inflated row so that this list never shows it.
        if(convertView instanceof ViewGroup) {
            ((ViewGroup) convertView).removeView(convertView.findViewById(R.id.user_delete_button));
        }
        return holder;
    }

    /**
     * Caches a row's child views so rebinding does not look them up again.
     */
    static class UserViewHolder {
        SimpleDraweeView imageView;
        Button inviteButton;
        ImageView tickView;
        TextView textView;
        TextView userNameSubView;
        public void cleanup() {
            textView.setText("");
            ViewUtils.clearImageView(imageView, View.GONE);
            tickView.setVisibility(View.INVISIBLE);
            userNameSubView.setVisibility(View.GONE);
        }
    }

    private class ContactsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence sequence) {
            FilterResults filteredResult = new FilterResults();
            if (sequence != null && sequence.length() != 0) {
                List<ContactToInvite> foundContacts = new ArrayList<ContactToInvite>();
                // Matching ignores case char by char within the name itself, so the match index
                // is also an index in the name.
                String filter = sequence.toString();
                // A new map is created on each non-empty query, and ConcurrentHashMap is used
                // because performFiltering runs on the Filter's worker thread while getView reads
                // this cache on the UI thread.
                styledNamesCache = new ConcurrentHashMap<Integer, CharSequence>();
                for (ContactToInvite cti: allContactsList) {
                    Contact contact = cti.contact;
                    String name = contact.getName();
                    final int startIndex = getStartIndexMatch(filter, name);
                    if (startIndex > -1) {
                        SpannableString spannableName = new SpannableString(name);
                        // Bolds exactly the matched characters, e.g. query "jo" in "Mary Jones"
                        // matches at 5, so characters 5 to 7 are bold.
                        spannableName.setSpan(styleSpan, startIndex
                                , startIndex + filter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        styledNamesCache.put(cti.contact.getContactId(), spannableName);
                        foundContacts.add(cti);
                    }
                }
                // Matches keep the full list's sort order because they are collected in that
                // order.
                filteredResult.values = foundContacts;
                filteredResult.count = foundContacts.size();
            } else {
                // An empty or null query restores the full list object and drops all highlights.
                filteredResult.values = allContactsList;
                filteredResult.count = allContactsList.size();
                styledNamesCache = null;
            }
            return filteredResult;
        }

        /**
         * @return start index of @value substring within @sequence, ignoring case, and -1 if match
         * not found
         */
        private int getStartIndexMatch(String value, String sequence) {
            int startIndex = -1;
            if (StringUtils.indexOf(sequence, value, true) == 0) {
                startIndex = 0;
            }  else {
                final int valFound = StringUtils.indexOf(sequence, " " + value, true);
                if (valFound > 0) {
                    startIndex = valFound +1;// plus space
                }
            }
            return startIndex;
        }

        private boolean matches(ContactToInvite cti, String filter) {
            return (cti.contact.getFirstName() != null && cti.contact.getFirstName().toUpperCase()
                            .startsWith(filter)
                            || cti.contact.getLastName() != null && cti.contact.getLastName()
                            .toUpperCase()
                            .startsWith(filter));
        }

        @Override
        protected void publishResults(CharSequence sequence, FilterResults filterResults) {
            // Both branches install the new list; with zero results observers are told the data is
            // invalid, which bypasses this class's notifyDataSetChanged, so the section arrays are
            // not rebuilt then.
            if (filterResults.count == 0) {
                currentContacts = (List<ContactToInvite>) filterResults.values;
                notifyDataSetInvalidated();
            } else {
                currentContacts = (List<ContactToInvite>) filterResults.values;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Section arrays are rebuilt from the visible list before observers redraw; if the context is
     * gone, the previous arrays stay in place.
     */
    @Override
    public void notifyDataSetChanged() {
        if (contextRef != null) {
            Context context = contextRef.get();
            if (null != context) {
                updateSections(context);
            }
        }
        // From the first change onward, fast scroll uses the real sections instead of the empty
        // ones.
        mSectionIndexer = mFriendsSectionIndexer;
        super.notifyDataSetChanged();
    }

    private SectionIndexer mZeroSectionIndexer = new ZeroSectionIndexer();
    private SectionIndexer mFriendsSectionIndexer = new FriendsSectionIndexer();
    /**
     * Starts with the indexer that reports no sections, so fast scroll shows nothing before any
     * data arrives.
     */
    private SectionIndexer mSectionIndexer = mZeroSectionIndexer;

    /**
     * Maps each section label to the first visible position that starts it.
     */
    private Map<String, Integer> sectionPositionMap;
    private String[] sections = null;
    /**
     * Start positions in ascending order, parallel to sections.
     */
    private Integer[] sectionsPositions = null;

    private void updateSections(Context context) {
        List<Integer> sectionPositions = new ArrayList<Integer>();
        sectionPositionMap = new HashMap<String, Integer>();

        List<String> sectionsList = new ArrayList<String>();

        // Scans the visible list from position 0 with no earlier sections.
        setupUserSections(currentContacts, sectionsList, sectionPositions, 0, 0);

        Object[] buffer;

        buffer = new String[sectionsList.size()];
        sectionsList.toArray((String[]) buffer);
        sections = new String[buffer.length];
        for (int i = 0; i < buffer.length; ++i) {
            sections[i] = buffer[i].toString();
        }

        buffer = Integer[].class.cast(new Integer[sectionPositions.size()]);
        sectionPositions.toArray((Integer[]) buffer);
        sectionsPositions = new Integer[buffer.length];
        System.arraycopy(buffer, 0, sectionsPositions, 0, buffer.length);

    }

    private int setupUserSections(List<ContactToInvite> contactsToInvite
            , List<String> sectionsList, List<Integer> sectionPositions
            , int nextSectionPosition, int currentSectionCount) {
        int sectionPosition = nextSectionPosition;
        int sectionCount = currentSectionCount;
        for (int i = 0; i < contactsToInvite.size(); ++i) {
            final Contact contact = contactsToInvite.get(i).contact;
            // Takes the name's first character, upper-cased with Locale.US, and groups non-letters
            // under "#", e.g. "Adam", "alan", "Bea" give sections [A, B] starting at [0, 2].
            String sectionName = contact.getName().substring(0, 1).toUpperCase(Locale.US);
            if (!Character.isLetter(sectionName.charAt(0)))
                sectionName = "#";
            // A label is added only the first time it appears, so a later run of the same letter
            // does not create a second section.
            if (!sectionPositionMap.containsKey(sectionName)) {
                sectionsList.add(sectionName);
                sectionPositions.add(sectionPosition);
                sectionPositionMap.put(sectionName, sectionPosition);
                sectionCount++;
            }
            sectionPosition++;
        }
        return sectionPosition;
    }

    private class FriendsSectionIndexer implements SectionIndexer {

        @Override
        public Object[] getSections() {
            return sections;
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            // Clamps an out-of-range section index to the last section.
            if (sectionIndex > sections.length - 1) {
                sectionIndex = sections.length - 1;
            }
            int position = sectionPositionMap.get(sections[sectionIndex]);
            int count = getCount() - 1;
            // Clamps the position to the last visible row, e.g. a start of 8 with 5 rows returns
            // 4.
            return position <= count ? position : count;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Linear search for the section whose start is at or before the position and whose
            // next start is after it, with the last section open-ended; e.g. starts [0, 2] and
            // position 3 give section 1, and no match gives 0.
            int count = sectionsPositions.length;
            for (int i = 0; i < count; i++) {
                if (position >= sectionsPositions[i]
                        && (i >= count - 1 || position < sectionsPositions[i + 1])) {
                    return i;
                }
            }
            return 0;
        }

    }

    /**
     * Reports no sections and position 0 for every query, and is used only before the first data
     * change.
     */
    private class ZeroSectionIndexer implements SectionIndexer {

        public Object[] getSections() {
            return null;
        }

        public int getPositionForSection(int sectionNumber) {
            return 0;
        }

        public int getSectionForPosition(int position) {
            return 0;
        }

    }

    @Override
    public Object[] getSections() {
        return mSectionIndexer.getSections();
    }

    @Override
    public int getPositionForSection(int position) {
        return mSectionIndexer.getPositionForSection(position);
    }

    @Override
    public int getSectionForPosition(int section) {
        return mSectionIndexer.getSectionForPosition(section);
    }

    /**
     * Pairs a contact with one of its phone numbers and keeps an in-memory flag for whether that
     * number has been invited.
     */
    static class ContactToInvite {

        Contact contact;

        boolean invited;

        String phone;
        String phoneLabel;

        public ContactToInvite(Contact contact, String phone, String phoneLabel, boolean invited) {
            this.contact = contact;
            this.phone = phone;
            this.phoneLabel = phoneLabel;
            this.invited = invited;
        }
    }

    /**
     * One listener instance is shared by every invite button and finds its entry through the
     * button's tag.
     */
    private class InviteButtonOnClickListener
            implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            final Context context = contextRef.get();
            if (context != null) {
                Integer position = Integer.class.cast(view.getTag());
                final ContactToInvite cti = ContactToInvite.class.cast(
                        ContactsInviterItemsAdapter.this.getItem(position));
                final DasherApplication app = DasherApplication.app(context);
                PendingPostInvite invite = new PendingPostInvite();
                invite.firstName = cti.contact.getFirstName();
                invite.lastName = cti.contact.getLastName();
                invite.phone = cti.phone;
                // Queues the invite on the application's request queue and does not wait for it;
                // the entry is marked invited right away.
                app.deps().requestQueue().enqueue(invite);
                cti.invited = true;
                // Redraws so the button shows its done state; this also rebuilds the section
                // arrays.
                ContactsInviterItemsAdapter.this.notifyDataSetChanged();
            }
        }
    }
}
