/*
 * Fixes WIMap's key rules. Keys ignore case, and a missing or null value reads as an empty string.
 * Dotted prefixes are held as nested sub-maps, and a mounted map is shared by reference, not
 * copied.
 */
package br.com.prisara.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class WIMapTest
{
    @Test
    public void keysAreCaseInsensitiveAndMissingIsEmpty()
    {
        WIMap map = new WIMap();
        map.put("prjNew", "demo");
        assertEquals("demo", map.get("PRJNEW"));
        assertEquals("", map.get("absent"));
        // A null value still creates the key, and get turns it into "".
        map.put("nothing", (String) null);
        assertTrue(map.containsKey("Nothing"));
        assertEquals("", map.get("nothing"));
        map.remove("PrjNew");
        assertFalse(map.containsKey("prjnew"));
    }

    @Test
    public void dottedKeysNestInSubMaps()
    {
        WIMap map = new WIMap();
        map.put("wi.proj.id", "p1");
        // The prefix up to and including the dot names the sub-map. Its keys lack that prefix but
        // still show through the parent's keySet.
        Object sub = map.getObj("wi.");
        assertTrue(sub instanceof WIMap);
        assertEquals("p1", ((WIMap) sub).get("proj.id"));
        assertTrue(((WIMap) sub).keySet().contains("proj.id"));
        assertTrue(map.keySet().contains("wi.proj.id"));
        // cloneMe copies deeply enough that changing a nested key in the copy leaves map
        // unchanged.
        WIMap copy = map.cloneMe();
        copy.put("wi.proj.id", "p2");
        assertEquals("p1", map.get("wi.proj.id"));
        map.remove("wi.");
        assertEquals("", map.get("wi.proj.id"));
        // With '~' as separator, a leading ~ nests the key under the sub-map named "~", and an int
        // value reads back as "1".
        WIMap fields = new WIMap('~', true);
        fields.put("~nome", 1);
        assertTrue(fields.getObj("~") instanceof WIMap);
        assertEquals("1", fields.get("~nome"));
    }

    @Test
    public void mountedSubMapIsShared()
    {
        WIMap map = new WIMap();
        WIMap vars = new WIMap();
        // vars is mounted, not copied: a put into it afterwards is seen through map.
        map.putObj("bld-properties.prjvars.", vars);
        vars.put("db", "h2");
        assertEquals("h2", map.get("bld-properties.prjvars.db"));
        map.putObj("element", "3");
        assertEquals("3", map.get("element"));
        map.putObj("element", null);
        assertNull(map.getObj("element"));
    }
}
