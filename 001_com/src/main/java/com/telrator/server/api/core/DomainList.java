package com.telrator.server.api.core;

import com.telrator.common.Empty;
import com.telrator.common.api.AttributeList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Contains a list of domains.
 *
 */
@SuppressWarnings({"unchecked","rawtypes"})
public class DomainList
{
    
	// Holds ApiDomain objects in insertion order. Every method tolerates a null list, and add()
	// recreates it.
	List domainList = new ArrayList();

    /**
     * Constructs an empty domain list.
     */
    public DomainList()
    {
    }
    
    /**
     * Constructs a domain list populated from the given domain list.
     * 
     * @param dtList The domain list that  is  used in populating the new domain list.
     */
    public DomainList(DomainList dtList)
    {
        // Copies references to the same ApiDomain objects; the domains themselves are shared, not
        // duplicated.
        addAll(dtList);
    }
    
    /**
     * Finds a  domain in the list by domain name.
     *
     * @param name Name of domain to return.
     * @return The domain.
     */
    public ApiDomain get(String name)
    {
        // Linear search where the first match wins. A null name matches a domain whose name is
        // null.
        if (domainList == null)
        {
            return null;
        }
        for (int i=0;i<domainList.size();i++)
        {
        	ApiDomain apiDomain = (ApiDomain) domainList.get(i);
            if ((name == null) ? (apiDomain.getName() == null) : name.equals(apiDomain.getName()))
            {
                return apiDomain;
            }
        }
        return null;
    }

    /**
     * Returns the  domain at a given position  in the list.
     *
     * @param index Position of the domain in the list.
     * @return The domain.
     */
    public ApiDomain get(int index)
    {
        // An index outside 0..size()-1 throws IndexOutOfBoundsException from the backing list.
        if (domainList == null)
        {
            throw new IndexOutOfBoundsException("" + index);
        }
        ApiDomain apiDomain = (ApiDomain) domainList.get(index);
        if (apiDomain == null)
        {
            return null;
        }
        return apiDomain;
    }
    
    /**
     * Returns the name of the domain at a given position in the list.
     * 
     * @param index Position of the domain in the list.
     * @return Domain name.
     */
    public String getName(int index)
    {
        if (domainList == null)
        {
            throw new IndexOutOfBoundsException("" + index);
        }
        ApiDomain apiDomain = (ApiDomain) domainList.get(index);
        if (apiDomain == null)
        {
            return null;
        }
        return apiDomain.getName();
    }
    
    /**
     * Returns the annotation of the domain at a given position in the list.
     * 
     * @param index Position of the domain in the list.
     * @return Domain annotation.
     */
    public String getAnnotation(int index)
    {
        if (domainList == null)
        {
            throw new IndexOutOfBoundsException("" + index);
        }
        ApiDomain apiDomain = (ApiDomain) domainList.get(index);
        if (apiDomain == null)
        {
            return null;
        }
        return apiDomain.getAnnotation();
    }
    
    /**
     * Returns the attribute list of the domain at a given position in the list.
     * 
     * @param index Position of the domain in the list.
     * @return Domain attribute list.
     */
    public AttributeList getAttributeList(int index)
    {
        if (domainList == null)
        {
            throw new IndexOutOfBoundsException("" + index);
        }
        ApiDomain apiDomain = (ApiDomain) domainList.get(index);
        if (apiDomain == null)
        {
            return null;
        }
        return apiDomain.getAttributeList();
    }

    /**
     * Returns an iterator over the domains in the list.
     * 
     * @return Iterator
     */
    public Iterator iterator()
    {
        if (domainList == null)
        {
            return Empty.ITERATOR;
        }
        return domainList.iterator();
    }
    
    /**
     * Returns an iterator over the names of the domains in the list.
     * 
     * @return Iterator of domain names
     */
    public Iterator nameIterator()
    {
        // The iterator is taken once when this wrapper is created. remove() deletes the domain
        // from this list.
        return new Iterator()
        {
            Iterator domainIt = iterator();
            
            @Override
            public boolean hasNext() {
                return domainIt.hasNext();
            }

            @Override
            public Object next() {
            	ApiDomain apiDomain = (ApiDomain) domainIt.next();
                return apiDomain.getName();
            }

            @Override
            public void remove() {
                domainIt.remove();
            }
        };
    }

    /**
     * Returns the size of the list.
     * 
     * @return Count of objects in list.
     */
    public int size()
    {
        if (domainList == null)
        {
            return 0;
        }
        return domainList.size();
    }

    /**
     * Removes an object with a specified name from the list.
     * 
     * @param name Name of object to remove.
     */
    public void remove(String name)
    {
        if (domainList == null)
        {
            return;
        }
        // Removes only the first domain with the name; later duplicates stay.
        for (Iterator it = iterator(); it.hasNext(); ) 
        {
        	ApiDomain apiDomain = (ApiDomain) it.next();
            if ((name == null) ? (apiDomain.getName() == null) : name.equals(apiDomain.getName()))
            {
                it.remove();
                return;
            }
        }
    }
    
    /**
     * Removes an object at a specified index from the list.
     * @param index 
     */
    public void remove(int index)
    {
        if (domainList == null)
        {
            return;
        }
    	domainList.remove(index);
    }

    /**
     * Clears the list.
     */
    public void clear()
    {
        if (domainList == null)
        {
            return;
        }
        domainList.clear();
    }
    
    /**
     * Adds the given domain to the end of the domain list.
     * 
     * @param apiDomain The domain to add.
     */
    public void add(ApiDomain apiDomain)
    {
        // Null is refused here, so entries added through this method always have a domain to call
        // getName on.
        if (apiDomain == null)
            throw new IllegalArgumentException("domain"); //$NON-NLS-1$
        if (domainList == null)
        {
            domainList = new ArrayList();
        }
        domainList.add(apiDomain);
    }
    
    /**
     * Completely clears the current domain list then copies the domains from the given 
     * list to the end of the domain list.
     * 
     * @param dList The domain list to use as the source of domains.
     */
    public void addAll(DomainList dList)
    {
        if (dList == null)
            throw new IllegalArgumentException("dList");
        // This replaces rather than appends. Passing this list to itself leaves it empty, because
        // it is cleared before the copy.
        clear();
        if (dList.domainList == null)
        {
            return;
        }
        domainList.addAll(dList.domainList);
    }

}
