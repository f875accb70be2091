/*
 * Runs the connector end to end from one main. It recreates the H2 schema and generator metadata,
 * runs any extra SQL given as arguments, and writes a project holding database app. It then fills
 * the WIMap inputs and calls execute with handlers that connect on first use. Each call drops all
 * database objects first and writes the project again, so tests can call main many times with
 * different arguments.
 */
package br.com.prisara.wicrud;

import br.com.prisara.builder.component.ProjectBuilder;
import br.com.prisara.component.Database;
import br.com.prisara.integration.DatabaseAliases;
import br.com.prisara.integration.DatabaseHandler;
import br.com.prisara.integration.ExecuteParams;
import br.com.prisara.util.WIMap;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Example host for the CRUD page connector wicrud.CreateLayoutPos: the runtime that calls connectors is not
 * part of this code base, so this program does its part. It makes a project "crud" beside a builder folder,
 * an H2 database with the generator's tables (tabela, coluna_tabela) and the application tables, builds the
 * WIMap with the inputs the connector reads and a DatabaseAliases over that database, and calls execute.
 * Arguments: the builder folder (the project is made beside it), a grid style ("" for none) and SQL statements
 * run after the tables are filled (other generator tables); see README.
 */
public class CreateLayoutPosExample
{
    public static void main(String[] args) throws Exception
    {
        // Uses a default folder when no argument is given. The path is made absolute so that
        // getParentFile is defined.
        File builder = new File(args.length > 0 ? args[0] : "target/crud/webapps/wi3").getAbsoluteFile();
        // Set before any project or connector code runs in this process.
        System.setProperty("wi.builder.dir", builder.getPath());
        // The database file crud-db sits beside the builder folder. DATABASE_TO_LOWER makes H2
        // fold unquoted names to lower case, which matches the lower-case names stored in tabela
        // and coluna_tabela.
        String url = "jdbc:h2:" + new File(builder.getParentFile(), "crud-db").getPath() + ";DATABASE_TO_LOWER=TRUE";

        try (Connection con = DriverManager.getConnection(url, "sa", ""); Statement st = con.createStatement())
        {
            // Every run starts from an empty database, so rows from earlier calls in the same JVM
            // are gone.
            st.execute("drop all objects");
            st.execute("create table cidade (id int primary key, nome varchar(40))");
            st.execute("create table cliente (id int auto_increment primary key, nome varchar(60) not null,"
                    + " email varchar(80), cidade int references cidade(id), criado date default current_date)");
            st.execute("create table tabela (nm_tabela varchar(40), nm_database varchar(40), nm_combo varchar(40),"
                    + " ds_combo varchar(40))");
            st.execute("create table coluna_tabela (nm_tabela varchar(40), nm_database varchar(40),"
                    + " nm_coluna varchar(40), ds_legenda varchar(60), nm_tipo_coluna varchar(40),"
                    + " in_obrigatorio char(1), in_filtro char(1), in_objeto char(1), in_buscaid char(1),"
                    + " in_grid char(1), in_ordem int)");
            // Links table cidade to combo cmbcidade showing nome; the cidade column of cliente is
            // typed combo below.
            st.execute("insert into tabela values ('cidade', 'app', 'cmbcidade', 'nome')");
            // One row per cliente column. The flags in_obrigatorio, in_filtro, in_objeto,
            // in_buscaid and in_grid are s or n, and in_ordem gives the order. For example, nome
            // is s for all five flags, while cidade is s only for in_objeto.
            st.execute("insert into coluna_tabela values"
                    + " ('cliente', 'app', 'id', 'Código', 'texto', 'n', 'n', 'n', 'n', 's', 1),"
                    + " ('cliente', 'app', 'nome', 'Nome', 'texto', 's', 's', 's', 's', 's', 2),"
                    + " ('cliente', 'app', 'email', 'E-mail', 'texto', 'n', 'n', 's', 'n', 's', 3),"
                    + " ('cliente', 'app', 'cidade', 'Cidade', 'combo', 'n', 'n', 's', 'n', 'n', 4),"
                    + " ('cliente', 'app', 'criado', 'Criado em', 'texto', 'n', 'n', 'n', 'n', 's', 5)");
            // Arguments from the third onward run after the default rows, so they can change the
            // metadata or the schema.
            for (int i = 2; i < args.length; i++)
            {
                st.execute(args[i]);
            }
        }

        // The project gets one database, app, with the same URL and user as the connection above;
        // write stores it.
        ProjectBuilder prj = new ProjectBuilder("crud");
        Database db = new Database("app");
        db.setType("H2", "");
        db.setAlias(url);
        db.setUser("sa", "", "");
        prj.getDatabases().addDatabase(db);
        prj.write();

        // Inputs for the connector: page, grid and combo names, component names, and the grid
        // style taken from the second argument, or empty if there is none.
        WIMap map = new WIMap();
        map.put("currentproject", "crud");
        map.put("table", "cliente");
        map.put("con.nm_database", "app");
        map.put("con.nm_conexao", "H2");
        map.put("tmp.obj.nm_pagina", "clientes");
        map.put("tmp.obj.ds_tabela", "Clientes");
        map.put("tmp.obj.in_excluir", "1");
        map.put("tmp.obj.nm_grid", "gridclientes");
        map.put("tmp.obj.nm_estilo", args.length > 1 ? args[1] : "");
        map.put("tmp.obj.in_combo", "1");
        map.put("tmp.obj.nm_combo", "cmbclientes");
        map.put("tmp.obj.ds_combo", "nome");
        map.put("wicrud.comboComponent", "combo");
        map.put("wicrud.buttonComponent", "botao");
        map.put("wicrud.gridComponent", "grid");

        // Handlers are created and connected on first use for each alias, then reused. Every alias
        // maps to the same H2 URL.
        final Map handlers = new HashMap();
        DatabaseAliases aliases = new DatabaseAliases()
        {
            public DatabaseHandler get(String alias)
            {
                if (!handlers.containsKey(alias))
                {
                    DatabaseHandler h = new DatabaseHandler(alias, "H2", url, "sa", "");
                    h.connect();
                    handlers.put(alias, h);
                }
                return (DatabaseHandler) handlers.get(alias);
            }
        };
        CreateLayoutPos connector = new CreateLayoutPos();
        // The request is a dynamic proxy whose handler returns null for every call, so the
        // connector gets a request object without a servlet container.
        connector.setParams(new ExecuteParams((HttpServletRequest) Proxy.newProxyInstance(
                HttpServletRequest.class.getClassLoader(), new Class[] {HttpServletRequest.class},
                (proxy, method, a) -> null)));
        connector.execute(map, aliases, null);
        // Prints what execute left in the map under tmp.pagina.data.
        System.out.println("tmp.pagina.data = " + map.get("tmp.pagina.data"));
        System.out.println("project: " + new File(builder.getParentFile(), "crud"));
    }
}
