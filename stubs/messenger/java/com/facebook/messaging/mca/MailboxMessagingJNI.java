// Stands in for one of Messenger's other Mailbox doors (com.facebook.<x>.mca.Mailbox<Y>JNI), whose
// classes come with a native library that SoLoader loads.
package com.facebook.messaging.mca;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MailboxMessagingJNI {
    /** The calls that really ran: "Messaging#contentType:threadKey". */
    public static final List<String> RAN = new CopyOnWriteArrayList<>();

    public static boolean dispatchVJO(int contentType, long threadKey, Object payload) {
        RAN.add("Messaging#" + contentType + ":" + threadKey);
        return true;
    }
}
