package com.telrator.server.ddl;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.IafException;
import com.telrator.cdms.services.parser.AlterTable;
import com.telrator.cdms.services.parser.CreateIndex;
import com.telrator.cdms.services.parser.CreateTable;
import com.telrator.cdms.services.parser.DdlStatement;
import com.telrator.cdms.services.parser.DropIndex;
import com.telrator.cdms.services.parser.DropTable;
import com.telrator.cdms.services.parser.ParserImpl;
import com.telrator.cdms.services.parser.Resolver;
import com.telrator.cdms.services.parser.ResolverImpl;
import com.telrator.cdms.services.parser.UseSource;
import com.telrator.common.StackTraceUtil;
import com.telrator.common.logging.Logger;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.qe.util.QEDataSourceMetaInfo;
import com.telrator.server.request.TransactionContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is the main facade for DDL in the query execution layer.
 * It exposes methods for just generating the native DDL equivalent of a composite DDL statement
 * without executing it, and for executing the DDL. The 'native DDL' here is the string that needs 
 * to be sent to a data source for it to understand and perform the DDL action.
 */
public class DDLEngine {
  static Logger logger = Logger.getLogger (DDLEngine.class.getName ());

  /**
   * Generates and executes the native DDL blocks for some composite DDL.
   */
  public static DDLBlock executeCompositeDDL (TransactionContext tcontext, String compositeDDL) {
    DDLBlock nddlBlock = generateNativeDDL(tcontext, compositeDDL);
    // Blocks run in chain order. An exception from one block stops all blocks after it.
    for(DDLBlock block = nddlBlock; block != null; block = block.getNextBlock())
    {
      executeNativeDDL(tcontext,block);
    }
    return nddlBlock;
  }

