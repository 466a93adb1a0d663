/*
 * Shows an error report with an id the user can quote, and is the target that error forwards to.
 * loadSection copies ERROR_ID into an output variable. dialogSection prints a translated caption,
 * the translated message followed by that id, and a close button linking to the main dialog in
 * kpwindow mode. Texts come from cTranslations in the column that getLanguageIdx picks from
 * cLanguages. submitSection only repeats the role check.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * error_popup
 */
public class error_popup extends Dialog {
  /**
   * Column into cTranslations: 1 for nl and 2 for en, following cLanguages; column 0 would print
   * the row key instead of a text.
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
	// An empty or null role throws here before the list is consulted, whatever roles the
	// annotation names.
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
      // ERROR_ID arrives from the forward URL built in error, for example &amp;ERROR_ID=123, and
      // is kept unescaped here.
      lAssign1.assign("ERROR_ID", "" + resolve("%ERROR_ID%", ESCAPING.NONE) + "");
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
    // Must run before the header, since every cTranslations lookup below uses this index.
    iLanguageIdx = getLanguageIdx(cLanguages);
    /* Generate Header */
    print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
    print("<attrset>");
    print("<attr id=\"feedbackerrortext\" fieldtype=\"feedbackerrortext\">");
    print("<content>");
    // Message and id are joined by a single space, so id 123 prints as the row 1 text followed by
    // " 123".
    print(""+cTranslations[1][iLanguageIdx]+" "+ resolve("%ERROR_ID%")+"");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // Row 2 supplies the button label: Afsluiten for nl, Close for en.
    print("<attr id=\"back\" fieldtype=\"hard_url_button\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
    print("<content target=\"_self\">");
    // The link leaves the overlay: it opens main with cmode kpwindow in the same frame, through
    // the _self target.
    print(""+resolve("%DD_URL%")+"=main&amp;cmode=kpwindow");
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
  }

  private static final String[] cLanguages =
      {
      null, "nl", "en"};

  /**
   * Each row holds a key in column 0, then the nl and en texts in cLanguages order; rows are
   * addressed by fixed index, so inserting a row shifts every later lookup.
   */
  private static final String[][] cTranslations =
      {
          {"error.cap", "Probleemrapport", "Probleemrapport"}, 
          {"error.msg", "Er is een onverwachte fout opgetreden neem contact op met support en meld het volgende nummer", "Er is een onverwachte fout opgetreden neem contact op met support en meld het volgende nummer"}, 
          {"Close.cmd", "Afsluiten", "Close"}
     };
}
