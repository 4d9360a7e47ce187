/*
 * Creates transform procedures in a repository container and runs them as XSLT stylesheets,
 * table-cursor transforms or XQuery queries. executeTransform picks a runner by procedure subtype,
 * and each runner returns a TableCursor for the caller to close. The XQuery runners build a Saxon
 * configuration with makeSaxonConfiguration, compile the query text, and bind arguments converted
 * by convertValueToSaxonValue. They then either stream the serialized result into an XmlValue or
 * copy the result items into Value slots through mapSaxonSequenceToCISValue. Compiled XSLT
 * templates are cached by procedure id in templatesMap, and every read or write of that map locks
 * on the map. A repository listener registered in the static initializer evicts changed ids, and
 * that block also installs the definition-set and resource providers when the class loads.
 */
package com.telrator.server.transform;

import com.telrator.common.api.AttributeList;
import com.telrator.common.config.NewConfig;
import com.telrator.common.data.ServerCommonDefinitionSetFactoryProvider;
import com.telrator.common.definition.CommonDefinitionSetFactory;
import com.telrator.common.logging.Logger;
import com.telrator.common.oldtransform.OldTransformConstants;
import com.telrator.common.oldtransform.OldTransformModel;
import com.telrator.common.oldtransform.OldTransformModelCoder;
import com.telrator.common.repository.Path;
import com.telrator.common.transform.codegen.resource.CommonResourceHelper;
import com.telrator.common.transform.jaxb.TransformModelCoder;
import com.telrator.common.transform.model.TransformModel;
import com.telrator.common.transform.validate.TmValidationState;
import com.telrator.common.xquery.XQueryModel;
import com.telrator.common.xquery.XQueryModelCoder;
import com.telrator.data.ArrayDataType;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.data.XmlDataType;
import com.telrator.data.coder.XmlValueDecoder2;
import com.telrator.data.internal.ArrayValue;
import com.telrator.data.internal.DataResources;
import com.telrator.data.internal.RecordDataTypeImpl;
import com.telrator.data.internal.RecordElementImpl;
import com.telrator.data.internal.XmlValue;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryChangeListener;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.TransformProcedure;
import com.telrator.server.repository.Tree;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.xslt.CisResourceResolver;
import com.telrator.xml.XmlErrorHandler;
import com.telrator.xml.XmlException;
import com.telrator.xml.dom.DomUtils;
import com.telrator.xml.stream.StreamReader;
import com.telrator.xml.util.FilterReader;
import com.saxonica.config.EnterpriseConfiguration;
import com.saxonica.config.JavaExtensionLibrary;
import com.saxonica.expr.ee.StaticQueryContextEE;

import java.io.BufferedReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Time;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.dom.DocumentWrapper;
import net.sf.saxon.expr.EarlyEvaluationContext;
import net.sf.saxon.expr.JPConverter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.HexBinaryValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.TimeValue;
import net.sf.saxon.value.UntypedAtomicValue;

import org.joda.time.LocalDateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The transform manager.
 */
@SuppressWarnings("rawtypes")
public class TransformManager implements OldTransformConstants {
    /** The logger instance for this class. */
	private static final Logger logger = Logger.getLogger(TransformManager.class);

    /**
     * Clark-form name ({namespace}local) under which the running Request is bound as an external
     * query parameter; getObjectParameter reads the object back from a Controller by this same
     * string.
     */
    public static final String REQUEST_KEY = new QName("http://www.telrator.com/extensions",
                                                       "parentRequest").toString();

    /**
     * Clark-form name under which the list of child request infos handed to the XQuery runners is
     * bound, next to the request.
     */
    public static final String CHILD_REQUEST_INFOS_KEY = new QName("http://www.telrator.com/extensions",
                                                                   "childReqInfo").toString();
    //-- Caches the compiled XSLT templates by transform procedure id.
   	private static HashMap<Integer,TransformerInfo> templatesMap = new HashMap<>();

	private static String licenseKeyData;

	//-- Matches a leading XML declaration and captures the rest of the text.
	private static final Pattern xmlDeclPattern;

	static {
        //-- Clear cached templates when a transform procedure changes.

        Repository repo =
             RepositoryManager.Provider.getInstance().getRepository();

        // One listener instance serves both registrations below; it ignores the event kinds and
        // connections and removes every reported id from the cache, so the next getTransformerInfo
        // call for that id compiles again from the procedure's current text.
        RepositoryChangeListener listener = new RepositoryChangeListener() {
                // ids may name procedures that were never cached; removing an absent key from the
                // HashMap does nothing.
                public void changeEvent(short[] events, int[] ids,
                                        RepositoryConnection before, RepositoryConnection after,
                                        AttributeList configAttributes) {
                    for (int i = 0; i < ids.length; i++) {
                        // The lock is taken once per id rather than around the whole loop, so
                        // getTransformerInfo calls can run between two removals.
                        synchronized(templatesMap) {
                            // The key is boxed the same way getTransformerInfo boxes tp.getId(),
                            // so Integer equality finds the cached entry.
                            templatesMap.remove(new Integer(ids[i]));
                        }
                    }
                }
            };

        // Registered for subtype -117, which executeXsltTransform runs, and below for -127, the
        // subtype createXQueryTransform creates; this class only ever puts -117 procedures'
        // templates into the map.
        repo.registerChangeListener(listener, (short) 3, (short) -117, 6, "TransformManager");
        repo.registerChangeListener(listener, (short) 3, (short) -127, 6, "TransformManager");

        // Installed at class load so server-side providers are in place before any model code in
        // this class uses them.
        CommonDefinitionSetFactory.setProvider(new ServerCommonDefinitionSetFactoryProvider());
        CommonResourceHelper.setResourceProvider(new ServerResourceProvider());

		// Kept in encoded form in the field; it is turned into text only inside
		// makeSaxonConfiguration.
		licenseKeyData = "9bbb3b3bkb909bkb9b30kbfbfbkb309bfb9030f0q0v090f00000b0q0bbq0b0k09bj0f000v09bj0v0a0a090f0k0a0fbfbfbv0a0b09000bb9b0bj0kb003bk0fb0bq000q0j0kbfbb0bb3b0bv00b3bb0bb3b3bfb00q0k0b0b0f0k0a0bbk0a000r093kj9jbjf3w3j3q309zazak0k000r00jqjf3bb9303w3f3w393bjw3q3f3rbzak0k000r00jqjf3bb93b3f3kjj3aj99zakj933j93w3r0w3d3q3bjf3kjq3ajvj9bzad3w3r0w3d3q3bjf39j$3f33j9bzaf0a0a0a0a9r0kj930j99zaf0q0a0a0a0a0j9r0$3f3q3kj9309zaj9r00j93q3kj9309zab0f0rkf0f0rkk0f0a0k0r0b3939j0j0jqbza0j93qjr039fb09za0j93qjr0f9fb09za0j93qjr0b9fb09za9b9br0w3d3q3bjq3b39bzar3d303wkjj0j93bjq30jd3ajr3d303abbj93kjq3bjz3r0$3q3f3r39bza93kjf3jjbj33d309ak93bjq30jd3ajr3d30bakrb9bdbr0qjw3f3ajr3d30bzabj93kjq3b9akw3d30jf3zbr093930jw39303q3$bzaf303q3w3d3vjf309r0kjd30jw39303q3$b";

		// \A anchors at the start of input, so only a declaration at the very beginning, after
		// optional whitespace, matches, and DOTALL lets group 1 span line breaks; for "  <?xml
		// version='1.0'?>\n<a/>" group 1 is "<a/>".
		xmlDeclPattern = Pattern.compile("\\A\\s*<\\?\\s*[xX][mM][lL]\\s*.*?\\?>\\s*(.*)", Pattern.DOTALL);
	}

