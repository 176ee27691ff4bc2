/*
 * Builds a content summary from the attributes of the current XML start tag, turning each of five
 * attributes into a string template field.
 */
package com.brateria.model.tmpl;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContentSummaryTag implements TemplateTag {

    public TemplateField.StringField audioStream;
    public TemplateField.StringField description;
    public TemplateField.StringField image;
    public TemplateField.StringField title;
    public TemplateField.StringField url;

    /**
     * Reads only attributes, so the parser is not advanced; an absent attribute gives null and
     * therefore a field whose hasTemplate is false.
     */
    public static ContentSummaryTag parse(XmlPullParser xml)
            throws XmlPullParserException {
        ContentSummaryTag tag = new ContentSummaryTag();
        tag.audioStream    = TemplateField.forString(attr(xml, "audio_stream"));
        tag.description    = TemplateField.forString(attr(xml, "description"));
        tag.image          = TemplateField.forString(attr(xml, "image"));
        tag.title          = TemplateField.forString(attr(xml, "title"));
        tag.url            = TemplateField.forString(attr(xml, "url"));
        return tag;
    }

    /**
     * Same lookup as TemplateField.attr: a null namespace matches the attribute by its name alone.
     */
    private static String attr(XmlPullParser xml, String name)
            throws XmlPullParserException {
        return xml.getAttributeValue(null, name);
    }

}
