// Stands in for Messenger's MontageCard, one story card, with the CDN URLs of its media.
package com.facebook.messaging.montage.model;

import java.util.List;

public class MontageCard {
    private final List<String> imageUrls;
    private final String videoUrl; // null for a photo story

    public MontageCard(List<String> imageUrls, String videoUrl) {
        this.imageUrls = imageUrls;
        this.videoUrl = videoUrl;
    }
}
