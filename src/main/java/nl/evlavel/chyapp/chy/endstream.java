/*
 * Renders the closing screen that a dialog flow lands on, for example after gen_changepassword
 * saves. loadSection copies NO_REFRESH, P_HANDLE_TASK_ID and STEP_BACK into output variables, and
 * dialogSection reads them back to decide what the client does next. It always emits a
 * component_endstream marker. It then either forwards to xam.handle_task for a pending task id,
 * or, in an overlay cmode without NO_REFRESH, emits a refresh carrying STEP_BACK. Both sections
 * first run the same role check against the "role" annotation.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * endstream
 */
public class endstream extends Dialog {
  /**
   * Column index from getLanguageIdx over cLanguages, set again at the start of each section.
   */
  private int iLanguageIdx;
  /**
   * Comma separated role list read from the "role" annotation; null means no restriction, and the
   * whole check is skipped.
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
	// A null or empty role fails before the list test, so any dialog with a role annotation is
	// closed to a caller without an active role.
	if(strRole==null || strRole.equals(""))
	{
		throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
	}
	else if(!((","+this.iAuthRoles+",").contains(","+strRole+",")))
 	{
	        // Both sides are wrapped in commas so only whole entries match: with roles
	        // "admin,editor", role "editor" passes but "edit" fails, and a list written "admin,
	        // editor" never matches "editor".
	        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    /* Assign responsible for setting the output variables */
    Assign lAssign1 = newAssign();
    lAssign1.start();
      // Stores the resolved value unescaped as an output variable, so dialogSection can test it
      // after load.
      lAssign1.assign("NO_REFRESH", "" + resolve("%NO_REFRESH%", ESCAPING.NONE) + "");
    lAssign1.finish();
    /* Assign responsible for setting the output variables */
    Assign lAssign2 = newAssign();
    lAssign2.start();
      lAssign2.assign("P_HANDLE_TASK_ID", "" + resolve("%P_HANDLE_TASK_ID%", ESCAPING.NONE) + "");
    lAssign2.finish();
    /* Assign responsible for setting the output variables */
    Assign lAssign3 = newAssign();
      // The default is set before start(), so STEP_BACK can fall back to 1, and the refresh branch
      // prints that value.
      lAssign3.setDefault("1");
    lAssign3.start();
      lAssign3.assign("STEP_BACK", "" + resolve("%STEP_BACK%", ESCAPING.NONE) + "");
    lAssign3.finish();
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
    // The header after this line builds its css variable name from cmode: cmode kpwindow makes it
    // read %kpwindow_CSS%.
    iLanguageIdx = getLanguageIdx(cLanguages);
    /* Generate Header */
    print("<diag revision=\"$Revision: 1.1 $\" name=\"" + "" + "\" klantlogo=\""+resolve("%COMM_LOGO%")+"\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
    print("<attrset>");
    // Printed before either branch, so every render carries this marker whichever branch follows.
    print("<attr fieldtype=\"kpwindows\" id=\"component_endstream\">");
    print("<content>");
    print("true");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    // A pending task wins: when P_HANDLE_TASK_ID is set and cmode is also an overlay, only the
    // forward is emitted and no refresh.
    if(!(resolve("%P_HANDLE_TASK_ID%").equals(""))){
    print("<attrset>");
    print("<attr fieldtype=\"kpwindows\" id=\"component_forward\">");
    print("<content target=\"kpwindowb2\">");
    // Task 42 gives DD_URL followed by
    // =xam.handle_task&amp;P_TASK_ID=42&amp;skipkpwindowhistory=true; &amp; keeps the ampersands
    // valid inside the XML.
    print(""+resolve("%DD_URL%")+"=xam.handle_task&amp;P_TASK_ID="+resolve("%P_HANDLE_TASK_ID%")+"&amp;skipkpwindowhistory=true");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    } else if (resolve("%NO_REFRESH%").equals("") && resolve("%cmode%").contains("overlay")){
    // Reached only with no task id, an empty NO_REFRESH and a cmode containing "overlay", such as
    // kpwindow_dialogborder_overlay; any non-empty NO_REFRESH suppresses it.
    print("<attrset>");
    print("<attr fieldtype=\"kpwindows\" id=\"component_refresh\">");
    print("<content>");
    print(""+resolve("%STEP_BACK%")+"");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    }
    print("<attrset>");
    print("<attr fieldtype=\"label\">");
    print("<content>");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("</diag>");
  }

  /**
   * Language codes by column; index 0 is null so that columns 1 and 2 line up with the nl and en
   * texts after the key column of a translation row.
   */
  private static final String[] cLanguages =
      {
      null, "nl", "en"};

  private static final String[][] cTranslations =
      {
     };
}
