package com.telrator.server.api.core;
import com.telrator.cdms.webapi.support.WMessage;
import com.telrator.cdms.webapi.support.WTransformModel;
import com.telrator.common.api.ApiResources;
import com.telrator.common.archive.ArchiveMetadataCoderUtil;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.memory.MemoryManager;
import com.telrator.common.oldtransform.OldTransformModel;
import com.telrator.common.oldtransform.OldTransformModelCoder;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.coder.BinaryDataTypeCoder;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.WsDataSourcePort;
import com.telrator.server.repository.WsOperation;
import com.telrator.server.repository.WsPort;
import com.telrator.server.request.ServerProfile;
import com.telrator.server.security.PrivilegeEntry;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unchecked")
public class ArchiveMetadataCoder extends ArchiveMetadataCoderUtil
{
  static Logger logger = Logger.getLogger(ArchiveMetadataCoder.class.getName());

  private static Pattern pre3713XmlHttpDefinitionPathPattern;


  public static boolean isPortsSame(WsPort port1, WsPort port2)
  throws Exception
  {
    WsDataSourcePort dsport1 = new WsDataSourcePort(port1);
    WsDataSourcePort dsport2 = new WsDataSourcePort(port2);
    if( dsport1.getInputPipelineXml() != null ?
        !dsport1.getInputPipelineXml().equals(dsport2.getInputPipelineXml()) :
        dsport2.getInputPipelineXml() != null )
      return false;
    if( dsport1.getOutputPipelineXml() != null ?
        !dsport1.getOutputPipelineXml().equals(dsport2.getOutputPipelineXml()) :
        dsport2.getOutputPipelineXml() != null )
      return false;
    if( dsport1.getInputMappingOptions() != dsport2.getInputMappingOptions() )   return false;
    if( dsport1.getInputMappingType() != dsport2.getInputMappingType() )         return false;
    if( dsport1.getOutputMappingOptions() != dsport2.getOutputMappingOptions() ) return false;
    if( dsport1.getOutputMappingType() != dsport2.getOutputMappingType() )       return false;

    // Equal child counts, plus every child of port1 being found in port2 by name and type, make
    // the two child sets match.
    if( port1.getChildren().size() != port2.getChildren().size() )
      return false;

    List<Link> list = port1.getChildren();
    for( Link ms1:list ) {
      Link ms2 = (Link)port2.getChild(ms1.getName(), ms1.getType());
      if( ms2 == null )
        return false;
      if( ms1.getTargetType() != ms2.getTargetType() )
        return false;
      if( !ms1.getTargetPath().equals(ms2.getTargetPath()) )
        return false;

      WsOperation op1 = new WsOperation(ms1);
      WsOperation op2 = new WsOperation(ms2);
      if( op1.getInputPipelineXml() != null ?
          !op1.getInputPipelineXml().equals(op2.getInputPipelineXml()) :
          op2.getInputPipelineXml() != null )
        return false;
      if( op1.getOutputPipelineXml() != null ?
          !op1.getOutputPipelineXml().equals(op2.getOutputPipelineXml()) :
          op2.getOutputPipelineXml() != null )
        return false;
      if( op1.getSoapAction() != null ?
          !op1.getSoapAction().equals(op2.getSoapAction()) :
          op2.getSoapAction() != null )
        return false;
      if( op1.getInputMappingType() != op2.getInputMappingType() )    return false;
      if( op1.getOutputMappingType() != op2.getOutputMappingType() )  return false;

      // Message types count as equal when both are absent or both decode to records with the same
      // number of elements. Field types and names are not compared.
      byte[] mt1 = (byte[])op1.getAttribute("inputMessageType");
      byte[] mt2 = (byte[])op2.getAttribute("inputMessageType");
      if( mt1 != null ) {
        if( mt2 == null ) return false;
        // Throws if the bytes do not decode, or decode to something that is not a RecordDataType.
        RecordDataType rdt1 = (RecordDataType)BinaryDataTypeCoder.decode(mt1);
        RecordDataType rdt2 = (RecordDataType)BinaryDataTypeCoder.decode(mt2);
        if( rdt1.getNumElements() != rdt2.getNumElements() )
          return false;
      }
      else {
        if( mt2 != null ) return false;
      }
    }

    return true;
  }

  public static boolean isWSDL2Soap()
  {
    boolean isWSDL2Soap = false;
    isWSDL2Soap = NewConfig.getBoolean("/sources/soap/importLegacyWSDLAsSoap");
    return isWSDL2Soap;
  }

