/*
 * Lists activities from bp_act_vw for an optional project, organisation, user, sales opportunity
 * and search text, one sorted page at a time, and prints them as diag XML. loadSection checks the
 * role, sets defaults for paging, sorting and link targets, and runs the queries (acts, totalact,
 * paging, listpagenumber and the lookups behind the add link). dialogSection reads those results
 * and variables to print either a compact dashboard list or a full list with search field, Excel
 * export and pager. submitSection turns a search submit into a redirect back to this dialog. Every
 * section first re-reads iAuthRoles and recomputes iLanguageIdx before doing its own work.
 */
package nl.evlavel.chyapp.chy.activiteiten;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Class file: meldingen_overzicht
 */
public class meldingen_overzicht extends Dialog
{
  // ATTRIBUTE DEFINITIONS
  private int iLanguageIdx;
  /**
   * Comma-separated list of the roles allowed to use the dialog, read again from the "role"
   * annotation at the start of each section; a null value skips the role check.
   */
  private String iAuthRoles;

  // LOGGING
  private static Logger log4j = Log4jUtil.createLogger();

  /** initialize dialog properties
   */
  protected void initialize()
  {
    setLegacyMode( false );
    // The sections read this annotation back as iAuthRoles, so with "user" only an active role of
    // exactly "user" passes; allowing more roles means a comma-separated value such as
    // "user,admin".
    setAnnotation( "role", "user" );
    
  } // initialize
  
  /** executes the load section of the dialog
   */
  protected void loadSection()
  {
    //check the roles
    iAuthRoles = getAnnotation( "role" );
    if( iAuthRoles != null )
    {
        String lRole = getRole();
        log4j.info( "Current role: " + getRole() );
        log4j.info( "Required roles: " + iAuthRoles );
        // A missing or empty active role is refused before the list match is tried, with its own
        // message so the two failures can be told apart in the log and the error.
        if( lRole == null || lRole.equals( "" ) )
        {
            throw new CheyenneAuthorizationException( "Unauthorized for this dialogue. No active role found..." );
        }
        // Wrapping both sides in commas makes this a whole-entry match: with roles "user,admin"
        // the role "admin" becomes ",admin," and is found in ",user,admin,", while "use" becomes
        // ",use," and is not, although "user" contains "use".
        if( !( ( "," + iAuthRoles + "," ).contains( "," + lRole + "," ) ) )
        {
          throw new CheyenneAuthorizationException( "Unauthorized for this dialogue" );
        }
    }
    // cLanguages and cTranslations share their column order, so the index set here picks the text
    // column for every translated string. Position 0 of cLanguages is null to line up with the key
    // column, which leaves "nl" at 1 and "en" at 2.
    iLanguageIdx = getLanguageIdx( cLanguages );
    
    // Copies LOCK_LIB and EXTERNAL_USERMANAGEMENT into LOCK_LIB and LOCK_USERMANAGEMENT, with
    // "true" registered as the default. The if (true) block only gives the local Assign its own
    // scope, and every assignment below uses the same pattern.
    if (true) { Assign lLockAssign = newAssign(); lLockAssign.setDefault( "true" ); lLockAssign.start(); lLockAssign.assign( "LOCK_LIB", "" + (resolve("%LOCK_LIB%", ESCAPING.NONE)) + "" ); lLockAssign.assign( "LOCK_USERMANAGEMENT", "" + (resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE)) + "" ); lLockAssign.finish(); };

    Sql lNavButtons = newSql();
    lNavButtons.setId( "nav_btns" );
    lNavButtons.start();
    lNavButtons.append( "select n.nav_id,\n" );
    lNavButtons.append( "n.label,\n" );
    lNavButtons.append( "n.context_id,\n" );
    lNavButtons.append( "n.url,\n" );
    lNavButtons.append( "ct.dialog,\n" );
    // Buttons of type OVBUTTON get kpwindowoverlay as diag_target and all other selected types get
    // kpwindowb2.
    lNavButtons.append( "decode(n.type,'OVBUTTON','kpwindowoverlay','kpwindowb2') diag_target\n" );
    lNavButtons.append( "from xam_navigation n\n" );
    lNavButtons.append( "left outer join xam_context c on n.context_id = c.context_id\n" );
    lNavButtons.append( "left outer join xam_contexttype ct on c.contexttype_id = ct.contexttype_id\n" );
    // Parameters are added in the same order as the ? marks appear in the text: P_NAV_ID for the
    // parent test, then THIS_GROUP_ID for the roles test. Keep that order when moving lines.
    lNavButtons.addParameters( resolve("%P_NAV_ID%",ESCAPING.NONE),Sql.InOutType.IN );
    lNavButtons.append( "where n.parent_id = kp_util.sanatizenumber(?) and\n" );
    lNavButtons.append( "n.type in ('BUTTON','OVBUTTON')\n" );
    lNavButtons.addParameters( resolve("%THIS_GROUP_ID%",ESCAPING.NONE),Sql.InOutType.IN );
    // THIS_GROUP_ID is split on commas into a numeric array, and a button is kept when its roles
    // array shares at least one element with it. For example, "3,7" matches a button with roles
    // {7,9} but not one with {4}.
    lNavButtons.append( "and n.roles && (regexp_split_to_array(?, ',')::numeric[])\n" );
    lNavButtons.append( "order by n.nav_order\n" );
    lNavButtons.finish();
    
