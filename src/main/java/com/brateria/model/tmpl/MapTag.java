/*
 * Marker tag with no fields; TagType.Map creates it without reading the parser.
 */
package com.brateria.model.tmpl;

public class MapTag implements TemplateTag {

}
