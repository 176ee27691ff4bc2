/*
 * Captures everything inside the current element as raw markup and stores it as an HTML template.
 */
package com.brateria.model.tmpl;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HtmlTag implements TemplateTag {

    public TemplateField.HtmlField body;

    public static HtmlTag parse(XmlPullParser xml)
            throws IOException, XmlPullParserException {
        HtmlTag tag = new HtmlTag();
        // innerXml consumes input up to and including the element's matching end tag.
        tag.body = TemplateField.forHtml(TemplateField.innerXml(xml));
        return tag;
    }

}