	/**
	 * Creates subtype -126 metadata, which executeTransform routes to executeTransform2, and
	 * stores an empty TransformModel marshalled to text so that later unmarshalling, as in
	 * executeUniversalTransform, has a model to read.
	 */
	public static TransformProcedure createTransform(String name, Container parent) {
	    TransformProcedure tp = (TransformProcedure)
	    parent.createMetadata(name, (short) 3, (short) -126);
	    TransformModel model = new TransformModel();
	    tp.setEncodedTransformModel(TransformModelCoder.marshall(model));
	    return tp;
	}
	
  /**
   * Builds a subtype -116 procedure: parameters copied from a procedure source, then one trailing
   * "outputs" parameter whose table type comes from createBasicTransformOutputType;
   * executeBasicTransform later finds that type again by its direction.
   */
  @Deprecated
  public static TransformProcedure createBasicTransform(String name, Container parent, Resource source)
  {
      //-- Create the basic transform TP, and set its source.

      TransformProcedure tp = (TransformProcedure)
          parent.createMetadata(name, (short) 3,
                                (short) -116);

      // Path and type are recorded so the source can be located again; the dependency added below
      // ties the procedure to the source in the repository.
      tp.setSourcePath(source.getPath());
      tp.setSourceType(source.getType());

      //-- Set dependency on the source.

      tp.addDependency(Dependency.create(source));

      //-- Copy the input and inout parameters of the source.

      if (source.getType() == 3) {
          // Only a source of type 3 is treated as a Procedure; any other source type gets no
          // copied parameters.
          Procedure p = (Procedure) source;
          for (int i = 0; i < p.getNumParameters(); i++) {
              Parameter pp = p.getParameter(i);
              // Only directions 1 and 2 are copied, and each copy keeps the source parameter's
              // direction unchanged.
              if (pp.getDirection() == 1 ||
                  pp.getDirection() == 2) {
                  // Grows the list by one and fills the new last slot, so copied parameters keep
                  // the source's order.
                  tp.setNumParameters(tp.getNumParameters() + 1);
                  Parameter tpp = tp.getParameter(tp.getNumParameters() - 1);
                  tpp.setName(pp.getName());
                  tpp.setDirection(pp.getDirection());
                  tpp.setDataType(pp.getDataType());
                  tpp.setNullable(pp.getNullable());
              }
          }
      }

      //-- Create the parameter to hold the table of transform values.

      tp.setNumParameters(tp.getNumParameters() + 1);
      // Appended after any copied parameters, so its index equals the number of parameters copied.
      Parameter p = tp.getParameter(tp.getNumParameters() - 1);
      p.setName("outputs");
      p.setDataType(createBasicTransformOutputType());
      p.setNullable((byte) 2);
      // Direction 4 is what executeBasicTransform, executeStreamTransform and executeXsltTransform
      // look for when they search for the output record type.
      p.setDirection((byte) 4);

      return tp;
  }

    /**
     * Like createBasicTransform, but the subtype comes from the caller, copied parameters all get
     * direction 1, and an OldTransformModel is stored whose input signature has one element of the
     * source's base type 269 data type. Null is returned, after createMetadata has already run,
     * when the source supplies no such type.
     */
    @Deprecated
    public static TransformProcedure createTransformWithModel
        (String name, Container parent, Resource source, short subType)
    {
        //-- Create the transform TP, and set its source.

        TransformProcedure tp = (TransformProcedure)
            parent.createMetadata(name, (short) 3, subType);

        tp.setSourcePath(source.getPath());
        tp.setSourceType(source.getType());

        //-- Set dependency on the source.

        tp.addDependency(Dependency.create(source));

        //-- Copy the input and inout parameters of the source.

        if (source.getType() == 3) {
            Procedure p = (Procedure) source;
            for (int i = 0; i < p.getNumParameters(); i++) {
                Parameter pp = p.getParameter(i);
                if (pp.getDirection() == 1 ||
                        pp.getDirection() == 2) {
                    tp.setNumParameters(tp.getNumParameters() + 1);
                    Parameter tpp = tp.getParameter(tp.getNumParameters() - 1);
                    tpp.setName(pp.getName());
                    // Unlike createBasicTransform, the copy's direction is forced to 1 whatever
                    // the source direction was.
                    tpp.setDirection((byte) 1);
                    tpp.setDataType(pp.getDataType());
                    tpp.setNullable(pp.getNullable());
                }
            }
        }

        //-- Create the top level transform model.

        PrimitiveDataType xmlInputType = null;

        // A type 4 source is read as a Tree, and its data type must have base type 269 or the
        // method returns null.
        if (source.getType() == 4) {
            DataType dataType = ((Tree)source).getDataType();
            if (dataType.getBaseType() != 269) {
                return null;
            }
            xmlInputType = (PrimitiveDataType)dataType;
        }
        else if (source.getType() == 3) {
            Procedure p = (Procedure) source;
            for (int i = 0; i < p.getNumParameters(); i++) {
                Parameter pp = p.getParameter(i);
                if (pp.getDirection() == 2 ||
                    pp.getDirection() == 4) {
                    DataType dataType = pp.getDataType();
                    if (dataType.getBaseType() != 269) {
                        return null;
                    }
                    xmlInputType = (PrimitiveDataType)dataType;
                    // Stops at the first match, so later direction 2 or 4 parameters are never
                    // examined.
                    break;
                }
            }
        }

        // Reached for sources of any other type and for procedures with no direction 2 or 4
        // parameter.
        if (xmlInputType == null) {
            //-- No parameter of the proper type found.
            return null;
        }

        // The input signature is a tree record "inputs" holding one element named and namespaced
        // after the found type.
        OldTransformModel model = new OldTransformModel();
        RecordDataType inputsType = DataTypeFactory.createTreeDataType("inputs");
	    inputsType.addElement(xmlInputType.getName(), xmlInputType.getNamespace(),
                              xmlInputType, (byte) 2);

	    model.setInputSignature(inputsType);

	    Path inputsPath = new Path(Path.ROOT);
	    inputsPath.append("inputs");

	    Path outputsPath = new Path(Path.ROOT);
	    outputsPath.append("outputs").append("outputs");

	    // The table type starts with no columns; this same instance becomes both the inner element
	    // of the output signature and the data type of the final parameter.
	    RecordDataType outputsType = DataTypeFactory.createTableDataType("outputs");
	    RecordDataType outputSig = DataTypeFactory.createTreeDataType("outputs");
	    outputSig.addElement("outputs", outputsType, 0);
	    // The signature is made read-only before the model stores it.
	    outputSig.setReadOnly();
	    model.setOutputSignature(outputSig);

        try {
            // Any encoding failure is rethrown unchecked as a TransformException with the cause
            // kept.
            tp.setEncodedTransformModel(OldTransformModelCoder.encode(model));
        }
        catch(Exception e) {
            throw new TransformException(e);
        }

	    //-- Copy the parameters of the table output type

	    tp.setNumParameters(tp.getNumParameters() + 1);
	    // Appended after the copied parameters with direction 4, so the executors' search for an
	    // output type finds it.
	    Parameter tpp = tp.getParameter(tp.getNumParameters() - 1);
	    tpp.setName(outputsType.getName());
	    tpp.setDirection((byte) 4);
	    tpp.setDataType(outputsType);
	    tpp.setNullable((byte) 2);

	    return tp;
	}

	@Deprecated
	public static TransformProcedure createXQueryTransform(String name, Container parent) {
		// Creates subtype -127 metadata holding an encoded empty XQueryModel marked version "new",
		// plus exactly one parameter, "output", of an XML type wrapping a tree record of the same
		// name.
		TransformProcedure tp = (TransformProcedure)
			parent.createMetadata(name, (short) 3, (short) -127);
		XQueryModel model = new XQueryModel();
		model.setVersion("new");
        try {
            tp.setEncodedXQueryModel(XQueryModelCoder.encode(model));
        }
        catch(Exception e) {
            throw new TransformException(e);
        }

	    // setNumParameters(1) sizes the list to one, so index 0 below is the only parameter.
	    tp.setNumParameters(1);
	    Parameter p = tp.getParameter(0);
	    p.setName("output");
	    p.setDataType(DataTypeFactory.createXmlType("output", DataTypeFactory.createTreeDataType("output")));
	    p.setDirection((byte) 4);
	    return tp;
	}

