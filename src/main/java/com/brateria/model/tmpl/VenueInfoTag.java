/*
 * Turns the attributes of the current venue element into template fields, six as strings and price
 * as an integer.
 */
package com.brateria.model.tmpl;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VenueInfoTag implements TemplateTag {

    public TemplateField.StringField address;
    public TemplateField.StringField center;
    public TemplateField.StringField name;
    public TemplateField.StringField phone;
    public TemplateField.IntegerField price;
    public TemplateField.StringField rating;
    public TemplateField.StringField url;

    /**
     * Attributes are read without advancing the parser, so the order of these assignments does not
     * matter; a missing attribute gives a field that evaluates to null.
     */
    public static VenueInfoTag parse(XmlPullParser xml)
            throws XmlPullParserException {
        VenueInfoTag tag = new VenueInfoTag();
        tag.address = TemplateField.forString(TemplateField.attr(xml, "address"));
        tag.name    = TemplateField.forString(TemplateField.attr(xml, "name"));
        tag.phone   = TemplateField.forString(TemplateField.attr(xml, "phone"));
        // A rendered price of "3" becomes 3; empty or non-numeric text becomes null.
        tag.price   = TemplateField.forInt(TemplateField.attr(xml, "price"));
        tag.rating  = TemplateField.forString(TemplateField.attr(xml, "rating"));
        tag.url     = TemplateField.forString(TemplateField.attr(xml, "url"));
        tag.center  = TemplateField.forString(TemplateField.attr(xml, "center"));
        return tag;
    }

}
