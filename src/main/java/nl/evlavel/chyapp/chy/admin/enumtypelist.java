/*
 * Lists enum types with their display type and lets users with the sysadm role open, add, edit or
 * soft-delete them. Every section first repeats the same role check against the "role" annotation
 * set in initialize(). loadSection() registers the "enum_type_list" query, and dialogSection()
 * loops over it to build a table. Each row links to admin.enumlist, and sysadm users also get edit
 * and delete icons, plus an Add button that opens admin.enumtypeaddedit. When the submit target is
 * "delete", submitSection() clears the type's searchable flag and redirects to this dialog, so the
 * list reloads.
 */
package nl.evlavel.chyapp.chy.admin;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class enumtypelist extends Dialog
{

	// -------------------------------------------------------------------------
	// Global vars
	// -------------------------------------------------------------------------
	
	private int	iLanguageIdx;
	/**
	 * Holds the annotation's role list for the current section; a null value disables the role
	 * check.
	 */
	private String	iAuthRoles;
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

		if ( iAuthRoles != null )
		{
				final String role = this.getRole();

				log4j.info( "Current role: " + this.getRole() );
				log4j.info( "Required roles: " + iAuthRoles );

				if ( role == null || role.equals("") )
				{
					throw new CheyenneAuthorizationException( "Unauthorized for this dialogue. No active role found..." );
				}

				// Wrapping both sides in commas means only a whole role name in the list grants
				// access, never a fragment of one.
				if ( ("," + iAuthRoles + ",").contains("," + role + ",") == false )
				{
					throw new CheyenneAuthorizationException( "Unauthorized for this dialogue" );
				}
		}

		// The returned index picks the language column of cTranslations, aligned with cLanguages.
		iLanguageIdx = getLanguageIdx(cLanguages); // Always get the language specific idx.

		// The inner join lists only enum types whose enum_type_display_id matches a row in
		// xam_displaytype. The rows come sorted by id.
		Sql enum_type_listSql = newSql();
		enum_type_listSql.setId("enum_type_list");
		enum_type_listSql.start();
		enum_type_listSql.append("select *\n");
		enum_type_listSql.append("from gen_enum_type enum_type\n");
		enum_type_listSql.append("join xam_displaytype display on display.displaytype_id = enum_type.enum_type_display_id\n");
		enum_type_listSql.append("order by enum_type.enum_type_id\n");
		enum_type_listSql.finish();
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

		print( "<diag revision=\"$Revision: 1.1 $\" name=\"" + cTranslations[ 0 ][ iLanguageIdx ] + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve( "%DD_PUB_BASE_URL%" ) + "/\" sub_base=\"" + resolve( "%DD_SUB_NAME%" ) + "\">" );

		print( "<attrset>" );
		// Every row of "enum_type_list" becomes one item of this table.
		print( "<attr fieldtype=\"table_list\" fspan=\"1\">" );

			Loop enum_type_listLoop = this.newLoop();
			enum_type_listLoop.setOver( "enum_type_list" );
			enum_type_listLoop.start();
			while ( enum_type_listLoop.isTrue() )
			{
					// The item value is the type code. The first label opens admin.enumlist for
					// this type, passing both its id and its code.
					print( "<item value=\"" + resolve("%ENUM_TYPE_CODE%") + "\">" );
					print( "<label detailscall=\"" + resolve("%DD_URL%") + "=admin.enumlist&amp;P_ENUM_TYPE_ID=" + resolve("%ENUM_TYPE_ID%") + "&amp;P_ENUM_TYPE_CODE=" + resolve("%ENUM_TYPE_CODE%") + "\">" );
					print( "" + resolve("%ENUM_TYPE_NAME%") + "" );
					print( "</label>" );
					print( "<label>" );
					// The display type name comes from the joined xam_displaytype row.
					print( "" + resolve("%displaytype_name%") + "" );
					print( "</label>" );
					// Only sysadm sees the edit icon, although admin and beheerder may open this
					// list. It opens admin.enumtypeaddedit in an overlay with this row's id, which
					// puts that form in update mode.
					if ( ",sysadm,".contains("," + getRole() + ",") )
					{
						print( "<label width=\"16px\" detailscall=\"" + resolve("%DD_URL%") + "=admin.enumtypeaddedit&amp;P_ENUM_TYPE_ID=" + resolve("%ENUM_TYPE_ID%") + "&amp;P_ENUM_TYPE_CODE=" + resolve("%ENUM_TYPE_CODE%") + "\" target=\"kpwindowoverlay\" linkclass=\"icon-pencil\" tooltip=\"" + cTranslations[ 1 ][ iLanguageIdx ] + "\" role=\"sysadm\">" );
						print( "</label>" );
					}
					if ( ",sysadm,".contains("," + getRole() + ",") )
					{
						// The click stores this row's id in the hidden P_ENUM_TYPE_ID field before
						// anything is submitted. The 'delete' it passes matches the target that
						// submitSection acts on.
						print( "<label onclick=\"document.getElementById(&apos;P_ENUM_TYPE_ID&apos;).value=&apos;" + resolve("%ENUM_TYPE_ID%") + "&apos;;verifyDelete( &apos;delete&apos;, this );\" width=\"16px\" linkclass=\"icon-trash\" tooltip=\"" + cTranslations[ 2 ][ iLanguageIdx ] + "\" role=\"sysadm\">" );
						print( "</label>" );
					}
					print( "</item>" );
			}
			
			enum_type_listLoop.finish();
		print( "</attr>" );
		// The hidden fields start empty; the trash icon's click fills P_ENUM_TYPE_ID with the
		// chosen row's id.
		print( "<attr fieldtype=\"hidden\" id=\"P_ENUM_TYPE_ID\">" );
		print( "</attr>" );
		print( "<attr fieldtype=\"hidden\" id=\"P_ENUM_TYPE_CODE\">" );
		print( "</attr>" );
		print( "</attrset>" );
		print( "<attrset>" );
		// Only sysadm gets the Add button. It opens admin.enumtypeaddedit without an id, so that
		// form inserts a new type.
		if ( ",sysadm,".contains("," + getRole() + ",") )
		{
			print( "<attr fieldtype=\"hard_url_button\" fspan=\"1\" button_label=\"" + cTranslations[ 3 ][ iLanguageIdx ] + "\" mode=\"" + resolve("%BUTTON_MODE%") + "\" role=\"sysadm\">" );
			print( "<content target=\"kpwindowoverlay\">" );
			print( "" + resolve("%DD_URL%") + "=admin.enumtypeaddedit" );
			print( "</content>" );
			print( "</attr>" );
		}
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

		// The id comes from the hidden field filled by the trash icon. The row is kept and only
		// its searchable flag is set to 0.
		if ( ",delete,".contains("," + getTarget() + ",") )
		{
			// Deleting only makes the enum type unsearchable.
			Sql delete_enum_typeSql = newSql();
			delete_enum_typeSql.start();
			delete_enum_typeSql.addParameters( resolve( "%P_ENUM_TYPE_ID%", ESCAPING.NONE ), Sql.InOutType.IN );
			delete_enum_typeSql.append("update gen_enum_type set enum_type_searchable=0 where ENUM_TYPE_ID = kp_util.sanatizenumber(?)\n");
			delete_enum_typeSql.finish();
		}

		// After a delete the dialog redirects to itself with the same cmode so the list is
		// rebuilt. Then it returns; no other target triggers a redirect here.
		if ( ",delete,".contains("," + getTarget() + ",") )
		{
			Redirect redirectRedirect = newRedirect();
			redirectRedirect.start();
			redirectRedirect.append("cddid=" + resolve("%cddid%", ESCAPING.URL) + "&cmode=" + resolve("%cmode%", ESCAPING.URL) + "");
			redirectRedirect.finish();

			return;
		}

	}


	// -------------------------------------------------------------------------
	// simple translations
	// -------------------------------------------------------------------------
	private static final String[] cLanguages = {
		null, "nl", "en"
	};

	/**
	 * Rows are reached by position: 0 the caption, 1 the edit tooltip, 2 the delete tooltip and 3
	 * the Add button. Column 0 is the key, then Dutch and English.
	 */
	private static final String[][] cTranslations = {

		{ "Enum.cap", "Keuzelijsten", "Enumeration Types" }
		,

		{ "Edit.cmd", "Wijzig", "Edit" }
		,

		{ "Delete.cmd", "Verwijder", "Delete" }
		,

		{ "Add.cmd", "Toevoegen", "Add" }
	};

}
