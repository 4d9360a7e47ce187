/*
 * Implements odata4j's OEntity over an entity set, a property list and a link list given at
 * construction. Type and name come from the entity set, the key is inferred from the properties on
 * each call, and lookups by name scan the lists.
 */
package com.telrator.server.odata;

import java.util.List;

import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OExtension;
import org.odata4j.core.OLink;
import org.odata4j.core.OProperty;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmType;

class ODEntity implements OEntity
{

  private EdmEntitySet edmEntitySet;
  private List<OProperty<?>> properties;
  private List<OLink> links;

  ODEntity(EdmEntitySet edmEntitySet, List<OProperty<?>> properties, List<OLink> links)
  {

    this.edmEntitySet = edmEntitySet;
    this.properties = properties;
    this.links = links;
  }

  @Override
  public EdmEntitySet getEntitySet()
  {

    return this.edmEntitySet;
  }

  @Override
  public String getEntitySetName()
  {
    return this.edmEntitySet.getName();
  }

  @Override
  public EdmEntityType getEntityType()
  {
    return this.edmEntitySet.getType();
  }

  @Override
  public EdmType getType()
  {
    return getEntityType();
  }

  @Override
  public String getEntityTag()
  {
    return null;
  }

  @Override
  public <E extends OExtension<OEntity>> E findExtension(Class<E> clazz)
  {
    return null;
  }

  @Override
  public OEntityKey getEntityKey()
  {

    // Inferred again on each call from the entity set's key definition and the current property
    // list.
    return OEntityKey.infer(this.getEntitySet(), this.getProperties());
  }

  @Override
  public List<OProperty<?>> getProperties()
  {

    return properties;
  }

  @Override
  public OProperty<?> getProperty(String propName)
  {

    // Linear scan that returns the first property with that name, or null when none matches.
    for (OProperty p : this.getProperties())
    {

      if (p.getName().equals(propName))
      {
        return p;
      }
    }

    return null;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T> OProperty<T> getProperty(String propName, Class<T> propClass) {
    
    // An unchecked cast: nothing checks that the property's value matches propClass.
    return (OProperty<T>)getProperty(propName);
  }

  @Override
  public List<OLink> getLinks()
  {

    return this.links;
  }

  @Override
  public <T extends OLink> T getLink(String title, Class<T> linkClass)
  {
    for (OLink link : this.getLinks())
    {
      // Matches on title alone; the cast to linkClass is unchecked, and null is returned when no
      // title matches.
      if (link.getTitle().equals(title))
      {
        return (T) link;
      }
    }
    return null;
  }

}
