/*
 * Stand-in for the Nuxeo host: parses and evaluates the NXQL that the bundles send.
 *   SELECT * FROM Type[, Type...] [WHERE condition] [ORDER BY name [ASC|DESC], ...]
 * Conditions: AND, OR, NOT, parentheses; =, !=, <>, <, <=, >, >=, [NOT] LIKE, [NOT] ILIKE,
 * [NOT] IN (...), IS [NOT] NULL, STARTSWITH; quoted strings with \' and \\ escapes, numbers,
 * DATE '...' and TIMESTAMP '...'. Names: schema properties ("clc:titre", "prop/*" for the items of
 * a list, "prop/field" inside a complex value) and ecm:uuid, ecm:name, ecm:path,
 * ecm:parentId, ecm:primaryType, ecm:mixinType, ecm:isProxy, ecm:isCheckedInVersion,
 * ecm:isVersion, ecm:currentLifeCycleState, ecm:fulltext. A list matches a comparison when any of
 * its values does; the negated forms are the negation of the plain ones. "Document" in FROM means
 * every type.
 */
package org.nuxeo.ecm.core.query.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.model.PropertyNotFoundException;
import org.nuxeo.ecm.core.query.QueryParseException;
import org.nuxeo.ecm.core.schema.SchemaManager;
import org.nuxeo.ecm.core.schema.types.Type;
import org.nuxeo.runtime.api.Framework;

