/*
 * Renders a fixed error page that lists the request identifiers a user should report. loadSection
 * and submitSection only run the role gate and set the language index. dialogSection prints the
 * page: a close link in overlay mode, an image, an error text, a contact line and one label per P_
 * variable.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class error extends Dialog
{
  private int iLanguageIdx;
  
  private String iAuthRoles;
  
  private static Logger log4j = Log4jUtil.createLogger();
  
  @Override
  protected void initialize()
  {
    setLegacyMode(false);
  }
  
  @Override
  protected void loadSection()
  {
    // The caller's role must be a whole entry in the comma-separated "role" annotation; an empty
    // or missing role throws. No annotation means no check.
    this.iAuthRoles = getAnnotation("role");
    if (this.iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + this.iAuthRoles);
      if ((lRole == null) || (lRole.equals(""))) { throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found..."); }
      if (!(","+this.iAuthRoles+",").contains(","+lRole+",")) { throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    this.iLanguageIdx = getLanguageIdx(cLanguages);
  }
  
  @Override
  protected void dialogSection()
  {
    this.iAuthRoles = getAnnotation("role");
    if (this.iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + this.iAuthRoles);
      if ((lRole == null) || (lRole.equals(""))) { throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found..."); }
      if (!(","+this.iAuthRoles+",").contains(","+lRole+",")) { throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    this.iLanguageIdx = getLanguageIdx(cLanguages);
    // The caption comes from P_DATA_LABEL rather than from a translation, and formid passes
    // P_FORMID through.
    print("<diag revision=\"$Revision: 1.2 $\" name=\"" + resolve("%P_DATA_LABEL%") + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\" formid=\"" + resolve("%P_FORMID%") + "\">");
    print("<controls>");
    // This is a substring test, so any cmode containing "overlay" gets the close link, which hides
    // the overlay on the client.
    if (resolve("%cmode%").contains("overlay"))
    {
      print("<close_link tooltip=\"" + resolve("%CANCEL_BUTTON_LABEL%") + "\" detailscall=\"KPWindowHideOverlay();\" target=\"none\">");
      print("</close_link>");
    }
    print("</controls>");
    print("<attrset>");
    // A fixed image path with a fixed height of 180px.
    print("<attr fieldtype=\"image\" height=\"180px\">");
    print("<content>");
    print("images/Cthulhu.png");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"feedbackerrortext\">");
    print("<content>");
    print("Er is een fout opgetreden bij het verwerken van de data.");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"label\">");
    print("<content>");
    print("Meld dit bij de helpdesk met onderstaande informatie. E-Mail: support@helpdesk.example");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"label\">");
    print("<content>");
    // Each identifier is printed as its name followed by its resolved value.
    print("P_TRX_ID: " + resolve("%P_TRX_ID%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"label\">");
    print("<content>");
    // The CDDID label shows P_DIALOG, not cddid.
    print("CDDID: " + resolve("%P_DIALOG%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"label\">");
    print("<content>");
    print("P_CONTEXT_ID: " + resolve("%P_CONTEXT_ID%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"label\">");
    print("<content>");
    print("P_INSTANCE_ID: " + resolve("%P_INSTANCE_ID%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"label\">");
    print("<content>");
    print("P_TASK_ID: " + resolve("%P_TASK_ID%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"label\">");
    print("<content>");
    print("P_NAV_ID: " + resolve("%P_NAV_ID%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"label\">");
    print("<content>");
    print("P_ACTION: " + resolve("%P_ACTION%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"label\">");
    print("<content>");
    print("P_HANDLE_TASK_ID: " + resolve("%P_HANDLE_TASK_ID%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("</diag>");
  }
  
  @Override
  protected void submitSection()
  {
    // Submitting runs only the role gate and sets the language index; nothing is saved and there
    // is no redirect.
    this.iAuthRoles = getAnnotation("role");
    if (this.iAuthRoles != null)
    {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + this.iAuthRoles);
      if ((lRole == null) || (lRole.equals(""))) { throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found..."); }
      if (!(","+this.iAuthRoles+",").contains(","+lRole+",")) { throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    this.iLanguageIdx = getLanguageIdx(cLanguages);
  }
  
  /**
   * Same language slots as the other dialogs, although this page prints no translated text.
   */
  private static final String[] cLanguages = { null, "nl", "en" };
  
  /**
   * The table is empty, and no section here indexes it.
   */
  private static final String[][] cTranslations = new String[0][0];
}
