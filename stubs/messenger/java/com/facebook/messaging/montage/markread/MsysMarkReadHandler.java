// Stands in for Messenger's MSYS mark-read handler, the one whose log tag names it.
package com.facebook.messaging.montage.markread;

import android.util.Log;
import com.facebook.messaging.montage.model.MontageCard;

public class MsysMarkReadHandler implements MontageMarkReadHandler {
    @Override public void markRead(MontageCard card, boolean fromViewer) {
        Log.d("MontageMsysMarkReadHandler", "mark read");
        RAN.add("MsysMarkReadHandler");
    }
}
