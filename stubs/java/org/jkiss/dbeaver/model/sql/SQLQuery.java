/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.sql;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;

/**
 * One query of a script, parsed by JSqlParser when it can be.
 */
public class SQLQuery {
    private final String text;
    private final Statement statement;
    private long resultSetOffset;
    private long resultSetMaxRows;

    public SQLQuery(String text) {
        this.text = text;
        Statement parsed;
        try {
            parsed = CCJSqlParserUtil.parse(text);
        } catch (JSQLParserException e) {
            parsed = null;
        }
        this.statement = parsed;
    }

    public String getText() {
        return text;
    }

    /** The parsed statement, or null when JSqlParser cannot parse the text. */
    public Statement getStatement() {
        return statement;
    }

    /** Rows to skip and rows to return at most (0: no limit). */
    public void setResultSetLimit(long offset, long maxRows) {
        this.resultSetOffset = offset;
        this.resultSetMaxRows = maxRows;
    }

    public long getResultSetOffset() {
        return resultSetOffset;
    }

    public long getResultSetMaxRows() {
        return resultSetMaxRows;
    }
}
