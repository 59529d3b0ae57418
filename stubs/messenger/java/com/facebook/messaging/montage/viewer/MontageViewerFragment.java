// Stands in for Messenger's MontageViewerFragment, the story viewer, which knows the card on screen.
package com.facebook.messaging.montage.viewer;

import android.os.Bundle;
import android.view.View;
import com.facebook.messaging.montage.model.MontageCard;

public class MontageViewerFragment {
    private final MontageCard card; // null while no card is loaded

    public MontageViewerFragment(MontageCard card) { this.card = card; }

    MontageCard currentCard() { return card; }

    public void onViewCreated(View view, Bundle savedInstanceState) {}
}
