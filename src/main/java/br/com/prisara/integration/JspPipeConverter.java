package br.com.prisara.integration;

import br.com.prisara.component.CompFunction;
import br.com.prisara.devel.exception.WIException;
import br.com.prisara.util.StringAHtml;

/**
 * Converte o fonte de uma página ou template WI (HTML com pipes) em texto JSP
 * para as bibliotecas de tags declaradas pelo JspGenerator (prefixo wi).
 * O texto fora dos pipes é copiado sem alteração.
 * <ul>
 * <li><code>|nome|</code> vira <code>&lt;wi:out var="nome"/&gt;</code>;</li>
 * <li><code>|wi.grid.form|</code> vira <code>&lt;wi:gridForm/&gt;</code>;</li>
 * <li><code>|grid.id|</code> e <code>|grid.id.prop|</code> viram
 * <code>&lt;wi:grid name="id" property="prop"/&gt;</code>, o mesmo para
 * <code>combo.</code> com <code>wi:combo</code>;</li>
 * <li><code>|$fn(a,b)$|</code> vira
 * <code>&lt;wi:function name="fn" args="a,b"/&gt;</code>.</li>
 * </ul>
 * Um <code>|$</code> sem <code>$|</code> depois não é pipe e é copiado.
 */
public class JspPipeConverter
{
    /**
     * Cria o conversor.
     */
    public JspPipeConverter()
    {
    }

    /**
     * Converte o fonte WI em corpo JSP.
     *
     * @param wiSource Fonte com pipes
     * @return O corpo JSP
     * @throws WIException Quando um pipe de função é inválido
     */
    public String execute(String wiSource)
    {
        // Null input gives empty output.
        String text = (wiSource == null) ? "" : wiSource;
        StringBuffer out = new StringBuffer(text.length());
        int i = 0;
        while (i < text.length())
        {
            char c = text.charAt(i);
            if (c != '|')
            {
                out.append(c);
                i++;
                continue;
            }
            int end = Producer.pipeEnd(text, i);
            // A "|" with no matching end is copied literally and scanning continues at the next
            // character.
            if (end == -1)
            {
                out.append(c);
                i++;
                continue;
            }
            String name = text.substring(i + 1, end);
            if (name.startsWith("$"))
            {
                // Drops the first and last character of the name, the two "$" of |$...$|:
                // "$fn(a,b)$" becomes "fn(a,b)".
                out.append(functionTag(name.substring(1, name.length() - 1)));
            }
            else
            {
                out.append(variableTag(name));
            }
            i = end + 1;
        }
        return out.toString();
    }

    /**
     * Tag de um pipe de variável.
     */
    private String variableTag(String name)
    {
        String low = name.toLowerCase();
        // The prefixes match in any case, but the id and property keep their original case.
        if (low.equals("wi.grid.form"))
        {
            return "<wi:gridForm/>";
        }
        // A bare "grid." or "combo." with nothing after it falls through to wi:out.
        if (low.startsWith("grid.") && name.length() > 5)
        {
            return elementTag("wi:grid", name.substring(5));
        }
        if (low.startsWith("combo.") && name.length() > 6)
        {
            return elementTag("wi:combo", name.substring(6));
        }
        return "<wi:out var=\"" + CompFunction.filterTagAttribute(name) + "\"/>";
    }

    /**
     * Tag de um elemento (grid ou combo): o id e, se houver, a propriedade.
     */
    private String elementTag(String tag, String ref)
    {
        String id = ref;
        String property = "";
        // Only the first dot splits: "g1.a.b" gives name "g1" and property "a.b".
        int pos = ref.indexOf('.');
        if (pos != -1)
        {
            id = ref.substring(0, pos);
            property = ref.substring(pos + 1);
        }
        StringBuffer sb = new StringBuffer();
        sb.append('<').append(tag).append(" name=\"")
          .append(CompFunction.filterTagAttribute(id)).append('"');
        if (!property.equals(""))
        {
            sb.append(" property=\"").append(CompFunction.filterTagAttribute(property)).append('"');
        }
        return sb.append("/>").toString();
    }

    /**
     * Tag de um pipe de função: o nome e os argumentos entre parênteses.
     */
    private String functionTag(String body)
    {
        String fn = body.trim();
        String args = "";
        int open = fn.indexOf('(');
        // Args run from the first "(" to the final ")": "fn(a,(b))" gives args "a,(b)". A name
        // with no parentheses gets empty args.
        if (open != -1 && fn.endsWith(")"))
        {
            args = fn.substring(open + 1, fn.length() - 1);
            fn = fn.substring(0, open).trim();
        }
        else if (open != -1 || fn.indexOf(')') != -1)
        {
            // A lone "(" or ")", or a ")" not at the end, empties the name so the pipe is rejected
            // below.
            fn = "";
        }
        if (fn.equals(""))
        {
            // The body is HTML-escaped in the message because it comes from the page source.
            throw new WIException("Pipe de fun\u00e7\u00e3o inv\u00e1lido: |$"
                    + StringAHtml.textToHtml(body, false, true) + "$|");
        }
        return "<wi:function name=\"" + CompFunction.filterTagAttribute(fn)
                + "\" args=\"" + CompFunction.filterTagAttribute(args) + "\"/>";
    }
}