    /**
     * Execute a transformation. The caller must close the result cursor.
     * @param tp The transform procedure.
     * @param sourceValue The source value.
     * @param tcontext TransactionContext
     * @return TableCursor
     */
    public static TableCursor executeTransform(TransformProcedure tp, Value sourceValue, TransactionContext tcontext)
    {
        // Any other subtype, including -127 from createXQueryTransform, ends in the exception
        // below; XQuery procedures are run through executeXQueryTransform or
        // executeUniversalTransform instead.
        switch (tp.getSubType()) {
            case -126:
                return executeTransform2(tp, sourceValue, tcontext);
            case -117:
                return executeXsltTransform(tp, sourceValue, tcontext);
            case -116:
                return executeBasicTransform(tp, sourceValue, tcontext);
            case -118:
                return executeStreamTransform(tp, sourceValue, tcontext);
            default:
                // we should not be here
                throw new TransformException(TransformResources.CODE_NOT_TRANSFORMATION);
        }

    }

    /**
     * Returns null rather than a cursor for a null source; the cursor walks the source node using
     * the record type of the last parameter with direction 4 or 2, since the loop keeps
     * overwriting outputType.
     */
    public static TableCursor executeBasicTransform(TransformProcedure tp,
                                                     Value sourceValue, TransactionContext tcontext)
    {
        if (sourceValue.isNull()) return null;

        RecordDataType outputType = null;
        for (int i = 0; i < tp.getNumParameters(); i++) {
            Parameter p = tp.getParameter(i);
            if (p.getDirection() == 4 ||
                p.getDirection() == 2) {
                // The cast requires that parameter's type to be a record type.
                outputType = (RecordDataType) p.getDataType();
            }
        }

        BasicTransformTableCursor btc =
            new BasicTransformTableCursor(sourceValue.getNode(), outputType);
        return btc;
    }

    /**
     * Runs the OldTransformModel stored on the procedure over the source's input source, using the
     * last direction 4 or 2 parameter's type as the row type; unlike executeBasicTransform, there
     * is no null check on the source value.
     */
    public static TableCursor executeStreamTransform(TransformProcedure tp,
                                                     Value sourceValue, TransactionContext tcontext) {

        RecordDataType outputType = null;
        for (int i = 0; i < tp.getNumParameters(); i++) {
            Parameter p = tp.getParameter(i);
            if (p.getDirection() == 4 ||
                    p.getDirection() == 2) {
                outputType = (RecordDataType) p.getDataType();
            }
        }

        // Failures while decoding the model or building the cursor are rethrown as
        // TransformException with the cause kept.
        StreamTransformTableCursor stc = null;
        try {
                stc = new StreamTransformTableCursor
                    (sourceValue.getInputSource(),
                     OldTransformModelCoder.decode(tp.getEncodedTransformModel()),
                                                   outputType);
            }
            catch(Exception e) {
                throw new TransformException(e);
            }
        return stc;
    }

    /**
     * Differs from executeStreamTransform only in the row type: rather than taking one parameter's
     * type, it builds a record named "output" with one element per direction 4 or 2 parameter.
     */
    public static TableCursor executeTransform2(TransformProcedure tp, Value sourceValue, TransactionContext tcontext)
    {
        /* Create the output type for the transformation, which is the
         * same as the parameter list for the transform procedure.
         */

        RecordDataType outputType =
            new RecordDataTypeImpl("output", 4098, 0);
        // Elements follow parameter order; for parameters a (direction 4), b (direction 1) and c
        // (direction 2), the record gets elements a then c.
        for (int i = 0; i < tp.getNumParameters(); i++) {
            Parameter p = tp.getParameter(i);
            if (p.getDirection() == 4 ||
                p.getDirection() == 2) {
                RecordElement element = new RecordElementImpl();
                element.setName(p.getName());
                element.setDirection(p.getDirection());
                element.setDataType(p.getDataType());
                element.setNullable(element.isNullable());
                outputType.addElement(element);
            }
        }

        StreamTransformTableCursor stc = null;
        try {
                stc = new StreamTransformTableCursor
                    (sourceValue.getInputSource(),
                     OldTransformModelCoder.decode(tp.getEncodedTransformModel()),
                                                   outputType);
            }
            catch(Exception e) {
                throw new TransformException(e);
            }

        return stc;
    }

    /**
     * Reads the text two characters at a time from the end; each character's position in the
     * 16-character alphabet below is a 4-bit value, the later character of each pair giving the
     * high bits and the earlier one the low bits, and each pair becomes one output char, so output
     * runs in reverse pair order. The text length is expected to be even.
     */
    private static String deobfuscate(String text) {
    	String digits = "afk0b93jvqz;$rwd";
    	StringBuffer buff = new StringBuffer(text.length());
    	for(int i = text.length()-1; i >= 0 ; i-=2) {
    		int c1 = digits.indexOf(text.charAt(i));
    		int c2 = digits.indexOf(text.charAt(i-1));
    		buff.append((char)((c1 << 4) | c2));
    	}
    	return buff.toString();
    }

    /**
     * Each call builds a new EnterpriseConfiguration with the license supplied, errors sent to
     * SaxonErrorListener, two extension functions registered, bytecode generation off and
     * SaxonExtensions bound for the "java" binder; only getTransformerInfo keeps a configuration
     * past one call.
     */
    public static EnterpriseConfiguration makeSaxonConfiguration() {

    	EnterpriseConfiguration config  = new EnterpriseConfiguration();
    	// The license is supplied first, before the extension setup below uses the configuration.
    	config.supplyLicenseKey(new BufferedReader(new StringReader(deobfuscate(licenseKeyData))));

    	config.setErrorListener(new SaxonErrorListener());

    	// register our external java extensions functions
        JavaExtensionLibrary extensionLibrary = (JavaExtensionLibrary) (Object) config.getExtensionBinder("java");

        // These are registered on the configuration, so every query and stylesheet compiled with
        // it can call them.
        config.registerExtensionFunction(new SaxonExtensions2());
        config.registerExtensionFunction(new BasicTransformExtension());

        // turn the bytecode compiler off
        config.setConfigurationProperty("http://saxon.sf.net/feature/generateByteCode", "false");

        // Binds the same namespace URI that the compile methods declare under the "composite"
        // prefix, so calls with that prefix are resolved against SaxonExtensions.
        extensionLibrary.declareJavaClass("http://www.telrator.com/extensions", SaxonExtensions.class);

		return config;
    }

    /**
     * Compiles the procedure's query text only to surface static errors; the compiled expression
     * is discarded.
     */
    public static void compileXQueryTransform(TransformProcedure tp) {

        String sourceText = tp.getXQuery();

        compileXQuery(sourceText);

    }

    /**
     * Same as compileXQuery except that the language version is set to DecimalValue.THREE before
     * compiling; a null query throws CODE_NO_XQUERY and static errors become
     * CODE_XQUERY_STATIC_ERROR with location and message.
     */
    public static XQueryExpression compileSchemaAwareXQuery( String xquery) {

        if (xquery == null) {
            throw new TransformException(TransformResources.CODE_NO_XQUERY);
        }

        Configuration config = makeSaxonConfiguration();

        StaticQueryContext sqc = new StaticQueryContextEE(config);
        sqc.setLanguageVersion(DecimalValue.THREE);
        try {
            // Declared for every compile in this class, so queries can use the composite and ext2
            // prefixes without declaring them.
            sqc.declareNamespace("composite", "http://www.telrator.com/extensions");
            sqc.declareNamespace("ext2", "http://www.telrator.com/extensions2");

            return sqc.compileQuery(xquery);
        }
        catch (TransformerException te) {
            // The location is an empty string when the exception carries no line number.
            String location = getTransformerExceptionLocation(te);
            String message = te.getMessage();
            throw new TransformException(te, TransformResources.CODE_XQUERY_STATIC_ERROR, location, message);
        }

    }

