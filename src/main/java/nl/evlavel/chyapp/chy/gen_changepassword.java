/*
 * Runs a change-password form for the logged-in user against the gen_ug table. dialogSection
 * renders optional FEEDBACK_OK or FEEDBACK_ERROR banners, fields for the current, new and repeated
 * password, a save button and a cancel link to endstream. submitSection checks the current
 * password with a query, then checks that the two new entries match, and on either failure
 * redirects back to this dialog with a FEEDBACK_ERROR text. Only when the submit target is
 * CMD_SAVE does it write the new password and redirect to endstream with the same cmode.
 * loadSection carries the feedback texts into output variables so a redirected request can show
 * them.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * gen_changepassword
 */
public class gen_changepassword extends Dialog {
  /**
   * Column into cTranslations (1 nl, 2 en, following cLanguages); every label and caption in
   * dialogSection depends on it.
   */
  private int iLanguageIdx;
  private String iAuthRoles;
    private static Logger log4j = Log4jUtil.createLogger ();
  /**
  * Initialize
  */
  @Override
  protected void initialize () {
    setLegacyMode (false);


  }


  /**
   * loadSection
   */
  protected void loadSection () {
    // check the current role against the comma separated "role" annotation
    this.iAuthRoles = getAnnotation("role");
    if(this.iAuthRoles!=null)
    {
	String strRole=getRole();
	log4j.info("Current role: "+getRole());
	log4j.info("Required roles: "+this.iAuthRoles);
	if(strRole==null || strRole.equals(""))
	{
		throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
	}
	else if(!((","+this.iAuthRoles+",").contains(","+strRole+",")))
 	{
	        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    /* Assign responsible for setting the output variables */
    Assign lAssign1 = newAssign();
    lAssign1.start();
      // Redirects from submitSection pass FEEDBACK_ERROR in the query string; copying it here
      // makes it available to the banner tests in dialogSection.
      lAssign1.assign("FEEDBACK_OK", "" + resolve("%FEEDBACK_OK%", ESCAPING.NONE) + "");
      lAssign1.assign("FEEDBACK_ERROR", "" + resolve("%FEEDBACK_ERROR%", ESCAPING.NONE) + "");
    lAssign1.finish();
  }

  /**
   * dialogSection
   */
  protected void dialogSection () {
    // check the current role against the comma separated "role" annotation
    this.iAuthRoles = getAnnotation("role");
    if(this.iAuthRoles!=null)
    {
	String strRole=getRole();
	log4j.info("Current role: "+getRole());
	log4j.info("Required roles: "+this.iAuthRoles);
	if(strRole==null || strRole.equals(""))
	{
		throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
	}
	else if(!((","+this.iAuthRoles+",").contains(","+strRole+",")))
 	{
	        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    /* Generate Header */
    print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\""+resolve("%COMM_LOGO%")+"\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
    // Each banner prints only for a non-empty value, so a request without feedback shows neither,
    // and both can appear together.
    if(!(resolve("%FEEDBACK_OK%").equals("") )){
    print("<attrset>");
    print("<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
    print("<content>");
    print(""+ resolve("%FEEDBACK_OK%")+"");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    }

    if(!(resolve("%FEEDBACK_ERROR%").equals("") )){
    print("<attrset>");
    print("<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
    print("<content>");
    print(""+ resolve("%FEEDBACK_ERROR%")+"");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    }
    print("<attrset>");
    // Client-side rule: the current password must be between 1 and 50 characters long.
    print("<attr id=\"OLD_PASSWORD\" fieldtype=\"password\" label=\"" + cTranslations[1][iLanguageIdx] + "\" validate=\"length|1|50|bok\">");
    print("<content>");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // The pattern accepts 8 to 20 characters with a lookahead for a digit; the Java literal writes
    // two backslashes into the output, and the error text stays in Dutch whatever the language
    // index is.
    print("<attr id=\"PASSWORD\" fieldtype=\"password\" label=\"" + cTranslations[2][iLanguageIdx] + "\" validate=\"regexp|(^(?=.*\\\\d).{8,20}$)|Wachtwoord moet minimaal 8 tekens lang zijn en minimaal 1 cijfer bevatten\">");
    print("<content>");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // equalto compares against the PASSWORD field on the client; submitSection repeats the same
    // comparison on the server.
    print("<attr id=\"PASSWORD_REPEAT\" fieldtype=\"password\" label=\"" + cTranslations[3][iLanguageIdx] + "\" validate=\"equalto|PASSWORD|bok\" errortext=\"" + "Password are not equal" + "\">");
    print("<content>");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // This id is the target that submitSection tests before it saves anything.
    print("<attr id=\"CMD_SAVE\" fieldtype=\"submit_button\" class=\"btn-primary\" button_label=\"" + cTranslations[4][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
    print("</attr>");
    print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[5][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
    print("<content>");
    // Cancel goes straight to endstream with the current cmode and writes nothing to gen_ug.
    print(""+resolve("%DD_URL%")+"=endstream&amp;cmode="+resolve("%cmode%")+"");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("</diag>");
  }

  /**
   * submitSection
   */
  protected void submitSection () {
    // check the current role against the comma separated "role" annotation
    this.iAuthRoles = getAnnotation("role");
    if(this.iAuthRoles!=null)
    {
	String strRole=getRole();
	log4j.info("Current role: "+getRole());
	log4j.info("Required roles: "+this.iAuthRoles);
	if(strRole==null || strRole.equals(""))
	{
		throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
	}
	else if(!((","+this.iAuthRoles+",").contains(","+strRole+",")))
 	{
	        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
  /* Check if Old password is OK */
    Sql lSql25 = newSql();
    lSql25.start();
    // Selects a fixed literal aliased PASSWORD_CHECK; the test below treats an empty
    // PASSWORD_CHECK as a wrong current password, so only whether a row matched counts.
    lSql25.append("select 'OLD_PASSWORD_CORRECT' \"PASSWORD_CHECK\"\n");
    // Parameters bind in the order added, username for ug_name and then the current password for
    // passwd; swapping the two calls would break the match.
    lSql25.addParameters(resolve("%cusername%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql25.addParameters(resolve("%OLD_PASSWORD%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql25.append("from gen_ug where ug_name = ? and type=0::numeric and passwd=?\n");
    lSql25.finish();
    // The current password is checked first, so it is reported even when the new entries also
    // differ.
    if (resolve("%PASSWORD_CHECK%").equals("")) {
    /* Redirect back to this dialog with an error message */
    Redirect lRedirect26 = newRedirect();
    lRedirect26.start();
    // cddid and cmode are URL-escaped so the redirect returns to this same dialog and mode; the
    // message becomes FEEDBACK_ERROR, which loadSection and dialogSection pick up.
    lRedirect26.append("cddid=" + resolve("%cddid%", ESCAPING.URL) + "&cmode=" + resolve("%cmode%", ESCAPING.URL) + "&FEEDBACK_ERROR=Uw huidige wachtwoord is niet correct");
    lRedirect26.finish();
      // Returning ends the submit, so nothing after a failed check runs, including the update.
      return;
  }
  // Server-side repeat of the equalto check: "abc12345" against "abc12346" redirects with the
  // mismatch message.
  if (!resolve("%PASSWORD%").equals(resolve("%PASSWORD_REPEAT%"))) {
    /* Redirect back to this dialog with an error message */
    Redirect lRedirect27 = newRedirect();
    lRedirect27.start();
    lRedirect27.append("cddid=" + resolve("%cddid%", ESCAPING.URL) + "&cmode=" + resolve("%cmode%", ESCAPING.URL) + "&FEEDBACK_ERROR=Wachtwoorden zijn niet gelijk");
    lRedirect27.finish();
      return;
  }
  // Wrapping the target in commas lets only an exact CMD_SAVE match; a null target becomes
  // ",null," and fails, so a submit from any other control passes both checks but saves nothing
  // and emits no redirect.
  if (",CMD_SAVE,".contains("," + getTarget() + ",")) {
    Sql lSql28 = newSql();
    lSql28.start();
    // The new password is added before the username to match SET passwd=? appearing before WHERE
    // UG_NAME=?.
    lSql28.addParameters(resolve("%PASSWORD%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql28.append("UPDATE gen_ug set passwd=?\n");
    lSql28.addParameters(resolve("%cusername%", ESCAPING.NONE), Sql.InOutType.IN);
    lSql28.append("WHERE UG_NAME=?\n");
    // Both queries filter on type=0, so the update targets the same kind of gen_ug row that the
    // password check matched.
    lSql28.append("and type=0::numeric\n");
    lSql28.finish();
  }
  // Tested again after the update with the same target rule, so this redirect happens only once a
  // save has run.
  if (",CMD_SAVE,".contains("," + getTarget() + ",")) {
    Redirect lRedirect29 = newRedirect();
    lRedirect29.start();
    // The success path lands on endstream, passing cmode so endstream can decide whether to emit a
    // refresh for an overlay.
    lRedirect29.append("cddid=endstream&cmode=" + resolve("%cmode%", ESCAPING.URL) + "");
    lRedirect29.finish();
      return;
  }
   }

  private static final String[] cLanguages =
      {
      null, "nl", "en"};

  /**
   * Rows are addressed by fixed index from dialogSection, 0 for the caption through 5 for cancel;
   * column 0 holds a key, and columns 1 and 2 follow cLanguages.
   */
  private static final String[][] cTranslations =
      {
          {"gen_changepassword.cap", "Wachtwoord wijzigen", ""}, 
          {"OldPassword.lbl", "Huidige wachtwoord", "Huidige wachtwoord"}, 
          {"NewPassword.lbl", "Nieuw wachtwoord", "Nieuw wachtwoord"}, 
          {"RepeatPassword.lbl", "Herhaal wachtwoord", ""}, 
          {"Save.cmd", "Opslaan", "Save"}, 
          {"Cancel.cmd", "Annuleer", "Cancel"}
     };
}
