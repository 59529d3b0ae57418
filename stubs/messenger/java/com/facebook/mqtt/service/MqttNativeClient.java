// Stands in for the interface of Messenger's MQTT clients: presence and publishing on a topic.
package com.facebook.mqtt.service;

public interface MqttNativeClient {
    void setForeground(boolean foreground);

    int publish(String topic, String payload);
}
