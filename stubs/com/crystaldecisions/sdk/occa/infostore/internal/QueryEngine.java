/* Stand-in for the platform's server (not the vendor's code): parser and evaluator of the query subset the project sends. */
package com.crystaldecisions.sdk.occa.infostore.internal;

import com.crystaldecisions.sdk.exception.SDKServerException;
import com.crystaldecisions.sdk.properties.IProperty;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.crystaldecisions.sdk.properties.internal.SDKPropertyBag;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * {@code SELECT [TOP n] * | item, ... FROM table, ... [WHERE cond] [ORDER BY path [ASC|DESC], ...]}
 * where an item is a property name, optionally with a quoted filter in parentheses (for
 * SI_AVAILABLE_*_ACTIONS), and cond is built of comparisons (= <> != < > <= >=), [NOT] IN,
 * [NOT] LIKE, AND, OR, NOT, parentheses, CHILDREN(relCond, cond) and PARENTS(relCond, cond),
 * whose arguments are quoted conditions. Keywords and names are case-insensitive; strings are
 * single- or double-quoted with the quote doubled inside.
 */
final class QueryEngine {

    /** A parsed query. */
    static final class Select {
        int top = -1;
        /** The selected names, or null for *. */
        List<String> items;
        /** Selected name to the text of its filter. */
        final Map<String, String> filters = new HashMap<String, String>();
        final List<String> tables = new ArrayList<String>();
        Cond where;
        final List<String> orderBy = new ArrayList<String>();
        final List<Boolean> descending = new ArrayList<Boolean>();
    }

    /** A condition on an object's properties. */
    interface Cond {
        boolean test(Eval ev, SDKPropertyBag obj);
    }

    /** The state of one evaluation: the repository and the relation ends computed so far. */
    static final class Eval {
        final Repository repo;
        private final Map<Rel, Set<Integer>> ends = new HashMap<Rel, Set<Integer>>();

        Eval(Repository repo) {
            this.repo = repo;
        }

        Set<Integer> ends(Rel rel) {
            Set<Integer> result = ends.get(rel);
            if (result == null) {
                result = new HashSet<Integer>();
                for (Map.Entry<String, List<int[]>> r : repo.relations.entrySet()) {
                    SDKPropertyBag relation = new SDKPropertyBag();
                    relation.add(PropertyIDs.SI_NAME, r.getKey(), 0);
                    relation.add(PropertyIDs.SI_KIND, "Relation", 0);
                    if (!rel.relation.test(this, relation)) {
                        continue;
                    }
                    for (int[] pair : r.getValue()) {
                        Repository.Entry other = repo.objects.get(Integer.valueOf(pair[rel.children ? 0 : 1]));
                        if (other != null && rel.other.test(this, other.props)) {
                            result.add(Integer.valueOf(pair[rel.children ? 1 : 0]));
                        }
                    }
                }
                ends.put(rel, result);
            }
            return result;
        }
    }

    private static final class Rel implements Cond {
        final boolean children;
        final Cond relation;
        final Cond other;

        Rel(boolean children, Cond relation, Cond other) {
            this.children = children;
            this.relation = relation;
            this.other = other;
        }

        public boolean test(Eval ev, SDKPropertyBag obj) {
            return ev.ends(this).contains(Integer.valueOf(obj.getInt(PropertyIDs.SI_ID)));
        }
    }

    private static final class Token {
        final char type; // i name, n number, s string, p punctuation, e end
        final String text;

        Token(char type, String text) {
            this.type = type;
            this.text = text;
        }
    }

    private final String source;
    private final List<Token> tokens = new ArrayList<Token>();
    private int pos;

