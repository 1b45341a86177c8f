package CyleLia;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.Offset;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Top;
import net.sf.jsqlparser.util.deparser.ExpressionDeParser;
import net.sf.jsqlparser.util.deparser.SelectDeParser;

/**
 * A parsed SELECT on one table of the cache database. Its SQL names the stored table and columns
 * (found without regard to case), takes its literals as parameters and leaves LIMIT, OFFSET and
 * TOP to the dialect, which reads them from getLimits().
 */
public class SelectQuery {
    private final PlainSelect select;
    private final String table;
    private final Map<String, String> columns;
    private final List<Object> parameters = new ArrayList<Object>();

    /** columns maps the names a query may use to the stored names; a case-insensitive map fits. */
    public SelectQuery(PlainSelect select, String table, Map<String, String> columns) {
        this.select = select;
        this.table = table;
        this.columns = columns;
    }

    /** The limits of LIMIT/TOP and OFFSET, or null when neither is given. */
    public QueryLimits getLimits() {
        Limit limit = select.getLimit();
        long rows = number(select.getTop() != null ? select.getTop().getExpression() : limit != null ? limit.getRowCount() : null);
        long offset = number(select.getOffset() != null ? select.getOffset().getOffset() : limit != null ? limit.getOffset() : null);
        return rows > 0 || offset > 0 ? new QueryLimits(rows, offset) : null;
    }

    private static long number(Expression e) {
        return e instanceof LongValue ? ((LongValue) e).getValue() : 0;
    }

    /** The values of the ? marks of the last toSql, in order. */
    public List<Object> getParameters() {
        return parameters;
    }

    /** The query without its limits, names quoted by quoter, literals as ? marks. */
    public String toSql(IdentifierQuoter quoter) {
        StringBuilder buf = new StringBuilder();
        parameters.clear();
        ExpressionDeParser expressions = new ExpressionDeParser() {
            @Override
            public <S> StringBuilder visit(Column column, S context) {
                String name = columns.get(column.getColumnName());
                // A name that is no column (an alias, TRUE) stays as written.
                return builder.append(name == null ? column.getColumnName() : quoter.quote(name));
            }

            @Override
            public <S> StringBuilder visit(StringValue value, S context) {
                return parameter(value.getNotExcapedValue());
            }

            @Override
            public <S> StringBuilder visit(LongValue value, S context) {
                return parameter(value.getValue());
            }

            @Override
            public <S> StringBuilder visit(DoubleValue value, S context) {
                return parameter(value.getValue());
            }

            private StringBuilder parameter(Object value) {
                parameters.add(value);
                return builder.append('?');
            }
        };
        SelectDeParser selects = new SelectDeParser(expressions, buf) {
            @Override
            public <S> StringBuilder visit(Table from, S context) {
                builder.append(quoter.quote(table));
                return from.getAlias() == null ? builder : builder.append(from.getAlias());
            }
        };
        expressions.setSelectVisitor(selects);
        expressions.setBuilder(buf);
        Limit limit = select.getLimit();
        Offset offset = select.getOffset();
        Top top = select.getTop();
        select.setLimit(null);
        select.setOffset(null);
        select.setTop(null);
        try {
            selects.visit(select, null);
        } finally {
            select.setLimit(limit);
            select.setOffset(offset);
            select.setTop(top);
        }
        return buf.toString();
    }
}
