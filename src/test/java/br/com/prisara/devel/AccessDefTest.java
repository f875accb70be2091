/*
 * Exercises AccessDef, which keeps builder users and their project rights in access.def in the
 * folder that BuilderTomcat.tempBuilder sets up. read creates the file when missing, with a master
 * admin whose password is the MD5 of "admin". Changes return 1 on success or a negative code. Each
 * block writes and then reads a fresh AccessDef to see what reached the disk.
 */
package br.com.prisara.devel;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import br.com.prisara.BuilderTomcat;
import br.com.prisara.util.Crypto;

/**
 * Builder users and permissions (access.def), through AccessDef directly.
 */
public class AccessDefTest
{
    @Test
    public void usersProjectsAndGroupsAreWrittenAndReadBack() throws Exception
    {
        File bld = BuilderTomcat.tempBuilder();
        // A folder with a project.xml next to the builder folder makes "demo" a known project;
        // "nada" has no folder and is refused.
        BuilderTomcat.write(new File(bld.getParentFile(), "demo/WEB-INF/definitions/project.xml"), "<PROJECT/>");

        AccessDef acc = new AccessDef().read();
        assertTrue(new File(bld, "WEB-INF/access.def").isFile());
        assertEquals(Crypto.encodeMD5("admin"), acc.getPass("admin"));
        assertTrue(acc.isMaster("admin"));
        assertTrue(acc.getUsers().isEmpty());

        // The codes seen here: 1 for success, -5 for a user that already exists, -6 for an unknown
        // user, project or group.
        assertEquals(1, acc.addUser("ana"));
        assertEquals(-5, acc.addUser("ana"));
        assertEquals(1, acc.setPass("ana", Crypto.encodeMD5("segredo")));
        assertEquals(1, acc.setUserDescription("ana", "Ana Souza"));
        assertEquals(1, acc.setMaster("ana", false));
        assertEquals(1, acc.addUserToProject("ana", "demo"));
        assertEquals(1, acc.addUserToGroup("ana", "demo", "user"));
        assertEquals(-6, acc.addUserToProject("ana", "nada"));
        assertEquals(-6, acc.addUserToProject("ghost", "demo"));
        assertEquals(-6, acc.addUserToGroup("ana", "demo", "chefe"));
        acc.write();

        acc = new AccessDef().read();
        assertEquals("[ana]", acc.getUsers().toString());
        assertEquals(Crypto.encodeMD5("segredo"), acc.getPass("ana"));
        assertEquals("Ana Souza", acc.getUserDescription("ana"));
        assertFalse(acc.isMaster("ana"));
        assertTrue(acc.hasPermission("ana", "demo"));
        assertFalse(acc.hasPermission("ana", "outro"));
        // A master user has permission on any project, even one with no folder.
        assertTrue(acc.hasPermission("admin", "outro"));
        assertEquals("user", acc.getUserGroup("ana", "demo"));

        assertEquals(1, acc.removeUser("ana"));
        assertEquals(-6, acc.removeUser("ana"));
        acc.write();
        acc = new AccessDef().read();
        assertTrue(acc.getUsers().isEmpty());
        assertFalse(acc.hasPermission("ana", "demo"));
        assertEquals(Crypto.encodeMD5("admin"), acc.getPass("admin"));

        // with no user left the file is still written
        assertEquals(1, acc.removeUser("admin"));
        acc.write();
        // Removing the last user, even the master, still leaves a file that write stores, with no
        // USER entry in it.
        assertFalse(BuilderTomcat.read(new File(bld, "WEB-INF/access.def")).contains("<USER"));
        // with the builder folder unknown there is no access file to manage
        System.setProperty("wi.builder.dir", "");
        // With wi.builder.dir empty there is no builder folder, so read gives null instead of a
        // definition.
        assertNull(new AccessDef().read());
    }
}
