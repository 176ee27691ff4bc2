package com.brateria.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * Phone number checks and formats for the user's region (libphonenumber). Numbers leave the app
 * in E.164 form, e.g. "+14155550123".
 */
public class PhoneNumberUtils {

    private static final PhoneNumberUtil util = PhoneNumberUtil.getInstance();

    private final Context context;

    public PhoneNumberUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The SIM's country, else the network's, else the locale's, as an upper-case ISO 3166 code.
     */
    public String getTelephonyRegionCode() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String region = tm != null ? tm.getSimCountryIso() : null;
        if (region == null || region.isEmpty()) {
            region = tm != null ? tm.getNetworkCountryIso() : null;
        }
        if (region == null || region.isEmpty()) {
            region = Locale.getDefault().getCountry();
        }
        return region.toUpperCase(Locale.US);
    }

    /**
     * A valid mobile number of the user's region in E.164, or null for an unknown region.
     */
    public String exampleMobileNumber() {
        Phonenumber.PhoneNumber example = util.getExampleNumberForType(getTelephonyRegionCode(),
                PhoneNumberUtil.PhoneNumberType.MOBILE);
        return example == null ? null : util.format(example, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    /**
     * The international display form of an E.164 number, e.g. "+1 415-555-0123"; any other text
     * comes back as it is.
     */
    public static String formatPhoneForUi(String e164) {
        try {
            return util.format(util.parse(e164, null), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            return e164;
        }
    }

    /**
     * Whether the number, international or national to the user's region, is a valid one.
     */
    public boolean isValidPhone(String phone) {
        return normalize(phone) != null;
    }

    public String normalize(String phone) {
        return normalize(phone, getTelephonyRegionCode());
    }

    /**
     * @return the number in E.164, or null when it does not parse or is not valid
     */
    public String normalize(String phone, String regionCode) {
        try {
            Phonenumber.PhoneNumber number = util.parse(phone, regionCode);
            return util.isValidNumber(number) ? util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164) : null;
        } catch (NumberParseException e) {
            return null;
        }
    }
}
