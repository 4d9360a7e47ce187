/*
 * Upgrades one transform by passing a resource path, a new name and a backup flag, read from its
 * attributes, to TransformUpgrader.upgradeTransform. Its action name carries
 * ServerApi.UNSUPPORTED_ACTION_PREFIX.
 */
package com.telrator.server.api.core.serveraction;

import com.telrator.common.api.AttributeDef;
import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.api.core.ServerApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.transform.upgrade.TransformUpgrader;

import java.util.List;

/** A server action for upgrading a transform.
 */
public class TransformUpgraderAction extends AbstractServerAction
{
    private static final String NAME = ServerApi.UNSUPPORTED_ACTION_PREFIX + "UpgradeTransform";
    private static final String ATTR_RESOURCE_PATH = "resourcePath";
    private static final String ATTR_NEW_NAME = "newName";
    private static final String ATTR_IS_BACKUP = "isBackup";


    public TransformUpgraderAction()
    {
        super(NAME);
    }

    // Description of what attributes are in this server action.
    protected AttributeDefList createAttributeDefs()
    {
        // Declares three definitions, in the order resourcePath, newName, isBackup, each with its
        // annotation looked up under "<NAME>.<attribute>". The two string attributes default to
        // "".
        AttributeDefList defs = new AttributeDefList();
        AttributeDef userNameDef = new AttributeDef(ATTR_RESOURCE_PATH, 9,
            1, getAnnotation(NAME + "." + ATTR_RESOURCE_PATH));
        userNameDef.setDefaultValue("");
        defs.add(userNameDef);
        AttributeDef newNameDef = new AttributeDef(ATTR_NEW_NAME, 9,
            1, getAnnotation(NAME + "." + ATTR_NEW_NAME));
        newNameDef.setDefaultValue("");
        defs.add(newNameDef);
        AttributeDef isBackupDef = new AttributeDef(ATTR_IS_BACKUP, 1,
            1, getAnnotation(NAME + "." + ATTR_IS_BACKUP));
        isBackupDef.setDefaultValue("");
        defs.add(isBackupDef);
        return defs;
    }

    // This is where the server action does it work.
    protected void doServerAction(final TransactionContext tcontext, final Request request,
            final AttributeList attrs, final List<MessageEntry> messages) throws Exception
    {
        // Values are read by name and cast, the path and name to String and the flag to Boolean;
        // none is checked for null here.
        String resourcePath = (String)getAttributeValue(attrs, ATTR_RESOURCE_PATH);
        String newName = (String)getAttributeValue(attrs, ATTR_NEW_NAME);
        Boolean isBackup = (Boolean)getAttributeValue(attrs, ATTR_IS_BACKUP);

        // Any exception from the upgrade propagates out, because the method declares throws
        // Exception and catches nothing.
        TransformUpgrader.upgradeTransform(tcontext, resourcePath, newName, isBackup);
    }

    public int requiredRight()
    {
        return 32;
    }
}