    /**
     * Compile an xquery, but don't run it, used for syntax checking
     * @param xquery
     */
    public static XQueryExpression compileXQuery( String xquery) {

        if (xquery == null) {
            throw new TransformException(TransformResources.CODE_NO_XQUERY);
        }

        // A new configuration per compile, and no language version set, unlike
        // compileSchemaAwareXQuery.
        Configuration config = makeSaxonConfiguration();

        StaticQueryContext sqc = new StaticQueryContextEE(config);
        try {
            sqc.declareNamespace("composite", "http://www.telrator.com/extensions");
            sqc.declareNamespace("ext2", "http://www.telrator.com/extensions2");

            return sqc.compileQuery(xquery);
        }
        catch (TransformerException te) {
            String location = getTransformerExceptionLocation(te);
            String message = te.getMessage();
            throw new TransformException(te, TransformResources.CODE_XQUERY_STATIC_ERROR, location, message);
        }

    }

    /**
     * Compiles the procedure's query, binds the request, child request infos and args as external
     * parameters, serializes the result as indented XML, wraps it in a compositewrapper element
     * and gives result a reader that filters the wrapper out, so output with several top-level
     * nodes or bare text still parses as one document.
     */
    public static void executeXQueryTransform(Request req, TransformProcedure tp,
                                               Value[] args, XmlValue result, List childReqInfos) {
        if (logger.isDebug()) {
            logger.debug("Preparing to execute XQueryTransform :" + tp.getPath());
        }

        String sourceText = tp.getXQuery();

        // Checked before any configuration is built, so a missing query costs no Saxon setup.
        if (sourceText == null) {
            throw new TransformException(TransformResources.CODE_NO_XQUERY);
        }

        Configuration config = makeSaxonConfiguration();

        StaticQueryContext sqc = new StaticQueryContextEE(config);
        XQueryExpression exp;
        try {
            sqc.declareNamespace("composite", "http://www.telrator.com/extensions");
            sqc.declareNamespace("ext2", "http://www.telrator.com/extensions2");

            exp = sqc.compileQuery(sourceText);
        }
        catch (TransformerException te) {
            String location = getTransformerExceptionLocation(te);
            String message = te.getMessage();
            throw new TransformException(te, TransformResources.CODE_XQUERY_STATIC_ERROR, location, message);
        }
        StringWriter sw = new StringWriter();
        DynamicQueryContext dynamicContext = new DynamicQueryContext(config);
        // Bound as Java object values so extension functions can retrieve them through
        // getObjectParameter.
        dynamicContext.setParameter(StructuredQName.fromClarkName(REQUEST_KEY), new ObjectValue<Request>(req));
        dynamicContext.setParameter(StructuredQName.fromClarkName(CHILD_REQUEST_INFOS_KEY), new ObjectValue<List>(childReqInfos));

        // Declared outside the try so the error can name the parameter whose conversion failed.
        String paramName = null;

        try {
            // args are matched to input elements by position: args[i] feeds the parameter named by
            // element i, and the loop runs over the element count, so args needs at least that
            // many entries.
            if (args != null && args.length > 0) {
                RecordDataType inputType = tp.getProcDataType().getInputType();
                for (int i = 0; i < inputType.getNumElements(); i++) {
                    paramName = inputType.getElementName(i);
                    // A null argument becomes the empty sequence, so the parameter is still
                    // supplied.
                    Sequence saxonValue = convertValueToSaxonValue(config, args[i]);
                    if (logger.isDebug()) {
                        logger.debug("Setting XQueryTransform input parameter #" + i + ": " + saxonValue.toString());
                    }
                    dynamicContext.setParameter(StructuredQName.fromClarkName(paramName), saxonValue);
                }
            }
        }
        catch (TransformerException te) {
            String message = te.getMessage();
            throw new TransformException(te, TransformResources.CODE_XQUERY_GLOBAL_PARAMETER_ERROR, paramName, message);
        }

        // XML method, indented, without a declaration; the pattern below still strips any
        // declaration that reaches the output.
        Properties props = new Properties();
        props.setProperty("method", "xml");
        props.setProperty("indent", "yes");
        props.setProperty("omit-xml-declaration", "yes");
        try {
            if (logger.isDebug()) {
                logger.debug("Running XQueryTransform :" + tp.getPath());
            }
            exp.run(dynamicContext, new StreamResult(sw), props);
        }
        catch (TransformerException te) {
            // When the message names SaxonExtensions, the failure came from an extension call, so
            // its cause is reported instead of Saxon's wrapping exception, while the location
            // still comes from te.
            Throwable t = te;
            String message = t.getMessage();
            if (message != null && message.indexOf(SaxonExtensions.class.getName()) >= 0) {
                t = te.getCause();
            }
            message = t.getMessage();
            // Falls back to naming the exception class so the reported message is never null.
            if (message == null) {
                message = "Unknown error caused by exception of type " + t.getClass().getName();
            }
            String location = getTransformerExceptionLocation(te);
            throw new TransformException(t, TransformResources.CODE_XQUERY_DYNAMIC_ERROR, location, message);
        }

        if (logger.isDebug()) {
            logger.debug("XQuery Transform Result: " + sw.toString());
        }

        String str = sw.toString();
        StringBuffer buf = new StringBuffer(str.length() + 32);

        // Throw out the XML declaration, if present

        buf.append("<compositewrapper>");
        // For output "<?xml version='1.0'?><r/>" the buffer becomes
        // "<compositewrapper><r/></compositewrapper>"; output without a leading declaration is
        // appended whole.
        Matcher m = xmlDeclPattern.matcher(str);
        if (m.find()) {
            buf.append(m.group(1));
        }
        else {
            buf.append(str);
        }
        buf.append("</compositewrapper>");

        StringReader stringReader = new StringReader(buf.toString());
        StreamReader streamReader = null;
        try {
            // Failure to set up the parser is logged and rethrown as
            // CODE_TRANSFORM_TO_STREAMREADER_FAILED.
            streamReader = new StreamReader(new StreamSource(stringReader));
        }
        catch (XmlException e) {
            logger.log("XQuery Transform failed.", e);
            throw new TransformException(e, TransformResources.CODE_TRANSFORM_TO_STREAMREADER_FAILED);
        }
        // The filter hides the compositewrapper element, so readers of result see only the query's
        // own output.
        FilterReader filterReader =  new FilterReader(streamReader,"compositewrapper");
        result.setXmlReader(filterReader);
    }

