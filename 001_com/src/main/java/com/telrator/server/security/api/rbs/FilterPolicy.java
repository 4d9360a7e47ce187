/*
 * Holds a row-level filter policy in memory, reads and writes it as namespaced XML, and generates
 * a SQL script procedure that takes a table alias and returns predicate text in its result
 * parameter. A policy is usually loaded through the constructors or read(Metadata), checked with
 * validate, saved with write(Resource), and turned into code with writeProcedure. The inner
 * classes PolicyRule, PolicyMember and PolicyGroup each parse and write their own sub-elements,
 * and all of them use NAMESPACE and throwParseError. Rules and groups also depend on the enclosing
 * policy: their recursion checks compare against its current path, and predicate rules add their
 * column names to its columnNames set.
 */
package com.telrator.server.security.api.rbs;

import com.telrator.cdms.services.parser.Column;
import com.telrator.cdms.services.parser.SqlLexer;
import com.telrator.cdms.services.parser.SqlParser;
import com.telrator.cdms.services.parser.WhereNode;
import com.telrator.common.api.ApiException;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.server.api.core.ImpactApi;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.SQLScriptProcedure;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.stream.StreamReader;
import com.telrator.xml.stream.StreamWriter;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** This is an in-memory implementation for representing a row-based-security (RBS)
 * filter policy.
 *
 */
public class FilterPolicy
{
    /**
     * These text pieces are joined by write(Resource) into the annotation of the policy resource:
     * the title, a blank line, the "Inputs:" heading, then one tab-indented line for each
     * procedure parameter.
     */
    private static final String      FP_ANNOTATION      = "Row Level Security Filter Policy";
    private static final String      FP_ANN_ARGS        = "Inputs:";
    private static final String      FP_ANN_ARG1        = "\tAlias\t\tThe SQL alias to be used for the table to which this policy has been assigned";
    private static final String      FP_ANN_ARG2        = "\tResult\t\tThe SQL predicate to be added to the consuming SQLs WHERE clause";
    /**
     * This annotation is placed on every procedure that writeProcedure produces.
     */
    private static final String      FPP_ANNOTATION     = "Security: Filter Policy Procedure";

    /**
     * Every element that is read must carry this namespace URI, and the readers of the policy and
     * of each inner type reject any other with throwParseError. The writers emit it on every
     * element.
     */
    private static final String      NAMESPACE          = "http://www.telrator.com/services/system/util/security";

    /**
     * These are the local element names of the policy XML; write emits them in this order: name,
     * folder, enabled, form, policyGroup, defaultRule, memberRuleList, assignmentList, then notes.
     */
    private static final String      E_NAME              = "name";
    private static final String      E_FOLDER            = "folder";
    private static final String      E_ENABLED           = "enabled";
    private static final String      E_NOTES             = "notes";
    private static final String      E_FORM              = "form";
    private static final String      E_POLICY_GROUP      = "policyGroup";
    private static final String      E_DEFRULE           = "defaultRule";
    private static final String      E_MEMRULE           = "memberRule";
    private static final String      E_MEMRULE_LIST      = "memberRuleList";
    private static final String      E_ASSNMT            = "assignment";
    private static final String      E_ASSNMT_LIST       = "assignmentList";
    /**
     * Name of the wrapping element written when the policy is stored on a resource, and expected
     * when it is read back from metadata.
     */
    private static final String      FILTER_POLICY       = "FilterPolicy";

    // Variable names used in the generated procedure
    private static final String      V_TABLE_ALIAS       = "alias";
    /**
     * alias and result are also the parameter names written by codeHeader, so each generated CALL
     * and SET refers to the procedure's own IN and OUT parameters; temp and test are locals
     * declared only when several results must be combined.
     */
    private static final String      V_PREDICATE         = "result";
    private static final String      V_TEMPORARY         = "temp";
    private static final String      V_MEMBERTEST        = "test";

    /**
     * This type name is used both for the locals declared in generated scripts and for the
     * case-insensitive check of parameter types.
     */
    private static final String      PARM_TYPE_VARCHAR  = "VARCHAR";

    /**
     * How each type fills the target variable in codeFilterAssignment: ALL stores the text 'TRUE',
     * NONE stores 'FALSE', PREDICATE stores the aliased predicate in parentheses, and PROCEDURE
     * emits a CALL that lets another procedure fill the variable.
     */
    public enum FilterType {ALL, NONE, PREDICATE, PROCEDURE};


    /**
     * Defaults to true; read replaces it with Boolean.parseBoolean of the element text, so any
     * text other than a case-insensitive "true" disables the policy.
     */
    private boolean                  enabled = true;
    private String                   name;
    private String                   notes;
    private String                   folder;
    private PolicyRule               defaultRule;
    /**
     * Order matters here: the first rule writes straight into the result variable, and each later
     * rule is OR-joined after it.
     */
    private List<PolicyRule>         memberRules = new ArrayList<FilterPolicy.PolicyRule>();
    private ArrayList<String>        assignments = new ArrayList<String>();
    /**
     * Stays null until it is read or assigned, and write calls toString on it, so it must be set
     * before the policy is written. A null form is neither CODE nor GROUP, so writeProcedure
     * handles it like a rule form.
     */
    private PolicyForm               form;
    private PolicyGroup              policyGroup;
    /**
     * Filled only while PolicyRule parses PREDICATE rules, with the unqualified column names they
     * use; because it is a set, a column named by several rules appears once.
     */
    private Set<String>              columnNames = new HashSet<String>();

    /**
     * CODE keeps a hand-written script, GROUP combines other policy procedures, and every other
     * form is generated from the member and default rules.
     */
    private enum PolicyForm {CODE, RULE, GROUP};

    /**
     * getSqlJoinType maps ALL to AND, while ANY and a missing join type both give OR.
     */
    private enum JoinTypes {ALL, ANY};


