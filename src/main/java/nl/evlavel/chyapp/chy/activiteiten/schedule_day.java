/*
 * Renders a day-view schedule page with one calendar source and a button that links to the full
 * schedule dialog. Every section re-checks the "role" annotation against the active role and
 * throws CheyenneAuthorizationException on a missing or unlisted role, then sets iLanguageIdx.
 * dialogSection must set that index before building the button, because the button label is looked
 * up in cTranslations with it. escapeXml protects the SORT and INSTANCE_ID values copied into the
 * button's link.
 */
package nl.evlavel.chyapp.chy.activiteiten;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class schedule_day extends nl.evlavel.cheyenne.engine.Dialog
{
  /**
   * Column into cTranslations; column i holds the text for cLanguages[i].
   */
  private int iLanguageIdx;
  /**
   * Comma-separated allowed roles from the "role" annotation; null skips the check.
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
   * Each row starts with its key, followed by one entry per cLanguages position. Index 1 gives
   * "Alle" for "nl" and index 2 gives "All" for "en". Index 0 returns the key "All.cmd" itself.
   */
  private final static String[][] cTranslations = 
  { 
    //--- All.cmd
     {"All.cmd"
    ,"Alle"
    ,"All"}
  
  }; 
  
  private static Logger log4j = Log4jUtil.createLogger();

  /**
   * Constructor
   */
  public schedule_day()
  {
  }
  
  protected void initialize()
  {
    setLegacyMode(false);
  }

  protected void loadSection()
  {
    // Commas around both sides make this a whole-entry match: with roles "planner,user", role
    // "user" passes, while "plan" or an empty role throws.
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
    // The check is repeated here so this section does not depend on loadSection having run.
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
    // Must run before the button below, which reads cTranslations[0][iLanguageIdx].
    iLanguageIdx = getLanguageIdx(cLanguages);
    print("<diag revision=\"$Revision: 1.1 $\" name=\"Schedule\" instance_name=\"" + resolve("%CONTEXT_NAME%") + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
    print("<attrset>");
    // The id, view and hoursize are passed to the client as written; only the agenda source is
    // shown in this day view.
    print("<attr fieldtype=\"schedule\" id=\"DayScedule\" contextcode=\"ACT\" view=\"day\" style=\"position: relative; width: 100%; height:500px;\" hoursize=\"30\">");
    print("<schedule dialog=\"activiteiten.agenda_activities\" contextcode=\"View\" cssclass=\"calendar2\">");
    print("Agenda Activiteiten");
    print("</schedule>");
    print("</attr>");
    print("</attrset>");
    // The button sits in its own attrset, apart from the schedule field.
    print("<attrset>");
    // &apos; decodes to an apostrophe, so the label reads, for example, "All Agenda's".
    print("<attr fieldtype=\"hard_url_button\" fspan=\"1\" button_label=\"" + cTranslations[0][iLanguageIdx] + " Agenda&apos;s\" mode=\"bottom\" class=\"more\">");
    // The link's content is written as element text, so it is escaped like attribute values.
    print("<content target=\"kpwindowb2\">");
    // The &amp; separators are already written escaped. SORT and INSTANCE_ID are escaped so their
    // own & or quotes cannot end the text or add parameters. For example, a SORT of "a&b" is
    // written as "a&amp;b".
    print("" + resolve("%DD_URL%") + "=activiteiten.schedule&amp;SORT=" + escapeXml(resolve("%SORT%")) + "&amp;INSTANCE_ID=" + escapeXml(resolve("%INSTANCE_ID%")) + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("</diag>");
  }

  /**
   * Replaces the five XML special characters with entity references so a value can sit inside
   * element text or a double-quoted attribute. A null input is returned as null, and every other
   * character passes through unchanged. For example, Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;.
   */
  private static String escapeXml(String aValue)
  {
    if (aValue == null) {
      return null;
    }
    // Starts at the input length; the builder grows when entities make the output longer.
    StringBuilder lResult = new StringBuilder(aValue.length());
    for (int i = 0; i < aValue.length(); i++) {
      char c = aValue.charAt(i);
      // Each input character is handled exactly once, so text that is already escaped is escaped
      // again: "&amp;" becomes "&amp;amp;".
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
    // Same role check as the other sections, so a submit is refused under the same conditions.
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
