package br.com.prisara.builder;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import br.com.prisara.BuilderTomcat;

/**
 * One test host per test class, started before its tests and stopped after them; LoginTest and MenuTest extend it.
 */
abstract class TomcatSetup
{
    /**
     * Static, so every test of a subclass talks to the same server and sees the files earlier
     * tests left.
     */
    static BuilderTomcat tomcat;

    @BeforeClass
    public static void start() throws Exception
    {
        tomcat = new BuilderTomcat();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        tomcat.stop();
    }
}