  private static void upgradeVirtualWsdlDataSource(Container ds,
      List deleteIds,
      List messages,
      List privs)
  {
    Path dsPath = ds.getPath();
    Map ports = new HashMap();
    findPorts(ds, ports);
    Iterator itor = ports.values().iterator();
    while( itor.hasNext() ) {
      Container port = (Container)itor.next();
      if( port.isDeleted() )
        continue;
      Path portPath = port.getPath();
      if( portPath == null )
        continue;
      if( portPath.getNumParts() <= dsPath.getNumParts() )
        continue;

      // The port sits directly under the data source. A service container with the port's name is
      // created and the port is moved into it.
      if( portPath.getNumParts() - dsPath.getNumParts() == 1 ) {
        port.setSubType((short)-302);
        ds.removeMetadata(port);
        Container serv = (Container)ds.getChild(port.getName(), (short)1);
        if( serv == null ) {
          serv = (Container)ds.createMetadata(port.getName(), (short)1, (short)-301);
          // The service takes copies of the port's privilege entries with resId switched to the
          // service. The port's own entries stay in the list.
          List authEntries = findAuthEntriesById(privs, port.getId());
          for( Iterator it=authEntries.iterator(); it.hasNext(); ) {
            PrivilegeEntry authEntry = new PrivilegeEntry((PrivilegeEntry)it.next());
            authEntry.resId = serv.getId();
            privs.add(authEntry);
          }
          // An existing child with the port's name and type is taken out and its id queued for
          // deletion, so that acceptMetadata can attach the port.
          Metadata conflictingPort = serv.getChild(port.getName(), port.getType());
          if( conflictingPort != null ) {
            serv.removeMetadata(conflictingPort);
            deleteIds.add(new Integer(conflictingPort.getId()));
          }
          serv.acceptMetadata(port, null);
          messages.add(new WMessage(3,
              301,
              -1,
              ApiResources.getBundleMessage(9902054,
                  new Object[]{portPath, port.getPath()})));
        }
      }
      else
        if( portPath.getNumParts() - dsPath.getNumParts() == 2 ) {
          port.setSubType((short)-302);
          port.getParent().setSubType((short)-301);
        }
        else {
          // With a port three or more levels below the data source, the service name joins the
          // folders in between with "_". For data source /a/ds and port /a/ds/x/y/p the name is
          // "x_y".
          String servName = portPath.getPart(dsPath.getNumParts());
          for( int i=dsPath.getNumParts() + 1; i < portPath.getNumParts() - 1; i++ )
            servName += "_" + portPath.getPart(i);
          port.setSubType((short)-302);
          Container serv = (Container)ds.getChild(servName, (short)1);
          if( serv == null ) {
            serv = (Container)ds.createMetadata(servName, (short)1, (short)-301);
            List authEntries = findAuthEntriesById(privs, port.getId());
            for( Iterator it=authEntries.iterator(); it.hasNext(); ) {
              PrivilegeEntry authEntry = new PrivilegeEntry((PrivilegeEntry)it.next());
              authEntry.resId = serv.getId();
              privs.add(authEntry);
            }
          }
          Metadata conflictingPort = serv.getChild(port.getName(), port.getType());
          if( conflictingPort != null ) {
            serv.removeMetadata(conflictingPort);
            deleteIds.add(new Integer(conflictingPort.getId()));
          }
          serv.acceptMetadata(port, null);

          // schedule the now empty folders between the data source and the port for deletion
          RepositoryConnection conn = serv.getConnection();
          // portPath is the port's location before the move. Checks go from deepest to shallowest,
          // and a folder is queued only if it already has no children. A folder whose only child
          // is an empty folder is not queued, because queuing does not remove anything.
          for( int i = portPath.getNumParts(); i > dsPath.getNumParts(); i-- ) {
            Path path = portPath.subpath(0, i);
            Metadata parent = conn.getResource(path, (short)1);
            if( parent == null ) continue;
            if( parent.getChildren().size() != 0 ) continue;
            deleteIds.add(new Integer(parent.getId()));
          }

          messages.add(new WMessage(3,
              301,
              -1,
              ApiResources.getBundleMessage(9902054,
                  new Object[]{portPath, port.getPath()})));
        }
    }
  }

