package br.com.prisara.integration;

import java.io.IOException;

import br.com.prisara.devel.DevelFunction;
import br.com.prisara.util.WIMap;

/**
 * Processador de templates: troca cada <code>|variavel|</code> do texto pelo
 * seu valor no WIMap. Pipes de função <code>|$...$|</code> e pipes protegidos
 * são copiados sem alteração.
 */
public class Producer
{
    /** Número máximo de passadas no modo recursivo */
    private static final int MAX_PASSES = 10;

    private ProducerParam param;

    /**
     * Cria o processador.
     *
     * @param param Configuração da execução
     */
    public Producer(ProducerParam param)
    {
        this.param = (param == null) ? new ProducerParam() : param;
    }

    /**
     * Executa a substituição, guarda o resultado em param e o escreve no
     * Writer quando houver um.
     */
    public void execute()
    {
        String text = produce(param.input);
        if (param.recursive)
        {
            // The first pass already ran, so there are at most MAX_PASSES passes in total. The
            // loop stops early once a pass returns its input unchanged. A text that keeps changing
            // stops after 10 passes with the last result.
            for (int pass = 1; pass < MAX_PASSES; pass++)
            {
                String next = produce(text);
                if (next.equals(text))
                {
                    break;
                }
                text = next;
            }
        }
        param.output = text;
        if (param.writer != null)
        {
            try
            {
                param.writer.write(text);
                param.writer.flush();
            }
            catch (IOException err)
            {
                // A write failure is only logged; param.output already holds the result.
                DevelFunction.getErrorLog().write("Producer", "execute", err);
            }
        }
    }

    /**
     * Uma passada da substituição, da esquerda para a direita.
     */
    private String produce(String text)
    {
        WIMap map = param.wiMap;
        // text is never null here: input starts as "" and setInput turns null into "".
        StringBuffer out = new StringBuffer(text.length());
        int i = 0;
        while (i < text.length())
        {
            char c = text.charAt(i);
            // A '|' that does not open a valid pipe is copied as a plain character, and scanning
            // goes on from the next one. In "a | b|c|" the first '|' is kept and "|c|" is still
            // replaced.
            int end = (c == '|') ? pipeEnd(text, i) : -1;
            if (end == -1)
            {
                out.append(c);
                i++;
                continue;
            }
            String name = text.substring(i + 1, end);
            // Function and protected pipes are kept with their delimiters. With a null map an
            // ordinary pipe is still consumed and writes nothing.
            if (name.startsWith("$") || isProtected(name))
            {
                out.append(text, i, end + 1);
            }
            else if (map != null)
            {
                out.append(map.get(name));
            }
            i = end + 1;
        }
        return out.toString();
    }

    private boolean isProtected(String name)
    {
        for (int i = 0; i < param.protectedPipes.size(); i++)
        {
            // Prefix match, case-sensitive.
            if (name.startsWith((String) param.protectedPipes.get(i)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Procura o fim do pipe que começa no '|' da posição pos, conforme a
     * gramática de pipes: <code>|$...$|</code> vai até o próximo "$|"; os
     * demais vão até o próximo '|' e o nome não pode ser vazio nem conter
     * espaço, tabulação ou quebra de linha.
     *
     * @param text Texto
     * @param pos  Posição de um '|'
     * @return A posição do '|' que fecha o pipe, ou -1 quando não é um pipe
     */
    static int pipeEnd(String text, int pos)
    {
        // A function pipe ends at the next "$|", and its body may hold spaces or line breaks.
        if (pos + 1 < text.length() && text.charAt(pos + 1) == '$')
        {
            int end = text.indexOf("$|", pos + 2);
            // Points at the '|' of "$|": in "|$x$|", the search from 2 finds "$|" at 3 and the
            // method returns 4.
            return (end == -1) ? -1 : end + 1;
        }
        int end = text.indexOf('|', pos + 1);
        // "||" has an empty name and is not a pipe.
        if (end == -1 || end == pos + 1)
        {
            return -1;
        }
        for (int i = pos + 1; i < end; i++)
        {
            char c = text.charAt(i);
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n')
            {
                return -1;
            }
        }
        return end;
    }
}
