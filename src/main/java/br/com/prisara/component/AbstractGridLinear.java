package br.com.prisara.component;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Grid montado linha a linha a partir de segmentos HTML (grids SQL e HTML).
 * Os segmentos ficam no filho CONTENT.
 */
public abstract class AbstractGridLinear extends AbstractGrid
{
    /**
     * Nomes dos segmentos de texto em CONTENT.
     */
    private static final String[] SEGMENTS = {
        "UNIQUE", "START", "ROWSTART", "REGISTER", "NOREGISTER", "NOROW", "ROWEND", "END"
    };

    /**
     * Construtor.
     *
     * @param root Elemento raiz da definição.
     */
    protected AbstractGridLinear(Element root)
    {
        super(root);
    }

    /**
     * @return Conteúdo completo do grid ("" no modo de múltiplos segmentos).
     */
    public String getContentUnique()
    {
        // Reads pass CONTENT as found, possibly null, so getters never add elements; only the
        // setters create CONTENT through getContent().
        return CompFunction.getText(getElement().getChild("CONTENT"), "UNIQUE");
    }

    /**
     * @param contentUnique Conteúdo completo do grid ("" no modo de múltiplos segmentos).
     */
    public void setContentUnique(String contentUnique)
    {
        // Segments hold raw HTML, so they are written as CDATA to keep tags unescaped in the file.
        CompFunction.setCData(getContent(), "UNIQUE", contentUnique);
    }

    /**
     * @return Segmento inicial.
     */
    public String getContentStart()
    {
        return CompFunction.getText(getElement().getChild("CONTENT"), "START");
    }

    /**
     * @param contentStart Segmento inicial.
     */
    public void setContentStart(String contentStart)
    {
        CompFunction.setCData(getContent(), "START", contentStart);
    }

    /**
     * @return Segmento de início de linha.
     */
    public String getContentRowStart()
    {
        return CompFunction.getText(getElement().getChild("CONTENT"), "ROWSTART");
    }

    /**
     * @param contentRowStart Segmento de início de linha.
     */
    public void setContentRowStart(String contentRowStart)
    {
        CompFunction.setCData(getContent(), "ROWSTART", contentRowStart);
    }

    /**
     * @return Segmento de registro.
     */
    public String getContentRegister()
    {
        return CompFunction.getText(getElement().getChild("CONTENT"), "REGISTER");
    }

    /**
     * @param contentRegister Segmento de registro.
     */
    public void setContentRegister(String contentRegister)
    {
        CompFunction.setCData(getContent(), "REGISTER", contentRegister);
    }

    /**
     * @return Segmento sem registro.
     */
    public String getContentNoRegister()
    {
        return CompFunction.getText(getElement().getChild("CONTENT"), "NOREGISTER");
    }

    /**
     * @param contentNoRegister Segmento sem registro.
     */
    public void setContentNoRegister(String contentNoRegister)
    {
        CompFunction.setCData(getContent(), "NOREGISTER", contentNoRegister);
    }

    /**
     * @return Segmento sem linhas.
     */
    public String getContentNoRow()
    {
        return CompFunction.getText(getElement().getChild("CONTENT"), "NOROW");
    }

    /**
     * @param contentNoRow Segmento sem linhas.
     */
    public void setContentNoRow(String contentNoRow)
    {
        CompFunction.setCData(getContent(), "NOROW", contentNoRow);
    }

    /**
     * @return Segmento de fim de linha.
     */
    public String getContentRowEnd()
    {
        return CompFunction.getText(getElement().getChild("CONTENT"), "ROWEND");
    }

    /**
     * @param contentRowEnd Segmento de fim de linha.
     */
    public void setContentRowEnd(String contentRowEnd)
    {
        CompFunction.setCData(getContent(), "ROWEND", contentRowEnd);
    }

    /**
     * @return Segmento final.
     */
    public String getContentEnd()
    {
        return CompFunction.getText(getElement().getChild("CONTENT"), "END");
    }

    /**
     * @param contentEnd Segmento final.
     */
    public void setContentEnd(String contentEnd)
    {
        CompFunction.setCData(getContent(), "END", contentEnd);
    }

    /**
     * Apaga os oito segmentos de texto, mantendo os grids filhos e o grid
     * compartilhado.
     */
    public void clearContents()
    {
        // Looked up without creating, so clearing a grid that has no CONTENT leaves the document
        // unchanged.
        Element content = getElement().getChild("CONTENT");
        if (content == null)
        {
            return;
        }
        for (int i = 0; i < SEGMENTS.length; i++)
        {
            // Only segments already present are blanked; absent ones are not added, and
            // CHILDRENGRIDS and SHAREDGRID are not in SEGMENTS, so they survive.
            if (content.getChild(SEGMENTS[i]) != null)
            {
                CompFunction.setCData(content, SEGMENTS[i], "");
            }
        }
    }

    /**
     * @return Id do grid cujo conteúdo este compartilha, ou "".
     */
    public String getContentSharedGrid()
    {
        return CompFunction.getText(getElement().getChild("CONTENT"), "SHAREDGRID");
    }

