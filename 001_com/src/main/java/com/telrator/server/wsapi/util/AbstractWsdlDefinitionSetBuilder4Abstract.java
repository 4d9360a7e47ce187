/*
 * Builds, from repository procedures and tables, the data-type trees that describe a WSDL port
 * type: one operation per resource, each with input and output messages, an optional fault message
 * and the schema types those messages use. buildResources drives the work: it derives the schema
 * namespace, opens a repository connection and creates the port type, then for each path loads the
 * resource, makes its name unique and runs init, startVisitOperation, a procedure or table message
 * builder, endVisitOperation and collect, in that order. The per-operation fields carry state
 * between those steps. Results pile up in resources, keyed by resource, and referenced definition
 * sets pile up in refDefSets, both protected for subclasses.
 */
package com.telrator.server.wsapi.util;

import com.telrator.common.MsgFormatter;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.XmlDataType;
import com.telrator.data.types.XsdDataTypes;
import com.telrator.server.api.core.ImpactApi;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Definition;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.xml.SqlXmlUtil;
import com.telrator.xml.XmlConstants;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;

public abstract class AbstractWsdlDefinitionSetBuilder4Abstract
implements WsdlDefinitionSetBuilder4Abstract {

   private static final Logger logger = Logger.getLogger(AbstractWsdlDefinitionSetBuilder.class);

   protected String wsdlNamespaceURI = "";
   protected String schemaNamespaceURI = "";
   /**
    * Ordered by DefinitionSetComparator, so two definition sets with the same path count as one
    * entry and iteration follows path order.
    */
   protected Set refDefSets = new TreeSet(new DefinitionSetComparator());
   /**
    * Receives one entry per operation from collect; subclasses read it after buildResources
    * returns.
    */
   protected ResourceDataTypes resources = new ResourceDataTypes();
   protected RepositoryConnection repoConn;
   private String portNamespaceURI;
   /**
    * The resource currently being turned into an operation; every per-operation helper reads it,
    * so it must be set before init/startVisitOperation run.
    */
   private Resource mdOperation;
   private short resourceType = -1;
   protected String portTypeName = "";
   protected RecordDataType defPortTypeDataType;
   private String operationName;
   private RecordDataType operationDataType;
   private RecordDataType defFaultMessageDataType;
   private RecordDataType defInputMessageDataType;
   private RecordDataType defOutputMessageDataType;
   /**
    * Schema element types produced while visiting message parts of the current operation; a fresh
    * list is created in startVisitOperation and appended to the collected types by collect.
    */
   private List<DataType> defSchemaElementDataTypes;
   Map<String, String> KNOWN_PREFIX_MAPPINGS = XmlConstants.KNOWN_PREFIX_MAPPINGS;
   /**
    * Maps each generated operation name to the resource name it came from; recreated at the start
    * of every buildResources call, so uniqueness holds only within one call.
    */
   Map<String, String> operationNames;

   /**
    * Sets the namespace and port type name first because genSchemaNM and buildPortType read both
    * fields.
    */
   public void buildResources (PathTypeSubtype[] pathTypes, String wsdlNamespaceURI, String portTypeName)
   throws IllegalArgumentException {
      this.wsdlNamespaceURI = wsdlNamespaceURI;
      this.portTypeName = portTypeName;
      buildResources(pathTypes);
   }

   /**
    * Callers of this overload must have set wsdlNamespaceURI and portTypeName already, either
    * through the setters or the three-argument overload. A failing resource throws
    * IllegalArgumentException mid-loop, leaving earlier operations already added to resources and
    * the port type.
    */
   public void buildResources (PathTypeSubtype[] pathTypes)
   throws IllegalArgumentException {
      genSchemaNM();
      // Port elements and schema types share one namespace, so later code uses portNamespaceURI
      // wherever schema types are named.
      this.portNamespaceURI = this.schemaNamespaceURI;
      // The connection is kept in repoConn because visitMessagePartType resolves referenced
      // definition sets through it.
      repoConn = RepositoryManager.Provider.getInstance().getReadWriteConnection();
      buildPortType();
      operationNames = new HashMap();
      for (int i = 0; i < pathTypes.length; i++) {
         mdOperation = repoConn.getResource(pathTypes[i].getPath(), pathTypes[i].getType());
         if (mdOperation == null) {
            throw new IllegalArgumentException("Can not get the resource with path:   "
               + pathTypes[i].getPath().toUrlString());
         }
         // Renames the resource itself, so the unique name is what startVisitOperation escapes and
         // uses as operationName. For example a second resource named "getX" becomes "getX_1".
         mdOperation.setName(this.genUniqueOperationName(mdOperation.getName(), mdOperation.getName()));
         if (mdOperation == null) {
            throw new IllegalArgumentException(MsgFormatter.format("webapi", 1901600), null);
         }
         // Procedures (type 3, cast to Procedure below) are rejected up front if any parameter
         // type contains an array, before any message is built for them.
         if (mdOperation.getType() == 3) {
            Procedure procedure = (Procedure) mdOperation;
            for (int j = 0; j < procedure.getNumParameters(); j++) {
               Parameter param = procedure.getParameter(j);
               DataType dt = param.getDataType();
               if (ImpactApi.hasArray(dt)) {
                  throw new IllegalArgumentException(MsgFormatter.format("webapi", 1901702), null);
               }
            }
         } else if (mdOperation.getType() == 2) {
            // no need to do work for table now
         }
         init();
         startVisitOperation();
         // Dispatch uses the requested type from the path entry: type 3 is built as a procedure,
         // type 2 as a table. Any other type throws after startVisitOperation has already run, so
         // nothing is collected for it.
         if (pathTypes[i].getType() == 3) {
            buildProcedureMessage((Procedure) mdOperation);
         } else if (pathTypes[i].getType() == 2) {
            buildTableMessage((Table) mdOperation);
         } else {
            throw new IllegalArgumentException();
         }
         endVisitOperation();
         // Must follow endVisitOperation, because collect reads the message types that the visit
         // steps filled in.
         collect();
      }
   }

   /**
    * Tables are always wrapped. The input wrapper named after the operation gets no elements, so
    * the request carries an empty element. The response holds one element, named after the
    * operation, whose type is a tree of repeating "row" elements built from the table's columns.
    */
   private void buildTableMessage(Table table) {
      PrimitiveDataType inputType = null;
      PrimitiveDataType outputType = null;
      PrimitiveDataType faultType = null;
      // Set so that code reading the resource later sees tables as wrapped, the same attribute
      // buildProcedureMessage sets for procedures.
      table.setAttribute("needWrapper", Boolean.TRUE);
      RecordDataType inputSchemaType = DataTypeFactory.createTreeDataType(operationName);
      inputSchemaType.setNamespace(portNamespaceURI);
      inputSchemaType.setSubType(14);
      inputType = DataTypeFactory.createXmlType(operationName);
      inputType.setNamespace(portNamespaceURI);
      ((XmlDataType)inputType).setSchemaDataType(inputSchemaType);
      inputType.setSubType(14);
      if (inputType != null) {
         defInputMessageDataType.addElement("inputParameters", wsdlNamespaceURI, inputType, (byte) 2);
      }
      RecordDataType rowDataType = DataTypeFactory.createTreeDataType(table.getName() + "Row");
      // Each column becomes an element whose type is derived from the best XSD match for the
      // column's data type; the super type name and namespace point back at that XSD type, and the
      // element name is the escaped column name.
      for (int i = 0; i < table.getNumColumns(); i++) {
         Column column = table.getColumn(i);
         DataType dataType = XsdDataTypes.getBestDataType(XsdDataTypes.getXsdType(column.getDataType()));
         DataType elemType = DataTypeFactory.createDataType(esc(column.getName()), dataType);
         elemType.setNamespace(portNamespaceURI);
         elemType.setSubType(14);
         elemType.setSuperTypeName(dataType.getName());
         elemType.setSuperTypeNamespace(dataType.getNamespace());
         RecordElement element = rowDataType.addElement(esc(column.getName()), elemType, (byte) 1);
         element.setCategory(0);
      }
      XmlDataType rowDefDataType = DataTypeFactory.createXmlType(esc(table.getName()) + "Row");
      rowDefDataType.setNamespace(portNamespaceURI);
      rowDefDataType.setSubType(12);
      rowDefDataType.setSchemaDataType(rowDataType);
      // The row type is registered as a schema element so it is collected with the operation's
      // other types.
      defSchemaElementDataTypes.add(rowDefDataType);
      RecordDataType tableDataType = DataTypeFactory.createTreeDataType(esc(table.getName()));
      tableDataType.setNamespace(portNamespaceURI);
      RecordElement element;
      DataType elemType = DataTypeFactory.createDataType(rowDefDataType.getName(), rowDefDataType);
      elemType.setNamespace(portNamespaceURI);
      elemType.setSubType(14);
      elemType.setSuperTypeName(rowDefDataType.getName());
      elemType.setSuperTypeNamespace(rowDefDataType.getNamespace());
      // The "row" element is given Integer.MAX_VALUE as its last bound argument so a table can
      // return any number of rows.
      element = tableDataType.addElement("row", portNamespaceURI, elemType, (byte) 1, 0, 0, Integer.MAX_VALUE);
      element.setCategory(0);

      RecordDataType outputSchemaType = DataTypeFactory.createTreeDataType(operationName + "Response");
      outputSchemaType.setNamespace(portNamespaceURI);
      outputSchemaType.setSubType(14);
      // Passes the table tree through the same part visitor as procedure parameters; when it is
      // handled as a complex type on a table resource, genUniqueParamTypeName names it operation
      // name plus "RowSet".
      PrimitiveDataType partType = visitMessagePartType(tableDataType);
      outputSchemaType.addElement(esc(operationName), portNamespaceURI, partType, (byte) 1);
      outputType = DataTypeFactory.createXmlType(operationName + "Response");
      outputType.setNamespace(portNamespaceURI);
      ((XmlDataType)outputType).setSchemaDataType(outputSchemaType);
      outputType.setSubType(14);
      if (outputType != null) {
         defOutputMessageDataType.addElement("outputParameters", wsdlNamespaceURI, outputType, (byte) 2);
      }
   }

   /**
    * Requires startVisitOperation to have run first: it reads operationName, mdOperation and the
    * input and output message types set there. Parameters are split into input and output lists,
    * then either wrapped in generated request/response elements or, when they already match the
    * document-literal shape, used directly as message parts.
    */
   public void buildProcedureMessage (Procedure procedure) {
      PrimitiveDataType inputType = null;
      PrimitiveDataType outputType = null;
      PrimitiveDataType faultType = null;

      List<Parameter> inputParams = new ArrayList();
      List<Parameter> outputParams = new ArrayList();
      for (int i=0; i<procedure.getNumParameters(); i++) {
         Parameter param = procedure.getParameter(i);
         // Direction is treated as bit flags: any of the two lowest bits marks input, any of the
         // three bits above bit 0 marks output. A direction of 2 passes both tests (2 & 3 = 2, 2 &
         // 0xe = 2), so that parameter appears in both lists.
         if ((param.getDirection() & 3) > 0) inputParams.add(param);
         if ((param.getDirection() & 0xe) > 0) outputParams.add(param);
      }

      // Wrapping is skipped only when there is exactly one input named after the operation and
      // either one output named operation plus "Response" or that output plus a second named
      // "fault", all of base type 269. Example: operation "add" with input "add" and output
      // "addResponse" of that type is used unwrapped.
      boolean needWrapper = true;
      if (inputParams.size() == 1 && 
         inputParams.get(0).getName().equals(this.operationName) &&
         inputParams.get(0).getDataType().getBaseType() == 269) {
         if ((outputParams.size() == 1 &&
            outputParams.get(0).getName().equals(this.operationName + "Response") &&
            outputParams.get(0).getDataType().getBaseType() == 269) ||
         (outputParams.size() == 2 &&
            outputParams.get(0).getName().equals(this.operationName + "Response") &&
            outputParams.get(0).getDataType().getBaseType() == 269 &&
            outputParams.get(1).getName().equals("fault") &&
            outputParams.get(1).getDataType().getBaseType() == 269)) {
            needWrapper = false;
         }
      }
      // Stored on the resource so code reading it later knows whether messages were wrapped.
      mdOperation.setAttribute("needWrapper", new Boolean(needWrapper));

      if (needWrapper) {
         DataType inputSchemaType = DataTypeFactory.createTreeDataType(operationName);
         inputSchemaType.setNamespace(portNamespaceURI);
         inputSchemaType.setSubType(14);
         inputType = DataTypeFactory.createXmlType(operationName);
         inputType.setNamespace(portNamespaceURI);
         ((XmlDataType)inputType).setSchemaDataType(inputSchemaType);
         inputType.setSubType(14);
         // With no input parameters the request schema becomes an XML type wrapping another XML
         // type, so the loop below, which casts inputSchemaType to RecordDataType, never runs on
         // that replacement.
         if (inputParams.size() == 0) {
            inputSchemaType = DataTypeFactory.createXmlType(operationName);
            inputSchemaType.setNamespace(portNamespaceURI);
            inputSchemaType.setSubType(14);
            DataType dt = DataTypeFactory.createXmlType(operationName);
            dt.setNamespace(portNamespaceURI);
            dt.setSubType(12);
            ((XmlDataType)inputSchemaType).setSchemaDataType(dt);
            ((XmlDataType)inputType).setSchemaDataType(inputSchemaType);
         }

         RecordElement element;
         for (int i = 0; i<inputParams.size(); i++) {
            Parameter param = inputParams.get(i);
            DataType partType = param.getDataType();
            // An unnamed parameter type is named after its parameter in a namespace of port
            // namespace plus "/" plus operation name; a read-only type is cloned first so it is
            // not modified in place.
            if (partType.getName() == null) {
               if (partType.isReadOnly()) {
                  partType = DataTypeFactory.cloneDataType(partType);
               }
               partType.setName(param.getName());
               partType.setNamespace(this.portNamespaceURI + "/" +this.operationName);
            }
            partType = visitMessagePartType(partType);
            element = ((RecordDataType)inputSchemaType).addElement(esc(param.getName()),
               portNamespaceURI, partType, (byte) 1);
         }

         RecordDataType outputSchemaType = DataTypeFactory.createTreeDataType(operationName + "Response");
         outputSchemaType.setSubType(14);
         outputSchemaType.setNamespace(this.portNamespaceURI);
         outputType = DataTypeFactory.createXmlType(operationName + "Response");
         outputType.setNamespace(this.portNamespaceURI);
         ((XmlDataType)outputType).setSchemaDataType(outputSchemaType);
         outputType.setSubType(14);

         for (int i = 0; i<outputParams.size(); i++) {
            Parameter param = outputParams.get(i);
            DataType partType = param.getDataType();
            if (partType.getName() == null) {
               if (partType.isReadOnly()) {
                  partType = DataTypeFactory.cloneDataType(partType);
               }
               partType.setName(esc(param.getName()));
               partType.setNamespace(portNamespaceURI + "/" + operationName);
            }
            partType = visitMessagePartType(partType);
            outputSchemaType.addElement(esc(param.getName()), portNamespaceURI, partType, (byte) 1);
         }

      } else {
         // Unwrapped: the single input, the first output and, when present, the "fault" output
         // become message parts as they are.
         inputType = visitMessagePartType(inputParams.get(0).getDataType());
         outputType = visitMessagePartType(outputParams.get(0).getDataType());
         if (outputParams.size() == 2) {
            faultType = visitMessagePartType(outputParams.get(1).getDataType());
            // The fault message is named operation plus "Fault" in the WSDL namespace, and
            // endVisitOperation adds it to the operation only because this field is now non-null.
            QName faultMsgName = new QName(this.wsdlNamespaceURI, this.operationName + "Fault");
            defFaultMessageDataType = DataTypeFactory.createTreeDataType(faultMsgName.getLocalPart());
            defFaultMessageDataType.setNamespace(faultMsgName.getNamespaceURI());
            defFaultMessageDataType.setSubType(2);
            defFaultMessageDataType.addElement("fault",
               defFaultMessageDataType.getNamespace(), faultType, (byte) 1);
         }
      }

      // Both message types always exist here because startVisitOperation created them; the null
      // checks only guard the part types.
      if (inputType != null) {
         defInputMessageDataType.addElement("inputParameters", wsdlNamespaceURI, inputType, (byte) 2);
      }
      if (outputType != null) {
         defOutputMessageDataType.addElement("outputParameters", wsdlNamespaceURI, outputType, (byte) 2);
      }
   }

   /**
    * Creates the single port-type tree to which endVisitOperation adds each operation, so it must
    * run before the per-resource loop.
    */
   private void buildPortType () {
      QName portTypeName = new QName(this.wsdlNamespaceURI, this.portTypeName);
      defPortTypeDataType = DataTypeFactory.createTreeDataType(portTypeName.getLocalPart());
      defPortTypeDataType.setSubType(3);
      defPortTypeDataType.setNamespace(portTypeName.getNamespaceURI());
   }

   /**
    * Resets per-operation state and creates the operation and its input and output messages.
    * Messages are named from the escaped operation name plus "in" or "out" in the WSDL namespace,
    * for example "addin" and "addout".
    */
   private void startVisitOperation () {
      defFaultMessageDataType = null;
      defInputMessageDataType = null;
      defOutputMessageDataType = null;
      defSchemaElementDataTypes = new ArrayList();

      operationName = esc(mdOperation.getName());
      operationDataType = DataTypeFactory.createTreeDataType(operationName);
      operationDataType.setNamespace(portNamespaceURI);
      operationDataType.setSubType(8);

      // Records the qualified operation name on the resource so the binding can refer to this
      // operation.
      mdOperation.setAttribute("bindingOperationName", operationDataType.getQualifiedNameString());

      String suffix = "in";
      QName inputMsgName = new QName(this.wsdlNamespaceURI, this.operationName + suffix);
      defInputMessageDataType = DataTypeFactory.createTreeDataType(inputMsgName.getLocalPart());
      defInputMessageDataType.setNamespace(inputMsgName.getNamespaceURI());
      defInputMessageDataType.setSubType(2);

      suffix = "out";
      QName outputMsgName = new QName(this.wsdlNamespaceURI, this.operationName + suffix);
      defOutputMessageDataType = DataTypeFactory.createTreeDataType(outputMsgName.getLocalPart());
      defOutputMessageDataType.setNamespace(outputMsgName.getNamespaceURI());
      defOutputMessageDataType.setSubType(2);
   }

   /**
    * Attaches the input message with direction 1, and the output and any fault message with
    * direction 4, to the operation, then adds the operation to the port type. Must run after a
    * message builder has filled the message types.
    */
   private void endVisitOperation () {
      DataType inputMegType = null;
      RecordElement element;
      element = operationDataType.addElement(defInputMessageDataType.getName(),
         defInputMessageDataType.getNamespace(), defInputMessageDataType, (byte) 2);
      element.setDirection(1);
      element = operationDataType.addElement(defOutputMessageDataType.getName(),
         defOutputMessageDataType.getNamespace(), defOutputMessageDataType,
         (byte) 2);
      element.setDirection(4);
      if (defFaultMessageDataType != null) {
         element = operationDataType.addElement(defFaultMessageDataType.getName(),
            defFaultMessageDataType.getNamespace(), defFaultMessageDataType,
            (byte) 2);
         element.setDirection(4);
      }
      defPortTypeDataType.addElement(operationDataType.getName(), operationDataType, (byte) 2);
      // The SOAP action recorded for the resource is the escaped, unique operation name.
      mdOperation.setAttribute("soapAction", this.operationName);
   }

   /**
    * Turns a parameter or table type into the type a message part uses. Types pointing to a
    * definition set are resolved through the repository; complex types are copied under a unique
    * name and registered as schema elements; everything else maps to its best XSD primitive type.
    */
   private PrimitiveDataType visitMessagePartType (DataType dataType) {
      PrimitiveDataType partType = null;
      // The lookup kind passed to getDefinition depends on whether the part type has subtype 14.
      short subType = (dataType.getSubType() == 14 ?
         (short) -3908 : (short) -3907);
      if (dataType.getReferenceDefinitionSet() != null) {
         Path path = new Path(dataType.getReferenceDefinitionSet());
         // The reference is looked up first as a definition set (type 10), then as metadata (type
         // 3); if neither exists the build fails with a RuntimeException naming the reference.
         DefinitionSet mdRefDefSet = (DefinitionSet) repoConn.getResource(path, (short) 10);
         if (null == mdRefDefSet) {
            Metadata metadata = repoConn.getResource(path, (short) 3);
            if (null == metadata) {
               throw new RuntimeException("DefinitionSet '" +
                  dataType.getReferenceDefinitionSet() + "' not found.");
            }
            partType = (PrimitiveDataType) XsdDataTypes.getBestDataType(XsdDataTypes.getXsdType(dataType));
         } else if (mdRefDefSet.getSubType() == -123) {
            Definition defPart = mdRefDefSet.getDefinition(dataType.getReferenceType(), subType);
            if (defPart == null) {
               throw new RuntimeException("Type or element '" + dataType.getReferenceType() +
                  "' was not found in definition set '" + dataType.getReferenceDefinitionSet() + "'.");
            }
            refDefSets.add(mdRefDefSet);
            partType = (PrimitiveDataType) dataType;
         } else {
            partType = (PrimitiveDataType) XsdDataTypes.getBestDataType(XsdDataTypes.getXsdType(dataType));
         }
      } else if (dataType.isComplex()) {
         // A type named "fault" keeps its name; others are cloned before renaming so the
         // parameter's own type is not changed. For procedure "calc" and type "Point" the result
         // is "calc_Point".
         if (!dataType.getName().equals("fault")) {
            dataType = DataTypeFactory.cloneDataType(dataType);
            dataType.setName(esc(genUniqueParamTypeName(dataType.getName())));
         }
         // Table-shaped types are rebuilt as a tree holding a repeating "row" element whose fields
         // copy the original elements with escaped names and XSD-mapped types.
         if (dataType.isTable()) {
            RecordDataType rowType = DataTypeFactory.createTreeDataType(null);
            for (int i = 0; i < ((RecordDataType)dataType).getNumElements(); i++) {
               rowType.setNumElements(rowType.getNumElements() + 1);
               RecordElement element = rowType.getElement(rowType.getNumElements() - 1);
               element.copyFrom(((RecordDataType)dataType).getElement(i));
               element.setName(esc(element.getName()));
               element.setDataType(XsdDataTypes.getBestDataType(XsdDataTypes.getXsdType(element.getDataType())));
            }
            RecordDataType treeType = DataTypeFactory.createTreeDataType(dataType.getName());
            treeType.setNamespace(portNamespaceURI);
            treeType.addElement("row", portNamespaceURI, rowType, (byte) 1, 0, 0, Integer.MAX_VALUE);
            dataType = treeType;
            partType = DataTypeFactory.createXmlType(dataType.getName(), dataType);
            partType.setNamespace(dataType.getNamespace());
            defSchemaElementDataTypes.add(partType);
         } else {
            partType = DataTypeFactory.createXmlType(dataType.getName(), dataType);
            partType.setNamespace(dataType.getNamespace());
            defSchemaElementDataTypes.add(partType);
         }
      } else {
         partType = (PrimitiveDataType) XsdDataTypes.getBestDataType (XsdDataTypes.getXsdType(dataType));
      }
      return partType;
   }

   /**
    * Table resources (type 2) always get operation name plus "RowSet", whatever the type name;
    * procedures get operation name, "_" and the type name.
    */
   private String genUniqueParamTypeName(String paramTypeName) {
      if (mdOperation.getType() == 2) {
         return mdOperation.getName() + "RowSet";
      }
      return mdOperation.getName() + "_" + paramTypeName;
   }

   /**
    * Appends "_1" until the name is unused and records it, so repeated names grow as "getX",
    * "getX_1", "getX_1_1". The second argument is only stored as the map value.
    */
   private String genUniqueOperationName(String uniqueName, String operationName) {
      if (operationNames.containsKey(uniqueName)) {
         uniqueName = uniqueName + "_" + "1";
         return this.genUniqueOperationName(uniqueName, operationName);
      } else {
         operationNames.put(uniqueName, operationName);
         return uniqueName;
      }
   }

   /**
    * For prefix "xs" this returns "xmlns:xs".
    */
   protected String getNSAttrName(String prefix) {
      return "xmlns:" + prefix;
   }

   /**
    * Converts an SQL name into an XML name through SqlXmlUtil. A name already held in sql2xml is
    * returned unchanged; when conversion changes a name, the result is added there, so escaping an
    * escaped name a second time gives back the same string.
    */
   protected static String esc(String s, char ...nonEscs) {
      if (sql2xml.contains(s)) return s;
      String result = SqlXmlUtil.sqlNameToXmlName(s, false, nonEscs);
      if (!s.equals(result)) sql2xml.add(result);
      return result;
   }

   /**
    * Reverses esc through SqlXmlUtil's XML-to-SQL name conversion.
    */
   static protected String unesc(String s) {
      return SqlXmlUtil.xmlNameToSqlName(s);
   }

   @SuppressWarnings("rawtypes")
   static class MetadataComparator implements Comparator {
      public int compare(Object left, Object right) {
         return ((Metadata) left).getPath().compareTo (((Metadata) right).getPath());
      }
   }

   /**
    * Used by refDefSets; any non-DefinitionSet argument raises ClassCastException.
    */
   class DefinitionSetComparator implements Comparator {
      public int compare(Object o1, Object o2) {
         if (!(o1 instanceof DefinitionSet)) {
            throw new ClassCastException("Expecting DefinitionSet");
         } else if (!(o2 instanceof DefinitionSet)) {
            throw new ClassCastException("Expecting DefinitionSet");
         } else {
            DefinitionSet ds1 = (DefinitionSet)o1;
            DefinitionSet ds2 = (DefinitionSet)o2;
            return ds1.getPath().compareTo(ds2.getPath());
         }
      }
   }

   /**
    * Treats null as the empty string, so null and "" compare equal; any other non-String argument
    * raises ClassCastException.
    */
   class StringComparator implements Comparator {
      public int compare(Object o1, Object o2) {
         if (!(o1 instanceof String) && o1 != null) {
            throw new ClassCastException("Expecting String or null");
         } else if (!(o2 instanceof String) && o2 != null) {
            throw new ClassCastException("Expecting String or null");
         } else {
            String s1 = o1 == null ? "" : (String)o1;
            String s2 = o2 == null ? "" : (String)o2;
            return s1.compareTo(s2);
         }
      }
   }

   /**
    * Holds the collected types twice: per resource in a map, and in one flat list in the order
    * putResource was called.
    */
   protected class ResourceDataTypes {
      private Map<Resource, List<DataType>> resourceDataTypes;
      private List<DataType> allDataTypes;

      public ResourceDataTypes () {
         this.resourceDataTypes = new HashMap();
         this.allDataTypes = new ArrayList();
      }

      public List<DataType> getAllDataTypes() {return allDataTypes;}
      public Map<Resource, List<DataType>> getResourceDataTypes() {return resourceDataTypes;}

      /**
       * Putting the same resource again replaces its map entry, but the flat list keeps the types
       * from both calls.
       */
      public void putResource(Resource resource, List<DataType> dataTypes) {
         this.resourceDataTypes.put(resource, dataTypes);
         for (DataType dt : dataTypes) {
            this.allDataTypes.add(dt);
         }
      }
   }

   public String getWsdlNamespaceURI() {
      return wsdlNamespaceURI;
   }

   public void setWsdlNamespaceURI(String wsdlNamespaceURI) {
      this.wsdlNamespaceURI = wsdlNamespaceURI;
   }

   public String getPortTypeName() {
      return portTypeName;
   }

   public void setPortTypeName(String portTypeName) {
      this.portTypeName = portTypeName;
   }

   /**
    * Derives the schema namespace from the WSDL namespace and the escaped port type name, adding
    * "/" only when missing: "ns" or "ns/" with port "P" both give "ns/P". With an empty or null
    * WSDL namespace the unescaped port type name is used alone.
    */
   private void genSchemaNM() {
      if (null == wsdlNamespaceURI || wsdlNamespaceURI.length() < 1) {
         schemaNamespaceURI = portTypeName;
      } else if (wsdlNamespaceURI.endsWith("/")) {
         schemaNamespaceURI = wsdlNamespaceURI + esc(portTypeName);
      } else {
         schemaNamespaceURI = wsdlNamespaceURI + "/" + esc(portTypeName);
      }
   }

   /**
    * Clears the previous operation's state before startVisitOperation rebuilds it, so nothing from
    * one resource leaks into the next.
    */
   private void init () {
      // belong to operation
      operationName = "";
      operationDataType = null;
      defFaultMessageDataType = null;
      defInputMessageDataType = null;
      defOutputMessageDataType = null;
      defSchemaElementDataTypes = null;
   }

   /**
    * Gathers the fault, input and output messages, in that order, followed by the schema element
    * types, and files them under the current resource. Relies on startVisitOperation having
    * created defSchemaElementDataTypes.
    */
   private void collect() {
      List<DataType> dataTypes = new ArrayList();
      if (defFaultMessageDataType != null) dataTypes.add(defFaultMessageDataType);
      if (defInputMessageDataType != null) dataTypes.add(defInputMessageDataType);
      if (defOutputMessageDataType != null) dataTypes.add(defOutputMessageDataType);
      dataTypes.addAll(defSchemaElementDataTypes);
      this.resources.putResource(mdOperation, dataTypes);
   }

}
