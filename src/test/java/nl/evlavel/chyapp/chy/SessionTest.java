/*
 * Covers a session from sign-in to sign-out. signIn returns the HTTP status: 401 on a wrong
 * password, 302 on success. Sign-in sets the session's language, and each home shell is limited to
 * its role. An unexpected failure yields an error page whose id can be looked up in the popup.
 */
package nl.evlavel.chyapp.chy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import nl.evlavel.chyapp.chy.TestHost.Browser;
import nl.evlavel.chyapp.chy.TestHost.Response;

/** Sign-in with init, the home shell, endstream, the error page, sign-out. */
class SessionTest
{
  @Test
  void signInRunsInit() throws Exception
  {
    Browser browser = new Browser();
    assertEquals(401, browser.signIn("admin", "wrong"));
    assertEquals(302, browser.signIn("admin", "admin"));
    // The menu header names the signed-in user and its role.
    Response menu = browser.get("cddid=admin.menutop");
    assertTrue(menu.body.contains("<loggedIn>Administrator</loggedIn><rolename>Beheer</rolename>"), menu.body);

    // init takes the user's own language from gen_login
    TestHost.user("english", "admin");
    // The language is set before this user signs in, because init reads it at sign-in.
    TestHost.execute("update gen_ug set user_lang = 'en' where ug_name = 'english'");
    Browser english = new Browser();
    assertEquals(302, english.signIn("english", "secret"));
    // The English user gets English button labels while the first browser stays Dutch, so the
    // language is held per session.
    assertTrue(english.get("cddid=error_popup").body.contains("button_label=\"Close\""));
    assertTrue(browser.get("cddid=error_popup").body.contains("button_label=\"Afsluiten\""));
  }

  @Test
  void homeShell() throws Exception
  {
    String userId = TestHost.user("homeuser", "user");
    // Links the user to employee 9001, which the home dashboard passes as P_USER_ID.
    TestHost.execute("insert into medewerker (medewerker_id, ug_id) values (9001, ?::numeric)", userId);
    Browser anonymous = new Browser();
    assertEquals(401, anonymous.get("cddid=home").status);

    Browser user = new Browser();
    user.signIn("homeuser", "secret");
    Response home = user.get("cddid=home");
    assertEquals(200, home.status);
    assertTrue(home.body.contains("act_overzicht&amp;P_DASHBOARD_VIEW=true&amp;P_USER_ID=9001"), home.body);
    // Each home belongs to one role: the user gets 403 on admin.home, and the admin gets 403 on
    // home below.
    assertEquals(403, user.get("cddid=admin.home").status);

    Browser admin = new Browser();
    admin.signIn("admin", "admin");
    assertEquals(200, admin.get("cddid=admin.home").status);
    assertEquals(403, admin.get("cddid=home").status);
  }

  @Test
  void endstream() throws Exception
  {
    Response end = new Browser().get("cddid=endstream&cmode=kpwindow_dialogborder_overlay");
    // The endstream page signals the end of the stream and a refresh.
    assertTrue(end.body.contains("id=\"component_endstream\"><content>true</content>"), end.body);
    assertTrue(end.body.contains("id=\"component_refresh\"><content>1</content>"), end.body);
  }

  @Test
  void unexpectedErrorRendersErrorPage() throws Exception
  {
    Browser browser = new Browser();
    browser.signIn("admin", "admin");
    // a negative page size makes the list query fail
    Response error = browser.get("cddid=admin.userlist&ITEMS_PER_PAGE=-1");
    assertEquals(500, error.status);
    // The error id is taken from the popup link and must reappear in the popup's text.
    Matcher link = Pattern.compile("cddid=error_popup&amp;cmode=kpwindow_dialogborder_overlay&amp;ERROR_ID=(\\w+)").matcher(error.body);
    assertTrue(link.find(), error.body);
    Response popup = browser.get("cddid=error_popup&ERROR_ID=" + link.group(1));
    assertTrue(popup.body.contains("meld het volgende nummer " + link.group(1)), popup.body);
  }

  @Test
  void signOutEndsSession() throws Exception
  {
    Browser browser = new Browser();
    browser.signIn("admin", "admin");
    assertEquals(200, browser.get("cddid=admin.menutop").status);
    // Sign-out goes straight to the JSP through send; afterwards the same page answers 401.
    assertEquals(302, browser.send("/jsp/logout.jsp", "GET", null).status);
    assertEquals(401, browser.get("cddid=admin.menutop").status);
  }
}