    // Any cmode that contains "overlay" sets all five default link targets to the overlay window,
    // ignoring the OVERWRITE_DEFAULT_TARGET_* values used in the other branch.
    if( resolve("%cmode%").contains( "overlay" ) )
    {
      if (true) { Assign lTopControlsTarget = newAssign(); lTopControlsTarget.start(); lTopControlsTarget.assign( "DEFAULT_TARGET_TOPCONTROLS", "kpwindowoverlay" ); lTopControlsTarget.finish(); };
      if (true) { Assign lDiagControlsTarget = newAssign(); lDiagControlsTarget.start(); lDiagControlsTarget.assign( "DEFAULT_TARGET_DIAGCONTROLS", "kpwindowoverlay" ); lDiagControlsTarget.finish(); };
      if (true) { Assign lListLinksTarget = newAssign(); lListLinksTarget.start(); lListLinksTarget.assign( "DEFAULT_TARGET_LISTLINKS", "kpwindowoverlay" ); lListLinksTarget.finish(); };
      if (true) { Assign lListControlsTarget = newAssign(); lListControlsTarget.start(); lListControlsTarget.assign( "DEFAULT_TARGET_LISTCONTROLS", "kpwindowoverlay" ); lListControlsTarget.finish(); };
      if (true) { Assign lMoreButtonsTarget = newAssign(); lMoreButtonsTarget.start(); lMoreButtonsTarget.assign( "DEFAULT_TARGET_MOREBUTTONS", "kpwindowoverlay" ); lMoreButtonsTarget.finish(); };
      
    } 
    else 
    {
      // Outside overlay mode, each default target takes its OVERWRITE_DEFAULT_TARGET_*
      // counterpart, with the current DEFAULT_TARGET_* value registered as the default. The five
      // lines differ only in the suffix.
      if (true) { Assign lTopControlsTarget = newAssign(); lTopControlsTarget.setDefault( "" + (resolve("%DEFAULT_TARGET_TOPCONTROLS%", ESCAPING.NONE)) + "" ); lTopControlsTarget.start(); lTopControlsTarget.assign( "DEFAULT_TARGET_TOPCONTROLS", "" + (resolve("%OVERWRITE_DEFAULT_TARGET_TOPCONTROLS%", ESCAPING.NONE)) + "" ); lTopControlsTarget.finish(); };
      if (true) { Assign lDiagControlsTarget = newAssign(); lDiagControlsTarget.setDefault( "" + (resolve("%DEFAULT_TARGET_DIAGCONTROLS%", ESCAPING.NONE)) + "" ); lDiagControlsTarget.start(); lDiagControlsTarget.assign( "DEFAULT_TARGET_DIAGCONTROLS", "" + (resolve("%OVERWRITE_DEFAULT_TARGET_DIAGCONTROLS%", ESCAPING.NONE)) + "" ); lDiagControlsTarget.finish(); };
      if (true) { Assign lListLinksTarget = newAssign(); lListLinksTarget.setDefault( "" + (resolve("%DEFAULT_TARGET_LISTLINKS%", ESCAPING.NONE)) + "" ); lListLinksTarget.start(); lListLinksTarget.assign( "DEFAULT_TARGET_LISTLINKS", "" + (resolve("%OVERWRITE_DEFAULT_TARGET_LISTLINKS%", ESCAPING.NONE)) + "" ); lListLinksTarget.finish(); };
      if (true) { Assign lListControlsTarget = newAssign(); lListControlsTarget.setDefault( "" + (resolve("%DEFAULT_TARGET_LISTCONTROLS%", ESCAPING.NONE)) + "" ); lListControlsTarget.start(); lListControlsTarget.assign( "DEFAULT_TARGET_LISTCONTROLS", "" + (resolve("%OVERWRITE_DEFAULT_TARGET_LISTCONTROLS%", ESCAPING.NONE)) + "" ); lListControlsTarget.finish(); };
      if (true) { Assign lMoreButtonsTarget = newAssign(); lMoreButtonsTarget.setDefault( "" + (resolve("%DEFAULT_TARGET_MOREBUTTONS%", ESCAPING.NONE)) + "" ); lMoreButtonsTarget.start(); lMoreButtonsTarget.assign( "DEFAULT_TARGET_MOREBUTTONS", "" + (resolve("%OVERWRITE_DEFAULT_TARGET_MOREBUTTONS%", ESCAPING.NONE)) + "" ); lMoreButtonsTarget.finish(); };
      
    }
    
