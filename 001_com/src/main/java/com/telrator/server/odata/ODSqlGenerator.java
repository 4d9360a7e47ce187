/*
 * Builds SQL statement strings for one OData entity set from odata4j request objects:
 * single-entity lookups, queries driven by filter, order, skip, top and select options, row
 * counts, inserts, updates and deletes. Each public generator starts its own StringBuilder and
 * appends clauses in SQL order. The table name is the entity set name under the container path.
 * Private helpers recurse over odata4j expression trees, writing operators, function calls and
 * literals inline as SQL text, and every column name goes through ParserUtil.convert. The three
 * read statements are passed through ParserImpl.prettyPrintQuery, with a ParserException turned
 * into an HTTP 400; the insert, update and delete strings are returned without that step.
 */
package com.telrator.server.odata;

import com.telrator.cdms.services.parser.ParserException;
import com.telrator.cdms.services.parser.ParserImpl;
import com.telrator.cdms.services.parser.ParserUtil;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response.Status;

import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OEntityKey.KeyType;
import org.odata4j.core.OProperty;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmProperty;
import org.odata4j.edm.EdmType;
import org.odata4j.expression.AddExpression;
import org.odata4j.expression.AndExpression;
import org.odata4j.expression.BinaryLiteral;
import org.odata4j.expression.BoolMethodExpression;
import org.odata4j.expression.BoolParenExpression;
import org.odata4j.expression.BooleanLiteral;
import org.odata4j.expression.ByteLiteral;
import org.odata4j.expression.CastExpression;
import org.odata4j.expression.CeilingMethodCallExpression;
import org.odata4j.expression.CommonExpression;
import org.odata4j.expression.ConcatMethodCallExpression;
import org.odata4j.expression.DateTimeLiteral;
import org.odata4j.expression.DateTimeOffsetLiteral;
import org.odata4j.expression.DayMethodCallExpression;
import org.odata4j.expression.DecimalLiteral;
import org.odata4j.expression.DivExpression;
import org.odata4j.expression.DoubleLiteral;
import org.odata4j.expression.EndsWithMethodCallExpression;
import org.odata4j.expression.EntitySimpleProperty;
import org.odata4j.expression.EqExpression;
import org.odata4j.expression.Expression;
import org.odata4j.expression.FloorMethodCallExpression;
import org.odata4j.expression.GeExpression;
import org.odata4j.expression.GtExpression;
import org.odata4j.expression.GuidLiteral;
import org.odata4j.expression.HourMethodCallExpression;
import org.odata4j.expression.IndexOfMethodCallExpression;
import org.odata4j.expression.Int64Literal;
import org.odata4j.expression.IntegralLiteral;
import org.odata4j.expression.IsofExpression;
import org.odata4j.expression.LeExpression;
import org.odata4j.expression.LengthMethodCallExpression;
import org.odata4j.expression.LiteralExpression;
import org.odata4j.expression.LtExpression;
import org.odata4j.expression.MethodCallExpression;
import org.odata4j.expression.MinuteMethodCallExpression;
import org.odata4j.expression.ModExpression;
import org.odata4j.expression.MonthMethodCallExpression;
import org.odata4j.expression.MulExpression;
import org.odata4j.expression.NeExpression;
import org.odata4j.expression.NegateExpression;
import org.odata4j.expression.NotExpression;
import org.odata4j.expression.NullLiteral;
import org.odata4j.expression.OrExpression;
import org.odata4j.expression.OrderByExpression;
import org.odata4j.expression.ReplaceMethodCallExpression;
import org.odata4j.expression.RoundMethodCallExpression;
import org.odata4j.expression.SecondMethodCallExpression;
import org.odata4j.expression.SingleLiteral;
import org.odata4j.expression.StartsWithMethodCallExpression;
import org.odata4j.expression.StringLiteral;
import org.odata4j.expression.SubExpression;
import org.odata4j.expression.SubstringMethodCallExpression;
import org.odata4j.expression.SubstringOfMethodCallExpression;
import org.odata4j.expression.ToLowerMethodCallExpression;
import org.odata4j.expression.ToUpperMethodCallExpression;
import org.odata4j.expression.TrimMethodCallExpression;
import org.odata4j.expression.YearMethodCallExpression;
import org.odata4j.producer.QueryInfo;

