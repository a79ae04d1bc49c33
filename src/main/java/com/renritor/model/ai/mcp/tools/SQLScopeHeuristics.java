/*
 * Splits a query text into tokens and walks them with keyword rules to collect the table, routine
 * and collection names it references, in first-seen order. tokenize drops comments, turns
 * dollar-quoted and q-quoted bodies into ordinary single-quoted tokens, and keeps quoted
 * identifiers whole. extractTableNames tracks parenthesis depth, statement starts, WITH aliases
 * and INDEX/TRIGGER and RENAME flags to decide when a name follows a table keyword, and readName
 * joins dotted parts. Text opening with "db." goes to extractMongoCollections instead, and dynamic
 * SQL inside literals is rescanned recursively.
 */
package com.renritor.model.ai.mcp.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Token-based heuristics that find the table, routine and collection names referenced by a query text.
 */
public final class SQLScopeHeuristics {
    /**
     * A letter, underscore, $, # or @ followed by letters, digits or those symbols; the tokenizer
     * emits such words, but isName still rejects those starting with @ or $.
     */
    private static final Pattern WORD = Pattern.compile("[\\p{L}_$#@][\\p{L}\\p{N}_$#@]*");
    /**
     * Matches $$ or a tagged opener such as $body$; the same text must close the literal.
     */
    private static final Pattern DOLLAR_QUOTE = Pattern.compile("\\$(?:[A-Za-z_][A-Za-z_0-9]*)?\\$");
    /**
     * After any of these keywords the next name is read as a table or routine; isName also refuses
     * them as names.
     */
    private static final Set<String> TABLE_PREFIXES = Set.of(
        "FROM", "JOIN", "UPDATE", "INTO", "USING", "TABLE", "VIEW", "REFERENCES",
        "TRUNCATE", "DESCRIBE", "DESC", "COPY", "ANALYZE", "OPTIMIZE", "REPAIR",
        "CALL", "EXEC", "EXECUTE");
    /**
     * Skipped between a prefix and its name, so DROP TABLE IF EXISTS t reads t; TABLE is listed
     * here too, so TRUNCATE TABLE t skips the second keyword.
     */
    private static final Set<String> MODIFIERS = Set.of(
        "IF", "NOT", "EXISTS", "ONLY", "LATERAL", "LOW_PRIORITY", "IGNORE", "OVERWRITE", "TABLE");
    /**
     * These close a comma-separated table list at the current depth, so in FROM a ORDER BY c, d
     * the comma before d reads nothing.
     */
    private static final Set<String> END_FROM = Set.of(
        "WHERE", "GROUP", "ORDER", "HAVING", "LIMIT", "OFFSET", "FETCH", "SET", "VALUES",
        "RETURNING", "UNION", "EXCEPT", "INTERSECT", "QUALIFY", "WINDOW");
    /**
     * Never accepted as names, so EXECUTE IMMEDIATE reads no name and the literal after IMMEDIATE
     * is rescanned instead.
     */
    private static final Set<String> NOT_NAMES = Set.of(
        "SELECT", "WITH", "AS", "ON", "TO", "FOR", "BY", "INNER", "OUTER", "LEFT", "RIGHT",
        "FULL", "CROSS", "NATURAL", "PARTITION", "DEFAULT", "FUNCTION", "PROCEDURE", "IMMEDIATE",
        "STDIN", "STDOUT", "OUTFILE", "DUMPFILE", "CASCADE", "RESTRICT", "NO", "ACTION");
    /**
     * Looked up only when the name is directly followed by "(", as in FROM UNNEST(arr), and then
     * not reported.
     */
    private static final Set<String> INLINE_TABLE_FUNCTIONS = Set.of(
        "UNNEST", "JSON_TABLE", "OPENJSON", "GENERATE_SERIES", "GENERATOR", "FLATTEN",
        "JSONB_TO_RECORDSET");

    private SQLScopeHeuristics() {
    }

    /**
     * Starts at recursion level zero; the result keeps the names' original case and quoting, in
     * first-seen order.
     */
    public static Set<String> extractTableNames(String sql) {
        return extractTableNames(sql, 0);
    }

