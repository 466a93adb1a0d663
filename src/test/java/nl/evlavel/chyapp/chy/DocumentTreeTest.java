/*
 * Exercises an organisation instance's document screens: the tree view, file listing and sort,
 * upload, rename and delete of documents and folders, and version history. Each test builds an
 * Org, which signs in a new user with rights on context 1002, creates an instance there and sets
 * the root /Organisaties/<id>/ that every path starts from. Documents and folders are put in place
 * with database functions, then the screens are driven through the browser, and saves that
 * complete redirect to ENDSTREAM. Several forms keep ids from their opening GET for the POST that
 * follows, so each GET must come before its POST.
 */
package nl.evlavel.chyapp.chy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import nl.evlavel.chyapp.chy.TestHost.Browser;
import nl.evlavel.chyapp.chy.TestHost.Response;

/** An instance's document tree, documents, folders and versions in the browser. */
class DocumentTreeTest
{
  /**
   * The start of the redirect a finished save gives; the mode follows cmode=.
   */
  static final String ENDSTREAM = "cheyenne?cddid=endstream&cmode=";

  /** The signed-in user (with all rights on organisations), its id, a new organisation and that one's document root. */
  static final class Org
  {
    final Browser browser;
    /**
     * The user's ug_id, passed to the database functions as the acting user.
     */
    final String user;
    final String id;
    /**
     * It ends in a slash, so a folder or file name can be appended directly.
     */
    final String root;

    Org(String name) throws Exception
    {
      // The same context 1002 is used for the user and for the instance, so the user has rights on
      // that instance.
      browser = InstanceListsTest.user(name, "11111", 1002);
      user = TestHost.value("select ug_id from gen_ug where ug_name = ?", name);
      id = InstanceListsTest.instance(1002, null, 2001, "Org " + name);
      root = "/Organisaties/" + id + "/";
    }

    /** A file in the document store, filed as a document at a path; the document's id. */
    String document(String path, String title, int size) throws Exception
    {
      // The stored file is named /f/<title> and gets the given size.
      String file = TestHost.value("insert into gen_document (title, name, size) values (?, ?, ?) returning doc_id",
          title, "/f/" + title, size);
      // add_document files the stored file at the path for the user and returns the document id.
      return TestHost.value("select p_doc_id from xam_documents.add_document(?, ?::numeric, ?::numeric)", path, file, user);
    }
  }

  @Test
  void browseTree() throws Exception
  {
    Org org = new Org("treeuser");
    // A null folder id makes folder_addedit create Contracten under the instance, as the org user.
    TestHost.value("select xam_documents.folder_addedit(null, 'Contracten', null, 2, ?::numeric, ?::numeric)", org.id, org.user);
    String doc = org.document(org.root + "Contracten/", "a.pdf", 2600);

    // The path is encoded to go into the query string.
    Response tree = org.browser.get("cddid=documents.treeview&P_INSTANCE_ID=" + org.id + "&root_path=" + TestHost.encode(org.root));
    assertTrue(tree.body.contains("fieldtype=\"dav_tree\"") && tree.body.contains("root=\"" + org.root + "\""), tree.body);
    assertTrue(tree.body.contains("documents.folder_addedit&amp;path=" + TestHost.encode(org.root) + "&amp;action=add"), tree.body);
    Response dav = org.browser.get("cddid=documents.dav&cmode=json_dav&path=" + TestHost.encode(org.root));
    // The root folder is named by its full path and subfolders by name alone.
    assertTrue(dav.body.contains("<folder name=\"" + org.root + "\"") && dav.body.contains("<folder name=\"Contracten\""), dav.body);

    String right = "cddid=documents.treeview_right&cmode=snippet&P_INSTANCE_ID=" + org.id + "&path=" + TestHost.encode(org.root + "Contracten/");
    Response list = org.browser.get(right);
    // Each item's value is the WebDAV URL of the file.
    assertTrue(list.body.contains("<item value=\"http://localhost:8080/webdav/Organisaties/" + org.id + "/Contracten/a.pdf\"><label>a.pdf</label>"), list.body);
    // 2600 bytes is shown as 3 kb, so the size is rounded, not cut down to 2.
    assertTrue(list.body.contains("3 kb") && list.body.contains("icon-file icon-pdf") && list.body.contains("icon-trash"), list.body);

    Response deleted = org.browser.post("documents.treeview_right", "target", "delete", "P_DOC_ID", doc, "cmode", "snippet",
        "path", org.root + "Contracten/");
    // Delete reloads the right pane in snippet mode for the same path.
    assertTrue(deleted.location.startsWith("cheyenne?cddid=documents.treeview_right&cmode=snippet&path="), deleted.toString());
    assertFalse(org.browser.get(right).body.contains("a.pdf"));
  }