    public FilterPolicy()
    {
        super();
    }

    /**
     * The caller must position the reader on the policy element, because read walks the children
     * of the current element.
     */
    public FilterPolicy(XmlReader src) throws XmlException
    {
        this();
        read(src);
    }

    /**
     * Loads the policy through read(Metadata). A resource whose "RbsFilterPolicy" attribute is
     * missing or blank, or holds no element, is reported as invalid.
     */
    public FilterPolicy(Resource resource) throws XmlException
    {
        this();
        if(!read(resource))
            throw new XmlException(new Exception("Invalid Filter Policy contents at " + resource.getPath().toString() + "."));
    }

    /**
     * Returns a read-only view over the live set, so names collected by later parsing also show up
     * in it.
     */
    public Set<String> getColumnNames()
    {
        return Collections.unmodifiableSet(columnNames);
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Only CODE counts here; a null form is not treated as pure code.
     */
    public boolean isPureCode()
    {
        return form == PolicyForm.CODE;
    }

    /**
     * Joins folder and name. The inner parsers use it to refuse a rule or group entry that points
     * back at this policy, so the result reflects whatever name and folder have been read so far.
     */
    public Path getPath()
    {
        return new Path(new Path(this.folder), this.name);
    }

    public String getName()
    {
        return this.name;
    }

    public PolicyRule getDefaultRule()
    {
        return defaultRule;
    }

    /**
     * Returns the live list, so callers that add or remove rules change what codeFormBody
     * generates.
     */
    public List<PolicyRule> getMemberRules()
    {
        return this.memberRules;
    }

    public PolicyGroup getPolicyGroup()
    {
        return this.policyGroup;
    }

    public FilterPolicy setName(String name)
    {
        this.name = name;
        return this;
    }

    public String getFolder()
    {
        return folder;
    }

    /**
     * The parent goes through the same "/shared" check as setFolder, but the name is stored as
     * given, without the slash removal that read applies.
     */
    public FilterPolicy setPath(Path p)
    {
        setFolder(p.getParent());
        setName(p.getName());
        return this;
    }

    // Only folders under "/shared" are accepted.
    public FilterPolicy setFolder(String folder)
    {
        // This is a plain string prefix test, applied after read has normalized the folder, so
        // "shared/x" from XML becomes "/shared/x" and passes.
        if(!folder.startsWith("/shared"))
            throw new ApiException("Security", 9904018, new Object[] { folder });
        this.folder = folder;
        return this;
    }

    /**
     * Returns the live list; callers that add to it change this policy.
     */
    public ArrayList<String> getAssignments()
    {
        return assignments;
    }

    /**
     * Appends the path with no check for duplicates.
     */
    public FilterPolicy addAssignments(String path)
    {
        this.assignments.add(path);
        return this;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later changes on either side are
     * shared.
     */
    public FilterPolicy setAssignments(ArrayList<String> assignments)
    {
        this.assignments = assignments;
        return this;
    }

    /** Reads the child elements of the current element into this policy. */
    public void read(XmlReader reader) throws XmlException
    {
        // Walks the direct children of the reader's current element. Each child must be in
        // NAMESPACE and have a known name, or parsing stops with an ApiException. Elements may
        // appear in any order, but name and folder should come before the rules and the group,
        // because their recursion checks compare against getPath.
        for(boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement())
        {
            if(!NAMESPACE.equals(reader.getNamespaceURI()))
                throwParseError(reader);

            String n = reader.getName();

            // The form text must match an enum constant exactly, because valueOf throws
            // IllegalArgumentException otherwise; the folder passes through normalizeFolder and
            // then the "/shared" check in setFolder.
            if(E_NAME.equals(n))
                this.name = normalizeName(readCharacterString(reader));
            else if(E_FOLDER.equals(n))
                setFolder(normalizeFolder(readCharacterString(reader)));
            else if (E_NOTES.equals(n))
                this.notes = readCharacterString(reader);
            else if (E_ENABLED.equals(n))
                this.enabled = Boolean.parseBoolean(readCharacterString(reader));
            else if (E_FORM.equals(n))
                this.form = PolicyForm.valueOf(readCharacterString(reader));
            else if(E_POLICY_GROUP.equals(n))
                this.policyGroup = new PolicyGroup(reader);
            else if(E_DEFRULE.equals(n))
                this.defaultRule = new PolicyRule(reader);
            else if(E_MEMRULE_LIST.equals(n))
            {
                // Nested loop over the children of the list. Every child must be a memberRule in
                // NAMESPACE, and rules are appended in document order after any that are already
                // present.
                for(boolean nextMemRule = reader.firstChildElement(); nextMemRule; nextMemRule = reader.nextSiblingElement())
                {
                    if(NAMESPACE.equals(reader.getNamespaceURI()) && E_MEMRULE.equals(reader.getName()))
                        this.memberRules.add(new PolicyRule(reader));
                    else
                        throwParseError(reader);
                }
            }
            else if(E_ASSNMT_LIST.equals(n))
            {
                // Uses the same pattern for assignment paths, whose trimmed text is appended
                // unchanged.
                for(boolean nextAssnRule = reader.firstChildElement(); nextAssnRule; nextAssnRule = reader.nextSiblingElement())
                {
                    if(NAMESPACE.equals(reader.getNamespaceURI()) && E_ASSNMT.equals(reader.getName()))
                        this.assignments.add(readCharacterString(reader));
                    else
                        throwParseError(reader);
                }
            }
            else
                throwParseError(reader);
        }
    }

    /** Helper to remove '/' from the name.*/
    static private String normalizeName(String name)
    {
        // Removes every slash; for example "a/b/" becomes "ab", so a name can never add a path
        // level.
        return name == null ? null : name.replaceAll("/", "");
    }

    /** Helper to strip double slashes and trailing slash - and to prepend leading slash. */
    static private String normalizeFolder(String folder)
    {
        // Example: "shared//x/" first gets a leading slash ("/shared//x/"), then runs of slashes
        // collapse ("/shared/x/"), then one trailing slash is dropped ("/shared/x"). A lone "/"
        // ends up as the empty string.
        if(folder == null)
            return null;
        String retVal = folder;
        if(!retVal.startsWith("/"))
            retVal = "/" + folder;
        retVal = retVal.replaceAll("//+", "/");         // first cut double-slash to single
        if(retVal.endsWith("/"))
            retVal = retVal.substring(0, retVal.length() - 1);  // second remove trailing if exists
        return retVal;
    }

    static private String readCharacterString(XmlReader reader) throws XmlException
    {
        // Null text stays null; otherwise surrounding whitespace is trimmed, so callers see "" for
        // a blank element.
        String chars = reader.getAllCharacters();
        if(chars != null)
            chars = chars.trim();
        return chars;
    }

    /** Reads this policy from the current element, which must carry the given name. */
    public void read(XmlReader reader, String topElementName) throws XmlException
    {
        // Accepts the current element only when both its namespace and its local name match; its
        // children are then read by read(XmlReader).
        if(NAMESPACE.equals(reader.getNamespaceURI()) && topElementName.equals(reader.getName()))
            read(reader);
        else
            throwParseError(reader);
    }

    /** Read the state of our toplevel from "RbsFilterPolicy" on the Metadata.
     * @throws XmlException  */
    public boolean read(Metadata meta) throws XmlException
    {
        // Returns false rather than throwing when there is no metadata, when the attribute is
        // missing or blank, or when the stored text holds no element; it returns true once the
        // policy has been read.
        if(meta != null)
        {
            String defn = (String)meta.getAttribute("RbsFilterPolicy");
            if(defn != null && defn.trim().length() > 0)
            {
                // Reads from the stored string. firstChildElement moves the reader onto the
                // top-level element, and the finally block closes the reader on both the return
                // path and the exception path.
                StreamReader reader = new StreamReader(null, null, new StringReader(defn));
                try
                {
                    if (reader.firstChildElement())
                    {
                        read(reader, FILTER_POLICY);
                        return true;
                    }
                }
                finally
                {
                    reader.close();
                }
            }
        }

        return false;
    }

    /**
     * Writes child elements only; the enclosing element comes from write(XmlWriter, String). Name
     * and folder are written first, so that on reading back they are known before the rule and
     * group recursion checks run. Notes are skipped when empty, but memberRuleList and
     * assignmentList are always written, even with no entries.
     */
    public void write(XmlWriter writer) throws XmlException
    {
        writer.writeElement(E_NAME, NAMESPACE, this.name);
        writer.writeElement(E_FOLDER, NAMESPACE, this.folder);
        writer.writeElement(E_ENABLED, NAMESPACE, new Boolean(this.enabled).toString());
        writer.writeElement(E_FORM, NAMESPACE, this.form.toString());

        if (this.policyGroup != null)
        {
            writer.writeStartElement(E_POLICY_GROUP, NAMESPACE);
            this.policyGroup.write(writer);
            writer.writeEndElement(E_POLICY_GROUP, NAMESPACE);
        }

        if(this.defaultRule != null)
        {
            writer.writeStartElement(E_DEFRULE, NAMESPACE);
            this.defaultRule.write(writer);
            writer.writeEndElement(E_DEFRULE, NAMESPACE);
        }

        writer.writeStartElement(E_MEMRULE_LIST, NAMESPACE);
        for(PolicyRule rule : this.memberRules)
        {
            writer.writeStartElement(E_MEMRULE, NAMESPACE);
            rule.write(writer);
            writer.writeEndElement(E_MEMRULE, NAMESPACE);
        }
        writer.writeEndElement(E_MEMRULE_LIST, NAMESPACE);

        writer.writeStartElement(E_ASSNMT_LIST, NAMESPACE);
        for (String assnPath : this.assignments)
            writer.writeElement(E_ASSNMT, NAMESPACE, assnPath);
        writer.writeEndElement(E_ASSNMT_LIST, NAMESPACE);

        if(this.notes != null && this.notes.length() > 0)
            writer.writeElement(E_NOTES, NAMESPACE, this.notes);
    }

    /** Writes this policy enclosed in an element with the given name. */
    public void write(XmlWriter writer, String displayName) throws XmlException
    {
        // Wraps the children in the given element, which is the same name that read(XmlReader,
        // String) expects.
        writer.writeStartElement(displayName, NAMESPACE);
        write(writer);
        writer.writeEndElement(displayName, NAMESPACE);
    }

    /** Saves this policy as the "RbsFilterPolicy" attribute of the resource and sets its annotation.
     *
     * @param res           the Resource to save this as an attribute on
     * @throws XmlException
     */
    public void write(Resource res) throws XmlException
    {
        // The connection is made writable before the attribute and the annotation are changed.
        res.getConnection().makeWritable();

        StreamWriter writer = new StreamWriter(new StringWriter(), null, false);
        try
        {
            write(writer, FILTER_POLICY);
            // The writer's string form is what gets stored, and read(Metadata) parses it back.
            String defn = writer.toString();
            res.setAttribute("RbsFilterPolicy", defn);
        }
        finally
        {
            writer.close();
        }

        // The annotation ends with the alias and result parameter lines, each followed by a
        // newline.
        res.setAnnotation(FP_ANNOTATION + "\n\n" + FP_ANN_ARGS + '\n' + FP_ANN_ARG1 + '\n' + FP_ANN_ARG2 + '\n');
    }

    /** Create or update a procedure based on this FilterPolicy.
     *
     * @param repoConn          The repository connection
     * @param alreadyExists     Whether we expect the procedure to already be in the repository
     * @param orginalProc       Used for pure-code form, the original procedure (before editing) as the default body for the procedure
     * @throws Exception        if an error occurs
     */
    public void writeProcedure(RepositoryConnection repoConn, boolean alreadyExists, SQLScriptProcedure orginalProc) throws Exception
    {
        // Looks up the procedure at folder/name and delegates; the lookup result is cast, so the
        // resource found there must be a SQLScriptProcedure.
        SQLScriptProcedure proc = (SQLScriptProcedure) repoConn.getResource(new Path(new Path(this.folder), this.name), (short) 3);
        writeProcedure(repoConn, proc, alreadyExists, orginalProc);
    }

    /**
     * Regenerates the script unless this is a pure-code policy whose procedure already exists. In
     * that case the user's script is left alone, and only impact testing, attributes, privileges
     * and the annotation are refreshed. For a new pure-code procedure, the body of original is
     * kept under a fresh header when its signature is recognized. GROUP and rule forms are always
     * rebuilt from scratch.
     */
    public void writeProcedure(RepositoryConnection repoConn, SQLScriptProcedure proc, boolean alreadyExists, SQLScriptProcedure original) throws Exception
    {
        repoConn.makeWritable();

        boolean pureCode = isPureCode();

        if(!pureCode || !alreadyExists)
        {
            StringBuffer sb = new StringBuffer();

            if(pureCode)
            {
                String origScript = original == null ? null : original.getScript();
                if(origScript != null)
                {
                    // keep the body of the original script under a freshly generated header
                    Pattern p = Pattern.compile("procedure.+?\\(.+?\\)?\\)", Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(origScript);
                    // lookingAt anchors the pattern at the start of the script. Example: for
                    // PROCEDURE "p" (IN alias VARCHAR, OUT result VARCHAR(16384)) the lazy parts
                    // stop at the first ")" that is followed by another ")", so the match covers
                    // the whole signature and only the text from the newline before BEGIN onward
                    // is kept.
                    if (m.lookingAt())
                    {
                        codeHeader(sb);
                        sb.append(origScript.substring(m.group(0).length()));   // chop old signature off the front of the proc and add body
                    }
                    else
                    {
                        // A script that does not start with a recognizable signature is replaced
                        // entirely with the placeholder body.
                        codePreamble(sb);
                        codePureCodeInfo(sb);
                        codeCoda(sb);
                    }
                }
                else
                {
                    codePreamble(sb);
                    codePureCodeInfo(sb);
                    codeCoda(sb);
                }
            }
            else
            {
                codePreamble(sb);
                if(this.form == PolicyForm.GROUP)
                    codePGroupBody(sb);
                else
                    codeFormBody(sb);
                codeCoda(sb);
            }

            proc.setScript(sb.toString());

        }

        // Runs after the script is set, so impact testing sees the new text; it also runs for
        // unchanged pure-code scripts.
        ImpactApi.testScriptImpact(repoConn, proc);

        // isFilterPolicyProcedure and PolicyGroup.validate look for this attribute. Generated
        // forms are also marked as not editable in the UI, while pure-code procedures stay
        // editable.
        proc.setAttribute("procedureGenerator", "RbsFilterPolicy");
        proc.setAttribute("disallowUIEditing", !pureCode);

        AuthorizationManager am = AuthorizationManager.Provider.getInstance();
        // The mask is 4 combined with 3 for pure-code policies or with 1 otherwise, giving 7 or 5,
        // and it is set for each entry in the listed array.
        am.setExplicitPrivilege(repoConn, proc.getId(), new int[] {2, 3, -1976, 1},
                4 | (pureCode ? 3 : 1));

        proc.setAnnotation(FPP_ANNOTATION);
    }

    /**
     * Emits the body for the GROUP form: each listed policy procedure is called with the same
     * alias. Example with two paths and ALL: result gets the first procedure's output and temp
     * gets the second's; result then becomes "first AND second", or just temp when result was
     * empty. A missing or empty list sets result to 'FALSE'.
     */
    private void codePGroupBody(StringBuffer sb)
    {

        if (this.policyGroup == null || this.policyGroup.policyList == null || this.policyGroup.policyList.isEmpty())
        {
            codeSetNone(sb, V_PREDICATE);
        }
        else
        {
            List<String> policyList = this.policyGroup.policyList;
            boolean first = true;

            // temp is declared, and result cleared, only when there are two or more procedures.
            // With one procedure, its output goes directly into result and no combining code
            // refers to temp.
            if (this.policyGroup.policyList.size() > 1)
            {
                codeDeclareVar(sb, V_TEMPORARY, PARM_TYPE_VARCHAR);
                sb.append("\tSET " + V_PREDICATE + " = '';\n");
            }
            for (String policyPath : policyList)
            {
                if (first)
                {
                    codeSetProcedure(sb, V_PREDICATE , policyPath.trim());
                    first = false;
                }
                else
                {
                    codeSetProcedure(sb, V_TEMPORARY, policyPath.trim());
                    sb.append("\t\tIF (" + V_PREDICATE + " = '') THEN\n")
                      .append("\t\t\tSET " + V_PREDICATE + " = " + V_TEMPORARY + ";\n")
                      .append("\t\tELSE\n")
                      .append("\t\t\tSET " + V_PREDICATE + " = " + V_PREDICATE + " || ' " + this.policyGroup.getSqlJoinType() + " ' || " + V_TEMPORARY + ";\n")
                      .append("\t\tEND IF;\n");
                }
            }
            // If every called procedure returned an empty string, the combined predicate falls
            // back to 'FALSE'.
            sb.append("\t\tIF (" + V_PREDICATE + " = '') THEN\n")
              .append("\t\t\tSET " + V_PREDICATE + " = 'FALSE';\n")
              .append("\t\tEND IF;\n");
        }

    }

    /** Determine if the procedure is a RBS Filter Policy procedure
     *
     *  @param proc  the procedure
     *  @return whether the procedure is a valid Filter Policy procedure */
    public static boolean isFilterPolicyProcedure(Procedure proc)
    {
        // A null procedure or a missing attribute gives false; the generator name is compared
        // ignoring case.
        if(proc == null)
            return false;
        Object o = proc.getAttribute("procedureGenerator");
        // fail if doesn't have the correct generator name
        return o != null && "RbsFilterPolicy".equalsIgnoreCase((String)o);
    }

    /** Writes the procedure header followed by BEGIN. */
    private void codePreamble(StringBuffer sb)
    {
        codeHeader(sb);
        // Places BEGIN on its own line after the header; codeCoda closes the block.
        sb.append('\n').append("BEGIN").append('\n');
    }


    /**
     * Example with the name " pol ": the output is PROCEDURE "pol" (IN alias VARCHAR, OUT result
     * VARCHAR(16384)), with the name trimmed and quoted. The pattern in writeProcedure recognizes
     * this exact shape when it reuses a body.
     */
    private void codeHeader(StringBuffer sb)
    {
        sb.append("PROCEDURE ")
          .append('\"').append(this.name.trim()).append('\"')
          .append(" (IN ").append(V_TABLE_ALIAS).append(" VARCHAR")
          .append(", OUT ").append(V_PREDICATE).append(" VARCHAR(16384)")
          .append(')');
    }

    /**
     * Placeholder body for new pure-code procedures: two SQL comment lines, then result set to
     * 'TRUE', so a fresh procedure returns the predicate TRUE until it is edited.
     */
    private void codePureCodeInfo(StringBuffer sb)
    {
        sb.append("-- add code here\n").append("-- Note: do not change the name or parameter list or a malfunction may result\n");

        // init predicate to all
        codeSetAll(sb, V_PREDICATE);
    }

    /**
     * Emits the rule-form body. temp and test are declared, and result set to '', only when there
     * are member rules. Each rule then adds a guarded block in list order, and the default rule is
     * emitted last.
     */
    private void codeFormBody(StringBuffer sb) throws Exception
    {
        boolean first = true;

        if(memberRules.size() > 0)
        {
            codeDeclareVar(sb, V_TEMPORARY, PARM_TYPE_VARCHAR);
            codeDeclareVar(sb, V_MEMBERTEST, "BOOLEAN");
            sb.append("\tSET " + V_PREDICATE + " = '';\n");
        }

        /* member rules */
        for (PolicyRule rule : this.memberRules)
        {
            codeMemberRule(sb, rule, first);
            first = false;
        }

        /* default rule */
        if(defaultRule != null)
            codeDefaultRule(sb);
    }

    /**
     * Emits one tab-indented DECLARE per call; callers declare each name at most once per script.
     */
    private void codeDeclareVar(StringBuffer str, String varName, String type)
    {
        str.append("\tDECLARE " + varName + " " + type + ";\n");
    }

    /**
     * Emits a TestUserIdentity call that sets test, then a block that runs only when test is true.
     * The first rule writes its filter straight into result; later rules compute into temp and
     * append it with OR, or take it alone when result is still empty. Example: two matching
     * predicate rules a = 1 and b = 2 give result the text of both, each in its own parentheses,
     * joined by OR.
     */
    private void codeMemberRule(StringBuffer sb, PolicyRule rule, boolean firstRule) throws Exception
    {
        codeMemberTest(sb, rule);
        sb.append("\tIF(" + V_MEMBERTEST + ") THEN \n");

        if (firstRule)
            codeFilterAssignment(sb, rule.getType(), V_PREDICATE, rule.data);
        else
        {
            codeFilterAssignment(sb, rule.getType(), V_TEMPORARY, rule.data);
            sb.append("\t\tIF (" + V_PREDICATE + " = '') THEN\n")
              .append("\t\t\tSET " + V_PREDICATE + " = " + V_TEMPORARY + ";\n")
              .append("\t\tELSE\n")
              .append("\t\t\tSET " + V_PREDICATE + " = " + V_PREDICATE + " || ' OR ' || " + V_TEMPORARY + ";\n")
              .append("\t\tEND IF;\n");
        }

        sb.append("\tEND IF;\n ");
    }

    /**
     * type must not be null, because a switch on a null enum throws NullPointerException. Each
     * case writes one statement that assigns targetVar.
     */
    private void codeFilterAssignment(StringBuffer sb, FilterType type, String targetVar, String data) throws Exception
    {
        switch(type)
        {
            case ALL:
                codeSetAll(sb, targetVar);
                break;

            case NONE:
                codeSetNone(sb, targetVar);
                break;

            case PREDICATE:
                codeSetPredicate(sb, targetVar, data);
                break;

            case PROCEDURE:
                codeSetProcedure(sb, targetVar, data);
                break;
        }
    }

    /**
     * The member kind, name and domain are passed as SQL string literals, with quotes doubled by
     * escapeLiteral, and the last argument receives the boolean outcome in test. Example: the name
     * a'b is written as 'a''b'.
     */
    private void codeMemberTest(StringBuffer sb, PolicyRule rule)
    {
        PolicyRule.PolicyMember m = rule.getMember();
        sb.append("\tCALL /lib/users/TestUserIdentity(")
          .append((m.isGroup() ? "'GROUP'," : "'USER',"))
          .append("'" + escapeLiteral(m.getName()) + "',")
          .append("'" + escapeLiteral(m.getDomain()) + "',")
          .append(V_MEMBERTEST + ");\n");
    }

    // doubles single quotes so the value can sit inside a SQL string literal
    private static String escapeLiteral(String value)
    {
        // A null value becomes the text "null" through String.valueOf rather than failing.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * With no member rules, the default rule fills result directly. Otherwise it applies only
     * while result is still empty, that is, when no member rule matched or every matching rule
     * produced an empty string.
     */
    private void codeDefaultRule(StringBuffer sb) throws Exception
    {
        if (this.defaultRule != null)
        {
            if (this.memberRules.isEmpty())
                codeFilterAssignment(sb, defaultRule.getType(), V_PREDICATE, defaultRule.data);

            else
            {
                sb.append("\tIF ( " + V_PREDICATE + " = '') THEN\n");
                codeFilterAssignment(sb, defaultRule.getType(), V_PREDICATE, defaultRule.data);
                sb.append("\tEND IF;\n");
            }
        }
    }

    private void codeSetAll(StringBuffer sb, String varName)
    {
        // Stores the text TRUE rather than a boolean, because result is a VARCHAR that holds
        // predicate text.
        sb.append("\t\tSET " + varName +" = 'TRUE';\n");
    }

    private void codeSetNone(StringBuffer sb, String varName)
    {
        sb.append("\t\tSET " + varName + " = 'FALSE';\n");
    }

    private void codeSetPredicate(StringBuffer sb, String varName, String data) throws Exception
    {
        // Wraps the aliased predicate in parentheses inside the string literal, so the OR and AND
        // joins in the combining code keep each rule's predicate grouped.
        sb.append("\t\tSET " + varName + " = '(" + getPredicateWithAliases(data) + ")';\n");
    }

    private void codeSetProcedure(StringBuffer sb, String varName, String data)
    {
        // The called procedure receives the caller's alias and writes its predicate directly into
        // varName; the path text is rendered through Path.toSqlString.
        sb.append("\t\tCALL ")
          .append(escapePathComponents(data))
          .append('(').append(V_TABLE_ALIAS).append(',').append(varName).append(')')
          .append(";\n");
    }

    private String escapePathComponents(String path)
    {
        return new Path(path).toSqlString();
    }

    private void codeCoda(StringBuffer sb)
    {
        // Closes the BEGIN block opened by codePreamble.
        sb.append("END\n");
    }

    private String getPredicateWithAliases(String predicate) throws Exception
    {
        // Parses, then rewrites. A predicate that does not parse raises an exception, so no script
        // is produced for it.
        return makeWhereAliased(parsePredicate(predicate));
    }

    private WhereNode parsePredicate(String predicate) throws Exception
    {
        try
        {
            // The parser's entry point is a whole WHERE clause, so the keyword is prefixed. Any
            // failure, checked or not, is rethrown wrapped in a plain Exception.
            SqlParser sqlParser = new SqlParser(new SqlLexer(new StringReader("WHERE " + predicate)));
            return sqlParser.where_clause();
        }
        catch (Exception e)
        {
            throw new Exception(e);
        }
    }

    /**
     * Prefixes every column without a table with the alias variable, then
     * renders the predicate as the body of a SQL string literal: single quotes
     * are doubled, the alias is spliced in by concatenation, and newlines and
     * runs of spaces are collapsed to a single space.
     *
     * The columns of the given node are modified.
     *
     * @param where where node
     * @return a predicate where all tables are aliased
     */
    private String makeWhereAliased(WhereNode where)
    {
        RbsWhereColumnCollectorVisitor visitor = new RbsWhereColumnCollectorVisitor();
        visitor.visit(where);

        // Only columns with no table get the alias marker; a column that already names a table
        // keeps it.
        for (Column column : visitor.getColumns())
        {
            if (hasNoAlias(column))
                column.setTable("|| " + V_TABLE_ALIAS + " ||");
        }

        // Order matters: quotes are doubled first, so the single quotes introduced by the next two
        // replacements are not doubled. Where the marker table is rendered inside double quotes as
        // "|| alias ||", those two replacements turn it into ' || alias || ', which ends and
        // restarts the literal that codeSetPredicate opens. Example: the literal 'EU' in region =
        // 'EU' becomes ''EU''.
        String str =  where.toString()
                           .replaceAll("'", "''")
                           .replaceAll("\\\"\\|\\|", "' ||")
                           .replaceAll("\\|\\|\\\"", "|| '")
                           .replaceAll("\n", " ")
                           .replaceAll("  *", " ");

        return str;
    }

    private boolean hasNoAlias(Column column)
    {
        // A null or empty table name counts as unqualified.
        String tableName = column.getTable();
        return (tableName == null || tableName.length() == 0 ? true : false);
    }

    private static void throwParseError(XmlReader reader)
    {
        // Reports the namespace and local name of the element being read; it is static so the
        // inner classes can share it.
        throw new ApiException("ProtocolError", 9901208, new Object[] { reader.getNamespaceURI(), reader.getName() });
    }

    /**
     * One rule: an optional member that decides when the rule applies, a filter type, and data
     * holding either predicate text or a procedure path. As an inner class it registers predicate
     * columns in, and checks recursion against, its enclosing policy.
     */
    public final class PolicyRule
    {
        private static final String     E_MEMBER = "member";
        private static final String     E_FILTER = "filter";
        private static final String     E_DATA = "data";

        private PolicyMember            member;
        private FilterType              type;
        private String                  data;


        public PolicyRule() { super(); }

        /**
         * Children may come in any order, except that filter must precede data, because the data
         * branch tests this.type. If no filter element appears, the final validation fails with a
         * NullPointerException. PREDICATE data is parsed at once, so an unparsable or qualified
         * predicate rejects the whole document.
         */
        public PolicyRule(XmlReader reader) throws XmlException
        {
            for(boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement())
            {
                if(!NAMESPACE.equals(reader.getNamespaceURI()))
                    throwParseError(reader);

                String n = reader.getName();
                if(E_MEMBER.equals(n))
                    this.member = new PolicyMember(reader);
                else if (E_FILTER.equals(n))
                {
                    String value = readCharacterString(reader);
                    this.type = FilterType.valueOf(value);
                }
                else if (E_DATA.equals(n))
                {
                    this.data = readCharacterString(reader);
                    if (this.type.equals(FilterType.PREDICATE))
                    {
                        try
                        {
                            collectColumns(this.data);
                        }
                        catch (Exception e)
                        {
                            throw new XmlException(e);
                        }
                    }
                    // Compares the data, ignoring case, with the enclosing policy's path, which
                    // depends on name and folder having been read already. Only a direct reference
                    // to this policy itself is caught.
                    if (this.type.equals(FilterType.PROCEDURE) && FilterPolicy.this.getPath().toString().equalsIgnoreCase(this.data))
                        throw new XmlException(new Exception("Filter Policy may not recursively invoke itself."));
                }
                else
                    throwParseError(reader);
            }

            // validate
            if (this.type.equals(FilterType.PREDICATE))
                verifyStringHasContent(this.data, "Required predicate value is missing.");
            else if (this.type.equals(FilterType.PROCEDURE))
                verifyStringHasContent(this.data, "Required procedure path is missing.");
        }

        /**
         * Returns the string when it is non-null and non-empty. Whitespace-only text has already
         * been trimmed to "" by readCharacterString, so it also fails here.
         */
        private String verifyStringHasContent(String string, String message) throws XmlException
        {
            if (string == null || string.length() == 0)
                throw new XmlException(new Exception(message));
            else
                return string;
        }

        /**
         * Makes two passes with the collector. The first, built with false, rejects any qualified
         * column with a message naming it. The second, built with true, adds the names of
         * unqualified columns to the enclosing policy's columnNames.
         */
        private void collectColumns(String predicate) throws Exception
        {
            WhereNode node = parsePredicate(predicate);
            RbsWhereColumnCollectorVisitor visitor1 = new RbsWhereColumnCollectorVisitor(false);
            visitor1.visit(node);

            for (Column column : visitor1.getColumns())
            {
                if (!column.isNotQualified())
                    throw new Exception(MessageFormat.format("Invalid predicate: column \"{0}\" may not be qualified", column.toString()));
            }
            RbsWhereColumnCollectorVisitor visitor2 = new RbsWhereColumnCollectorVisitor(true);
            visitor2.visit(node);
            for (Column column : visitor2.getColumns())
            {
                if (column.isNotQualified())
                    columnNames.add(column.getName());
            }
        }
        /**
         * Omits the member when it is null and the data when it is null. The type is always
         * written, so it must be set.
         */
        public void write(XmlWriter writer) throws XmlException
        {
            if(this.member != null)
            {
                writer.writeStartElement(E_MEMBER, NAMESPACE);
                this.member.write(writer);
                writer.writeEndElement(E_MEMBER, NAMESPACE);
            }
            writer.writeElement(E_FILTER, NAMESPACE, this.type.toString());
            if(this.data != null)
                writer.writeElement(E_DATA, NAMESPACE, this.data);
        }

        public String getData()
        {
            return data;
        }

        public PolicyRule setData(String data)
        {
            this.data = data;
            return this;
        }

        public PolicyMember getMember()
        {
            return member;
        }

        public PolicyRule setMember(PolicyMember member)
        {
            this.member = member;
            return this;
        }

        public FilterType getType()
        {
            return type;
        }

        public PolicyRule setType(FilterType type)
        {
            this.type = type;
            return this;
        }

        /**
         * A user or group identity that the generated TestUserIdentity call checks; a new instance
         * made without a reader defaults to a group.
         */
        public final class PolicyMember
        {
            private static final String E_DOMAIN = "domain";
            private static final String E_NAME   = "name";
            private static final String E_TYPE   = "type";

            private static final String ENUM_USER = "USER";
            private static final String ENUM_GROUP = "GROUP";

            private boolean isGroup;
            private String domain;
            private String name;


            public PolicyMember()
            {
                this.isGroup = true;
            }

            /**
             * The type text must equal "GROUP" exactly to mark a group; any other value, including
             * lower case, makes the member a user. When no type element appears, isGroup keeps the
             * field default of false, unlike the no-argument constructor.
             */
            public PolicyMember(XmlReader reader) throws XmlException
            {
                for(boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement())
                {
                    if(!NAMESPACE.equals(reader.getNamespaceURI()))
                        throwParseError(reader);

                    String n = reader.getName();
                    if (E_DOMAIN.equals(n))
                        this.domain = readCharacterString(reader);
                    else if(E_NAME.equals(n))
                        this.name = readCharacterString(reader);
                    else if(E_TYPE.equals(n))
                    {
                        String value = readCharacterString(reader);
                        this.isGroup = value.equals(ENUM_GROUP);
                    }
                    else
                        throwParseError(reader);
                }
            }

            /**
             * Writes all three elements, even when domain or name is null.
             */
            public void write(XmlWriter writer) throws XmlException
            {
                writer.writeElement(E_DOMAIN, NAMESPACE, this.domain);
                writer.writeElement(E_NAME, NAMESPACE, this.name);
                writer.writeElement(E_TYPE, NAMESPACE, (this.isGroup ? ENUM_GROUP : ENUM_USER));
            }

            public String getDomain()
            {
                return this.domain;
            }

            public PolicyMember setDomain(String domain)
            {
                this.domain = domain;
                return this;
            }

            public boolean isGroup()
            {
                return this.isGroup;
            }

            public PolicyMember setGroup(boolean group)
            {
                this.isGroup = group;
                return this;
            }

            public String getName()
            {
                return this.name;
            }

            public PolicyMember setName(String name)
            {
                this.name = name;
                return this;
            }

        }
    }

    /**
     * Data for the GROUP form: a join type and an ordered list of other policy procedure paths
     * whose results codePGroupBody combines in list order.
     */
    public final class PolicyGroup
    {
        private static final String E_JOINTYPE = "joinType";
        private static final String E_POLICY_LIST = "policyList";
        private static final String E_POLICY_PATH = "policyProcedurePath";

        private JoinTypes joinType;
        private ArrayList<String> policyList = new ArrayList<String>();

        public PolicyGroup() {super();}

        /**
         * joinType must be non-blank and name an enum constant exactly. Each list entry is
         * trimmed, must be non-blank, and may not equal the enclosing policy's path, ignoring
         * case.
         */
        public PolicyGroup(XmlReader reader) throws XmlException
        {
            for(boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement())
            {
                if(!NAMESPACE.equals(reader.getNamespaceURI()))
                    throwParseError(reader);

                String n = reader.getName();
                if(E_JOINTYPE.equals(n))
                {
                    String s = reader.getAllCharacters();
                    if(s == null || (s = s.trim()).length() == 0)
                        throwParseError(reader);
                    this.joinType = JoinTypes.valueOf(s);
                }
                else if(E_POLICY_LIST.equals(n))
                {
                    for(boolean nextPolicyItem = reader.firstChildElement(); nextPolicyItem; nextPolicyItem = reader.nextSiblingElement())
                    {
                        if (NAMESPACE.equals(reader.getNamespaceURI()) && E_POLICY_PATH.equals(reader.getName()))
                        {
                            String s = reader.getAllCharacters();
                            if (s == null || (s = s.trim()).length() == 0)
                                throwParseError(reader);

                            if (FilterPolicy.this.getPath().toString().equalsIgnoreCase(s))
                                throw new XmlException(new Exception("Filter Policy may not recursively invoke itself."));

                            this.policyList.add(s);
                        }
                        else
                            throwParseError(reader);
                    }
                }
                else
                    throwParseError(reader);
            }
        }

        /**
         * The keyword is placed, with spaces around it, inside a SQL literal in codePGroupBody,
         * for example result || ' AND ' || temp.
         */
        public String getSqlJoinType()
        {
            if (JoinTypes.ALL.equals(joinType))
                return "AND";
            else
                return "OR";
        }

        public void write(XmlWriter writer) throws XmlException
        {
            // Both elements are optional on output: a null join type or an empty list is simply
            // omitted, and reading that output back leaves them null or empty.
            if (this.joinType != null)
                writer.writeElement(E_JOINTYPE, NAMESPACE, this.joinType.toString());
            if (this.policyList != null && !this.policyList.isEmpty())
            {
                writer.writeStartElement(E_POLICY_LIST, NAMESPACE);
                for (String policyPath : this.policyList)
                    writer.writeElement(E_POLICY_PATH, NAMESPACE, policyPath);
                writer.writeEndElement(E_POLICY_LIST, NAMESPACE);
            }
        }

        /**
         * Each path must resolve to a resource whose procedureGenerator attribute equals
         * "RbsFilterPolicy" exactly, case included. The first failure throws an exception naming
         * that path.
         */
        public void validate(RepositoryConnection repoConn) throws Exception
        {
            for (String pathStr : this.policyList)
            {
                Resource r = repoConn.getResource(new Path(pathStr), (short) 3);
                if (r == null || !"RbsFilterPolicy".equals(r.getAttribute("procedureGenerator")))
                    throw new Exception("The path \"" + pathStr + "\" is not a valid filter policy");
            }

        }

        public ArrayList<String> getPolicyList()
        {
            return this.policyList;
        }


    }

    /**
     * Checks references against the repository. Every PROCEDURE member rule, and a PROCEDURE
     * default rule, must name an existing procedure with the filter signature, and every group
     * entry must be a generated filter policy. Predicate rules are not checked here, because they
     * were already parsed when the policy was read.
     */
    public void validate(RepositoryConnection repoConn) throws Exception
    {
        if (this.memberRules != null)
        {
            for (PolicyRule rule : this.memberRules)
            {
                if (FilterType.PROCEDURE.equals(rule.getType()))
                    verifyFilterProcedure(repoConn, new Path(rule.data));
            }
        }
        if (this.defaultRule != null && FilterType.PROCEDURE.equals(this.defaultRule.getType()))
            verifyFilterProcedure(repoConn, new Path(this.defaultRule.data));

        if (this.policyGroup != null)
            this.policyGroup.validate(repoConn);
    }

    private void verifyFilterProcedure(RepositoryConnection repoConn, Path path) throws Exception
    {
        // A null lookup reports the path as not found; anything found is treated as a Procedure
        // for the signature check.
        Metadata m = repoConn.getResource(path, (short) 3);
        if (m == null)
            throw new Exception("The specified function " + path.toString() + " was not found.");

        verifyFilterProcedureSignature((Procedure)m);
    }

    /**
     * Throws IllegalStateException unless there are exactly two parameters: the first VARCHAR with
     * direction code 1 and the second VARCHAR with direction code 4, which the message describes
     * as IN and OUT.
     */
    public static void verifyFilterProcedureSignature(Procedure proc) throws IllegalStateException
    {
        // only procedures with impact level 0 get their signature checked
        if (proc.getImpactLevel() != 0)
            return;

        if (proc.getNumParameters() != 2 || !checkParameterType(proc.getParameter(0), (byte) 1)
                ||  !checkParameterType(proc.getParameter(1), (byte) 4))
                    throw new IllegalStateException(MessageFormat.format("To be a valid filter policy procedure, {0} must have two parameters, of types IN VARCHAR and OUT VARCHAR, respectively.", proc.getPath().toString()));
    }

    /**
     * True only when the data type is known, its name is VARCHAR in any case, and the direction
     * code matches exactly.
     */
    private static boolean checkParameterType(Parameter parm, byte direction)
    {
        DataType dt = parm.getDataType();
        return (dt != null && PARM_TYPE_VARCHAR.equalsIgnoreCase(parm.getDataType().getName()) && parm.getDirection() == direction);
    }
}
