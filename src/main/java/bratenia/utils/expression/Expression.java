/*
 * Parses a formula text once, by recursive descent, into a tree of lambdas, and records the
 * variable names it meets. sum handles + and -, product handles * and /, and factor handles unary
 * minus, parentheses, numbers, names and calls; so * and / bind tighter than + and -, and both
 * levels fold to the left. Parsing moves the shared cursor pos over the stripped text and fails
 * with IllegalArgumentException; evaluation looks variables up in a map at each call and fails
 * with ExpressionException.
 */
package bratenia.utils.expression;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * An immutable arithmetic formula of numbers and named variables: {@code + - * /}, unary minus, parentheses and the
 * functions {@code min(a,b)} and {@code max(a,b)}. Its text reads back with {@link #parse(String)}.
 */
public final class Expression
{
    /** A node of the formula's tree. */
    private interface Node
    {
        double eval(Map<String,?> variables) throws ExpressionException;
    }

    private final String text;
    private final Node root;
    /**
     * Filled while the constructor parses; its initializer runs before the constructor body, so
     * the set exists when factor adds to it.
     */
    private final Set<String> variables = new TreeSet<>();
    /**
     * Index into the stripped text; errors report it, so a position counts from the first
     * non-space character.
     */
    private int pos;

    private Expression(String text)
    {
        this.text = text.strip();
        // The text has to be stripped and stored before sum runs, because the parse reads it
        // through pos.
        this.root = sum();
        skipSpace();
        // Anything left after a whole sum, such as the ")" of "1)", is rejected rather than
        // ignored.
        if (pos < this.text.length())
            throw error("unexpected '" + this.text.charAt(pos) + "'");
    }

    /** @throws IllegalArgumentException where the text is no formula */
    public static Expression parse(String text)
    {
        return new Expression(text);
    }

    public static Expression constant(double value)
    {
        // Double.toString gives text the parser reads back, e.g. 1.0E-5, which the number scan
        // takes whole through its exponent-sign rule.
        return new Expression(Double.toString(value));
    }

    /** The value with the given variables' values (numbers). */
    public double evaluate(Map<String,?> values) throws ExpressionException
    {
        return root.eval(values);
    }

    /** The value with one variable set; the formula may use no other. */
    public double evaluate(String variable, double value) throws ExpressionException
    {
        return evaluate(Map.of(variable, value));
    }

    /** The names of the variables, sorted. */
    public String[] getKeys()
    {
        return variables.toArray(new String[0]);
    }

    /** The names of the variables the value depends on. */
    public Set<String> getDependencies()
    {
        return Set.copyOf(variables);
    }

    @Override
    public String toString()
    {
        return text;
    }

    private IllegalArgumentException error(String what)
    {
        return new IllegalArgumentException(what + " at " + pos + " in \"" + text + "\"");
    }

    private void skipSpace()
    {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            pos++;
    }

    private boolean take(char c)
    {
        skipSpace();
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private Node sum()
    {
        Node left = product();
        while (true) {
            Node l = left;
            if (take('+')) {
                Node r = product();
                // The left operand so far is captured as l, so "8-3-2" evaluates as (8-3)-2 = 3.
                left = v -> l.eval(v) + r.eval(v);
            }
            else if (take('-')) {
                Node r = product();
                left = v -> l.eval(v) - r.eval(v);
            }
            else
                return left;
        }
    }

    private Node product()
    {
        Node left = factor();
        while (true) {
            Node l = left;
            if (take('*')) {
                Node r = factor();
                left = v -> l.eval(v) * r.eval(v);
            }
            else if (take('/')) {
                Node r = factor();
                left = v -> l.eval(v) / r.eval(v);
            }
            else
                return left;
        }
    }

    private Node factor()
    {
        // Unary minus applies to a single factor, so "-2*3" is (-2)*3, and "2*-3" parses too.
        if (take('-')) {
            Node f = factor();
            return v -> -f.eval(v);
        }
        if (take('(')) {
            Node inner = sum();
            if (!take(')'))
                throw error("')' expected");
            return inner;
        }
        skipSpace();
        int start = pos;
        if (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            // A number runs over letters, digits, dots and a sign right after e or E, so "1e-3" is
            // one token; "2x" is also taken whole and then fails as a bad number.
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '.'
                    || (text.charAt(pos) == '-' || text.charAt(pos) == '+') && Character.toUpperCase(text.charAt(pos - 1)) == 'E'))
                pos++;
            try {
                double value = Double.parseDouble(text.substring(start, pos));
                return v -> value;
            }
            catch (NumberFormatException e) {
                throw error("bad number");
            }
        }
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'))
            pos++;
        String name = text.substring(start, pos);
        if (name.isEmpty())
            throw error("value expected");
        // A name followed by "(" is a call, and since take skips spaces "min (a, b)" works too;
        // the function name is not recorded as a variable.
        if (take('('))
            return function(name);
        variables.add(name);
        return v -> {
            Object value = v.get(name);
            // A missing entry, a null or a non-number value fails here at evaluation, not at parse
            // time.
            if (!(value instanceof Number))
                throw new ExpressionException("no value for " + name + " in " + text);
            return ((Number) value).doubleValue();
        };
    }

    private Node function(String name)
    {
        Node a = sum();
        if (!take(','))
            throw error("',' expected");
        Node b = sum();
        if (!take(')'))
            throw error("')' expected");
        if (name.equals("min"))
            return v -> Math.min(a.eval(v), b.eval(v));
        if (name.equals("max"))
            return v -> Math.max(a.eval(v), b.eval(v));
        // Only min and max are known; any other name fails after both arguments are parsed, so the
        // position reported lies past its ")".
        throw error("unknown function " + name);
    }
}
