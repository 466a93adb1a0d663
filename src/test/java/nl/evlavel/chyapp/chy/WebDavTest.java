/*
 * Drives the document dialogs with GET requests, checks each XML answer for its result code, and
 * reads xam_document and related tables to confirm what was stored. The webDav test takes one
 * folder through create, listing, versioning, sizing, registering, renaming, moving, lookup by id
 * path, locking and deleting. The other two tests cover a mail user filing a document in another
 * user's name, and xam.handle_document finding a document by path or by id and renaming it.
 */
package nl.evlavel.chyapp.chy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import nl.evlavel.chyapp.chy.DocumentTreeTest.Org;
import nl.evlavel.chyapp.chy.TestHost.Browser;
import nl.evlavel.chyapp.chy.TestHost.Response;

/** The dialogs that the WebDAV gateway and the mail program call, and xam.handle_document. */
class WebDavTest
{
  private static String get(Browser browser, String query, String... values) throws Exception
  {
    // Builds cddid=<query> and appends name=value pairs, encoding only the values: get(b,
    // "documents.dav", "path", "/1/") requests cddid=documents.dav&path=%2F1%2F. Any status other
    // than 200 fails with the whole response as the message.
    StringBuilder url = new StringBuilder("cddid=" + query);
    for (int i = 0; i < values.length; i += 2)
      url.append('&').append(values[i]).append('=').append(TestHost.encode(values[i + 1]));
    Response response = browser.get(url.toString());
    assertEquals(200, response.status, response.toString());
    return response.body;
  }

  @Test
  void webDav() throws Exception
  {
    Org org = new Org("davuser");
    Browser dav = org.browser;
    // MKCOL, PUT of a new file, PROPFIND
    assertTrue(get(dav, "documents.dav", "path", org.root + "Brieven/", "create", "folder").contains("<folder name=\"" + org.root + "Brieven/\""));
    String created = get(dav, "documents.dav", "path", org.root + "Brieven/x.docx", "create", "true");
    // (?s) lets . cross line breaks in the body; the new version URL must name the document id and
    // version 1.
    assertTrue(created.matches("(?s).*<resource name=\"x.docx\" .*new_version_url=\"data/docstore/\\d+/1/x.docx\".*"), created);
    String list = get(dav, "documents.dav", "path", org.root);
    // The root listing shows the new folder and must not contain _alleen.
    assertTrue(list.contains("<folder name=\"Brieven\"") && !list.contains("_alleen"), list);
    // A folder that does not exist answers with an empty diag element.
    assertTrue(get(dav, "documents.dav", "path", org.root + "nothing/").matches("<diag [^>]*></diag>"));

    // a new version of x.docx, and its size
    String x = TestHost.value("select doc_id from xam_document where name = 'x.docx' and instance_id = ?::numeric", org.id);
    get(dav, "documents.event", "P_DOC_ID", x, "dirName", "/" + x + "/1/", "fileName", "x.docx", "contentType", "text/plain", "size", "5");
    // The path is the stored file under the test docstore, built from the same FILES root that the
    // host was given.
    assertTrue(get(dav, "documents.dav_setSize", "P_DOCPATH", TestHost.FILES.resolve("docstore") + "/" + x + "/1/x.docx", "P_SIZE", "2600").contains("OK"));
    assertTrue(get(dav, "documents.dav", "path", org.root + "Brieven/").contains("size=\"2600\""));

    // an uploaded file registered at a path, renamed, moved, found by id path, deleted
    String file = TestHost.value("insert into gen_document (title, name, size) values ('y', '/f/y', 1) returning doc_id");
    String registered = get(dav, "documents.dav_create", "P_PATH", org.root + "Brieven/brief.fo", "fileupload_fileid", file);
    String doc = TestHost.value("select doc_id from xam_document where name = 'brief.fo' and instance_id = ?::numeric", org.id);
    assertTrue(registered.contains("<result>0</result><doc_id>" + doc + "</doc_id>"), registered);
    // The lookup by id path, with empty segments, asks for brief.rtf and must return the id stored
    // as brief.fo.
    assertTrue(get(dav, "documents.dav_docid", "path", "/" + org.id + "///Brieven/brief.rtf").contains("<doc_id>" + doc + "</doc_id>"));
    // x.docx already exists in Brieven, and renaming onto it answers result 4, while a free name
    // answers 0.
    assertTrue(get(dav, "documents.dav_rename", "P_PATH", org.root + "Brieven/brief.fo", "P_NEW_NAME", "x.docx").contains("<result>4</result>"));
    assertTrue(get(dav, "documents.dav_rename", "P_PATH", org.root + "Brieven/brief.fo", "P_NEW_NAME", "memo.fo").contains("<result>0</result>"));
    // A new name that is a full path moves the document to the root.
    assertTrue(get(dav, "documents.dav_rename", "P_PATH", org.root + "Brieven/memo.fo", "P_NEW_NAME", org.root + "memo.fo").contains("<result>0</result>"));
    assertTrue(get(dav, "documents.dav_docid", "path", "/" + org.id + "///memo.fo").contains("<doc_id>" + doc + "</doc_id>"));
    assertTrue(get(dav, "documents.dav_delete", "P_PATH", org.root + "memo.fo").contains("<result>0</result>"));
    // After the delete, the same lookup answers doc_id 0.
    assertTrue(get(dav, "documents.dav_docid", "path", "/" + org.id + "///memo.fo").contains("<doc_id>0</doc_id>"));

    // a locked document can be neither deleted nor renamed
    TestHost.execute("update xam_document set locked = 1 where doc_id = ?::numeric", x);
    assertTrue(get(dav, "documents.check", "P_DOC_ID", x).contains("<message>LOCKED</message>"));
    assertTrue(get(dav, "documents.dav_delete", "P_PATH", org.root + "Brieven/x.docx").contains("<result>3</result>"));
    TestHost.execute("update xam_document set locked = 0 where doc_id = ?::numeric", x);
    assertFalse(get(dav, "documents.check", "P_DOC_ID", x).contains("LOCKED"));
    // Once unlocked, deleting the folder path without a trailing slash answers 0, and the folder
    // row stays with deleted set to 1.
    assertTrue(get(dav, "documents.dav_delete", "P_PATH", org.root + "Brieven").contains("<result>0</result>"));
    assertEquals("1", TestHost.value("select deleted from xam_doc_folder where instance_id = ?::numeric and name = 'Brieven'", org.id));
  }

