/** Binding model classes, marshalled by JAXB through their fields. */
@XmlAccessorType(XmlAccessType.FIELD)
package com.telrator.common.ws.binding.soap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
