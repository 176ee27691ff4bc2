/*
 * Package-private base type whose nested subtypes name the kinds of item a post body can hold:
 * content summary, HTML, IContext, image, map, text and venue info; each subtype has only read
 * accessors.
 */
package com.brateria.model.flow;

interface PostBodyItem {

  interface ContentSummary extends PostBodyItem {

    CharSequence title();

    CharSequence description();

    String url();

    String image();

    String audioStream();
  }

  interface Html extends PostBodyItem {
    CharSequence body();
  }

  interface IContext extends PostBodyItem {

    String src();

    String inactiveSrc();

    CharSequence body();

    String url();
  }

  interface Image extends PostBodyItem {

    String src();

    String href();

    String video();

    int width();

    int height();

    String placeholder();
  }

  /**
   * Map adds no members, so only its type marks the item.
   */
  interface Map extends PostBodyItem {
  }

  interface Text extends PostBodyItem {
    CharSequence body();
  }

   interface VenueInfo extends PostBodyItem {

     CharSequence name();

     CharSequence address();

     CharSequence phone();

     String url();

     int rating();

     int price();
   }
}
