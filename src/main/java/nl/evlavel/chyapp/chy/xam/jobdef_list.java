/*
 * Renders an admin list of job definitions not marked deleted, with edit and delete links on each
 * row and an add button, and redirects back to this dialog on a search, Submit or delete target.
 * Each section repeats the same role check and language lookup first, because each sets iAuthRoles
 * and iLanguageIdx itself instead of relying on another section having run. loadSection registers
 * the query under the id "list", and dialogSection loops over that id to write the XML dialog,
 * taking labels from cTranslations by language index.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class jobdef_list extends Dialog
{


    @Override
    protected void initialize()
    {
        setLegacyMode(false);
        // The annotation is a comma-separated role list; each section reads it back and admits
        // only a current role equal to one of its entries.
        setAnnotation("role", "admin,sysadm");
        
    }

  @Override
  protected void loadSection()
  {  
    iAuthRoles = getAnnotation("role");
    
    if (iAuthRoles != null) 
    {
      String lRole = getRole();
      log4j.info("Current role: "+getRole());
      log4j.info("Required roles: "+iAuthRoles);
      // A missing or empty role is refused with its own message before the membership test runs.
      if ( (lRole == null) || (lRole.equals("")) )
        throw new CheyenneAuthorizationException ("Unauthorized for this dialogue. No active role found...");
      // Wrapping both sides in commas makes this a whole-entry match: role "sysadm" finds
      // ",sysadm," in ",admin,sysadm,", while "adm" does not, although it is a substring of
      // "admin".
      if (! ("," + iAuthRoles + ",").contains("," + lRole + ","))
        throw new CheyenneAuthorizationException ("Unauthorized for this dialogue");
    }
    
    // The index selects a column of cTranslations, so it has to lie between 0 and 2.
    iLanguageIdx = getLanguageIdx(cLanguages);
    // prepared statement list

    Sql lSql1 = newSql();
    // "list" is the name the Loop in dialogSection passes to setOver; renaming one without the
    // other breaks the table.
    lSql1.setId("list");
    lSql1.start();
    lSql1.append("SELECT\n");
    lSql1.append("j.jobdef_id,\n");
    lSql1.append("j.job_name,\n");
    lSql1.append("j.job_action,\n");
    lSql1.append("j.handler_id,\n");
    lSql1.append("j.role_id,\n");
    lSql1.append("r.role_name\n");
    lSql1.append("FROM xam_jobdef j\n");
    // The left join keeps jobs whose role_id has no matching role; for those rows role_name comes
    // back null.
    lSql1.append("left join xam_roles r on r.role_id = j.role_id\n");
    lSql1.append("WHERE j.deleted = 0\n");
    lSql1.append("ORDER BY j.job_name\n");
    lSql1.finish();
  }

  @Override
  protected void dialogSection()
  {   
    
    iAuthRoles = getAnnotation("role");
    
    if (iAuthRoles != null) 
    {
      String lRole = getRole();
      log4j.info("Current role: "+getRole());
      log4j.info("Required roles: "+iAuthRoles);
      if ( (lRole == null) || (lRole.equals("")) )
        throw new CheyenneAuthorizationException ("Unauthorized for this dialogue. No active role found...");
      if (! ("," + iAuthRoles + ",").contains("," + lRole + ","))
        throw new CheyenneAuthorizationException ("Unauthorized for this dialogue");
    }
    
    iLanguageIdx = getLanguageIdx(cLanguages);
    
    // output
    print( "<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">" );

    // begin list
    print( "<attrset>" );
    // The four headers below must stay in the order of the four text columns each item prints; the
    // two icon columns have no header.
    print( "<attr fieldtype=\"table_list\" id=\"JOBDEF_ID\" width=\"100%\">" );
    // table header & label
    print( "<header>" );
    print( "" + cTranslations[1][iLanguageIdx] + "" );
    print( "</header>" );
    print( "<header>" );
    print( "" + cTranslations[2][iLanguageIdx] + "" );
    print( "</header>" );
    print( "<header>" );
    print( "" + cTranslations[3][iLanguageIdx] + "" );
    print( "</header>" );
    print( "<header>" );
    print( "" + cTranslations[4][iLanguageIdx] + "" );
    print( "</header>" );
    // table content
    Loop lLoop24 = newLoop();
    // setOver names the query registered in loadSection, and the placeholders inside the loop use
    // the column names that query selects, such as JOB_NAME and ROLE_ID.
    lLoop24.setOver("list");
    lLoop24.start();
    while (lLoop24.isTrue())
    {
      print( "<item value=\"" + resolve("%JOBDEF_ID%") + "\">" );

      // begin column
      print( "<label>" );
      // Name and id are combined, e.g. a job named Export with id 12 shows as "Export [12]".
      print( "" + resolve("%JOB_NAME%") + " [" + resolve("%JOBDEF_ID%") + "]" );
      print( "</label>" );
      // end column
      // begin column
      print( "<label>" );
      print( "" + resolve("%JOB_ACTION%") + "" );
      print( "</label>" );
      // end column
      // begin column
      print( "<label>" );
      print( "" + resolve("%HANDLER_ID%") + "" );
      print( "</label>" );
      // end column
      // begin column
      print( "<label>" );
      print( "" + resolve("%ROLE_NAME%") + " [" + resolve("%ROLE_ID%") + "]" );
      print( "</label>" );
      // end column

      // begin column
      print( "<label width=\"16px\" detailscall=\"" + resolve("%DD_URL%") + "=xam.jobdef_addedit&amp;P_JOBDEF_ID=" + resolve("%JOBDEF_ID%") + "\" target=\"kpwindowoverlay\" linkclass=\"icon-pencil\" tooltip=\"" + cTranslations[5][iLanguageIdx] + "\">" );
      print( "</label>" );
      // end column

      // begin column
      print( "<label width=\"16px\" detailscall=\"" + resolve("%DD_URL%") + "=xam.jobdef_delete&amp;P_JOBDEF_ID=" + resolve("%JOBDEF_ID%") + "\" target=\"kpwindowoverlay\" linkclass=\"icon-trash\" tooltip=\"" + cTranslations[6][iLanguageIdx] + "\">" );
      print( "</label>" );
      // end column
      print( "</item>" );
    }
    lLoop24.finish();
    // end table content
    print( "</attr>" );
    print( "</attrset>" );
    // end list

    // begin buttons
    print( "<attrset>" );
    // Unlike the row links, this URL carries no P_JOBDEF_ID, so the add/edit dialog is opened
    // without an id.
    print( "<attr fieldtype=\"hard_url_button\" fspan=\"1\" button_label=\"" + cTranslations[7][iLanguageIdx] + "\" mode=\"" + resolve("%BUTTON_MODE%") + "\">" );
    print( "<content target=\"kpwindowoverlay\">" );
    print( "" + resolve("%DD_URL%") + "=xam.jobdef_addedit" );
    print( "</content>" );
    print( "</attr>" );

    print( "</attrset>" );
    // end buttons

    print( "</diag>" );
  }

  @Override
  protected void submitSection()
  {  
    iAuthRoles = getAnnotation("role");
    
    if (iAuthRoles != null) 
    {
      String lRole = getRole();
      log4j.info("Current role: "+getRole());
      log4j.info("Required roles: "+iAuthRoles);
      if ( (lRole == null) || (lRole.equals("")) )
        throw new CheyenneAuthorizationException ("Unauthorized for this dialogue. No active role found...");
      if (! ("," + iAuthRoles + ",").contains("," + lRole + ","))
        throw new CheyenneAuthorizationException ("Unauthorized for this dialogue");
    }
    
    iLanguageIdx = getLanguageIdx(cLanguages);
    // navigate using buttons
    if (",search,Submit,".contains("," + getTarget() + ","))
    {
      Redirect lRedirect29 = newRedirect();
      lRedirect29.start();
      // Each value is URL-escaped before it enters the query string, and the text of the F_SEARCH
      // field is passed on as the P_SEARCH parameter.
      lRedirect29.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "&P_SEARCH=" + resolve("%F_SEARCH%", Dialog.ESCAPING.URL) + "" );
      lRedirect29.finish();
      return;
    }
    if (",delete,".contains("," + getTarget() + ","))
    {
      Redirect lRedirect30 = newRedirect();
      lRedirect30.start();
      // The delete case builds the same query string and also passes PAGE_INDEX on.
      lRedirect30.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "&P_SEARCH=" + resolve("%F_SEARCH%", Dialog.ESCAPING.URL) + "&PAGE_INDEX=" + resolve("%PAGE_INDEX%", Dialog.ESCAPING.URL) + "" );
      lRedirect30.finish();
      return;
    }
  }

  /**
   * Entry 0 is null, in line with the key column of cTranslations; entries 1 and 2 line up with
   * the Dutch and English columns.
   */
  private static final String[] cLanguages =
  {
    null, "nl", "en"
  };
  /**
   * Each row is one text: column 0 holds a key, columns 1 and 2 the texts for language indexes 1
   * and 2, and the trailing number is the row index the code uses.
   */
  private static final String[][] cTranslations =
  {
    { "XAMJobdefList.cap", "Job List", "Job List" }, // 0
    { "XAMJobName.sn", "Job", "Job" }, // 1
    { "XAMJobAction.sn", "Job Actie", "Job Action" }, // 2
    { "XAMHandlerId.sn", "Handler Id", "Handler Id" }, // 3
    { "XAMRoleId.sn", "Rol Id", "Role Id" }, // 4
    { "Edit.cmd", "Wijzig", "Edit" }, // 5
    { "Delete.cmd", "Verwijder", "Delete" }, // 6
    { "Add.cmd", "Toevoegen", "Add" } // 7
  };
  
    /**
     * Set at the start of every section, before any cTranslations lookup.
     */
    private int iLanguageIdx;
    /**
     * Holds the role annotation read at the start of each section; when it is null, no role check
     * is done.
     */
    private String iAuthRoles;
    
    private static Logger log4j = Log4jUtil.createLogger();
    
}
