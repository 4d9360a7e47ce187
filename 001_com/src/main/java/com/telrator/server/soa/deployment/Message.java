/*
 * Holds deployment status as a tree of messages, each with a code and a text, and converts it to
 * and from nested message XML elements that have code and text children. fromXML reads the
 * elements under the current one and recurses into nested messages. Because code and text are
 * final, it attaches the children only after building the parent.
 */
package com.telrator.server.soa.deployment;

import com.telrator.common.logging.Logger;
import com.telrator.common.soa.deployment.DeploymentConstants;
import com.telrator.xml.XmlException;
import com.telrator.xml.stream.StreamReader;
import com.telrator.xml.stream.StreamWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Message is used to report status from the bundle deployer.
 */
public final class Message implements DeploymentConstants
{
    private static final Logger _log = Logger.getLogger(Message.class);

    private final String _msgCode;
    private final String _msgText;
    private List<Message> _childList = null;
    private Message _parent;

    /**
     * The code is fixed to UNEXPECTED_ERROR, and the text is msg, a newline, then the full stack
     * trace; with a null msg only the trace remains, in the platform default charset.
     */
    public Message(Throwable ex, String msg)
    {
        _msgCode = "UNEXPECTED_ERROR";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(bos);
        ex.printStackTrace(ps);
        _msgText = (msg != null ? msg + "\n" : "") + bos.toString();
    }

    public Message(Throwable ex)
    {
        this(ex, null);
    }

    public Message(String msgCode, String msgText)
    {
        // Nulls are replaced by UNKNOWN and an empty text, so the getters never return null.
        _msgCode = (msgCode == null) ? "UNKNOWN" : msgCode;
        _msgText = (msgText == null) ? "" : msgText;
    }

    /**
     * The list is created on first use, and the child's parent link is pointed at this message.
     */
    void addChild(Message m)
    {
        if (_childList == null)
        {
            _childList = new ArrayList<Message>();
        }
        _childList.add(m);
        m._parent = this;
    }

    public String getMsgCode()
    {
        return _msgCode;
    }

    public String getMsgText()
    {
        return _msgText;
    }

    Message getParent()
    {
        return _parent;
    }

    /**
     * The type argument is not consulted: all children come back in insertion order, or an empty
     * iterator when none were added.
     */
    public Iterator<Message> childIterator(int type)
    {
        if (_childList == null)
        {
            List<Message> m = Collections.emptyList();
            return m.iterator();
        }
        return _childList.iterator();
    }

    void toXML(StreamWriter sw) throws XmlException
    {
        sw.writeStartElement("message");

        sw.writeElement("code", getMsgCode());
        sw.writeElement("text", getMsgText());
        // write children
        Iterator<Message> chidren = childIterator(0);
        while (chidren.hasNext())
            chidren.next().toXML(sw);

        sw.writeEndElement("message");
    }

    static Message fromXML(StreamReader sr, File statusFile)
        throws XmlException
    {
        String code = null;
        String txt = null;
        List<Message> children = new ArrayList<Message>();

        // Elements other than code, text and message are logged with the status file's path and
        // skipped; a missing code or text falls back to the constructor defaults.
        for (boolean next = sr.firstChildElement(); next; next = sr.nextSiblingElement())
        {
            if ("code".equals(sr.getName()))
                code = sr.getAllCharacters();
            else if ("text".equals(sr.getName()))
                txt = sr.getAllCharacters();
            else if ("message".equals(sr.getName()))
                children.add(fromXML(sr, statusFile));
            else
                _log.info("Unexpected element '" + sr.getName() + "' in file: " + statusFile.getAbsolutePath());
        }
        Message msg = new Message(code, txt);
        for (Message child : children)
            msg.addChild(child);
        return msg;
    }

}
