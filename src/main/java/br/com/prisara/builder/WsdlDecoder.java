package br.com.prisara.builder;

import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Lê um WSDL e obtém os nomes das operações (portType/operation) do serviço.
 */
public class WsdlDecoder
{
   private Vector methods = new Vector();

   public WsdlDecoder()
   {
   }

   /**
    * Busca e interpreta o WSDL. Em caso de erro a lista de métodos fica vazia.
    *
    * @param wsdlUrl a URL do WSDL (http:, https: ou file:)
    * @param flag não utilizado
    */
   public void execute(String wsdlUrl, boolean flag)
   {
      // Reset first, so an empty or failing call never leaves the operations of an earlier call.
      methods = new Vector();
      // A blank URL leaves the list empty without opening anything.
      if (wsdlUrl == null || wsdlUrl.trim().equals("")) return;
      InputStream in = null;
      try
      {
         in = new URL(wsdlUrl.trim()).openStream();
         Document doc = new SAXBuilder().build(in);
         findOperations(doc.getRootElement());
      }
      catch (Exception e)
      {
         // Drops any names collected before the failure, so the list is all or nothing.
         methods = new Vector();
      }
      finally
      {
         // An error while closing is ignored so it cannot replace the result.
         try { if (in != null) in.close(); } catch (Exception e) {}
      }
   }

   /**
    * @return os nomes das operações, sem repetição, na ordem do documento
    */
   public Vector getMethods()
   {
      return methods;
   }

   private void findOperations(Element element)
   {
      List children = element.getChildren();
      for (Iterator it = children.iterator(); it.hasNext();)
      {
         Element child = (Element) it.next();
         // Only direct operation children of a portType are collected, and the descent stops
         // there. getName is the local name, so a prefixed wsdl:portType matches too.
         if (element.getName().equals("portType") && child.getName().equals("operation"))
         {
            String name = child.getAttributeValue("name");
            // An operation named in several portTypes is listed once.
            if (name != null && !name.equals("") && !methods.contains(name))
            {
               methods.add(name);
            }
         }
         else
         {
            findOperations(child);
         }
      }
   }
}
