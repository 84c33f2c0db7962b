// Stand-in for the IBM MQTT v3 client (com.ibm.micro.client.mqttv3), handing on to Eclipse Paho:
// the token of a delivered message.
package com.ibm.micro.client.mqttv3;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

public class MqttDeliveryToken {
    private final IMqttDeliveryToken token;

    MqttDeliveryToken(IMqttDeliveryToken token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return "MqttDeliveryToken[messageId=" + token.getMessageId() + "]";
    }
}