  @Test
  void mailerFilesNewVersion() throws Exception
  {
    Org org = new Org("mailowner");
    // The mail user signs in with the 'secret' password that TestHost.user sets; the sign-in
    // status is not checked here.
    TestHost.user("mailbot", "mailer");
    Browser mailer = new Browser();
    mailer.signIn("mailbot", "secret");
    get(mailer, "documents.event", "P_APP_PATH", org.root, "P_DOC_NAME", "re: offer.eml", "OVERWRITE_USER_ID", org.user,
        "dirName", "/m/", "fileName", "1.eml", "contentType", "message/rfc822", "size", "900");
    // The colon in the given name is stored as an underscore, and version 1 is credited to
    // OVERWRITE_USER_ID, not to the signed-in mail user.
    assertEquals(org.user, TestHost.value("select v.created_by from xam_document d join xam_doc_version v on v.doc_id = d.doc_id"
        + " where d.instance_id = ?::numeric and d.name = 're_ offer.eml' and v.version_nr = 1", org.id));
  }

  @Test
  void renameByIdOrPath() throws Exception
  {
    Org org = new Org("handleuser");
    String doc = org.document(org.root, "old.pdf", 1);
    String json = get(org.browser, "xam.handle_document", "P_APP_PATH", org.root, "P_DOC_NAME", "old.pdf");
    assertTrue(json.contains("<id>" + doc + "</id><name>old.pdf</name><title>old.pdf</title>"), json);
    // Renaming by id turns the colon into an underscore and keeps the title at old.pdf.
    json = get(org.browser, "xam.handle_document", "P_DOC_ID", doc, "P_DOC_NAME", "new:name.pdf");
    assertTrue(json.contains("<name>new_name.pdf</name><title>old.pdf</title>"), json);
    assertEquals("new_name.pdf", TestHost.value("select name from xam_document where doc_id = ?::numeric", doc));
  }
}
