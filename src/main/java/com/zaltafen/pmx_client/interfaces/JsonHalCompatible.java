/*
 * Contract for types that set their URLs from JSON HAL links.
 */
package com.zaltafen.pmx_client.interfaces;

import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

public interface JsonHalCompatible {

    void initUrlsFromJsonHalLinks() throws LinkNotInJsonException;

}