    /**
     * @param sharedGrid Id do grid cujo conteúdo este compartilha, ou "".
     */
    public void setContentSharedGrid(String sharedGrid)
    {
        // Clearing the shared grid on a grid without CONTENT is skipped so that no empty CONTENT
        // element is created.
        if (((sharedGrid == null) || sharedGrid.equals("")) && (getElement().getChild("CONTENT") == null))
        {
            return;
        }
        // Plain text rather than CDATA, since this holds a grid id, not HTML.
        CompFunction.setText(getContent(), "SHAREDGRID", sharedGrid);
    }

    /**
     * @return Ids dos grids que compartilham o conteúdo deste, nunca null.
     */
    public String[] getChildrenGrids()
    {
        List ids = new ArrayList();
        // Looked up with create=false, so reading never adds CONTENT or CHILDRENGRIDS.
        Iterator it = CompFunction.children(getChildrenElement(false), "CHILD").iterator();
        while (it.hasNext())
        {
            ids.add(CompFunction.getAttr((Element) it.next(), "ID"));
        }
        // An empty list yields a zero-length array, which is why the result is never null.
        return (String[]) ids.toArray(new String[ids.size()]);
    }

    /**
     * Inclui um grid filho, sem duplicar.
     *
     * @param id Id do grid filho.
     */
    public void addChildGrid(String id)
    {
        // A null id is stored as "" so the ID attribute always has a value.
        id = (id == null) ? "" : id;
        // create=true builds CONTENT and CHILDRENGRIDS on first use; matching on ID keeps one
        // CHILD per grid id.
        CompFunction.findOrAddChild(getChildrenElement(true), "CHILD", "ID", id);
    }

    /**
     * Remove um grid filho.
     *
     * @param id Id do grid filho.
     */
    public void removeChildGrid(String id)
    {
        // create=false, so removing from a grid with no children list does not create one.
        CompFunction.removeChildren(getChildrenElement(false), "CHILD", "ID", id);
    }

    /**
     * @return Estilo: "" (nenhum), "$nome" (do builder) ou "#nome" (do projeto).
     */
    public String getStyle()
    {
        return readChild("STYLE");
    }

    /**
     * @param style Estilo: "" (nenhum), "$nome" (do builder) ou "#nome" (do projeto).
     */
    public void setStyle(String style)
    {
        writeChild("STYLE", style);
    }

    /**
     * @return Linhas por registro (texto numérico).
     */
    public String getRegisterLine()
    {
        // Kept as text; parsing is left to the reader, so non-numeric input is stored as given.
        return readChild("REGISTERLINE");
    }

    /**
     * @param registerLine Linhas por registro (texto numérico).
     */
    public void setRegisterLine(String registerLine)
    {
        writeChild("REGISTERLINE", registerLine);
    }

    /**
     * @return Repetições horizontais (texto numérico).
     */
    public String getColSize()
    {
        return readChild("COLSIZE");
    }

    /**
     * @param colSize Repetições horizontais (texto numérico).
     */
    public void setColSize(String colSize)
    {
        writeChild("COLSIZE", colSize);
    }

    /**
     * @return Disposição: "H" ou "V".
     */
    public String getColDisp()
    {
        return readChild("COLDISP");
    }

    /**
     * @param colDisp Disposição: "H" ou "V".
     */
    public void setColDisp(String colDisp)
    {
        writeChild("COLDISP", colDisp);
    }

    /**
     * @return Cor das linhas pares.
     */
    public String getColor()
    {
        return readChild("COLOR");
    }

    /**
     * @param color Cor das linhas pares.
     */
    public void setColor(String color)
    {
        writeChild("COLOR", color);
    }

    /**
     * @return Linhas por página (texto numérico).
     */
    public String getLimit()
    {
        return readChild("LIMIT");
    }

    /**
     * @param limit Linhas por página (texto numérico).
     */
    public void setLimit(String limit)
    {
        writeChild("LIMIT", limit);
    }

    /**
     * @return Código JSP do grid (grid.jsp); os segmentos são gerados à parte.
     */
    public String toJSP()
    {
        // CONTENT, STYLE and LAYOUT are left out of the tag; the segments are generated
        // separately.
        return CompFunction.toTag(getElement(), new String[] {"CONTENT", "STYLE", "LAYOUT"});
    }

    /**
     * Elemento CONTENT/CHILDRENGRIDS, criado quando pedido.
     */
    private Element getChildrenElement(boolean create)
    {
        Element content = getElement().getChild("CONTENT");
        if (!create)
        {
            // Null when either CONTENT or CHILDRENGRIDS is missing.
            return (content == null) ? null : content.getChild("CHILDRENGRIDS");
        }
        // getContent() creates CONTENT first, so CHILDRENGRIDS always lands under it.
        return CompFunction.getChild(getContent(), "CHILDRENGRIDS");
    }

    /**
     * Elemento CONTENT, criado quando falta.
     */
    private Element getContent()
    {
        return CompFunction.getChild(getElement(), "CONTENT");
    }
}