    // A page size sent with the request that differs from the session value is stored as
    // ctxITEMS_PER_PAGE with session scope. An empty ITEMS_PER_PAGE leaves the session value
    // untouched.
    if( !resolve("%ITEMS_PER_PAGE%").equals( "" ) && !resolve("%ITEMS_PER_PAGE%").equals( resolve("%ctxITEMS_PER_PAGE%") ) )
    {
      if (true) { Assign lSessionPageSize = newAssign(); lSessionPageSize.setScope( "session" ); lSessionPageSize.setDefault( "10" ); lSessionPageSize.start(); lSessionPageSize.assign( "ctxITEMS_PER_PAGE", "" + (resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE)) + "" ); lSessionPageSize.finish(); };
      
    }
    // ITEMS_PER_PAGE is reassigned with the session value as its default. After choosing 25 once
    // in the pager's pagesize list, a later request without ITEMS_PER_PAGE gets its default from
    // ctxITEMS_PER_PAGE, which is 25.
    if (true) { Assign lPageSize = newAssign(); lPageSize.setDefault( "" + (resolve("%ctxITEMS_PER_PAGE%", ESCAPING.NONE)) + "" ); lPageSize.start(); lPageSize.assign( "ITEMS_PER_PAGE", "" + (resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE)) + "" ); lPageSize.finish(); };
    
    // ensure valid values for sorting and result handling
    if (true) { Assign lPageIndex = newAssign(); lPageIndex.setDefault( "1" ); lPageIndex.start(); lPageIndex.assign( "PAGE_INDEX", "" + (resolve("%PAGE_INDEX%", ESCAPING.NONE)) + "" ); lPageIndex.finish(); };
    // LIMIT gets "10" as its default. The acts query below takes its row limit from
    // ITEMS_PER_PAGE, not from LIMIT.
    if (true) { Assign lLimit = newAssign(); lLimit.setDefault( "10" ); lLimit.start(); lLimit.assign( "LIMIT", "" + (resolve("%LIMIT%", ESCAPING.NONE)) + "" ); lLimit.finish(); };
    
    // Computes PAGE_OFFSET as (PAGE_INDEX - 1) * ITEMS_PER_PAGE after both have defaults: page 3
    // at 25 per page gives (3 - 1) * 25 = 50. The two parameters follow the order of the ? marks.
    Sql lPageOffset = newSql();
    lPageOffset.start();
    lPageOffset.addParameters( resolve("%PAGE_INDEX%",ESCAPING.NONE),Sql.InOutType.IN );
    lPageOffset.addParameters( resolve("%ITEMS_PER_PAGE%",ESCAPING.NONE),Sql.InOutType.IN );
    lPageOffset.append( "select (kp_util.sanatizenumber(?) - 1)*kp_util.sanatizenumber(?) PAGE_OFFSET\n" );
    lPageOffset.finish();
    
    // Gives ITEMS_PER_PAGE a fixed default of "10" ahead of the acts and paging queries, which
    // bind ITEMS_PER_PAGE for LIMIT, OFFSET and the page calculation.
    if (true) { Assign lPageSizeDefault = newAssign(); lPageSizeDefault.setDefault( "10" ); lPageSizeDefault.start(); lPageSizeDefault.assign( "ITEMS_PER_PAGE", "" + (resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE)) + "" ); lPageSizeDefault.finish(); };
    // SORT falls back to w_deadline, the same key the Deadline header sends. The default order is
    // therefore the same as clicking that column.
    if (true) { Assign lSort = newAssign(); lSort.setDefault( "w_deadline" ); lSort.start(); lSort.assign( "SORT", "" + (resolve("%SORT%", ESCAPING.NONE)) + "" ); lSort.finish(); };
    
    // Fetches one page of activities with the display columns of the list. The result id "acts" is
    // what both row loops in dialogSection iterate over.
    Sql lActs = newSql();
    lActs.setId( "acts" );
    lActs.start();
    lActs.append( "select \t\tw_act_naam \t\t\t\t\t\tACTNAAM,\n" );
    lActs.append( "w_proj_txt \t\t\t\t\t\tPROJNAAM,\n" );
    lActs.append( "w_status_txt \t\t\t\t\tSTATUS,\n" );
    lActs.append( "w_fase_txt \t\t\t\t\t\tFASE,\n" );
    lActs.append( "to_char(w_deadline,'DD-MM-YYYY') DEADLINE,\n" );
    lActs.append( "w_betrokken_txt BETROKKEN,\n" );
    lActs.append( "w_eigenaar_txt\tEIGENAAR,\n" );
    lActs.append( "m.instance_id \tMID,\n" );
    lActs.append( "act.w_org_txt\tORG,\n" );
    lActs.append( "act.instance_id,\n" );
    // The CASE branches are tested top to bottom, so an 'On hold' activity whose deadline is today
    // or earlier gets 'deadline', not 'onhold'. Only an activity that is neither overdue, handled
    // nor on hold gets 'hidden'. The value becomes each row's CSS class.
    lActs.append( "case when\t(w_deadline <= current_date and w_status_txt != 'Afgehandeld')\n" );
    lActs.append( "then \t\t'deadline'\n" );
    lActs.append( "when \t\tw_status_txt = 'Afgehandeld'\n" );
    lActs.append( "then\t\t'afgehandeld'\n" );
    lActs.append( "when \t\tw_status_txt = 'On hold'\n" );
    lActs.append( "then\t\t'onhold'\n" );
    lActs.append( "else \t\t'hidden'\n" );
    lActs.append( "end\t\t\tcolor,\n" );
    // The window count is computed before LIMIT and OFFSET apply, so every row on the page carries
    // the total number of filtered rows. The paging query later reads this value as COUNTALL.
    lActs.append( "count(*) over () COUNTALL\n" );
    lActs.append( "from \t\tbp_act_vw act\n" );
    lActs.append( "left join bp_medewerker_vw m on w_eigenaar=m.instance_id\n" ); //to give it write access when necessery
    // Each optional filter binds its value twice: the first ? feeds kp_util.is_empty, and a result
    // of 1 switches the filter off; the second is compared with the column. The pairs are added in
    // the same order as the ? marks they fill.
    lActs.addParameters( resolve("%P_PROJ_ID%",ESCAPING.NONE),Sql.InOutType.IN );
    lActs.addParameters( resolve("%P_PROJ_ID%",ESCAPING.NONE),Sql.InOutType.IN );
    lActs.append( "where \t\t(kp_util.is_empty(?)=1 or w_proj=kp_util.sanatizenumber(?))\n" );
    lActs.addParameters( resolve("%P_ORG_ID%",ESCAPING.NONE),Sql.InOutType.IN );
    lActs.addParameters( resolve("%P_ORG_ID%",ESCAPING.NONE),Sql.InOutType.IN );
    lActs.append( "AND (kp_util.is_empty(?)=1 or w_org=kp_util.sanatizenumber(?))\n" );
    lActs.addParameters( resolve("%P_USER_ID%",ESCAPING.NONE),Sql.InOutType.IN );
    lActs.addParameters( resolve("%P_USER_ID%",ESCAPING.NONE),Sql.InOutType.IN );
    lActs.append( "AND (kp_util.is_empty(?)=1 or w_betrokken=kp_util.sanatizenumber(?))\n" );
    lActs.addParameters( resolve("%P_KANS_ID%",ESCAPING.NONE),Sql.InOutType.IN );
    lActs.addParameters( resolve("%P_KANS_ID%",ESCAPING.NONE),Sql.InOutType.IN );
    lActs.append( "AND (kp_util.is_empty(?)=1 or w_verkoop=kp_util.sanatizenumber(?))\n" );
    // P_SEARCH is bound five times: once for the is_empty test and once for each of the four ilike
    // tests. The search "plan" matches an activity whose name, project, status or involved-person
    // text contains "plan" in any letter case.
    lActs.addParameters( resolve("%P_SEARCH%",ESCAPING.NONE),Sql.InOutType.IN );
    lActs.addParameters( resolve("%P_SEARCH%",ESCAPING.NONE),Sql.InOutType.IN );
    lActs.append( "AND (kp_util.is_empty(?)=1 OR (w_act_naam ilike '%' || ? || '%')\n" );
    lActs.addParameters( resolve("%P_SEARCH%",ESCAPING.NONE),Sql.InOutType.IN );
    lActs.append( "OR (w_proj_txt ilike '%' || ? || '%')\n" );
    lActs.addParameters( resolve("%P_SEARCH%",ESCAPING.NONE),Sql.InOutType.IN );
    lActs.append( "OR (w_status_txt ilike '%' || ? || '%')\n" );
    lActs.addParameters( resolve("%P_SEARCH%",ESCAPING.NONE),Sql.InOutType.IN );
    lActs.append( "OR (w_betrokken_txt ilike '%' || ? || '%'))\n" );
    // A ? placeholder cannot stand for a column name in ORDER BY, so SORT is turned into a name by
    // resolveColumnName and appended as text. The values arrive from the header sort keys such as
    // ACTNAAM or w_deadline.
    lActs.append( "order by \t" + resolveColumnName("SORT") + "\n" );
    // LIMIT takes ITEMS_PER_PAGE, and OFFSET repeats the PAGE_OFFSET formula inline with the same
    // three values. Page 3 at 25 per page skips 50 rows and returns rows 51 to 75 of the sorted
    // result.
    lActs.addParameters( resolve("%ITEMS_PER_PAGE%",ESCAPING.NONE),Sql.InOutType.IN );
    lActs.addParameters( resolve("%PAGE_INDEX%",ESCAPING.NONE),Sql.InOutType.IN );
    lActs.addParameters( resolve("%ITEMS_PER_PAGE%",ESCAPING.NONE),Sql.InOutType.IN );    
    lActs.append( "LIMIT kp_util.sanatizenumber(?) offset ((kp_util.sanatizenumber(?) - 1)*kp_util.sanatizenumber(?))\n" );
    lActs.finish();
    
    // Counts activities under the same four id filters, but without the search text and without
    // paging. The result, TOTAL_ACT, is shown on the dashboard's "All" button.
    Sql lTotalAct = newSql();
    lTotalAct.setId( "totalact" );
    lTotalAct.start();
    lTotalAct.append( "select \tCOUNT(instance_id) TOTAL_ACT\n" );
    lTotalAct.append( "from \tbp_act_vw\n" );
    lTotalAct.addParameters( resolve("%P_PROJ_ID%",ESCAPING.NONE),Sql.InOutType.IN );
    lTotalAct.addParameters( resolve("%P_PROJ_ID%",ESCAPING.NONE),Sql.InOutType.IN );
    lTotalAct.append( "where\t(kp_util.is_empty(?)=1 or w_proj=kp_util.sanatizenumber(?))\n" );
    lTotalAct.addParameters( resolve("%P_ORG_ID%",ESCAPING.NONE),Sql.InOutType.IN );
    lTotalAct.addParameters( resolve("%P_ORG_ID%",ESCAPING.NONE),Sql.InOutType.IN );
    lTotalAct.append( "AND (kp_util.is_empty(?)=1 or w_org=kp_util.sanatizenumber(?))\n" );
    lTotalAct.addParameters( resolve("%P_USER_ID%",ESCAPING.NONE),Sql.InOutType.IN );
    lTotalAct.addParameters( resolve("%P_USER_ID%",ESCAPING.NONE),Sql.InOutType.IN );
    lTotalAct.append( "AND (kp_util.is_empty(?)=1 or w_betrokken=kp_util.sanatizenumber(?))\n" );
    lTotalAct.addParameters( resolve("%P_KANS_ID%",ESCAPING.NONE),Sql.InOutType.IN );
    lTotalAct.addParameters( resolve("%P_KANS_ID%",ESCAPING.NONE),Sql.InOutType.IN );
    lTotalAct.append( "AND (kp_util.is_empty(?)=1 or w_verkoop=kp_util.sanatizenumber(?))\n" );
    // These conditions select exactly the rows that the acts CASE gives a class other than
    // 'hidden': handled, on hold, or overdue while not handled.
    lTotalAct.append( "AND (w_status_txt = 'Afgehandeld' OR w_status_txt = 'On hold' OR(w_deadline <= current_date and w_status_txt != 'Afgehandeld'))\n" );
    lTotalAct.finish();
    
    // Looks up the parent_id of project P_PROJ_ID as W_ORG_ID. Limit 1 keeps it to a single row.
    Sql lOrgProj = newSql();
    lOrgProj.setId( "org_proj" );
    lOrgProj.start();
    lOrgProj.append( "select\tparent_id W_ORG_ID\n" );
    lOrgProj.append( "from\tbp_proj_vw\n" );
    lOrgProj.addParameters( resolve("%P_PROJ_ID%",ESCAPING.NONE),Sql.InOutType.IN );
    lOrgProj.append( "where \tinstance_id = kp_util.sanatizenumber(?)\n" );
    lOrgProj.append( "limit 1\n" );
    lOrgProj.finish();
    
    // P_ADD_ID takes the project's parent W_ORG_ID, with P_ORG_ID as default. It is passed as
    // w_org_t in the ACT_ORG add link below, and it has to follow the org_proj query that supplies
    // W_ORG_ID.
    if (true) { Assign lAddId = newAssign(); lAddId.setDefault( "" + (resolve("%P_ORG_ID%", ESCAPING.NONE)) + "" ); lAddId.start(); lAddId.assign( "P_ADD_ID", "" + (resolve("%W_ORG_ID%", ESCAPING.NONE)) + "" ); lAddId.finish(); };
    
    // Takes the w_org of one activity linked to sales opportunity P_KANS_ID, exposed as ORG.
    Sql lOrgVerkoopkans = newSql();
    lOrgVerkoopkans.setId( "org_verkoopkans" );
    lOrgVerkoopkans.start();
    lOrgVerkoopkans.append( "select\tw_org ORG\n" );
    lOrgVerkoopkans.append( "from\tbp_act_vw\n" );
    lOrgVerkoopkans.addParameters( resolve("%P_KANS_ID%",ESCAPING.NONE),Sql.InOutType.IN );
    lOrgVerkoopkans.append( "where \tw_verkoop = kp_util.sanatizenumber(?)\n" );
    lOrgVerkoopkans.append( "limit 1\n" );
    lOrgVerkoopkans.finish();
    
    // ACT_ADD_ID takes the ORG found just above, with P_ORG_ID as default, so it has to follow the
    // org_verkoopkans query.
    if (true) { Assign lActAddId = newAssign(); lActAddId.setDefault( "" + (resolve("%P_ORG_ID%", ESCAPING.NONE)) + "" ); lActAddId.start(); lActAddId.assign( "ACT_ADD_ID", "" + (resolve("%ORG%", ESCAPING.NONE)) + "" ); lActAddId.finish(); };
    
    // Derives the pager figures from PAGE_INDEX, ITEMS_PER_PAGE and COUNTALL. COUNTALL comes from
    // the acts rows, so this query must run after acts. Element 1 of the comma-separated COUNTALL
    // value is taken, and NVL substitutes '0' when there is none.
    Sql lPaging = newSql();
    lPaging.start();
    lPaging.append( "select\n" );
    // COUNTALL is bound here for TOTAL_ITEMS and again at the from clause. Together with the two
    // other values, the four parameters follow the order of their ? marks.
    lPaging.addParameters( resolve("%COUNTALL%",ESCAPING.NONE),Sql.InOutType.IN );
    lPaging.append( "NVL(kp_util.sanatizenumber(kp_util.LIST_ELEMENT(?, 1, ',')), '0') TOTAL_ITEMS,\n" );
    lPaging.append( "current_first\tCURRENTFIRST,\n" );
    lPaging.append( "current_last\tCURRENTLAST,\n" );
    lPaging.append( "total_pages\t\tTOTAL_PAGES,\n" );
    lPaging.append( "next_page\t\tNEXT_PAGE,\n" );
    lPaging.append( "prev_page\t\tPREV_PAGE,\n" );
    lPaging.append( "pagerstart\t\tFIRST_PAGE,\n" );
    lPaging.append( "pagerend\t\tLAST_PAGE\n" );
    lPaging.addParameters( resolve("%PAGE_INDEX%",ESCAPING.NONE),Sql.InOutType.IN );
    lPaging.addParameters( resolve("%ITEMS_PER_PAGE%",ESCAPING.NONE),Sql.InOutType.IN );
    lPaging.addParameters( resolve("%COUNTALL%",ESCAPING.NONE),Sql.InOutType.IN );
    lPaging.append( "from kp_util.calculate_pages(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), NVL(kp_util.sanatizenumber(kp_util.LIST_ELEMENT(?, 1, ',')), '0'))\n" );
    lPaging.finish();
    
    // Lists the page numbers from FIRST_PAGE to LAST_PAGE as PAGER rows for the numbered pager
    // buttons. Both values come from the paging query just above, so the two queries must stay in
    // this order.
    Sql lPageNumbers = newSql();
    lPageNumbers.setId( "listpagenumber" );
    lPageNumbers.start();
    lPageNumbers.append( "SELECT\n" );
    lPageNumbers.append( "list_number\tPAGER\n" );
    lPageNumbers.addParameters( resolve("%FIRST_PAGE%",ESCAPING.NONE),Sql.InOutType.IN );
    lPageNumbers.addParameters( resolve("%LAST_PAGE%",ESCAPING.NONE),Sql.InOutType.IN );
    lPageNumbers.append( "FROM kp_util.LIST_NUMBER(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n" );
    lPageNumbers.finish();
    
    // Builds the dialog id followed by the current filters as a query string. The pager prefixes
    // it with DD_URL= and the Excel export passes it as cddid, so both requests reuse the same
    // filters.
    if (true) { Assign lPageCall = newAssign(); lPageCall.start(); lPageCall.assign( "PAGE_CALL", "" + (resolve("%cddid%", ESCAPING.NONE)) + "&P_SEARCH=" + (resolve("%P_SEARCH%", ESCAPING.NONE)) + "&P_CONTEXT_CODE=ACT&P_NAV_ID=" + (resolve("%P_NAV_ID%", ESCAPING.NONE)) + "&P_DASHBOARD_VIEW=" + (resolve("%P_DASHBOARD_VIEW%", ESCAPING.NONE)) + "&INSTANCE_ID=" + (resolve("%INSTANCE_ID%", ESCAPING.NONE)) + "&P_USER_ID=" + (resolve("%P_USER_ID%", ESCAPING.NONE)) + "&P_ORG_ID=" + (resolve("%P_ORG_ID%", ESCAPING.NONE)) + "&P_PROJ_ID=" + (resolve("%P_PROJ_ID%", ESCAPING.NONE)) + "&P_KANS_ID=" + (resolve("%P_KANS_ID%", ESCAPING.NONE)) + "&P_ONLY_SALES=" + (resolve("%P_ONLY_SALES%", ESCAPING.NONE)) + "" ); lPageCall.finish(); };
    
    // Set default add context
    if( !resolve("%w_org%").equals( resolve("%P_ORG_ID%") ) )
    {
      // Each of these blocks overwrites ADD_LINK_SUFFIX, so the last matching block wins. If w_org
      // and w_proj both differ from P_ORG_ID and P_PROJ_ID while w_verkoop equals P_KANS_ID, the
      // PROJ_ACT suffix replaces the ACT_ORG one.
      if (true) { Assign lAddLinkSuffix = newAssign(); lAddLinkSuffix.start(); lAddLinkSuffix.assign( "ADD_LINK_SUFFIX", "&P_CONTEXT_CODE=ACT_ORG&P_ACTION=add&P_NAV_ID=" + (resolve("%P_NAV_ID%", ESCAPING.NONE)) + "&P_INSTANCE_ID=" + (resolve("%P_INSTANCE_ID%", ESCAPING.NONE)) + "&w_org_t=" + (resolve("%P_ADD_ID%", ESCAPING.NONE)) + "" ); lAddLinkSuffix.finish(); };
      
    }
    if( !resolve("%w_proj%").equals( resolve("%P_PROJ_ID%") ) )
    {
      if (true) { Assign lAddLinkSuffix = newAssign(); lAddLinkSuffix.start(); lAddLinkSuffix.assign( "ADD_LINK_SUFFIX", "&P_CONTEXT_CODE=PROJ_ACT&P_ACTION=add&P_NAV_ID=" + (resolve("%P_NAV_ID%", ESCAPING.NONE)) + "&P_INSTANCE_ID=" + (resolve("%P_INSTANCE_ID%", ESCAPING.NONE)) + "&w_proj_t=" + (resolve("%P_PROJ_ID%", ESCAPING.NONE)) + "" ); lAddLinkSuffix.finish(); };
      
    }
    if( !resolve("%w_verkoop%").equals( resolve("%P_KANS_ID%") ) )
    {
      // Coming last, a differing sales opportunity wins over both the organisation and the project
      // context, and passes P_KANS_ID as w_verkoop_t.
      if (true) { Assign lAddLinkSuffix = newAssign(); lAddLinkSuffix.start(); lAddLinkSuffix.assign( "ADD_LINK_SUFFIX", "&P_CONTEXT_CODE=SALES_ACT&P_ACTION=add&P_NAV_ID=" + (resolve("%P_NAV_ID%", ESCAPING.NONE)) + "&P_INSTANCE_ID=" + (resolve("%P_INSTANCE_ID%", ESCAPING.NONE)) + "&w_verkoop_t=" + (resolve("%P_KANS_ID%", ESCAPING.NONE)) + "" ); lAddLinkSuffix.finish(); };
      
    }
    // This case holds exactly when none of the three comparisons above differs. Every request
    // therefore ends with ADD_LINK_SUFFIX set by at least one branch.
    if( resolve("%w_verkoop%").equals( resolve("%P_KANS_ID%") ) && resolve("%w_proj%").equals( resolve("%P_PROJ_ID%") ) && resolve("%w_org%").equals( resolve("%P_ORG_ID%") ) )
    {
      if (true) { Assign lAddLinkSuffix = newAssign(); lAddLinkSuffix.start(); lAddLinkSuffix.assign( "ADD_LINK_SUFFIX", "&P_CONTEXT_CODE=ACT&P_ACTION=add&P_NAV_ID=" + (resolve("%P_NAV_ID%", ESCAPING.NONE)) + "&P_INSTANCE_ID=" + (resolve("%P_INSTANCE_ID%", ESCAPING.NONE)) + "" ); lAddLinkSuffix.finish(); };
      
    }
    
    // Without P_ADD_CONTEXT_DIAG, the add link opens xam.instance_addedit. Otherwise it opens the
    // dialog named by P_ADD_CONTEXT_DIAG, and the suffix is joined in the same resolve call.
    // ADD_LINK_SUFFIX must already be set above, because both branches read it.
    if( resolve("%P_ADD_CONTEXT_DIAG%").equals( "" ) )
    {
      if (true) { Assign lAddLink = newAssign(); lAddLink.start(); lAddLink.assign( "ADD_LINK", "" + (resolve("%DD_URL%", ESCAPING.NONE)) + "=xam.instance_addedit" + (resolve("%ADD_LINK_SUFFIX%", ESCAPING.NONE)) + "" ); lAddLink.finish(); };
      
    } 
    else 
    {
      if (true) { Assign lAddLink = newAssign(); lAddLink.start(); lAddLink.assign( "ADD_LINK", "" + (resolve("%DD_URL%", ESCAPING.NONE)) + "=" + (resolve("%P_ADD_CONTEXT_DIAG%%ADD_LINK_SUFFIX%", ESCAPING.NONE)) + "" ); lAddLink.finish(); };
      
    }
    
  } // loadSection
  
  /** executes the dialog section of the dialog
   */
  protected void dialogSection()
  {
    //check the roles
    iAuthRoles = getAnnotation( "role" );
    // The same role gate as in loadSection, applied again here before any XML is printed.
    if( iAuthRoles != null )
    {
        String lRole = getRole();
        log4j.info( "Current role: " + getRole() );
        log4j.info( "Required roles: " + iAuthRoles );
        if( lRole == null || lRole.equals( "" ) )
        {
            throw new CheyenneAuthorizationException( "Unauthorized for this dialogue. No active role found..." );
        }
        if( !( ( "," + iAuthRoles + "," ).contains( "," + lRole + "," ) ) )
        {
          throw new CheyenneAuthorizationException( "Unauthorized for this dialogue" );
        }
    }
    // The index set here picks the text column for the edit tooltip, the export label, the pager
    // labels and the "All" button printed below.
    iLanguageIdx = getLanguageIdx( cLanguages );
    

// Opens the root diag element that encloses both layouts; it is closed by the last print of this
// method.
print("<diag revision=\"$Revision: 1.1 $\" name=\"Meldingen\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
// P_DASHBOARD_VIEW equal to "true" selects the compact list without search, export or pager. Any
// other value, including an empty one, gives the full list.
if( resolve("%P_DASHBOARD_VIEW%").equals( "true" ) )
{
print("<grid>");
print("<attrset>");
// The sortcall reloads this dialog with the current filters plus P_DASHBOARD_VIEW=true, so sorting
// keeps the compact layout.
print("<attr id=\"list\" fieldtype=\"table_list\" lspan=\"0\" width=\"100%\" sortcall=\"" + resolve("%DD_URL%") + "=" + resolve("%cddid%") + "&amp;P_SEARCH=" + resolve("%P_SEARCH%") + "&amp;P_NAV_ID=" + resolve("%P_NAV_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_CONTEXT_CODE=ACT&amp;P_KANS_ID=" + resolve("%P_KANS_ID%") + "&amp;P_SELECT=" + resolve("%P_SELECT%") + "&amp;P_USER_ID=" + resolve("%P_USER_ID%") + "&amp;P_ORG_ID=" + resolve("%P_ORG_ID%") + "&amp;P_PROJ_ID=" + resolve("%P_PROJ_ID%") + "&amp;P_DASHBOARD_VIEW=true&amp;cmode=" + resolve("%cmode%") + "\" sort=\"" + resolve("%SORT%") + "\">");
print("<header sort=\"ACTNAAM\">");
print("Titel");
print("</header>");
// The optional headers use the same conditions as the labels in the row loop; changing one without
// the other puts cells under the wrong header. Organisation is shown when w_org differs from
// P_ORG_ID, and project when w_proj differs from P_PROJ_ID.
if( !resolve("%w_org%").equals( resolve("%P_ORG_ID%") ) )
{
print("<header sort=\"ORG\">");
print("Organisatie");
print("</header>");
}
if( !resolve("%w_proj%").equals( resolve("%P_PROJ_ID%") ) )
{
print("<header sort=\"PROJNAAM\">");
print("Project");
print("</header>");
}
// The owner column appears only when all three context values equal their filters, the same case
// that produces the plain ACT add link.
if( resolve("%w_verkoop%").equals( resolve("%P_KANS_ID%") ) && resolve("%w_proj%").equals( resolve("%P_PROJ_ID%") ) && resolve("%w_org%").equals( resolve("%P_ORG_ID%") ) )
{
print("<header sort=\"EIGENAAR\">");
print("Eigenaar");
print("</header>");
}
print("<header sort=\"FASE\">");
print("Fase");
print("</header>");
print("<header sort=\"STATUS\">");
print("Status");
print("</header>");
print("<header sort=\"w_deadline\">");
print("Deadline");
print("</header>");
{ Loop lActsLoop = newLoop(); lActsLoop.setOver( "acts" );  lActsLoop.start(); while( lActsLoop.isTrue() ) { 
// Iterates over the "acts" result; inside the loop, the column aliases such as instance_id, color
// and ACTNAAM are resolved for the current row.
print("<item value=\"" + resolve("%instance_id%") + "\" class=\"" + resolve("%color%") + "\">");
// The title opens the activity home in kpwindowb2 with P_READONLY=true. Editing is offered only
// through the controls below.
print("<label target=\"kpwindowb2\" detailscall=\"" + resolve("%DD_URL%") + "=homes.act_home&amp;P_CONTEXT_CODE=ACT&amp;P_NAV_ID=1040&amp;P_INSTANCE_ID=" + resolve("%instance_id%") + "&amp;P_READONLY=true\">");
print("" + (resolve("%ACTNAAM%")) + "");
print("</label>");
if( !resolve("%w_org%").equals( resolve("%P_ORG_ID%") ) )
{
print("<label>");
print("" + (resolve("%ORG%")) + "");
print("</label>");
}
if( !resolve("%w_proj%").equals( resolve("%P_PROJ_ID%") ) )
{
print("<label>");
print("" + (resolve("%PROJNAAM%")) + "");
print("</label>");
}
if( resolve("%w_verkoop%").equals( resolve("%P_KANS_ID%") ) && resolve("%w_proj%").equals( resolve("%P_PROJ_ID%") ) && resolve("%w_org%").equals( resolve("%P_ORG_ID%") ) )
{
print("<label>");
print("" + (resolve("%EIGENAAR%")) + "");
print("</label>");
}
print("<label>");
print("" + (resolve("%FASE%")) + "");
print("</label>");
print("<label>");
print("" + (resolve("%STATUS%")) + "");
print("</label>");
print("<label>");
print("" + (resolve("%DEADLINE%")) + "");
print("</label>");
// Edit controls appear only on rows whose joined employee id MID equals THIS_MEDEWERKER_ID. A row
// can get more than one edit control when several contexts differ, each opening the editor under
// its own context code.
if( resolve("%MID%").equals( resolve("%THIS_MEDEWERKER_ID%") ) ) 
{
if( !resolve("%w_proj%").equals( resolve("%P_PROJ_ID%") ) )
{
print("<controls>");
print("<edit_link target=\"kpwindowoverlay\" detailscall=\"" + resolve("%DD_URL%") + "=xam.instance_addedit&amp;P_CONTEXT_CODE=PROJ_ACT&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "&amp;P_NAV_ID=\" tooltip=\"" + (cTranslations[0][iLanguageIdx]) + "\">");
print("</edit_link>");
print("</controls>");
}
if( !resolve("%w_org%").equals( resolve("%P_ORG_ID%") ) )
{
print("<controls>");
print("<edit_link target=\"kpwindowoverlay\" detailscall=\"" + resolve("%DD_URL%") + "=xam.instance_addedit&amp;P_CONTEXT_CODE=ACT_ORG&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "&amp;P_NAV_ID=\" tooltip=\"" + (cTranslations[0][iLanguageIdx]) + "\">");
print("</edit_link>");
print("</controls>");
}
if( !resolve("%w_verkoop%").equals( resolve("%P_KANS_ID%") ) )
{
print("<controls>");
print("<edit_link target=\"kpwindowoverlay\" detailscall=\"" + resolve("%DD_URL%") + "=xam.instance_addedit&amp;P_CONTEXT_CODE=SALES_ACT&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "&amp;P_NAV_ID=\" tooltip=\"" + (cTranslations[0][iLanguageIdx]) + "\">");
print("</edit_link>");
print("</controls>");
}
if( resolve("%w_verkoop%").equals( resolve("%P_KANS_ID%") ) && resolve("%w_proj%").equals( resolve("%P_PROJ_ID%") ) && resolve("%w_org%").equals( resolve("%P_ORG_ID%") ) )
{
print("<controls>");
print("<edit_link target=\"kpwindowoverlay\" detailscall=\"" + resolve("%DD_URL%") + "=xam.instance_addedit&amp;P_CONTEXT_CODE=ACT&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "&amp;P_NAV_ID=\" tooltip=\"" + (cTranslations[0][iLanguageIdx]) + "\">");
print("</edit_link>");
print("</controls>");
}
}
print("</item>");
 } lActsLoop.finish(); };
print("</attr>");
print("</attrset>");
print("</grid>");
}
else
{
// In the full layout, the grid header is a single non-breaking space (U+00A0), and the add and
// export controls sit above the search field.
print("<grid header=\"\u00a0\">");
print("<controls>");
print("<add_link target=\"kpwindowoverlay\" detailscall=\"" + resolve("%ADD_LINK%") + "\">");
print("</add_link>");
// The Excel export reuses PAGE_CALL, so the file reflects the filters in force, and it is named
// after P_VIEW_LABEL plus ".xlsx".
print("<export_link tooltip=\"" + (cTranslations[1][iLanguageIdx]) + "\" detailscall=\"excel?cddid=" + (resolve("%PAGE_CALL%")) + "&amp;filename=" + (resolve("%P_VIEW_LABEL%")) + ".xlsx\" target=\"_new\" class=\"excel\">");
print("</export_link>");
print("</controls>");
print("<attrset class=\"search_set\">");
// The field displays P_SEARCH but posts as F_SEARCH. submitSection copies F_SEARCH back into
// P_SEARCH in its redirect, and the button id "search" is one of the targets it accepts.
print("<attr fieldtype=\"text\" id=\"F_SEARCH\" class=\"inline search_field\" fspan=\"1\" width=\"\">");
print("<content>");
print("" + (resolve("%P_SEARCH%")) + "");
print("</content>");
print("</attr>");
print("<attr fieldtype=\"submit_button\" button_label=\" \" id=\"search\" fspan=\"1\" class=\"search_button\" align=\"right\" width=\"\">");
print("</attr>");
print("</attrset>");
print("<attrset>");
// The same sortcall as the dashboard list, but without P_DASHBOARD_VIEW, so sorting keeps the full
// layout.
print("<attr id=\"list\" fieldtype=\"table_list\" lspan=\"0\" width=\"100%\" sortcall=\"" + resolve("%DD_URL%") + "=" + resolve("%cddid%") + "&amp;P_SEARCH=" + resolve("%P_SEARCH%") + "&amp;P_NAV_ID=" + resolve("%P_NAV_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_CONTEXT_CODE=ACT&amp;P_SELECT=" + resolve("%P_SELECT%") + "&amp;P_KANS_ID=" + resolve("%P_KANS_ID%") + "&amp;P_USER_ID=" + resolve("%P_USER_ID%") + "&amp;P_ORG_ID=" + resolve("%P_ORG_ID%") + "&amp;P_PROJ_ID=" + resolve("%P_PROJ_ID%") + "&amp;cmode=" + resolve("%cmode%") + "\" sort=\"" + resolve("%SORT%") + "\">");
print("<header sort=\"ACTNAAM\">");
print("Titel");
print("</header>");
if( !resolve("%w_org%").equals( resolve("%P_ORG_ID%") ) )
{
print("<header sort=\"ORG\">");
print("Organisatie");
print("</header>");
}
if( !resolve("%w_proj%").equals( resolve("%P_PROJ_ID%") ) )
{
print("<header sort=\"PROJNAAM\">");
print("Project");
print("</header>");
}
if( resolve("%w_verkoop%").equals( resolve("%P_KANS_ID%") ) && resolve("%w_proj%").equals( resolve("%P_PROJ_ID%") ) && resolve("%w_org%").equals( resolve("%P_ORG_ID%") ) )
{
print("<header sort=\"EIGENAAR\">");
print("Eigenaar");
print("</header>");
}
print("<header sort=\"FASE\">");
print("Fase");
print("</header>");
print("<header sort=\"STATUS\">");
print("Status");
print("</header>");
print("<header sort=\"w_deadline\">");
print("Deadline");
print("</header>");
{ Loop lActsLoop = newLoop(); lActsLoop.setOver( "acts" );  lActsLoop.start(); while( lActsLoop.isTrue() ) { 
print("<item value=\"" + resolve("%instance_id%") + "\" class=\"" + resolve("%color%") + "\">");
print("<label target=\"kpwindowb2\" detailscall=\"" + resolve("%DD_URL%") + "=homes.act_home&amp;P_CONTEXT_CODE=ACT&amp;P_NAV_ID=1040&amp;P_INSTANCE_ID=" + resolve("%instance_id%") + "&amp;P_READONLY=true\">");
print("" + (resolve("%ACTNAAM%")) + "");
print("</label>");
if( !resolve("%w_org%").equals( resolve("%P_ORG_ID%") ) )
{
print("<label>");
print("" + (resolve("%ORG%")) + "");
print("</label>");
}
if( !resolve("%w_proj%").equals( resolve("%P_PROJ_ID%") ) )
{
print("<label>");
print("" + (resolve("%PROJNAAM%")) + "");
print("</label>");
}
if( resolve("%w_verkoop%").equals( resolve("%P_KANS_ID%") ) && resolve("%w_proj%").equals( resolve("%P_PROJ_ID%") ) && resolve("%w_org%").equals( resolve("%P_ORG_ID%") ) )
{
print("<label>");
print("" + (resolve("%EIGENAAR%")) + "");
print("</label>");
}
print("<label>");
print("" + (resolve("%FASE%")) + "");
print("</label>");
print("<label>");
print("" + (resolve("%STATUS%")) + "");
print("</label>");
print("<label>");
print("" + (resolve("%DEADLINE%")) + "");
print("</label>");

// The same owner rule and context tests as in the dashboard loop, so both layouts offer the same
// edit links.
if( resolve("%MID%").equals( resolve("%THIS_MEDEWERKER_ID%") ) ) 
{
if( !resolve("%w_proj%").equals( resolve("%P_PROJ_ID%") ) )
{
print("<controls>");
print("<edit_link target=\"kpwindowoverlay\" detailscall=\"" + resolve("%DD_URL%") + "=xam.instance_addedit&amp;P_CONTEXT_CODE=PROJ_ACT&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "&amp;P_NAV_ID=\" tooltip=\"" + (cTranslations[0][iLanguageIdx]) + "\">");
print("</edit_link>");
print("</controls>");
}
if( !resolve("%w_org%").equals( resolve("%P_ORG_ID%") ) )
{
print("<controls>");
print("<edit_link target=\"kpwindowoverlay\" detailscall=\"" + resolve("%DD_URL%") + "=xam.instance_addedit&amp;P_CONTEXT_CODE=ACT_ORG&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "&amp;P_NAV_ID=\" tooltip=\"" + (cTranslations[0][iLanguageIdx]) + "\">");
print("</edit_link>");
print("</controls>");
}
if( !resolve("%w_verkoop%").equals( resolve("%P_KANS_ID%") ) )
{
print("<controls>");
print("<edit_link target=\"kpwindowoverlay\" detailscall=\"" + resolve("%DD_URL%") + "=xam.instance_addedit&amp;P_CONTEXT_CODE=SALES_ACT&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "&amp;P_NAV_ID=\" tooltip=\"" + (cTranslations[0][iLanguageIdx]) + "\">");
print("</edit_link>");
print("</controls>");
}
if( resolve("%w_verkoop%").equals( resolve("%P_KANS_ID%") ) && resolve("%w_proj%").equals( resolve("%P_PROJ_ID%") ) && resolve("%w_org%").equals( resolve("%P_ORG_ID%") ) )
{
print("<controls>");
print("<edit_link target=\"kpwindowoverlay\" detailscall=\"" + resolve("%DD_URL%") + "=xam.instance_addedit&amp;P_CONTEXT_CODE=ACT&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "&amp;P_NAV_ID=\" tooltip=\"" + (cTranslations[0][iLanguageIdx]) + "\">");
print("</edit_link>");
print("</controls>");
}
}
print("</item>");
 } lActsLoop.finish(); };
// The label joins CURRENTFIRST-CURRENTLAST, the "van"/"of" text, TOTAL_ITEMS and "totaal"/"total".
// With 11, 20 and 42, the Dutch label reads "11-20 van 42 totaal".
print("<pager index=\"PAGE_INDEX\" position=\"bottom\" pagecall=\"" + resolve("%DD_URL%") + "=" + (resolve("%PAGE_CALL%")) + "\" pageindex=\"PAGE_INDEX\" current=\"" + (resolve("%PAGE_INDEX%")) + "\" pagesize=\"ITEMS_PER_PAGE\" pagerlabel=\"" + (resolve("%CURRENTFIRST%")) + "-" + (resolve("%CURRENTLAST%")) + " " + (cTranslations[2][iLanguageIdx]) + " " + (resolve("%TOTAL_ITEMS%")) + " " + (cTranslations[3][iLanguageIdx]) + "\">");
// The first button always targets page 1, and the previous button targets PREV_PAGE from the
// paging query.
print("<page id=\"first\" page_index=\"1\" label=\"" + (cTranslations[4][iLanguageIdx]) + "\">");
print("</page>");
print("<page id=\"prev\" page_index=\"" + (resolve("%PREV_PAGE%")) + "\" label=\"" + (cTranslations[5][iLanguageIdx]) + "\">");
print("</page>");
{ Loop lPagerLoop = newLoop(); lPagerLoop.setOver( "listpagenumber" );  lPagerLoop.start(); while( lPagerLoop.isTrue() ) { 
// One numbered button for each PAGER row, that is, each page from FIRST_PAGE to LAST_PAGE.
print("<page page_index=\"" + (resolve("%PAGER%")) + "\" label=\"" + (resolve("%PAGER%")) + "\">");
print("</page>");
 } lPagerLoop.finish(); };
print("<page id=\"next\" page_index=\"" + (resolve("%NEXT_PAGE%")) + "\" label=\"" + (cTranslations[6][iLanguageIdx]) + "\">");
print("</page>");
// The last button targets TOTAL_PAGES. LAST_PAGE only ends the window of numbered buttons.
print("<page id=\"last\" page_index=\"" + (resolve("%TOTAL_PAGES%")) + "\" label=\"" + (cTranslations[7][iLanguageIdx]) + "\">");
print("</page>");
// The chosen size comes back as ITEMS_PER_PAGE, which loadSection stores in the session as
// ctxITEMS_PER_PAGE.
print("<pagesize prefix=\"" + (cTranslations[8][iLanguageIdx]) + "\">");
print("<item value=\"10\">");
print("10");
print("</item>");
print("<item value=\"25\">");
print("25");
print("</item>");
print("<item value=\"50\">");
print("50");
print("</item>");
print("<item value=\"100\">");
print("100");
print("</item>");
print("</pagesize>");
print("</pager>");
print("</attr>");
print("</attrset>");
print("</grid>");
}
// Repeats the dashboard test to print the add control and the "All" button after the grid.
if( resolve("%P_DASHBOARD_VIEW%").equals( "true" ) )
{
print("<controls>");
print("<add_link target=\"kpwindowoverlay\" detailscall=\"" + resolve("%ADD_LINK%") + "\">");
print("</add_link>");
print("</controls>");
print("<attrset>");
// The label joins the "All" text with TOTAL_ACT; with 17 counted rows, the Dutch button reads
// "Alle 17".
print("<attr fieldtype=\"hard_url_button\" fspan=\"1\" button_label=\"" + (cTranslations[9][iLanguageIdx]) + " " + (resolve("%TOTAL_ACT%")) + "\" mode=\"bottom\" class=\"more\">");
print("<content target=\"kpwindowb2\">");
// The link passes no P_DASHBOARD_VIEW, so the dialog opens in its full layout in kpwindowb2 with
// the current sort and id filters.
print("" + (resolve("%DD_URL%")) + "=activiteiten.meldingen_overzicht&amp;SORT=" + (resolve("%SORT%")) + "&amp;INSTANCE_ID=" + (resolve("%INSTANCE_ID%")) + "&amp;P_USER_ID=" + (resolve("%P_USER_ID%")) + "&amp;P_ORG_ID=" + (resolve("%P_ORG_ID%")) + "&amp;P_PROJ_ID=" + (resolve("%P_PROJ_ID%")) + "&amp;P_KANS_ID=" + (resolve("%P_KANS_ID%")) + "");
print("</content>");
print("</attr>");
print("</attrset>");
}
print("</diag>");
    
  } // dialogSection
  
  /** executes the submit section of the dialogue
   */
  protected void submitSection()
  {
    //check the roles
    iAuthRoles = getAnnotation( "role" );
    // The same role gate as in the other sections, applied before the submit is acted on.
    if( iAuthRoles != null )
    {
        String lRole = getRole();
        log4j.info( "Current role: " + getRole() );
        log4j.info( "Required roles: " + iAuthRoles );
        if( lRole == null || lRole.equals( "" ) )
        {
            throw new CheyenneAuthorizationException( "Unauthorized for this dialogue. No active role found..." );
        }
        if( !( ( "," + iAuthRoles + "," ).contains( "," + lRole + "," ) ) )
        {
          throw new CheyenneAuthorizationException( "Unauthorized for this dialogue" );
        }
    }
    iLanguageIdx = getLanguageIdx( cLanguages );
    
    // Only the targets "search" and "Submit" lead to a redirect; the commas make the match exact,
    // so a target such as "sea" is not accepted. Other targets make this section do nothing
    // further.
    if( ",search,Submit,".contains( "," + getTarget() + "," ) )
    {
      Redirect lRedirect = newRedirect();
      lRedirect.start();
      // Redirects back to this dialog, carrying the typed F_SEARCH as P_SEARCH. Every value is
      // URL-escaped, so text with "&" or spaces stays one parameter. PAGE_INDEX is not passed, so
      // the next load falls back to its default of 1.
      lRedirect.append( "cddid=" + (resolve("%cddid%", ESCAPING.URL))
             + "&cmode=" + (resolve("%cmode%", ESCAPING.URL))
             + "&P_NAV_ID=" + (resolve("%P_NAV_ID%", ESCAPING.URL))
             + "&P_INSTANCE_ID=" + (resolve("%P_INSTANCE_ID%", ESCAPING.URL))
             + "&P_CONTEXT_ID=" + (resolve("%P_CONTEXT_ID%", ESCAPING.URL))
             + "&SORT=" + (resolve("%SORT%", ESCAPING.URL))
             + "&P_SEARCH=" + (resolve("%F_SEARCH%", ESCAPING.URL))
             + "&P_SELECT=" + (resolve("%P_SELECT%", ESCAPING.URL))
             + "&P_PROJ_ID=" + (resolve("%P_PROJ_ID%", ESCAPING.URL)) + "&P_ORG_ID=" + (resolve("%P_ORG_ID%", ESCAPING.URL))
             + "&P_USER_ID=" + (resolve("%P_USER_ID%", ESCAPING.URL)) + "&P_KANS_ID=" + (resolve("%P_KANS_ID%", ESCAPING.URL)) + "" );
      lRedirect.finish();
      return;
    }
    
  } // submitSection
  
  // DATA DEFINITIONS
  private static final String cLanguages[] = { null, "nl", "en" };
  /** translations for generic texts: key, then one text per language in cLanguages order
   */
  private static final String cTranslations[][] =
  {
    { "Edit.cmd", "Wijzig", "Edit" }
    ,
    { "ExportExcel.lbl", "Exporteren naar Excel", "" }
    ,
    { "PageFrom", "van", "of" }
    ,
    { "PageTotal", "totaal", "total" }
    ,
    { "PageFirst.cmd", "&lt;&lt;", "&lt;&lt;" }
    ,
    { "PagePrevious.cmd", "&lt;", "&lt;" }
    ,
    { "PageNext.cmd", "&gt;", "&gt;" }
    ,
    { "PageLast.cmd", "&gt;&gt;", "&gt;&gt;" }
    ,
    { "PageSize", "Aantal items per pagina:", "Number of entries per page:" }
    ,
    { "All.cmd", "Alle", "All" }
    ,
  };
  
} // meldingen_overzicht
