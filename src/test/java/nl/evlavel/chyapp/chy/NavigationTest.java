/*
 * Checks where xam.nav_default sends a navigation entry. It answers with content elements that
 * load a menu into one window and the entry's default child page into another. The child depends
 * on the entry, the instance and the user's groups. The class also renders the error page from the
 * parameters a failed save redirects with, and resets the return link.
 */
package nl.evlavel.chyapp.chy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import nl.evlavel.chyapp.chy.TestHost.Browser;
import nl.evlavel.chyapp.chy.TestHost.Response;

/** The default child of a navigation entry; the error page and the return link. */
class NavigationTest
{
  @Test
  void openDefaultChild() throws Exception
  {
    Browser browser = InstanceListsTest.user("navigator", "");
    Response root = browser.get("cddid=xam.nav_default&P_NAV_ID=1");
    // Entry 1 loads entry 10's menu into kpwindowb1 and its list of context 1102 into kpwindowb2,
    // with empty context and instance ids.
    assertTrue(root.body.contains("<content target=\"kpwindowb1\">cheyenne?cddid=xam.menu&amp;P_NAV_ID=10&amp;P_CONTEXT_ID=&amp;P_INSTANCE_ID=&amp;P_NOFOCUS=1</content>"), root.body);
    assertTrue(root.body.contains("<content target=\"kpwindowb2\">cheyenne?cddid=xam.instance_list&amp;P_CONTEXT_ID=1102&amp;P_NAV_ID=10&amp;P_INSTANCE_ID=</content>"), root.body);
    // With an instance id, entry 10 opens instance 5 read-only in context 1202 under entry 13.
    Response org = browser.get("cddid=xam.nav_default&P_NAV_ID=10&P_INSTANCE_ID=5");
    assertTrue(org.body.contains("cheyenne?cddid=xam.instance_addedit&amp;P_CONTEXT_ID=1202&amp;P_NAV_ID=13&amp;P_INSTANCE_ID=5&amp;P_READONLY=true</content>"), org.body);

    // the entries are for other groups
    TestHost.user("stranger", "user");
    Browser stranger = new Browser();
    stranger.signIn("stranger", "secret");
    Response none = stranger.get("cddid=xam.nav_default&P_NAV_ID=1");
    // With no entry for the user's group, the child content has an empty cddid.
    assertTrue(none.body.contains("<content target=\"kpwindowb2\">cheyenne?cddid=&amp;P_CONTEXT_ID=&amp;P_NAV_ID="), none.body);
  }

  @Test
  void errorPageAndReturnLink() throws Exception
  {
    Browser browser = new Browser();
    browser.signIn("admin", "admin");
    // as the save's error redirect calls it
    Response error = browser.get("cddid=xam.error&cmode=&P_CONTEXT_ID=1202&P_INSTANCE_ID=&P_TASK_ID=&P_NAV_ID=10&P_ACTION=add"
        + "&P_HANDLE_TASK_ID=&P_DIALOG=xam.instance_addedit&P_TRX_ID=77");
    assertTrue(error.body.contains("<content>images/Cthulhu.png</content>"), error.body);
    // The parameters are listed as name: value pairs, with the dialog under CDDID.
    assertTrue(error.body.contains("P_TRX_ID: 77") && error.body.contains("CDDID: xam.instance_addedit")
        && error.body.contains("P_CONTEXT_ID: 1202") && error.body.contains("P_NAV_ID: 10"), error.body);

    Response reset = browser.get("cddid=xam.resetReturnLink");
    // The reset answers with an empty diag and no content.
    assertTrue(reset.body.matches("<diag revision=\"\\$Revision: 1.1 \\$\" name=\"\" id=\"xam.resetReturnLink\" [^>]*></diag>"), reset.body);
  }
}
