// Stands in for Messenger's MailboxSDKJNI: the core Mailbox door through which chat events (seen,
// typing, send, ...) go to native code, a content type first, then the thread key and the payload.
package com.facebook.sdk.mca;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MailboxSDKJNI {
    /** The calls that really ran: "SDK#contentType:threadKey". */
    public static final List<String> RAN = new CopyOnWriteArrayList<>();

    public static boolean dispatchVJO(int contentType, long threadKey, Object payload) {
        RAN.add("SDK#" + contentType + ":" + threadKey);
        return true;
    }
}
