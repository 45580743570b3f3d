/*
 * Gets the results of an in-app message fetch and of a message confirmation, each when it has
 * finished.
 */
package com.obnomex.p4p.inappmsg;

import java.util.List;

/**
 * Told when a fetch or a confirmation of in-app messages ends.
 */
public interface InappCallback {

    void onFetched(List<InappMessage> messages, boolean success);

    /** failed is true when the confirmation did not go through. */
    void onConfirmed(InappMessage message, boolean failed);
}
