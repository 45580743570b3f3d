/*
 * Carries cloud errors over the event bus under "evCloudManagerError"; the type code tells a
 * caught exception, a named message and a failed file download (posted by CloudFile.run) apart.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.events.EventBus;

public class CloudErrorEvent {
    public final static int ERROR_TYPE_EXCEPTION = 1;
    public final static int ERROR_TYPE_MESSAGE = 2;

    public final static int ERROR_TYPE_FILE_DOWNLOAD = 5;

    public CloudErrorEvent(CloudManager m, int type, String errorClass, String errorMessage,
                           Throwable cause, SyncTask t, CloudFile file) {
    }

    public static void postException(CloudManager m, Throwable e) {
        // The exception's class name and message fill the error fields.
        EventBus.post("evCloudManagerError", new CloudErrorEvent(m, ERROR_TYPE_EXCEPTION, e.getClass().getName(), e.getMessage(), e, null, null));
    }

    public static void postErrorMessage(CloudManager m, String name, String message, Throwable e) {
        EventBus.post("evCloudManagerError", new CloudErrorEvent(m, ERROR_TYPE_MESSAGE, name, message, e, null, null));
    }
}
