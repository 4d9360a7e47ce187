/*
 * Renders an HTML page that lists a data service's services, ports and operations as a collapsible
 * three-level table. writeHTML writes the head (shared and extra CSS, the tree script, the title)
 * and then writeBody. writeBody loops over the services; each writeService call writes its row and
 * then calls writePort for every port in name order, and writePort in turn calls writeOperation
 * for every matching operation. The serviceId, portId and opId counters are shared across these
 * calls and build row ids such as "1", "1-2" and "1-2-5". The embedded JavaScript shows and hides
 * rows by matching these id prefixes.
 */
package com.telrator.server.wsapi.handlers;

import com.telrator.server.repository.Resource;
import com.telrator.server.repository.WsDefinitions;
import com.telrator.server.repository.WsPort;
import com.telrator.server.repository.WsService;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.session.Session;
import com.telrator.server.soa.runtime.implementation.cis.dispatch.Pair;
import com.telrator.server.wsapi.WsapiServlet;
import com.telrator.server.wsapi.WsapiServletRequest;
import com.telrator.server.wsapi.WsapiServletResponse;
import com.telrator.xml.XmlException;

import java.io.IOException;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class DataServiceHtmlHandler extends HtmlHandler
{
  /**
   * Supplies the page title, the name shown in the header, the WSDL link and the list of services
   * that produces every row.
   */
  WsDefinitions wsDefs;

  /**
   * Row-id counters that are pre-incremented before each use and never reset. Numbering therefore
   * keeps rising across the whole page, and a second writeHTML on the same instance would continue
   * from the last values.
   */
  int serviceId = 0;
  int portId = 0;
  int opId = 0;

  public DataServiceHtmlHandler(WsapiServletRequest request,
                                WsapiServletResponse response,
                                Session session,
                                TransactionContext tcontext,
                                WsDefinitions resource)
  {
    super(request, response, session, tcontext);
    this.wsDefs = resource;
  }

  @Override
  public void writeHTML() throws XmlException, IOException {
    // Throughout this file each attribute is written just before the start element it decorates,
    // so reordering a writeAttribute relative to its element changes which tag receives it.
    xmlWriter.writeStartElement("html");
    {
      xmlWriter.writeStartElement("head");
      {
        // The style and script bodies go out through writeRaw, so their CSS and JavaScript are not
        // escaped by the XML writer.
        xmlWriter.writeAttribute("type", "text/css");
        xmlWriter.writeStartElement("style");
        {
          writeStyle();
        }
        xmlWriter.writeEndElement("style");
        xmlWriter.writeAttribute("language", "javascript1.2");
        xmlWriter.writeStartElement("script");
        {
          writeScript();
        }
        xmlWriter.writeEndElement("script");
        xmlWriter.writeElement("title", wsDefs.getName());
      }
      xmlWriter.writeEndElement("head");

      xmlWriter.writeStartElement("body");
      {
        writeBody();
      }
      xmlWriter.writeEndElement("body");
    }
    xmlWriter.writeEndElement("html");
  }

  /**
   * Writes three tables in order: the logo banner, a header with the data service name and a WSDL
   * link, and a wrapper that holds the fixed column headings followed by the bordered listing of
   * every service.
   */
  public void writeBody() throws IOException, XmlException {
    xmlWriter.writeAttribute("width", "100%");
    xmlWriter.writeStartElement("table");
    {
      xmlWriter.writeStartElement("tr");
      {
        xmlWriter.writeAttribute("style", "text-align: center;");

        xmlWriter.writeStartElement("td");
        {
          xmlWriter.writeAttribute("src", WsapiServlet.getImageURL("logo.gif"));
          xmlWriter.writeAttribute("alt", "Composite Software");
          xmlWriter.writeEmptyElement("img");
        }
        xmlWriter.writeEndElement("td");
      }
      xmlWriter.writeEndElement("tr");
    }
    xmlWriter.writeEndElement("table");

    //write "Contents of Data Service" header
    xmlWriter.writeAttribute("width", "100%");
    xmlWriter.writeStartElement("table");
    {
      xmlWriter.writeStartElement("tr");
      {
        xmlWriter.writeAttribute("width", "80%");
        xmlWriter.writeAttribute("style", "vertical-align: bottom;");
        xmlWriter.writeStartElement("td");
        {
          xmlWriter.writeAttribute("class", "grayheader");
          xmlWriter.writeStartElement("span");
          {
            xmlWriter.writeCharacters("Contents of Data Service: ");
          }
          xmlWriter.writeEndElement("span");

          xmlWriter.writeAttribute("class", "redheader");
          xmlWriter.writeStartElement("span");
          {
            xmlWriter.writeCharacters(wsDefs.getName());
          }
          xmlWriter.writeEndElement("span");
        }
        xmlWriter.writeEndElement("td");

        xmlWriter.writeAttribute("style", "vertical-align: bottom; text-align: right;");
        xmlWriter.writeStartElement("td");
        {
          xmlWriter.writeAttribute("class", "redheader");
          xmlWriter.writeStartElement("span");
          {
            // Link target for the WSDL of this data service, built by WsapiServlet from the
            // definitions.
            xmlWriter.writeAttribute("href", WsapiServlet.getDataServiceWsdlURL(wsDefs));
            xmlWriter.writeElement("a", "View WSDL");
          }
          xmlWriter.writeEndElement("span");
        }
        xmlWriter.writeEndElement("td");
      }
      xmlWriter.writeEndElement("tr");
    }
    xmlWriter.writeEndElement("table");

    //Left table for the tree with the operations.
    xmlWriter.writeAttribute("width", "100%");
    xmlWriter.writeAttribute("cellpadding", "0");
    xmlWriter.writeAttribute("cellspacing", "0");
    xmlWriter.writeStartElement("table");
    {
      xmlWriter.writeAttribute("cellspacing", "0");
      { //wrapper table
        xmlWriter.writeStartElement("tr");
        {
          xmlWriter.writeAttribute("style", "vertical-align: top;");
          xmlWriter.writeStartElement("td");
          {
            xmlWriter.writeAttribute("width", "100%");
            xmlWriter.writeAttribute("cellpadding", "0");
            xmlWriter.writeAttribute("cellspacing", "0");
            xmlWriter.writeStartElement("table"); //header table
            {
              xmlWriter.writeStartElement("tr");
              {
                xmlWriter.writeAttribute("width", "33%");
                xmlWriter.writeStartElement("th");
                {
                  xmlWriter.writeCharacters("Resource");
                }
                xmlWriter.writeEndElement("th");

                xmlWriter.writeStartElement("th");
                {
                  xmlWriter.writeCharacters("Type");
                }
                xmlWriter.writeEndElement("th");

                xmlWriter.writeStartElement("th");
                {
                  xmlWriter.writeCharacters("Description");
                }
                xmlWriter.writeEndElement("th");

              }
              xmlWriter.writeEndElement("tr");
            }
            xmlWriter.writeEndElement("table");
            xmlWriter.writeAttribute("width", "100%");
            xmlWriter.writeAttribute("cellpadding", "0");
            xmlWriter.writeAttribute("cellspacing", "0");
            xmlWriter.writeAttribute("style", "border-style: groove");
            // Rows are appended in tree order: a service row, then its ports, each followed by its
            // operations. This keeps visual nesting in line with the id prefixes that the script
            // matches.
            xmlWriter.writeStartElement("table"); // inner table.
            {
              // Services keep the order getServices returns; unlike ports and operations, they are
              // not sorted.
              List<WsService> services = wsDefs.getServices();
              for (WsService wsdlService : services) {
                writeService(wsdlService);
              }
            }
            xmlWriter.writeEndElement("table"); // inner table.

          }
          xmlWriter.writeEndElement("td");
        }
        xmlWriter.writeEndElement("tr");
      }
    }
    xmlWriter.writeEndElement("table"); // outer table
  } // writeBody()


  /**
   * Writes one collapsible service row, then its ports. Nothing is written for a service beyond
   * its own row if none of its ports has binding type 0.
   */
  protected void writeService(WsService wsdlService) throws IOException, XmlException
  {
    // The pre-increment gives the first service id "1". Service ids contain no '-', which is why
    // collapseAllRows leaves service rows visible.
    xmlWriter.writeAttribute("id", ""+(++serviceId));
    xmlWriter.writeAttribute("class", "a");
    xmlWriter.writeStartElement("tr");
    {
      xmlWriter.writeAttribute("width", "33%");
      xmlWriter.writeStartElement("td");
      {
        xmlWriter.writeAttribute("class", "tier1");
        xmlWriter.writeStartElement("div");
        {
          // The anchor has no text; its icon comes from the .service CSS background. toggleRows
          // receives the anchor itself and climbs anchor, div, td to reach this row's id.
          xmlWriter.writeAttribute("href", "#");
          xmlWriter.writeAttribute("onClick", "toggleRows(this)");
          xmlWriter.writeAttribute("class", "service");
          xmlWriter.writeStartElement("a");
          {
          }
          xmlWriter.writeEndElement("a");
          xmlWriter.writeCharacters(wsdlService.getName());
        }
        xmlWriter.writeEndElement("div");
      }
      xmlWriter.writeEndElement("td");

      xmlWriter.writeStartElement("td");
      {
        xmlWriter.writeCharacters("Service");
      }
      xmlWriter.writeEndElement("td");

      xmlWriter.writeStartElement("td");
      {
        final String annotation = wsdlService.getAnnotation();
        // A null annotation leaves the description cell empty.
        if (annotation != null) {
          xmlWriter.writeCharacters(annotation);
        }
      }
      xmlWriter.writeEndElement("td");
    }
    xmlWriter.writeEndElement("tr");

    //sort ports by name
    SortedMap<String, WsPort> ports = new TreeMap<String, WsPort>();
    for (WsPort wsdlPort : wsdlService.getPorts()) {
      ports.put(wsdlPort.getName(), wsdlPort);
    }

    for (WsPort wsdlPort : ports.values()) {
     writePort(wsdlPort);
     }
  }


  /**
   * Writes one collapsible port row, then that port's operations sorted by name.
   */
  protected void writePort(WsPort wsdlPort) throws IOException, XmlException
  {
    //Only handle ports with binding type 0 currently
    if (wsdlPort.getBindingType() != 0) {
      return;
    }
    // portId is not reset per service. With ports A and B under service 1 and C under service 2,
    // the ids are "1-1", "1-2" and "2-3", so each port id still begins with its service id and a
    // '-'.
    xmlWriter.writeAttribute("id", ""+(serviceId)+"-"+(++portId));
    xmlWriter.writeAttribute("class", "a");
    xmlWriter.writeStartElement("tr");
    {
      xmlWriter.writeAttribute("width", "33%");
      xmlWriter.writeStartElement("td");
      {
        xmlWriter.writeAttribute("class", "tier2");
        xmlWriter.writeStartElement("div");
        {
          xmlWriter.writeAttribute("href", "#");
          xmlWriter.writeAttribute("onClick", "toggleRows(this)");
          xmlWriter.writeAttribute("class", "port");
          xmlWriter.writeStartElement("a");
          {
          }
          xmlWriter.writeEndElement("a");
          xmlWriter.writeCharacters(wsdlPort.getName());
        }
        xmlWriter.writeEndElement("div");
      }
      xmlWriter.writeEndElement("td");

      xmlWriter.writeStartElement("td");
      {
        xmlWriter.writeCharacters("Port");
      }
      xmlWriter.writeEndElement("td");

      xmlWriter.writeStartElement("td");
      {
        final String annotation = wsdlPort.getAnnotation();
        if (annotation != null) {
          xmlWriter.writeCharacters(annotation);
        }
      }
      xmlWriter.writeEndElement("td");
    }
    xmlWriter.writeEndElement("tr");

    //sort operations by name
    SortedMap<String, Pair<WsPort, Resource>> ports = new TreeMap<String, Pair<WsPort, Resource>>();
    WsService wsdlService = wsdlPort.getService();
    Resource pgraph = wsdlService.getImplementation();
    // Children arrive untyped and are cast; a child that is not a Resource throws
    // ClassCastException.
    for (Object child : pgraph.getChildren()) {
      Resource wsdlOp = (Resource) child;
      // only resource types 9, 3 and 2 are listed as operations
      if ( (wsdlOp.getType() == 9) ||
           (wsdlOp.getType() == 3) ||
           (wsdlOp.getType() == 2)) {
        ports.put(wsdlOp.getName(), new Pair<WsPort, Resource>(wsdlPort, wsdlOp));
      }
    }
    for (Pair<WsPort, Resource> wsdlOp : ports.values()) {
      writeOperation(wsdlOp);
    }
  }


  /**
   * Writes a leaf row. Unlike service and port rows it has no onClick, and its anchor links to the
   * operation page built from both the port and the resource.
   */
  protected void writeOperation(Pair<WsPort, Resource> wsdlOp) throws IOException, XmlException
  {
    // opId also keeps counting across ports, so an id such as "1-2-5" has two '-' signs.
    // toggleRows therefore shows it only when port row "1-2" is expanded, not when service "1" is.
    xmlWriter.writeAttribute("id", ""+(serviceId)+"-"+(portId)+"-"+(++opId));
    xmlWriter.writeAttribute("class", "a");
    xmlWriter.writeStartElement("tr");
    {
      xmlWriter.writeAttribute("width", "33%");
      xmlWriter.writeStartElement("td");
      {
        xmlWriter.writeAttribute("class", "tier3");
        xmlWriter.writeStartElement("div");
        {
          xmlWriter.writeAttribute("href", WsapiServlet.getOperationHtmlURL(wsdlOp));
          xmlWriter.writeAttribute("class", "operation");
          xmlWriter.writeStartElement("a");
          {
          }
          xmlWriter.writeEndElement("a");
          xmlWriter.writeCharacters(wsdlOp.getSecond().getName());
        }
        xmlWriter.writeEndElement("div");
      }
      xmlWriter.writeEndElement("td");

      xmlWriter.writeStartElement("td");
      {
        xmlWriter.writeCharacters("Operation");
      }
      xmlWriter.writeEndElement("td");

      xmlWriter.writeStartElement("td");
      {
        String annotation = wsdlOp.getSecond().getAnnotation();
        if (annotation != null) {
          // Only the first sentence is kept. "Reads rows. Slow." becomes "Reads rows". An
          // annotation with no '.' is kept whole, and so is one starting with '.', because p must
          // be greater than 0.
          int p = annotation.indexOf('.');
          if (p > 0) {
            annotation = annotation.substring(0, p);
          }
          xmlWriter.writeCharacters(annotation);
        }
      }
      xmlWriter.writeEndElement("td");
    }
    xmlWriter.writeEndElement("tr");
  }

  /**
   * Calls the base stylesheet first and then adds the tree icons as backgrounds. Service and port
   * icons are 32px wide; the operation icon is 16px wide with a 20px left margin so it sits under
   * its port.
   */
  @Override
  protected void writeStyle() throws IOException, XmlException
  {
    super.writeStyle();
    final String serviceOpenUrl = WsapiServlet.getImageURL("service-open.gif");
    final String portOpenUrl = WsapiServlet.getImageURL("port-open.gif");
    final String operationUrl = WsapiServlet.getImageURL("operation.gif");
    writeRaw(".service { background: url(" + serviceOpenUrl + ")  no-repeat; float: left; height: 16px; width: 32px; padding-right: 5px } " +
             ".port { background: url(" + portOpenUrl + ")  no-repeat; float: left; height: 16px; width: 32px; padding-right: 5px } " +
         ".operation { background: url(" + operationUrl + ") no-repeat; float: left; height: 16px; width: 16px; padding-right: 5px; margin-left: 20px;} ");
  }

  /**
   * Emits the client-side tree logic. toggleRows takes the row id plus "-" and checks the first
   * direct child row: if that row is hidden it expands, otherwise it collapses. Expanding shows
   * only direct children, while collapsing hides every descendant. Either way each affected
   * service or port icon is set to closed, and the clicked icon switches to open only when
   * expanding. collapseAllRows hides every row whose id contains '-', leaving only service rows.
   */
  protected void writeScript() throws IOException, XmlException
  {
    final String serviceClosedUrl = WsapiServlet.getImageURL("service-closed.gif");
    final String serviceOpenUrl = WsapiServlet.getImageURL("service-open.gif");
    final String portClosedUrl = WsapiServlet.getImageURL("port-closed.gif");
    final String portOpenUrl = WsapiServlet.getImageURL("port-open.gif");

    // matchStart requires the pattern at position 0, and the '-' appended to thisID keeps "1-"
    // from matching "11-1". For direct children only, "1-" accepts "1-2" but rejects "1-2-5"
    // because "2-5" still holds a '-'. Image URLs are fixed into the script text when the page is
    // built, and the block sits inside "<!--" and "//-->" markers.
    writeRaw("\n<!--\n" +
        "function toggleRows(elm) {\n" +
        " var rows = document.getElementsByTagName(\"tr\");\n" +
        " if (elm.className == \"service\") {\n" +
        "  elm.style.backgroundImage = \"url(" + serviceClosedUrl + ")\";\n" +
        " }\n" +
        " if (elm.className == \"port\") {\n" +
        "  elm.style.backgroundImage = \"url(" + portClosedUrl + ")\";\n" +
        " }\n" +
        " var newDisplay = \"none\";\n" +
        " var thisID = elm.parentNode.parentNode.parentNode.id + \"-\";\n" + //remember this node's ID
        " // Are we expanding or contracting? If the first child is hidden, we expand\n" +
        "  for (var i = 0; i < rows.length; i++) {\n" +
        "   var r = rows[i];\n" +
        "   if (matchStart(r.id, thisID, true)) {\n" +
        "    if (r.style.display == \"none\") {\n" +
        "     if (document.all) newDisplay = \"block\"; //IE4+ specific code\n" +
        "     else newDisplay = \"table-row\"; //Netscape and Mozilla\n" +

        "     if (elm.className == \"service\") {\n" +
        "      elm.style.backgroundImage = \"url(" + serviceOpenUrl + ")\";\n" +
        "     }\n" +
        "     if (elm.className == \"port\") {\n" +
        "      elm.style.backgroundImage = \"url(" + portOpenUrl + ")\";\n" +
        "     }\n" +
        "    }\n" +
        "    break;\n" +
        "   }\n" + //end if child's id matches
        " }\n" +
        "\n" +
        " // When expanding, only expand one level.  Collapse all desendants.\n" +
        " var matchDirectChildrenOnly = (newDisplay != \"none\");\n" +
        "\n" +
        " for (var j = 0; j < rows.length; j++) {\n" +
        "   var s = rows[j];\n" +
        "   if (matchStart(s.id, thisID, matchDirectChildrenOnly)) {\n" +
        "     s.style.display = newDisplay;\n" +
        "     var cell = s.getElementsByTagName(\"td\")[0];\n" +
        "     var tier = cell.getElementsByTagName(\"div\")[0];\n" +
        "     var folder = tier.getElementsByTagName(\"a\")[0];\n" +
        "     if (folder.className == \"service\") {\n" +
        "      folder.style.backgroundImage = \"url(" + serviceClosedUrl + ")\";\n" +
        "     }\n" +
        "     if (folder.className == \"port\") {\n" +
        "      folder.style.backgroundImage = \"url(" + portClosedUrl + ")\";\n" +
        "     }\n" +
        "   }\n" +
        " }\n" +
        "}\n" +
        "\n" +
        "function matchStart(target, pattern, matchDirectChildrenOnly) {\n" +
        " var pos = target.indexOf(pattern);\n" +
        " if (pos != 0) return false;\n" +
        " if (!matchDirectChildrenOnly) return true;\n" +
        " if (target.slice(pos + pattern.length, target.length).indexOf(\"-\") >= 0) return false;\n" +
        " return true;\n" +
        "}\n" +
        "\n" +
        "function collapseAllRows() {\n" +
        " var rows = document.getElementsByTagName(\"tr\");\n" +
        " for (var j = 0; j < rows.length; j++) {\n" +
        "   var r = rows[j];\n" +
        "   if (r.id.indexOf(\"-\") >= 0) {\n" +
        "     r.style.display = \"none\";\n" +
        "   }\n" +
        " }\n" +
        "}\n" +
        "//-->\n");


  }

}