  /**
   * Executes the native DDL steps of a block on its data source.
   */
  public static int executeNativeDDL (TransactionContext tcontext, DDLBlock ddlBlock) {
    DataSourceConnection connection = null;
    // Capability flags come from the block's own data source and decide how the steps below are
    // sent.
    QEDataSourceMetaInfo metaInfo = new QEDataSourceMetaInfo(ddlBlock.getDataSource(), DDLUtil.getFakeQueryContext(tcontext));
    
    List<DDLStep> nddlStatements = ddlBlock.getDDLStatements();
    
    int result = 0;
    
    try{
      // Reuse the connection the transaction already holds for this source, so the DDL runs inside
      // that transaction. Otherwise open one through the data source.
      connection = tcontext.getConnection(ddlBlock.getDataSource());
      if(connection == null)
      {
        DataSource datasource = tcontext.getDataSource(ddlBlock.getDataSource());
        connection = datasource.getDataSourceConnection(tcontext);
      }
      
      if(metaInfo.supportsMultipleDDLStatementsInExecute()){
        // All steps go in one execute call. A negative result fails the whole batch, and the
        // per-step drop error handling below does not apply here.
        StringBuilder buf = new StringBuilder();
        for (DDLStep nddl : nddlStatements) {
          buf.append(nddl.getNativeDDL());
        }
        String nativeDDL =buf.toString();
        result = connection.execute(nativeDDL);
        if (result < 0) {
          throw new IllegalStateException("Native DDL failed " + nativeDDL);
        }
      }else{
        for(int i = 0; i < nddlStatements.size() ; i ++) {
          DDLStep nddl = nddlStatements.get(i);
          if (logger.isDebug ()) {
            logger.debug ("\n" + "Executing native DDL " + i + "\n" + nddl.getNativeDDL());
          }
          try {
            
            // Some sources need each DDL statement in its own transaction.
            if(metaInfo.requiresDDLinSeparateTx()){
              result = result + connection.executeInSeparateTxn(nddl.getNativeDDL(), true);
            }else{
              result = result + connection.execute(nddl.getNativeDDL());
            }
  
            
            // The check is on the running total of results, not on this step's result alone.
            if (result < 0) {
              throw new IllegalStateException("Native DDL failed " + nddl.getNativeDDL());
            }
          }catch (IafException ie) {
            // Only steps flagged from an IF EXISTS drop may swallow an error, and only the
            // source's "does not exist" error. Anything else is rethrown.
            if (nddl.shouldIgnoreDropErrors()) {
              if (nddl.isDropTable () && !metaInfo.supportsDropTableIfExists()
                  && metaInfo.getDropTableDoesNotExistErrorString() != null) {
                String traceString = StackTraceUtil.getExceptionStackTrace (ie);
                // For tables, the configured error text may appear anywhere in the full stack
                // trace of the exception.
                if (traceString.contains (metaInfo.getDropTableDoesNotExistErrorString ())) {
                  continue;
                }
              } else if (nddl.isDropIndex() && metaInfo.getDropIndexDoesNotExistSqlState() != null) {
                // A source that supports DROP INDEX IF EXISTS gets no tolerance here, so its
                // errors are rethrown.
                if (!metaInfo.supportsDropIndexIfExists()) {
                  SQLException exc = StackTraceUtil.findSQLException(ie);
                  if (exc != null) {
                    int excErrorCode = exc.getErrorCode ();
                    String excSqlState = exc.getSQLState ();
                    
                    String expectedSqlState = metaInfo.getDropIndexDoesNotExistSqlState();
                    
                    Integer expectedErrorCode = null;
                    
                    // A non-numeric error code capability leaves expectedErrorCode null, so the
                    // match below fails and the error is rethrown.
                    try {
                      expectedErrorCode = metaInfo.getDropIndexDoesNotExistErrorCode ();
                    }catch (NumberFormatException nfe) {
                      logger.warn ( "Capability jdbcds.ddl_drop_index_does_not_exist_error_code for " 
                                  + metaInfo.getDataSourcePath() + " has a non-numeric value! Ignoring the entry.");
                    }
                    
                    // The error code must match, and the SQL state must be non-blank and match
                    // ignoring case.
                    if (expectedErrorCode != null && expectedErrorCode == excErrorCode
                        && expectedSqlState != null && expectedSqlState.trim().length() > 0
                        && expectedSqlState.equalsIgnoreCase(excSqlState)) {
                      continue;
                    }
                  }
                }
              }
            }
            throw ie;
          }
      }
      }
      
      // Commit runs only after every step has succeeded, because any failure above skips it.
      if(metaInfo.requiresExplicitCommitAfterDDL()){
        connection.commit();
      }
      return result;
    }catch (IafException ie) {
      throw new DDLEngineException(ie);
    }catch (DataSourceException dse) {
      throw new DDLEngineException(dse);
    }
    
  }
  /**
   * Generates the native DDL for some composite DDL, as a chain of blocks with one block per data source
   * @return the first block of the chain
   */
  public static DDLBlock generateNativeDDL (TransactionContext tcontext, String compositeDDL) {
    if (logger.isDebug ()) {
      logger.debug ("Composite DDL statement submitted is " + compositeDDL);
    }

    // Built once and shared by every block generated below.
    QueryExecutionContext queryContext =  DDLUtil.getFakeQueryContext(tcontext);
    DdlStatement ddlStatement = parse(tcontext, compositeDDL);

    //group statements by target source and generate native DDL for all those statements per source.
    if(ddlStatement instanceof UseSource){
      UseSource source = (UseSource)ddlStatement;
      Map<String, List<DdlStatement>> ddlMap = new HashMap<String, List<DdlStatement>>();
      List<DdlStatement> currentList = new ArrayList<>();
      String currentSource = DDLUtil.getPathString(source.getPath());
      ddlStatement = source.getNext();
      // Registers the first source up front only when a statement follows the USE and that
      // statement is itself followed by something other than another USE.
      if(ddlStatement != null && ! (ddlStatement.getNext() instanceof UseSource)){
        ddlMap.put(currentSource, currentList);
      }
      for (; ddlStatement != null; ddlStatement = ddlStatement.getNext()) {
        if (ddlStatement instanceof UseSource){
          UseSource currentUseSource = (UseSource)ddlStatement;
          // Switching to a source already in the map resumes its list, so all statements for one
          // source end up in one block.
          List<DdlStatement> l = ddlMap.get(DDLUtil.getPathString(currentUseSource.getPath()));
          if(l == null){
            // A finished list is stored only if it holds statements.
            if(currentList.size() > 0){
              ddlMap.put(currentSource, currentList);
            }
            currentSource = DDLUtil.getPathString(currentUseSource.getPath());
            currentList = new ArrayList<>();
          }else{
            if(currentList.size() > 0){
              ddlMap.put(currentSource, currentList);
            }
            currentSource = DDLUtil.getPathString(currentUseSource.getPath());
            currentList = l;
          }
          
        }else{
          currentList.add(ddlStatement);
        }
      }
      if(currentList.size() > 0){
        ddlMap.put(currentSource, currentList);
      }
      
      // Only the last open list is tested, and an empty one raises 1900230. Blocks are built from
      // the map entries, so "USE a; CREATE x; CREATE y" gives one block for a holding both
      // creates.
      if(currentList.size() > 0){
        Iterator iter = ddlMap.keySet().iterator();
        DDLBlock currentBlock = null;
        DDLBlock firstBlock = null;
        // The chain follows the map's key iteration order.
        while(iter.hasNext()){
          String currentKey = (String) iter.next();
          List<DdlStatement> compositeStatements =  ddlMap.get(currentKey);
          DDLBlock ddlb = generateNativeDDL(compositeStatements, queryContext);
          if(currentBlock != null){
            currentBlock.setNextBlock(ddlb);
          }else{
            firstBlock = ddlb;
          }
          currentBlock = ddlb;
        }
        return firstBlock;
      }
      throw new DDLEngineException(1900230);
    }
    throw new DDLEngineException(1900240);
    
  }
  
