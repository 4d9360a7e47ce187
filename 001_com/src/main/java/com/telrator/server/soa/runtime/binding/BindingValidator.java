/*
 * Checks JMS bindings by opening real JMS resources. validateJMSBinding checks, in order, that the
 * initial context factory class loads and the factory initialises, that a connection and session
 * can be created, that the destination resolves to something other than a topic, and that it can
 * be browsed. Each failure becomes a ValidationError that wraps the cause. validateConsumers
 * builds a temporary domain and passes each JMS binding on its included composites' references to
 * validateAndLog, which turns the outcome into one info log entry. Provider validation only logs
 * that it is disabled.
 */
package com.telrator.server.soa.runtime.binding;

import com.telrator.common.logging.Logger;
import com.telrator.server.soa.runtime.binding.jms.impl.JMSBinding;
import com.telrator.server.soa.runtime.binding.jms.impl.JMSBindingException;
import com.telrator.server.soa.runtime.core.CisSCADomain;
import com.telrator.server.soa.runtime.transport.jms.CisJMSResourceFactory;

import java.util.Enumeration;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.tuscany.sca.assembly.Binding;
import org.apache.tuscany.sca.assembly.Composite;
import org.apache.tuscany.sca.assembly.Reference;

public class BindingValidator {
    private static Logger logger=Logger.getLogger(BindingValidator.class);
    public static final String CIS_DOMAIN_URI="foo";
    
    /**
     * Extends JMSBindingException so callers that catch the broader type also catch it;
     * validateAndLog catches exactly this type.
     */
    public static class ValidationError extends JMSBindingException {
        public ValidationError(String s, Throwable throwable) {
            super(s, throwable);
        }
    }

    /**
     * Validates the jms binding. Throws a JMSBindingException if validation fails
     *
     * @param binding JMSBinding
     * @throws JMSBindingException ValidationError if validation fails
     */
    public static void validateJMSBinding(JMSBinding binding) {
        CisJMSResourceFactory f=new CisJMSResourceFactory(binding);
        Connection conn=null;
        Session sess=null;

        // require the init factory class
        try {
            // Loading the class first means a missing factory class is reported as a
            // ValidationError before the factory tries to use it.
            Class.forName(binding.getInitialContextFactoryName());
            f.init();
        } catch (Exception e) {
            throw new ValidationError("Validation error: " + binding.getName(), e);
        }

        // require a valid connection
        try {
            conn=f.getConnection();
        } catch (Exception e) {
            throw new ValidationError("Error creating connection for binding " + binding.getName(), e);
        }

        // If getConnection returns null, the session, destination and browse stages are all
        // skipped and the method ends without an error.
        if (conn!=null) {
            try {
                sess=conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
            } catch (Exception e) {
                // From the session stage onward, each failure releases whatever is already open
                // before throwing, so a failed check leaves no session, connection or factory
                // open.
                closeQuietly(f, conn, sess);
                throw new ValidationError("Error creating session for binding " + binding.getName(), e);
            }
        }

        Destination dest = null;
        if (sess != null) {
            try {
                dest=f.lookupDestination(binding.getDestinationName());
                // The topic check sits inside the try so its plain Exception is reported with the
                // destination-lookup message.
                if (dest instanceof Topic)
                    throw new Exception("Topics are not supported");
            } catch (Exception e) {
                closeQuietly(f, conn, sess);
                throw new ValidationError("Error looking up destination " + binding.getDestinationName() + " for binding " + binding.getName(), e);
            }
        }

        // dump messages on destination
        if (sess != null && dest!=null) {
            try {
                // The Queue cast depends on the topic check above; a destination that is neither a
                // Queue nor a Topic fails here and is reported as a browse error.
                QueueBrowser qb=sess.createBrowser((Queue)dest);
                // Walking the queue browser does not consume messages, and the walk is skipped
                // entirely unless debug logging is on.
                if (logger.isDebug()) {
                    for (Enumeration e= qb.getEnumeration(); e.hasMoreElements(); ) {
                        Message o=(Message) e.nextElement();
                        logger.debug("[" + dest + "] " + o);
                    }
                }
                qb.close();
            } catch (Exception e) {
                closeQuietly(f, conn, sess);
                throw new ValidationError("Error browsing destination " + binding.getDestinationName(), e);
            }
        }
        // Unlike closeQuietly, this final cleanup reports a close failure as a ValidationError.
        try {
            if (sess != null)
                sess.close();
            if (conn != null)
                f.closeConnection(conn);
            f.destroy();
        } catch (Exception e) {
            throw new ValidationError("Error closing test connection and session for " + binding.getDestinationName(), e);
        }
    }

    /**
     * Each close has its own try, so one failure does not stop the later ones. Resources are
     * released in the order session, connection, factory.
     */
    private static void closeQuietly(CisJMSResourceFactory f, Connection conn, Session sess) {
        try { if (sess != null) sess.close(); } catch (Exception ignored) { }
        try { if (conn != null) f.closeConnection(conn); } catch (Exception ignored) { }
        try { f.destroy(); } catch (Exception ignored) { }
    }

    public static void validateProviders() {
        logger.info("BindingValidator.validateProviders() is disabled");
    }

    
    /**
     * The domain is built with this class's loader for both loader arguments. Only reference
     * bindings are checked, so service bindings are not visited.
     */
    public static void validateConsumers() {
        ClassLoader cl=BindingValidator.class.getClassLoader();
        CisSCADomain testDomain=new CisSCADomain(cl, cl, CIS_DOMAIN_URI,".",false,new String[]{""});
        Composite dc=testDomain.getDomainComposite();
        for (Composite c: dc.getIncludes()) {
            for (Reference s: c.getReferences()) {
                for (Binding b: s.getBindings()) {
                    if (b instanceof JMSBinding)
                        validateAndLog((JMSBinding)b);
                }
            }
        }
        testDomain.close();
    }

    /**
     * A ValidationError does not stop the surrounding loop, but other runtime exceptions still
     * propagate. The info entry is either an "[OK]" line or the error plus an "[ERR]" line for its
     * cause; the full stack trace is logged only in debug mode.
     */
    private static void validateAndLog(JMSBinding b) {
        StringBuilder sb=new StringBuilder();
        try {
            validateJMSBinding(b);
            sb.append("[OK] Binding "+b.getName()+" is valid\n");
        } catch (ValidationError error) {
            sb.append(error.toString()+"\n");
            if (error.getCause()!=null)
                sb.append("[ERR]" + error.getCause().toString()+"\n");
            if (logger.isDebug())
                logger.log("Validation error in "+b.getName(), error);
        } finally {
            logger.info(sb.toString());
        }
    }

}
