package br.com.prisara.devel;

import br.com.prisara.xml.Inputter;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Read-only view of the project's database metadata, &lt;definitions&gt;/dbmetadata.xml:
 * <pre>
 * &lt;DBMETADATA&gt;
 *   &lt;DATABASE ID="dbId"&gt;
 *     &lt;RELATIONSHIPS&gt;
 *       &lt;RELATIONSHIP FK="table.column" PK="table.column"/&gt;   (PK may be "SQLUser.table.column")
 *     &lt;/RELATIONSHIPS&gt;
 *     &lt;COLNAMES&gt;
 *       &lt;COLNAME ID="table.column"&gt;real column name&lt;/COLNAME&gt;
 *     &lt;/COLNAMES&gt;
 *   &lt;/DATABASE&gt;
 * &lt;/DBMETADATA&gt;
 * </pre>
 * Keys are matched ignoring case. A missing file or database means no metadata.
 */
public class DbMetadata
{
    private Map colNames = new HashMap();
    private Map primaryKeys = new HashMap();

    /**
     * @param prjId the project id
     * @param dbId the database whose metadata is read
     * @param definitionsDir the project's definitions folder
     */
    public DbMetadata(String prjId, String dbId, String definitionsDir)
    {
        // A missing id or folder leaves both maps empty, so both getters return "".
        if (dbId == null || definitionsDir == null || definitionsDir.equals("")) return;
        Document doc = new Inputter().input(new File(definitionsDir, "dbmetadata.xml"));
        if (doc == null) return;
        List dbs = doc.getRootElement().getChildren("DATABASE");
        for (int i = 0; i < dbs.size(); i++)
        {
            Element db = (Element) dbs.get(i);
            // The ID match is case-sensitive. Only the first matching DATABASE is read (see the
            // break below).
            if (!dbId.equals(db.getAttributeValue("ID"))) continue;
            Element relations = db.getChild("RELATIONSHIPS");
            if (relations != null)
            {
                List list = relations.getChildren("RELATIONSHIP");
                for (int j = 0; j < list.size(); j++)
                {
                    Element rel = (Element) list.get(j);
                    String fk = rel.getAttributeValue("FK");
                    String pk = rel.getAttributeValue("PK");
                    // Keys are trimmed and lower-cased, while the PK keeps its case. A repeated FK
                    // replaces the earlier entry.
                    if (fk != null && pk != null) primaryKeys.put(fk.trim().toLowerCase(), pk.trim());
                }
            }
            Element names = db.getChild("COLNAMES");
            if (names != null)
            {
                List list = names.getChildren("COLNAME");
                for (int j = 0; j < list.size(); j++)
                {
                    Element col = (Element) list.get(j);
                    String id = col.getAttributeValue("ID");
                    // A COLNAME without ID is skipped. Its text is stored trimmed, possibly "".
                    if (id != null) colNames.put(id.trim().toLowerCase(), col.getTextTrim());
                }
            }
            break;
        }
    }

    /**
     * @param tableDotColumn "table.column"
     * @return the real column name recorded for it, or ""
     */
    public String getColumnName(String tableDotColumn)
    {
        if (tableDotColumn == null) return "";
        // The key is normalized the same way it was stored, so "Orders.ID " finds "orders.id".
        String name = (String) colNames.get(tableDotColumn.trim().toLowerCase());
        return (name == null ? "" : name);
    }

    /**
     * @param tableDotColumn a foreign-key column, "table.column"
     * @return the referenced key, "table.column" or "SQLUser.table.column"; "" when it is not a foreign key
     */
    public String getPrimaryKey(String tableDotColumn)
    {
        if (tableDotColumn == null) return "";
        String key = (String) primaryKeys.get(tableDotColumn.trim().toLowerCase());
        return (key == null ? "" : key);
    }
}
