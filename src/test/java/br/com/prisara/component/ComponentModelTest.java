/*
 * Checks how a page action orders its elements. Each element gets a sequence number from one
 * counter shared by all element types, and the index lists group and sequence pairs. order reads
 * that index through get("0"), get("1") and so on. roundTrip saves an element tree with Outputter
 * and loads it with Inputter, as definitions are stored.
 */
package br.com.prisara.component;

import static org.junit.Assert.*;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Test;

import br.com.prisara.xml.Inputter;
import br.com.prisara.xml.Outputter;

/**
 * The project model rules the builder jobs rest on.
 */
public class ComponentModelTest
{
    /** Writes the element to a file and reads it back, as the builder saves and loads definitions. */
    private static Element roundTrip(Element e) throws Exception
    {
        File f = File.createTempFile("wi3comp", ".xml");
        assertTrue(new Outputter().output(new Document(e), f));
        return new Inputter().input(f).getRootElement();
    }

    @Test
    public void pageActionsComeBackInGroupSeqOrder() throws Exception
    {
        Page page = new Page("cad");
        AbstractPageAction pos = page.getPosPage();
        ObjectElement obj = new ObjectElement();
        obj.setWIObj("cli");
        pos.addObject(obj);
        UpdateElement upd = new UpdateElement();
        upd.setSql("update cliente set nome = ?|nome|");
        pos.addUpdate(upd);
        pos.addKill(new KillElement());
        pos.addObject(new ObjectElement());
        // Sequence numbers run 1 to 4 across OBJECTS, UPDATES and KILLS rather than per group, so
        // the second object gets 4.
        assertEquals("[OBJECTS,1, UPDATES,2, KILLS,3, OBJECTS,4]", order(pos));

        // setIndex takes positions in the current order. "3,x,1" moves entry 3 (OBJECTS,4) and
        // then entry 1 (UPDATES,2) to the front and ignores the non-numeric x; the rest follow in
        // their old order.
        pos.setIndex("3,x,1");
        assertEquals("[OBJECTS,4, UPDATES,2, OBJECTS,1, KILLS,3]", order(pos));
        pos.removeUpdate("2");
        // Removing sequence 2 does not free its number: the next update gets 5, one past the
        // highest handed out.
        pos.addUpdate(new UpdateElement());
        assertEquals("[OBJECTS,4, OBJECTS,1, KILLS,3, UPDATES,5]", order(pos));
        // Position 4 is past the end of the four entries, and get answers with an empty string.
        assertEquals("", pos.get("4"));

        Page back = new Page(roundTrip(page.getElement()));
        AbstractPageAction pos2 = back.getPosPage();
        assertTrue(pos2 instanceof PosPageAction);
        assertEquals("[OBJECTS,4, OBJECTS,1, KILLS,3, UPDATES,5]", order(pos2));
        assertEquals("cli", ((ObjectElement) pos2.getPageElement("objects", "1")).getWIObj());
        // Group names match regardless of case, since "objects" finds OBJECTS; the removed update
        // stays gone after the reload.
        assertNull(pos2.getPageElement("UPDATES", "2"));

        // This PREPAGE has no INDEX. One is built from its groups in document order, each group's
        // elements sorted by SEQ, so 9 and 2 come out as 2 then 9.
        Element converted = new Element("PAGE").addContent(new Element("PREPAGE")
                .addContent(new Element("SETS").addContent(new Element("SET").setAttribute("SEQ", "7")))
                .addContent(new Element("OBJECTS").addContent(new Element("OBJECT").setAttribute("SEQ", "9"))
                        .addContent(new Element("OBJECT").setAttribute("SEQ", "2"))));
        assertEquals("[SETS,7, OBJECTS,2, OBJECTS,9]", order(new Page(converted).getPrePage()));
    }

    private static String order(AbstractPageAction list)
    {
        StringBuffer s = new StringBuffer("[");
        for (int i = 0; i < list.size(); i++)
        {
            s.append(i > 0 ? ", " : "").append(list.get("" + i));
        }
        return s.append("]").toString();
    }
}
