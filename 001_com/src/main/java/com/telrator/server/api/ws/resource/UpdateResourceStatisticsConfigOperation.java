/*
 * Handles the updateResourceStatisticsConfig request: it reads path, type and detail plus a
 * required statisticsConfig element, applies the statistics settings to the named resource through
 * StatisticsApi, and returns the resulting configuration. setStatsConfigInfoFromRequest fills one
 * ResourceStatisticsConfig and hands a columns element to processColumnMap. processColumnMap
 * passes each column to processColumn, and all of them write into that same object. writeResponse
 * encodes the updated configuration through ResourceCoder, or writes an empty element when the
 * detail level is 0. invokeInternal also logs, on entry and after the response is written, when
 * the transaction's repository connection is closed.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.StatisticsApi;
import com.telrator.server.qe.stats.ResourceStatisticsConfig;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class UpdateResourceStatisticsConfigOperation extends ApiOperation
{
	private static final Logger _log = Logger.getLogger(UpdateResourceStatisticsConfigOperation.class);
	private static final String REQUEST_NAME = "updateResourceStatisticsConfig";

	private static final String RESPONSE_NAME = REQUEST_NAME + "Response";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo()
	{
		return createInfo(REQUEST_NAME, RESPONSE_NAME,
				ResourceSchema.UPDATE_RESOURCE_STATISTICS_CONFIG_REQUEST, ResourceSchema.UPDATE_RESOURCE_STATISTICS_CONFIG_RESPONSE,
				3);
	}

	@Override
	public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) throws XmlException
	{
		final String methodName = REQUEST_NAME;

        // The check only logs, attaching a RuntimeException for its stack trace; processing
        // continues whether or not the connection is closed.
        if (tcontext.getRepositoryConnection().isClosed()) {
            String msg = "+invokeInternal() repoConn is closed!!!";
            _log.log(msg, new RuntimeException(msg));
        }
		// -- begin localized variable declarations
		String pathString = null;
		String typeString = null;
		String detailString = null;
		// -- end localized variable declarations
	    boolean               statsInfoFound         = false;
	    // This object collects every setting parsed from the request and is the input to the
	    // update; any setting whose element is absent keeps the value it was constructed with.
	    ResourceStatisticsConfig     updateResourceStatsInfo = new ResourceStatisticsConfig();
		XmlReader reader = args[0].getXmlReader();

		// First child element is document element...
		testDocumentElement(reader, methodName, NAMESPACE);

		// A repeated statisticsConfig element is parsed again into the same object, so later
		// scalar values overwrite earlier ones and addColumnInfo is called again for its columns.
		for (boolean ok = reader.firstChildElement(); ok; ok = reader.nextSiblingElement())
		{
			if (NAMESPACE.equals(reader.getNamespaceURI()))
			{
				if ("path".equals(reader.getName())) pathString = reader.getAllCharacters();
				else if ("type".equals(reader.getName())) typeString = reader.getAllCharacters();
				else if ("detail".equals(reader.getName())) detailString = reader.getAllCharacters();
				else if ("statisticsConfig".equals(reader.getName()))
				{
				    statsInfoFound = true;
				    setStatsConfigInfoFromRequest(reader, tcontext, updateResourceStatsInfo);
				}
				else handleUnexpectedElement(reader);
			}
			else handleUnexpectedElement(reader);
		}

		reader.close();

		testNullObject(pathString, "path", NAMESPACE);
		testNullObject(typeString, "type", NAMESPACE);
		testNullObject(detailString, "detail", NAMESPACE);

	    // statisticsConfig is required even though each of its own children is optional.
	    if ( !statsInfoFound )
	    {
	        throwMissingElementException ( NAMESPACE, "statisticsConfig" );
	    }
		// The detail level only chooses the response form; it is not passed to StatisticsApi.
		int detailLevel = ConvertApi.convertDetailStringToInt(detailString);
		Path path = ConvertApi.convertPathString(pathString);
		short type = ConvertApi.convertTypeStringToMetadataType(typeString);

	    ResourceStatisticsConfig  resourceStatsInfo =
	        StatisticsApi.updateResourceStatisticsConfig(tcontext, path, type, updateResourceStatsInfo);
	    // detail level 0 answers with an empty response element
	    if ( detailLevel == 0 )
	    {
	        resourceStatsInfo = null;
	    }
		writeResponseNoThread(outValues, resourceStatsInfo);

        // The same connection check runs again after the response has been written, with a minus
        // prefix in the message marking the exit point rather than the entry.
        if (tcontext.getRepositoryConnection().isClosed()) {
            String msg = "-invokeInternal() repoConn is closed!!!";
            _log.log(msg, new RuntimeException(msg));
        }

        return(0);
	}

	/* (non-Javadoc)
	 * @see com.telrator.server.api.ApiOperation#writeResponse(com.telrator.xml.XmlWriter, java.lang.Object)
	 */
	@Override
	public void writeResponse(XmlWriter writer, Object obj) throws XmlException
	{
		writeNamespace(writer, NAMESPACE);

		// A null object, produced when the detail level is 0, gives a self-closing response
		// element with no statistics.
		if (obj == null) 
		{
		    writer.writeEmptyElement(RESPONSE_NAME, NAMESPACE);
		    return;
		}

		// write document element...
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);

		ResourceCoder.writeResourceStatsConfig(writer, (ResourceStatisticsConfig)obj );

		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}

	/**
	 * Reads the children of statisticsConfig. Scalar values are collected as text first and
	 * applied only after the loop, each only if its element appeared, so an absent element leaves
	 * that setting untouched. Numbers go through Integer.parseInt, so text that is not a decimal
	 * integer, such as 1.5, throws NumberFormatException rather than an XmlException.
	 */
	private void setStatsConfigInfoFromRequest(XmlReader reader, TransactionContext tcontext, ResourceStatisticsConfig updateResourceStatsInfo) throws XmlException
	{
	   String statsGatherEnabled = null;
	   String statsMaxTime = null;

	   String cardMin        = null;
	   String cardMax        = null;
	   String cardExp        = null;
	   for (boolean ok2 = reader.firstChildElement(); ok2; ok2 = reader.nextSiblingElement())
	   {
	       if (NAMESPACE.equals(reader.getNamespaceURI()))
	       {
	           if ("cardinalityMin".equals(reader.getName())) cardMin =  reader.getAllCharacters();
	           else if ("cardinalityMax".equals(reader.getName())) cardMax = reader.getAllCharacters(); 
	           else if ("cardinalityExpected".equals(reader.getName())) cardExp =  reader.getAllCharacters();
	           else if ("gatherEnabled".equals(reader.getName())) statsGatherEnabled =  reader.getAllCharacters();
	           else if ("maxTime".equals(reader.getName())) statsMaxTime =  reader.getAllCharacters();
	           else if ("columns".equals(reader.getName())) processColumnMap ( reader, updateResourceStatsInfo );
	           else handleUnexpectedElement(reader);
	       }
	       else handleUnexpectedElement(reader);
	   }
	    if ( statsGatherEnabled != null )
	    {
	        updateResourceStatsInfo.setStatsGatherEnalbed ( ConvertApi.convertXsdToStatsGather( statsGatherEnabled ) );
	    }
	    if ( statsMaxTime != null )
	    {
	        updateResourceStatsInfo.setStatsMaxTime ( Integer.parseInt( statsMaxTime ) );
	    }
	    if ( cardMin != null )
	    {
	        updateResourceStatsInfo.setCardMin ( Integer.parseInt( cardMin ) );
	    }
	    if ( cardMax != null )
	    {
	        updateResourceStatsInfo.setCardMax ( Integer.parseInt( cardMax ) );
	    }
	    if ( cardExp != null )
	    {
	        updateResourceStatsInfo.setCardExp ( Integer.parseInt( cardExp ) );
	    }
	}

	/**
	 * Walks a columns element. Each column child is parsed by processColumn and added to the
	 * config, and any other child goes to handleUnexpectedElement.
	 */
	static void processColumnMap(
	        XmlReader reader,
	        ResourceStatisticsConfig  updateResourceStatsInfo )
	  throws XmlException
	{
	  for (boolean ok = reader.firstChildElement(); ok; ok = reader.nextSiblingElement())
	  {
	      if (NAMESPACE.equals(reader.getNamespaceURI()))
	      {
	          if ("column".equals(reader.getName())) processColumn( reader,updateResourceStatsInfo );
	          else handleUnexpectedElement(reader);
	      }
	      else handleUnexpectedElement(reader);
	  }
	}

    /**
     * Builds one ColumnInfo from a column element. name and flags are required. columnMin,
     * columnMax, columnDistinct and enableColumnOverride stay null when absent or when their text
     * reads as null, so null rather than zero marks an unset value. For example, columnMin 2.5
     * becomes 2.5 through Double.parseDouble, while columnDistinct 2.5 makes Integer.parseInt
     * throw NumberFormatException.
     */
    static void processColumn(
            XmlReader reader,
            ResourceStatisticsConfig  updateResourceStatsInfo )
      throws XmlException
    {
        String              colName     = null;
        String              flags       = null;
        Double              min         = null;
        Double              max         = null;
        Integer             distinct    = null;
        Boolean             enableColumnOverride    = null;
      for (boolean ok = reader.firstChildElement(); ok; ok = reader.nextSiblingElement())
      {
          if (NAMESPACE.equals(reader.getNamespaceURI()))
          {
              if ("name".equals(reader.getName())) 
              {
                  colName = reader.getAllCharacters();
              }
              else if ("flags".equals(reader.getName())) 
              {
                  flags = reader.getAllCharacters();
              }
              else if ("columnMin".equals(reader.getName()))
              {
                  String minStr = reader.getAllCharacters();
                  if ( minStr != null )
                    min = Double.parseDouble(minStr);
              }
              else if ("columnMax".equals(reader.getName()))
              {
                  String maxStr = reader.getAllCharacters();
                  if ( maxStr!= null )
                    max = Double.parseDouble(maxStr);
              }
              else if ("columnDistinct".equals(reader.getName()))
              {
                  String distinctStr = reader.getAllCharacters();
                  if ( distinctStr!= null )
                    distinct = Integer.parseInt(distinctStr);
              }
              else if ("enableColumnOverride".equals(reader.getName()))
              {
                  String enableColStr = reader.getAllCharacters();
                  if ( enableColStr!= null )
                      enableColumnOverride = Boolean.parseBoolean(enableColStr);
              }
              else handleUnexpectedElement(reader);
          }
          else handleUnexpectedElement(reader);
      }
      // Both checks run after the loop, so a column missing name or flags is rejected before
      // anything is added to the config.
      testNullObject(colName, "name", NAMESPACE);
      testNullObject(flags, "flags", NAMESPACE);
      
      updateResourceStatsInfo.addColumnInfo(
              new ResourceStatisticsConfig.ColumnInfo(colName, flags, min, max, distinct, enableColumnOverride));
    }
}
