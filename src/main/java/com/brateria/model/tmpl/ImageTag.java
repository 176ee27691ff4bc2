/*
 * Turns the attributes of the current image element into template fields, with height and width
 * parsed as integers when evaluated and the rest kept as strings.
 */
package com.brateria.model.tmpl;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ImageTag implements TemplateTag {

    public TemplateField.IntegerField height;
    public TemplateField.StringField href;
    public TemplateField.StringField placeholder;
    public TemplateField.StringField src;
    public TemplateField.StringField video;
    public TemplateField.IntegerField width;

    public static ImageTag parse(XmlPullParser xml)
            throws XmlPullParserException {
        ImageTag tag = new ImageTag();
        // Only the template text is stored here; a non-numeric height or width is caught later in
        // IntegerField.eval and yields null.
        tag.height      = TemplateField.forInt(TemplateField.attr(xml, "height"));
        tag.href        = TemplateField.forString(TemplateField.attr(xml, "href"));
        tag.placeholder = TemplateField.forString(TemplateField.attr(xml, "placeholder"));
        tag.src         = TemplateField.forString(TemplateField.attr(xml, "src"));
        tag.video       = TemplateField.forString(TemplateField.attr(xml, "video"));
        tag.width       = TemplateField.forInt(TemplateField.attr(xml, "width"));
        return tag;
    }

}
