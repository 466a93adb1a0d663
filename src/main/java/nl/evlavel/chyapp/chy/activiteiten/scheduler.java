/*
 * Renders a page holding one scheduler field whose data-url points at a JSON request for the
 * project in P_PROJ_ID. initialize stores "user" under the "role" annotation key, which is the key
 * each section reads for its role check. Each section throws CheyenneAuthorizationException when
 * the active role is empty, null or not in that list, and then sets the language index. The
 * project value is URL-encoded and then XML-escaped before it is placed in the attribute.
 */
package nl.evlavel.chyapp.chy.activiteiten;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class scheduler extends nl.evlavel.cheyenne.engine.Dialog
{
  /**
   * Index into cLanguages, set at the end of every section.
   */
  private int iLanguageIdx;
  /**
   * Allowed roles read from the "role" annotation, compared against the active role by
   * comma-wrapped matching.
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
   * Empty; this dialog prints no translated labels.
   */
  private final static String[][] cTranslations = 
  { 
  }; 
  
  private static Logger log4j = Log4jUtil.createLogger();

  /**
   * Constructor
   */
  public scheduler()
  {
  }
  
  protected void initialize()
  {
    setLegacyMode(false);
    // A list holding only "user" admits exactly the role "user" in the comma match below; roles
    // such as "users" or "admin" are refused.
    setAnnotation("role","user");
  }

  protected void loadSection()
  {
    // ",user," is searched in ",<list>,", so only a whole entry matches; a null or empty active
    // role throws before the match is tried.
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
    // Checked again here rather than relying on loadSection.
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
    // Unlike the schedule headers, this one has no instance_name and adds a debug attribute from
    // %DD_DIAG_DEBUG%.
    print("<diag revision=\"$Revision: 1.1 $\" name=\"Scheduler\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
    print("<attrset>");
    // P_PROJ_ID is URL-encoded and then escaped so a & or quote in it cannot end the data-url
    // attribute or add parameters to the request. For example, "1&x" is written as "1%26x".
    print("<attr id=\"scheduler\" fieldtype=\"scheduler\" data-url=\"" + resolve("%DD_URL%") + "=activiteiten.gantt_dialoog&amp;cmode=json&amp;P_PROJ_ID=" + escapeXml(resolve("%P_PROJ_ID%", ESCAPING.URL)) + "\" height=\"400px\">");
    print("</attr>");
    print("</attrset>");
    print("</diag>");
  }

  /**
   * Returns null for null. Otherwise each of & < > " ' becomes its entity, and every other
   * character is kept, including % signs left by URL encoding.
   */
  private static String escapeXml(String aValue)
  {
    if (aValue == null) {
      return null;
    }
    StringBuilder lResult = new StringBuilder(aValue.length());
    for (int i = 0; i < aValue.length(); i++) {
      char c = aValue.charAt(i);
      switch (c) {
        case '&': lResult.append("&amp;"); break;
        case '<': lResult.append("&lt;"); break;
        case '>': lResult.append("&gt;"); break;
        case '"': lResult.append("&quot;"); break;
        case '\'': lResult.append("&apos;"); break;
        default: lResult.append(c);
      }
    }
    return lResult.toString();
  }

  protected void submitSection()
  {
    // Same role check, so submits follow the same rule as display.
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
