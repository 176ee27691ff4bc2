/*
 * Marker type shared by every parsed template tag; it declares no methods.
 */
package com.brateria.model.tmpl;

public interface TemplateTag {

}