  /**
   * Generates the native DDL block for a list of statements targeting one data source.
   * parse() must be called first to resolve the statements.
   */
  public static DDLBlock generateNativeDDL (List<DdlStatement> ddlStatements, QueryExecutionContext queryExecutionContext) {
    // If all has gone well upto this point, we should be ready to generate native DDL for the parsed statement(s)
    // Get the metaInfo for use in generating DDL from Composite level DDL
    QEDataSourceMetaInfo qeDataSourceMetaInfo = DDLUtil.getMetaInfo(ddlStatements.get(0), queryExecutionContext);
    
    // validate the DDL before proceeding
    validateDDLStatements (ddlStatements, qeDataSourceMetaInfo);
    
    // Create or Replace Table - if not supported by the target data source -- convert into Drop Table if exists, followed by Create Table 
    ddlStatements = convertCreateOrReplaceTable (ddlStatements, qeDataSourceMetaInfo);

    // NOW that we have the correct composite DDL statement, reflecting the capabilities 
    // of the target data source, we will translate the statement into native DDL.
    List<DDLStep> nativeStatements = DDLGenerator.generateNativeDDL(ddlStatements, qeDataSourceMetaInfo, queryExecutionContext);

    // Path, type and id come from the metadata of the first statement, so every statement in the
    // list is expected to target that source. An empty list fails at get(0).
    return new DDLBlock(qeDataSourceMetaInfo.getDataSourcePath(), qeDataSourceMetaInfo.getDatasourceType(), nativeStatements, qeDataSourceMetaInfo.getDataSourceID());// create the new node
  }

  /**
   * Parse the incoming ddl string into a ddl statement and then resolve it
   */
  private static DdlStatement parse(TransactionContext tcontext, String ddl){
    try{
      // Resolution runs against the transaction. Any parse or resolve failure becomes 1900340,
      // carrying the DDL text.
      DdlStatement ddlStatement = ParserImpl.parseDdl (ddl);

      Resolver resolver = new ResolverImpl(tcontext);
      ddlStatement.resolve(resolver);
      if (logger.isDebug()) {
        logger.debug("Printing post resolver DDL object");
        logger.debug(ddlStatement.toString());
      }
      return ddlStatement;
    }catch (Exception e) {
      throw new DDLEngineException(e, 1900340, ddl);
    }
  }
  /////////////////////
  // Validation methods
  //////////////////////

