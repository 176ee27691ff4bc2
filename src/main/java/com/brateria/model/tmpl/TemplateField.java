/*
 * Holds one template string from a parsed tag and renders it with Mustache against a model;
 * StringField and HtmlField return the text, and IntegerField parses it to an Integer. The static
 * helpers are the parsing side, reading attributes, a text body or raw inner markup for the tag
 * classes. A null template marks an absent source and makes eval return null.
 */
package com.brateria.model.tmpl;

import com.brateria.util.MustacheUtils;
import com.brateria.util.TaggedLog;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class TemplateField<A> {

    private static final TaggedLog log = TaggedLog.of(TemplateField.class);

    /**
     * Null when the source attribute or body was absent; never changed after construction.
     */
    protected final String body;

    protected TemplateField(String body) {
        this.body = body;
    }

    public static HtmlField forHtml(String html) {
        return new HtmlField(html);
    }

    public static IntegerField forInt(String body) {
        return new IntegerField(body);
    }

    public static StringField forString(String body) {
        return new StringField(body);
    }

    public boolean hasTemplate() {
        return body != null;
    }

    static String attr(XmlPullParser xml, String name)
            throws XmlPullParserException {
        return xml.getAttributeValue(null, name);
    }

    /**
     * Moves one event past the start tag; if that event is text it is returned and nextTag skips
     * on to the following start or end tag, otherwise null is returned with the parser left on
     * that event.
     */
    static String innerText(final XmlPullParser xml)
            throws IOException, XmlPullParserException {
        int e = xml.next();
        String result = null;
        if (e == XmlPullParser.TEXT) {
            result = xml.getText();
            xml.nextTag();
        }
        return result;
    }

    /**
     * Rebuilds the markup between the current start tag and its matching end tag, counting depth
     * from 1 so the element's own closing tag is consumed but not written. Example: at <a> in
     * <a><b x="1">t</b></a>, depth goes to 2 on <b>, 1 on </b>, 0 on </a>, giving <b x="1" >t</b>.
     */
    static String innerXml(final XmlPullParser xml)
            throws IOException, XmlPullParserException {
        final StringBuilder xmlContent = new StringBuilder();
        int depth = 1;
        boolean script = false;
        while (depth != 0) {
            switch (xml.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    script = false;
                    if (depth > 0) {
                        xmlContent.append("</").append(xml.getName()).append(">");
                    }
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    script = "script".equalsIgnoreCase(xml.getName()) || "style".equalsIgnoreCase(xml.getName());
                    xmlContent.append("<").append(xml.getName()).append(" ");
                    for (int i = 0; i < xml.getAttributeCount(); i++) {
                        xmlContent.append(xml.getAttributeName(i)).append("=\"")
                                .append(escapeXml(xml.getAttributeValue(i))).append("\" ");
                    }
                    xmlContent.append(">");
                    break;
                default:
                    // Text and other events are appended with markup characters escaped, except in
                    // script and style, whose text HTML reads without entities.
                    xmlContent.append(script ? xml.getText() : escapeXml(xml.getText()));
            }
        }
        return xmlContent.toString();
    }

    private static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        // The ampersand is replaced first so the entities added afterwards are not escaped a
        // second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * Shared by all subclasses; a null template returns null without calling the renderer.
     */
    protected String evalString(Object model) {
        return body == null ? null : MustacheUtils.render(body, model);
    }

    public abstract A eval(Object model);

    public static class StringField extends TemplateField<String> {
        protected StringField(String body) {
            super(body);
        }
        @Override
        public String eval(Object model) {
            return evalString(model);
        }
    }

    public static class IntegerField extends TemplateField<Integer> {
        protected IntegerField(String body) {
            super(body);
        }
        @Override
        public Integer eval(Object model) {
            Integer result = null;
            try {
                String s = evalString(model);
                // An empty rendered string gives null; "42" gives 42, while "4.5" or " 42" throws
                // and is handled below.
                result =
                        (s == null || s.length() < 1) ?
                                null :
                                Integer.parseInt(s);
            } catch (NumberFormatException e) {
                // Logs the template rather than the rendered text and returns null instead of
                // propagating the error.
                log.w("invalid IntegerField; template="+body, e);
            }
            return result;
        }
    }

    public static class HtmlField extends TemplateField<String> {
        protected HtmlField(String body) {
            super(body);
        }
        @Override
        public String eval(Object model) {
            return evalString(model);
        }
    }

}
