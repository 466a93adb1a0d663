/*
 * Tests the document structure screens and then checks that rights stored on structure nodes and
 * folder ACLs decide what users see and may do in the dav listing. Nodes and groups are looked up
 * by name with the two helpers, since the database assigns their ids. The first test creates,
 * moves, grants and deletes a node as admin; the second compares a reader and another user on a
 * node that only the readers' group may read.
 */
package nl.evlavel.chyapp.chy;

import static nl.evlavel.chyapp.chy.TestHost.signIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import nl.evlavel.chyapp.chy.TestHost.Browser;
import nl.evlavel.chyapp.chy.TestHost.Response;

/** The document structure and its per-role rights, and how the stored rights rule the tree. */
class DocStructureTest
{
  private static String node(String name) throws Exception
  {
    // Deleted nodes are left out, so a name finds the live node.
    return TestHost.value("select structure_id from xam_doc_structure where name = ? and deleted = 0", name);
  }

  private static String group(String user) throws Exception
  {
    // The user's group is the parent row that holds the user's own row as a child.
    return TestHost.value("select c.ug_id from gen_ug_childs c join gen_ug u on u.ug_id = c.child_ug_id where u.ug_name = ?", user);
  }

  @Test
  void maintainStructure() throws Exception
  {
    Browser admin = signIn("admin", "admin");
    // The node goes under node 2 with an address, and the save ends on the endstream page.
    assertEquals(DocumentTreeTest.ENDSTREAM, admin.post("xam.docstructure_addedit", "target", "save", "P_NAME", "Projecten",
        "P_PARENT_ID", "2", "P_ADDRESS", "/C:ORG/C:X", "P_SYMLINK", "null").location);
    String id = node("Projecten");
    Response list = admin.get("cddid=xam.docstructure");
    // (?s) lets the pattern cross lines; the list shows ROOT, Organisaties and the new node in
    // that order, with their ids in brackets.
    assertTrue(list.body.matches("(?s).*ROOT \\[1\\].*Organisaties \\[2\\].*Projecten \\[" + id + "\\].*"), list.body);
    Response search = admin.post("xam.docstructure", "target", "search", "P_ROOT", id);
    // search redirects with the chosen root in the URL, and below that root Organisaties is not
    // listed.
    assertEquals("cheyenne?cddid=xam.docstructure&P_ROOT=" + id, search.location);
    assertFalse(admin.get("cddid=xam.docstructure&P_ROOT=" + id).body.contains("Organisaties [2]"));

    // the form shows the address, so a save keeps it; a node cannot move below itself
    assertTrue(admin.get("cddid=xam.docstructure_addedit&P_STRUCTURE_ID=" + id).body.contains("<content>/C:ORG/C:X</content>"));
    // Node 2 is posted with its new child as its parent; its parent stays 1.
    admin.post("xam.docstructure_addedit", "target", "save", "P_STRUCTURE_ID", "2", "P_NAME", "Organisaties", "P_PARENT_ID", id,
        "P_ADDRESS", "/C:ORG", "P_SYMLINK", "null");
    assertEquals("1", TestHost.value("select parent_id from xam_doc_structure where structure_id = 2"));

    String group = group("admin");
    // RIGHTS names role 0 and the group, and only the group's read box is ticked.
    assertEquals(DocumentTreeTest.ENDSTREAM, admin.post("xam.docstructure_auth", "target", "save", "P_STRUCTURE_ID", id,
        "RIGHTS", "0", "RIGHTS", group, group + "_RIGHTS_READ", "1").location);
    // Stored as create 0, read 1, update 0, delete 0.
    assertEquals("0,1,0,0", TestHost.value("select concat_ws(',', auth_create, auth_read, auth_update, auth_delete)"
        + " from xam_doc_structure_auth where structure_id = ?::numeric and role_id = ?::numeric", id, group));
    assertTrue(admin.get("cddid=xam.docstructure_auth&P_STRUCTURE_ID=" + id).body.contains("_RIGHTS_READ\"><item value=\"1\" label=\"\"></item><content>1</content>"));

    assertEquals(302, admin.post("xam.docstructure", "target", "delete", "P_STRUCTURE_ID", id).status);
    // Delete sets the deleted flag to 1 and keeps the row.
    assertEquals("1", TestHost.value("select deleted from xam_doc_structure where structure_id = ?::numeric", id));
  }

  @Test
  void storedRightsRuleTheTree() throws Exception
  {
    Browser reader = InstanceListsTest.user("archreader", "11111");
    Browser other = InstanceListsTest.user("archother", "11111");
    Browser admin = signIn("admin", "admin");
    admin.post("xam.docstructure_addedit", "target", "save", "P_NAME", "Archief", "P_PARENT_ID", "1", "P_ADDRESS", "", "P_SYMLINK", "null");
    String archief = node("Archief");
    String readers = group("archreader");
    // Only the readers' group is saved, with read alone.
    admin.post("xam.docstructure_auth", "target", "save", "P_STRUCTURE_ID", archief, "RIGHTS", readers, readers + "_RIGHTS_READ", "1");

    // read only for the readers' group, nothing for the others; no create
    assertTrue(reader.get("cddid=documents.dav&path=/Archief/").body.contains("<resource name=\"_alleen_lezen.txt\""));
    // With no rights the other user gets no folder at all.
    assertFalse(other.get("cddid=documents.dav&path=/Archief/").body.contains("<folder"));
    // With read only, create=true does not make the file.
    assertFalse(reader.get("cddid=documents.dav&create=true&path=/Archief/x.txt").body.contains("<resource name=\"x.txt\""));

    // a folder whose ACL grants the readers' group more: that folder's rights rule below it
    TestHost.execute("insert into xam_doc_folder (structure_id, name) values (?::numeric, 'In')", archief);
    // The folder gets an ACL id on insert, which is read back here.
    String acl = TestHost.value("select acl_id from xam_doc_folder where name = 'In' and structure_id = ?::numeric", archief);
    // The ACL is edited by a sysadm user, not the admin.
    TestHost.user("archsys", "sysadm");
    signIn("archsys", "secret").post("gen.acl_edit", "target", "save", "P_ACL_ID", acl, "RIGHTS", readers, readers + "_RIGHTS_CREATE", "1",
        readers + "_RIGHTS_READ", "1", readers + "_RIGHTS_UPDATE", "1");
    Response created = reader.get("cddid=documents.dav&create=true&path=/Archief/In/x.txt");
    // Create now works in In, and the new file shows auth_delete 0 because delete was not granted.
    assertTrue(created.body.contains("<resource name=\"x.txt\"") && created.body.contains("auth_delete=\"0\""), created.body);
    assertTrue(reader.get("cddid=documents.dav_delete&P_PATH=/Archief/In/x.txt").body.contains("<result>2</result>"));
  }
}
