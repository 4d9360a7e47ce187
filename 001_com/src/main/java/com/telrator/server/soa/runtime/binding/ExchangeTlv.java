/*
 * Keeps per-thread exchange data (caller's user info, operation name, binding name, output data
 * type) in one object stored in ThreadState under StateType.Exchange. Setters create and register
 * the object on first use. Getters never create it and return null when none exists. The clear
 * methods set a field to null but leave the object registered for the thread.
 */
package com.telrator.server.soa.runtime.binding;

import com.telrator.common.security.UserInfo;
import com.telrator.common.thread.ThreadState;

import org.apache.tuscany.sca.interfacedef.DataType;

public class ExchangeTlv {

    private UserInfo ui;
    private String operationName;
    private String binding;
    private DataType outputType;


    private ExchangeTlv() {
        // Registering in the constructor means getInstance's new instance is stored for the thread
        // as soon as it is created.
        ThreadState.setState(ThreadState.StateType.Exchange, this);
    }

    private static ExchangeTlv getInstance(boolean createIt) {
        ExchangeTlv tlv =
            (ExchangeTlv) ThreadState.getState(ThreadState.StateType.Exchange, createIt);
        // Creating the object here when ThreadState returns null ensures that setters always get
        // an instance.
        if (tlv == null && createIt) {
            tlv = new ExchangeTlv();
        }

        return tlv;
    }

    public static void setOperationNameInThread(String op) {
        ExchangeTlv tlv = getInstance(true);
        tlv.operationName = op;
    }

    public static String getOperationNameInThread() {
        ExchangeTlv tlv = getInstance(false);
        return tlv == null ? null : tlv.operationName;
    }

    public static void clearOperationNameInThread() {
        setOperationNameInThread(null);
    }

    public static void setUserInfoInThread(UserInfo ui) {
        ExchangeTlv tlv = getInstance(true);
        tlv.ui = ui;
    }

    public static UserInfo getUserInfoInThread() {
        ExchangeTlv tlv = getInstance(false);
        return tlv == null ? null : tlv.ui;
    }

    public static void clearUserInfoInThread() {
        setUserInfoInThread(null);
    }
    
    public static void setBinding(String b) {
        ExchangeTlv t=getInstance(true);
        t.binding=b;
    }

    public static String getBinding() {
        ExchangeTlv t=getInstance(false);
        return t==null? null:t.binding;
    }

    public static void clearBinding() {
        setBinding(null);
    }

    public static void setOperationOutputType(DataType t) {
        ExchangeTlv tlv=getInstance(true);
        tlv.outputType=t;
    }

    public static DataType getOperationOutputType() {
        ExchangeTlv tlv=getInstance(false);
        return tlv==null? null:tlv.outputType;
    }

    public static void clearOperationOutputType() {
        setOperationOutputType(null);
    }
}
