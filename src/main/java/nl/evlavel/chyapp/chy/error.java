/*
 * Turns an error landing into a popup. loadSection stores in errorvar the name of the variable
 * that holds the exception id. dialogSection then forwards the client to error_popup in the
 * overlay window, passing that id as ERROR_ID. submitSection repeats only the role check and
 * language lookup and prints nothing. Each section runs the role check on its own before doing
 * anything else.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * error
 */
public class error extends Dialog {
  private int iLanguageIdx;
  /**
   * Holds the "role" annotation; it is read again at the start of every section rather than kept
   * from an earlier one.
   */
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
	// No active role fails any restricted dialog, even one that lists every role: roles "a,b" with
	// an empty role throws the first message.
	if(strRole==null || strRole.equals(""))
	{
		throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
	}
	else if(!((","+this.iAuthRoles+",").contains(","+strRole+",")))
 	{
	        // Role "b" passes because ",a,b," contains ",b,"; a list written "a, b" matches "a"
	        // but not "b".
	        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    /* Assign responsible for setting the output variables */
    Assign lAssign1 = newAssign();
    lAssign1.start();
      // The value is a literal variable name, not a resolved value; dialogSection looks it up
      // through the nested %%errorvar%% reference.
      lAssign1.assign("errorvar", "nl.evlavel.cheyenne.engine.servlet.CheyenneServlet.ExceptionId");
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
    print("<diag revision=\"$Revision: 1.2 $\" name=\"" + resolve("%DIAG_TITLE%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
    print("<attrset>");
    print("<attr id=\"component_forward\" fieldtype=\"kpwindows\">");
    // The target window and the cmode in the URL both select the overlay, which error_popup then
    // renders in.
    print("<content target=\"kpwindowoverlay\">");
    // In %%errorvar%% the inner pair yields the stored variable name and the outer pair resolves
    // that name, so the exception id itself is passed as ERROR_ID.
    print(""+resolve("%DD_URL%")+"=error_popup&amp;cmode=kpwindow_dialogborder_overlay&amp;ERROR_ID="+ resolve("%%errorvar%%")+"");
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
    // submitSection emits nothing, so a submit here only passes the role check and sets the
    // language index.
    iLanguageIdx = getLanguageIdx(cLanguages);
  }

  private static final String[] cLanguages =
      {
      null, "nl", "en"};

  private static final String[][] cTranslations =
      {
     };
}
