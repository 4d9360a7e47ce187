/*
 * Base class for server actions: it lazily builds and caches the attribute definitions and the
 * action definition, checks incoming attributes against them, and runs the subclass's
 * doServerAction inside performServerAction. Subclasses supply createAttributeDefs and
 * doServerAction. Any exception thrown while the action runs becomes a MessageEntry and a false
 * result. getAttributeValue falls back to the declared default when a value is missing. Actions
 * sort by their name.
 */
package com.telrator.server.api.core.serveraction;

import com.telrator.common.api.ApiException;
import com.telrator.common.api.AttributeDef;
import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.server.api.AnnotationUtility;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public abstract class AbstractServerAction implements ServerAction
{

	/**
	 * One annotation lookup shared by every action. Subclasses build its keys as the action name,
	 * or as the action name plus "." plus the attribute name.
	 */
	protected static final AnnotationUtility ANNOTATION_UTIL = new AnnotationUtility("serveraction.annotations");
	protected ServerActionDef def;
	protected String name;
	/**
	 * Cached result of createAttributeDefs, null until first requested; if the callback itself
	 * returns null, it is called again on every later request.
	 */
	private AttributeDefList defs = null;

	public AbstractServerAction(final String name)
	{
		if (name == null)
			throw new NullPointerException();
		this.name = name;
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	@Override
	public ServerActionDef getDefinition()
	{
		// Built on the first call and reused afterwards, so createAttributeDefs and the annotation
		// lookup run only once for the definition.
		if (this.def == null)
		{
			final AttributeDefList attrDefs = getAttributeDefs();
			this.def = new ServerActionDef(this.name, attrDefs, getAnnotation(this.name));
		}
		return this.def;
	}

	protected final AttributeDefList getAttributeDefs()
	{
		if (this.defs == null)
		{
			this.defs = createAttributeDefs();
		}
		return this.defs;
	}

	// callbacks that should be implemented by subclasses
	protected abstract AttributeDefList createAttributeDefs();

	@Override
	public void validateAttributes(final AttributeList attrs)
	{
		final ServerActionDef def = getDefinition();
		final AttributeDefList attrDefs = def.getAttributeDefs();
		// A null definition list means the action takes no attributes, so any supplied attribute
		// is rejected with code 9901065 naming the first one. An empty list goes to validate
		// instead.
		if (attrDefs == null)
		{
			if (attrs != null && attrs.size() > 0)
			{
				throw new ApiException("NotAllowed", 9901065, new Object[] { attrs.getName(0) });
			}
		}
		else
		{
			attrDefs.validate(attrs);
		}
	}

	@Override
	public final boolean performServerAction(
			final TransactionContext tcontext,
			final Request request,
			final AttributeList attrs,
			final List messages)
	{
		// Validation runs outside the try, so a validation ApiException reaches the caller
		// directly instead of being turned into a message.
		this.validateAttributes(attrs);
		try
		{
			this.doServerAction(tcontext, request, attrs, messages);
		}
		catch (final Exception ex)
		{
			if (messages != null)
			{
				// 9901096 is the default code for exceptions that are not ApiException; an
				// ApiException's own code replaces it. The message carries the exception text and
				// the full stack trace.
				String code = "9901096";
				if (ex instanceof ApiException)
				{
					code = "" + ((ApiException)ex).getCode();
				}
				final StringWriter strWriter = new StringWriter();
				final PrintWriter pWriter = new PrintWriter(strWriter);
				ex.printStackTrace(pWriter);
				final MessageEntry message = new MessageEntry(code, "ServerError", ex.getMessage(), strWriter.toString());
				messages.add(message);
			}
			// With a null messages list, the failure is reported only through the false return.
			return false;
		}
		return true;
	}

	protected abstract void doServerAction(
			final TransactionContext tcontext,
			final Request request,
			final AttributeList attrs,
			final List<MessageEntry> messages)
	throws Exception;

	protected String getAnnotation(final String request)
	{
		return ANNOTATION_UTIL.getAnnotation(request);
	}

	@Override
	public int compareTo(final Object o)
	{
		// Ordering is by name string; an argument that is not a ServerAction throws
		// ClassCastException.
		final ServerAction other = (ServerAction)o;
		return getName().compareTo(other.getName());
	}

	protected Object getAttributeValue(final AttributeList attrs, final String name)
	{
		if (attrs != null)
		{
			final Object value = attrs.getValue(name);
			if (value != null)
				return value;
		}
		// A missing or null value falls back to the declared default; name must be declared, since
		// the result of get is dereferenced directly.
		final AttributeDef def = getAttributeDefs().get(name);
		return def.getDefaultValue();
	}
}
