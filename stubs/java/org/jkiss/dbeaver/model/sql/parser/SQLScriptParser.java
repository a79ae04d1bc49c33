/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.sql.parser;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.sql.SQLQuery;

public final class SQLScriptParser {
    private SQLScriptParser() {
    }

    /**
     * Splits a script at the semicolons outside quotes ('', "", ``), line comments (--) and block
     * comments. Pieces holding nothing but whitespace and comments are dropped; the rest are trimmed.
     */
    public static List<SQLQuery> parseScript(DBPDataSource dataSource, String script) {
        List<SQLQuery> queries = new ArrayList<>();
        int start = 0;
        boolean hasCode = false;
        for (int i = 0; i < script.length(); i++) {
            char c = script.charAt(i);
            if (c == '\'' || c == '"' || c == '`') {
                // A doubled quote closes the literal and opens it again at once.
                int end = script.indexOf(c, i + 1);
                i = end < 0 ? script.length() : end;
                hasCode = true;
            } else if (script.startsWith("--", i)) {
                int end = script.indexOf('\n', i);
                i = end < 0 ? script.length() : end;
            } else if (script.startsWith("/*", i)) {
                int end = script.indexOf("*/", i + 2);
                i = end < 0 ? script.length() : end + 1;
            } else if (c == ';') {
                addQuery(queries, script.substring(start, i), hasCode);
                start = i + 1;
                hasCode = false;
            } else if (!Character.isWhitespace(c)) {
                hasCode = true;
            }
        }
        addQuery(queries, script.substring(start), hasCode);
        return queries;
    }

    private static void addQuery(List<SQLQuery> queries, String text, boolean hasCode) {
        if (hasCode) {
            queries.add(new SQLQuery(text.strip()));
        }
    }
}
