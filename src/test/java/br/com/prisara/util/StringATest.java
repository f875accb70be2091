/*
 * Checks StringA's static text helpers, and one instance method, against small fixed inputs.
 */
package br.com.prisara.util;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class StringATest
{
    @Test
    public void midIsInclusiveAndClamped()
    {
        // mid takes a start and an end index, both included: positions 1 to 2 of abcd give bc. An
        // end before the start gives an empty string, and an end past the text is cut to its
        // length.
        assertEquals("bc", StringA.mid("abcd", 1, 2));
        assertEquals("", StringA.mid("abc", 0, -2));
        assertEquals("cd", StringA.mid("abcd", 2, 10));
        assertEquals("", StringA.mid("", 0, 3));
    }

    @Test
    public void piecesAreOneBased()
    {
        assertEquals("b", StringA.piece("a,b,c", ",", 2));
        assertEquals("", StringA.piece("a,b,c", ",", 4));
        assertEquals("abc", StringA.piece("abc", ",", 1));
        // With a last argument of 0, the piece runs to the end of the text and keeps the later
        // separators.
        assertEquals("b=c", StringA.piece("a=b=c", "=", 2, 0));
        // The empty piece between ~~ is kept, so there are four pieces and field is the fourth.
        List l = StringA.pieceAsList("var~page~~field", "~", 0, 0, false);
        assertEquals(4, l.size());
        assertEquals("field", l.get(3));
    }

    @Test
    public void changeAndCount()
    {
        assertEquals("x.y.z", StringA.change("x*y*z", "*", "."));
        assertEquals("", StringA.change(null, "a", "b"));
        // With false the match ignores case, so both <HEAD> and <head> are replaced.
        assertEquals("<BODY>-<BODY>", StringA.change("<HEAD>-<head>", "<head>", "<BODY>", false));
        assertEquals(2, StringA.count("a\nb\nc", '\n'));
        assertEquals(2, StringA.count("Select x from t where a and b AND c", " and ", false));
        assertEquals("a_b_", StringA.changeChars("a-b(", "-()", "_"));
        StringA buf = new StringA("l1\r\nl2");
        // clearLineBreak returns text with \r and \n each turned into a space, while buf keeps its
        // original content.
        assertEquals("l1  l2", buf.clearLineBreak());
        assertEquals("l1\r\nl2", buf.toString());
    }
}
