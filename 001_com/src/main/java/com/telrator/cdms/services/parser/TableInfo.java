/*
 * Derives the column names, column data types and dependency ids needed to save a query expression
 * as a view. getTableInfo resolves the query with a fresh resolver in view-saving mode and rejects
 * it if the command reports it cannot form a view. It then reads the names and types from the
 * resolved selectables. It also gathers the metadata ids of the tables, stored procedures and
 * custom functions the query references, using a set so that each id is recorded once.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;

import java.util.HashSet;
import java.util.Set;

public class TableInfo {

   /**
    * Parallel arrays: colNames[i] and colTypes[i] describe the i-th selectable of the query, in
    * projection order.
    */
   public String[] colNames;
   public DataType[] colTypes;
   /**
    * Distinct metadata ids of everything the view depends on; the order is unspecified because the
    * ids pass through a HashSet.
    */
   public int[] dependencies;

   public static TableInfo getTableInfo(final RepositoryConnection repoConn, final Command command) throws Exception {
      TableInfo info = new TableInfo();

      QueryExpression expr = (QueryExpression) command;

      Resolver r = new ResolverImpl(repoConn);

      r.setSavingToView();
      // These settings are applied before resolve so the resolved tree reflects them.
      expr.setExpandProcedures(false);
      expr.setExpandViewSetting(-1);
      expr.resolve(r);

      // A non-null message means the command cannot be stored as a view, and that message becomes
      // the exception text.
      String message = command.viewConstructable();
      if (message != null) {
         throw new IllegalStateException(message);
      }

      Selectable cols[] = expr.getSelectables();
      info.colNames = new String[cols.length];
      info.colTypes = new DataType[cols.length];
      for (int i = 0; i < cols.length; ++i) {
         // An alias wins over the selectable's own name, so "SELECT a AS x" yields the column name
         // x.
         String name = !cols[i].hasAlias() ? cols[i].getName() : cols[i].getAlias();
         info.colNames[i] = name;
         // The type is mapped to its best JDBC type and cloned without native types.
         info.colTypes[i] = DataTypeFactory.cloneDataTypeWithoutNativeTypes(JdbcDataTypes.getBestJdbcDataType(cols[i].getDataType()));
      }

      CollectTableRefQueryExpressionVisitor visitor = new CollectTableRefQueryExpressionVisitor(repoConn);
      expr.accept(visitor);

      TableRef tables[] = visitor.getTables();
      Set<Integer> mids = new HashSet<Integer>();
      for (int i = 0; i < tables.length; ++i) {
         int mid = -1;

         if (tables[i] instanceof Table) {
            Table t = (Table) tables[i];
            if (t.isWithExpression()) {
               // WITH expressions are defined inside the query itself, so they add no dependency.
               continue; // skip with expressions
            }
            // The link id is preferred, and a negative link id falls back to the metadata id;
            // stored procedures follow the same rule below.
            mid = t.getLinkId();
            if (mid < 0) {
               mid = t.getMetadataId();
            }
         } else {
            mid = ((StoredProcedure) tables[i]).getLinkId();
            if (mid < 0) {
               mid = ((StoredProcedure) tables[i]).getMetadataId();
            }
         }
         mids.add(new Integer(mid));
      }

      // Find custom functions used in the query.
      for (String name : visitor.getCustomFunctionNames()) {
         // Each custom function is looked up by name under the system custom-functions path, and
         // its resource id is added as a dependency.
         Path p = new Path(NamespaceConstants.PATH_SYSTEM_CUSTOM_FUNCTIONS).append(name);
         Metadata m = repoConn.getResource(p, (short) 3);
         mids.add(m.getId());
      }

      // Unboxes the set into the int array; duplicate ids from several references were already
      // merged by the set.
      Integer m[] = mids.toArray(new Integer[0]);
      info.dependencies = new int[m.length];
      for (int i = 0; i < m.length; ++i) {
         info.dependencies[i] = m[i].intValue();
      }

      return info;
   }
}
