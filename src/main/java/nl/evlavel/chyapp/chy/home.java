/*
 * Restricts every section to the "user" role through the annotation set in initialize. On load it
 * records a session-scoped return link back to this dialog. On display it prints an XML dialog
 * that runs a menu script and forwards two window panes, one to a menu dialog and one to an
 * activity dashboard.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class home extends Dialog
{
  private int iLanguageIdx;
  private String iAuthRoles;
  private static Logger log4j = Log4jUtil.createLogger();
  
  protected void initialize()
  {
    this.setLegacyMode(false);
    // With "user" as the whole list, the check in each section passes only when the current role
    // is exactly "user"; an empty or missing role raises the "No active role found" exception.
    this.setAnnotation("role", "user");
  }
  
  protected void loadSection()
  {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = this.getRole();
      log4j.info("Current role: " + this.getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals(""))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    Assign
lAssign1 = newAssign();
// Session scope keeps these values for later dialogs: S_RETURN_LINK gets this dialog's own id
// unescaped, with label "Home" and nav id 1014.
lAssign1.setScope("session");
lAssign1.start();
 lAssign1.assign("S_RETURN_LINK", "" + resolve("%cddid%", Dialog.ESCAPING.NONE) + "");
 lAssign1.assign("S_RETURN_LABEL", "Home");
 lAssign1.assign("S_RETURN_NAV_ID", "1014");
lAssign1.finish();
  }
  
  protected void dialogSection()
  {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = this.getRole();
      log4j.info("Current role: " + this.getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals(""))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    
print("<diag revision=\"$Revision: 1.8 $\" name=\"\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
print("<attrset>");
print("<attr id=\"component_onload\" fieldtype=\"kpwindows\">");
print("<content>");
// The &apos; entities become the quotes of menuBoxSet('home') once the XML is parsed.
print("menuBoxSet(&apos;home&apos;);");
print("</content>");
print("</attr>");
print("<attr id=\"component_forward\" fieldtype=\"kpwindows\">");
// kpwindowb1 gets the menu dialog with this request's context and instance ids. kpwindowb2 gets
// the activity overview in dashboard view for THIS_MEDEWERKER_ID, a session value that init sets.
print("<content target=\"kpwindowb1\">");
print("" + resolve("%DD_URL%") + "=xam.menu&amp;P_NAV_ID=1014&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "");
print("</content>");
print("<content target=\"kpwindowb2\">");
print("" + resolve("%DD_URL%") + "=activiteiten.act_overzicht&amp;P_DASHBOARD_VIEW=true&amp;P_USER_ID=" + resolve("%THIS_MEDEWERKER_ID%") + "");
print("</content>");
print("</attr>");
print("</attrset>");
print("</diag>");
  }
  
  /**
   * Runs only the role check and language lookup.
   */
  protected void submitSection()
  {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = this.getRole();
      log4j.info("Current role: " + this.getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals(""))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    
  }
  
  private static final String[] cLanguages = new String[] {
    null,"nl","en"};
  private static final String[][] cTranslations = new String[][] {
  };
}
