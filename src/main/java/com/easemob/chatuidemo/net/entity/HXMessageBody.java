/*
 * Holds one history message in the shape of the server's JSON. The field names mirror the JSON
 * keys, which is why they keep underscores, and there are no setters, so values come only from
 * deserialization. A message nests a Payload, which holds a list of Body entries and the raw ext
 * attributes, and an image Body nests an ImageSize.
 */
package com.easemob.chatuidemo.net.entity;

import com.google.gson.JsonElement;

import java.util.List;

/**
 * One message of the server's chat history, as its JSON text reads: ids, sender, receiver, time,
 * chat type ("chat" / "groupchat") and the payload (bodies and ext attributes).
 */
public class HXMessageBody {
    private String msg_id;
    private String from;
    private String to;
    private long timestamp;
    private String chat_type;
    /**
     * Payload is null when the JSON has no payload key, so callers must check it before reading
     * bodies.
     */
    private Payload payload;

    public String getMsg_id() {
        return msg_id;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getChat_type() {
        return chat_type;
    }

    public Payload getPayload() {
        return payload;
    }

    /**
     * Leaves out the payload so log lines stay short: only ids, parties, time and chat type are
     * printed.
     */
    @Override
    public String toString() {
        return "HXMessageBody{msg_id='" + msg_id + "', from='" + from + "', to='" + to
                + "', timestamp=" + timestamp + ", chat_type='" + chat_type + "'}";
    }

    public static class Payload {
        private List<Body> bodies;
        /**
         * Kept as an untyped JsonElement so any shape of ext object is accepted without a fixed
         * class.
         */
        private JsonElement ext;

        public List<Body> getBodies() {
            return bodies;
        }

        public JsonElement getExt() {
            return ext;
        }

        /** One body: its type (txt, img, loc, audio, video, file) and that type's fields. */
        public static class Body {
            /**
             * Which of these fields are set depends on type. Fields absent from the JSON stay null
             * for strings and 0 for numbers.
             */
            private String type;
            private String msg;
            private String filename;
            private String url;
            private String thumb;
            private String secret;
            private int file_length;
            private int length;
            private String addr;
            /**
             * A non-location body that omits lat and lng reads back as 0.0 for both.
             */
            private double lat;
            private double lng;
            private ImageSize size;

            public String getType() {
                return type;
            }

            public String getMsg() {
                return msg;
            }

            public String getFilename() {
                return filename;
            }

            public String getUrl() {
                return url;
            }

            public String getThumb() {
                return thumb;
            }

            public String getSecret() {
                return secret;
            }

            public int getFile_length() {
                return file_length;
            }

            public int getLength() {
                return length;
            }

            public String getAddr() {
                return addr;
            }

            public double getLat() {
                return lat;
            }

            public double getLng() {
                return lng;
            }

            public ImageSize getSize() {
                return size;
            }

            /**
             * Pixel dimensions given for image bodies.
             */
            public static class ImageSize {
                private int width;
                private int height;

                public int getWidth() {
                    return width;
                }

                public int getHeight() {
                    return height;
                }
            }
        }
    }
}
