// Stands in for Messenger's interface of the handlers that report a story card as seen.
package com.facebook.messaging.montage.markread;

import com.facebook.messaging.montage.model.MontageCard;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface MontageMarkReadHandler {
    /** The handlers that really ran, by simple class name. */
    List<String> RAN = new CopyOnWriteArrayList<>();

    void markRead(MontageCard card, boolean fromViewer);
}
