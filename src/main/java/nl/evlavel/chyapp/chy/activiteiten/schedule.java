/*
 * Renders a month-view schedule page as XML markup after checking the caller's role. Each of the
 * three section methods first reads the "role" annotation again. When one is set, a missing or
 * unlisted active role is rejected with CheyenneAuthorizationException. Each section then sets the
 * language index from cLanguages. Only dialogSection produces output: a diag element with one
 * schedule field holding two calendar sources, each with its own dialog name, context code and CSS
 * class.
 */
package nl.evlavel.chyapp.chy.activiteiten;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class schedule extends nl.evlavel.cheyenne.engine.Dialog
{
  /**
   * Index into cLanguages, set again at the end of every section method.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated list of roles allowed to use this dialog, read from the "role" annotation;
   * null means no role check is made.
   */
  private String iAuthRoles;
  
  //--- Constants
  private final static String[] cLanguages = 
  { 
     null 
    ,"nl"
    ,"en"
  };
  
  /**
   * Empty, so no label in this dialog is looked up by language; the calendar labels below are
   * printed as fixed text.
   */
  private final static String[][] cTranslations = 
  { 
  }; 
  
  private static Logger log4j = Log4jUtil.createLogger();

  /**
   * Constructor
   */
  public schedule()
  {
  }
  
  protected void initialize()
  {
    setLegacyMode(false);
  }

  protected void loadSection()
  {
    // Wrapping both the allowed list and the role in commas matches whole entries only. With roles
    // "admin,user", role "user" gives ",user," and matches, but "use" does not. A list written as
    // "admin, user" with a space would not match "user".
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if ((lRole == null) || (lRole.equals(""))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
  }

  protected void dialogSection()
  {
    // Repeats the role check here instead of relying on loadSection having run first.
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if ((lRole == null) || (lRole.equals(""))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    // Each header attribute is filled by resolve on a %...% placeholder; base always gets a
    // trailing slash appended after the resolved value.
    print("<diag revision=\"$Revision: 1.1 $\" name=\"Schedule\" instance_name=\"" + resolve("%CONTEXT_NAME%") + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
    print("<attrset>");
    print("<attr fieldtype=\"schedule\" id=\"GeneralSchedule\" contextcode=\"ACT\" view=\"month\" style=\"position: relative; width: 100%; height:825px;\" hoursize=\"60\">");
    // Both schedule children are sources for the one field above; their cssclass values differ so
    // the two sets can be styled apart.
    print("<schedule dialog=\"activiteiten.my_activities\" contextcode=\"ACT\" cssclass=\"calendar1\">");
    print("Mijn Activiteiten");
    print("</schedule>");
    print("<schedule dialog=\"activiteiten.agenda_activities\" contextcode=\"View\" cssclass=\"calendar2\">");
    print("Agenda Activiteiten");
    print("</schedule>");
    print("</attr>");
    print("</attrset>");
    print("</diag>");
  }

  protected void submitSection()
  {
    // Same check again, so a submit is refused under the same conditions as a display.
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if ((lRole == null) || (lRole.equals(""))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
  }
}
