/*
 * Shows the task history of one sequence instance as a table. loadSection first runs the role
 * check. It then builds an SQL statement with id "list" that joins sequence states, sequences,
 * tasks and job definitions, keeping states whose parameters map the key given by P_TYPE to the
 * value P_INSTANCE_ID. dialogSection repeats the role check and loops over the same "list" id,
 * printing one item per row with five labels under five translated headers. submitSection only
 * repeats the role check and sets the language index; it builds no redirect.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Sql;

public class sequence_history extends Dialog
{
	/**
	 * Column index into each cTranslations row, set from cLanguages at the start of every section
	 * before any translated text is picked.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated role list read from the "role" annotation; when it is null the section runs
	 * without any role check.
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
    // null every role check below is skipped.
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
			// A null or empty role is refused first. Otherwise both strings are wrapped in commas
			// so only whole entries match: with roles "admin,sysadm", role "sysadm" finds
			// ",sysadm," and passes, while "adm" looks for ",adm," and is refused.
			if ( lRole == null  ||  lRole.equals("") ) {
				throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException( "Unauthorized for this dialogue. No active role found..." );
			} else if ( !( "," + iAuthRoles + "," ).contains( "," + lRole + "," ) ) {
				throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException( "Unauthorized for this dialogue" );
			}
		}

		// load the initial data
		iLanguageIdx = getLanguageIdx( cLanguages );
		// The id "list" is the name the Loop in dialogSection iterates over, so both must stay
		// equal.
		nl.evlavel.cheyenne.engine.components.Sql
		listSql
			= newSql();
		listSql.setId( "list" );
		listSql.start();
		listSql.append( "select s.sequence_id,\n" );
		listSql.append( "s.sequence_name,\n" );
		listSql.append( "t.jobdef_id,\n" );
		listSql.append( "jd.job_name,\n" );
		// Both dates become day-month-year text with a 24-hour clock, so the dialogue prints them
		// as they come.
		listSql.append( "to_char(t.active_date, 'DD-MM-YYYY HH24:MI:SS') active_date,\n" );
		listSql.append( "to_char(t.last_run_date, 'DD-MM-YYYY HH24:MI:SS') end_date,\n" );
		// Rows whose has_seen equals 2 get the text 'Uitgevoerd', all others 'Open'; the alias
		// status feeds %STATUS% in the loop.
		listSql.append( "decode(t.has_seen, 2::numeric, 'Uitgevoerd', 'Open') status\n" );
		listSql.append( "from xam_sequence_state ss\n" );
		listSql.append( "join xam_sequence s on ss.sequence_id = s.sequence_id\n" );
		listSql.append( "join xam_task t on ss.state_id = t.state_id\n" );
		// Only job definitions with handler_id 2 pass this join, so tasks of other handlers drop
		// out of the history.
		listSql.append( "join xam_jobdef jd on t.jobdef_id = jd.jobdef_id and jd.handler_id = 2\n" );
		// Parameters bind to the ? marks in the order added: P_TYPE fills the key looked up in
		// ss.parameters, P_INSTANCE_ID the value it must equal; swapping these two calls swaps key
		// and value.
		listSql.addParameters( resolve( "%P_TYPE%", ESCAPING.NONE ), Sql.InOutType.IN );
		listSql.addParameters( resolve( "%P_INSTANCE_ID%", ESCAPING.NONE ), Sql.InOutType.IN );
		listSql.append( "where ss.parameters -> ? = ?\n" );
		// Rows appear with the earliest activation first.
		listSql.append( "order by t.active_date,\n" );
		listSql.append( "jd.handler_id\n" );
		listSql.finish();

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
		// Root element with the translated title, the dialogue id and several resolved values;
		// every later print sits inside it until the closing diag.
		print( "<diag revision=\"$Revision: 1.1 $\" name=\"" + cTranslations[0][ iLanguageIdx ] + "\" id=\"" + resolve( "%cddid%" ) + "\" debug=\"" + resolve( "%DD_DIAG_DEBUG%" ) + "\" css=\"" + resolve( "%%cmode%_CSS%" ) + "\" user=\"" + resolve( "%cusername%" ) + "\" base=\"" + resolve( "%DD_PUB_BASE_URL%" ) + "/\" sub_base=\"" + resolve( "%DD_SUB_NAME%" ) + "\">" );
		print( "<attrset>" );
		// The headers below line up with the labels of each item in the same order: sequence name,
		// job name, start date, end date and status.
		print( "<attr fieldtype=\"table_list\" id=\"sequence_ID\" width=\"100%\">" );
		print( "<header>" );
		print( cTranslations[1][ iLanguageIdx ] );
		print( "</header>" );
		print( "<header>" );
		print( cTranslations[2][ iLanguageIdx ] );
		print( "</header>" );
		print( "<header>" );
		print( cTranslations[3][ iLanguageIdx ] );
		print( "</header>" );
		print( "<header>" );
		print( cTranslations[4][ iLanguageIdx ] );
		print( "</header>" );
		print( "<header>" );
		print( cTranslations[5][ iLanguageIdx ] );
		print( "</header>" );
		nl.evlavel.cheyenne.engine.components.Loop
		listLoop
			= newLoop();
		// Iterates the rows of the "list" query; the placeholders inside the loop use the select's
		// column names and aliases in upper case.
		listLoop.setOver( "list" );
		listLoop.start();
		while( listLoop.isTrue() )
		{
			// Each row becomes one item whose value is its sequence id; jobdef_id from the query
			// is not printed.
			print( "<item value=\"" + resolve( "%SEQUENCE_ID%" ) + "\">" );
			print( "<label>" );
			print( "" + resolve( "%SEQUENCE_NAME%" ) + "" );
			print( "</label>" );
			print( "<label>" );
			print( "" + resolve( "%JOB_NAME%" ) + "" );
			print( "</label>" );
			print( "<label>" );
			print( "" + resolve( "%ACTIVE_DATE%" ) + "" );
			print( "</label>" );
			print( "<label>" );
			print( "" + resolve( "%END_DATE%" ) + "" );
			print( "</label>" );
			print( "<label>" );
			print( "" + resolve( "%STATUS%" ) + "" );
			print( "</label>" );
			print( "</item>" );
		}
		listLoop.finish();
		print( "</attr>" );
		print( "</attrset>" );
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

		// Submitting only repeats the role check and sets the language index; nothing is
		// redirected or stored.
		iLanguageIdx = getLanguageIdx( cLanguages );

	} // submitSection


	/*--------------------------------------------------------------------------------

	  languages
	
		--------------------------------------------------------------------------------*/
	private final static String[] cLanguages = { null, "nl", "en" };

	/*--------------------------------------------------------------------------------

	  translations
	
	  0. titel
		1. Sequence
		2. Job naam
		3. ...
	
		--------------------------------------------------------------------------------*/
	private final static String[][] cTranslations =
		{ { "XAMSequenceHistory.cap", "Historie", "History" }
		, { "XAMSequenceName.sn", "Sequence", "Sequence" }
		, { "XAMJobName.sn", "Job", "Job" }
		, { "XAMStartDate.sn", "Start datum", "Start date" }
		, { "XAMExecuteDate.sn", "Uitvoeringsdatum", "Executedate" }
		, { "XAMStatus.sn", "Status", "Status" }
		};
}
