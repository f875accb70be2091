package br.com.prisara.builder;

import br.com.prisara.builder.component.ProjectBuilder;
import br.com.prisara.devel.DevelFunction;

/**
 * Gera novamente, em segundo plano, os JSPs de um projeto (após operações de CVS).
 * Também recebe as URLs dos JSPs gravados para o pré-compilamento.
 */
public class JspGeneratorThread extends Thread
{
   private ProjectBuilder prj;

   /**
    * @param prj o projeto; pode ser null e então nada é feito
    */
   public JspGeneratorThread(ProjectBuilder prj)
   {
      this.prj = prj;
   }

   /**
    * Gera todos os elementos da área de trabalho do usuário do projeto.
    */
   public void run()
   {
      // A null project ends the thread without doing anything.
      if (prj == null) return;
      try
      {
         new JspGenerator(prj.getId(), prj.getCvsUser()).makeProject(true);
      }
      catch (Exception e)
      {
         DevelFunction.getErrorLog().write("JspGeneratorThread", "run", e);
      }
   }

   /**
    * Recebe a URL (relativa ao servidor) de um JSP gravado, para pré-compilamento.
    * O builder não conhece a URL base do servidor numa chamada estática, portanto
    * a URL é aceita e descartada: o JSP é compilado no seu primeiro acesso.
    *
    * @param url por exemplo <code>/prj/pagina.jsp</code>
    */
   public static void addUrl(String url)
   {
      // O pré-compilamento é opcional; nada a fazer.
   }
}