  private static void validateDDLStatements(List<DdlStatement> statements, QEDataSourceMetaInfo metaInfo) {
    for (DdlStatement stmt : statements) {
      validateDDLStatement (stmt, metaInfo);
    }
  }

  private static void validateDDLStatement (DdlStatement ddls, QEDataSourceMetaInfo metaInfo) {
    // Checked per statement, so a source without DDL support fails on the first statement,
    // whatever its type.
    if (!metaInfo.supportsDDL()) {
      throw new DDLEngineException(1900200);
    }
    if (ddls instanceof CreateTable){
      CreateTable ct = (CreateTable)ddls;
      if (!metaInfo.supportsCreateTable()) {
        throw new DDLEngineException(1900260);
      }
      // if replace is specified, then we have to have one of
      // 1) supports Create or Replace in CREATE TABLE syntax, which gets tested 
      //    during metadata learns and will show up in the capability
      // 2) else check if 'DROP TABLE IF EXISTS' is supported
      // 3) else check if there is an error string returned when dropping a table which
      //    does not exist in the data source
      if (ct.isReplace () && !metaInfo.supportsCreateOrReplaceTable() &&
        !metaInfo.supportsDropTableIfExists() && metaInfo.getDropTableDoesNotExistErrorString() == null) {
        throw new DDLEngineException(1900210);
      }
    } else if (ddls instanceof DropTable){
      DropTable dt = (DropTable)ddls;

      if (!metaInfo.supportsDropTable()) {
        throw new DDLEngineException(1900270);
      }
      // CASCADE or RESTRICT is rejected unless the source accepts it in DROP TABLE. DROP INDEX
      // follows the same rule with the same code.
      if ((dt.isCascade() || dt.isRestrict()) && !metaInfo.supportsCascadeRestrictInDropTable()){
        throw new DDLEngineException(1900220);
      }
    } else if (ddls instanceof AlterTable) {
      if (!metaInfo.supportsAlterTable()) {
        throw new DDLEngineException(1900280);
      }
    } else if (ddls instanceof CreateIndex) {
      if (!metaInfo.supportsCreateIndex()) {
        throw new DDLEngineException(1900290);
      }
    } else if (ddls instanceof DropIndex) {
      DropIndex di = (DropIndex)ddls;

      if (!metaInfo.supportsDropIndex()) {
        throw new DDLEngineException(1900300);
      }
      if ((di.isCascade() || di.isRestrict()) && !metaInfo.supportsCascadeRestrictInDropIndex()) {
        throw new DDLEngineException(1900220);
      }
      if (di.isIfExists()) {
      }
    }
  }

  ///////////////////////////
  // Conversion
  ///////////////////////////

  private static List<DdlStatement> convertCreateOrReplaceTable(List<DdlStatement> statements, QEDataSourceMetaInfo metaInfo) {

    // Returns a new list, but replaced CREATE statements are changed in place, so the caller's
    // objects are altered too.
    List<DdlStatement> newStatements = new ArrayList<DdlStatement>();
    for (DdlStatement ddls : statements) {
      if (ddls instanceof CreateTable) {

        CreateTable ct = (CreateTable) ddls;
        if (ct.isReplace() && !metaInfo.supportsCreateOrReplaceTable()) {
          // The drop is IF EXISTS, so DDLGenerator flags its step to ignore drop errors.
          // executeNativeDDL then tolerates the "does not exist" error on sources without DROP
          // TABLE IF EXISTS.
          DropTable dt = new DropTable();
          dt.setIfExists(true);
          dt.setCascade(false);
          dt.setRestrict(false);
          dt.setDatasourceMetadataId(ct.getDatasourceMetadataId());
          dt.setTable(ct.getTable());
          dt.setDatasourceMetaData(ct.getDatasourceMetaData());
          dt.setTableMetadataId(ct.getTable().getMetadataId());
          // Add DROP TABLE <table> statement to the list of statements. Ensure that CREATE TABLE follows subsequently
          newStatements.add(dt);
          // Clearing replace keeps the generator from emitting the replace form that this source
          // lacks.
          ct.setReplace(false);
        }
      }
      newStatements.add(ddls);
    }
    return newStatements;
  }

}
