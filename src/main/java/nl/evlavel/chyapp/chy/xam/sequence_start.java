/*
 * Starts a sequence for one instance and forwards the user to the first task it yields. After the
 * role check, loadSection builds four queries in order, each using placeholders that name columns
 * selected by the ones before: the instance's subject_id, then the state id returned by
 * xam_sequences.start, then the lowest task id for that instance, role, user and state, then that
 * task's URL as P_NEXT_CHY. dialogSection uses P_NEXT_CHY and P_TASK_ID to emit a forward to the
 * task; lacking them, it signals the overlay to end and refresh, or returns to main. submitSection
 * checks the role and redirects on search or delete targets.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Sql;

public class sequence_start extends Dialog
{
	/**
	 * Column index into each cTranslations row, set from cLanguages at the start of every section.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated role list from the "role" annotation; null means no role check.
	 */
	private String iAuthRoles;


	/*====EVENT-LOG=================================================================

	                                                                               */
	private static org.apache.log4j.Logger log4j = nl.knowledgeplaza.util.Log4jUtil.createLogger();


  /*====INITIALIZE_SECTION=========================================================

                                                                                 */
  protected void initialize()
  {
    // No "role" annotation is set in this initialize, so whenever getAnnotation("role") returns
    // null the role checks are skipped.
    setLegacyMode( false );
	} // initialize


	/*====LOAD_SECTION===============================================================

	                                                                               */
	protected void loadSection()
	{
		// check the role
		iAuthRoles = getAnnotation("role");
		if(iAuthRoles != null) { 
			String lRole = getRole();
			log4j.info("Current role: "+ getRole());
			log4j.info("Required roles: "+ iAuthRoles);
			// A null or empty role is refused first; otherwise the commas around both strings make
			// only whole entries of the list match the role.
			if ( lRole == null  ||  lRole.equals("") ) {
				throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException( "Unauthorized for this dialogue. No active role found..." );
			} else if ( !( "," + iAuthRoles + "," ).contains( "," + lRole + "," ) ) {
				throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException( "Unauthorized for this dialogue" );
			}
		}

		// load the initial data
		iLanguageIdx = getLanguageIdx( cLanguages );
		
		nl.evlavel.cheyenne.engine.components.Sql
		instanceSql
			= newSql();
		// This query has no id; %SUBJECT_ID% below names its subject_id column, so it has to stay
		// before the start call.
		instanceSql.start();
		instanceSql.append( "select\n" );
		instanceSql.append( "subject_id, context_id\n" );
		instanceSql.append( "from xam_instance\n" );
		instanceSql.addParameters( resolve( "%P_INSTANCE_ID%", ESCAPING.NONE ), Sql.InOutType.IN );
		instanceSql.append( "where instance_id = kp_util.sanatizenumber(?)\n" );
		instanceSql.finish();
		
    // An empty P_PARAMETERS calls start with null as the fourth argument; otherwise the text is
    // cast to hstore, so it must be written in hstore form such as a=>1.
    if ( resolve( "%P_PARAMETERS%" ).isEmpty() )
    {
			nl.evlavel.cheyenne.engine.components.Sql
		  startSql
			  = newSql();
		  startSql.start();
	  	// Parameters bind to the ? marks in the order added: sequence code, subject id, instance
	  	// id.
	  	startSql.addParameters( resolve( "%P_SEQUENCE_CODE%", ESCAPING.NONE ), Sql.InOutType.IN );
		  startSql.addParameters( resolve( "%SUBJECT_ID%", ESCAPING.NONE ), Sql.InOutType.IN );
		  startSql.addParameters( resolve( "%P_INSTANCE_ID%", ESCAPING.NONE ), Sql.InOutType.IN );
		  startSql.append( "SELECT p_state_id FROM xam_sequences.start(?, kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), null)\n" );
		  startSql.finish();
    }
    else
    {
      nl.evlavel.cheyenne.engine.components.Sql
      startParamsSql
        = newSql();
      startParamsSql.start();
      startParamsSql.addParameters( resolve( "%P_SEQUENCE_CODE%", ESCAPING.NONE ), Sql.InOutType.IN );
      startParamsSql.addParameters( resolve( "%SUBJECT_ID%", ESCAPING.NONE ), Sql.InOutType.IN );
      startParamsSql.addParameters( resolve( "%P_INSTANCE_ID%", ESCAPING.NONE ), Sql.InOutType.IN );
      startParamsSql.addParameters( resolve( "%P_PARAMETERS%", ESCAPING.NONE ), Sql.InOutType.IN );
      // Same call with the parameters as a fourth argument; either branch yields the column
      // p_state_id that the task query reads as %P_STATE_ID%.
      startParamsSql.append( "SELECT p_state_id FROM xam_sequences.start(?, kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), ?::hstore)\n" );
      startParamsSql.finish();
    }

  	nl.evlavel.cheyenne.engine.components.Sql
  	taskSql
  		= newSql();
  	taskSql.start();
  	// Arguments go to get_tasks in the order added: instance, current role id, current user id and
  	// the state just started.
  	taskSql.addParameters( resolve( "%P_INSTANCE_ID%", ESCAPING.NONE ), Sql.InOutType.IN );
  	taskSql.addParameters( resolve( "%THIS_ROLE_ID%", ESCAPING.NONE ), Sql.InOutType.IN );
  	taskSql.addParameters( resolve( "%THIS_USER_ID%", ESCAPING.NONE ), Sql.InOutType.IN );
  	taskSql.addParameters( resolve( "%P_STATE_ID%", ESCAPING.NONE ), Sql.InOutType.IN );
  	taskSql.append( "SELECT task_id P_TASK_ID FROM xam_handler_chy.get_tasks(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n" );
  	// Sorting by task_id and keeping one row picks the lowest id: with tasks 41 and 37, P_TASK_ID
  	// becomes 37.
  	taskSql.append( "order by task_id\n" );
  	taskSql.append( "limit 1\n" );
  	taskSql.finish();

  	nl.evlavel.cheyenne.engine.components.Sql
  	urlSql
  		= newSql();
  	urlSql.start();
  	urlSql.addParameters( resolve( "%P_TASK_ID%", ESCAPING.NONE ), Sql.InOutType.IN );
  	// The alias P_NEXT_CHY is the dialogue name that dialogSection forwards to.
  	urlSql.append( "select xam_handler_chy.get_task_url(kp_util.sanatizenumber(?)) P_NEXT_CHY\n" );
  	urlSql.finish();

	} // loadSection


	/*====DIALOG_SECTION=============================================================

	                                                                               */
	protected void dialogSection()
	{
		// check the role
		iAuthRoles = getAnnotation("role");
		if(iAuthRoles != null) { 
			String lRole = getRole();
			log4j.info("Current role: "+ getRole());
			log4j.info("Required roles: "+ iAuthRoles);
			if ( lRole == null  ||  lRole.equals("") ) {
				throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException( "Unauthorized for this dialogue. No active role found..." );
			} else if ( !( "," + iAuthRoles + "," ).contains( "," + lRole + "," ) ) {
				throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException( "Unauthorized for this dialogue" );
			}
		}

		// display the dialog
		iLanguageIdx = getLanguageIdx( cLanguages );
		// Only row 0 of cTranslations exists and serves as the diag name; the dialogue prints no
		// table, just the forward or hidden fields below.
		print( "<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][ iLanguageIdx ] + "\" id=\"" + resolve( "%cddid%" ) + "\" debug=\"" + resolve( "%DD_DIAG_DEBUG%" ) + "\" css=\"" + resolve( "%%cmode%_CSS%" ) + "\" user=\"" + resolve( "%cusername%" ) + "\" base=\"" + resolve( "%DD_PUB_BASE_URL%" ) + "/\" sub_base=\"" + resolve( "%DD_SUB_NAME%" ) + "\">" );

    // Forwards to the task only when both its URL and its id resolved non-empty.
    if ( !resolve( "%P_NEXT_CHY%" ).equals( "" ) && !resolve( "%P_TASK_ID%" ).equals( "" ) )
    {
  		print( "<attrset>" );
      // A cmode containing "overlay" keeps the task in the overlay window, any other mode sends it
      // to kpwindowb2; skipkpwindowhistory=true is passed either way, and &amp; escapes the
      // ampersand inside the XML content.
      if ( resolve( "%cmode%" ).contains( "overlay" ) )
      {
  	  	print( "<attr id=\"component_forward\" fieldtype=\"kpwindows\">" );
  	  	print( "<content target=\"kpwindowoverlay\">" );
  	  	print( resolve( "%DD_URL%" ) + "=" + resolve( "%P_NEXT_CHY%" ) + "&amp;cmode=" + resolve( "%cmode%" ) + "&amp;skipkpwindowhistory=true" );
  	  	print( "</content>" );
  	  	print( "</attr>" );
      }
      else
      {
  	  	print( "<attr id=\"component_forward\" fieldtype=\"kpwindows\">" );
  	  	print( "<content target=\"kpwindowb2\">" );
  	  	print( resolve( "%DD_URL%" ) + "=" + resolve( "%P_NEXT_CHY%" ) + "&amp;cmode=" + resolve( "%cmode%" ) + "&amp;skipkpwindowhistory=true" );
  	  	print( "</content>" );
  	  	print( "</attr>" );
      }
      print( "</attrset>" );
    }
    else if ( resolve( "%cmode%" ).contains( "overlay" ) )
    {
      // No task in overlay mode: two hidden fields, component_endstream and component_refresh,
      // both carry true.
      print( "<attrset>" );
      print( "<attr fieldtype=\"hidden\" id=\"component_endstream\">" );
      print( "<content>" );
      print( "true" );
      print( "</content>" );
      print( "</attr>" );
      print( "</attrset>" );
      print( "<attrset>" );
      print( "<attr fieldtype=\"hidden\" id=\"component_refresh\">" );
      print( "<content>" );
      print( "true" );
      print( "</content>" );
      print( "</attr>" );
      print( "</attrset>" );
    }
    else
    {
      // No task outside overlay mode: forwards kpwindowb2 to the main dialogue.
      print( "<attrset>" );
  		print( "<attr id=\"component_forward\" fieldtype=\"kpwindows\">" );
  		print( "<content target=\"kpwindowb2\">" );
  		print( resolve( "%DD_URL%" ) + "=main" );
  		print( "</content>" );
  		print( "</attr>" );
    	print( "</attrset>" );
    }

		print( "</diag>" );

	} // dialogSection


	/*====SUBMIT_SECTION=============================================================

	                                                                               */
	protected void submitSection()
	{
		// check the role
		iAuthRoles = getAnnotation("role");
		if(iAuthRoles != null) { 
			String lRole = getRole();
			log4j.info("Current role: "+ getRole());
			log4j.info("Required roles: "+ iAuthRoles);
			if ( lRole == null  ||  lRole.equals("") ) {
				throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException( "Unauthorized for this dialogue. No active role found..." );
			} else if ( !( "," + iAuthRoles + "," ).contains( "," + lRole + "," ) ) {
				throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException( "Unauthorized for this dialogue" );
			}
		}
		// process the dialog submission

		iLanguageIdx = getLanguageIdx( cLanguages );

		// Wrapping the target in commas matches whole names only and is case-sensitive, so only
		// "search" and "Submit" take this branch; a null target becomes ",null," and matches
		// nothing.
		if ( ",search,Submit,".contains( "," + getTarget() + "," ) )
		{
			nl.evlavel.cheyenne.engine.components.Redirect
			searchRedirect
				= newRedirect();
			searchRedirect.start();
			// Values are URL-escaped because they are joined into a query string; the search text
			// arrives as F_SEARCH and is passed on as P_SEARCH.
			searchRedirect.append( "cddid=" + resolve( "%cddid%", ESCAPING.URL ) + "&cmode=" + resolve( "%cmode%", ESCAPING.URL ) + "&P_SEARCH=" + resolve( "%F_SEARCH%", ESCAPING.URL ) + "" );
			searchRedirect.finish();
		}
		else if ( ",delete,".contains( "," + getTarget() + "," ) )
		{
			// Same redirect as a search plus PAGE_INDEX from the submission; any other target ends
			// the section without a redirect.
			nl.evlavel.cheyenne.engine.components.Redirect
			deleteRedirect
				= newRedirect();
			deleteRedirect.start();
			deleteRedirect.append( "cddid=" + resolve( "%cddid%", ESCAPING.URL ) + "&cmode=" + resolve( "%cmode%", ESCAPING.URL ) + "&P_SEARCH=" + resolve( "%F_SEARCH%", ESCAPING.URL ) + "&PAGE_INDEX=" + resolve( "%PAGE_INDEX%", ESCAPING.URL ) + "" );
			deleteRedirect.finish();
		}

	} // submitSection


	/*--------------------------------------------------------------------------------

	  languages

		--------------------------------------------------------------------------------*/
	private final static String[] cLanguages = { null, "nl", "en" };

	/*--------------------------------------------------------------------------------

	  translations

	  0. titel

		--------------------------------------------------------------------------------*/
	private final static String[][] cTranslations =
		{ { "XAMSequenceList.cap", "Sequences", "Sequences" }
		};
}
