/*
 * Shows a form for creating or editing one enum type and saves it through a database function.
 * initialize() stores the allowed roles as the "role" annotation, and each section reads that
 * annotation first and refuses access to other roles. loadSection() registers two queries: an
 * unnamed one for the enum type row given by P_ENUM_TYPE_ID, and "displaytypes", which
 * dialogSection() walks to fill the display-type popup. submitSection() calls
 * gen_admin.enumtype_addedit with a null id to insert or the current id to update. It turns the
 * numeric result into a RES_n target, then redirects to the endstream dialog on success or back to
 * this form with an error message. Each section sets iLanguageIdx again before it uses
 * cTranslations.
 */
package nl.evlavel.chyapp.chy.admin;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class enumtypeaddedit extends Dialog
{

	// -------------------------------------------------------------------------
	// Global vars
	// -------------------------------------------------------------------------
	
	private int	iLanguageIdx;
	/**
	 * Comma-separated list of allowed roles, copied from the "role" annotation at the start of
	 * each section; when it is null, that section skips the role check.
	 */
	private String	iAuthRoles;
	/**
	 * One logger shared by all instances, used only to record the current and required roles on
	 * each access check.
	 */
	private static Logger	log4j		= Log4jUtil.createLogger();


	// -------------------------------------------------------------------------
	// Initialize - initialize this object
	// -------------------------------------------------------------------------
	
	protected void initialize()
	{
		setLegacyMode(false);

		/*
		 * Authorize this dialogue to users with the roles 'admin', 'beheerder' or 'sysadm'.
		 */

		this.setAnnotation( "role", "admin,beheerder,sysadm" );
	}


	// -------------------------------------------------------------------------
	// Load, what it does is load the queries of the diag and its vars
	// -------------------------------------------------------------------------
	
	protected void loadSection()
	{
		/*
		 * First thing to do *always* is to check if the user has the appropriate
		 * authorization to see this dialogue.
		 */

		iAuthRoles = this.getAnnotation( "role" );

		// With no "role" annotation, the whole check is skipped and any user may continue.
		if ( iAuthRoles != null )
		{
				final String role = this.getRole();

				log4j.info( "Current role: " + this.getRole() );
				log4j.info( "Required roles: " + iAuthRoles );

				// A missing or empty role is rejected on its own so the message can say no role
				// was active.
				if ( role == null || role.equals("") )
				{
					throw new CheyenneAuthorizationException( "Unauthorized for this dialogue. No active role found..." );
				}

				// Both sides are wrapped in commas so only whole entries match: role "admin" finds
				// ",admin," in ",admin,beheerder,sysadm,", while role "adm" finds no ",adm," and
				// is refused.
				if ( ("," + iAuthRoles + ",").contains("," + role + ",") == false )
				{
					throw new CheyenneAuthorizationException( "Unauthorized for this dialogue" );
				}
		}

		// The returned index selects a column of cTranslations, whose columns line up with
		// cLanguages: column 0 holds the key under the null entry, 1 Dutch, 2 English.
		iLanguageIdx = getLanguageIdx(cLanguages); // Always get the language specific idx.

		// The parameter is added before its "?" is appended, and parameters bind in the order they
		// are added. The id is passed unescaped and converted by kp_util.sanatizenumber inside the
		// SQL. In insert mode the id is empty.
		Sql enumtypeSql = newSql();
		enumtypeSql.start();
		enumtypeSql.append("select *\n");
		enumtypeSql.append("from gen_enum_type\n");
		enumtypeSql.addParameters( resolve("%P_ENUM_TYPE_ID%", ESCAPING.NONE), Sql.InOutType.IN );
		enumtypeSql.append("where ENUM_TYPE_ID=kp_util.sanatizenumber(?)\n");
		enumtypeSql.finish();
		
		// The id "displaytypes" is how the popup loop in dialogSection finds this result; only
		// display types whose question type has QUESTIONTYPE_ENUM = 1 are offered.
		Sql displaysql = newSql();
		displaysql.setId("displaytypes");
		displaysql.start();
		displaysql.append( "SELECT\n" );
		displaysql.append( "DISPLAYTYPE_ID,\n" );
		displaysql.append( "DISPLAYTYPE_NAME\n" );
		displaysql.append( "FROM XAM_DISPLAYTYPE DT\n" );
		displaysql.append( "JOIN XAM_QUESTIONTYPE QT ON QT.QUESTIONTYPE_ID = DT.QUESTIONTYPE_ID\n" );
		displaysql.append( "WHERE QT.QUESTIONTYPE_ENUM = 1\n" );
		displaysql.finish();				
		
	}

	// -------------------------------------------------------------------------
	// Dialog, what it does is generate the dialog
	// -------------------------------------------------------------------------

	protected void dialogSection()
	{
		/*
		 * First thing to do *always* is to check if the user has the appropriate
		 * authorization to see this dialogue.
		 */

		iAuthRoles = this.getAnnotation( "role" );

		if ( iAuthRoles != null )
		{
				final String role = this.getRole();

				log4j.info( "Current role: " + this.getRole() );
				log4j.info( "Required roles: " + iAuthRoles );

				if ( role == null || role.equals("") )
				{
					throw new CheyenneAuthorizationException( "Unauthorized for this dialogue. No active role found..." );
				}

				if ( ("," + iAuthRoles + ",").contains("," + role + ",") == false )
				{
					throw new CheyenneAuthorizationException( "Unauthorized for this dialogue" );
				}
		}

		iLanguageIdx = getLanguageIdx(cLanguages); // Always get the language specific idx.

		// Root element of the form; cTranslations row 0 supplies the caption in the chosen
		// language.
		print( "<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[ 0 ][ iLanguageIdx ] + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve( "%DD_PUB_BASE_URL%" ) + "/\" sub_base=\"" + resolve( "%DD_SUB_NAME%" ) + "\">" );


		// The feedback rows appear only when their variable is non-empty; the failure redirect in
		// submitSection sets FEEDBACK_ERROR to bring this form back with the message.
		if ( !resolve( "%FEEDBACK_OK%" ).equals("") )
		{
			print( "<attrset>" );
			print( "<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">" );
			print( "<content>" );
			print( "" + resolve("%FEEDBACK_OK%") + "" );
			print( "</content>" );
			print( "</attr>" );
			print( "</attrset>" );
		}
		if ( !resolve( "%FEEDBACK_ERROR%" ).equals("") )
		{
			print( "<attrset>" );
			print( "<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">" );
			print( "<content>" );
			print( "" + resolve("%FEEDBACK_ERROR%") + "" );
			print( "</content>" );
			print( "</attr>" );
			print( "</attrset>" );
		}
		print( "<attrset>" );
		// The code must be 1 to 50 characters long before the form may be submitted.
		print( "<attr id=\"ENUM_TYPE_CODE\" fieldtype=\"text\" label=\"" + cTranslations[ 1 ][ iLanguageIdx ] + "\" validate=\"length|1|50\">" );
		print( "<content>" );
		print( "" + resolve("%ENUM_TYPE_CODE%") + "" );
		print( "</content>" );
		print( "</attr>" );
		print( "</attrset>" );
		print( "<attrset>" );
		print( "<attr id=\"ENUM_TYPE_NAME\" fieldtype=\"text\" label=\"" + cTranslations[ 2 ][ iLanguageIdx ] + "\" validate=\"length|1|50\">" );
		print( "<content>" );
		print( "" + resolve("%ENUM_TYPE_NAME%") + "" );
		print( "</content>" );
		print( "</attr>" );
		print( "</attrset>" );
		print( "<attrset>" );
		// The description accepts up to 256 characters.
		print( "<attr id=\"ENUM_TYPE_DESC\" fieldtype=\"text\" label=\"" + cTranslations[ 3 ][ iLanguageIdx ] + "\" validate=\"length|1|256|bok\">" );
		print( "<content>" );
		print( "" + resolve("%ENUM_TYPE_DESC%") + "" );
		print( "</content>" );
		print( "</attr>" );
		print( "</attrset>" );
		print( "<attrset>" );
		// The checkbox has a single item with value 1. When it is unchecked, submitSection falls
		// back to 0 through nvl.
		print( "<attr id=\"ENUM_HIERARCHICAL\" fieldtype=\"checkbox\" label=\"" + cTranslations[ 4 ][ iLanguageIdx ] + "\">" );
		print( "<item value=\"1\">" );
		print( "</item>" );
		print( "<content>" );
		print( "" + resolve("%ENUM_HIERARCHICAL%") + "" );
		print( "</content>" );
		print( "</attr>" );
		print( "</attrset>" );
		
		// Display type popup
		print( "<attrset>" );
			print( "<attr fieldtype=\"popup\" " +
						"id=\"ENUM_TYPE_DISPLAY_ID\" " +
						"class=\"input-small\" label=\"Weergave\">" );
			
			// Each pass of the loop moves to the next "displaytypes" row, so the resolve calls
			// inside it read that row's DISPLAYTYPE_ID and DISPLAYTYPE_NAME.
			Loop displayloop = this.newLoop();
			displayloop.setOver( "displaytypes" );						
			displayloop.start();
			while ( displayloop.isTrue() )
			{
				print( "<item value=\"" + resolve( "%DISPLAYTYPE_ID%" ) + "\" label=\"" + resolve( "%DISPLAYTYPE_NAME%" ) + "\">" );
				print( "</item>" );
			}
			displayloop.finish();
			
			// The content holds the current ENUM_TYPE_DISPLAY_ID, so the popup starts on the
			// stored display type when editing.
			print( "<content>" );
			print( "" + resolve("%ENUM_TYPE_DISPLAY_ID%") + "" );
			print( "</content>" );
			
			print("</attr>");
		print( "</attrset>" );		
		
		
		print( "<attrset>" );
		// CMD_SAVE is the target that submitSection checks before it calls the save function.
		print( "<attr id=\"CMD_SAVE\" class=\"btn-primary\" fieldtype=\"submit_button\" button_label=\"" + cTranslations[ 5 ][ iLanguageIdx ] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">" );
		print( "</attr>" );
		print( "<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[ 6 ][ iLanguageIdx ] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">" );
		print( "<content>" );
		// The back button leaves the form for the endstream dialog and keeps the current cmode.
		print( "" + resolve("%DD_URL%") + "=endstream&amp;cmode=" + resolve("%cmode%") + "" );
		print( "</content>" );
		print( "</attr>" );
		// The id makes a round trip through this hidden field: an empty value makes submitSection
		// insert, and a filled one makes it update.
		print( "<attr fieldtype=\"hidden\" id=\"P_ENUM_TYPE_ID\">" );
		print( "<content>" );
		print( "" + resolve("%P_ENUM_TYPE_ID%") + "" );
		print( "</content>" );
		print( "</attr>" );
		print( "</attrset>" );
		print( "</diag>" );
	}

	// -------------------------------------------------------------------------
	// Submit, depending on the submit action perform the requested action
	// -------------------------------------------------------------------------
	
	protected void submitSection()
	{
		/*
		 * First thing to do *always* is to check if the user has the appropriate
		 * authorization to see this dialogue.
		 */

		iAuthRoles = this.getAnnotation( "role" );

		if ( iAuthRoles != null )
		{
				final String role = this.getRole();

				log4j.info( "Current role: " + this.getRole() );
				log4j.info( "Required roles: " + iAuthRoles );

				if ( role == null || role.equals("") )
				{
					throw new CheyenneAuthorizationException( "Unauthorized for this dialogue. No active role found..." );
				}

				if ( ("," + iAuthRoles + ",").contains("," + role + ",") == false )
				{
					throw new CheyenneAuthorizationException( "Unauthorized for this dialogue" );
				}
		}

		iLanguageIdx = getLanguageIdx(cLanguages); // Always get the language specific idx.
		// An empty P_ENUM_TYPE_ID selects the insert branch; any other value is treated as the id
		// to update.
		if ( resolve( "%P_ENUM_TYPE_ID%" ).equals("") )
		{
			// Action: insert a new enum type.

			if ( ",CMD_SAVE,".contains("," + getTarget() + ",") )
			{
				Sql enumtypeaddeditSql = newSql();
				enumtypeaddeditSql.start();
				// The function's return value is written into the variable P_ENUM_TYPE_ID. The
				// failure redirect later reads that variable to reopen the form.
				enumtypeaddeditSql.addParameters( "P_ENUM_TYPE_ID", Sql.InOutType.OUT, Sql.SqlOutType.NUM );
				enumtypeaddeditSql.append("{ ? = call gen_admin.enumtype_addedit(\n");
				// A literal null id tells the function to create a record rather than update one.
				enumtypeaddeditSql.append("null,\n");
				enumtypeaddeditSql.addParameters( resolve( "%ENUM_TYPE_CODE%", ESCAPING.NONE ), Sql.InOutType.IN );
				enumtypeaddeditSql.append("?,\n");
				enumtypeaddeditSql.addParameters( resolve( "%ENUM_TYPE_NAME%", ESCAPING.NONE ), Sql.InOutType.IN );
				enumtypeaddeditSql.append("?,\n");
				enumtypeaddeditSql.addParameters( resolve( "%ENUM_TYPE_DESC%", ESCAPING.NONE ), Sql.InOutType.IN );
				enumtypeaddeditSql.append("?,\n");
				enumtypeaddeditSql.addParameters( resolve( "%ENUM_HIERARCHICAL%", ESCAPING.NONE ), Sql.InOutType.IN );
				// An unchecked box gives an empty value, which sanitizes to null, and nvl turns it
				// into 0. A checked box passes 1.
				enumtypeaddeditSql.append("nvl(kp_util.sanatizenumber(?),to_number('0')),\n");
				enumtypeaddeditSql.append("to_number('1'),\n");
				enumtypeaddeditSql.addParameters( resolve( "%ENUM_TYPE_DISPLAY_ID%", ESCAPING.NONE ), Sql.InOutType.IN );
				enumtypeaddeditSql.append("kp_util.sanatizenumber(?),\n");
				// The last placeholder returns a status code into P_RESULT, which the Assign below
				// turns into a target.
				enumtypeaddeditSql.addParameters( "P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM );
				enumtypeaddeditSql.append("?\n");
				enumtypeaddeditSql.append(") }\n");
				enumtypeaddeditSql.finish();
			}
		}
		else
		{
			// Action: Modify an existing enum type.
			if ( ",CMD_SAVE,".contains("," + getTarget() + ",") )
			{
				Sql enumtypeaddeditSql = newSql();
				enumtypeaddeditSql.start();
				enumtypeaddeditSql.addParameters( "P_ENUM_TYPE_ID", Sql.InOutType.OUT, Sql.SqlOutType.NUM );
				enumtypeaddeditSql.append("{ ? = call gen_admin.enumtype_addedit(\n");
				// In the update branch the id from the hidden field is passed, converted to a
				// number, in place of the null.
				enumtypeaddeditSql.addParameters( resolve( "%P_ENUM_TYPE_ID%", ESCAPING.NONE ), Sql.InOutType.IN );
				enumtypeaddeditSql.append("kp_util.sanatizenumber(?),\n");
				enumtypeaddeditSql.addParameters( resolve( "%ENUM_TYPE_CODE%", ESCAPING.NONE ), Sql.InOutType.IN );
				enumtypeaddeditSql.append("?,\n");
				enumtypeaddeditSql.addParameters( resolve( "%ENUM_TYPE_NAME%", ESCAPING.NONE ), Sql.InOutType.IN );
				enumtypeaddeditSql.append("?,\n");
				enumtypeaddeditSql.addParameters( resolve( "%ENUM_TYPE_DESC%", ESCAPING.NONE ), Sql.InOutType.IN );
				enumtypeaddeditSql.append("?,\n");
				enumtypeaddeditSql.addParameters( resolve( "%ENUM_HIERARCHICAL%", ESCAPING.NONE ), Sql.InOutType.IN );
				enumtypeaddeditSql.append("nvl(kp_util.sanatizenumber(?),to_number('0')),\n");
				enumtypeaddeditSql.append("to_number('1'),\n");
				enumtypeaddeditSql.addParameters( resolve( "%ENUM_TYPE_DISPLAY_ID%", ESCAPING.NONE ), Sql.InOutType.IN );
				enumtypeaddeditSql.append("kp_util.sanatizenumber(?),\n");
				enumtypeaddeditSql.addParameters( "P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM );
				enumtypeaddeditSql.append("?\n");
				enumtypeaddeditSql.append(") }\n");
				enumtypeaddeditSql.finish();
			}
		}

		// The status is mapped to a target, e.g. P_RESULT 0 gives "RES_0" and 2 gives "RES_2". The
		// checks below then compare getTarget() against these RES_ values to choose a redirect.
		// RES_1 is set as the default.
		if ( ",CMD_SAVE,".contains("," + getTarget() + ",") )
		{
			Assign resAssign1 = newAssign();
			resAssign1.setDefault( "RES_1" );
			resAssign1.start();
			resAssign1.assign( "target", "RES_" + resolve("%P_RESULT%", ESCAPING.NONE) + "" );
			resAssign1.finish();

		}
		// RES_0 sends the user back to the endstream dialog.
		if ( ",RES_0,".contains("," + getTarget() + ",") )
		{
			// Go back to the endstream diag.
			Redirect success0Redirect = newRedirect();
			success0Redirect.start();
			success0Redirect.append("cddid=endstream&cmode=" + resolve("%cmode%", ESCAPING.URL) + "");
			success0Redirect.finish();

		}
		else if ( ",RES_1,RES_2,RES_3,".contains("," + getTarget() + ",") )
		{
			Redirect failRedirect = newRedirect();
			failRedirect.start();
			failRedirect.append("cddid=" +resolve("%cddid%", ESCAPING.URL) + "&cmode=" + resolve("%cmode%", ESCAPING.URL) + "&FEEDBACK_ERROR=" + cTranslations[ 7 ][ iLanguageIdx ] + "&P_ENUM_TYPE_ID=" + resolve("%P_ENUM_TYPE_ID%", ESCAPING.URL) + "");
			failRedirect.finish();

		}
	}

	// -------------------------------------------------------------------------
	// simple translations
	// -------------------------------------------------------------------------
	
	private static final String[] cLanguages = {
		null, "nl", "en"
	};

	/**
	 * One row per text: column 0 is the key and columns 1 and 2 are Dutch and English. The code
	 * reaches the rows by position, with 0 the caption, 1 to 4 the field labels, 5 Save, 6 Cancel
	 * and 7 the save error.
	 */
	private static final String[][] cTranslations = {

		{ "EnumType.cap", "Enumtype", "Enumtype" }
		,

		{ "EnumTypeCode.lbl", "Code", "Code" }
		,

		{ "EnumTypeName.lbl", "Naam", "Name" }
		,

		{ "EnumTypeDescription.lbl", "Beschrijving", "Description" }
		,

		{ "EnumTypeHierachical.lbl", "Hierachisch", "Hierachical" }
		,

		{ "Save.cmd", "Opslaan", "Save" }
		,

		{ "Cancel.cmd", "Annuleer", "Cancel" }
		,

		{ "EnumTypeAddEditError.msg", "Er is een fout opgetreden", "An error occured" }
	};

}
