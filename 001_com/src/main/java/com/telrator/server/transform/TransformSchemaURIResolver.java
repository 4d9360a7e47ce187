package com.telrator.server.transform;

import com.telrator.common.repository.Path;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;

import java.io.StringReader;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.trans.XPathException;

/**
 * Lets Saxon resolve schema imports from repository definition sets instead of from locations on
 * disk or the network.
 */
public class TransformSchemaURIResolver implements SchemaURIResolver
{
    public TransformSchemaURIResolver()
    {
        // Default constructor.
    }

    private List<Source> schemas = null; // The provided schemas for the constructed scope.

    public TransformSchemaURIResolver(List<Source> schemas)
    {
        this.schemas = schemas;
    }

    public void setConfiguration(Configuration configuration) {
        // Since this only resolves the schemas imported by contract definition sets we don't care about the configuration.
    }

    /*
     * The schema is read from the repository through a read only connection. The request is answered
     * with sources holding the entire associated definition set rather than a single import path.
     */
    @Override
    public Source[] resolve(String targetNamespace, String baseURI, String[] locations) throws XPathException
    {
        // A no-namespace import is answered with the supplied schemas. A null or empty list falls
        // through to the repository lookup.
        if (targetNamespace.equals("") && schemas != null && schemas.size() != 0)
            return schemas.toArray(new StreamSource[schemas.size()]);

        // Only locations[0] is used, and it is read as a repository path to a definition set.
        RepositoryConnection repoConn =
            RepositoryManager.Provider.getInstance().getReadOnlyConnection();
        // 10: definition set resource type
        DefinitionSet defSet =
            (DefinitionSet) repoConn.getResource(new Path(locations[0]), (short) 10);
        // A missing definition set ends resolution with an XPathException.
        if (defSet == null) {
            final String desMsg = "";
            throw new XPathException(desMsg);
        }

        // -123: schema (contract) definition set subtype
        if (defSet.getSubType() != -123)
            throw new RuntimeException("The contract definition set '" + new Path(locations[0]).toString() + "' is not a schema definition set.");


        // One stream source per stored source text, in stored order; each one reads from a string,
        // so Saxon needs no file.
        if (defSet.getDefinitionSetSources() == null || defSet.getDefinitionSetSources().size() == 0)
            return new StreamSource[0];

        Source[] sources = new StreamSource[defSet.getDefinitionSetSources().size()];

        for (int i=0; i < defSet.getDefinitionSetSources().size(); i++)
        {
            sources[i] = new StreamSource(new StringReader(defSet.getDefinitionSetSources().get(i).getSourceText()));
        }

        return sources;
    }

}
