package com.zaltafen.pmx_client.enums;

/**
 * States of an updater's request or of a download.
 */
public enum Status {

    RUNNING,
    /**
     * CANCELED and FAILED are separate, so a cancelled run is not reported as a failure.
     */
    CANCELED,
    FINISHED,
    FAILED

}
