/*
 * Holds the SOAP publication settings of a port: its WSDL names, the contract-first flag and its
 * paths, security policy, the MTOM switch, the SAML validator and subject mapper class names, and
 * the ordered operation bindings. Policy names sit at four levels: the port, each operation, and
 * each operation's input and output message. getDependentPolicyNames gathers names from all four
 * levels, and replacePolicyName rewrites them across the same levels, so a level added to one
 * method must be added to the other as well.
 */
package com.telrator.common.ws.binding.soap;

import com.telrator.common.StringUtil;
import com.telrator.common.repository.Path;
import com.telrator.common.ws.binding.WSContractStyle;
import com.telrator.common.ws.binding.WSPortBinding;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.namespace.QName;

/**
 * How a port is published as SOAP over HTTP. An implementation-first port takes its operations
 * from the web service's links and keeps their procedures in the implementation folder; a
 * contract-first port takes them from the WSDL definition set at the contract path.
 */
public class SOAPPortBinding extends WSPortBinding<SOAPOperationBinding> {

  private String portName;
  private QName portTypeName;
  private QName bindingName;
  private boolean contractFirst;
  private WSContractStyle contractStyle;
  /**
   * Converted through PathAdapter when marshalled and unmarshalled.
   */
  @XmlJavaTypeAdapter(PathAdapter.class)
  private Path contract;
  @XmlJavaTypeAdapter(PathAdapter.class)
  private Path implementationFolder;
  private String policyName;
  private boolean enableMTOM;
  private String samlValidatorClassName;
  private String subjectMapperClassName;

  /**
   * When unmarshalling, the element name picks the subclass: tableBinding yields SOAPTableBinding
   * and procedureBinding yields SOAPProcedureBinding, and list order is kept.
   */
  @XmlElements({
    @XmlElement(name = "tableBinding", type = SOAPTableBinding.class),
    @XmlElement(name = "procedureBinding", type = SOAPProcedureBinding.class)
  })
  private List<SOAPOperationBinding> operationBindings = new ArrayList<SOAPOperationBinding>();

  /**
   * Returns the live list, so callers add and remove operations through it.
   */
  @Override
  public List<SOAPOperationBinding> getOperationBindings() {
    return operationBindings;
  }

  /** The names of the security policies this port, its operations and their messages use. */
  public Set<String> getDependentPolicyNames() {
    // A LinkedHashSet drops repeats and keeps the order in which names were first seen; for
    // example, port P, operation A, input P and output B give [P, A, B].
    Set<String> names = new LinkedHashSet<String>();
    addPolicyName(names, policyName);
    for (SOAPOperationBinding operationBinding : operationBindings) {
      addPolicyName(names, operationBinding.getPolicyName());
      // An operation may have no input or output message, so each is null-checked before its
      // policy is read.
      if (operationBinding.getInputBinding() != null) {
        addPolicyName(names, operationBinding.getInputBinding().getPolicyName());
      }
      if (operationBinding.getOutputBinding() != null) {
        addPolicyName(names, operationBinding.getOutputBinding().getPolicyName());
      }
    }
    return names;
  }

  /** Replaces the policy name wherever this port, its operations or their messages use it. */
  public void replacePolicyName(String oldName, String newName) {
    // oldName must not be null, because equals is called on it; matching is exact string equality,
    // and a null newName clears every match.
    if (oldName.equals(policyName)) {
      policyName = newName;
    }
    for (SOAPOperationBinding operationBinding : operationBindings) {
      if (oldName.equals(operationBinding.getPolicyName())) {
        operationBinding.setPolicyName(newName);
      }
      // Both messages are checked in one loop over a two-element array, and null entries are
      // skipped.
      for (SOAPMessageBinding messageBinding : new SOAPMessageBinding[] {operationBinding.getInputBinding(), operationBinding.getOutputBinding()}) {
        if (messageBinding != null && oldName.equals(messageBinding.getPolicyName())) {
          messageBinding.setPolicyName(newName);
        }
      }
    }
  }

  /**
   * Skips any name StringUtil.isBlank reports as blank, so a level set that way adds nothing to
   * the set.
   */
  private static void addPolicyName(Set<String> names, String name) {
    if (!StringUtil.isBlank(name)) {
      names.add(name);
    }
  }

  public String getPortName() {
    return portName;
  }

  public void setPortName(String portName) {
    this.portName = portName;
  }

  public QName getPortTypeName() {
    return portTypeName;
  }

  public void setPortTypeName(QName portTypeName) {
    this.portTypeName = portTypeName;
  }

  public QName getBindingName() {
    return bindingName;
  }

  public void setBindingName(QName bindingName) {
    this.bindingName = bindingName;
  }

  public boolean isContractFirst() {
    return contractFirst;
  }

  public void setContractFirst(boolean contractFirst) {
    this.contractFirst = contractFirst;
  }

  public WSContractStyle getContractStyle() {
    return contractStyle;
  }

  public void setContractStyle(WSContractStyle contractStyle) {
    this.contractStyle = contractStyle;
  }

  public Path getContract() {
    return contract;
  }

  public void setContract(Path contract) {
    this.contract = contract;
  }

  public Path getImplementationFolder() {
    return implementationFolder;
  }

  public void setImplementationFolder(Path implementationFolder) {
    this.implementationFolder = implementationFolder;
  }

  public String getPolicyName() {
    return policyName;
  }

  public void setPolicyName(String policyName) {
    this.policyName = policyName;
  }

  public boolean isEnableMTOM() {
    return enableMTOM;
  }

  public void setEnableMTOM(boolean enableMTOM) {
    this.enableMTOM = enableMTOM;
  }

  public String getSamlValidatorClassName() {
    return samlValidatorClassName;
  }

  public void setSamlValidatorClassName(String samlValidatorClassName) {
    this.samlValidatorClassName = samlValidatorClassName;
  }

  public String getSubjectMapperClassName() {
    return subjectMapperClassName;
  }

  public void setSubjectMapperClassName(String subjectMapperClassName) {
    this.subjectMapperClassName = subjectMapperClassName;
  }
}
