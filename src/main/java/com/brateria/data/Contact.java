/*
 * Extends User with address-book data: a contact id, a URI string, lists of emails, phones, phone
 * labels and their hashes, and a selected-phone index. phones and phonesLabels are parallel lists
 * read at the same index, so each index given to the format helpers must exist in both. The nested
 * TypeAdapter reads and writes JSON by hand, covering the inherited User fields under snake_case
 * keys. phoneSelectedIdx is neither read nor written, so it is -1 after every read.
 */
package com.brateria.data;

import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.model.User;
import com.brateria.util.GsonUtils;
import com.brateria.util.StringUtils;

import java.io.IOException;
import java.util.List;

public class Contact extends User {
  private int contactId;
  private String uriString;
  private List<String> emails;
  private List<String> phones;
  private List<String> phonesLabels;
  private List<String> emailsHashes;
  private List<String> phonesHashes;

  /**
   * -1 means no phone is chosen; getPhoneSelected and formatSimpleSelectedPhoneAndLabelStyled both
   * test for a negative value.
   */
  private transient int phoneSelectedIdx = -1;

  public int getPhoneSelectedIdx() {
    return phoneSelectedIdx;
  }

  public void setPhoneSelectedIdx(int phoneSelectedIdx) {
    this.phoneSelectedIdx = phoneSelectedIdx;
  }

  public int getContactId() {
    return contactId;
  }

  public void setContactId(int contactId) {
    this.contactId = contactId;
  }

  public List<String> getPhones() {
    return phones;
  }

  public void setPhones(List<String> phones) {
    this.phones = phones;
  }

  public List<String> getEmails() {
    return emails;
  }

  public void setEmails(List<String> emails) {
    this.emails = emails;
  }

  public String getUriString() {
    return uriString;
  }

  public void setUriString(String uriString) {
    this.uriString = uriString;
  }

  public List<String> getPhonesLabels() {
    return phonesLabels;
  }

  public void setPhonesLabels(List<String> phonesLabels) {
    this.phonesLabels = phonesLabels;
  }

  public String getPhoneSelected() {
    // Returns null when nothing is selected; otherwise it indexes phones directly, so a
    // non-negative index needs a non-null phones list long enough to hold it.
    return phoneSelectedIdx < 0 ? null : phones.get(phoneSelectedIdx);
  }

  /**
   * Falls back from a blank name to the first phone, then to "?" when phones is null or empty.
   */
  @Override public String getShowName() {
    String showName = getName();

    if (StringUtils.isBlank(showName)) {
      if (phones != null && phones.size() > 0) {
        showName = phones.get(0);
      } else {
        showName = "?";
      }
    }

    return showName;
  }

  /**
   * Returns an empty string when either list is null or empty or no phone is selected; otherwise
   * the selected index must still lie within both lists.
   */
  public CharSequence formatSimpleSelectedPhoneAndLabelStyled(StyleSpan labelStyle) {
    if (phones == null || phonesLabels == null ||
        phones.isEmpty() || phonesLabels.isEmpty() || phoneSelectedIdx < 0) {
      return "";
    }

    return formatSimplePhoneAndLabelStyled(this, phoneSelectedIdx, labelStyle);
  }

  public static String formatPhoneAndLabel(Contact contact, int phoneIdx) {
    return formatPhoneAndLabel(contact.phones.get(phoneIdx), contact.phonesLabels.get(phoneIdx));
  }

  public static CharSequence formatSimplePhoneAndLabelStyled(Contact contact, int phoneIdx, StyleSpan labelStyle) {
    return formatSimplePhoneAndLabelStyled(contact.phones.get(phoneIdx), contact.phonesLabels.get(phoneIdx), labelStyle);
  }

  /**
   * For example, phone "555 0100" with label "Mobile" gives "555 0100 (Mobile)".
   */
  public static String formatPhoneAndLabel(String phone, String label) {
    return phone + " (" + label + ")";
  }

