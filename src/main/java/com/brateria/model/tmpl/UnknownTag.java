/*
 * Keeps the name of an element together with its inner markup as an HTML template.
 */
package com.brateria.model.tmpl;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UnknownTag implements TemplateTag {

    public String tag;
    // raw html, can contain mustache templates
    public TemplateField.HtmlField body;

    public static UnknownTag parse(XmlPullParser xml)
            throws IOException, XmlPullParserException {
        UnknownTag tag = new UnknownTag();
        // The name must be read before innerXml moves the parser off the start tag.
        tag.tag     = xml.getName();
        tag.body    = TemplateField.forHtml(TemplateField.innerXml(xml));
        return tag;
    }

}
