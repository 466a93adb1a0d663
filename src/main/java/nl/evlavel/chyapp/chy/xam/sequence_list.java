/*
 * Lists every sequence not marked deleted, restricted to the roles admin and sysadm by the
 * annotation set in initialize. loadSection checks the role and builds the query under id "list".
 * dialogSection checks again and loops over that id, printing each sequence with its code, job
 * count, a link to its rules, and edit and delete icons, followed by a button to add a sequence.
 * submitSection checks the role and, depending on the submit target, redirects with the current
 * cddid and cmode plus the search text and, for delete, the page index.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.Dialog;

public class sequence_list extends Dialog
{
	/**
	 * Column index into each cTranslations row, set from cLanguages at the start of every section.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated role list read back from the annotation that initialize sets.
	 */
	private String iAuthRoles;
	
	
	/*====EVENT-LOG=================================================================
	
	                                                                               */
	
	private static org.apache.log4j.Logger log4j = nl.knowledgeplaza.util.Log4jUtil.createLogger();
	

  /*====INITIALIZE_SECTION=========================================================
  
                                                                                 */
  protected void initialize()
  {
    // The role annotation set after this call is what every section reads back; another role is
    // added by appending it after a comma with no space, since " sysadm" with a leading space
    // would not match "sysadm".
    setLegacyMode( false );
    // define role access for this dialogue
    setAnnotation("role","admin,sysadm");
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
			// A null or empty role is refused first. Otherwise the commas around both strings
			// force whole-entry matches: "admin" finds ",admin," in ",admin,sysadm," and passes,
			// while "adm" is refused.
			if ( lRole == null  ||  lRole.equals("") ) {
				throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException( "Unauthorized for this dialogue. No active role found..." );
			} else if ( !( "," + iAuthRoles + "," ).contains( "," + lRole + "," ) ) {
				throw new nl.evlavel.cheyenne.engine.CheyenneAuthorizationException( "Unauthorized for this dialogue" );
			}
		}

		// load the initial data
		iLanguageIdx = getLanguageIdx( cLanguages );
		nl.evlavel.cheyenne.engine.components.Sql
		listSql
			= newSql();
		// The id "list" is what setOver names in dialogSection; renaming one without the other
		// leaves the loop with no rows.
		listSql.setId( "list" );
		listSql.start();
		listSql.append( "SELECT\n" );
		listSql.append( "sequence_id,\n" );
		listSql.append( "sequence_name,\n" );
		listSql.append( "sequence_code,\n" );
		listSql.append( "job_count\n" );
		listSql.append( "FROM xam_sequence\n" );
		// Only rows with deleted = 0 are listed, sorted by name; job_count is read as stored in
		// xam_sequence, not counted by this query.
		listSql.append( "WHERE deleted = 0\n" );
		listSql.append( "ORDER BY sequence_name\n" );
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
		print( "<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][ iLanguageIdx ] + "\" id=\"" + resolve( "%cddid%" ) + "\" debug=\"" + resolve( "%DD_DIAG_DEBUG%" ) + "\" css=\"" + resolve( "%%cmode%_CSS%" ) + "\" user=\"" + resolve( "%cusername%" ) + "\" base=\"" + resolve( "%DD_PUB_BASE_URL%" ) + "/\" sub_base=\"" + resolve( "%DD_SUB_NAME%" ) + "\">" );
		
		print( "<attrset>" );
		print( "<attr fieldtype=\"table_list\" id=\"sequence_ID\" width=\"100%\">" );
		
		// Three headers cover name, code and job count; the rules link and the two icon labels
		// that follow in each item have no header of their own.
		print( "<header>" );
		print( cTranslations[1][ iLanguageIdx ] );	// XAMSequenceName.sn
		print( "</header>" );
		print( "<header>" );
		print( cTranslations[2][ iLanguageIdx ] );	// XAMSequenceCode.sn
		print( "</header>" );
		print( "<header>" );
		print( cTranslations[3][ iLanguageIdx ] );	// XAMJobCount.sn
		print( "</header>" );
		
		nl.evlavel.cheyenne.engine.components.Loop
		listLoop
			= newLoop();
		// Iterates the rows of the "list" query; the placeholders inside the loop use the selected
		// column names in upper case.
		listLoop.setOver( "list" );
		listLoop.start();
		while( listLoop.isTrue() )
		{
			print( "<item value=\"" + resolve( "%SEQUENCE_ID%" ) + "\">" );
			
			print( "<label>" );
			print( "" + resolve( "%SEQUENCE_NAME%" ) + "" );
			print( "</label>" );
			
			print( "<label>" );
			// The code is followed by the value of %sequence_id% in brackets: code "NIGHT" and id
			// 12 give "NIGHT [12]".
			print( "" + resolve( "%SEQUENCE_CODE%" ) + " [" + resolve( "%sequence_id%" ) + "]" );
			print( "</label>" );
			
			print( "<label>" );
			print( "" + resolve( "%JOB_COUNT%" ) + "" );
			print( "</label>" );
			
			// "&amp;" is the escaped ampersand needed inside the XML attribute. The link passes
			// this row's id on as P_SEQUENCE_ID.
			print( "<label detailscall=\"" + resolve( "%DD_URL%" ) + "=xam.rule_list&amp;P_SEQUENCE_ID=" + resolve( "%SEQUENCE_ID%" ) + "\">" );
			print( cTranslations[4][ iLanguageIdx ] );  // XAMRuleList.cap
			print( "</label>" );
			
			// Edit and delete each open their dialogue in the overlay window with this row's id as
			// P_SEQUENCE_ID; these labels print no text, so the linkclass icon and the translated
			// tooltip are all the user sees.
			print( "<label width=\"16px\" detailscall=\"" + resolve( "%DD_URL%" ) + "=xam.sequence_addedit&amp;P_SEQUENCE_ID=" + resolve( "%SEQUENCE_ID%" ) + "\" target=\"kpwindowoverlay\" linkclass=\"icon-pencil\" tooltip=\"" + cTranslations[5][ iLanguageIdx ] + "\">" );
			print( "</label>" );
			
			print( "<label width=\"16px\" detailscall=\"" + resolve( "%DD_URL%" ) + "=xam.sequence_delete&amp;P_SEQUENCE_ID=" + resolve( "%SEQUENCE_ID%" ) + "\" target=\"kpwindowoverlay\" linkclass=\"icon-trash\" tooltip=\"" + cTranslations[6][ iLanguageIdx ] + "\">" );
			print( "</label>" );
			
			print( "</item>" );
		}
		listLoop.finish();
		
		print( "</attr>" );
		print( "</attrset>" );
		
		print( "<attrset>" );
		// The add button opens the same addedit dialogue as the pencil icon but passes no
		// P_SEQUENCE_ID; its mode comes from %BUTTON_MODE%.
		print( "<attr fieldtype=\"hard_url_button\" fspan=\"1\" button_label=\"" + cTranslations[7][ iLanguageIdx ] + "\" mode=\"" + resolve( "%BUTTON_MODE%" ) + "\">" );
		print( "<content target=\"kpwindowoverlay\">" );
		print( "" + resolve( "%DD_URL%" ) + "=xam.sequence_addedit" );
		print( "</content>" );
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
		
		// process the dialog submission
		iLanguageIdx = getLanguageIdx( cLanguages );
		
		// Wrapping the target in commas matches whole names only and is case-sensitive: "search"
		// and "Submit" redirect, "submit" does not, and a null target becomes ",null," and matches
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
			// Same redirect as a search plus PAGE_INDEX from the submission; any target other than
			// these three ends the section without a redirect.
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
		1. Sequence
		2. Code
		3. Aantal stappen
		4. Sequence Regels
		5. Wijzig
		6. Verwijder
		7. Add
		
		--------------------------------------------------------------------------------*/
	private final static String[][] cTranslations =
		{ { "XAMSequenceList.cap", "Sequences", "Sequences" }
		, { "XAMSequenceName.sn", "Sequence", "Sequence" }
		, { "XAMSequenceCode.sn", "Code", "Code" }
		, { "XAMJobCount.sn", "Aantal stappen", "Job count" }
		, { "XAMRuleList.cap", "Sequence Regels", "Sequence Rules" }
		, { "Edit.cmd", "Wijzig", "Edit" }
		, { "Delete.cmd", "Verwijder", "Delete" }
		, { "Add.cmd", "Toevoegen", "Add" }
		};
}