    /**
     * Null values of any type become the empty sequence. Other values map to Saxon atomic values
     * by base type, and unlisted types fall back to their text as a string value.
     */
    public static Sequence convertValueToSaxonValue(Configuration config, Value arg)
        throws XPathException
    {
         // Handled before the switch, so the cases below only see non-null values.
         if (arg.isNull()) return EmptySequence.getInstance();

         switch (arg.getBaseType()) {
            // Base types 257 and 258 both become hexBinary built from the raw bytes.
            case 257:
            case 258:
                return new HexBinaryValue(arg.getByteArray());
            case 259:
                return BooleanValue.get(arg.getBoolean());
            case 260:
                return new StringValue(arg.toString());
            case 261:
                // The date is written in its XML lexical form by XmlValueDecoder2 and parsed by
                // Saxon under the configuration's conversion rules; asAtomic throws when that
                // parse failed.
                return DateValue.makeCalendarValue(XmlValueDecoder2.encodeDate(arg),config.getConversionRules()).asAtomic();
            case 262:
                return DateTimeValue.makeDateTimeValue(XmlValueDecoder2.encodeDateTime(arg),config.getConversionRules()).asAtomic();
            case 263:
                return new DecimalValue(arg.getBigDecimal());
            case 264:
                return new FloatValue(arg.getFloat());
            case 265:
                return new Int64Value(arg.getLong());
            case 266:
                return null;
            case 267:
                return new StringValue(arg.toString());
            case 268:
                // Times use the same lexical path as dates but without conversion rules.
                return TimeValue.makeTimeValue(XmlValueDecoder2.encodeTime(arg)).asAtomic();
            case 269: {
                 // A null node list maps to the empty sequence, like a null value.
                 NodeList nodes = arg.getNodeList();
                 if ( nodes == null) return EmptySequence.getInstance();

                 //-- Wraps the stack of nodes with a single DocumentWrapper
                 Node  node = nodes.item(0);
                 // One wrapper is built from the first node's document, either the node itself or
                 // its owner, and every node in the list is wrapped by it.
                 DocumentWrapper docNode =
                         new DocumentWrapper(node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument(),
                                             null, config);

                 int len = nodes.getLength();
                 NodeInfo[] inodes = new NodeInfo[len];

                 for( int j = 0; j<len; j++) {
                     node = nodes.item(j);
                     // Document nodes are replaced by their root element, so the resulting
                     // sequence holds elements rather than document nodes.
                     if( node.getNodeType() == Node.DOCUMENT_NODE) {
                         node = ((Document) node).getDocumentElement();
                     }
                     inodes[j] = docNode.wrap(node);
                 }

                 // The converter is chosen from the NodeInfo[] class, so the array becomes a
                 // sequence of those wrapped nodes.
                 JPConverter converter = JPConverter.allocate(inodes.getClass(), null, config);
                 EarlyEvaluationContext context = new EarlyEvaluationContext(config);
                 // The wrapped nodes are returned as the converted sequence.
                 return converter.convert(inodes, context);
             }
            case 270:
                return new UntypedAtomicValue(arg.toString());
             case 4097: {
                 // A null cursor gives null here, not the empty sequence.
                 TableCursor cursor = arg.getTableCursor();
                 if( cursor==null) return null;
                 try {
                     // TableCursor2Sax2 replays the cursor as SAX events that Saxon builds into a
                     // tree; the finally block closes the cursor whether or not building succeeds.
                     SAXSource source =
                         new SAXSource(new TableCursor2Sax2(cursor), new InputSource());
                     // build document
                     NodeInfo contextNode = config.buildDocument(source);

                     //-- Iterate over the row elements below the root element
                     NodeInfo top = contextNode.iterateAxis((byte) 3, NodeKindTest.ELEMENT).next();
                     // The same axis step again, now from the root element, yields the row
                     // elements that form the returned sequence.
                     SequenceIterator iter = top.iterateAxis((byte) 3, NodeKindTest.ELEMENT);

                     // serializing for the debug log uses its own iterator
                     Properties props = new Properties();
                     props.setProperty("method", "xml");
                     props.setProperty("indent", "yes");
                     props.setProperty("omit-xml-declaration", "yes");
                     StringWriter sw = new StringWriter();
                     // Debug serialization uses its own fresh iterator, so iter is still
                     // unconsumed when the extent is made below.
                     if(logger.isDebug()) {
                         QueryResult.serializeSequence(top.iterateAxis((byte) 3, NodeKindTest.ELEMENT), config, new StreamResult(sw),props);
                         logger.debug("Convert cursor value to saxon sequence :" + sw.toString());
                     }

                     // makeSequenceExtent reads every row before finally closes the cursor, so the
                     // returned sequence does not depend on the cursor afterwards.
                     return SequenceExtent.makeSequenceExtent(iter);
                 }
                 finally {
                     // close the cursor
                     cursor.close();
                 }
             }
             case 4100: {
                 // convertArrayValue gives null when the value holds no array, and that null is
                 // passed straight on.
                 Object[] arrayValues = convertArrayValue(arg, config);
                 if (arrayValues == null) return null;

                 EarlyEvaluationContext context = new EarlyEvaluationContext(config);
                 JPConverter converter = null;
                 DataType itemType = ((ArrayDataType) arg.getDataType()).getItemType();
                 // Items other than time, date and timestamp go through Saxon's own converter,
                 // chosen from the typed Java array's class.
                 if (itemType.getBaseType() != 268
                         && itemType.getBaseType() != 261
                         && itemType.getBaseType() != 262) {
                     converter = JPConverter.allocate(arrayValues.getClass(), null, config);
                     return converter.convert(arrayValues, context);
                 }
                 //-- Date and time items are converted value by value
                 converter = new FromObjectArray(DateTimeJPConverter.INSTANCE);
                 // Date and time items go one by one through convertValueToSaxonValue inside
                 // FromObjectArray, getting the same lexical conversion as single values; arg
                 // itself, not arrayValues, is passed.
                 return converter.convert(arg, context);
             }

             default: // use string
                 return new StringValue(arg.toString());
        }
    }

    /**
     * Converts a value that holds an array to an array of object values.
     *
     * @param arg       the value holding the array.
     * @param config    Saxon configuration.
     * @return          the converted array.
     */
    private static Object[] convertArrayValue(Value arg, Configuration config) {

        // A null array gives null; otherwise the Java array's component type follows the item base
        // type, so JPConverter.allocate can pick a converter from the array class.
        Value[] array = arg.getValues();
        if (array == null) return null;

        ArrayDataType arrayDataType = (ArrayDataType) arg.getDataType();
        DataType itemType = arrayDataType.getItemType();

        Object[] arrayValues = null;
        switch (itemType.getBaseType()) {
            case 265:
                arrayValues = new Long[array.length];
                for (int i = 0; i < array.length; i++)
                    arrayValues[i] = array[i].getLong();
                break;
            case 264:
                arrayValues = new Float[array.length];
                for (int i = 0; i < array.length; i++)
                    arrayValues[i] = array[i].getFloat();
                break;
            case 257:
            case 258:
                // Binary items form a byte[][], one byte array per item.
                arrayValues = new byte[array.length][];
                for (int i = 0; i < array.length; i++)
                    arrayValues[i] = array[i].getByteArray();
                break;
            case 259:
                arrayValues = new Boolean[array.length];
                for (int i = 0; i < array.length; i++)
                    arrayValues[i] = array[i].getBoolean();
                break;
            case 263:
                arrayValues = new BigDecimal[array.length];
                for (int i = 0; i < array.length; i++)
                    arrayValues[i] = array[i].getBigDecimal();
                break;
            case 261:
                arrayValues = new Date[array.length];
                for (int i = 0; i < array.length; i++)
                    arrayValues[i] = array[i].getDate();
                break;
            case 268:
                arrayValues = new Time[array.length];
                for (int i = 0; i < array.length; i++)
                    arrayValues[i] = array[i].getTime();
                break;
            case 262:
                // Timestamps become joda LocalDateTime objects taken from getLocalTimestamp.
                arrayValues = new LocalDateTime[array.length];
                for (int i = 0; i < array.length; i++)
                    arrayValues[i] = array[i].getLocalTimestamp();
                break;
            case 269:
                arrayValues = new NodeInfo[array.length];
                for (int i = 0; i < array.length; i++) {

                    // Each item gets its own DocumentWrapper, unlike the one shared wrapper in
                    // convertValueToSaxonValue; because document nodes are replaced by their root
                    // element first, the wrapper is built on the owner document.
                    Node  node = array[i].getNode();
                    if( node.getNodeType() == Node.DOCUMENT_NODE)
                        node = ((Document) node).getDocumentElement();
                    DocumentWrapper docNode =
                        new DocumentWrapper(node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument(),
                                            null, config);
                    arrayValues[i] = docNode.wrap(node);
                }
                break;
            default: // use string
                // Any other item type falls back to its text, as single values do.
                arrayValues = new String[array.length];
                for (int i = 0; i < array.length; i++)
                    arrayValues[i] = array[i].toString();
        }

        return arrayValues;
    }

