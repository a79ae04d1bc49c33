/*
 * Checks SQLScopeHeuristics.extractTableNames, the text-based table finder used when JSqlParser
 * cannot parse a query. Each case compares the full list in order of first appearance. The cases
 * cover joins and comma lists, CTE names left out, SQL hidden in quoted and dollar-quoted
 * literals, the two meanings of DESC, Mongo shell collections, and words that look like table
 * positions but are not.
 */
package com.renritor.model.ai.mcp.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

class SQLScopeHeuristicsTest {
    private static List<String> names(String sql) {
        // List.copyOf keeps the order the heuristics return, which every assertion below depends
        // on.
        return List.copyOf(SQLScopeHeuristics.extractTableNames(sql));
    }

    @Test
    void joinsAndCommaLists() {
        assertEquals(List.of("a", "s.b", "c", "d"),
            names("SELECT * FROM a, s.b JOIN c ON a.x = c.x LEFT JOIN d ON d.y = a.y WHERE a.z IN (1, 2)"));
        // The aliases x, y and z are dropped. The subquery contributes its own table e in the
        // position where it appears.
        assertEquals(List.of("a", "b", "e", "f"), names("SELECT * FROM a x, b AS y, (SELECT * FROM e) z, f"));
        // The UPDATE target comes first, then the FROM list, while the commas in SET separate
        // assignments.
        assertEquals(List.of("s.t", "u", "v"), names("UPDATE s.t SET a = 1, b = 2 FROM u, v WHERE u.id = t.id"));
        // The parenthesized column list after the target is skipped.
        assertEquals(List.of("t", "u", "v"), names("INSERT INTO t (a, b) SELECT x, y FROM u, v"));
        // Commas in ALTER TABLE and CREATE TABLE ... AS SELECT separate actions and columns.
        assertEquals(List.of("t"), names("ALTER TABLE t ADD a INT, ADD b INT"));
        // The created table t2 is listed before the source table t.
        assertEquals(List.of("t2", "t"), names("CREATE TABLE t2 AS SELECT a, b FROM t"));
        // Both the old and the new name of each pair count.
        assertEquals(List.of("a", "b", "c", "d"), names("RENAME TABLE a TO b, c TO d"));
    }

    @Test
    void commonTableNamesAreLeftOut() {
        // x is left out wherever the query uses it, but t1 inside its definition is kept.
        assertEquals(List.of("t1", "t2"), names("WITH x AS (SELECT * FROM t1) SELECT * FROM x JOIN t2 ON x.id = t2.id"));
        // With RECURSIVE, r is hidden even inside its own body, and its column list (n) is
        // skipped.
        assertEquals(List.of("t"), names("WITH RECURSIVE r(n) AS (SELECT 1 UNION ALL SELECT n + 1 FROM r WHERE n < 5) "
            + "SELECT * FROM r JOIN t ON t.n = r.n"));
        // Each CTE in a comma list is hidden, including one marked NOT MATERIALIZED.
        assertEquals(List.of("c"), names("WITH a AS (SELECT 1), b AS NOT MATERIALIZED (SELECT 2) SELECT * FROM a, b, c"));
        // A CTE is out of scope once its statement ends.
        assertEquals(List.of("x"), names("WITH x AS (SELECT 1) SELECT * FROM x; SELECT * FROM x"));
    }

    @Test
    void dynamicSqlInLiterals() {
        assertEquals(List.of("t"), names("EXEC 'SELECT * FROM t'"));
        // The doubled single quotes inside the literal are undone before the SQL is read. The
        // quoted identifier is kept with its double quotes.
        assertEquals(List.of("\"o'b\""), names("EXECUTE IMMEDIATE 'SELECT * FROM \"o''b\" WHERE s = ''x'''"));
        assertEquals(List.of("t"), names("DO $$ BEGIN EXECUTE 'TRUNCATE t'; END $$"));
        // A named dollar tag such as $body$ is read the same way as a bare $$.
        assertEquals(List.of("t"), names("CREATE FUNCTION f() RETURNS int AS $body$ SELECT count(*) FROM t $body$ LANGUAGE sql"));
    }

    @Test
    void descIsSortOrderOrStatement() {
        // After ORDER BY, DESC is a sort direction, and at the start of a statement it means
        // describe.
        assertEquals(List.of("t"), names("SELECT * FROM t ORDER BY x DESC, y"));
        assertEquals(List.of("t"), names("DESC t"));
        assertEquals(List.of("s.t"), names("DESCRIBE s.t"));
        // Each statement after ; is read from its own start, so DESC b is a describe.
        assertEquals(List.of("a", "b"), names("SELECT * FROM a ORDER BY x DESC; DESC b"));
    }

    @Test
    void mongoShellCollections() {
        // The collection comes from db.name.method, and a $lookup from value comes back wrapped in
        // double quotes.
        assertEquals(List.of("orders", "\"items\""), names(
            "db.orders.aggregate([{ $lookup: { from: \"items\", localField: \"i\", foreignField: \"_id\", as: \"it\" } }])"));
        // getCollection('x') is also returned with double quotes even though the source used
        // single quotes.
        assertEquals(List.of("\"x\""), names("db.getCollection('x').find()"));
        // A from key inside a find filter is not a $lookup, so it is not counted.
        assertEquals(List.of("orders"), names("db.orders.find({ from: \"x\" })"));
    }

    @Test
    void falsePositiveGuards() {
        // FROM inside EXTRACT(...) names a date part, not a table.
        assertEquals(List.of("t"), names("SELECT EXTRACT(YEAR FROM d) FROM t"));
        assertEquals(List.of("t"), names("SELECT * FROM t, UNNEST(t.tags) AS tag"));
        // UPDATE after FOR, and after DO in the next case, starts no statement.
        assertEquals(List.of("t"), names("SELECT * FROM t WHERE id = 1 FOR UPDATE"));
        assertEquals(List.of("t"), names("INSERT INTO t VALUES (1) ON CONFLICT (id) DO UPDATE SET x = 1"));
        // A schema-qualified function call is reported even when the query has no FROM.
        assertEquals(List.of("s.f"), names("SELECT s.f(1)"));
        assertEquals(List.of("s.f", "t"), names("SELECT s.f(1), t.x FROM t"));
        // The RENAME in ALTER TABLE renames a column, so b is not reported as a table.
        assertEquals(List.of("t"), names("ALTER TABLE t RENAME COLUMN a TO b"));
        assertEquals(List.of("t"), names("ALTER TABLE t ALTER COLUMN a RENAME TO b"));
    }
}
