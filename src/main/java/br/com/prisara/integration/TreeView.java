package br.com.prisara.integration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import br.com.prisara.util.StringA;
import br.com.prisara.util.WIMap;

/**
 * Monta o JavaScript de uma árvore (treeview.js) a partir de um WIMap de
 * caminhos. Cada chave é um caminho <code>seg1~seg2~...~link</code> e o valor
 * é o link do nó <code>seg1~...~segN</code>. Cada nó gera uma chamada
 * <code>tvAdd("pai","rótulo","id","link");</code>; a raiz tem o id
 * <code>*</code> e os demais nós recebem 1, 2, 3... na ordem de saída.
 */
public class TreeView
{
    /** Nó da árvore */
    private static class Node
    {
        String label;
        String link = "";
        List children = new ArrayList();

        Node(String label)
        {
            this.label = label;
        }

        Node child(String label)
        {
            for (int i = 0; i < children.size(); i++)
            {
                Node n = (Node) children.get(i);
                // Siblings merge without regard to case; the spelling seen first becomes the
                // label.
                if (n.label.equalsIgnoreCase(label))
                {
                    return n;
                }
            }
            Node n = new Node(label);
            children.add(n);
            return n;
        }
    }

    /** Ordena irmãos pelo rótulo, sem diferenciar maiúsculas */
    private static final Comparator LABEL_ORDER = new Comparator()
    {
        public int compare(Object a, Object b)
        {
            return ((Node) a).label.compareToIgnoreCase(((Node) b).label);
        }
    };

    /**
     * Gera os comandos JavaScript da árvore, sem a tag script.
     *
     * @param tree     Mapa de caminhos para links
     * @param rootHtml Texto HTML da raiz, pode ser ""
     * @return Um comando por nó, a raiz primeiro e os pais antes dos filhos
     */
    public static String get(WIMap tree, String rootHtml)
    {
        Node root = new Node(rootHtml == null ? "" : rootHtml);
        if (tree != null)
        {
            char sep = tree.getDelimiter();
            Iterator it = tree.keySet().iterator();
            while (it.hasNext())
            {
                String key = (String) it.next();
                List segs = split(key, sep);
                // Only a last segment "link", in any case, marks a link key, and the key needs at
                // least one segment before it. A bare "link" key is a node named link. Other keys
                // only create nodes, and their values are not used.
                boolean isLink = segs.size() > 1
                        && ((String) segs.get(segs.size() - 1)).equalsIgnoreCase("link");
                if (isLink)
                {
                    // What remains is the node path: "a~b~link" sets the link of node a, then b.
                    segs.remove(segs.size() - 1);
                }
                Node node = root;
                for (int i = 0; i < segs.size(); i++)
                {
                    // um segmento vazio ("~link") é o próprio nó pai
                    if (!((String) segs.get(i)).equals(""))
                    {
                        // Empty segments are skipped anywhere, so "a~~b" reaches the same node as
                        // "a~b".
                        node = node.child((String) segs.get(i));
                    }
                }
                if (isLink)
                {
                    // When several keys reach one node, the last key in keySet order sets the
                    // link.
                    node.link = tree.get(key);
                }
            }
        }
        StringBuffer out = new StringBuffer();
        out.append("tvAdd(\"\",\"").append(escape(root.label)).append("\",\"*\",\"\");\n");
        // A one-element array lets the recursion share one counter, so ids follow output order
        // rather than insertion order.
        int[] counter = new int[] {0};
        write(out, root, "*", counter);
        return out.toString();
    }

    /**
     * Escreve os filhos de um nó em pré-ordem.
     */
    private static void write(StringBuffer out, Node parent, String parentId, int[] counter)
    {
        // Sorts a copy, so the node's own child list keeps insertion order.
        List children = new ArrayList(parent.children);
        Collections.sort(children, LABEL_ORDER);
        for (int i = 0; i < children.size(); i++)
        {
            Node n = (Node) children.get(i);
            // Pre-order numbering. If root has children a (child x) and b, then a=1, x=2, b=3.
            String id = String.valueOf(++counter[0]);
            out.append("tvAdd(\"").append(parentId).append("\",\"")
               .append(escape(n.label)).append("\",\"").append(id).append("\",\"")
               .append(StringA.change(n.link, "|nodeID|", id)).append("\");\n");
            write(out, n, id, counter);
        }
    }

    /**
     * Divide o caminho pelo delimitador, mantendo segmentos vazios.
     */
    private static List split(String path, char sep)
    {
        List segs = new ArrayList();
        int from = 0;
        int pos;
        while ((pos = path.indexOf(sep, from)) != -1)
        {
            segs.add(path.substring(from, pos));
            from = pos + 1;
        }
        // The tail is always added: "a~" gives ["a", ""] and "" gives [""].
        segs.add(path.substring(from));
        return segs;
    }

    /**
     * Escapa '\' e '"' para uma string JavaScript entre aspas duplas.
     */
    private static String escape(String text)
    {
        // Backslashes are doubled before quotes are escaped; in the other order, the backslashes
        // added for quotes would be doubled as well.
        return StringA.change(StringA.change(text, "\\", "\\\\"), "\"", "\\\"");
    }
}