    public static String getTransformerExceptionLocation(TransformerException te)
    {
        StringBuffer location = new StringBuffer();
        SourceLocator locator = te.getLocator();

        if (locator != null && locator.getLineNumber() != -1) {
            location.append(" at line ");
            location.append(locator.getLineNumber());
            if (locator.getColumnNumber() != -1) {
                location.append(" , column ");
                location.append(locator.getColumnNumber());
            }
        }
        return location.toString();
    }

    /**
     * Runs the cached stylesheet into a DOM under a fresh documentElement and returns an
     * XsltTransformTableCursor over that element; a null source instead returns a cursor over the
     * default value of the first output element's type, without running the stylesheet.
     */
    public static TableCursor executeXsltTransform(TransformProcedure tp, Value sourceValue, TransactionContext tcontext) {

        if( sourceValue.isNull()) {
            return tp.getSignatureDataType().getOutputType().getElement(0).getDataType().
                                     createDefaultValue().getTableCursor();
        }

        // Compiles and caches the templates on the first call for this procedure id.
        TransformerInfo transformerInfo =  getTransformerInfo(tp);
        //-- Get a transformer from the templates
        Templates templates = transformerInfo.getTemplates();
        transformerInfo.getConfig();

        Transformer transformer = null;
        try {
            // Each call gets its own Transformer, while the Templates are shared with every caller
            // through the cache.
            transformer = templates.newTransformer();
        }
        catch(TransformerConfigurationException e) {
            throw new TransformException(e);
        }

        //-- The document builder factory
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        // Namespace-aware, non-validating, and with DTD grammar and external DTD loading turned
        // off through parser feature attributes; a parser that does not recognize them throws
        // IllegalArgumentException.
        builderFactory.setNamespaceAware(true);
        builderFactory.setValidating(false);
        builderFactory.setAttribute("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", Boolean.FALSE);
        builderFactory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", Boolean.FALSE);

        DocumentBuilder builder = null;
        try {
            builder = builderFactory.newDocumentBuilder();
        }
        catch(ParserConfigurationException e) {
            throw new TransformException(e);
        }
        // Results go under a wrapper element, so a stylesheet emitting several top-level nodes
        // still has a single parent.
        Document document = builder.newDocument();
        Element documentElement = document.createElement("documentElement");
        document.appendChild(documentElement);
        DOMResult result = new DOMResult(documentElement);

        String transformInput = null;
        try {
            // In debug mode the source is made durable first so its text can be read and it can
            // still serve as transform input.
            if(tcontext.isDebug()) {
                sourceValue.makeDurable();
                transformInput = sourceValue.toString();
            }
            // A DOMSource on a node that is not a Document is replaced by one on the owner
            // document, so the stylesheet sees the whole document.
            Source transformSource = sourceValue.getTrAXSource();
            if(transformSource instanceof DOMSource) {
                Node node = ((DOMSource)transformSource).getNode(); // a DOMSource is passed on only for a Document
                if(!(node instanceof Document)) {
                    transformSource = new DOMSource(node.getOwnerDocument());
                }
            }
            // Any failure, whether from the stylesheet or from converting the source, becomes a
            // TransformException.
            transformer.transform(transformSource, result);
        } catch(Exception e) {
            // could be a transform error or an error converting the source value
            throw new TransformException(e);
        }

        String transformOutput = null;
        // Debug output is the wrapper's first child element serialized; it stays null when the
        // stylesheet produced no element.
        if(tcontext.isDebug()) {
            try {
                Node nd = DomUtils.getFirstChildElement(result.getNode());
                if(nd!=null) {
                    transformOutput = DomUtils.toString(nd, true);
                }
            } catch(Exception e) {
                throw new TransformException(e);
            }
        }

        RecordDataType rdt = null;

        // The last direction 4 parameter wins; rdt stays null if there is none.
        for (int i = 0; i < tp.getNumParameters(); i++)
        {
            Parameter p = tp.getParameter(i);
            if (p.getDirection() == 4)
                rdt = (RecordDataType) p.getDataType();
        }

        XsltTransformTableCursor xtc = new XsltTransformTableCursor((Element)result.getNode(), rdt);
        // Debug input and output strings are attached only in debug mode.
        if(tcontext.isDebug()) {
                xtc.setDebugTransformInput(transformInput);
                xtc.setDebugTransformOutput(transformOutput);
        }
        return xtc;
    }

    protected static TransformerInfo getTransformerInfo(TransformProcedure tp)
    {
        // Lookup and compilation happen under the map lock, so two threads asking for one id
        // compile only once, but requests for other ids wait while it compiles.
        synchronized(templatesMap) {
            //-- Check the TransformProcedure for stored Templates
            Integer key = new Integer(tp.getId());
            TransformerInfo transformerInfo = templatesMap.get(key);
            if (transformerInfo == null) {
                //-- Create a new information object that stores the config used to compile the templates
                Configuration configuration = makeSaxonConfiguration();
                Templates templates = compileTemplates(tp, configuration);
                transformerInfo = new TransformerInfo(configuration, templates);
                // The entry, with the configuration its templates were compiled under, stays until
                // the repository listener removes this id.
                templatesMap.put(key, transformerInfo);
            }

            return transformerInfo;
        }
    }

    /**
     * Compile the contents of a TransformProcedure into Templates, which are cached
     * for use in transformation.
     * @param tp TransformProcedure
     * @return Templates
     * @exception TransformException
     */

    public static synchronized Templates compileTemplates(TransformProcedure tp,Configuration configuration) {
        // The method is synchronized on the class, separate from the templatesMap lock; errors go
        // into an XmlErrorHandler, and any collected error fails compilation even if newTemplates
        // returned.
        String sourceText = tp.getXslt();

        if (sourceText == null) {
            throw new TransformException(TransformResources.CODE_NO_STYLESHEET);
        }

        // The factory is built on the given configuration, so the templates get its license and
        // extension functions.
        TransformerFactory tf = new TransformerFactoryImpl(configuration);

        XmlErrorHandler eh = new XmlErrorHandler();
        tf.setErrorListener(eh);
        Templates templates;
        try {
            Source source = new StreamSource(new StringReader(sourceText));
            templates = tf.newTemplates(source);
        }
        catch (TransformerConfigurationException e) {
            // The thrown exception carries the handler's collected messages, not the configuration
            // exception's own message.
            throw new TransformException(TransformResources.CODE_COMPILE_ERRORS, eh.toString());
        }

        // Errors can be reported to the listener without newTemplates throwing, so they are
        // checked here too.
        if (eh.size() > 0) {
            throw new TransformException(TransformResources.CODE_COMPILE_ERRORS, eh.toString());
        }

        return templates;
    }

    public static RecordDataType createBasicTransformOutputType()
    {
        // A fixed eight-column table, every column added with the same flag (byte) 1, in this
        // order, then made read-only.
        RecordDataType rdt = DataTypeFactory.createTableDataType("outputs");

        //-- Note... Keep this in sync with Basic Transform constants.

        rdt.addElement("ID",        JdbcDataTypes.INTEGER, (byte) 1);
        rdt.addElement("PARENT_ID", JdbcDataTypes.INTEGER, (byte) 1);
        rdt.addElement("DEPTH",     JdbcDataTypes.INTEGER, (byte) 1);
        rdt.addElement("NAME",      JdbcDataTypes.VARCHAR, (byte) 1);
        rdt.addElement("XPATH",     JdbcDataTypes.VARCHAR, (byte) 1);
        rdt.addElement("PATH",      JdbcDataTypes.VARCHAR, (byte) 1);
        rdt.addElement("POSITION",  JdbcDataTypes.INTEGER, (byte) 1);
        rdt.addElement("VALUE",     JdbcDataTypes.VARCHAR, (byte) 1);

        rdt.setReadOnly();

        return rdt;
    }

