// Stand-in for the IBM MQTT v3 client (com.ibm.micro.client.mqttv3), handing on to Eclipse Paho:
// a failed MQTT operation.
package com.ibm.micro.client.mqttv3;

public class MqttException extends Exception {
    public MqttException(Throwable cause) {
        super(cause);
    }
}
