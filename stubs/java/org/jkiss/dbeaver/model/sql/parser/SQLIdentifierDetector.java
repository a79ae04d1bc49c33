/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.sql.parser;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.model.sql.SQLDialect;

public class SQLIdentifierDetector {
    private final String quote;

    public SQLIdentifierDetector(SQLDialect dialect) {
        this.quote = dialect.getIdentifierQuoteString();
    }

    /**
     * Splits a qualified name at the dots outside the dialect's quotes; quotes are stripped and
     * doubled quotes unescaped.
     */
    public String[] splitIdentifier(String identifier) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        int i = 0;
        while (i < identifier.length()) {
            if (quote != null && !quote.isBlank() && identifier.startsWith(quote, i)) {
                if (quoted && identifier.startsWith(quote, i + quote.length())) {
                    part.append(quote);
                    i += quote.length();
                } else {
                    quoted = !quoted;
                }
                i += quote.length();
            } else {
                char c = identifier.charAt(i++);
                if (c == '.' && !quoted) {
                    parts.add(part.toString());
                    part.setLength(0);
                } else {
                    part.append(c);
                }
            }
        }
        parts.add(part.toString());
        return parts.toArray(String[]::new);
    }
}