    private static Set<String> extractTableNames(String sql, int recursion) {
        List<String> tokens = tokenize(sql);
        Set<String> names = new LinkedHashSet<>();
        // Queries starting with "db." are treated as MongoDB shell scripts
        if (tokens.size() > 1 && tokens.getFirst().equals("db") && tokens.get(1).equals(".")) {
            extractMongoCollections(tokens, names);
            return names;
        }

        // fromDepths holds depths where a comma starts another table; scalarFromDepths holds
        // depths opened by EXTRACT(, TRIM( and similar, where FROM is not a table keyword;
        // commonTables holds WITH aliases keyed by the depth that declared them.
        Set<Integer> fromDepths = new HashSet<>();
        Set<Integer> scalarFromDepths = new HashSet<>();
        Map<Integer, Set<String>> commonTables = new HashMap<>();
        // Computed once over the whole text, across all statements; it gates the qualified-routine
        // check at the end of the loop.
        boolean select = tokens.stream().anyMatch(token -> token.equalsIgnoreCase("SELECT"));
        int depth = 0;
        boolean indexOrTrigger = false;
        boolean rename = false;
        // Index of the first token of the current statement, used by the DESC, RENAME and
        // ALTER/CREATE checks.
        int statementStart = 0;

        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            // Locale.ROOT keeps the upper-casing independent of the default locale's case rules.
            String keyword = token.toUpperCase(Locale.ROOT);
            // Dynamic SQL passed as a string literal is parsed recursively
            if (token.startsWith("'") && i > 0 && recursion < 8 && Set.of(
                "EXEC", "EXECUTE", "IMMEDIATE", "DO", "AS").contains(tokens.get(i - 1).toUpperCase(Locale.ROOT))) {
                // Strips the outer quotes and turns doubled quotes back into one, so EXECUTE
                // 'SELECT * FROM t' adds t; nesting stops after eight levels.
                names.addAll(extractTableNames(token.substring(1, token.length() - 1).replace("''", "'"), recursion + 1));
            }

            if (token.equals("(")) {
                depth++;
                if (i > 0 && Set.of("EXTRACT", "TRIM", "SUBSTRING", "SUBSTR")
                    .contains(tokens.get(i - 1).toUpperCase(Locale.ROOT))) {
                    // The depth after the increment is recorded, so in EXTRACT(YEAR FROM d) the
                    // FROM sits at exactly that depth and is skipped.
                    scalarFromDepths.add(depth);
                }
                continue;
            }
            if (token.equals(")")) {
                // State for the inner depth is dropped before leaving it; Math.max keeps an
                // unmatched ")" from making depth negative.
                fromDepths.remove(depth);
                scalarFromDepths.remove(depth);
                commonTables.remove(depth);
                depth = Math.max(0, depth - 1);
                continue;
            }
            if (token.equals(";")) {
                fromDepths.clear();
                scalarFromDepths.clear();
                commonTables.clear();
                depth = 0;
                indexOrTrigger = false;
                rename = false;
                // Statement-local state resets here, so INDEX, RENAME and WITH aliases never leak
                // into the next statement.
                statementStart = i + 1;
                continue;
            }

            if (keyword.equals("WITH")) {
                // Aliases are stored at the current depth, but i is not advanced, so the CTE
                // bodies are still scanned and their tables reported.
                commonTables.computeIfAbsent(depth, ignored -> new HashSet<>())
                    .addAll(readCommonTables(tokens, i + 1));
                continue;
            }

            // USE, FORCE and IGNORE INDEX (...) are index hints in a query, not an index definition.
            if ((keyword.equals("INDEX") || keyword.equals("TRIGGER")) && (i == 0 ||
                !Set.of("USE", "FORCE", "IGNORE").contains(tokens.get(i - 1).toUpperCase(Locale.ROOT)))) {
                // Makes ON a table prefix and USING not, so CREATE INDEX ix ON t USING btree (c)
                // reports only t.
                indexOrTrigger = true;
                continue;
            }
            if (keyword.equals("RENAME")) {
                // TO names a table in RENAME TABLE a TO b, RENAME a TO b and RENAME TO b, but a
                // column in ALTER TABLE t RENAME [COLUMN] a TO b and ALTER COLUMN a RENAME TO b.
                rename = i == statementStart || i + 1 < tokens.size() && tokens.get(i + 1).equalsIgnoreCase("TO") &&
                    !(i > 1 && tokens.get(i - 2).equalsIgnoreCase("COLUMN"));
                continue;
            }
            if (TABLE_PREFIXES.contains(keyword) || keyword.equals("ON") && indexOrTrigger ||
                keyword.equals("TO") && rename || token.equals(",") && fromDepths.contains(depth)) {
                // A keyword after "." is the last part of a qualified name, as in s.update, not a
                // clause.
                if (i > 0 && tokens.get(i - 1).equals(".")) {
                    continue;
                }
                if (keyword.equals("FROM") && scalarFromDepths.contains(depth)) {
                    continue;
                }
                if (keyword.equals("USING") && indexOrTrigger) {
                    continue;
                }
                // DESC or DESCRIBE names a table only when it starts the statement; elsewhere, as
                // in ORDER BY c DESC, it is a sort direction.
                if ((keyword.equals("DESC") || keyword.equals("DESCRIBE")) && i != statementStart) {
                    continue;
                }
                // FOR UPDATE, DO UPDATE and KEY UPDATE are locking or upsert clauses, not update
                // targets.
                if (keyword.equals("UPDATE") && i > 0 && Set.of("FOR", "DO", "KEY")
                    .contains(tokens.get(i - 1).toUpperCase(Locale.ROOT))) {
                    continue;
                }
                int start = i + 1;
                while (start < tokens.size() &&
                    MODIFIERS.contains(tokens.get(start).toUpperCase(Locale.ROOT))) {
                    start++;
                }
                // A null result, as for FROM ( starting a subquery, leaves i in place so the
                // following tokens are still scanned.
                Name name = readName(tokens, start);
                if (name != null) {
                    boolean inlineFunction = name.end() < tokens.size() &&
                        tokens.get(name.end()).equals("(") &&
                        INLINE_TABLE_FUNCTIONS.contains(name.text().toUpperCase(Locale.ROOT));
                    // Checks the aliases of every depth still open, compared through aliasKey, so
                    // WITH c AS (...) SELECT * FROM C is not reported.
                    if (!inlineFunction && commonTables.values().stream()
                        .noneMatch(aliases -> aliases.contains(aliasKey(name.text())))) {
                        names.add(name.text());
                    }
                    // Moves to the name's last token; the loop increment then lands on the token
                    // after it.
                    i = name.end() - 1;
                }
                // Only these prefixes let a following comma at the same depth introduce another
                // table. In ALTER TABLE and CREATE TABLE, commas separate actions and columns.
                if (keyword.equals("FROM") || keyword.equals("UPDATE") || keyword.equals("TABLE") &&
                    !Set.of("ALTER", "CREATE").contains(tokens.get(statementStart).toUpperCase(Locale.ROOT))) {
                    fromDepths.add(depth);
                }
                continue;
            }
            if (END_FROM.contains(keyword)) {
                fromDepths.remove(depth);
                continue;
            }
            // Qualified routine calls inside SELECT statements
            if (!select || !isName(token) || i > 0 && tokens.get(i - 1).equals(".") ||
                i + 1 >= tokens.size() || !tokens.get(i + 1).equals(".")) {
                continue;
            }
            Name routine = readName(tokens, i);
            if (routine != null && routine.end() < tokens.size() &&
                tokens.get(routine.end()).equals("(")) {
                names.add(routine.text());
                i = routine.end() - 1;
            }
        }
        return names;
    }

    /**
     * Reads name [(columns)] AS [NOT] [MATERIALIZED] (body) entries separated by commas, stopping
     * at the first mismatch and returning the aliases found so far.
     */
    private static Set<String> readCommonTables(List<String> tokens, int start) {
        Set<String> aliases = new HashSet<>();
        int i = start;
        if (i < tokens.size() && tokens.get(i).equalsIgnoreCase("RECURSIVE")) {
            i++;
        }
        while (i < tokens.size() && isName(tokens.get(i))) {
            String alias = tokens.get(i++);
            if (i < tokens.size() && tokens.get(i).equals("(")) {
                i = skipParentheses(tokens, i);
            }
            if (i >= tokens.size() || !tokens.get(i++).equalsIgnoreCase("AS")) {
                break;
            }
            while (i < tokens.size() &&
                Set.of("NOT", "MATERIALIZED").contains(tokens.get(i).toUpperCase(Locale.ROOT))) {
                i++;
            }
            if (i >= tokens.size() || !tokens.get(i).equals("(")) {
                break;
            }
            // The alias counts only once its parenthesised body is seen.
            aliases.add(aliasKey(alias));
            i = skipParentheses(tokens, i);
            if (i >= tokens.size() || !tokens.get(i++).equals(",")) {
                break;
            }
        }
        return aliases;
    }

    /**
     * Quoted names are compared exactly, unquoted ones upper-cased, so cte and CTE share a key but
     * "cte" keeps its quotes.
     */
    private static String aliasKey(String name) {
        return name.startsWith("\"") || name.startsWith("`") || name.startsWith("[")
            ? name
            : name.toUpperCase(Locale.ROOT);
    }

    /**
     * Expects start at "(" and returns the index after its matching ")", or the token count when
     * the parentheses never balance.
     */
    private static int skipParentheses(List<String> tokens, int start) {
        int nesting = 0;
        for (int i = start; i < tokens.size(); i++) {
            if (tokens.get(i).equals("(")) {
                nesting++;
            } else if (tokens.get(i).equals(")") && --nesting == 0) {
                return i + 1;
            }
        }
        return tokens.size();
    }

    /**
     * Joins parts separated by one or two dots, so tokens dbo . orders ( from index 0 give
     * dbo.orders with end 3, and a..b keeps its double dot; a dot not followed by a name, as in
     * t.*, yields null.
     */
    private static Name readName(List<String> tokens, int start) {
        if (start >= tokens.size() || !isName(tokens.get(start))) {
            return null;
        }
        StringBuilder name = new StringBuilder(tokens.get(start));
        int end = start + 1;
        while (end < tokens.size() && tokens.get(end).equals(".")) {
            name.append('.');
            end++;
            if (end < tokens.size() && tokens.get(end).equals(".")) {
                name.append('.');
                end++;
            }
            if (end >= tokens.size() || !isName(tokens.get(end))) {
                return null;
            }
            name.append(tokens.get(end++));
        }
        return new Name(name.toString(), end);
    }

    private static boolean isName(String token) {
        // Quoted identifiers always count as names; single-quoted string literals never do.
        if (token.startsWith("\"") || token.startsWith("`") || token.startsWith("[")) {
            return true;
        }
        String keyword = token.toUpperCase(Locale.ROOT);
        return !token.startsWith("@") && !token.startsWith("$") && WORD.matcher(token).matches() &&
            !TABLE_PREFIXES.contains(keyword) && !END_FROM.contains(keyword) &&
            !MODIFIERS.contains(keyword) && !NOT_NAMES.contains(keyword);
    }

    /**
     * Handles each db . occurrence separately: an optional getSiblingDB('x'). adds a quoted
     * database prefix, the collection comes from getCollection('c') or db.c., and the following
     * keys are scanned for collections named in commands and aggregation stages.
     */
    private static void extractMongoCollections(List<String> tokens, Set<String> names) {
        for (int i = 0; i + 3 < tokens.size(); i++) {
            if (!tokens.get(i).equals("db") || !tokens.get(i + 1).equals(".")) {
                continue;
            }
            int member = i + 2;
            String database = "";
            // Needs exactly getSiblingDB ( literal ) . so the collection token sits five places
            // further on.
            if (tokens.get(member).equals("getSiblingDB") && member + 5 < tokens.size() &&
                tokens.get(member + 1).equals("(") && tokens.get(member + 3).equals(")") &&
                tokens.get(member + 4).equals(".")) {
                database = quotedStringIdentifier(tokens.get(member + 2));
                if (database == null) {
                    continue;
                }
                database += ".";
                member += 5;
            }

            String collection = tokens.get(member);
            if (collection.equals("getCollection") && member + 3 < tokens.size() &&
                tokens.get(member + 1).equals("(") && tokens.get(member + 3).equals(")")) {
                String identifier = quotedStringIdentifier(tokens.get(member + 2));
                if (identifier != null) {
                    names.add(database + identifier);
                }
            } else if (isName(collection) && member + 2 < tokens.size() && tokens.get(member + 1).equals(".")) {
                names.add(database + collection);
            }

            boolean command = collection.equals("runCommand");
            // The method name sits two tokens after db.c or five after getCollection('c'), e.g.
            // getCollection('c').aggregate.
            boolean aggregation = member + 2 < tokens.size() && tokens.get(member + 2).equals("aggregate") ||
                member + 5 < tokens.size() && tokens.get(member + 5).equals("aggregate");
            // Stack of document owners: the key whose value is the enclosing document
            List<String> owners = new ArrayList<>();
            for (int keyIndex = member; keyIndex + 2 < tokens.size(); keyIndex++) {
                String key = tokens.get(keyIndex);
                // The next db . occurrence ends this scan because the outer loop visits it itself.
                if (key.equals(";") || key.equals("db") && tokens.get(keyIndex + 1).equals(".")) {
                    break;
                }
                if (key.equals("{")) {
                    // A document given as a value is owned by its key, so in {$lookup: {from:
                    // 'inv'}} the inner document's owner is $lookup; the top-level runCommand
                    // document is tagged $command.
                    owners.add(keyIndex > 1 && tokens.get(keyIndex - 1).equals(":")
                        ? mongoKey(tokens.get(keyIndex - 2))
                        : owners.isEmpty() && command ? "$command" : "");
                    continue;
                }
                if (key.equals("}")) {
                    if (!owners.isEmpty()) {
                        owners.removeLast();
                    }
                    continue;
                }
                key = mongoKey(key);
                String owner = owners.isEmpty() ? "" : owners.getLast();
                boolean commandCollection = owner.equals("$command") &&
                    Set.of("find", "aggregate", "count", "distinct", "insert", "update", "delete", "findAndModify")
                        .contains(key);
                // An aggregate command turns on stage detection for the keys that follow it.
                if (commandCollection && key.equals("aggregate")) {
                    aggregation = true;
                }
                // An empty owner is a document not given as a key's value, such as a stage inside
                // the pipeline array, where $out, $merge and $unionWith take the collection
                // directly.
                boolean stageCollection = aggregation && (
                    Set.of("$lookup", "$graphLookup").contains(owner) && key.equals("from") ||
                    owner.equals("$unionWith") && key.equals("coll") ||
                    owner.equals("$merge") && key.equals("into") ||
                    owner.isEmpty() && Set.of("$out", "$merge", "$unionWith").contains(key));
                // Only a quoted string value is reported; other values make quotedStringIdentifier
                // return null.
                if (tokens.get(keyIndex + 1).equals(":") && (commandCollection || stageCollection)) {
                    String identifier = quotedStringIdentifier(tokens.get(keyIndex + 2));
                    if (identifier != null) {
                        names.add(database + identifier);
                    }
                }
            }
        }
    }

    private static String mongoKey(String token) {
        return token.startsWith("\"") || token.startsWith("'")
            ? token.substring(1, token.length() - 1)
            : token;
    }

    /**
     * Re-quotes a single- or double-quoted literal as a double-quoted identifier, so 'it''s'
     * becomes "it's"; literals holding a backslash are refused.
     */
    private static String quotedStringIdentifier(String token) {
        if (token.length() < 2 || (!token.startsWith("'") && !token.startsWith("\"")) ||
            token.contains("\\")) {
            return null;
        }
        String quote = token.substring(0, 1);
        String name = token.substring(1, token.length() - 1).replace(quote + quote, quote);
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static List<String> tokenize(String sql) {
        List<String> tokens = new ArrayList<>();
        Matcher word = WORD.matcher(sql);
        Matcher dollarQuote = DOLLAR_QUOTE.matcher(sql);
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            // The line break itself is then skipped as whitespace.
            if (sql.startsWith("--", i) || sql.startsWith("//", i)) {
                while (i < sql.length() && sql.charAt(i) != '\n' && sql.charAt(i) != '\r') {
                    i++;
                }
                continue;
            }
            if (sql.startsWith("/*!", i) || sql.startsWith("/*M!", i)) {
                i += sql.startsWith("/*!", i) ? 3 : 4;
                while (i < sql.length() && Character.isDigit(sql.charAt(i))) {
                    i++;
                }
                continue;
            }
            // Nested block comments are counted, and an unclosed one runs to the end of the text.
            if (sql.startsWith("/*", i)) {
                int nesting = 1;
                i += 2;
                while (i < sql.length() && nesting > 0) {
                    if (sql.startsWith("/*", i)) {
                        nesting++;
                        i += 2;
                    } else if (sql.startsWith("*/", i)) {
                        nesting--;
                        i += 2;
                    } else {
                        i++;
                    }
                }
                continue;
            }
            // An unterminated literal stops tokenizing
            if (c == '$' && dollarQuote.region(i, sql.length()).lookingAt()) {
                String delimiter = dollarQuote.group();
                int end = sql.indexOf(delimiter, dollarQuote.end());
                if (end >= 0) {
                    // Inner single quotes are doubled, so the body looks like an ordinary literal
                    // and the recursive scan's un-doubling restores it.
                    tokens.add("'" + sql.substring(dollarQuote.end(), end).replace("'", "''") + "'");
                    i = end + delimiter.length();
                    continue;
                }
                break;
            }
            // q'[...]' style quoting: bracket delimiters close with their partner, any other
            // delimiter closes with itself, and the closer must be followed by a quote.
            if ((c == 'q' || c == 'Q') && i + 2 < sql.length() && sql.charAt(i + 1) == '\'') {
                char delimiter = sql.charAt(i + 2);
                char close = switch (delimiter) {
                    case '[' -> ']';
                    case '(' -> ')';
                    case '{' -> '}';
                    case '<' -> '>';
                    default -> delimiter;
                };
                int end = sql.indexOf(close + "'", i + 3);
                if (end >= 0) {
                    tokens.add("'" + sql.substring(i + 3, end).replace("'", "''") + "'");
                    i = end + 2;
                    continue;
                }
                break;
            }
            // Quoted tokens keep their quotes; "[" starts a bracketed identifier unless its next
            // non-blank character is "{", as in an array of documents.
            if (c == '\'' || c == '"' || c == '`' || c == '[' && !isDocumentArray(sql, i + 1)) {
                int end = quotedEnd(sql, i, c == '[' ? ']' : c);
                if (end >= 0) {
                    tokens.add(sql.substring(i, end));
                    i = end;
                    continue;
                }
                break;
            }
            if (word.region(i, sql.length()).lookingAt()) {
                tokens.add(word.group());
                i = word.end();
                continue;
            }
            // Any other character, such as ( ) , ; . : { }, becomes a token of its own.
            tokens.add(String.valueOf(c));
            i++;
        }
        return tokens;
    }

    private static boolean isDocumentArray(String text, int start) {
        while (start < text.length() && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        return start < text.length() && text.charAt(start) == '{';
    }

    /**
     * Returns the index after the closing quote, skipping backslash escapes except inside brackets
     * and doubled quotes, or -1 if unclosed; for 'it''s' from 0 it returns 7.
     */
    private static int quotedEnd(String sql, int start, char quote) {
        for (int i = start + 1; i < sql.length(); i++) {
            if (sql.charAt(i) == '\\' && quote != ']') {
                i++;
            } else if (sql.charAt(i) == quote) {
                if (i + 1 < sql.length() && sql.charAt(i + 1) == quote) {
                    i++;
                    continue;
                }
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * text is the joined dotted name and end the index of the first token after it.
     */
    private record Name(String text, int end) {
    }
}