  /**
   * Puts the label first: label "Mobile" and phone "555 0100" give "Mobile 555 0100", with the
   * span over "Mobile" only, and exclusive edges keep text added next to the label unstyled.
   */
  public static CharSequence formatSimplePhoneAndLabelStyled(String phone, String label, StyleSpan labelStyle) {
    SpannableString labelStyled = SpannableString.valueOf(label);

    labelStyled.setSpan(labelStyle, 0, labelStyled.length(),
        SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

    return TextUtils.concat(labelStyled, " ", phone);
  }

  public List<String> getEmailsHashes() {
    return emailsHashes;
  }

  public void setEmailsHashes(List<String> emailsHashes) {
    this.emailsHashes = emailsHashes;
  }

  public List<String> getPhonesHashes() {
    return phonesHashes;
  }

  public void setPhonesHashes(List<String> phonesHashes) {
    this.phonesHashes = phonesHashes;
  }

  public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<Contact> {
    public TypeAdapter(Gson gson) {}

    /**
     * Reads one object field by field and skips unknown keys. A missing key leaves its field at
     * the Contact default, and each opt call is passed the current value as its fallback.
     */
    @Override public Contact read(JsonReader in) throws IOException {
      in.beginObject();

      Contact contact = new Contact();

      while (in.hasNext()) {
        final String propName = in.nextName();

        if ("id".equals(propName)) {
          contact.id = optLong(in, contact.id);
        } else if ("uuid".equals(propName)) {
          contact.setUuid(optString(in, contact.getUuid()));
        } else if ("name".equals(propName)) {
          contact.setName(optString(in, contact.getName()));
        } else if ("first_name".equals(propName)) {
          contact.setFirstName(optString(in, contact.getFirstName()));
        } else if ("last_name".equals(propName)) {
          contact.setLastName(optString(in, contact.getLastName()));
        } else if ("image_url".equals(propName)) {
          contact.setImageUrl(optString(in, contact.getImageUrl()));
        } else if ("phone_hash".equals(propName)) {
          contact.setPhoneHash(optString(in, contact.getPhoneHash()));
        } else if ("email_hash".equals(propName)) {
          contact.setEmailHash(optString(in, contact.getEmailHash()));
        } else if ("contact_id".equals(propName)) {
          contact.contactId = optInt(in, contact.contactId);
        } else if ("uri_string".equals(propName)) {
          contact.uriString = optString(in, contact.uriString);
        } else if ("emails".equals(propName)) {
          contact.emails = readStringArray(in, 1);
        } else if ("phones".equals(propName)) {
          contact.phones = readStringArray(in, 2);
        } else if ("phones_labels".equals(propName)) {
          contact.phonesLabels = readStringArray(in, 2);
        } else if ("emails_hashes".equals(propName)) {
          contact.emailsHashes = readStringArray(in, 1);
        } else if ("phones_hashes".equals(propName)) {
          contact.phonesHashes = readStringArray(in, 2);
        } else {
          in.skipValue();
        }
      }

      in.endObject();
      return contact;
    }

    /**
     * Uses the same key names that read() accepts, so a written contact reads back into the same
     * fields; write order does not matter because read() matches keys by name.
     */
    @Override public void write(JsonWriter out, Contact value) throws IOException {
      out.beginObject();
      out.name("id").value(value.id);
      out.name("uuid").value(value.getUuid());
      out.name("name").value(value.getName());
      out.name("first_name").value(value.getFirstName());
      out.name("last_name").value(value.getLastName());
      out.name("image_url").value(value.getImageUrl());
      out.name("phone_hash").value(value.getPhoneHash());
      out.name("email_hash").value(value.getEmailHash());
      out.name("contact_id").value(value.contactId);
      out.name("uri_string").value(value.uriString);
      writeStringArray(out, "emails", value.emails);
      writeStringArray(out, "phones", value.phones);
      writeStringArray(out, "phones_labels", value.phonesLabels);
      writeStringArray(out, "phones_hashes", value.phonesHashes);
      writeStringArray(out, "emails_hashes", value.emailsHashes);
      out.endObject();
    }
  }
}
