/*
 * Contract for objects that can report whether their resources are on disk and can delete them,
 * with checked exceptions on deletion.
 */
package com.zaltafen.pmx_client.interfaces;

import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;

public interface HasResource {

    boolean hasResourceOnDisk();

    void deleteResources() throws FileNameExtractionException, EditionNotFoundException, PageNotFoundException;

}
