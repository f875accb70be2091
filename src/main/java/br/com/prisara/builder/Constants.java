package br.com.prisara.builder;

/**
 * Converte os nomes de <code>type</code> e <code>action</code> das requisições
 * do builder nos códigos inteiros usados pelos servlets.
 */
public class Constants
{
   /**
    * @param type o tipo da requisição
    * @return 0 combo, 1 grid, 2 cvs; -1 para qualquer outro tipo
    */
   public static int parseType(String type)
   {
      // The literal comes first, so a null type yields -1 instead of throwing.
      if ("combo".equals(type)) return 0;
      if ("grid".equals(type))  return 1;
      if ("cvs".equals(type))   return 2;
      return -1;
   }

   /**
    * @param action a ação de CVS
    * @return 4 import, 5 update, 6 commit, 7 diff, 8 saveConflicts; -1 para qualquer outra ação
    */
   public static int parseAction(String action)
   {
      // Action codes start at 4; a null or unknown action yields -1.
      if ("import".equals(action))        return 4;
      if ("update".equals(action))        return 5;
      if ("commit".equals(action))        return 6;
      if ("diff".equals(action))          return 7;
      if ("saveConflicts".equals(action)) return 8;
      return -1;
   }
}
