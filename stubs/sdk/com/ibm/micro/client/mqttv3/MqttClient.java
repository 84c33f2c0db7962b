// Stand-in for the IBM MQTT v3 client (com.ibm.micro.client.mqttv3): a blocking MQTT client,
// handing on to Eclipse Paho's MqttClient.
package com.ibm.micro.client.mqttv3;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;

/**
 * Each call passes straight through to the wrapped Paho client, and a Paho MqttException is
 * rethrown as this package's MqttException with it as the cause. The callback wrapper turns each
 * event's Paho topic string, message and token into this package's MqttTopic, MqttMessage and
 * MqttDeliveryToken.
 */
public class MqttClient {
    private final org.eclipse.paho.client.mqttv3.MqttClient client;

    /** A null persistence keeps in-flight messages in memory. */
    public MqttClient(String serverURI, String clientId, MqttClientPersistence persistence) throws MqttException {
        try {
            client = new org.eclipse.paho.client.mqttv3.MqttClient(serverURI, clientId,
                    persistence != null ? persistence
                            : new org.eclipse.paho.client.mqttv3.persist.MemoryPersistence());
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }

    public void setCallback(final MqttCallback callback) {
        client.setCallback(new org.eclipse.paho.client.mqttv3.MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                callback.connectionLost(cause);
            }

            @Override
            public void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage message)
                    throws Exception {
                callback.messageArrived(new MqttTopic(topic), new MqttMessage(message));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                callback.deliveryComplete(new MqttDeliveryToken(token));
            }
        });
    }

    public void connect(MqttConnectOptions options) throws MqttException {
        try {
            client.connect(options.options);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public void subscribe(String[] topics, int[] qos) throws MqttException {
        try {
            client.subscribe(topics, qos);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }

    public void disconnect() throws MqttException {
        try {
            client.disconnect();
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }
}
