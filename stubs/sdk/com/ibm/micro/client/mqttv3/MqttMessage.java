// Stand-in for the IBM MQTT v3 client (com.ibm.micro.client.mqttv3), handing on to Eclipse Paho:
// a received message.
package com.ibm.micro.client.mqttv3;

public class MqttMessage {
    private final org.eclipse.paho.client.mqttv3.MqttMessage message;

    MqttMessage(org.eclipse.paho.client.mqttv3.MqttMessage message) {
        this.message = message;
    }

    public byte[] getPayload() {
        return message.getPayload();
    }

    public int getQos() {
        return message.getQos();
    }

    public boolean isRetained() {
        return message.isRetained();
    }

    @Override
    public String toString() {
        return message.toString();
    }
}