  @Test
  void sortByDate() throws Exception
  {
    Org org = new Org("sortuser");
    for (String name : new String[] {"a.pdf", "b.pdf", "c.pdf"})
      org.document(org.root, name, 100);
    // Gives c 1 second, a 2 and b 3 after the base time, so date order differs from name order.
    TestHost.execute("update xam_doc_version v set created_date = timestamp '2024-05-06 10:00:00' + interval '1 second'"
        + " * case d.name when 'c.pdf' then 1 when 'a.pdf' then 2 else 3 end from xam_document d where d.doc_id = v.doc_id and d.instance_id = ?::numeric", org.id);
    Response list = org.browser.get("cddid=documents.treeview_right&cmode=snippet&SORT=date_modified&path=" + TestHost.encode(org.root));
    // The listing follows the date order c, a, b, not the names.
    assertTrue(list.body.matches("(?s).*>c\\.pdf<.*>a\\.pdf<.*>b\\.pdf<.*"), list.body);
  }

  @Test
  void addDocument() throws Exception
  {
    Org org = new Org("adduser");
    // The post then sends the id of a file already stored as fileupload_fileid.
    assertTrue(org.browser.get("cddid=documents.add&path=" + TestHost.encode(org.root)).body.contains("fieldtype=\"inline_file\""));
    String file = TestHost.value("insert into gen_document (title, name, size) values ('offer.docx', '/f/1.docx', 10) returning doc_id");
    assertEquals(ENDSTREAM, org.browser.post("documents.add", "target", "save", "path", org.root, "fileupload_fileid", file).location);
    // The new document's last version points at that file.
    assertEquals(file, TestHost.value("select v.doc_file_id from xam_document d join xam_doc_version v on v.doc_id = d.doc_id"
        + " where d.instance_id = ?::numeric and d.name = 'offer.docx' and v.is_last = 1", org.id));
  }

  @Test
  void renameOrDeleteDocument() throws Exception
  {
    Org org = new Org("renameuser");
    String doc = org.document(org.root, "a.pdf", 100);
    Response form = org.browser.get("cddid=documents.document_rename&P_DOC_ID=" + doc + "&path=" + TestHost.encode(org.root + "a.pdf"));
    // The form opens in EDIT mode with the current name.
    assertTrue(form.body.contains("<content>a.pdf</content>") && form.body.contains("<content>EDIT</content>"), form.body);
    // The save carries only the path and mode; the rename lands on the document that the GET
    // opened.
    assertEquals(ENDSTREAM, org.browser.post("documents.document_rename", "target", "save", "P_MODE", "EDIT", "P_NAME", "b.pdf",
        "path", org.root + "a.pdf").location);
    assertEquals("b.pdf", TestHost.value("select name from xam_document where doc_id = ?::numeric", doc));

    // the delete form carries no P_DOC_ID; the submit gets it from the form's request
    org.browser.get("cddid=documents.document_rename&action=delete&P_DOC_ID=" + doc + "&path=" + TestHost.encode(org.root + "b.pdf"));
    assertEquals(ENDSTREAM, org.browser.post("documents.document_rename", "target", "delete", "P_MODE", "DEL", "path", org.root + "b.pdf").location);
    // Delete only sets the flag; the row stays.
    assertEquals("1", TestHost.value("select deleted from xam_document where doc_id = ?::numeric", doc));

    // a user without the delete right on the document's folder cannot delete it
    TestHost.value("select xam_documents.folder_addedit(null, 'Eigen', null, 2, ?::numeric, ?::numeric)", org.id, org.user);
    String kept = org.document(org.root + "Eigen/", "c.pdf", 100);
    // The ACL of Eigen lists only the org user, with read, update and delete; the stranger is not
    // in it.
    TestHost.execute("insert into gen_acl (acl_id, ug_id, auth_read, auth_update, auth_delete) select acl_id, ?::numeric, 1, 1, 1"
        + " from xam_doc_folder where instance_id = ?::numeric and name = 'Eigen'", org.user, org.id);
    Browser stranger = InstanceListsTest.user("renamestranger", "11111", 1002);
    stranger.get("cddid=documents.document_rename&action=delete&P_DOC_ID=" + kept + "&path=" + TestHost.encode(org.root + "Eigen/c.pdf"));
    stranger.post("documents.document_rename", "target", "delete", "P_MODE", "DEL", "path", org.root + "Eigen/c.pdf");
    // The stranger's delete leaves the flag at 0.
    assertEquals("0", TestHost.value("select deleted from xam_document where doc_id = ?::numeric", kept));
  }

