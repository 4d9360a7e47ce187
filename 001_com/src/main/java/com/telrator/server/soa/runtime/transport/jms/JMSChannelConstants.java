/*
 * Shared enum constants for the JMS channel: the destination kind, and numeric codes for message
 * body types and property value types, each read through getCode.
 */
package com.telrator.server.soa.runtime.transport.jms;

public interface JMSChannelConstants {
    enum DESTINATION_TYPE {
        QUEUE, TOPIC
    }

    enum MESSAGE_TYPE {
        /**
         * Message types use codes 1 to 4 and property types use 1001 to 1009, so a code from one
         * range never matches the other.
         */
        MESSAGE_TYPE_TEXT(1),
        MESSAGE_TYPE_BYTES(2),
        MESSAGE_TYPE_MAP(3),
        MESSAGE_TYPE_STREAM(4);

        private int code;

        private MESSAGE_TYPE(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    enum PROPERTY_TYPE {
        PROPERTY_TYPE_BOOLEAN(1001),
        PROPERTY_TYPE_BYTE(1002),
        PROPERTY_TYPE_SHORT(1003),
        PROPERTY_TYPE_INT(1004),
        PROPERTY_TYPE_LONG(1005),
        PROPERTY_TYPE_FLOAT(1006),
        PROPERTY_TYPE_DOUBLE(1007),
        PROPERTY_TYPE_STRING(1008),
        PROPERTY_TYPE_OBJECT(1009);

        private int code;

        private PROPERTY_TYPE(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