    /**
     * Gets the output data type for this transform. If the data type is a binary, decimal or
     * character type with unlimited size, then it's converted to the default max size
     * for that type.
     *
     * @param dataType      the data type to possibly convert.
     * @return                         the output data type.
     */
    public static DataType getTransformOutputDataType(DataType dataType)
    {
        // Only base types 257, 263 and 267 are adjusted, and only when unbounded: a new type is
        // created from the given one and sized from configuration; a 267 type with max length
        // Integer.MAX_VALUE gets defaultCharacterColumnSize, while a bounded one is returned as it
        // is.
        switch (dataType.getBaseType()) {
            case 257:
                PrimitiveDataType pdt = (PrimitiveDataType) dataType;
                if (pdt.getMaxLength() == Integer.MAX_VALUE || pdt.getMaxLength() == Long.MAX_VALUE) {
                    pdt = (PrimitiveDataType) DataTypeFactory.createDataType(dataType.getName(), dataType);
                    pdt.setMaxLength(NewConfig.getInteger("/sources/transformation/defaultBinaryColumnSize"));
                }
                return pdt;
            case 263:
                pdt = (PrimitiveDataType) dataType;
                // Decimals are resized only when both digits and fractional digits are unbounded;
                // if just one is, the type is returned unchanged.
                if ((pdt.getMaxDigits() == Integer.MAX_VALUE || pdt.getMaxDigits() == Long.MAX_VALUE)
                            && (pdt.getMaxFractionalDigits() == Integer.MAX_VALUE || pdt.getMaxFractionalDigits() == Long.MAX_VALUE)) {
                    pdt = (PrimitiveDataType) DataTypeFactory.createDataType(dataType.getName(), dataType);
                    pdt.setMaxDigits(NewConfig.getInteger("/sources/transformation/defaultDecimalPrecision"));
                    pdt.setMaxFractionalDigits(NewConfig.getInteger("/sources/transformation/defaultDecimalScale"));
                }
                return pdt;
            case 267:
                pdt = (PrimitiveDataType) dataType;
                if (pdt.getMaxLength() == Integer.MAX_VALUE || pdt.getMaxLength() == Long.MAX_VALUE) {
                    pdt = (PrimitiveDataType) DataTypeFactory.createDataType(dataType.getName(), dataType);
                    pdt.setMaxLength(NewConfig.getInteger("/sources/transformation/defaultCharacterColumnSize"));
                }
                return pdt;
        }
        return dataType;
    }

     /*
     * Transform Info used to store templates and configurations that go with those templates
     */
    private static class TransformerInfo {

        /**
         * The configuration that compiled the templates, kept with them in the cache entry.
         */
        private Configuration config;
        private Templates templates;

        TransformerInfo(Configuration config , Templates templates)
        {
            this.config = config;
            this.templates = templates;

        }

        /**
         * @return the configuration
         */
        public Configuration getConfig()
        {
            return config;
        }

        /**
         * @return the templates
         */
        public Templates getTemplates()
        {
            return templates;
        }


    }

    /**
     * The Java object a query is given as an external parameter under a key such as REQUEST_KEY,
     * or null when it has none.
     */
    static Object getObjectParameter(Controller controller, String key) {
        // Reads the parameter by Clark name; anything that is not an ObjectValue, an absent
        // parameter included, gives null.
        Sequence value = controller.getParameter(StructuredQName.fromClarkName(key));
        return value instanceof ObjectValue ? ((ObjectValue) value).getObject() : null;
    }

    //-- Converts Saxon values back to Cis values
    static boolean mapSaxonSequenceToCISValue(SequenceIterator iter, com.telrator.data.Value[] results, RecordDataType  outputType) throws TransformException {

        // Node items are serialized, parsed again and routed by element name; atomic items fill
        // results by position, and the method returns true unless it throws.
        Properties props = new Properties();
        props.setProperty("method", "xml");
        props.setProperty("indent", "yes");
        props.setProperty("omit-xml-declaration", "yes");
        Item item;
        try {
            // k counts every item, nodes included, so an atomic item's slot is its position in the
            // whole sequence.
            for(int k= 0;; k++) {
                StringWriter sw = new StringWriter();
                item = iter.next();
                // At the end of the sequence the iterator is closed before the loop is left.
                if (item == null) {
                    iter.close();
                    break;
                }
                if(item instanceof NodeInfo) {
                    QueryResult.serialize((NodeInfo)item,new StreamResult(sw), props);
                    StringReader stringReader = new StringReader(sw.toString());
                    StreamReader streamReader = new StreamReader(new StreamSource(stringReader));
                    // expecting the first thing is the doc
                    boolean next =  streamReader.firstChildElement();
                    if (next) {
                        // Direct match: an output element with the same local name, when the
                        // reader's event type is 10.
                        if( (outputType.getElement(streamReader.getName()) !=null) && streamReader.getEventType()==10) {
                            logger.debug("decode result for output parameter " + streamReader.getName());
                            int index = outputType.getElementIndex(streamReader.getName());
                            XmlValueDecoder2.decodeSaxonValueToCISValue(streamReader, results[index]);
                        } else {
                            boolean foundElement = false;
                            for(int i=0; i < outputType.getNumElements(); i++) {
                                RecordElement recordElement = outputType.getElement(i);
                                if( recordElement.getDataType() instanceof XmlDataType) {
                                    XmlDataType xmlDataType = (XmlDataType) recordElement.getDataType();
                                    // Fallback: an XML output type with component type 0 whose
                                    // reference type equals the element's QName in Clark form
                                    // {ns}name; the first such element wins.
                                    if(xmlDataType.getComponentType() == 0 &&
                                       xmlDataType.getReferenceType() != null &&
                                       xmlDataType.getReferenceType().equals(
                                               new QName(streamReader.getNamespaceURI(), streamReader.getName()).toString())) {
                                        logger.debug("decode result for output parameter " + streamReader.getName());
                                        XmlValueDecoder2.decodeSaxonValueToCISValue(streamReader, results[i]);
                                        foundElement=true;
                                        break;
                                    }
                                }
                            }
                            // No match throws IllegalStateException with message 1900025, which
                            // the catch blocks below do not handle, so it propagates unchanged.
                            if(!foundElement)
                                throw new IllegalStateException(DataResources.getBundle().getMessage(1900025,
                                                                                                     new Object[] {streamReader.getName()}));
                        }

                    }
                } else {
                    // The test ignores case, so "null", "NULL" or "Null" set the slot to null; any
                    // other text is stored as a string.
                    if( "null".equals(item.getStringValue().toLowerCase())) {
                        results[k].setNull();
                    } else {
                        results[k].setString(item.getStringValue());
                    }
                }
            }
        } catch(XmlException e) {
            // Parse failures and Saxon evaluation failures alike are logged and wrapped as
            // CODE_SOURCE_EXECUTION_FAILED.
            logger.log("XQuery Transform failed.", e);
            throw new TransformException(e, TransformResources.CODE_SOURCE_EXECUTION_FAILED);
        } catch ( XPathException e) {
            logger.log("XQuery Transform failed.", e);
            throw new TransformException(e, TransformResources.CODE_SOURCE_EXECUTION_FAILED);
        }
        return true;

    }


    /**
       Converts CIS date and time values to atomic Saxon values.
    */
    private static class DateTimeJPConverter extends JPConverter {

        /**
         * Shared instance, which works because the converter keeps no state.
         */
        public static final DateTimeJPConverter INSTANCE = new DateTimeJPConverter();

        public Sequence convert(Object object, XPathContext context)
            throws XPathException
        {
            // Delegates each element to convertValueToSaxonValue, so every item is formatted the
            // way a single parameter of its type would be.
            ConversionResult result =
                (ConversionResult) convertValueToSaxonValue(context.getConfiguration(), (Value) object);
            return result.asAtomic();
        }

