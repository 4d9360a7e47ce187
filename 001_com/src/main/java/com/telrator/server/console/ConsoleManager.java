/*
 * Keeps one shared registry of Console objects in the order they were registered, and finds a
 * console by id or by name by scanning that list and returning the first match, or null if none
 * matches. getSortedConsoles sorts a copy of the list. Three specific console classes come first
 * in a fixed order, and all other consoles follow, ordered by their display name for the given
 * locale.
 */
package com.telrator.server.console;

import com.telrator.server.services.system.SystemConsole;
import com.telrator.server.services.system.TestConsole;
import com.telrator.server.services.system.TestGraphConsole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ConsoleManager
{
    /**
     * Duplicates are not rejected, so when two consoles share an id or a name, the lookups return
     * the one registered first.
     */
    List consoles = new ArrayList();

    /*-------------------------------------------------------------------------*/
    private static ConsoleManager instance = new ConsoleManager();

    /*-------------------------------------------------------------------------*/
    private ConsoleManager()
    {
        // do nothing
    }

    /*-------------------------------------------------------------------------*/
    public static ConsoleManager getInstance()
    {
        return instance;
    }

    /*-------------------------------------------------------------------------*/
    public void register ( Console console )
    {
        consoles.add ( console );
    }

    /*-------------------------------------------------------------------------*/
    public Console getConsole ( int id )
    {
        Iterator iter = consoles.iterator();
        while ( iter.hasNext() )
        {
            Console console = (Console)iter.next();
            if ( console.getId() == id )
            {
                return console;
            }
        }

        return null;
    }

    /*-------------------------------------------------------------------------*/
    public Console getConsole ( String name )
    {
        Iterator iter = consoles.iterator();
        while ( iter.hasNext() )
        {
            Console console = (Console)iter.next();
            if ( console.getName().equals ( name ) )
            {
                return console;
            }
        }

        return null;
    }

    /*-------------------------------------------------------------------------*/
    public Console[] getConsoles()
    {
        // Passing a zero-length array lets toArray allocate a new array of the right size with
        // runtime type Console[], so the cast succeeds.
        Console [] consoleArray = new Console[0];
        return (Console []) consoles.toArray ( consoleArray );
    }

    /*-------------------------------------------------------------------------*/
    public synchronized Console[] getSortedConsoles( Locale locale )
    {
        // Sorting a copy leaves the shared list in registration order.
        List sortedConsoles = new ArrayList( consoles );
        Collections.sort( sortedConsoles, new ConsoleComparator( locale ) );
        Console [] consoleArray = new Console[0];
        return (Console []) sortedConsoles.toArray ( consoleArray );
    }

    /* -----------------------------------------------------------------------*/
    protected static class ConsoleComparator implements Comparator
    {
        /**
         * A console's position in this list is its sort priority: SystemConsole 0, TestConsole 1,
         * TestGraphConsole 2. indexOf compares exact classes, so a subclass of these counts as an
         * ordinary console.
         */
        List specialConsoles;
        Locale locale;

        public ConsoleComparator( Locale locale )
        {
            this.locale = locale;

            this.specialConsoles = new ArrayList();

            this.specialConsoles.add( SystemConsole.class );
            this.specialConsoles.add( TestConsole.class );
            this.specialConsoles.add( TestGraphConsole.class );
        }

        public int compare( Object o1, Object o2 )
        {
            Console c1 = (Console) o1;
            Console c2 = (Console) o2;

            int index1 = specialConsoles.indexOf( c1.getClass() );
            int index2 = specialConsoles.indexOf( c2.getClass() );
            // When neither console is special, they are ordered by their localized display names
            // using String.compareTo, which compares character codes rather than using locale
            // collation.
            if ( index1 < 0 && index2 < 0 )
            {
                String display1 = c1.getDisplayName( locale );
                String display2 = c2.getDisplayName( locale );
                return display1.compareTo( display2 );
            }

            // Index 100 puts ordinary consoles after the special ones. For example, TestConsole
            // (1) against an ordinary console (100) gives -99, so TestConsole sorts first.
            if ( index1 < 0 ) index1 = 100;
            if ( index2 < 0 ) index2 = 100;

            return (index1 - index2);
        }
    }
}
