package com.telrator.common.archive;

import com.telrator.cdms.webapi.support.WMessage;
import com.telrator.common.api.ApiResources;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.ResourceRef;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Shared parts of the archive's metadata coder: type names, applying relocations and rebinds to
 * paths, scanning a metadata file, and the messages of malformed input.
 */
public class ArchiveMetadataCoderUtil implements ArchiveConstants {

  public static String encodeType(short type) {
    return ConvertApi.convertMetadataTypeToTypeString(type);
  }

  /** The resource type of the name; -1 when it is no type name. */
  public static short decodeType(String type) {
    try {
      return ConvertApi.convertTypeStringToMetadataType(type);
    } catch (RuntimeException e) {
      return -1;
    }
  }

  /**
   * The path after the first of the mappings (Path[2] of from and to) whose from is the path or
   * one of its ancestors; null when that mapping drops it ("noimport"). A changed path is
   * recorded in map (when given) as references of the type.
   */
  public static Path remapPath(Path path, List mappings, short type, Map map) {
    if (path == null || mappings == null) {
      return path;
    }
    for (Iterator it = mappings.iterator(); it.hasNext();) {
      Path[] m = (Path[]) it.next();
      if (m[0].equals(path) || m[0].isAncestorOf(path)) {
        if (ArchiveChangeInfo.NO_IMPORT.equals(m[1].toString())) {
          return null;
        }
        Path result = new Path(m[1]);
        for (int i = m[0].getNumParts(); i < path.getNumParts(); i++) {
          result.append(path.getPart(i));
        }
        if (map != null && !result.equals(path)) {
          map.put(new ResourceRef(type, path, null), new ResourceRef(type, result, null));
        }
        return result;
      }
    }
    return path;
  }

  /**
   * Reads a metadata file of an archive (the current entry of the stream, which stays open):
   * adds each resource, relocated, to contents; those whose parents are not in the archive to
   * roots; dependencies on resources not in the archive to externalReferences; and the owners
   * ("domain/user") to users.
   */
  public static void scanMetadata(InputStream in, ArchiveChangeInfo changeInfo, Set roots, Set contents,
      Set externalReferences, Set users) throws Exception {
    XMLInputFactory factory = XMLInputFactory.newInstance();
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    XMLStreamReader r = factory.createXMLStreamReader(new UnclosableInputStream(in));
    try {
      while (r.hasNext()) {
        if (r.next() != XMLStreamConstants.START_ELEMENT) {
          continue;
        }
        String name = r.getLocalName();
        if ("metadata".equals(name)) {
          String path = r.getAttributeValue(null, "path");
          short type = decodeType(r.getAttributeValue(null, "type"));
          if (path == null || type == -1) {
            continue;
          }
          Path p = remapPath(new Path(path), changeInfo.getRelocates(), type, null);
          if (p != null) {
            contents.add(new ResourceRef(type, p, null));
          }
        } else if ("dependency".equals(name)) {
          String target = r.getAttributeValue(null, "target");
          short type = decodeType(r.getAttributeValue(null, "type"));
          if (target != null && type != -1) {
            Path p = remapPath(new Path(target), changeInfo.getRebinds(), type, null);
            if (p != null) {
              externalReferences.add(new ResourceRef(type, p, null));
            }
          }
        } else if ("owner".equals(name)) {
          String user = r.getAttributeValue(null, "user");
          String domain = r.getAttributeValue(null, "domain");
          if (user != null && domain != null) {
            users.add(domain + "/" + user);
          }
        }
      }
    } finally {
      r.close();
    }
    externalReferences.removeAll(contents);
    roots.clear();
    for (Object o : contents) {
      ResourceRef ref = (ResourceRef) o;
      boolean parentIncluded = false;
      for (Object c : contents) {
        Path cp = ((ResourceRef) c).getPath();
        if (cp.isAncestorOf(ref.getPath())) {
          parentIncluded = true;
          break;
        }
      }
      if (!parentIncluded) {
        roots.add(ref);
      }
    }
  }

  public static void addUnknownElementMessage(List messages, String elemName) {
    messages.add(new WMessage(4, 400, -1, ApiResources.getBundleMessage(9902044, new Object[] { elemName })));
  }

  /** As above, for an element of the resource at the path. */
  public static void addUnknownElementMessage(List messages, Path path, String elemName) {
    messages.add(new WMessage(4, 400, -1,
        ApiResources.getBundleMessage(9902044, new Object[] { path == null ? elemName : path + ": " + elemName })));
  }

  public static void addMalformedMessage(List messages, Path path, String elemName) {
    messages.add(new WMessage(4, 401, -1,
        ApiResources.getBundleMessage(9902045, new Object[] { path == null ? elemName : path + ": " + elemName })));
  }
}
