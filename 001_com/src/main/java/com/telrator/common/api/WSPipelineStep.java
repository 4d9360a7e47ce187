package com.telrator.common.api;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * One step of a message pipeline of a web service: the procedure to call on the message and the
 * values of its further parameters (a null value stands for SQL NULL).
 */
public class WSPipelineStep {

  public String procedurePath;
  public String[] parameterValues;

  /**
   * Reads the steps of a pipeline as the pipeline policy writes them: step elements with a
   * procedurePath attribute, each holding parameterValues with one value element per parameter
   * (xsi:nil for a null value).
   */
  public static WSPipelineStep[] decodeFromXmlString(String xml) {
    List<WSPipelineStep> steps = new ArrayList<WSPipelineStep>();
    try {
      XMLInputFactory factory = XMLInputFactory.newInstance();
      factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
      XMLStreamReader reader = factory.createXMLStreamReader(new StringReader(xml));
      WSPipelineStep step = null;
      List<String> values = null;
      while (reader.hasNext()) {
        int event = reader.next();
        if (event == XMLStreamConstants.START_ELEMENT) {
          String name = reader.getLocalName();
          if ("step".equals(name)) {
            step = new WSPipelineStep();
            step.procedurePath = reader.getAttributeValue(null, "procedurePath");
            values = new ArrayList<String>();
          } else if ("value".equals(name) && values != null) {
            String nil = reader.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "nil");
            values.add("true".equals(nil) ? null : reader.getElementText());
          }
        } else if (event == XMLStreamConstants.END_ELEMENT && "step".equals(reader.getLocalName()) && step != null) {
          step.parameterValues = values.toArray(new String[values.size()]);
          steps.add(step);
          step = null;
          values = null;
        }
      }
      reader.close();
    } catch (XMLStreamException e) {
      throw new ApiException(e, "IllegalArgument", 9901024, xml);
    }
    return steps.toArray(new WSPipelineStep[steps.size()]);
  }
}
