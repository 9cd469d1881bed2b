/*
 * Kinds of widget content: images, HTML and text, links, media, maps, galleries and social embeds.
 */
package com.zaltafen.pmx_client.enums;

public enum WidgetType {
    IMAGE,
    IMAGE_REMOTE,
    IMAGE_CLIPPING,
    HTML,
    TEXT,
    VIDEO,
    CLASSIC,
    PAGE,
    URL_INTERN,
    URL_EXTERN,
    AUDIO,
    EMAIL,
    MAPS,
    GALLERY,
    POI,
    FACEBOOK,
    YOUTUBE,
    TWITTER
}
