package br.com.prisara.integration;

import java.util.Iterator;

import br.com.prisara.component.AbstractProject;
import br.com.prisara.util.WIMap;

/**
 * Funções de integração: carga dos parâmetros de inicialização (variáveis de
 * contexto) de um projeto.
 */
public class IntFunction
{
    /**
     * Coloca no mapa os parâmetros globais do próprio projeto (sem os dos
     * projetos pais).
     *
     * @param target Mapa de destino
     * @param prj    Projeto, null não faz nada
     */
    public static void loadInitParams(WIMap target, AbstractProject prj)
    {
        // "" selects the project's global values.
        loadInitParams(target, prj, "");
    }

    /**
     * Coloca no mapa os valores próprios de um perfil WAR do projeto, sem
     * recorrer aos valores globais.
     *
     * @param target  Mapa de destino
     * @param prj     Projeto, null não faz nada
     * @param profile Perfil, "" para os valores globais
     */
    public static void loadInitParams(WIMap target, AbstractProject prj, String profile)
    {
        if (target == null || prj == null)
        {
            return;
        }
        // A null profile is treated as "", meaning the global values.
        if (profile == null)
        {
            profile = "";
        }
        Iterator it = prj.getInitParamIds(profile).iterator();
        while (it.hasNext())
        {
            String id = (String) it.next();
            // Only the ids listed for this profile are written. Other keys already in target are
            // left untouched.
            target.put(id, prj.getInitParam(id, profile));
        }
    }
}
