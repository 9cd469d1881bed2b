package com.zaltafen.pmx_client.models;

/**
 * Base of the models that are matched and sorted by their id.
 */
public abstract class AbstractDataObject {

    /**
     * Objects with equal ids are matched as the same object.
     */
    public abstract long getId();
}
