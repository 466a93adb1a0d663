package nl.evlavel.chyapp.chy.admin;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * JaVa based Dialogue document for Cheyenne.
 */
public class groupview extends Dialog {

  private int iLanguageIdx;

  private String iAuthRoles;

  private static Logger log4j = Log4jUtil.createLogger();

  /**
   * Initialisation of this dialogue.
   */
  protected void initialize() {
    setLegacyMode(false);
    // Comma-separated list of roles. Either admin or beheerder passes the check done at the start
    // of each section.
    setAnnotation("role", "admin,beheerder");
  }
  /**
   * Build the resultset to be shown in the dialog.
   */
  protected void loadSection() {
    iAuthRoles = getAnnotation("role");
    // A null annotation skips the check. An empty role fails outright, and any other role must
    // match a whole list entry.
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    Assign lAssign1 = newAssign();
    lAssign1.setScope("flash");
    lAssign1.start();
    lAssign1.assign("P_UG_ID", "" + resolve("%P_UG_ID%", Dialog.ESCAPING.NONE) + "");
    lAssign1.finish();
    // The group is queried only when a P_UG_ID is present. Otherwise this dialog sets none of the
    // GROUP_* values shown below.
    if (!resolve("%P_UG_ID%").equals("")) {
      Sql lSql2 = newSql();
      lSql2.start();
      lSql2.append("SELECT\n");
      lSql2.append("i.UG_ID				GROUP_ID,\n");
      lSql2.append("i.UG_NAME			GROUP_NAME,\n");
      lSql2.append("i.DISPLAYNAME		GROUP_DISPLAYNAME,\n");
      lSql2.append("i.ROLE_ID			GROUP_ROLE_ID,\n");
      lSql2.append("i.role_description	GROUP_ROLE_DESCRIPTION,\n");
      lSql2.append("i.ORG_ID			GROUP_ORG_ID,\n");
      lSql2.append("i.EMAILADDRESS		GROUP_EMAILADDRESS\n");
      lSql2.addParameters(resolve("%THIS_GROUP_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql2.addParameters(resolve("%P_UG_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      // The two ? placeholders bind in order: THIS_GROUP_ID first, then P_UG_ID.
      lSql2.append("FROM gen_AUTHORIZATION.groupbyid(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))i\n");
      lSql2.finish();
    } // end ifiscorrectuser
  } // end loadSection

  /**
   * Build the HTML describing the dialog.
   */
  protected void dialogSection() {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    // Diag: Top
    print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + " " + resolve("%GROUP_NAME%") + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
    // Diag: AttrSet
    print("<attrset>");
    // Diag: AttrSet: Attr
    print("<attr id=\"GROUP_NAME\" fieldtype=\"labelfield\" label=\"" + cTranslations[1][iLanguageIdx] + "\">");
    // Diag: AttrSet: Attr: Content
    print("<content>");
    print("" + resolve("%GROUP_NAME%") + "");
    // Diag: AttrSet: Attr: Content end
    print("</content>");
    // Diag: AttrSet: Attr end
    print("</attr>");
    // Diag: AttrSet end
    print("</attrset>");
    // Diag: AttrSet
    print("<attrset>");
    // Diag: AttrSet: Attr
    print("<attr id=\"DISPLAYNAME\" fieldtype=\"labelfield\" label=\"" + cTranslations[2][iLanguageIdx] + "\">");
    // Diag: AttrSet: Attr: Content
    print("<content>");
    print("" + resolve("%GROUP_DISPLAYNAME%") + "");
    // Diag: AttrSet: Attr: Content end
    print("</content>");
    // Diag: AttrSet: Attr end
    print("</attr>");
    // Diag: AttrSet end
    print("</attrset>");
    // Diag: AttrSet
    print("<attrset>");
    // Diag: AttrSet: Attr
    print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[3][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
    // Diag: AttrSet: Attr: Content
    print("<content>");
    // The back button points to the endstream target and keeps the current cmode. The & is written
    // as &amp; because the output is XML.
    print("" + resolve("%DD_URL%") + "=endstream&amp;cmode=" + resolve("%cmode%") + "");
    // Diag: AttrSet: Attr: Content end
    print("</content>");
    // Diag: AttrSet: Attr end
    print("</attr>");
    // Diag: AttrSet end
    print("</attrset>");
    // Diag: Bottom
    print("</diag>");
  } // end dialogSection

  /**
   * Describe the actions to be taken when the dialog is to be submitted
   */
  protected void submitSection() {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    // Submitting performs no action and no redirect here; only the role check applies.
    iLanguageIdx = getLanguageIdx(cLanguages);
  } // end submitSection

  /**
   * A two dimensional array to hold the various translation strings. Each
   * row holds a key followed by the display string for each language in
   * cLanguages.
   */
  private static final String[] cLanguages = {null,"nl","en"};
  /**
   * Column 0 holds the key. Columns 1 and 2 match the "nl" and "en" positions in cLanguages.
   */
  private static final String[][] cTranslations = {
      {"GroupView.cap","Groep","Group"},
      {"GroupName.lbl","Groep","Group"},
      {"NickName.lbl","Weergave naam","Display name"},
      {"Close.cmd","Afsluiten","Close"},
  }; // end cTranslations
} // end groupview
