/*
 * Fills the session once per login while no user role is stored yet. loadSection reads every
 * gen_ini setting into ctx_ variables, fetches the login row for the current user name and stamps
 * the last login. It then looks up the display name, groups, default group and employee id, and
 * copies the results into session variables. Later statements resolve columns of earlier ones
 * through %...% names, so their order matters; storing cuserrole keeps the block from running
 * again.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class init extends Dialog
{
  private int iLanguageIdx;
  private String iAuthRoles;
  private static Logger log4j = Log4jUtil.createLogger();
  
  protected void initialize()
  {
    this.setLegacyMode(false);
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
    
// Set up the session only while no user role has been stored yet
if ("".equals(resolve("%cuserrole%")))
{
Sql
lSql1 = newSql();
lSql1.setId("ini");
lSql1.start();
lSql1.append("select\n");
// Prefixes each keyword with ini_ and takes the first non-null value: the integer, then the date
// as dd-mm-yyyy, then the string.
lSql1.append("'ini_' || ini_keyword ini_keyword,\n");
lSql1.append("case\n");
lSql1.append("when ini_int_value is not null then to_char(ini_int_value)\n");
lSql1.append("when ini_date_value is not null then to_char(ini_date_value,'dd-mm-yyyy')\n");
lSql1.append("else\n");
lSql1.append("ini_str_value\n");
lSql1.append("end ini_value\n");
lSql1.append("from gen_ini\n");
lSql1.finish();
Loop
lLoop3 = newLoop();
lLoop3.setOver("ini");
lLoop3.start();
// Each gen_ini row becomes one session variable named ctx_ plus the prefixed keyword, so keyword X
// is stored as ctx_ini_X.
while (lLoop3.isTrue()){
Assign
lAssign2 = newAssign();
lAssign2.setScope("session");
lAssign2.start();
 lAssign2.assign("ctx_" + resolve("%ini_keyword%", Dialog.ESCAPING.NONE) + "", "" + resolve("%ini_value%", Dialog.ESCAPING.NONE) + "");
lAssign2.finish();
}
lLoop3.finish();
Sql
lSql4 = newSql();
lSql4.start();
// Its columns become %USER_ID%, %ROLE_CODE%, %ROLE_ID% and %USER_LANG% for the statements and
// assignments below, so it must run before them.
lSql4.append("SELECT\n");
lSql4.append("userid\t\tuser_id,\n");
lSql4.append("username\tuser_name,\n");
lSql4.append("role\t\trole_code, role_id, user_lang\n");
 lSql4.addParameters(resolve("%cusername%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
lSql4.append("FROM gen_login where username = ?\n");
lSql4.finish();
Sql
lSql5 = newSql();
lSql5.start();
// Sets the login time on the gen_ug row whose name equals the login name.
lSql5.append("update gen_ug\n");
lSql5.append("set last_login = now()\n");
 lSql5.addParameters(resolve("%cusername%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
lSql5.append("where ug_name = ?\n");
lSql5.finish();
Sql
lSql6 = newSql();
lSql6.start();
lSql6.append("SELECT\n");
lSql6.append("nvl(u.displayname,u.ug_name) displayname ,\n");
// The user's parent groups are joined into comma-separated id and code lists; the left joins still
// return the user's row when there are none.
lSql6.append("string_agg(to_char(c.ug_id), ',') group_id,\n");
lSql6.append("string_agg(g.ug_name, ',') group_code\n");
lSql6.append("FROM gen_ug u\n");
lSql6.append("left join gen_ug_childs c on c.child_ug_id = u.ug_id\n");
lSql6.append("left join gen_ug g on g.ug_id = c.ug_id\n");
 lSql6.addParameters(resolve("%USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
lSql6.append("WHERE u.ug_id=kp_util.sanatizenumber(?)\n");
lSql6.append("group by u.displayname,u.ug_name\n");
lSql6.finish();
Sql
lSql7 = newSql();
lSql7.start();
lSql7.append("select\n");
lSql7.append("g.ug_name\t  DEFAULT_GROUP_NAME,\n");
lSql7.append("g.displayname GROUP_NAME\n");
lSql7.append("FROM gen_ug u\n");
// Only the child link with is_default = 1 is joined, so a user without a default group still gets
// one row, with null names.
lSql7.append("left join gen_ug_childs c on c.child_ug_id = u.ug_id and c.is_default = 1\n");
lSql7.append("left join gen_ug g on g.ug_id = c.ug_id\n");
 lSql7.addParameters(resolve("%USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
lSql7.append("WHERE u.ug_id=kp_util.sanatizenumber(?)\n");
lSql7.finish();
Sql
lSql8 = newSql();
lSql8.start();
 lSql8.addParameters(resolve("%USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
lSql8.append("SELECT medewerker_id FROM medewerker where ug_id=kp_util.sanatizenumber(?)\n");
lSql8.finish();
Assign
lAssign9 = newAssign();
lAssign9.setScope("session");
lAssign9.start();
 // Storing cuserrole ends the one-time setup: the check at the top of loadSection skips the block
 // on later loads unless ROLE_CODE resolved empty.
 lAssign9.assign("cuserrole", "" + resolve("%ROLE_CODE%", Dialog.ESCAPING.NONE) + "");
 lAssign9.assign("THIS_USER_ID", "" + resolve("%USER_ID%", Dialog.ESCAPING.NONE) + "");
 lAssign9.assign("THIS_ROLE_ID", "" + resolve("%ROLE_ID%", Dialog.ESCAPING.NONE) + "");
 lAssign9.assign("THIS_DISPLAYNAME", "" + resolve("%DISPLAYNAME%", Dialog.ESCAPING.NONE) + "");
 lAssign9.assign("THIS_GROUP_ID", "" + resolve("%GROUP_ID%", Dialog.ESCAPING.NONE) + "");
 lAssign9.assign("THIS_GROUP_CODE", "" + resolve("%GROUP_CODE%", Dialog.ESCAPING.NONE) + "");
 lAssign9.assign("THIS_GROUP_NAME", "" + resolve("%GROUP_NAME%", Dialog.ESCAPING.NONE) + "");
 lAssign9.assign("THIS_DEFAULT_GROUP_NAME", "" + resolve("%DEFAULT_GROUP_NAME%", Dialog.ESCAPING.NONE) + "");
 lAssign9.assign("THIS_MEDEWERKER_ID", "" + resolve("%MEDEWERKER_ID%", Dialog.ESCAPING.NONE) + "");
 lAssign9.assign("ctxITEMS_PER_PAGE", "25");
lAssign9.finish();
Assign
lAssign10 = newAssign();
lAssign10.setScope("session");
// The current clanguage is passed as the default for this assignment before USER_LANG is stored.
lAssign10.setDefault("" + resolve("%clanguage%", Dialog.ESCAPING.NONE) + "");
lAssign10.start();
 lAssign10.assign("clanguage", "" + resolve("%USER_LANG%", Dialog.ESCAPING.NONE) + "");
lAssign10.finish();
Assign
lAssign11 = newAssign();
lAssign11.setScope("session");
lAssign11.start();
 lAssign11.assign("BUTTON_MODE", "bottom");
 lAssign11.assign("DEFAULT_TARGET_TOPCONTROLS", "kpwindowb2");
 lAssign11.assign("DEFAULT_TARGET_DIAGCONTROLS", "kpwindowb2");
 lAssign11.assign("DEFAULT_TARGET_LISTLINKS", "kpwindowb2");
 lAssign11.assign("DEFAULT_TARGET_LISTCONTROLS", "kpwindowoverlay");
 lAssign11.assign("DEFAULT_TARGET_MOREBUTTONS", "kpwindowb2");
lAssign11.finish();
// Reads cuserrole back after lAssign9 has stored it; beheerder and admin users get the admin mode
// prefix.
if (resolve("%cuserrole%").equals("beheerder") || resolve("%cuserrole%").equals("admin"))
{
Assign
lAssign12 = newAssign();
lAssign12.setScope("session");
lAssign12.start();
 lAssign12.assign("cmodeprefix", "" + resolve("%cmodeprefix_admin%", Dialog.ESCAPING.NONE) + "");
lAssign12.finish();
}
}
  }
  
  /**
   * Runs only the role check and language lookup; this dialog prints nothing.
   */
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
    
  }
  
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
