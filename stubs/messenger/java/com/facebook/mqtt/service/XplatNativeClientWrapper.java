// Stands in for Messenger's XplatNativeClientWrapper, the MQTT client that publishes typing and
// presence.
package com.facebook.mqtt.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XplatNativeClientWrapper implements MqttNativeClient {
    /** The calls that really ran: "setForeground:true", "publish:/t_st". */
    public static final List<String> RAN = new CopyOnWriteArrayList<>();

    @Override public void setForeground(boolean foreground) { RAN.add("setForeground:" + foreground); }

    @Override public int publish(String topic, String payload) {
        RAN.add("publish:" + topic);
        return 1;
    }
}