    private QueryEngine(String source) throws SDKServerException {
        this.source = source;
        int i = 0;
        int n = source.length();
        while (i < n) {
            char c = source.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                StringBuilder sb = new StringBuilder();
                int j = i + 1;
                while (true) {
                    if (j >= n) {
                        throw error("unterminated string");
                    }
                    char d = source.charAt(j);
                    if (d == c) {
                        if (j + 1 < n && source.charAt(j + 1) == c) {
                            sb.append(c);
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    sb.append(d);
                    j++;
                }
                tokens.add(new Token('s', sb.toString()));
                i = j + 1;
            } else if (Character.isDigit(c) || (c == '-' && i + 1 < n && Character.isDigit(source.charAt(i + 1)))) {
                int j = i + 1;
                while (j < n && (Character.isDigit(source.charAt(j)) || source.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(new Token('n', source.substring(i, j)));
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(source.charAt(j)) || source.charAt(j) == '_' || source.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(new Token('i', source.substring(i, j)));
                i = j;
            } else {
                String two = i + 1 < n ? source.substring(i, i + 2) : "";
                if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=")) {
                    tokens.add(new Token('p', two));
                    i += 2;
                } else if ("(),*=<>".indexOf(c) >= 0) {
                    tokens.add(new Token('p', String.valueOf(c)));
                    i++;
                } else {
                    throw error("unexpected character '" + c + "'");
                }
            }
        }
        tokens.add(new Token('e', ""));
    }

    /** Parses a whole query. */
    static Select parse(String query) throws SDKServerException {
        QueryEngine p = new QueryEngine(query);
        Select s = new Select();
        p.keyword("SELECT");
        if (p.isKeyword("TOP")) {
            p.pos++;
            s.top = Integer.parseInt(p.expect('n').text);
        }
        if (p.isPunct("*")) {
            p.pos++;
        } else {
            s.items = new ArrayList<String>();
            do {
                String name = p.expect('i').text.toUpperCase();
                s.items.add(name);
                if (p.isPunct("(")) {
                    p.pos++;
                    s.filters.put(name, p.expect('s').text);
                    p.punct(")");
                }
            } while (p.comma());
        }
        p.keyword("FROM");
        do {
            s.tables.add(p.expect('i').text.toUpperCase());
        } while (p.comma());
        if (p.isKeyword("WHERE")) {
            p.pos++;
            s.where = p.or();
        }
        if (p.isKeyword("ORDER")) {
            p.pos++;
            p.keyword("BY");
            do {
                s.orderBy.add(p.expect('i').text);
                boolean desc = false;
                if (p.isKeyword("ASC") || p.isKeyword("DESC")) {
                    desc = p.tokens.get(p.pos++).text.equalsIgnoreCase("DESC");
                }
                s.descending.add(Boolean.valueOf(desc));
            } while (p.comma());
        }
        p.expect('e');
        return s;
    }

    /** Parses a condition given as text (a filter or a relation argument). */
    static Cond condition(String text) throws SDKServerException {
        QueryEngine p = new QueryEngine(text);
        Cond c = p.or();
        p.expect('e');
        return c;
    }

    private Cond or() throws SDKServerException {
        return junction(true);
    }

    /** Parts joined by OR (of AND parts) or by AND (of NOT parts). */
    private Cond junction(final boolean or) throws SDKServerException {
        final List<Cond> parts = new ArrayList<Cond>();
        parts.add(or ? junction(false) : not());
        while (isKeyword(or ? "OR" : "AND")) {
            pos++;
            parts.add(or ? junction(false) : not());
        }
        return parts.size() == 1 ? parts.get(0) : new Cond() {
            public boolean test(Eval ev, SDKPropertyBag obj) {
                for (Cond c : parts) {
                    if (c.test(ev, obj) == or) {
                        return or;
                    }
                }
                return !or;
            }
        };
    }

    private Cond not() throws SDKServerException {
        if (isKeyword("NOT")) {
            pos++;
            final Cond c = not();
            return new Cond() {
                public boolean test(Eval ev, SDKPropertyBag obj) {
                    return !c.test(ev, obj);
                }
            };
        }
        return primary();
    }

    private Cond primary() throws SDKServerException {
        if (isPunct("(")) {
            pos++;
            Cond c = or();
            punct(")");
            return c;
        }
        if ((isKeyword("CHILDREN") || isKeyword("PARENTS")) && tokens.get(pos + 1).text.equals("(")) {
            boolean children = tokens.get(pos).text.equalsIgnoreCase("CHILDREN");
            pos += 2;
            Cond relation = condition(expect('s').text);
            punct(",");
            Cond other = condition(expect('s').text);
            punct(")");
            return new Rel(children, relation, other);
        }
        final String path = expect('i').text;
        boolean negate = false;
        if (isKeyword("NOT")) {
            pos++;
            negate = true;
        }
        if (isKeyword("IN")) {
            pos++;
            punct("(");
            final List<Token> values = new ArrayList<Token>();
            do {
                values.add(literal());
            } while (comma());
            punct(")");
            final boolean not = negate;
            return new Cond() {
                public boolean test(Eval ev, SDKPropertyBag obj) {
                    Object v = value(obj, path);
                    if (v == null) {
                        return false;
                    }
                    for (Token t : values) {
                        Integer c = compare(v, t);
                        if (c != null && c.intValue() == 0) {
                            return !not;
                        }
                    }
                    return not;
                }
            };
        }
        if (isKeyword("LIKE")) {
            pos++;
            final Pattern pattern = like(expect('s').text);
            final boolean not = negate;
            return new Cond() {
                public boolean test(Eval ev, SDKPropertyBag obj) {
                    Object v = value(obj, path);
                    return v != null && pattern.matcher(v.toString()).matches() != not;
                }
            };
        }
        if (negate) {
            throw error("IN or LIKE expected after NOT");
        }
        final String op = expect('p').text;
        if (!Arrays.asList("=", "<>", "!=", "<", ">", "<=", ">=").contains(op)) {
            throw error("comparison expected");
        }
        final Token lit = literal();
        return new Cond() {
            public boolean test(Eval ev, SDKPropertyBag obj) {
                Integer c = compare(value(obj, path), lit);
                if (c == null) {
                    return false;
                }
                int r = c.intValue();
                return op.equals("=") ? r == 0 : op.equals("<") ? r < 0 : op.equals(">") ? r > 0
                        : op.equals("<=") ? r <= 0 : op.equals(">=") ? r >= 0 : r != 0;
            }
        };
    }

    private Token literal() throws SDKServerException {
        Token t = tokens.get(pos);
        if (t.type != 's' && t.type != 'n' && t.type != 'i') {
            throw error("value expected");
        }
        pos++;
        return t;
    }

    /** The value at a property path such as SI_APPLIED_PROPERTIES.SI_ACTION_TYPE, or null. */
    static Object value(SDKPropertyBag obj, String path) {
        Object v = obj;
        for (String part : path.split("\\.")) {
            if (!(v instanceof SDKPropertyBag)) {
                return null;
            }
            IProperty p = ((SDKPropertyBag) v).getProperty(part);
            v = p == null ? null : p.getValue();
        }
        return v;
    }

    /**
     * Compares a property value with a literal: numbers as numbers (also when the literal is
     * quoted), booleans, dates (millis or "yyyy MM dd HH mm ss SSS" in UTC), else text ignoring
     * case. Null when they cannot be compared.
     */
    static Integer compare(Object v, Token lit) {
        String s = lit.text;
        if (v == null || v instanceof SDKPropertyBag) {
            return null;
        }
        if (v instanceof Number) {
            Double d = number(s);
            if (d != null) {
                return Integer.valueOf(Double.compare(((Number) v).doubleValue(), d.doubleValue()));
            }
        } else if (v instanceof Boolean) {
            if (s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("false") || s.equals("0")) {
                boolean b = s.equalsIgnoreCase("true") || s.equals("1");
                return Integer.valueOf(((Boolean) v).compareTo(Boolean.valueOf(b)));
            }
            return null;
        } else if (v instanceof Date) {
            Double d = number(s);
            long t;
            if (d != null) {
                t = d.longValue();
            } else {
                try {
                    SimpleDateFormat f = new SimpleDateFormat("yyyy MM dd HH mm ss SSS", Locale.ENGLISH);
                    f.setTimeZone(TimeZone.getTimeZone("UTC"));
                    t = f.parse(s).getTime();
                } catch (ParseException e) {
                    return null;
                }
            }
            return Integer.valueOf(((Date) v).compareTo(new Date(t)));
        }
        return Integer.valueOf(String.CASE_INSENSITIVE_ORDER.compare(v.toString(), s));
    }

    /** Orders values for ORDER BY: missing first, numbers, dates and booleans by value, else text ignoring case. */
    static int order(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return String.CASE_INSENSITIVE_ORDER.compare(a.toString(), b.toString());
    }

    private static Double number(String s) {
        try {
            return Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A LIKE pattern: % any text, _ one character, [xy] one of the characters inside; any case. */
    static Pattern like(String pattern) {
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            int close = c == '[' && i + 2 < pattern.length() ? pattern.indexOf(']', i + 2) : -1;
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else if (close > 0) {
                re.append('[');
                re.append(Pattern.quote(pattern.substring(i + 1, close)));
                re.append(']');
                i = close;
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
    }

    private boolean isKeyword(String k) {
        Token t = tokens.get(pos);
        return t.type == 'i' && t.text.equalsIgnoreCase(k);
    }

    private boolean isPunct(String p) {
        Token t = tokens.get(pos);
        return t.type == 'p' && t.text.equals(p);
    }

    private boolean comma() {
        if (isPunct(",")) {
            pos++;
            return true;
        }
        return false;
    }

    private void keyword(String k) throws SDKServerException {
        if (!isKeyword(k)) {
            throw error(k + " expected");
        }
        pos++;
    }

    private void punct(String p) throws SDKServerException {
        if (!isPunct(p)) {
            throw error("'" + p + "' expected");
        }
        pos++;
    }

    private Token expect(char type) throws SDKServerException {
        Token t = tokens.get(pos);
        if (t.type != type) {
            throw error((type == 'i' ? "name" : type == 'n' ? "number" : type == 's' ? "string" : "end") + " expected");
        }
        pos++;
        return t;
    }

    private SDKServerException error(String what) {
        String at = pos < tokens.size() ? " at '" + tokens.get(pos).text + "'" : "";
        return new SDKServerException("Query error: " + what + at + " in: " + source);
    }
}
