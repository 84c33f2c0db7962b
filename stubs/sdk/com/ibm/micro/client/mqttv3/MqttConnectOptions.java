// Stand-in for the IBM MQTT v3 client (com.ibm.micro.client.mqttv3), handing on to Eclipse Paho:
// connection options.
package com.ibm.micro.client.mqttv3;

public class MqttConnectOptions {
    final org.eclipse.paho.client.mqttv3.MqttConnectOptions options =
            new org.eclipse.paho.client.mqttv3.MqttConnectOptions();

    public void setCleanSession(boolean cleanSession) {
        options.setCleanSession(cleanSession);
    }

    /** In seconds. */
    public void setConnectionTimeout(int seconds) {
        options.setConnectionTimeout(seconds);
    }

    /** In seconds. */
    public void setKeepAliveInterval(int seconds) {
        options.setKeepAliveInterval(seconds);
    }
}