public class NXQLQuery {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:('(?:[^'\\\\]|\\\\.)*')|(-?\\d+(?:\\.\\d+)?)|(!=|<>|<=|>=|[=<>(),*])|([A-Za-z_][A-Za-z0-9_:/*.\\-]*))");

    private final List<String> tokens = new ArrayList<>();

    private int position;

    private final List<String> types = new ArrayList<>();

    private Predicate<DocumentModel> where = doc -> true;

    private Comparator<DocumentModel> order;

    private NXQLQuery(String nxql) {
        Matcher matcher = TOKEN.matcher(nxql);
        int end = 0;
        while (!nxql.substring(end).trim().isEmpty()) {
            if (!matcher.region(end, nxql.length()).lookingAt()) {
                throw new QueryParseException("Syntax error in query at position " + end + ": " + nxql);
            }
            tokens.add(matcher.group().trim());
            end = matcher.end();
        }
    }

    public static NXQLQuery parse(String nxql) {
        if (nxql == null) {
            throw new QueryParseException("No query");
        }
        NXQLQuery query = new NXQLQuery(nxql);
        query.parseSelect();
        return query;
    }

    private String peek() {
        return position < tokens.size() ? tokens.get(position) : "";
    }

    private boolean accept(String keyword) {
        if (peek().equalsIgnoreCase(keyword)) {
            position++;
            return true;
        }
        return false;
    }

    private void expect(String keyword) {
        if (!accept(keyword)) {
            throw new QueryParseException("Expected " + keyword + " but found '" + peek() + "'");
        }
    }

    private String next() {
        if (position >= tokens.size()) {
            throw new QueryParseException("Unexpected end of query");
        }
        return tokens.get(position++);
    }

    private String identifier() {
        String name = next();
        if (!Character.isLetter(name.charAt(0)) && name.charAt(0) != '_') {
            throw new QueryParseException("Expected a name but found '" + name + "'");
        }
        return name;
    }

    private void parseSelect() {
        expect("SELECT");
        // Only SELECT * is parsed, so a query that selects columns, which Nuxeo's NXQL allows,
        // fails here with a parse error.
        expect("*");
        expect("FROM");
        do {
            String type = identifier();
            if (!"Document".equals(type) && schemaManager().getDocumentType(type) == null) {
                throw new QueryParseException("Unknown document type " + type);
            }
            types.add(type);
        } while (accept(","));
        if (accept("WHERE")) {
            where = parseOr();
        }
        if (accept("ORDER")) {
            expect("BY");
            do {
                String name = identifier();
                checkName(name);
                Comparator<DocumentModel> key = Comparator.comparing(doc -> first(values(doc, name)),
                        Comparator.nullsFirst(NXQLQuery::compare));
                if (accept("DESC")) {
                    key = key.reversed();
                } else {
                    accept("ASC");
                }
                order = order == null ? key : order.thenComparing(key);
            } while (accept(","));
        }
        if (position < tokens.size()) {
            throw new QueryParseException("Unexpected '" + peek() + "' in query");
        }
    }

    private Predicate<DocumentModel> parseOr() {
        Predicate<DocumentModel> left = parseAnd();
        while (accept("OR")) {
            left = left.or(parseAnd());
        }
        return left;
    }

    private Predicate<DocumentModel> parseAnd() {
        Predicate<DocumentModel> left = parseNot();
        while (accept("AND")) {
            left = left.and(parseNot());
        }
        return left;
    }

    private Predicate<DocumentModel> parseNot() {
        if (accept("NOT")) {
            return parseNot().negate();
        }
        if (accept("(")) {
            Predicate<DocumentModel> inner = parseOr();
            expect(")");
            return inner;
        }
        return parsePredicate();
    }

    private Predicate<DocumentModel> parsePredicate() {
        String name = identifier();
        checkName(name);
        if (accept("IS")) {
            boolean not = accept("NOT");
            expect("NULL");
            Predicate<DocumentModel> isNull = doc -> values(doc, name).isEmpty();
            return not ? isNull.negate() : isNull;
        }
        boolean not = accept("NOT");
        Predicate<DocumentModel> predicate;
        String operator = next().toUpperCase(Locale.ROOT);
        if ("ecm:fulltext".equals(name)) {
            if (!"=".equals(operator)) {
                throw new QueryParseException("ecm:fulltext takes =");
            }
            // Every word must occur as a substring of the lower-cased text that fulltext builds,
            // so 'cat' matches 'category'; Nuxeo's fulltext search matches indexed words instead.
            String[] words = literal().toString().toLowerCase(Locale.ROOT).split("\\s+");
            predicate = doc -> {
                String text = fulltext(doc);
                return Arrays.stream(words).allMatch(text::contains);
            };
        } else if ("LIKE".equals(operator) || "ILIKE".equals(operator)) {
            Pattern pattern = likePattern(literal().toString(), "ILIKE".equals(operator));
            predicate = any(name, value -> pattern.matcher(value.toString()).matches());
        } else if ("IN".equals(operator)) {
            expect("(");
            List<Object> literals = new ArrayList<>();
            do {
                literals.add(literal());
            } while (accept(","));
            expect(")");
            predicate = any(name, value -> literals.stream().anyMatch(literal -> compare(value, literal) == 0));
        } else if ("STARTSWITH".equals(operator) && !not) {
            String prefix = literal().toString();
            String base = prefix.endsWith("/") ? prefix : prefix + "/";
            predicate = any(name, value -> value.toString().startsWith(base) && !value.toString().equals(prefix));
        } else if (!not && Arrays.asList("=", "!=", "<>", "<", "<=", ">", ">=").contains(operator)) {
            Object literal = literal();
            predicate = any(name, value -> test(operator.equals("<>") || operator.equals("!=") ? "=" : operator,
                    compare(value, literal)));
            if (operator.equals("<>") || operator.equals("!=")) {
                predicate = predicate.negate();
            }
        } else {
            throw new QueryParseException("Unknown operator " + operator);
        }
        return not ? predicate.negate() : predicate;
    }

    private static boolean test(String operator, int comparison) {
        switch (operator) {
        case "=":
            return comparison == 0;
        case "<":
            return comparison < 0;
        case "<=":
            return comparison <= 0;
        case ">":
            return comparison > 0;
        default:
            return comparison >= 0;
        }
    }

    private Predicate<DocumentModel> any(String name, Predicate<Object> test) {
        return doc -> values(doc, name).stream().anyMatch(test);
    }

    private Object literal() {
        String token = next();
        if (token.equalsIgnoreCase("DATE") || token.equalsIgnoreCase("TIMESTAMP")) {
            return Type.toCalendar(unquote(next()));
        }
        if (token.startsWith("'")) {
            return unquote(token);
        }
        if (Character.isDigit(token.charAt(token.length() - 1))) {
            return token.contains(".") ? (Object) Double.valueOf(token) : (Object) Long.valueOf(token);
        }
        throw new QueryParseException("Expected a value but found '" + token + "'");
    }

    private static String unquote(String token) {
        if (!token.startsWith("'")) {
            throw new QueryParseException("Expected a quoted value but found '" + token + "'");
        }
        StringBuilder text = new StringBuilder();
        for (int i = 1; i < token.length() - 1; i++) {
            char c = token.charAt(i);
            text.append(c == '\\' ? token.charAt(++i) : c);
        }
        return text.toString();
    }

    private static Pattern likePattern(String like, boolean ignoreCase) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < like.length(); i++) {
            char c = like.charAt(i);
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c == '\\' && i + 1 < like.length() ? like.charAt(++i) : c)));
            }
        }
        return Pattern.compile(regex.toString(), ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL : Pattern.DOTALL);
    }

    private static SchemaManager schemaManager() {
        return Framework.getService(SchemaManager.class);
    }

    private static void checkName(String name) {
        if (name.startsWith("ecm:")) {
            // Any other ecm: name is rejected, though Nuxeo's NXQL also knows system properties
            // such as ecm:isLatestVersion and ecm:versionLabel.
            if (!Arrays.asList("ecm:uuid", "ecm:id", "ecm:name", "ecm:path", "ecm:parentId", "ecm:primaryType",
                    "ecm:mixinType", "ecm:isProxy", "ecm:isCheckedInVersion", "ecm:isVersion",
                    "ecm:currentLifeCycleState", "ecm:fulltext").contains(name)) {
                throw new QueryParseException("Unknown system property " + name);
            }
        } else if (schemaManager().findField(name.split("/")[0]) == null) {
            throw new QueryParseException("No schema defines the property " + name);
        }
    }

    /** The values of a name for a document, lists flattened, nulls left out. */
    private static List<Object> values(DocumentModel doc, String name) {
        List<Object> values = new ArrayList<>();
        switch (name) {
        case "ecm:uuid":
        case "ecm:id":
            values.add(doc.getId());
            break;
        case "ecm:name":
            values.add(doc.getName());
            break;
        case "ecm:path":
            values.add(doc.getPathAsString());
            break;
        case "ecm:parentId":
            values.add(doc.getParentRef() == null ? null : doc.getParentRef().toString());
            break;
        case "ecm:primaryType":
            values.add(doc.getType());
            break;
        case "ecm:mixinType":
            values.addAll(doc.getFacets());
            break;
        case "ecm:isProxy":
            values.add(doc.isProxy() ? 1L : 0L);
            break;
        case "ecm:isCheckedInVersion":
        // Both always read 0 here, so ecm:isVersion = 1 matches no document, whereas in Nuxeo they
        // read 1 for versions.
        case "ecm:isVersion":
            values.add(0L);
            break;
        case "ecm:currentLifeCycleState":
            values.add(doc.getCurrentLifeCycleState());
            break;
        default:
            String[] segments = name.split("/");
            try {
                flatten(doc.getPropertyValue(segments[0]), Arrays.asList(segments).subList(1, segments.length), values);
            } catch (PropertyNotFoundException e) {
                // the document has no such schema: no value
            }
        }
        values.removeIf(value -> value == null);
        return values;
    }

    private static void flatten(Object value, List<String> path, List<Object> into) {
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            List<String> rest = !path.isEmpty() && "*".equals(path.get(0)) ? path.subList(1, path.size()) : path;
            for (Object item : (Collection<?>) value) {
                flatten(item, rest, into);
            }
        } else if (value instanceof Map && !path.isEmpty()) {
            flatten(((Map<?, ?>) value).get(path.get(0)), path.subList(1, path.size()), into);
        } else if (path.isEmpty() || "*".equals(path.get(0))) {
            into.add(value);
        }
    }

    /**
     * The text holds only the document name and string property values, with nothing taken from
     * blob content as Nuxeo's binary fulltext does.
     */
    private static String fulltext(DocumentModel doc) {
        List<Object> words = new ArrayList<>();
        words.add(doc.getName());
        for (String schema : doc.getSchemas()) {
            for (Object value : doc.getProperties(schema).values()) {
                flattenAll(value, words);
            }
        }
        StringBuilder text = new StringBuilder();
        for (Object word : words) {
            if (word instanceof String) {
                text.append(' ').append(((String) word).toLowerCase(Locale.ROOT));
            }
        }
        return text.toString();
    }

    private static void flattenAll(Object value, List<Object> into) {
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            ((Collection<?>) value).forEach(item -> flattenAll(item, into));
        } else if (value instanceof Map) {
            ((Map<?, ?>) value).values().forEach(item -> flattenAll(item, into));
        } else {
            into.add(value);
        }
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    /** Compares a stored value with a literal or another value of the same kind. */
    static int compare(Object value, Object other) {
        if (value instanceof Calendar || other instanceof Calendar) {
            return Long.compare(time(value), time(other));
        }
        if (value instanceof Boolean) {
            value = (Boolean) value ? 1L : 0L;
            if (other instanceof String) {
                other = Boolean.parseBoolean((String) other) ? 1L : 0L;
            }
        }
        if (value instanceof Number && other instanceof Number) {
            return Double.compare(((Number) value).doubleValue(), ((Number) other).doubleValue());
        }
        return value.toString().compareTo(other.toString());
    }

    private static long time(Object value) {
        return value instanceof Calendar ? ((Calendar) value).getTimeInMillis() : Type.toCalendar(value).getTimeInMillis();
    }

    public boolean matches(DocumentModel doc) {
        // Types match by exact name, so a subtype of a listed type is left out, unlike Nuxeo's
        // NXQL, where FROM a type also covers its subtypes; only Document covers all types here.
        return (types.contains("Document") || types.contains(doc.getType())) && where.test(doc);
    }

    public void sort(List<DocumentModel> docs) {
        if (order != null) {
            docs.sort(order);
        }
    }
}