        public ItemType getItemType()
        {
            return BuiltInAtomicType.TIME;
        }
    }

    /**
     * Converts an ArrayValue item by item with the given converter, dropping items that come back
     * null and keeping the rest in order.
     */
    public static class FromObjectArray extends JPConverter {
        private JPConverter itemConverter;

        public FromObjectArray(JPConverter itemConverter) {
            this.itemConverter = itemConverter;
        }

        public Sequence convert(Object object, XPathContext context) throws XPathException {
            ArrayValue arrayValue = (ArrayValue)object;
            Value[] values = arrayValue.getValues();
            // Sized for every value, while count tracks the filled slots; with three values and
            // the second null, newArray is [a, c, null], count is 2, and the result is (a, c).
            Item[] newArray = new Item[values.length];
            int count = 0;
            for(int i = 0; i < values.length; i++) {
                try {
                    Item newItem = SequenceTool.asItem(itemConverter.convert(values[i], context));
                    if (newItem != null) {
                        newArray[count++] = newItem;
                    }
                    //else skip this item, it's not a valid item
                } catch (XPathException err) {
                    // A conversion failure is rethrown with Saxon code SXJE0051, naming the
                    // offending value's class.
                    throw new XPathException("Returned array contains an object that cannot be converted to an Item (" +
                            values[i].getClass() + "): " + err.getMessage(), "SXJE0051");
                }
            }
            return new SequenceExtent(java.util.Arrays.asList(newArray).subList(0, count));
        }

        public ItemType getItemType() {
            // The item type is the item converter's, since each element passes through it.
            return itemConverter.getItemType();
        }

        public int getCardinality() {
            // allows zero or more items
            return 57344;
        }
    }

    /**
     * Unmarshals and validates the procedure's TransformModel, takes its source code as the query,
     * converts all args in order, runs the query through executeXQuery and writes the items into
     * results via mapSaxonSequenceToCISValue using the procedure's output type.
     */
    public static void executeUniversalTransform(Request req, TransformProcedure tp,
                                              Value[] args, Value[] results, List childReqInfos) {
       if (logger.isDebug()) {
           logger.debug("Preparing to execute XQueryTransform :" + tp.getPath());
       }

       String sourceText = null;
       String encodedModel = tp.getEncodedTransformModel();
       TransformModel model;
       try{
           // Any Throwable while unmarshalling, errors included, becomes
           // CODE_SOURCE_EXECUTION_FAILED.
           model = TransformModelCoder.unmarshall(encodedModel);
       }catch(Throwable e){
          throw new TransformException(e, TransformResources.CODE_SOURCE_EXECUTION_FAILED);
       }
       if(model!=null){
          TmValidationState validationState = model.validate();
          // Validation runs before the source is read, so an invalid model never reaches Saxon.
          validationState.checkValidity();//throws exception if model not valid
          sourceText = model.getSourceCode();
       }

       // Also reached when unmarshalling returned null.
       if (sourceText == null) {
           throw new TransformException(TransformResources.CODE_NO_XQUERY);
       }

       Configuration config = makeSaxonConfiguration();

       // Stays null when there are no args, and executeXQuery then binds no input parameters.
       Object[] paramObjs=null;
       try {
           // actually just provide any values by original order
           if ( args != null && args.length > 0) {
               paramObjs = new Object[args.length];
               for(int i=0; i<args.length; i++) {
                   // Every arg is converted, even ones beyond the input element count;
                   // executeXQuery binds only as many as the input type has elements.
                   paramObjs[i] = convertValueToSaxonValue(config, args[i]);
                   if (logger.isDebug()) {
                       logger.debug("Setting XQueryTransform input parameter #" + i + ": " + paramObjs[i].toString());
                   }
               }
           }
       } catch (TransformerException te) {
           String message = te.getMessage();
           // Unlike executeXQueryTransform, no parameter name is included in the message.
           throw new TransformException(te, TransformResources.CODE_XQUERY_GLOBAL_PARAMETER_ERROR, message);
       }

       SequenceIterator iter = executeXQuery(config, req, tp, paramObjs, childReqInfos, sourceText);

       // results must have a slot at every index that mapping uses, whether found by element or by
       // item position.
       RecordDataType outputType = tp.getProcDataType().getOutputType();

       mapSaxonSequenceToCISValue(iter, results, outputType);
   }


   /**
    * Compiles with language version THREE, binds the request, child infos, a CisResourceResolver
    * and the inputs by position, and returns an iterator; errors found while creating it are
    * mapped here, and ones raised while reading it come out of next() in the caller.
    */
   static SequenceIterator executeXQuery(Configuration config, Request req, Procedure tp, Object[] objects, List childReqInfos, String sourceText) {

       StaticQueryContext sqc = new StaticQueryContextEE(config);
       sqc.setLanguageVersion(DecimalValue.THREE);

       XQueryExpression exp;
       try {
           sqc.declareNamespace("composite", "http://www.telrator.com/extensions");
           sqc.declareNamespace("ext2", "http://www.telrator.com/extensions2");

           exp = sqc.compileQuery(sourceText);
       }
       catch (TransformerException te) {
           String location = getTransformerExceptionLocation(te);
           String message = te.getMessage();
           throw new TransformException(te, TransformResources.CODE_XQUERY_STATIC_ERROR, location, message);
       }
       StringWriter sw = new StringWriter();
       DynamicQueryContext dynamicContext = new DynamicQueryContext(config);
       // Binding the request and child infos under these keys lets extension functions reach them
       // through getObjectParameter.
       dynamicContext.setParameter(StructuredQName.fromClarkName(REQUEST_KEY), new ObjectValue<Request>(req));
       dynamicContext.setParameter(StructuredQName.fromClarkName(CHILD_REQUEST_INFOS_KEY), new ObjectValue<List>(childReqInfos));
       //-- Set up the URI resolver so a CIS resource can be passed as an xquery param
       dynamicContext.setURIResolver(new CisResourceResolver(config));

       String paramName = null;

       // actually just provide any values by original order
       if (objects != null && objects.length > 0) {
           RecordDataType inputType = tp.getProcDataType().getInputType();
           // The loop runs over the input type's elements, so objects needs at least that many
           // entries, and each is cast to Sequence, as convertValueToSaxonValue returns.
           for (int i = 0; i < inputType.getNumElements(); i++) {
               paramName = inputType.getElementName(i);
               if (logger.isDebug()) {
                   logger.debug("Setting XQueryTransform input parameter #" + i + ": " + objects[i].toString());
               }
               dynamicContext.setParameter(StructuredQName.fromClarkName(paramName), (Sequence) objects[i]);
           }
       }

       Properties props = new Properties();
       props.setProperty("method", "xml");
       props.setProperty("indent", "yes");
       props.setProperty("omit-xml-declaration", "yes");

       SequenceIterator iter;
       try {
           if (logger.isDebug()) {
               logger.debug("Running XQueryTransform :" + tp.getPath());
           }
           iter = exp.iterator(dynamicContext);
       }
       catch (TransformerException te) {
           // Unwraps extension-call failures to their cause, as executeXQueryTransform does.
           Throwable t = te;
           String message = t.getMessage();
           if (message != null && message.indexOf(SaxonExtensions.class.getName()) >= 0) {
               t = te.getCause();
           }
           message = t.getMessage();
           if (message == null) {
               message = "Unknown error caused by exception of type " + t.getClass().getName();
           }
           String location = getTransformerExceptionLocation(te);
           throw new TransformException(t, TransformResources.CODE_XQUERY_DYNAMIC_ERROR, location, message);

       }

       if (logger.isDebug()) {
           logger.debug("XQuery Transform Result: " + sw.toString());
       }

       // Returned unconsumed; mapSaxonSequenceToCISValue reads it to the end and closes it.
       return( iter);
   }


}
