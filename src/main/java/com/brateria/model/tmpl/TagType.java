/*
 * Maps element names to the parser for each known template tag. A caller looks up a name with
 * byTag and, if the result is non-null, calls parse on it while the parser is on that element's
 * start tag. Each constant forwards to the matching tag class, and the covariant return types give
 * direct callers the concrete tag.
 */
package com.brateria.model.tmpl;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public enum TagType {

    ContentSummary("contentsummary") {
        @Override
        public ContentSummaryTag parse(XmlPullParser xml) throws XmlPullParserException {
            return ContentSummaryTag.parse(xml);
        }
    },
    Html("html") {
        @Override
        public HtmlTag parse(XmlPullParser xml) throws IOException, XmlPullParserException {
            return HtmlTag.parse(xml);
        }
    },
    IconText("icontext") {
        @Override
        public IconTextTag parse(XmlPullParser xml) throws IOException, XmlPullParserException {
            return IconTextTag.parse(xml);
        }
    },
    Image("image") {
        @Override
        public ImageTag parse(XmlPullParser xml) throws XmlPullParserException {
            return ImageTag.parse(xml);
        }
    },
    Map("map") {
        @Override
        public MapTag parse(XmlPullParser xml) {
            return new MapTag();
        }
    },
    VenueInfo("venueinfo") {
        @Override
        public VenueInfoTag parse(XmlPullParser xml) throws XmlPullParserException {
            return VenueInfoTag.parse(xml);
        }
    };

    private final String tag;

    private TagType(String tag) {
        this.tag = tag;
    }

    /**
     * Linear, case-sensitive search over all constants; an unknown name such as "Image" or "map2",
     * or a null name, yields null.
     */
    public static TagType byTag(String tag) {
        TagType[] all = TagType.values();
        for (TagType t : all) {
            if (t.tag.equals(tag)) return t;
        }
        return null;
    }

    public abstract TemplateTag parse(XmlPullParser xml) throws XmlPullParserException, IOException;

}