  @Test
  void addRenameDeleteFolder() throws Exception
  {
    Org org = new Org("folderuser");
    // action=add puts the form in ADD mode.
    assertTrue(org.browser.get("cddid=documents.folder_addedit&action=add&path=" + TestHost.encode(org.root)).body.contains("<content>ADD</content>"));
    assertEquals(ENDSTREAM, org.browser.post("documents.folder_addedit", "target", "save", "P_MODE", "ADD", "P_NAME", "Offertes",
        "path", org.root).location);
    // The folder id is found by instance and name.
    String folder = TestHost.value("select folder_id from xam_doc_folder where instance_id = ?::numeric and name = 'Offertes'", org.id);

    // the edit form carries neither the folder nor the instance; the tree opens at the renamed folder
    org.browser.get("cddid=documents.folder_addedit&P_FOLDER_ID=" + folder + "&P_INSTANCE_ID=" + org.id + "&path=" + TestHost.encode(org.root + "Offertes/"));
    assertEquals(ENDSTREAM, org.browser.post("documents.folder_addedit", "target", "save", "P_MODE", "EDIT", "P_NAME", "Offertes 2024",
        "path", org.root + "Offertes/").location);
    String tree = "cddid=documents.treeview&P_INSTANCE_ID=" + org.id + "&root_path=" + TestHost.encode(org.root);
    // The tree's path ends in the new name with a trailing slash.
    assertTrue(org.browser.get(tree).body.contains("<content>" + org.root + "Offertes 2024/</content>"));

    // a user without the delete right on the folder cannot delete it
    TestHost.execute("insert into gen_acl (acl_id, ug_id, auth_create, auth_read, auth_update, auth_delete) select acl_id, ?::numeric, 1, 1, 1, 1"
        + " from xam_doc_folder where folder_id = ?::numeric", org.user, folder);
    Browser stranger = InstanceListsTest.user("folderstranger", "11111", 1002);
    // The GET gives the folder and instance that the POST relies on.
    stranger.get("cddid=documents.folder_addedit&action=delete&P_FOLDER_ID=" + folder + "&P_INSTANCE_ID=" + org.id);
    stranger.post("documents.folder_addedit", "target", "delete", "P_MODE", "DEL", "path", org.root);
    assertEquals("0", TestHost.value("select deleted from xam_doc_folder where folder_id = ?::numeric", folder));

    // The org user, who has delete in the ACL, opens the delete form before posting.
    org.browser.get("cddid=documents.folder_addedit&action=delete&P_FOLDER_ID=" + folder + "&P_INSTANCE_ID=" + org.id);
    assertEquals(ENDSTREAM, org.browser.post("documents.folder_addedit", "target", "delete", "P_MODE", "DEL", "path", org.root).location);
    assertEquals("1", TestHost.value("select deleted from xam_doc_folder where folder_id = ?::numeric", folder));
    // With the folder gone the tree opens at the root.
    assertTrue(org.browser.get(tree).body.contains("<content>" + org.root + "</content>"));
  }

  @Test
  void versionHistory() throws Exception
  {
    Org org = new Org("historyuser");
    String doc = org.document(org.root, "a.pdf", 100);
    // addversion adds a second version of 200 bytes for the user.
    TestHost.value("select p_result from xam_documents.addversion(?::numeric, ?::numeric, '/f/a2.pdf', 'application/pdf', 200)", doc, org.user);
    Response history = org.browser.get("cddid=documents.history&P_DOC_ID=" + doc);
    // The newest version is listed first as (v2), with the user's display name.
    assertTrue(history.body.matches("(?s).*<label>a\\.pdf \\(v2\\)</label><label>User historyuser</label>.*a\\.pdf \\(v1\\).*"), history.body);
    // Details link to the current file, and older versions add ?version=n.
    assertTrue(history.body.contains("detailscall=\"http://localhost:8080/webdav/Organisaties/" + org.id + "/a.pdf\""), history.body);
    assertTrue(history.body.contains("/a.pdf?version=1\""), history.body);
  }
}
