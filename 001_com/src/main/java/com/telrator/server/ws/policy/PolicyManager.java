/*
 * Turns repository-stored WS-Policy documents into WSDL extensibility elements, builds a minimal
 * test WSDL around a policy's text, and resolves entities from in-memory metadata documents.
 * getPolicyAsExtElement parses the policy and wraps its root element. It then has
 * PrivatePolicyAssertionIssuer work on the parsed document, for the policy name, a key store and
 * the validator classes. One shared instance comes from getInstance, while getTestWsdl is static.
 */
package com.telrator.server.ws.policy;

import com.telrator.common.repository.Path;
import com.telrator.server.repository.Policy;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.xml.dom.DomUtils;
import com.sun.xml.ws.api.server.SDDocumentSource;
import com.sun.xml.ws.api.wsdl.parser.XMLEntityResolver;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Document;

public class PolicyManager implements PolicyConstants
{

    /**
     * Created lazily by getInstance and guarded by the class lock.
     */
    private static PolicyManager _factory;
    /**
     * Matches a leading XML declaration after optional whitespace and captures the rest of the
     * text. DOTALL lets both ".*" cross line breaks, and the first, reluctant ".*?" stops at the
     * first "?>" in the text.
     */
    private static final Pattern xmlDeclPattern = Pattern.compile("\\A\\s*<\\?\\s*[xX][mM][lL]\\s*.*?\\?>\\s*(.*)", Pattern.DOTALL);

    /**
     * Every call takes the class lock, so the instance is created at most once even when first
     * calls run concurrently.
     */
    public static PolicyManager getInstance()
    {
        synchronized (PolicyManager.class)
        {
            if (_factory == null) _factory = new PolicyManager();
            return _factory;
        }
    }
    
  
    /**
     * The repository connection is opened for this call and closed in finally, also when lookup or
     * parsing fails. Exceptions propagate, so a returned element always has its type set.
     */
    public ExtensibilityElement getPolicyAsExtElement(String name)
    throws Exception
    {
        UnknownExtensibilityElement extElement = null;
        RepositoryConnection repoConn = null;

        try
        {
            RepositoryManager manager = RepositoryManager.Provider.getInstance();
            repoConn = manager.getReadOnlyConnection();
            // 20: policy resource type
            Policy policy = (Policy) repoConn.getResource(new Path(name), (short) 20);

            Document doc = null;
            doc = DomUtils.parse(policy.getText(), true, false, null);
            extElement = new UnknownExtensibilityElement();
            extElement.setElement(doc.getDocumentElement());
            
            // These calls receive the same Document whose root is already set on extElement, so
            // changes they make inside that root show up in the returned element.
            PrivatePolicyAssertionIssuer.issueWSUID(doc, name);
            PrivatePolicyAssertionIssuer.issueKeyStoreAssertion(doc);
            
            // Validator classes are passed by fully qualified name.
            PrivatePolicyAssertionIssuer.issueValidator(doc, "com.telrator.server.ws.policy.PasswordValidator", null, null,"com.telrator.server.ws.policy.SAMLValidator" );

            extElement.setElementType(new QName(doc.getDocumentElement().getNamespaceURI(),
                                                doc.getDocumentElement().getLocalName()));
        }
        finally
        {
            // Skips the close when no connection was obtained or it is already closed.
            if (repoConn != null)
                if (!repoConn.isClosed())
                    repoConn.close(false);
        }
        return extElement;
    }
    
    /**
     * Strips a leading XML declaration from the policy so the text can sit inside the binding
     * element. For example, "<?xml version="1.0"?>\n<wsp:Policy/>" becomes "<wsp:Policy/>". Text
     * without a declaration is embedded as is, and null text gives an empty binding.
     */
    public static String getTestWsdl(Policy policy)
    {
          String policyText = policy.getText();
          if (policyText != null)
          {
              Matcher m = xmlDeclPattern.matcher(policyText);
              // The \A anchor means find succeeds only when the declaration opens the text, after
              // optional whitespace.
              if (m.find())
                  policyText = m.group(1);
          }
          else
            policyText = "";
          
          StringBuilder wsdl = new StringBuilder();
          wsdl.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");          
          wsdl.append("<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:tns=\"http://tempuri.org/\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" targetNamespace=\"http://tempuri.org/\">\n");          
          wsdl.append("  <wsdl:portType name=\"tPortType\">\n");          
          wsdl.append("  </wsdl:portType>\n");         
          wsdl.append("  <wsdl:binding name=\"tBinding\" type=\"tns:tPortType\">\n");         
          wsdl.append("    <soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"></soap:binding>\n");          
          wsdl.append(policyText);         
          wsdl.append("  </wsdl:binding>\n");        
          wsdl.append("  <wsdl:service name=\"t\">\n");         
          wsdl.append("    <wsdl:port name=\"tPort\" binding=\"tns:tBinding\">\n");          
          wsdl.append("      <soap:address location=\"http://localhost:9400/soap11/t\"></soap:address>\n");          
          wsdl.append("    </wsdl:port>\n");        
          wsdl.append("  </wsdl:service>");
          wsdl.append("</wsdl:definitions>");  
        
          return wsdl.toString();
    }

    /**
     * Maps each metadata document's system ID, in external URL form, to the document. A later
     * document with the same ID replaces an earlier one.
     */
    public final static class EntityResolverImpl implements XMLEntityResolver
    {
        private Map<String,SDDocumentSource> metadata = new HashMap<String,SDDocumentSource>();
        public EntityResolverImpl(List<? extends SDDocumentSource> metadata)
          {
          for (SDDocumentSource doc : metadata)
              this.metadata.put(doc.getSystemId().toExternalForm(), doc);
        }

        /**
         * Only an exact string match on the system ID resolves; a null or unknown ID returns null.
         */
        @Override
        public Parser resolveEntity(String publicId, String systemId)
          throws IOException,
          XMLStreamException
          {
          if (systemId != null)
          {
            SDDocumentSource doc = metadata.get(systemId);
            if (doc != null)
              return new Parser(doc);
          }
          return null;
        }
    }
}
