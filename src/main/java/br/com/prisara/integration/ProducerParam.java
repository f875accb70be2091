package br.com.prisara.integration;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import br.com.prisara.util.StringA;
import br.com.prisara.util.WIMap;

/**
 * Configuração de uma execução do Producer: texto de entrada, mapa de
 * variáveis, saída, recursividade e prefixos de pipes protegidos.
 */
public class ProducerParam
{
    /**
     * Producer reads these fields directly. input must stay non-null, because produce calls
     * length() on it.
     */
    String input = "";
    WIMap wiMap;
    Writer writer;
    boolean recursive = false;
    /**
     * Holds only non-empty strings; an empty prefix would match every name and protect every pipe.
     */
    List protectedPipes = new ArrayList();
    /**
     * Stays "" until Producer.execute runs.
     */
    String output = "";

    /**
     * Cria uma configuração vazia.
     */
    public ProducerParam()
    {
    }

    /**
     * Define o texto a processar.
     *
     * @param text Texto, null vale ""
     */
    public void setInput(String text)
    {
        this.input = (text == null) ? "" : text;
    }

    /**
     * Define o texto a processar.
     *
     * @param text Texto, null vale ""
     */
    public void setInput(StringA text)
    {
        setInput(text == null ? "" : text.toString());
    }

    /**
     * Define as variáveis. Com null todas as variáveis valem "".
     *
     * @param map Mapa de variáveis
     */
    public void setWIMap(WIMap map)
    {
        // With null, Producer removes every ordinary pipe from the text.
        this.wiMap = map;
    }

    /**
     * Define o Writer que recebe o resultado.
     *
     * @param out Writer de saída
     */
    public void setOutput(Writer out)
    {
        this.writer = out;
    }

    /**
     * Define se o resultado é processado de novo até não mudar mais.
     *
     * @param recursive true para processar recursivamente
     */
    public void setRecursive(boolean recursive)
    {
        this.recursive = recursive;
    }

    /**
     * Protege os pipes cujo nome começa com o prefixo: eles são copiados sem
     * alteração.
     *
     * @param prefix Prefixo
     */
    public void addProtectedPipe(String prefix)
    {
        if (prefix != null && !prefix.equals(""))
        {
            protectedPipes.add(prefix);
        }
    }

    /**
     * @return O texto produzido
     */
    public String getOutput()
    {
        return output;
    }
}
