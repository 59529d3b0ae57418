// Stands in for Messenger's other mark-read handler, which names no class in its strings.
package com.facebook.messaging.montage.markread;

import com.facebook.messaging.montage.model.MontageCard;

public class LegacyMarkReadHandler implements MontageMarkReadHandler {
    @Override public void markRead(MontageCard card, boolean fromViewer) {
        RAN.add("LegacyMarkReadHandler");
    }
}
