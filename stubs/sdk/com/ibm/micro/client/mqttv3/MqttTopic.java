// Stand-in for the IBM MQTT v3 client (com.ibm.micro.client.mqttv3): the topic a message came on.
package com.ibm.micro.client.mqttv3;

public class MqttTopic {
    private final String name;

    MqttTopic(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