/**
 * Keeps no state beyond the two constructor values and never modifies them, so one instance can
 * produce any number of statements.
 */
public class ODSqlGenerator {
	
	/**
	 * Supplies the entity set name for the table reference, and the entity type whose first
	 * declared key is used whenever a key is single-valued rather than complex.
	 */
	private EdmEntitySet edmEntitySet;
	/**
	 * Parent path under which the entity set name is placed to form the qualified table reference.
	 */
	private Path containerPath;

	public ODSqlGenerator(EdmEntitySet edmEntitySet, Path containerPath) {
		this.edmEntitySet = edmEntitySet;
		this.containerPath = containerPath;
	}

	/**
	 * Reads one entity by key: SELECT * plus the key equality from
	 * generateFilterExpression(OEntityKey). For example, key value 5 on a set keyed by Id gives
	 * SELECT * FROM <table> WHERE Id=5 before pretty printing, with the column spelled however
	 * ParserUtil.convert renders it.
	 */
	public String generateSelect(OEntityKey entityKey) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM ");
		generateTableExpression(sb);
		generateFilterExpression(entityKey, sb);
		// Text the parser rejects surfaces to the HTTP caller as 400 Bad Request, with the
		// ParserException as the cause.
		try {
			return ParserImpl.prettyPrintQuery(sb.toString());
		} catch (ParserException e) {
			throw new WebApplicationException(e, Status.BAD_REQUEST);
		}
	}

	/**
	 * Clauses must be appended in this order, because OFFSET ... ROWS FETCH ... ROWS ONLY is only
	 * valid after WHERE and ORDER BY. For example, skip=20 and top=10 end the statement with "
	 * OFFSET 20 ROWS FETCH 10 ROWS ONLY".
	 */
	public String generateSelect(QueryInfo queryInfo) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		generateProjections(queryInfo, sb);
		sb.append(" FROM ");
		generateTableExpression(sb);
		generateFilterExpression(queryInfo, sb);
		generateOrderByExpression(queryInfo, sb);
		generateOffset(queryInfo, sb);
		generateFetch(queryInfo, sb);
		try {
			return ParserImpl.prettyPrintQuery(sb.toString());
		} catch (ParserException e) {
			throw new WebApplicationException(e, Status.BAD_REQUEST);
		}
	}

	/**
	 * Uses the same filter as generateSelect(QueryInfo) but omits projection, ordering, offset and
	 * fetch, so it counts every matching row rather than one page of them.
	 */
	public String generateCount(QueryInfo queryInfo) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT count(1)");
		sb.append(" FROM ");
		generateTableExpression(sb);
		generateFilterExpression(queryInfo, sb);
		try {
			return ParserImpl.prettyPrintQuery(sb.toString());
		} catch (ParserException e) {
			throw new WebApplicationException(e, Status.BAD_REQUEST);
		}
	}

	/**
	 * Produces INSERT INTO <table>(c1,c2) VALUES (v1,v2) from every property the entity carries,
	 * key properties included.
	 */
	public String generateInsert(OEntity oEntity) {
		StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO ");
		generateTableExpression(sb);
		generateInsertColumnList(sb, oEntity);
		sb.append(" VALUES ");
		generateInsertValueList(sb, oEntity);
		return sb.toString();
	}

	/**
	 * Key properties are kept out of the SET list and used only to build the WHERE condition, so
	 * an update never rewrites the row's key columns.
	 */
	public String generateUpdate(OEntity oEntity) {
		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE ");
		generateTableExpression(sb);
		sb.append(" SET ");
		generateUpdateExpressionList(sb, oEntity);
		sb.append(" WHERE ");
		generateUpdateValueList(sb, oEntity);
		return sb.toString();
	}

	/**
	 * Uses the same key condition as generateSelect(OEntityKey), so a delete removes exactly the
	 * row that a read by the same key would return.
	 */
	public String generateDelete(OEntityKey oEntityKey) {
		StringBuilder sb = new StringBuilder();
		sb.append("DELETE FROM ");
		generateTableExpression(sb);
		generateFilterExpression(oEntityKey, sb);
		return sb.toString();
	}
	
	/**
	 * Appends the key condition after the WHERE keyword that generateUpdate already wrote. A
	 * complex key yields one col=value term per key property, joined with AND. A single-valued key
	 * is matched against the first declared key property of the entity type.
	 */
	private void generateUpdateValueList(StringBuilder sb, OEntity oEntity) {
		String and = "";
		OEntityKey entityKey = oEntity.getEntityKey();
		if (entityKey.getKeyType() == KeyType.COMPLEX) {
			// The separator is empty before the first term, so two key parts give A=1 AND B=2 with
			// no leading AND.
			for (OProperty<?> property : entityKey.asComplexProperties()) {
				sb.append(and).append(toSqlIdentifier(property.getName()));
				sb.append("=");
				generateLiteralExpression(sb,Expression.literal(property.getValue()));
				and = " AND ";
			}
		} else {
			EdmProperty property = edmEntitySet.getType().findProperty(edmEntitySet.getType().getKeys().get(0));
			sb.append(toSqlIdentifier(property.getName()));
			sb.append("=");
			generateLiteralExpression(sb,Expression.literal(entityKey.asSingleValue()));
		} 
	}

	/**
	 * Collects key names first, using the same complex versus single-key rule as the WHERE
	 * builder, then writes col=value for every other property. For example, an entity {Id=5,
	 * Name='x'} keyed by Id yields SET Name='x' WHERE Id=5.
	 */
	private void generateUpdateExpressionList(StringBuilder sb, OEntity oEntity) {
		Set<String> keyNames = new HashSet<String>();
		OEntityKey entityKey = oEntity.getEntityKey();
		if (entityKey.getKeyType() == KeyType.COMPLEX) {
			Set<OProperty<?>> keyProps = oEntity.getEntityKey().asComplexProperties();
			for (OProperty<?> property : keyProps) {
				keyNames.add(property.getName());
			}
		} else {
			EdmProperty property = edmEntitySet.getType().findProperty(edmEntitySet.getType().getKeys().get(0));
			keyNames.add(property.getName());
		} 
		String comma = "";
		for (OProperty<?> property : oEntity.getProperties()) {
			if (keyNames.contains(property.getName())) {
				continue;
			}
			sb.append(comma).append(toSqlIdentifier(property.getName()));
			sb.append("=");
			generateLiteralExpression(sb, Expression.literal(property.getValue()));
			comma = ",";
		}
	}

	/**
	 * Writes the column names; generateInsertValueList walks the same getProperties() collection,
	 * and the columns line up with the values only because both loops see the properties in the
	 * same order.
	 */
	private void generateInsertColumnList(StringBuilder sb, OEntity oEntity) {
		sb.append("(");
		String comma = "";
		for (OProperty<?> property : oEntity.getProperties()) {
			sb.append(comma).append(toSqlIdentifier(property.getName()));
			comma = ",";
		}
		sb.append(")");
	}

	/**
	 * Each value goes through Expression.literal and then generateLiteralExpression, so it is
	 * rendered exactly like a literal in a filter expression.
	 */
	private void generateInsertValueList(StringBuilder sb, OEntity oEntity) {
		sb.append("(");
		String comma = "";
		for (OProperty<?> property : oEntity.getProperties()) {
			sb.append(comma);
			generateLiteralExpression(sb, Expression.literal(property.getValue()));
			comma = ",";
		}
		sb.append(")");
	}

	/**
	 * A null skip means the option was absent and no OFFSET is written; any non-null value,
	 * including 0, is emitted as given.
	 */
	private void generateOffset(QueryInfo queryInfo, StringBuilder sb) {
		if (queryInfo.skip != null) {
			sb.append(" OFFSET ").append(queryInfo.skip).append(" ROWS");
		}
	}

	/**
	 * A null top omits FETCH entirely and leaves the number of rows unlimited.
	 */
	private void generateFetch(QueryInfo queryInfo, StringBuilder sb) {
		if (queryInfo.top != null) {
			sb.append(" FETCH ").append(queryInfo.top).append(" ROWS ONLY");
		}
	}

	/**
	 * Each term renders its expression through the filter translator, so functions and arithmetic
	 * are allowed. Any direction other than ASCENDING becomes DESC.
	 */
	private void generateOrderByExpression(QueryInfo queryInfo, StringBuilder sb) {
		if (queryInfo.orderBy == null || queryInfo.orderBy.size() == 0) return;
		sb.append(" ORDER BY ");
		String comma = "";
		for (OrderByExpression exp : queryInfo.orderBy) {
			sb.append(comma);
			generateCommonExpression(sb, exp.getExpression());
			sb.append(" ");
			sb.append(exp.getDirection() == OrderByExpression.Direction.ASCENDING ? "ASC" : "DESC");
			comma = ",";
		}
	}

	/**
	 * A null or empty select list falls back to *; otherwise only the named properties are
	 * projected, separated by commas.
	 */
	private void generateProjections(QueryInfo queryInfo, StringBuilder sb) {
		if (queryInfo.select == null || queryInfo.select.size() == 0) {
			sb.append("*");
			return;
		}
		String comma = "";
		for (final EntitySimpleProperty simpleProperty : queryInfo.select) {
			sb.append(comma);
			sb.append(toSqlIdentifier(simpleProperty.getPropertyName()));
			comma = ",";
		}
	}

	/**
	 * Writes WHERE plus the key equality; the keyword is always added here, unlike the update
	 * variant, whose caller writes it.
	 */
	private void generateFilterExpression(OEntityKey entityKey, StringBuilder sb) {
		sb.append(" WHERE ");
		String and = "";
		if (entityKey.getKeyType() == KeyType.COMPLEX) {
			for (OProperty<?> property : entityKey.asComplexProperties()) {
				sb.append(and);
				sb.append(toSqlIdentifier(property.getName()));
				sb.append("=");
				generateLiteralExpression(sb,Expression.literal(property.getValue()));
				and = " AND ";
			}
		} else {
			// For a single-valued key the column is the entity type's first declared key, so the
			// bare key value is compared against that one column.
			EdmProperty property = edmEntitySet.getType().findProperty(edmEntitySet.getType().getKeys().get(0));
			sb.append(toSqlIdentifier(property.getName()));
			sb.append("=");
			generateLiteralExpression(sb,Expression.literal(entityKey.asSingleValue()));
		} 
	}

	/**
	 * Without a filter no WHERE clause is written, so the statement covers the whole table.
	 */
	private void generateFilterExpression(QueryInfo queryInfo, StringBuilder sb) {
		if (queryInfo.filter != null) {
			sb.append(" WHERE ");
			generateCommonExpression(sb, queryInfo.filter);
		}
	}

	/**
	 * Recursive dispatcher that writes each node in place. Binary operators emit LHS, operator,
	 * RHS and add no parentheses of their own, so any grouping in the SQL comes from
	 * BoolParenExpression nodes produced by the OData parser. For example, (Price gt 5) and Name
	 * eq 'a' becomes (Price > 5) AND Name = 'a'. BoolMethodExpression is tested before
	 * MethodCallExpression, so boolean string functions go straight to
	 * generateBoolMethodExpression.
	 */
	private void generateCommonExpression(StringBuilder sb, CommonExpression filter) {
		if (filter instanceof NeExpression) {
			NeExpression exp = (NeExpression) filter;
			generateCommonExpression(sb, exp.getLHS());
			sb.append(" <> ");
			generateCommonExpression(sb, exp.getRHS());
		} else if (filter instanceof NotExpression) {
			NotExpression exp = (NotExpression) filter;
			sb.append(" NOT ");
			generateCommonExpression(sb, exp.getExpression());
		} else if (filter instanceof LtExpression) {
			LtExpression exp = (LtExpression) filter;
			generateCommonExpression(sb, exp.getLHS());
			sb.append(" < ");
			generateCommonExpression(sb, exp.getRHS());
		} else if (filter instanceof IsofExpression) {
			// TODO: implement isof
			// Checks whether the item represented by the entity or entity collection of the first operand is an instance of the subtype specified by the second operand.
			throw new UnsupportedOperationException("isof is not supported");
		} else if (filter instanceof EqExpression) {
			EqExpression exp = (EqExpression) filter;
			generateCommonExpression(sb, exp.getLHS());
			sb.append(" = ");
			generateCommonExpression(sb, exp.getRHS());
		} else if (filter instanceof BoolParenExpression) {
			BoolParenExpression exp = (BoolParenExpression) filter;
			sb.append("(");
			generateCommonExpression(sb, exp.getExpression());
			sb.append(")");
		} else if (filter instanceof BoolMethodExpression) {
			BoolMethodExpression exp = (BoolMethodExpression) filter;
			generateBoolMethodExpression(sb, exp);
		} else if (filter instanceof OrExpression) {
			OrExpression exp = (OrExpression) filter;
			generateCommonExpression(sb, exp.getLHS());
			sb.append(" OR ");
			generateCommonExpression(sb, exp.getRHS());
		} else if (filter instanceof AndExpression) {
			AndExpression exp = (AndExpression) filter;
			generateCommonExpression(sb, exp.getLHS());
			sb.append(" AND ");
			generateCommonExpression(sb, exp.getRHS());
		} else if (filter instanceof GtExpression) {
			GtExpression exp = (GtExpression) filter;
			generateCommonExpression(sb, exp.getLHS());
			sb.append(" > ");
			generateCommonExpression(sb, exp.getRHS());
		} else if (filter instanceof GeExpression) {
			GeExpression exp = (GeExpression) filter;
			generateCommonExpression(sb, exp.getLHS());
			sb.append(" >= ");
			generateCommonExpression(sb, exp.getRHS());
		} else if (filter instanceof LeExpression) {
			LeExpression exp = (LeExpression) filter;
			generateCommonExpression(sb, exp.getLHS());
			sb.append(" <= ");
			generateCommonExpression(sb, exp.getRHS());
		} else if (filter instanceof NegateExpression) {
			NegateExpression exp = (NegateExpression) filter;
			sb.append("-");
			generateCommonExpression(sb, exp.getExpression());
		} else if (filter instanceof EntitySimpleProperty) {
			EntitySimpleProperty exp = (EntitySimpleProperty) filter;
			sb.append(toSqlIdentifier(exp.getPropertyName()));
		} else if (filter instanceof MethodCallExpression) {
			MethodCallExpression exp = (MethodCallExpression) filter;
			generateMethodCallExpression(sb, exp);
		} else if (filter instanceof SubExpression) {
			SubExpression exp = (SubExpression) filter;
			generateCommonExpression(sb, exp.getLHS());
			sb.append(" - ");
			generateCommonExpression(sb, exp.getRHS());
		} else if (filter instanceof AddExpression) {
			AddExpression exp = (AddExpression) filter;
			generateCommonExpression(sb, exp.getLHS());
			sb.append(" + ");
			generateCommonExpression(sb, exp.getRHS());
		} else if (filter instanceof ModExpression) {
			ModExpression exp = (ModExpression) filter;
			generateCommonExpression(sb, exp.getLHS());
			sb.append(" % ");
			generateCommonExpression(sb, exp.getRHS());
		} else if (filter instanceof MulExpression) {
			MulExpression exp = (MulExpression) filter;
			generateCommonExpression(sb, exp.getLHS());
			sb.append(" * ");
			generateCommonExpression(sb, exp.getRHS());
		} else if (filter instanceof OrderByExpression) {
			// Sort terms belong to generateOrderByExpression; an OrderByExpression reached inside
			// a filter tree is rejected here.
			throw new IllegalStateException("ORDER BY not allowed in filter expression");
		} else if (filter instanceof LiteralExpression) {
			LiteralExpression exp = (LiteralExpression) filter;
			generateLiteralExpression(sb, exp);
		} else if (filter instanceof DivExpression) {
			DivExpression exp = (DivExpression) filter;
			generateCommonExpression(sb, exp.getLHS());
			sb.append(" / ");
			generateCommonExpression(sb, exp.getRHS());
		} else if (filter instanceof CastExpression) {
			CastExpression exp = (CastExpression) filter;
			generateCastExpression(sb, exp);
		}
	}

	/**
	 * Resolves the OData type name with EdmType.getSimple. A name it does not recognise is
	 * reported as 400 Bad Request. A recognised type is mapped through ODTypeConverter to a
	 * DataType and then to the JDBC type name that JdbcDataTypes picks for it.
	 */
	private void generateCastExpression(StringBuilder sb, CastExpression exp) {
		sb.append("CAST (");
		generateCommonExpression(sb, exp.getExpression());
		sb.append(" AS ");
		EdmType edmType = EdmType.getSimple(exp.getType());
		if (edmType == null) {
			throw new WebApplicationException(new RuntimeException("Unknown type in cast "+exp.getType()), Status.BAD_REQUEST);
		}
		DataType dataType = ODTypeConverter.toDataType(edmType);
		sb.append(JdbcDataTypes.getBestJdbcDataTypeName(dataType));
		sb.append(")");
	}

	/**
	 * Translates the OData boolean string tests into INSTR comparisons. INSTR returns a 1-based
	 * match position and 0 when the value is absent, so substringof tests for a position above
	 * zero.
	 */
	private void generateBoolMethodExpression(StringBuilder sb,
			BoolMethodExpression filter) {
		if (filter instanceof SubstringOfMethodCallExpression) {
			SubstringOfMethodCallExpression exp = (SubstringOfMethodCallExpression) filter;
			//substringof(f1,f2) -> (INSTR(f2,f1,1)>0)
			sb.append("(INSTR(");
			generateCommonExpression(sb, exp.getTarget());
			sb.append(",");
			generateCommonExpression(sb, exp.getValue());
			sb.append(",1) > 0)");
		} else if (filter instanceof StartsWithMethodCallExpression) {
			//startswith(f1,f2) -> (INSTR(f1,f2,1)=1)
			StartsWithMethodCallExpression exp = (StartsWithMethodCallExpression) filter;
			// startswith holds only when the first match begins at position 1.
			sb.append("(INSTR(");
			generateCommonExpression(sb, exp.getTarget());
			sb.append(",");
			generateCommonExpression(sb, exp.getValue());
			sb.append(",1) = 1)");
		} else if (filter instanceof EndsWithMethodCallExpression) {
			// endswith(f1,f2):  (INSTR(f1,f2,LENGTH(f1) - LENGTH(f2) + 1) = ( LENGTH(f1) – LENGTH(f2) + 1 ) )
			EndsWithMethodCallExpression exp = (EndsWithMethodCallExpression) filter;
			// Starts the search at LENGTH(target) - LENGTH(value) + 1 and requires the match to be
			// found exactly there. For example, target 'abcde' and value 'de' give start 5 - 2 + 1
			// = 4, INSTR finds 'de' at 4, and 4 = 4 is true.
			sb.append("(INSTR(");
			generateCommonExpression(sb, exp.getTarget());
			sb.append(",");
			generateCommonExpression(sb, exp.getValue());
			sb.append(",LENGTH(");
			generateCommonExpression(sb, exp.getTarget());
			sb.append(") - LENGTH(");
			generateCommonExpression(sb, exp.getValue());
			sb.append(") + 1) = (LENGTH(");
			generateCommonExpression(sb, exp.getTarget());
			sb.append(") - LENGTH(");
			generateCommonExpression(sb, exp.getValue());
			sb.append(") + 1))");
		}
	}

	/**
	 * Maps OData string, math and date functions onto SQL functions of the same purpose, rendering
	 * every argument recursively through generateCommonExpression.
	 */
	private void generateMethodCallExpression(StringBuilder sb, MethodCallExpression filter) {
		if (filter instanceof IndexOfMethodCallExpression) {
			//indexof(f1,f2) -> (INSTR(f1,f2)-1)
			IndexOfMethodCallExpression exp = (IndexOfMethodCallExpression) filter;
			// Converts INSTR's 1-based result into OData's 0-based index. 'abc' searched for 'b'
			// gives INSTR 2, so 1; a value that is absent gives 0 - 1 = -1.
			sb.append("(INSTR(");
			generateCommonExpression(sb, exp.getTarget());
			sb.append(",");
			generateCommonExpression(sb, exp.getValue());
			sb.append(")");
			sb.append(" - 1)");
		} else if (filter instanceof SubstringMethodCallExpression) {
			//substring(f1,f2,f3) -> SUBSTRING(f1,f2+1,f3)
			SubstringMethodCallExpression exp = (SubstringMethodCallExpression) filter;
			// OData substring starts at 0 and SQL SUBSTRING at 1, hence the added + 1.
			// substring(Name,2,3) becomes SUBSTRING(Name,2+ 1,3). Without a length argument,
			// LENGTH(target) is passed, which always reaches past the end and so keeps the rest of
			// the string.
			sb.append("SUBSTRING(");
			generateCommonExpression(sb, exp.getTarget());
			sb.append(",");
			generateCommonExpression(sb, exp.getStart());
			sb.append("+ 1");
			sb.append(",");
			if (exp.getLength() == null) {
				sb.append("LENGTH(");
				generateCommonExpression(sb, exp.getTarget());
				sb.append(")");
			} else {
				generateCommonExpression(sb, exp.getLength());
			}
			sb.append(")");
		} else if (filter instanceof ToLowerMethodCallExpression) {
			ToLowerMethodCallExpression exp = (ToLowerMethodCallExpression)filter;
			sb.append("LOWER(");
			generateCommonExpression(sb, exp.getTarget());
			sb.append(")");
		} else if (filter instanceof CeilingMethodCallExpression) {
			sb.append("CEILING(");
			generateCommonExpression(sb, ((CeilingMethodCallExpression) filter).getTarget());
			sb.append(")");
		} else if (filter instanceof RoundMethodCallExpression) {
			sb.append("ROUND(");
			generateCommonExpression(sb, ((RoundMethodCallExpression) filter).getTarget());
			sb.append(")");
		} else if (filter instanceof MinuteMethodCallExpression) {
			// Hour, minute and second are extracted with EXTRACT, while year, month and day use
			// the named YEAR, MONTH and DAY functions below.
			sb.append("EXTRACT( MINUTE FROM ");
			generateCommonExpression(sb, ((MinuteMethodCallExpression) filter).getTarget());
			sb.append(")");
		} else if (filter instanceof SecondMethodCallExpression) {
			sb.append("EXTRACT( SECOND FROM ");
			generateCommonExpression(sb, ((SecondMethodCallExpression) filter).getTarget());
			sb.append(")");
		} else if (filter instanceof YearMethodCallExpression) {
			sb.append("YEAR(");
			generateCommonExpression(sb, ((YearMethodCallExpression) filter).getTarget());
			sb.append(")");
		} else if (filter instanceof BoolMethodExpression) {
			generateBoolMethodExpression(sb, (BoolMethodExpression)filter);
		} else if (filter instanceof MonthMethodCallExpression) {
			sb.append("MONTH(");
			generateCommonExpression(sb, ((MonthMethodCallExpression) filter).getTarget());
			sb.append(")");
		} else if (filter instanceof DayMethodCallExpression) {
			sb.append("DAY(");
			generateCommonExpression(sb, ((DayMethodCallExpression) filter).getTarget());
			sb.append(")");
		} else if (filter instanceof HourMethodCallExpression) {
			sb.append("EXTRACT( HOUR FROM ");
			generateCommonExpression(sb, ((HourMethodCallExpression) filter).getTarget());
			sb.append(")");
		} else if (filter instanceof ReplaceMethodCallExpression) {
			sb.append("REPLACE(");
			generateCommonExpression(sb, ((ReplaceMethodCallExpression) filter).getTarget());
			sb.append(",");
			generateCommonExpression(sb, ((ReplaceMethodCallExpression) filter).getFind());
			sb.append(",");
			generateCommonExpression(sb, ((ReplaceMethodCallExpression) filter).getReplace());
			sb.append(")");
		} else if (filter instanceof ConcatMethodCallExpression) {
			sb.append("CONCAT(");
			generateCommonExpression(sb, ((ConcatMethodCallExpression) filter).getLHS());
			sb.append(",");
			generateCommonExpression(sb, ((ConcatMethodCallExpression) filter).getRHS());
			sb.append(")");
		} else if (filter instanceof ToUpperMethodCallExpression) {
			sb.append("UPPER(");
			generateCommonExpression(sb, ((ToUpperMethodCallExpression) filter).getTarget());
			sb.append(")");
		} else if (filter instanceof FloorMethodCallExpression) {
			sb.append("FLOOR(");
			generateCommonExpression(sb, ((FloorMethodCallExpression) filter).getTarget());
			sb.append(")");
		} else if (filter instanceof TrimMethodCallExpression) {
			sb.append("TRIM(");
			generateCommonExpression(sb, ((TrimMethodCallExpression) filter).getTarget());
			sb.append(")");
		} else if (filter instanceof LengthMethodCallExpression) {
			LengthMethodCallExpression exp = (LengthMethodCallExpression)filter;
			sb.append("LENGTH(");
			generateCommonExpression(sb, exp.getTarget());
			sb.append(")");
		}
	}

	/**
	 * Writes each literal as SQL text. Numeric, binary and timestamp values are formatted through
	 * the toString of a JdbcDataTypes Value, so their spelling follows that class rather than
	 * Java's default formatting.
	 */
	private void generateLiteralExpression(StringBuilder sb, LiteralExpression filter) {
		if (filter instanceof BooleanLiteral) {
			if (((BooleanLiteral)filter).getValue()) {
				// Booleans become (1=1) and (1=0), so a true or false literal can stand wherever a
				// predicate is expected.
				sb.append("(1=1)");
			} else {
				sb.append("(1=0)");
			}
		} else if (filter instanceof StringLiteral) {
			// For example, O'Brien is written as 'O''Brien', which keeps the quote inside the
			// string literal instead of closing it.
			String value = ((StringLiteral)filter).getValue();
			value = value.replace( "'", "''" );  //escape single quotes within string literal.
			sb.append("'");
			sb.append(value);
			sb.append("'");

		} else if (filter instanceof DoubleLiteral) {
			Value value = JdbcDataTypes.DOUBLE.createValue();
			value.setDouble(((DoubleLiteral)filter).getValue());
			sb.append(value.toString());

		} else if (filter instanceof NullLiteral) {
			sb.append("NULL");
		} else if (filter instanceof DecimalLiteral) {
			Value value = JdbcDataTypes.DECIMAL.createValue();
			value.setBigDecimal(((DecimalLiteral)filter).getValue());
			sb.append(value.toString());

		} else if (filter instanceof BinaryLiteral) {
			Value value = JdbcDataTypes.BINARY.createValue();
			value.setByteArray(((BinaryLiteral)filter).getValue());
			sb.append(value.toString());

		} else if (filter instanceof SingleLiteral) {
			Value value = JdbcDataTypes.FLOAT.createValue();
			value.setFloat((((SingleLiteral)filter).getValue()));
			sb.append(value.toString());

		} else if (filter instanceof DateTimeOffsetLiteral) {
			// The offset date-time is converted to a GregorianCalendar and stored in a TIMESTAMP
			// value; its text is wrapped in quotes here, because the Value's own string form is
			// not quoted.
			Value value = JdbcDataTypes.TIMESTAMP.createValue();
			value.setCalendar((((DateTimeOffsetLiteral)filter).getValue()).toGregorianCalendar());
			sb.append("'");
			sb.append(value.toString());
			sb.append("'");
		} else if (filter instanceof Int64Literal) {
			// 64-bit and byte values are appended as plain Java numbers with no conversion through
			// a Value.
			sb.append(((Int64Literal)filter).getValue());
		} else if (filter instanceof ByteLiteral) {
			sb.append(((ByteLiteral)filter).getValue());
		} else if (filter instanceof DateTimeLiteral) {
			Value value = JdbcDataTypes.TIMESTAMP.createValue();
			// A local date-time is first turned into a DateTime and then into a calendar, and is
			// then quoted exactly like the offset form above.
			value.setCalendar((((DateTimeLiteral)filter).getValue()).toDateTime().toGregorianCalendar());
			sb.append("'");
			sb.append(value.toString());
			sb.append("'");
		} else if (filter instanceof IntegralLiteral) {
			sb.append(((IntegralLiteral)filter).getValue());
		} else if (filter instanceof GuidLiteral) {
			// A GUID is written as its string form inside single quotes.
			sb.append("'");
			sb.append(((GuidLiteral)filter).getValue().toString());
			sb.append("'");
		}
	}
	
	/**
	 * Every column name in the generated SQL passes through here, so any change to identifier
	 * spelling or quoting belongs in ParserUtil.convert.
	 */
	private String toSqlIdentifier(String s) {
		return ParserUtil.convert(s);
	}

	private void generateTableExpression(StringBuilder sb) {
		Path p = new Path(containerPath,edmEntitySet.getName());
		sb.append(p.toDottedSqlString(3));
	}

}