  /**
   * Collects every container that has at least one child of type 9, keyed by id, so a container
   * with several such children appears once. Type 9 children are not searched further down.
   */
  private static void findPorts(Metadata ds, Map ports)
  {
    List children = ds.getChildren();
    Iterator itor = children.iterator();
    while( itor.hasNext() ) {
      Metadata child = (Metadata)itor.next();
      if( child.getType() == 9 )
        ports.put(new Integer(ds.getId()), ds);
      else
        findPorts(child, ports);
    }
  }

  protected static List findAuthEntriesById(List authEntries, int itemId)
  {
    List result = new ArrayList();
    for( Iterator it=authEntries.iterator(); it.hasNext(); ) {
      PrivilegeEntry authEntry = (PrivilegeEntry)it.next();
      if( authEntry.resId == itemId )
        result.add(authEntry);
    }
    return result;
  }

  protected static List findAuthEntriesByColId(List authEntries, int colId)
  {
    List result = new ArrayList();
      for( Iterator it=authEntries.iterator(); it.hasNext(); ) {
        PrivilegeEntry authEntry = (PrivilegeEntry)it.next();
        if( authEntry.colId == colId )
          result.add(authEntry);
      }
    return result;
  }

  protected static void removeAuthEntriesById(List authEntries, int itemId)
  {
    // Removal goes through the iterator so the list can change during the loop without a
    // ConcurrentModificationException.
    for( Iterator it=authEntries.iterator(); it.hasNext(); ) {
      PrivilegeEntry authEntry = (PrivilegeEntry)it.next();
      if( authEntry.resId == itemId )
        it.remove();
    }
  }

  /**
   * Returns null for null input, for bytes that do not deserialize, or when encoding fails, in
   * which case the failure is logged.
   */
  public static String convertTransformModel(byte[] ttm)
  {
    if( ttm == null)
      return null;
    WTransformModel twtm = WTransformModel.deserialize(ttm);
    if( twtm == null )
      return null;
    OldTransformModel oldTm = new OldTransformModel();
    oldTm.setSignature(twtm.getSignature());
    // A customized model carries only its XSLT, so the links are not copied.
    if( twtm.isCustomized() )
      oldTm.setXslt(twtm.getXslt());
    else
      for( Iterator it=twtm.getLinkIterator(); it.hasNext(); ) {
        WTransformModel.Link link = (WTransformModel.Link)it.next();
        oldTm.addLink(link.getSourcePath(), link.getTargetPath());
      }
    try {
      return OldTransformModelCoder.encode(oldTm);
    } catch( Exception ex ) {
      logger.log(ex);
    }
    return null;
  }

  public static boolean hasMemory()
  {
    // check that 'enough' memory available
    long start = System.currentTimeMillis();
    boolean hasMemory = true;
    // The threshold is 20,000,000 bytes. MemoryManager is asked only when both free heap and the
    // room the heap can still grow are below it.
    if( Runtime.getRuntime().freeMemory() < 20000000L &&
        Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() < 20000000L ) {
      long start2 = System.currentTimeMillis();
      if( Runtime.getRuntime().maxMemory() - MemoryManager.getJavaUsedMemory() < 20000000L )
        hasMemory = false;
      if( ServerProfile.isDetailedProfilingOn() )
        ServerProfile.setTime("components.archive.import.memoryCheck.gc",
            System.currentTimeMillis() - start2);
    }
    if( ServerProfile.isDetailedProfilingOn() )
      ServerProfile.setTime("components.archive.import.memoryCheck",
          System.currentTimeMillis() - start);
    return hasMemory;
  }

  protected static String fixXmlHttpDefinitionPath(String path)
  {
    if( path == null )
      return null;
    Matcher m = pre3713XmlHttpDefinitionPathPattern.matcher(path);
    // Returns the path unchanged unless it matches the whole pattern with at least four groups.
    // Only groups 1 to 3 are used to build the result.
    if( !m.matches() || m.groupCount() < 4 )
      return path;

    String containerPath = m.group(1);
    String defsetName    = m.group(2);
    String defName       = m.group(3);

    // The result is rebuilt as container path / definition set / definition.
    Path p = new Path(containerPath);
    p.append(defsetName);
    p.append(defName);
    return p.toString();
  }

  /**
   * Encoding and decoding again yields a separate DataType built from the serialized form.
   * IOException is rethrown unchecked.
   */
  private static DataType internDataType(DataType dt)
  {
    try {
      byte[] array = BinaryDataTypeCoder.encode(dt);
      DataType dt2 = BinaryDataTypeCoder.decode(array);
      return dt2;
    } catch( IOException ex ) {
      throw new RuntimeException(ex);
    }
  }
}
