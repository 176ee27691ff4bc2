/*
 * Reads three attributes and the element's text body into string template fields.
 */
package com.brateria.model.tmpl;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IconTextTag implements TemplateTag {

    public TemplateField.StringField inactiveSrc;
    public TemplateField.StringField src;
    public TemplateField.StringField url;
    public TemplateField.StringField body;

    public static IconTextTag parse(XmlPullParser xml)
            throws IOException, XmlPullParserException {
        IconTextTag tag = new IconTextTag();
        tag.inactiveSrc    = TemplateField.forString(TemplateField.attr(xml, "inactiveSrc"));
        tag.src            = TemplateField.forString(TemplateField.attr(xml, "src"));
        tag.url            = TemplateField.forString(TemplateField.attr(xml, "url"));
        // Must come after the attribute reads, because innerText advances the parser past the
        // start tag, after which its attributes are no longer available.
        tag.body           = TemplateField.forString(TemplateField.innerText(xml));
        return tag;
    }

}
