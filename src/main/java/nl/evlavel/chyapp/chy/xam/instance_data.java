/*
 * Serves one data-entry dialog for a context instance in three phases that share the engine's
 * variable space: loadSection runs queries and assignments whose result columns later steps read
 * by name, dialogSection prints those values as a tagged document, and submitSection stores the
 * posted answers. Each phase first applies the same comma-list role gate taken from the dialog's
 * "role" annotation. Loading resolves navigation and context ids and reads the user's permissions.
 * When those permissions allow the requested action, it also fetches the question definitions,
 * option lists, stored answers and text-file contents, keyed by question id. Printing relies on
 * the AUTH_*, QT_* and per-question row sets that loading created, and submitting inserts each
 * posted field into XAM_TMP_ANSWER under a transaction id, runs xam_process.process on a final
 * save, writes text and assessment answers to files and ends with a redirect.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Textfile;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Dialog whose three overridden sections communicate through %NAME% variables. As the code uses
 * them, columns selected by a Sql step become readable through later resolve calls. A Sql step
 * given an id becomes a row set that a Loop set over that id iterates. Inside such a loop, resolve
 * returns the current row's columns.
 */
@SuppressWarnings("deprecation")
public class instance_data extends Dialog
{
	/**
	 * Recomputed from cLanguages at the start of every section, after the role gate has passed.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated role names from the dialog's "role" annotation, reread at the start of each
	 * section; null switches the role gate off.
	 */
	private String iAuthRoles;

	/**
	 * Receives two info lines per gated section: the active role and the required role list.
	 */
	private static Logger log4j = Log4jUtil.createLogger();
	
	/**
	 * Only setup this dialog does: legacy mode is switched off.
	 */
	@Override
	protected void initialize()
	{
		setLegacyMode(false);
	}

	/**
	 * Builds every variable and row set the printed form needs, and the order matters throughout.
	 * Context ids come before permissions, and permissions decide whether instance data is read.
	 * QT_* ids must exist before the question queries compare type ids. The questions row set must
	 * exist before the loops that derive comments, option lists, answers and files from it. Throws
	 * CheyenneAuthorizationException when the role gate fails.
	 */
	@Override
	protected void loadSection()
	{
		// RoleProtected session.
		iAuthRoles = getAnnotation("role");
		
		// The gate applies only when the annotation is present; without it, every role, including
		// none, goes straight on to the queries.
		if (iAuthRoles != null)
		{
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			
			// A missing or empty role is rejected before the list test. Otherwise an empty role
			// would be searched for as ",," and would match a list such as "a,,b".
			if (lRole == null || lRole.equals(""))
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}

			// Wrapping both sides in commas makes this a whole-entry match. With roles
			// "admin,editor", the text ",admin,editor," contains ",editor,", so editor passes, but
			// it does not contain ",edit,", so edit fails. Entries must not contain spaces:
			// "admin, editor" would not match editor.
			if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		
		// Language index is only computed once the role gate has passed.
		iLanguageIdx = getLanguageIdx(cLanguages);
		{
			// Reads the add, view and edit context ids and the raw address of navigation entry
			// P_NAV_ID, skipping deleted entries. The S_*_CONTEXT aliases are what later
			// assignments copy into P_*_CONTEXT_ID. Each addParameters call binds the next ? in
			// the text, so the calls must stay in marker order.
			Sql lSql1 = newSql();
			lSql1.start();
			lSql1.append("SELECT\n");
			lSql1.append("add_context s_add_context,\n");
			lSql1.append("view_context s_view_context,\n");
			lSql1.append("edit_context s_edit_context,\n");
			lSql1.append("address address_raw\n");
			lSql1.append("FROM\n");
			lSql1.append("xam_navigation n\n");
			lSql1.append("WHERE\n");
			lSql1.addParameters(resolve("%P_NAV_ID%",ESCAPING.NONE),Sql.InOutType.IN);
			lSql1.append("n.nav_id = kp_util.sanatizenumber(?)\n");
			lSql1.append("AND n.deleted = 0\n");
			lSql1.finish();
	
		}
		{
			// Resolves data, list and view context ids from either a numeric P_CONTEXT_ID or a
			// P_CONTEXT_CODE; the two parameters fill the two markers in FROM in that order.
			// P_DATA_CONTEXT_ID and P_VIEW_CONTEXT_ID feed the permission lookup and the fallback
			// just below.
			Sql lSql2 = newSql();
			lSql2.start();
			lSql2.append("SELECT\n");
			lSql2.append("p_data_context_id,\n");
			lSql2.append("p_list_context_id,\n");
			lSql2.append("p_view_context_id\n");
			lSql2.addParameters(resolve("%P_CONTEXT_ID%",ESCAPING.NONE),Sql.InOutType.IN);
			lSql2.addParameters(resolve("%P_CONTEXT_CODE%",ESCAPING.NONE),Sql.InOutType.IN);
			lSql2.append("FROM xam_contexts.get_context_ids(kp_util.sanatizenumber(?), ?)\n");
			lSql2.finish();
	
		}
		// With no explicit context id, the view context id just selected is used. This way a
		// request carrying only a context code still has a numeric P_CONTEXT_ID for the later
		// queries.
		if (resolve("%P_CONTEXT_ID%").equals(""))
		{
			Assign lAssign3 = newAssign();
			lAssign3.start();
			lAssign3.assign("P_CONTEXT_ID","" + resolve("%P_VIEW_CONTEXT_ID%",ESCAPING.NONE) + "");
			lAssign3.finish();
		}
		// Permissions are checked against the data context, not the requested one: a view context
		// whose data context is 12 makes P_AUTH_CONTEXT_ID 12. P_SUB is reassigned from its own
		// value.
		Assign lAssign4 = newAssign();
		lAssign4.start();
		lAssign4.assign("P_AUTH_CONTEXT_ID","" + resolve("%P_DATA_CONTEXT_ID%",ESCAPING.NONE) + "");
		lAssign4.assign("P_SUB","" + resolve("%P_SUB%",ESCAPING.NONE) + "");
		lAssign4.finish();

		// The switch has only a default branch, so every database type runs the same statements.
		switch (getDatabaseType())
		{
		default:
		{
			{
				// Fetches the current user's create, read, update, inactive and delete flags for
				// the data context and the instance. The access test below and the same test in
				// dialogSection compare AUTH_CREATE, AUTH_READ and AUTH_UPDATE with the string
				// "1", so any other value, including an empty one, denies access.
				Sql lSql5 = newSql();
				lSql5.setId("getauth_l");
				lSql5.start();
				lSql5.append("SELECT\n");
				lSql5.append("auth_create,\n");
				lSql5.append("auth_read,\n");
				lSql5.append("auth_update,\n");
				lSql5.append("auth_inactive,\n");
				lSql5.append("auth_delete\n");
				lSql5.addParameters(resolve("%THIS_USER_ID%",ESCAPING.NONE),Sql.InOutType.IN);
				lSql5.addParameters(resolve("%P_AUTH_CONTEXT_ID%",ESCAPING.NONE),Sql.InOutType.IN);
				lSql5.addParameters(resolve("%P_INSTANCE_ID%",ESCAPING.NONE),Sql.InOutType.IN);
				lSql5.append("FROM xam_contexts.get_permissions(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
				lSql5.finish();
		
			}
			{
				// Keeps S_EDIT_CONTEXT from the navigation row, with P_EDIT_CONTEXT_ID as the
				// Assign default when that column resolved to nothing.
				Assign lAssign6 = newAssign();
				lAssign6.setDefault("" + resolve("%P_EDIT_CONTEXT_ID%",ESCAPING.NONE) + "");
				lAssign6.start();
				lAssign6.assign("S_EDIT_CONTEXT","" + resolve("%S_EDIT_CONTEXT%",ESCAPING.NONE) + "");
				lAssign6.finish();
	
			}
			{
				// Publishes the navigation contexts as P_ADD_CONTEXT_ID, P_EDIT_CONTEXT_ID and
				// P_VIEW_CONTEXT_ID. The single default, the view context id from get_context_ids,
				// covers whichever of the three is empty.
				Assign lAssign7 = newAssign();
				lAssign7.setDefault("" + resolve("%P_VIEW_CONTEXT_ID%",ESCAPING.NONE) + "");
				lAssign7.start();
				lAssign7.assign("P_ADD_CONTEXT_ID","" + resolve("%S_ADD_CONTEXT%",ESCAPING.NONE) + "");
				lAssign7.assign("P_EDIT_CONTEXT_ID","" + resolve("%S_EDIT_CONTEXT%",ESCAPING.NONE) + "");
				lAssign7.assign("P_VIEW_CONTEXT_ID","" + resolve("%S_VIEW_CONTEXT%",ESCAPING.NONE) + "");
				lAssign7.finish();
	
			}
			{
				// An empty P_ACTION becomes "edit" through the Assign default, which is why the
				// update permission governs requests that name no action.
				Assign lAssign8 = newAssign();
				lAssign8.setDefault("edit");
				lAssign8.start();
				lAssign8.assign("P_ACTION","" + resolve("%P_ACTION%",ESCAPING.NONE) + "");
				lAssign8.finish();
	
			}
			{
				// Both lock flags default to "true"; LOCK_USERMANAGEMENT takes its value from
				// EXTERNAL_USERMANAGEMENT, not from itself.
				Assign lAssign9 = newAssign();
				lAssign9.setDefault("true");
				lAssign9.start();
				lAssign9.assign("LOCK_LIB","" + resolve("%LOCK_LIB%",ESCAPING.NONE) + "");
				lAssign9.assign("LOCK_USERMANAGEMENT","" + resolve("%EXTERNAL_USERMANAGEMENT%",ESCAPING.NONE) + "");
				lAssign9.finish();
	
			}

			// Access rule shared with dialogSection. Read-only requests need AUTH_READ "1";
			// otherwise "add" needs AUTH_CREATE and "edit" needs AUTH_UPDATE. Example: P_READONLY
			// empty, P_ACTION defaulted to "edit" and AUTH_UPDATE "1" passes, while P_ACTION
			// "view" fails every branch. A failure skips only the instance lookups inside this
			// block; the steps after it still run.
			if ((resolve("%P_READONLY%").equals("true") && "1".equals(resolve("%AUTH_READ%"))) || (!resolve("%P_READONLY%").equals("true") && ((resolve("%P_ACTION%").equals("add") && "1".equals(resolve("%AUTH_CREATE%"))) || (resolve("%P_ACTION%").equals("edit") && "1".equals(resolve("%AUTH_UPDATE%"))))))
			{
				{
					// Loads the instance row that supplies SUBJECT_ID and INSTANCE_ID to the
					// assignments below.
					Sql lSql10 = newSql();
					lSql10.start();
					lSql10.append("select\n");
					lSql10.append("instance_id,\n");
					lSql10.append("subject_id,\n");
					lSql10.append("parent_id\n");
					lSql10.append("from xam_instance\n");
					lSql10.addParameters(resolve("%P_INSTANCE_ID%",ESCAPING.NONE),Sql.InOutType.IN);
					lSql10.append("where instance_id = kp_util.sanatizenumber(?)\n");
					lSql10.finish();
			
				}
				{
					// The instance's own subject becomes P_SUBJECT_ID, replacing any value from
					// the request.
					Assign lAssign11 = newAssign();
					lAssign11.start();
					lAssign11.assign("P_SUBJECT_ID","" + resolve("%SUBJECT_ID%",ESCAPING.NONE) + "");
					lAssign11.finish();
	
				}
				{
					// Lists the instance itself and every ancestor in its parent_path whose
					// context has a code, one (context code, instance id) row each, under the id
					// instance_ids.
					Sql lSql12 = newSql();
					lSql12.setId("instance_ids");
					lSql12.start();
					lSql12.append("select\n");
					lSql12.append("c.context_code ids_context_code,\n");
					lSql12.append("p.instance_id ids_instance_id\n");
					lSql12.append("from xam_instance p\n");
					lSql12.append("join xam_context c on c.context_id = p.context_id and c.context_code is not null\n");
					lSql12.addParameters(resolve("%P_INSTANCE_ID%",ESCAPING.NONE),Sql.InOutType.IN);
					lSql12.append("join xam_instance i on (p.instance_id = any(i.parent_path) or p.instance_id = i.instance_id) and i.instance_id = kp_util.sanatizenumber(?)\n");
					lSql12.finish();
			
				}
				{
					// P_INSTANCE_ID is rewritten from the row just read instead of keeping the raw
					// request value.
					Assign lAssign13 = newAssign();
					lAssign13.start();
					lAssign13.assign("P_INSTANCE_ID","" + resolve("%INSTANCE_ID%",ESCAPING.NONE) + "");
					lAssign13.finish();
	
				}
	
			}
			{
				// Carries request values forward under the same names and sets LCK_XAM_SAVE to
				// "true" unconditionally.
				Assign lAssign14 = newAssign();
				lAssign14.start();
				lAssign14.assign("P_CONTEXT_ID","" + resolve("%P_CONTEXT_ID%",ESCAPING.NONE) + "");
				lAssign14.assign("LCK_XAM_SAVE","true");
				lAssign14.assign("FEEDBACK_ERROR","" + resolve("%FEEDBACK_ERROR%",ESCAPING.NONE) + "");
				lAssign14.assign("FEEDBACK_OK","" + resolve("%FEEDBACK_OK%",ESCAPING.NONE) + "");
				lAssign14.assign("P_HISTORY","" + resolve("%P_HISTORY%",ESCAPING.NONE) + "");
				lAssign14.assign("LCK_NEXT","" + resolve("%LCK_NEXT%",ESCAPING.NONE) + "");
				lAssign14.assign("P_HANDLE_TASK_ID","" + resolve("%P_HANDLE_TASK_ID%",ESCAPING.NONE) + "");
				lAssign14.finish();
	
			}
			{
				// Maps each question type name to its id, one single-row query per type, each
				// writing one QT_* column; all of them share the id questiontypes_l. Later type
				// checks compare QUESTIONTYPE_ID with these values: in Java by string equality, in
				// SQL through kp_util.sanatizenumber. The question queries below therefore need
				// these to run first.
				Sql lSql15 = newSql();
				lSql15.setId("questiontypes_l");
				lSql15.start();
				lSql15.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
				lSql15.finish();
		
			}
			{
				Sql lSql16 = newSql();
				lSql16.setId("questiontypes_l");
				lSql16.start();
				lSql16.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
				lSql16.finish();
		
			}
			{
				Sql lSql17 = newSql();
				lSql17.setId("questiontypes_l");
				lSql17.start();
				lSql17.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
				lSql17.finish();
		
			}
			{
				Sql lSql18 = newSql();
				lSql18.setId("questiontypes_l");
				lSql18.start();
				lSql18.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
				lSql18.finish();
		
			}
			{
				Sql lSql19 = newSql();
				lSql19.setId("questiontypes_l");
				lSql19.start();
				lSql19.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
				lSql19.finish();
		
			}
			{
				Sql lSql20 = newSql();
				lSql20.setId("questiontypes_l");
				lSql20.start();
				lSql20.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
				lSql20.finish();
		
			}
			{
				Sql lSql21 = newSql();
				lSql21.setId("questiontypes_l");
				lSql21.start();
				lSql21.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
				lSql21.finish();
		
			}
			{
				Sql lSql22 = newSql();
				lSql22.setId("questiontypes_l");
				lSql22.start();
				lSql22.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
				lSql22.finish();
		
			}
			{
				Sql lSql23 = newSql();
				lSql23.setId("questiontypes_l");
				lSql23.start();
				lSql23.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
				lSql23.finish();
		
			}
			{
				Sql lSql24 = newSql();
				lSql24.setId("questiontypes_l");
				lSql24.start();
				lSql24.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
				lSql24.finish();
		
			}
			{
				Sql lSql25 = newSql();
				lSql25.setId("questiontypes_l");
				lSql25.start();
				lSql25.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
				lSql25.finish();
		
			}
			{
				Sql lSql26 = newSql();
				lSql26.setId("questiontypes_l");
				lSql26.start();
				lSql26.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
				lSql26.finish();
		
			}
			{
				Sql lSql27 = newSql();
				lSql27.setId("questiontypes_l");
				lSql27.start();
				lSql27.append("SELECT QUESTIONTYPE_ID  \"QT_AUTONUMBER\"\t\t  FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'autonumber'\n");
				lSql27.finish();
		
			}
			{
				Sql lSql28 = newSql();
				lSql28.setId("questiontypes_l");
				lSql28.start();
				lSql28.append("SELECT QUESTIONTYPE_ID  \"QT_FILE\"\t\t      FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'file_q'\n");
				lSql28.finish();
		
			}
			{
				// Carried forward so that submitSection, which creates a transaction only when
				// P_TRX_ID is empty, can reuse one already open.
				Assign lAssign30 = newAssign();
				lAssign30.start();
				lAssign30.assign("P_TRX_ID","" + resolve("%P_TRX_ID%",ESCAPING.NONE) + "");
				lAssign30.finish();
	
			}
			// Without an instance, the dialog looks for a root data context; with one, it checks
			// whether the instance is marked deleted. Exactly one of these two queries runs per
			// request.
			if (resolve("%P_INSTANCE_ID%").equals(""))
			{
				{
					// Returns the data context of P_CONTEXT_ID only when its parent_id is -1. For
					// a non-root context it yields no row, and with P_INSTANCE_ID also empty the
					// question loading further down does not run.
					Sql lSql31 = newSql();
					lSql31.start();
					lSql31.append("select c.context_id ROOT_CONTEXT_ID\n");
					lSql31.addParameters(resolve("%P_CONTEXT_ID%",ESCAPING.NONE),Sql.InOutType.IN);
					lSql31.append("from xam_contexts.get_context_ids(kp_util.sanatizenumber(?),null) ci\n");
					lSql31.append("join xam_context c on ci.p_data_context_id=c.context_id and parent_id=-1\n");
					lSql31.finish();
			
				}
			}
			else
			{
				{
					// DELETED = 1 is evaluated as a comparison, so P_INSTANCE_DELETED holds a
					// boolean rather than the raw flag.
					Sql lSql32 = newSql();
					lSql32.start();
					lSql32.addParameters(resolve("%P_INSTANCE_ID%",ESCAPING.NONE),Sql.InOutType.IN);
					lSql32.append("select DELETED = 1::numeric as P_INSTANCE_DELETED from xam_instance where instance_id = kp_util.sanatizenumber(?)\n");
					lSql32.finish();
			
				}
			}
			// Unless P_NOREDIR is "true", decides whether this request belongs in another dialog
			// and records that choice in P_CONTEXT_REDIR. A non-empty value skips all question
			// loading below.
			if (!resolve("%P_NOREDIR%").equals("true"))
			{
				{
					// view_attribute of the data context names a question whose answer, for this
					// instance, holds a context id.
					Sql lSql33 = newSql();
					lSql33.start();
					lSql33.append("select\n");
					lSql33.append("c.view_attribute\n");
					lSql33.append("from xam_context c\n");
					lSql33.addParameters(resolve("%P_DATA_CONTEXT_ID%",ESCAPING.NONE),Sql.InOutType.IN);
					lSql33.append("where c.context_id = kp_util.sanatizenumber(?)\n");
					lSql33.finish();
			
				}
				{
					// Type name of the requested context, used by the fallback LISTVIEW rule.
					Sql lSql34 = newSql();
					lSql34.start();
					lSql34.append("select\n");
					lSql34.append("ct.contexttype_name contexttype\n");
					lSql34.append("from xam_context c\n");
					lSql34.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
					lSql34.addParameters(resolve("%P_CONTEXT_ID%",ESCAPING.NONE),Sql.InOutType.IN);
					lSql34.append("where c.context_id = kp_util.sanatizenumber(?)\n");
					lSql34.finish();
			
				}
				// With a view attribute, the instance's own answer to that question picks the
				// context: ia.answer_number is joined as a context id. This yields
				// INSTANCE_VIEW_CONTEXT and that context's type name.
				if (!resolve("%view_attribute%").equals(""))
				{
					{
						Sql lSql35 = newSql();
						lSql35.start();
						lSql35.append("select\n");
						lSql35.append("ia.answer_number instance_view_context, ct.contexttype_name\n");
						lSql35.append("from xam_intake_answer_actual ia\n");
						lSql35.append("join xam_context c on c.context_id = ia.answer_number\n");
						lSql35.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
						lSql35.addParameters(resolve("%P_INSTANCE_ID%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql35.append("where instance_id = kp_util.sanatizenumber(?)\n");
						lSql35.addParameters(resolve("%view_attribute%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql35.append("and question_id = kp_util.sanatizenumber(?)\n");
						lSql35.finish();
				
					}
					// First matching rule wins, and a rule is skipped when cddid already contains
					// its lowercase target. The answer's context type LISTVIEW gives LISTVIEW, and
					// VIEW gives ADDEDIT; otherwise the requested context type LISTVIEW gives
					// LISTVIEW. Example: cddid "xam.instance_data" with contexttype_name "VIEW"
					// sets ADDEDIT, while a cddid containing "addedit" falls through to the last
					// rule.
					if (resolve("%contexttype_name%").equals("LISTVIEW") && !resolve("%cddid%").contains("listview"))
					{
						Assign lAssign36 = newAssign();
						lAssign36.start();
						lAssign36.assign("P_CONTEXT_REDIR","LISTVIEW");
						lAssign36.finish();
			
					}
					else
					{
						if (resolve("%contexttype_name%").equals("VIEW") && !resolve("%cddid%").contains("addedit"))
						{
							Assign lAssign37 = newAssign();
							lAssign37.start();
							lAssign37.assign("P_CONTEXT_REDIR","ADDEDIT");
							lAssign37.finish();
				
						}
						else
						{
							if (resolve("%contexttype%").equals("LISTVIEW") && !resolve("%cddid%").contains("listview"))
							{
								Assign lAssign38 = newAssign();
								lAssign38.start();
								lAssign38.assign("P_CONTEXT_REDIR","LISTVIEW");
								lAssign38.finish();
					
							}
						}
					}
					// When the answer named a context, it replaces P_CONTEXT_ID, so the context
					// header and question queries use that context.
					if (!resolve("%instance_view_context%").equals(""))
					{
						Assign lAssign39 = newAssign();
						lAssign39.start();
						lAssign39.assign("P_CONTEXT_ID","" + resolve("%instance_view_context%",ESCAPING.NONE) + "");
						lAssign39.finish();
			
					}
				}
				else
				{
					// Without a view attribute, only the requested context's own type can cause a
					// LISTVIEW redirect.
					if (resolve("%contexttype%").equals("LISTVIEW") && !resolve("%cddid%").contains("listview"))
					{
						Assign lAssign40 = newAssign();
						lAssign40.start();
						lAssign40.assign("P_CONTEXT_REDIR","LISTVIEW");
						lAssign40.finish();
			
					}
				}
			}

			// Everything up to the dialog-label query is loaded only when no redirect was chosen;
			// the label query runs either way.
			if (resolve("%P_CONTEXT_REDIR%").equals(""))
			{
				{
					// Context row (CONTEXT_ID, CONTEXT_CODE, CONTEXT_NAME and layout) that
					// dialogSection prints as the header.
					Sql lSql41 = newSql();
					lSql41.setId("stmt_10");
					lSql41.start();
					lSql41.append("SELECT\n");
					lSql41.append("layout, context_code, context_id, context_name\n");
					lSql41.append("FROM xam_context\n");
					lSql41.addParameters(resolve("%P_CONTEXT_ID%",ESCAPING.NONE),Sql.InOutType.IN);
					lSql41.append("where context_id = kp_util.sanatizenumber(?)\n");
					lSql41.finish();
			
				}

				// Questions and answers load only for an existing instance, or for a new one in a
				// root data context.
				if (!resolve("%P_INSTANCE_ID%").equals("") || !resolve("%ROOT_CONTEXT_ID%").equals(""))
				{
					{
						// Finds the logged-in user's subject by matching cusername against
						// SUBJECT_DESCRIPTION. CURR_SUBJECT_ID_S then serves as filling subject,
						// role source and fallback subject.
						Sql lSql42 = newSql();
						lSql42.setId("stmt_10");
						lSql42.start();
						lSql42.append("/*Haal huidige gebruiker*/\n");
						lSql42.append("SELECT\n");
						lSql42.append("SUBJECT_ID CURR_SUBJECT_ID_S\n");
						lSql42.append("FROM XAM_SUBJECT_USER\n");
						lSql42.addParameters(resolve("%cusername%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql42.append("WHERE SUBJECT_DESCRIPTION = ?\n");
						lSql42.finish();
				
					}
					{
						Assign lAssign43 = newAssign();
						lAssign43.start();
						lAssign43.assign("CURR_SUBJECT_ID_S","" + resolve("%CURR_SUBJECT_ID_S%",ESCAPING.NONE) + "");
						lAssign43.finish();
			
					}
					{
						Assign lAssign44 = newAssign();
						lAssign44.start();
						lAssign44.assign("NEXTURL","" + resolve("%NEXTURL%",ESCAPING.NONE) + "");
						lAssign44.finish();
			
					}
					// A posted P_SUBJECT_ID_S overrides the subject taken from the instance, with
					// the current user's subject as the Assign default.
					if (!resolve("%P_SUBJECT_ID_S%").equals(""))
					{
						Assign lAssign45 = newAssign();
						lAssign45.setDefault("" + resolve("%CURR_SUBJECT_ID_S%",ESCAPING.NONE) + "");
						lAssign45.start();
						lAssign45.assign("P_SUBJECT_ID","" + resolve("%P_SUBJECT_ID_S%",ESCAPING.NONE) + "");
						lAssign45.finish();
			
					}
					if (resolve("%SEQUENCE_ID_S%").equals(""))
					{
						Assign lAssign46 = newAssign();
						lAssign46.start();
						lAssign46.assign("SEQUENCE_ID","" + resolve("%SEQUENCE_ID_S%",ESCAPING.NONE) + "");
						lAssign46.finish();
			
					}
					{
						// ROLE_POS is the bit position of the role that XAM_GET_ROLE_ID returns
						// for the current user against P_SUBJECT_ID. The question query tests this
						// bit in each question's rights masks.
						Sql lSql47 = newSql();
						lSql47.setId("roleposition");
						lSql47.start();
						lSql47.append("SELECT\n");
						lSql47.append("P.POSITION \"ROLE_POS\"\n");
						lSql47.append("FROM XAM_ROLE_POSITION P\n");
						lSql47.addParameters(resolve("%CURR_SUBJECT_ID_S%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql47.addParameters(resolve("%P_SUBJECT_ID%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql47.append("WHERE P.ROLE_ID = XAM_GET_ROLE_ID(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
						lSql47.finish();
				
					}
					{
						// When no role row is found, ROLE_POS is empty and the default turns it
						// into "0".
						Assign lAssign48 = newAssign();
						lAssign48.setDefault("0");
						lAssign48.start();
						lAssign48.assign("ROLE_POS","" + resolve("%ROLE_POS%",ESCAPING.NONE) + "");
						lAssign48.finish();
			
					}
					{
						// P_ROW_ID, defaulting to "N0", prefixes the field ids of contexts that
						// have no instance yet. submitSection rebuilds the same ids with the same
						// default.
						Assign lAssign49 = newAssign();
						lAssign49.setDefault("N0");
						lAssign49.start();
						lAssign49.assign("P_ROW_ID","" + resolve("%P_ROW_ID%",ESCAPING.NONE) + "");
						lAssign49.finish();
			
					}
					{
						// For each source question on P_CONTEXT_ID, lists its events with answer
						// and action, plus destination field ids built with the same prefix as
						// Q_INSTANCE_ID.
						Sql lSql50 = newSql();
						lSql50.setId("events");
						lSql50.start();
						lSql50.append("select\n");
						lSql50.append("cqe.question_id event_question_id,\n");
						lSql50.addParameters(resolve("%P_ROW_ID%",ESCAPING.NONE),Sql.InOutType.IN);
						// Q_INSTANCE_ID is the instance id when the question's data context has an
						// instance on the path of P_INSTANCE_ID, otherwise P_ROW_ID_contextid.
						// Example: P_ROW_ID "N0" and context 12 with no instance give "N0_12".
						lSql50.append("nvl(to_char(i.instance_id), ? || '_' || c.context_id) Q_INSTANCE_ID,\n");
						lSql50.append("cqe.answer event_answer,\n");
						lSql50.append("cqe.action\tevent_action,\n");
						lSql50.addParameters(resolve("%P_ROW_ID%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql50.addParameters(resolve("%P_ROW_ID%",ESCAPING.NONE),Sql.InOutType.IN);
						// Each comma-separated dst_question_id gets the prefix. With prefix
						// "N0_12" and dst "5,7", the result is "N0_12-" followed by "5,N0_12-7",
						// i.e. "N0_12-5,N0_12-7". The two markers here take the two P_ROW_ID
						// parameters added just above.
						lSql50.append("nvl(to_char(i.instance_id), ? || '_' || c.context_id) || '-' || replace(cqe.dst_question_id, ',', ',' || nvl(to_char(i.instance_id), ? || '_' || c.context_id) || '-') event_dst_question_ids\n");
						lSql50.append("from xam_context_question_event cqe\n");
						lSql50.append("join xam_context_question cq on cq.question_id = cqe.question_id\n");
						lSql50.append("join xam_contexts.context_list(null) c on c.context_id = cq.context_id and c.contexttype_id =xam_contexts.datatype()\n");
						lSql50.addParameters(resolve("%P_INSTANCE_ID%",ESCAPING.NONE),Sql.InOutType.IN);
						// The left join keeps contexts that have no instance on the path; their i
						// columns are null and nvl falls back to the row prefix.
						lSql50.append("left join xam_instances.get_instance_path_as_table(kp_util.sanatizenumber(?)) i on i.context_id = c.context_id\n");
						lSql50.addParameters(resolve("%P_CONTEXT_ID%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql50.append("where cqe.context_id = kp_util.sanatizenumber(?)\n");
						lSql50.finish();
				
					}
					// With a task id, the task is marked as opened whenever this branch runs.
					if (!resolve("%P_TASK_ID%").equals(""))
					{
						{
							Sql lSql51 = newSql();
							lSql51.start();
							lSql51.addParameters(resolve("%P_TASK_ID%",ESCAPING.NONE),Sql.InOutType.IN);
							lSql51.append("SELECT p_result FROM xam_sequences.mark_task_opened(kp_util.sanatizenumber(?))\n");
							lSql51.finish();
					
						}
					}
					{
						// Main question list under the id questions. Its 26 markers are bound in
						// the order of the addParameters calls, each placed just before the text
						// holding its marker, so moving a line of SQL means moving its parameters
						// with it.
						Sql lSql52 = newSql();
						lSql52.setId("questions");
						lSql52.start();
						lSql52.append("select\n");
						lSql52.append("/*First part get from information*/\n");
						lSql52.append("mq.QUESTION_ID,\n");
						lSql52.addParameters(resolve("%P_ROW_ID%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql52.append("nvl(to_char(i.instance_id), ? || '_' || c.context_id) Q_INSTANCE_ID,\n");
						lSql52.append("mq.QUESTIONTYPE_ID,\n");
						lSql52.append("mq.MULTIPLE QUESTION_MULTIPLE,\n");
						lSql52.append("mq.SET_ID,\n");
						lSql52.append("CASE\n");
						lSql52.addParameters(resolve("%QT_DYNAMICLABEL%",ESCAPING.NONE),Sql.InOutType.IN);
						// Dynamic-label questions get their text from XAM_GETDYNAMICLABEL using
						// subject and task; all others keep QUESTION_TEXT.
						lSql52.append("WHEN mq.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) then\n");
						lSql52.addParameters(resolve("%P_SUBJECT_ID%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql52.addParameters(resolve("%P_TASK_ID%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql52.append("XAM_GETDYNAMICLABEL(mq.QUESTION_TEXT, kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
						lSql52.append("else\n");
						lSql52.append("mq.QUESTION_TEXT END \"QUESTION_TEXT\",\n");
						lSql52.append("/*Second general display*/\n");
						lSql52.addParameters(resolve("%ROLE_POS%",ESCAPING.NONE),Sql.InOutType.IN);
						// Role bit test: ROLE_POS 3 selects 2^(3-1) = 4, and RIGHTS_VIEW 5 (binary
						// 101) has that bit, so the help text is kept; RIGHTS_VIEW 2 would blank
						// it.
						lSql52.append("case when bitand(cast(mq.RIGHTS_VIEW as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) = 0 then '' else mq.QUESTION_HELP end \"QUESTION_HELP\",\n");
						lSql52.addParameters(resolve("%ROLE_POS%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql52.append("case when bitand(cast(mq.RIGHTS_VIEW as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) = 0 then 'hidden' else d.DISPLAYTYPE_CODE end \"QUESTION_DISPLAY\",\n");
						lSql52.append("d.DISPLAYTYPE_MULTISELECT \"QUESTION_MULTISELECT\",\n");
						lSql52.append("d.DISPLAYTYPE_MAXLENGTH \"QUESTION_MAXLENGTH\",\n");
						lSql52.append("case\n");
						lSql52.addParameters(resolve("%QT_AUTONUMBER%",ESCAPING.NONE),Sql.InOutType.IN);
						// First matching WHEN sets the validation string. Autonumber questions
						// give "required" or "" from MANDATORY alone. A mandatory format ending in
						// "|bok" loses that suffix, so "email|bok" gives "email". Without a
						// format, mandatory checkboxes, radios and popups give "required", and
						// date pickers give "date;required" or "date".
						lSql52.append("when mq.questiontype_id = kp_util.sanatizenumber(?) and  mq.MANDATORY=1 then 'required'\n");
						lSql52.addParameters(resolve("%QT_AUTONUMBER%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql52.append("when mq.questiontype_id = kp_util.sanatizenumber(?) and  mq.MANDATORY=0 then ''\n");
						lSql52.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT like '%|bok' then\n");
						lSql52.append("replace(d.DISPLAYTYPE_FORMAT, '|bok', '')\n");
						lSql52.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE like 'checkbox%' then 'required'\n");
						lSql52.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE like 'radio%' then 'required'\n");
						lSql52.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE = 'date_picker' then 'date;required'\n");
						lSql52.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE = 'popup' then 'required'\n");
						lSql52.append("when mq.MANDATORY=0 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE = 'date_picker' then 'date'\n");
						// Any other mandatory format that lacks "required" gets it appended, so
						// "email" gives "email;required". A format already containing "required"
						// reaches the ELSE and is kept as it is.
						lSql52.append("when mq.MANDATORY=1 and (instr(d.displaytype_format,'required') is null or instr(d.displaytype_format,'required') = 0) then nvl(d.DISPLAYTYPE_FORMAT|| ';','') || 'required'\n");
						lSql52.append("when mq.MANDATORY=0 and d.DISPLAYTYPE_FORMAT is null then\n");
						lSql52.append("''\n");
						lSql52.append("else\n");
						lSql52.append("d.DISPLAYTYPE_FORMAT\n");
						lSql52.append("end \"QUESTION_FORMAT\",\n");
						lSql52.append("case when mq.MANDATORY=1 then 'true' else 'false' end question_required,\n");
						lSql52.append("d.DISPLAYTYPE_ROWS \"QUESTION_ROWS\",\n");
						lSql52.append("d.DISPLAYTYPE_COLS \"QUESTION_COLS\",\n");
						lSql52.append("case when d.DISPLAYTYPE_LINEBREAK = 1 then 'true' else 'false' end QUESTION_LINEBREAK,\n");
						lSql52.append("CASE\n");
						lSql52.addParameters(resolve("%ROLE_POS%",ESCAPING.NONE),Sql.InOutType.IN);
						// READONLY is "true" when the role bit is missing from both RIGHTS_CREATE
						// and RIGHTS_EDIT, or when the question is autonumber.
						lSql52.append("WHEN bitand(cast(mq.RIGHTS_CREATE as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) = 0 AND\n");
						lSql52.addParameters(resolve("%ROLE_POS%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql52.append("bitand(cast(mq.RIGHTS_EDIT as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) = 0 then\n");
						lSql52.append("'true'\n");
						lSql52.addParameters(resolve("%QT_AUTONUMBER%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql52.append("WHEN mq.questiontype_id = kp_util.sanatizenumber(?) then 'true'\n");
						lSql52.append("else\n");
						lSql52.append("'false'\n");
						lSql52.append("END \"READONLY\",\n");
						lSql52.append("/*Third part additional display*/\n");
						lSql52.append("CASE\n");
						lSql52.addParameters(resolve("%QT_AUTONUMBER%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql52.addParameters(resolve("%THIS_USER_ID%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql52.addParameters(resolve("%P_SUBJECT_ID%",ESCAPING.NONE),Sql.InOutType.IN);
						// Autonumber questions get xam_intakes.getautonumber over
						// DISPLAYTYPE_FORMAT, with {USER_ID} and {SUBJECT_ID} replaced by user and
						// subject. All others get the GETDEFAULTVALUE result with each '#' turned
						// into '%'.
						lSql52.append("when mq.questiontype_id = kp_util.sanatizenumber(?) then xam_intakes.getautonumber(replace(replace(d.DISPLAYTYPE_FORMAT,'{USER_ID}',?),'{SUBJECT_ID}',?))\n");
						lSql52.append("ELSE\n");
						lSql52.addParameters(resolve("%P_CONTEXT_ID%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql52.addParameters(resolve("%P_SUBJECT_ID%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql52.addParameters(resolve("%THIS_USER_ID%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql52.addParameters(resolve("%P_INSTANCE_ID%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql52.append("replace(xam_intakes.GETDEFAULTVALUE(mq.DEFAULT_VALUE,kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?)), '#', '%')\n");
						lSql52.append("END \"DEFAULT_VALUE\",\n");
						lSql52.addParameters(resolve("%QT_COMMENT%",ESCAPING.NONE),Sql.InOutType.IN);
						// Comment questions span two columns; all others span one.
						lSql52.append("case when mq.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) then 2 else 1 end \"QUESTION_LSPAN\" ,\n");
						lSql52.append("t.tag\n");
						lSql52.append("from\n");
						lSql52.addParameters(resolve("%P_CONTEXT_ID%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql52.addParameters(resolve("%P_INTAKE_ID%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql52.addParameters(resolve("%P_SUBJECT_ID%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql52.addParameters(resolve("%CURR_SUBJECT_ID_S%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql52.addParameters(resolve("%clanguage%",ESCAPING.NONE),Sql.InOutType.IN);
						// xam_displaytype is listed beside the function result and narrowed by the
						// displaytype_id condition in WHERE. context_questions receives context,
						// intake, subject, current subject and language, in that order.
						lSql52.append("xam_displaytype d,xam_intakes.context_questions(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),?) mq\n");
						// Each question is tied to the data context of its own context, and only
						// data-type contexts are kept. That context id is what Q_INSTANCE_ID and
						// the path join use.
						lSql52.append("join xam_context_question cd on cd.question_id = mq.question_id and cd.context_id=xam_contexts.get_data_context(mq.context_id)\n");
						lSql52.append("join xam_contexts.context_list(null) c on c.context_id = cd.context_id and c.contexttype_id =xam_contexts.datatype()\n");
						lSql52.addParameters(resolve("%P_INSTANCE_ID%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql52.append("left join xam_instances.get_instance_path_as_table(kp_util.sanatizenumber(?)) i on i.context_id = c.context_id\n");
						lSql52.append("left join xam_tag t on t.tag_id = cd.tag_id\n");
						lSql52.append("where mq.displaytype_id = d.DISPLAYTYPE_ID\n");
						lSql52.addParameters(resolve("%ROLE_POS%",ESCAPING.NONE),Sql.InOutType.IN);
						// Questions whose RIGHTS_VIEW lacks the role bit are left out entirely.
						lSql52.append("AND bitand(cast(mq.RIGHTS_VIEW as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) != 0\n");
						// Sorted by display order, then by set order with null set orders ahead of
						// numbered ones.
						lSql52.append("ORDER BY mq.DISPLAY_ORDER, mq.SET_ORDER NULLS FIRST\n");
						lSql52.finish();
				
					}

					{
						// Most recent intake (by intake_date) with dirty_flag -1 for this subject
						// and context, filled in by the current user. When one is found,
						// TMP_INTAKE_ID makes the answer and file queries read from it.
						Sql lSql53 = newSql();
						lSql53.start();
						lSql53.append("select\n");
						lSql53.append("intake_id TMP_INTAKE_ID\n");
						lSql53.append("from xam_intake\n");
						lSql53.addParameters(resolve("%P_SUBJECT_ID%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql53.append("where subject_id = kp_util.sanatizenumber(?)\n");
						lSql53.addParameters(resolve("%P_CONTEXT_ID%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql53.append("and context_id = kp_util.sanatizenumber(?)\n");
						lSql53.append("and dirty_flag = -1\n");
						lSql53.addParameters(resolve("%CURR_SUBJECT_ID_S%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql53.append("and filling_subject_id = kp_util.sanatizenumber(?)\n");
						lSql53.append("order by intake_date desc\n");
						lSql53.append("limit 1\n");
						lSql53.finish();
				
					}
					{
						Sql lSql54 = newSql();
						lSql54.setId("comments");
						lSql54.start();
						lSql54.append("SELECT\n");
						lSql54.append("q.QUESTION_ID COMMENT_ID\n");
						lSql54.append("FROM XAM_QUESTION q\n");
						// Starting with 1=0 lets each questions row append "or q.QUESTION_ID = ?"
						// uniformly. With no questions, the condition stays false and no comment
						// rows come back.
						lSql54.append("WHERE (1=0\n");
						// This Loop only builds SQL text, adding one marker and one parameter per
						// questions row.
						Loop lSqlLoop220Loop = newLoop();
						lSqlLoop220Loop.setOver("questions");
						lSqlLoop220Loop.start();
						while (lSqlLoop220Loop.isTrue())
						{
							lSql54.addParameters(resolve("%QUESTION_ID%",ESCAPING.NONE),Sql.InOutType.IN);
							lSql54.append("or q.QUESTION_ID = kp_util.sanatizenumber(?)\n");
						}
						lSql54.append(")\n");
						lSql54.addParameters(resolve("%QT_COMMENT%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql54.append("AND q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?)\n");
						lSql54.finish();
				
					}
					// Each comment question gets a text file with id and filename
					// comment_<COMMENT_ID>. dialogSection loops over that id and prints its
					// CONTENT in place of the question text.
					Loop lLoop56 = newLoop();
					lLoop56.setOver("comments");
					lLoop56.start();
					while (lLoop56.isTrue())
					{
						{
							Textfile lTextfile55 = newTextfile();
							lTextfile55.setId("comment_" + resolve("%COMMENT_ID%",ESCAPING.NONE) + "");
							lTextfile55.setFilename("comment_" + resolve("%COMMENT_ID%",ESCAPING.NONE) + "");
							lTextfile55.start();
							lTextfile55.finish();
				
						}
					}
					lLoop56.finish();
					{
						// Same OR-chain pattern, keeping questions of type single_sel or multi_sel
						// as SELECTION_ID rows.
						Sql lSql57 = newSql();
						lSql57.setId("sel_questions");
						lSql57.start();
						lSql57.append("SELECT\n");
						lSql57.append("q.QUESTION_ID SELECTION_ID\n");
						lSql57.append("FROM XAM_QUESTION q\n");
						lSql57.append("WHERE (1=0\n");
						Loop lSqlLoop222Loop = newLoop();
						lSqlLoop222Loop.setOver("questions");
						lSqlLoop222Loop.start();
						while (lSqlLoop222Loop.isTrue())
						{
							lSql57.addParameters(resolve("%QUESTION_ID%",ESCAPING.NONE),Sql.InOutType.IN);
							lSql57.append("or q.QUESTION_ID = kp_util.sanatizenumber(?)\n");
						}
						lSql57.append(")\n");
						lSql57.addParameters(resolve("%QT_SINGLE_SEL%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql57.addParameters(resolve("%QT_MULTI_SEL%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql57.append("AND (q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) or q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?))\n");
						lSql57.finish();
				
					}
					Loop lLoop59 = newLoop();
					lLoop59.setOver("sel_questions");
					lLoop59.start();
					while (lLoop59.isTrue())
					{
						{
							Sql lSql58 = newSql();
							// One option row set per selection question, named
							// <SELECTION_ID>_questionanswers (e.g. 17_questionanswers), which
							// dialogSection opens by the same name.
							lSql58.setId("" + resolve("%SELECTION_ID%",ESCAPING.NONE) + "_questionanswers");
							lSql58.start();
							lSql58.append("select\n");
							lSql58.append("q.questionanswer_id \"ANSWER_ID_S\",\n");
							// The clanguage translation wins when present; otherwise the left join
							// yields null and nvl falls back to the base value.
							lSql58.append("nvl(ql.questionanswer_value, q.questionanswer_value) \"ANSWER_VALUE_S\",\n");
							lSql58.append("CASE WHEN\n");
							lSql58.append("q.QUESTIONANSWER_HASMANUALINPUT = 1 then 'true' else 'false'\n");
							lSql58.append("END \"ANSWER_HASMANUALINPUT_S\"\n");
							lSql58.append("from xam_questionanswer q\n");
							lSql58.addParameters(resolve("%clanguage%",ESCAPING.NONE),Sql.InOutType.IN);
							lSql58.append("left outer join xam_questionanswer_lang ql on ql.questionanswer_id = q.questionanswer_id and ql.lang = ?\n");
							lSql58.addParameters(resolve("%SELECTION_ID%",ESCAPING.NONE),Sql.InOutType.IN);
							lSql58.append("where q.question_id = kp_util.sanatizenumber(?)\n");
							lSql58.append("ORDER BY q.QUESTION_ID,q.QUESTIONANSWER_ORDER, q.QUESTIONANSWER_ID, q.QUESTIONANSWER_VALUE\n");
							lSql58.finish();
				
						}
					}
					lLoop59.finish();
					{
						// Questions of type single_sel_q, whose options come from a named set
						// rather than fixed answers.
						Sql lSql60 = newSql();
						lSql60.setId("sel_queries");
						lSql60.start();
						lSql60.append("SELECT\n");
						lSql60.append("q.QUESTION_ID SELECTION_ID\n");
						lSql60.append("FROM XAM_QUESTION q\n");
						lSql60.append("WHERE (1=0\n");
						Loop lSqlLoop225Loop = newLoop();
						lSqlLoop225Loop.setOver("questions");
						lSqlLoop225Loop.start();
						while (lSqlLoop225Loop.isTrue())
						{
							lSql60.addParameters(resolve("%QUESTION_ID%",ESCAPING.NONE),Sql.InOutType.IN);
							lSql60.append("or q.QUESTION_ID = kp_util.sanatizenumber(?)\n");
						}
						lSql60.append(")\n");
						lSql60.addParameters(resolve("%QT_SINGLE_SEL_Q%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql60.append("AND q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?)\n");
						lSql60.finish();
				
					}
					Loop lLoop63 = newLoop();
					lLoop63.setOver("sel_queries");
					lLoop63.start();
					while (lLoop63.isTrue())
					{
						{
							Sql lSql61 = newSql();
							lSql61.setId("" + resolve("%SELECTION_ID%",ESCAPING.NONE) + "_queryanswers");
							lSql61.start();
							lSql61.append("SELECT\n");
							// Option value is RES_ID^^RES_VALUE, so id 8 with value "North" gives
							// "8^^North". Stored answers of this type use the same layout in
							// CONTENT_S.
							lSql61.append("RES_ID ||'^^'||RES_VALUE \"ANSWER_ID_S\",\n");
							lSql61.append("RES_VALUE \"ANSWER_VALUE_S\",\n");
							lSql61.append("'false' \"ANSWER_HASMANUALINPUT_S\"\n");
							lSql61.addParameters(resolve("%SELECTION_ID%",ESCAPING.NONE),Sql.InOutType.IN);
							lSql61.addParameters(resolve("%P_SUBJECT_ID%",ESCAPING.NONE),Sql.InOutType.IN);
							lSql61.addParameters(resolve("%THIS_USER_ID%",ESCAPING.NONE),Sql.InOutType.IN);
							lSql61.addParameters(resolve("%clanguage%",ESCAPING.NONE),Sql.InOutType.IN);
							lSql61.append("FROM xam_named_set.getvalues(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?), ?)\n");
							lSql61.finish();
				
						}
						{
							// Links this question's source attributes to target questions in
							// P_CONTEXT_ID, stored as <SELECTION_ID>_querymapping.
							Sql lSql62 = newSql();
							lSql62.setId("" + resolve("%SELECTION_ID%",ESCAPING.NONE) + "_querymapping");
							lSql62.start();
							lSql62.append("SELECT\n");
							lSql62.append("cqm.target_question_id,\n");
							lSql62.append("cqm.source_attr\n");
							lSql62.append("FROM xam_context_question_mapping cqm\n");
							lSql62.append("WHERE\n");
							lSql62.addParameters(resolve("%SELECTION_ID%",ESCAPING.NONE),Sql.InOutType.IN);
							lSql62.append("cqm.question_id=kp_util.sanatizenumber(?) AND\n");
							lSql62.addParameters(resolve("%P_CONTEXT_ID%",ESCAPING.NONE),Sql.InOutType.IN);
							lSql62.append("cqm.context_id=kp_util.sanatizenumber(?)\n");
							lSql62.finish();
				
						}
					}
					lLoop63.finish();
					// Per-question pass that sets default values and loads answers and text files.
					// Inside it, QUESTION_ID, QUESTIONTYPE_ID and QUESTION_MULTIPLE refer to the
					// current questions row.
					Loop lLoop80 = newLoop();
					lLoop80.setOver("questions");
					lLoop80.start();
					while (lLoop80.isTrue())
					{
						// %%TAG%_t% resolves in two steps: the question's tag names a variable, so
						// tag "city" reads %city_t%. A non-empty tagged value becomes
						// <QUESTION_ID>_DEFAULTVALUE; otherwise the query's DEFAULT_VALUE is used.
						if (!resolve("%%TAG%_t%").isEmpty())
						{
							Assign lAssign64 = newAssign();
							lAssign64.start();
							lAssign64.assign("" + resolve("%QUESTION_ID%",ESCAPING.NONE) + "_DEFAULTVALUE","" + resolve("%%TAG%_t%",ESCAPING.NONE) + "");
							lAssign64.finish();
				
						}
						else
						{
							{
								Assign lAssign65 = newAssign();
								lAssign65.start();
								lAssign65.assign("" + resolve("%QUESTION_ID%",ESCAPING.NONE) + "_DEFAULTVALUE","" + resolve("%DEFAULT_VALUE%",ESCAPING.NONE) + "");
								lAssign65.finish();
					
							}
						}
						// Answer source, in order: the temporary intake when one exists and the
						// form is neither read-only nor history. Next, for a question not marked
						// multiple with empty P_HISTORY, the latest answers from
						// XAM_GRID.GET_ANSWERS. Otherwise, the answers of P_INTAKE_ID. All three
						// produce <QUESTION_ID>_answers with the same columns.
						if (!resolve("%TMP_INTAKE_ID%").equals("") && !resolve("%P_READONLY%").equals("true") && !resolve("%P_HISTORY%").equals("true"))
						{
							{
								Sql lSql66 = newSql();
								lSql66.setId("" + resolve("%QUESTION_ID%",ESCAPING.NONE) + "_answers");
								lSql66.start();
								lSql66.append("SELECT\n");
								lSql66.append("INTAKE_ANSWER_ID\t\t\"INTAKE_ANSWER_ID_S\",\n");
								lSql66.append("CASE\n");
								lSql66.addParameters(resolve("%QT_SINGLE_SEL_Q%",ESCAPING.NONE),Sql.InOutType.IN);
								// CONTENT_S for single_sel_q and file answers is number^^text, so
								// 42 and "Report" give "42^^Report". Other types take the first
								// non-null of option id, number, date as DD-MM-YYYY, and text.
								lSql66.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
								lSql66.addParameters(resolve("%QT_FILE%",ESCAPING.NONE),Sql.InOutType.IN);
								lSql66.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
								lSql66.append("WHEN QUESTIONANSWER_ID IS NOT NULL THEN TO_CHAR(QUESTIONANSWER_ID)\n");
								lSql66.append("WHEN ANSWER_NUMBER IS NOT NULL THEN TO_CHAR(ANSWER_NUMBER)\n");
								lSql66.append("WHEN ANSWER_DATE IS NOT NULL THEN TO_CHAR(ANSWER_DATE, 'DD-MM-YYYY')\n");
								lSql66.append("ELSE ANSWER_TEXT\n");
								lSql66.append("END\t\t\t\t\t\t\"CONTENT_S\",\n");
								lSql66.append("ANSWER_TEXT\t\t\t\t\"TEXT_S\",\n");
								// Answers without a set sequence count as group 1.
								lSql66.append("NVL(SET_SEQUENCE,to_number('1')) \t\t\t\"CONTENT_SEQ_S\",\n");
								lSql66.append("CASE\n");
								lSql66.addParameters(resolve("%QT_TEXT%",ESCAPING.NONE),Sql.InOutType.IN);
								lSql66.addParameters(resolve("%QT_ASSESSMENT%",ESCAPING.NONE),Sql.InOutType.IN);
								// Text and assessment answers name their content file
								// <INTAKE_ANSWER_ID>_xam_intake_answer; assessments also name a
								// _clean file in DIFFCONTENT_S.
								lSql66.append("WHEN ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) OR ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ia.INTAKE_ANSWER_ID || '_xam_intake_answer'\n");
								lSql66.append("END \t\t\t\t\t\"FILECONTENT_S\",\n");
								lSql66.append("CASE\n");
								lSql66.addParameters(resolve("%QT_ASSESSMENT%",ESCAPING.NONE),Sql.InOutType.IN);
								lSql66.append("WHEN ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ia.INTAKE_ANSWER_ID || '_xam_intake_answer_clean'\n");
								lSql66.append("END \t\t\t\t\t\"DIFFCONTENT_S\"\n");
								lSql66.append("FROM XAM_INTAKE_ANSWER ia\n");
								lSql66.addParameters(resolve("%TMP_INTAKE_ID%",ESCAPING.NONE),Sql.InOutType.IN);
								lSql66.append("WHERE ia.INTAKE_ID = kp_util.sanatizenumber(?)\n");
								lSql66.addParameters(resolve("%QUESTION_ID%",ESCAPING.NONE),Sql.InOutType.IN);
								lSql66.append("AND ia.QUESTION_ID = kp_util.sanatizenumber(?)\n");
								lSql66.finish();
					
							}
						}
						else
						{
							if (!resolve("%QUESTION_MULTIPLE%").equals("1") && resolve("%P_HISTORY%").equals(""))
							{
								{
									Sql lSql67 = newSql();
									lSql67.setId("" + resolve("%QUESTION_ID%",ESCAPING.NONE) + "_answers");
									lSql67.start();
									lSql67.append("SELECT\n");
									lSql67.append("INTAKE_ANSWER_ID\t\t\"INTAKE_ANSWER_ID_S\",\n");
									lSql67.append("CASE\n");
									lSql67.addParameters(resolve("%QT_SINGLE_SEL_Q%",ESCAPING.NONE),Sql.InOutType.IN);
									lSql67.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
									lSql67.addParameters(resolve("%QT_FILE%",ESCAPING.NONE),Sql.InOutType.IN);
									lSql67.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
									lSql67.append("WHEN QUESTIONANSWER_ID IS NOT NULL THEN TO_CHAR(QUESTIONANSWER_ID)\n");
									lSql67.append("WHEN ANSWER_NUMBER IS NOT NULL THEN TO_CHAR(ANSWER_NUMBER)\n");
									lSql67.append("WHEN ANSWER_DATE IS NOT NULL THEN TO_CHAR(ANSWER_DATE, 'DD-MM-YYYY')\n");
									lSql67.append("ELSE ANSWER_TEXT\n");
									lSql67.append("END\t\t\t\t\t\t\"CONTENT_S\",\n");
									lSql67.append("ANSWER_TEXT\t\t\t\t\"TEXT_S\",\n");
									lSql67.append("NVL(SET_SEQUENCE,to_number('1')) \t\t\t\"CONTENT_SEQ_S\",\n");
									lSql67.append("CASE\n");
									lSql67.addParameters(resolve("%QT_TEXT%",ESCAPING.NONE),Sql.InOutType.IN);
									lSql67.addParameters(resolve("%QT_ASSESSMENT%",ESCAPING.NONE),Sql.InOutType.IN);
									lSql67.append("WHEN ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) OR ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ia.INTAKE_ANSWER_ID || '_xam_intake_answer'\n");
									lSql67.append("END \t\t\t\t\t\"FILECONTENT_S\",\n");
									lSql67.append("CASE\n");
									lSql67.addParameters(resolve("%QT_ASSESSMENT%",ESCAPING.NONE),Sql.InOutType.IN);
									lSql67.append("WHEN ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ia.INTAKE_ANSWER_ID || '_xam_intake_answer_clean'\n");
									lSql67.append("END \t\t\t\t\t\"DIFFCONTENT_S\"\n");
									lSql67.addParameters(resolve("%P_SUBJECT_ID%",ESCAPING.NONE),Sql.InOutType.IN);
									lSql67.addParameters(resolve("%QUESTION_ID%",ESCAPING.NONE),Sql.InOutType.IN);
									lSql67.addParameters(resolve("%P_INSTANCE_ID%",ESCAPING.NONE),Sql.InOutType.IN);
									// 'last' asks GET_ANSWERS for the most recent answers of this
									// subject, question and instance.
									lSql67.append("FROM XAM_GRID.GET_ANSWERS(?,?,kp_util.sanatizenumber(?),'last') ia\n");
									lSql67.finish();
						
								}
							}
							else
							{
								{
									// Covers multiple-answer questions and history views by
									// reading the intake named in P_INTAKE_ID.
									Sql lSql68 = newSql();
									lSql68.setId("" + resolve("%QUESTION_ID%",ESCAPING.NONE) + "_answers");
									lSql68.start();
									lSql68.append("SELECT\n");
									lSql68.append("INTAKE_ANSWER_ID\t\t\"INTAKE_ANSWER_ID_S\",\n");
									lSql68.append("CASE\n");
									lSql68.addParameters(resolve("%QT_SINGLE_SEL_Q%",ESCAPING.NONE),Sql.InOutType.IN);
									lSql68.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
									lSql68.addParameters(resolve("%QT_FILE%",ESCAPING.NONE),Sql.InOutType.IN);
									lSql68.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
									lSql68.append("WHEN QUESTIONANSWER_ID IS NOT NULL THEN TO_CHAR(QUESTIONANSWER_ID)\n");
									lSql68.append("WHEN ANSWER_NUMBER IS NOT NULL THEN TO_CHAR(ANSWER_NUMBER)\n");
									lSql68.append("WHEN ANSWER_DATE IS NOT NULL THEN TO_CHAR(ANSWER_DATE, 'DD-MM-YYYY')\n");
									lSql68.append("ELSE ANSWER_TEXT\n");
									lSql68.append("END\t\t\t\t\t\t\"CONTENT_S\",\n");
									lSql68.append("ANSWER_TEXT\t\t\t\t\"TEXT_S\",\n");
									lSql68.append("NVL(SET_SEQUENCE,to_number('1')) \t\t\t\"CONTENT_SEQ_S\",\n");
									lSql68.append("CASE\n");
									lSql68.addParameters(resolve("%QT_TEXT%",ESCAPING.NONE),Sql.InOutType.IN);
									lSql68.addParameters(resolve("%QT_ASSESSMENT%",ESCAPING.NONE),Sql.InOutType.IN);
									lSql68.append("WHEN ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) OR ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ia.INTAKE_ANSWER_ID || '_xam_intake_answer'\n");
									lSql68.append("END \t\t\t\t\t\"FILECONTENT_S\",\n");
									lSql68.append("CASE\n");
									lSql68.addParameters(resolve("%QT_ASSESSMENT%",ESCAPING.NONE),Sql.InOutType.IN);
									lSql68.append("WHEN ia.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ia.INTAKE_ANSWER_ID || '_xam_intake_answer_clean'\n");
									lSql68.append("END \t\t\t\t\t\"DIFFCONTENT_S\"\n");
									lSql68.append("FROM XAM_INTAKE_ANSWER ia\n");
									lSql68.addParameters(resolve("%P_INTAKE_ID%",ESCAPING.NONE),Sql.InOutType.IN);
									lSql68.append("WHERE ia.INTAKE_ID = kp_util.sanatizenumber(?)\n");
									lSql68.addParameters(resolve("%QUESTION_ID%",ESCAPING.NONE),Sql.InOutType.IN);
									lSql68.append("AND ia.QUESTION_ID = kp_util.sanatizenumber(?)\n");
									lSql68.finish();
						
								}
							}
						}
						// Same three-way source choice as for the answers, now listing text and
						// assessment answers that own a content file, under the id files.
						if (!resolve("%TMP_INTAKE_ID%").equals("") && !resolve("%P_READONLY%").equals("true") && !resolve("%P_HISTORY%").equals("true"))
						{
							{
								Sql lSql69 = newSql();
								lSql69.setId("files");
								lSql69.start();
								lSql69.append("SELECT\n");
								lSql69.append("INTAKE_ANSWER_ID,INTAKE_ANSWER_FILE\n");
								lSql69.append("FROM XAM_INTAKE_ANSWER\n");
								lSql69.addParameters(resolve("%TMP_INTAKE_ID%",ESCAPING.NONE),Sql.InOutType.IN);
								lSql69.append("where INTAKE_ID = kp_util.sanatizenumber(?)\n");
								lSql69.addParameters(resolve("%QT_TEXT%",ESCAPING.NONE),Sql.InOutType.IN);
								lSql69.addParameters(resolve("%QT_ASSESSMENT%",ESCAPING.NONE),Sql.InOutType.IN);
								lSql69.append("and (QUESTIONTYPE_ID = kp_util.sanatizenumber(?) OR QUESTIONTYPE_ID = kp_util.sanatizenumber(?))\n");
								lSql69.finish();
					
							}
						}
						else
						{
							if (!resolve("%QUESTION_MULTIPLE%").equals("1") && resolve("%P_HISTORY%").equals(""))
							{
								{
									Sql lSql70 = newSql();
									lSql70.setId("files");
									lSql70.start();
									lSql70.append("SELECT\n");
									lSql70.append("INTAKE_ANSWER_ID,INTAKE_ANSWER_FILE\n");
									lSql70.addParameters(resolve("%P_SUBJECT_ID%",ESCAPING.NONE),Sql.InOutType.IN);
									lSql70.addParameters(resolve("%QUESTION_ID%",ESCAPING.NONE),Sql.InOutType.IN);
									lSql70.addParameters(resolve("%P_INSTANCE_ID%",ESCAPING.NONE),Sql.InOutType.IN);
									lSql70.append("FROM XAM_GRID.GET_ANSWERS(?, ?,kp_util.sanatizenumber(?), 'last')\n");
									lSql70.addParameters(resolve("%QT_TEXT%",ESCAPING.NONE),Sql.InOutType.IN);
									lSql70.addParameters(resolve("%QT_ASSESSMENT%",ESCAPING.NONE),Sql.InOutType.IN);
									lSql70.append("WHERE  (QUESTIONTYPE_ID = kp_util.sanatizenumber(?) OR QUESTIONTYPE_ID = kp_util.sanatizenumber(?))\n");
									lSql70.finish();
						
								}
							}
							else
							{
								{
									Sql lSql71 = newSql();
									lSql71.setId("files");
									lSql71.start();
									lSql71.append("SELECT\n");
									lSql71.append("INTAKE_ANSWER_ID,INTAKE_ANSWER_FILE\n");
									lSql71.append("FROM XAM_INTAKE_ANSWER\n");
									lSql71.addParameters(resolve("%P_INTAKE_ID%",ESCAPING.NONE),Sql.InOutType.IN);
									lSql71.append("where INTAKE_ID = kp_util.sanatizenumber(?)\n");
									lSql71.addParameters(resolve("%QT_TEXT%",ESCAPING.NONE),Sql.InOutType.IN);
									lSql71.addParameters(resolve("%QT_ASSESSMENT%",ESCAPING.NONE),Sql.InOutType.IN);
									lSql71.append("and (QUESTIONTYPE_ID = kp_util.sanatizenumber(?) OR QUESTIONTYPE_ID = kp_util.sanatizenumber(?))\n");
									lSql71.finish();
						
								}
							}
						}
						// Each file row is loaded as a Textfile with id
						// <INTAKE_ANSWER_ID>_content, which dialogSection reads back through
						// INTAKE_ANSWER_ID_S.
						Loop lLoop73 = newLoop();
						lLoop73.setOver("files");
						lLoop73.start();
						while (lLoop73.isTrue())
						{
							{
								Textfile lTextfile72 = newTextfile();
								lTextfile72.setId("" + resolve("%INTAKE_ANSWER_ID%",ESCAPING.NONE) + "_content");
								lTextfile72.setFilename("" + resolve("%INTAKE_ANSWER_FILE%",ESCAPING.NONE) + "_xam_intake_answer");
								lTextfile72.start();
								lTextfile72.finish();
								// Assessment answers also load their _clean file, under the id
								// <INTAKE_ANSWER_ID>_diffcontent.
								if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_ASSESSMENT%")))
								{
									Textfile lTextfile72b = newTextfile();
									lTextfile72b.setId("" + resolve("%INTAKE_ANSWER_ID%",ESCAPING.NONE) + "_diffcontent");
									lTextfile72b.setFilename("" + resolve("%INTAKE_ANSWER_FILE%",ESCAPING.NONE) + "_xam_intake_answer_clean");
									lTextfile72b.start();
									lTextfile72b.finish();
								}
					
							}
						}
						lLoop73.finish();
						// File questions look up title, document id, storage name and size in
						// gen_document for each of their answers.
						if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_FILE%")))
						{
							Loop lLoop78 = newLoop();
							lLoop78.setOver("" + resolve("%QUESTION_ID%") + "_answers");
							lLoop78.start();
							while (lLoop78.isTrue())
							{
								{
									Sql lSql74 = newSql();
									// Store-as "assign" turns the result row into a variable named
									// by keyval: QUESTION_ID 17 yields 17_filename, 17_fileid,
									// 17_storageid and 17_filesize across these four queries.
									lSql74.setStoreAs("assign");
									lSql74.start();
									lSql74.addParameters(resolve("%QUESTION_ID%",ESCAPING.NONE),Sql.InOutType.IN);
									lSql74.addParameters(resolve("%CONTENT_S%",ESCAPING.NONE),Sql.InOutType.IN);
									// The pattern captures the digits before "^^" in CONTENT_S, so
									// "42^^Report" looks up doc_id 42. The doubled Java
									// backslashes reach the database as \^, which makes the carets
									// literal.
									lSql74.append("select ?|| '_filename' keyval, title from gen_document where doc_id=kp_util.sanatizenumber(substring(? from '([0-9]+)\\^\\^'))\n");
									lSql74.finish();
						
								}
								{
									Sql lSql75 = newSql();
									lSql75.setStoreAs("assign");
									lSql75.start();
									lSql75.addParameters(resolve("%QUESTION_ID%",ESCAPING.NONE),Sql.InOutType.IN);
									lSql75.addParameters(resolve("%CONTENT_S%",ESCAPING.NONE),Sql.InOutType.IN);
									lSql75.append("select ?|| '_fileid' keyval, doc_id from gen_document where doc_id=kp_util.sanatizenumber(substring(? from '([0-9]+)\\^\\^'))\n");
									lSql75.finish();
						
								}
								{
									Sql lSql76 = newSql();
									lSql76.setStoreAs("assign");
									lSql76.start();
									lSql76.addParameters(resolve("%QUESTION_ID%",ESCAPING.NONE),Sql.InOutType.IN);
									lSql76.addParameters(resolve("%CONTENT_S%",ESCAPING.NONE),Sql.InOutType.IN);
									lSql76.append("select ?|| '_storageid' keyval, name from gen_document where doc_id=kp_util.sanatizenumber(substring(? from '([0-9]+)\\^\\^'))\n");
									lSql76.finish();
						
								}
								{
									Sql lSql77 = newSql();
									lSql77.setStoreAs("assign");
									lSql77.start();
									lSql77.addParameters(resolve("%QUESTION_ID%",ESCAPING.NONE),Sql.InOutType.IN);
									lSql77.addParameters(resolve("%CONTENT_S%",ESCAPING.NONE),Sql.InOutType.IN);
									lSql77.append("select ?|| '_filesize' keyval, size from gen_document where doc_id=kp_util.sanatizenumber(substring(? from '([0-9]+)\\^\\^'))\n");
									lSql77.finish();
						
								}
							}
							lLoop78.finish();
							// Without a filename, the answers row set is replaced by a single
							// placeholder row. Its CONTENT_S is the value from
							// gen_documents.get_next_docid followed by "^^", e.g. "501^^".
							if (resolve("%%QUESTION_ID%_filename%").equals(""))
							{
								{
									Sql lSql79 = newSql();
									lSql79.setId("" + resolve("%QUESTION_ID%",ESCAPING.NONE) + "_answers");
									lSql79.start();
									lSql79.append("select null \"INTAKE_ANSWER_ID_S\",\n");
									lSql79.append("x || '^^' \"CONTENT_S\",\n");
									lSql79.append("null \"TEXT_S\",\n");
									lSql79.append("1 \"CONTENT_SEQ_S\",\n");
									lSql79.append("null \"FILECONTENT_S\",\n");
									lSql79.append("null \"DIFFCONTENT_S\"\n");
									lSql79.append("from gen_documents.get_next_docid() x\n");
									lSql79.finish();
						
								}
							}
						}
					}
					lLoop80.finish();
				}
			}
			{
				// Labels for the header name (P_DATA_LABEL) and the view; this query runs whatever
				// the permission and redirect outcome.
				Sql lSql81 = newSql();
				lSql81.start();
				lSql81.addParameters(resolve("%P_CONTEXT_ID%",ESCAPING.NONE),Sql.InOutType.IN);
				lSql81.addParameters(resolve("%P_INSTANCE_ID%",ESCAPING.NONE),Sql.InOutType.IN);
				lSql81.append("SELECT p_data_label, p_view_label FROM xam_instances.get_dialog_labels(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?));\n");
				lSql81.finish();
		
			}
			break;
		}
		}
	}

	/**
	 * Prints the form as a tagged document from what loadSection produced; no query runs here.
	 * Order: root tag, then, when access is allowed, the context header, one definition block per
	 * question, and one instances block holding each question's answers.
	 */
	@Override
	protected void dialogSection()
	{
		// RoleProtected session.
		iAuthRoles = getAnnotation("role");
		
		// Same role gate as in loadSection, evaluated again so nothing is printed for a role that
		// fails it.
		if (iAuthRoles != null)
		{
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			
			if (lRole == null || lRole.equals(""))
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}

			if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		
		iLanguageIdx = getLanguageIdx(cLanguages);
		{
			// name comes from P_DATA_LABEL and css from the variable named <cmode>_CSS; base gets
			// a trailing slash appended.
			print("<json revision=\"" + "$Revision: 1.1 $" + "\" name=\"" + resolve("%P_DATA_LABEL%") + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
		}

		// Same access rule as in loadSection, using the AUTH_* flags loaded there. When it fails,
		// the output is only the root tag pair.
		if ((resolve("%P_READONLY%").equals("true") && "1".equals(resolve("%AUTH_READ%"))) || (!resolve("%P_READONLY%").equals("true") && ((resolve("%P_ACTION%").equals("add") && "1".equals(resolve("%AUTH_CREATE%"))) || (resolve("%P_ACTION%").equals("edit") && "1".equals(resolve("%AUTH_UPDATE%"))))))
		{
			{
				// Header values come from the context row loaded under stmt_10.
				print("<context>");
			}
			{
				print("<context_id>");
			}
			{
				print("" + resolve("%CONTEXT_ID%") + "");
			}
			{
				print("</context_id>");
			}
			{
				print("<context_code>");
			}
			{
				print("" + resolve("%CONTEXT_CODE%") + "");
			}
			{
				print("</context_code>");
			}
			{
				print("<context_name>");
			}
			{
				print("" + resolve("%CONTEXT_NAME%") + "");
			}
			{
				print("</context_name>");
			}
			// Definition pass: one attrs block per questions row, in the query's display order.
			Loop lLoop117 = newLoop();
			lLoop117.setOver("questions");
			lLoop117.start();
			while (lLoop117.isTrue())
			{
				{
					print("<attrs>");
				}
				{
					print("<question_id>");
				}
				{
					print("" + resolve("%QUESTION_ID%") + "");
				}
				{
					print("</question_id>");
				}
				{
					print("<question_text>");
				}
				// Comment questions print the content of their comment_<QUESTION_ID> text file
				// instead of QUESTION_TEXT.
				if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_COMMENT%")))
				{
					Loop lLoop95 = newLoop();
					lLoop95.setOver("comment_" + resolve("%QUESTION_ID%") + "");
					lLoop95.start();
					while (lLoop95.isTrue())
					{
						{
							print("" + resolve("%CONTENT%") + "");
						}
					}
					lLoop95.finish();
				}
				else
				{
					{
						print("" + resolve("%QUESTION_TEXT%") + "");
					}
				}
				{
					print("</question_text>");
				}
				{
					print("<display_type>");
				}
				{
					print("<code>");
				}
				{
					// code is QUESTION_DISPLAY and validation is the QUESTION_FORMAT string built
					// by the question query.
					print("" + resolve("%QUESTION_DISPLAY%") + "");
				}
				{
					print("</code>");
				}
				{
					print("<validation>");
				}
				{
					print("" + resolve("%QUESTION_FORMAT%") + "");
				}
				{
					print("</validation>");
				}
				{
					print("</display_type>");
				}
				{
					print("<required>");
				}
				{
					print("" + resolve("%QUESTION_REQUIRED%") + "");
				}
				{
					print("</required>");
				}
				{
					print("<default>");
				}
				{
					print("" + resolve("%DEFAULT_VALUE%") + "");
				}
				{
					print("</default>");
				}
				{
					print("<maxlength>");
				}
				{
					print("" + resolve("%QUESTION_MAXLENGTH%") + "");
				}
				{
					print("</maxlength>");
				}
				// Fixed options come from the <QUESTION_ID>_questionanswers rows; elseItem marks
				// an option that accepts manual input.
				if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SINGLE_SEL%")) || resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_MULTI_SEL%")))
				{
					Loop lLoop109 = newLoop();
					lLoop109.setOver("" + resolve("%QUESTION_ID%") + "_questionanswers");
					lLoop109.start();
					while (lLoop109.isTrue())
					{
						{
							print("<option value=\"" + resolve("%ANSWER_ID_S%") + "\" label=\"" + resolve("%ANSWER_VALUE_S%") + "\" elseItem=\"" + resolve("%ANSWER_HASMANUALINPUT_S%") + "\">");
						}
						{
							print("</option>");
						}
					}
					lLoop109.finish();
				}
				// Named-set questions start with an empty option, then list their
				// <QUESTION_ID>_queryanswers rows.
				if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SINGLE_SEL_Q%")))
				{
					{
						print("<option value=\"\" label=\"\" elseItem=\"false\">");
					}
					{
						print("</option>");
					}
				}
				if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SINGLE_SEL_Q%")))
				{
					Loop lLoop112 = newLoop();
					lLoop112.setOver("" + resolve("%QUESTION_ID%") + "_queryanswers");
					lLoop112.start();
					while (lLoop112.isTrue())
					{
						{
							print("<option value=\"" + resolve("%ANSWER_ID_S%") + "\" label=\"" + resolve("%ANSWER_VALUE_S%") + "\" elseItem=\"" + resolve("%ANSWER_HASMANUALINPUT_S%") + "\">");
						}
						{
							print("</option>");
						}
					}
					lLoop112.finish();
				}
				// File questions add the <QUESTION_ID>_filename variable set during loading, plus
				// DOCSTORE_BASE.
				if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_FILE%")))
				{
					{
						print("<filename>");
					}
					{
						print("" + resolve("%%QUESTION_ID%_filename%") + "");
					}
					{
						print("</filename>");
					}
					{
						print("<docStoreBase>");
					}
					{
						print("" + resolve("%DOCSTORE_BASE%") + "");
					}
					{
						print("</docStoreBase>");
					}
				}
				{
					print("</attrs>");
				}
			}
			lLoop117.finish();
			{
				// Instance pass: instance and subject ids, then each question's stored answers.
				print("<instances>");
			}
			{
				print("<instance_id>");
			}
			{
				print("" + resolve("%P_INSTANCE_ID%") + "");
			}
			{
				print("</instance_id>");
			}
			{
				print("<subject_id>");
			}
			{
				print("" + resolve("%P_SUBJECT_ID%") + "");
			}
			{
				print("</subject_id>");
			}
			Loop lLoop135 = newLoop();
			lLoop135.setOver("questions");
			lLoop135.start();
			while (lLoop135.isTrue())
			{
				{
					print("<attrs>");
				}
				{
					print("<question_id>");
				}
				{
					print("" + resolve("%QUESTION_ID%") + "");
				}
				{
					print("</question_id>");
				}
				// Iterates the <QUESTION_ID>_answers rows, which for a file question may be the
				// single placeholder row.
				Loop lLoop134 = newLoop();
				lLoop134.setOver("" + resolve("%QUESTION_ID%") + "_answers");
				lLoop134.start();
				while (lLoop134.isTrue())
				{
					{
						// group_order carries CONTENT_SEQ_S, which is 1 for answers without a set
						// sequence.
						print("<content group_order=\"" + resolve("%CONTENT_SEQ_S%") + "\">");
					}
					// Text and assessment answers print their file content from
					// <INTAKE_ANSWER_ID_S>_content; other types print CONTENT_S directly.
					if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_TEXT%")) || resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_ASSESSMENT%")))
					{
						Loop lLoop128 = newLoop();
						lLoop128.setOver("" + resolve("%INTAKE_ANSWER_ID_S%") + "_content");
						lLoop128.start();
						while (lLoop128.isTrue())
						{
							{
								print("" + resolve("%CONTENT%") + "");
							}
						}
						lLoop128.finish();
					}
					else
					{
						{
							print("" + resolve("%CONTENT_S%") + "");
						}
					}
					{
						print("</content>");
					}
					// Assessment answers also print their _diffcontent file, placed after the
					// closing content tag.
					if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_ASSESSMENT%")))
					{
						Loop lLoop131 = newLoop();
						lLoop131.setOver("" + resolve("%INTAKE_ANSWER_ID_S%") + "_diffcontent");
						lLoop131.start();
						while (lLoop131.isTrue())
						{
							{
								print("" + resolve("%CONTENT%") + "");
							}
						}
						lLoop131.finish();
					}
					{
						// elseContent repeats CONTENT_S as its id and holds the answer text, e.g.
						// id "42^^Report" with text "Report".
						print("<elseContent id=\"" + resolve("%CONTENT_S%") + "\">");
					}
					{
						print("" + resolve("%TEXT_S%") + "");
					}
					{
						print("</elseContent>");
					}
				}
				lLoop134.finish();
				{
					print("</attrs>");
				}
			}
			lLoop135.finish();
			{
				print("</instances>");
			}
			{
				print("</context>");
			}
		}
		{
			// The closing root tag is printed on every path that reaches here, matching the
			// opening tag.
			print("</json>");
		}
	}

	/**
	 * Handles the save, tmpsave and save_and_next targets. Posted fields go into XAM_TMP_ANSWER
	 * under a transaction id and are committed. On save, xam_process.process applies them, and any
	 * P_RESULT other than "0" rolls back and redirects to the error dialog. Text and assessment
	 * answers are then written to files named by new file pointers. The request ends with a
	 * redirect to endstream or to the next task.
	 */
	@Override
	protected void submitSection()
	{
		// RoleProtected session.
		iAuthRoles = getAnnotation("role");
		
		// Same role gate, checked before anything is written.
		if (iAuthRoles != null)
		{
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			
			if (lRole == null || lRole.equals(""))
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}

			if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		
		iLanguageIdx = getLanguageIdx(cLanguages);
		// save_and_next is handled as a save. The original target is kept in org_target and target
		// becomes "save", so the save checks below, which test getTarget(), run for it. org_target
		// later triggers the next-task step.
		if (",save_and_next,".contains("," + getTarget() + ","))
		{
			Assign lAssign136 = newAssign();
			lAssign136.start();
			lAssign136.assign("org_target","" + resolve("%target%",ESCAPING.NONE) + "");
			lAssign136.assign("target","save");
			lAssign136.finish();

		}
		{
			// Type ids are queried again under questiontypes_s. This section uses QT_TEXT and
			// QT_ASSESSMENT to pick the answers stored as files.
			Sql lSql137 = newSql();
			lSql137.setId("questiontypes_s");
			lSql137.start();
			lSql137.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
			lSql137.finish();
	
		}
		{
			Sql lSql138 = newSql();
			lSql138.setId("questiontypes_s");
			lSql138.start();
			lSql138.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
			lSql138.finish();
	
		}
		{
			Sql lSql139 = newSql();
			lSql139.setId("questiontypes_s");
			lSql139.start();
			lSql139.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
			lSql139.finish();
	
		}
		{
			Sql lSql140 = newSql();
			lSql140.setId("questiontypes_s");
			lSql140.start();
			lSql140.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
			lSql140.finish();
	
		}
		{
			Sql lSql141 = newSql();
			lSql141.setId("questiontypes_s");
			lSql141.start();
			lSql141.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
			lSql141.finish();
	
		}
		{
			Sql lSql142 = newSql();
			lSql142.setId("questiontypes_s");
			lSql142.start();
			lSql142.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
			lSql142.finish();
	
		}
		{
			Sql lSql143 = newSql();
			lSql143.setId("questiontypes_s");
			lSql143.start();
			lSql143.append("SELECT QUESTIONTYPE_ID  \"QT_ASSESSMENT\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'assessment'\n");
			lSql143.finish();
	
		}
		{
			Sql lSql144 = newSql();
			lSql144.setId("questiontypes_s");
			lSql144.start();
			lSql144.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
			lSql144.finish();
	
		}
		{
			Sql lSql145 = newSql();
			lSql145.setId("questiontypes_s");
			lSql145.start();
			lSql145.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
			lSql145.finish();
	
		}
		{
			Sql lSql146 = newSql();
			lSql146.setId("questiontypes_s");
			lSql146.start();
			lSql146.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
			lSql146.finish();
	
		}
		{
			Sql lSql147 = newSql();
			lSql147.setId("questiontypes_s");
			lSql147.start();
			lSql147.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
			lSql147.finish();
	
		}
		{
			Sql lSql148 = newSql();
			lSql148.setId("questiontypes_s");
			lSql148.start();
			lSql148.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
			lSql148.finish();
	
		}
		{
			// Recomputes data, list and view context ids from the posted P_CONTEXT_ID or
			// P_CONTEXT_CODE, so permissions are again checked against the data context.
			Sql lSql150 = newSql();
			lSql150.start();
			lSql150.append("SELECT\n");
			lSql150.append("p_data_context_id,\n");
			lSql150.append("p_list_context_id,\n");
			lSql150.append("p_view_context_id\n");
			lSql150.addParameters(resolve("%P_CONTEXT_ID%",ESCAPING.NONE),Sql.InOutType.IN);
			lSql150.addParameters(resolve("%P_CONTEXT_CODE%",ESCAPING.NONE),Sql.InOutType.IN);
			lSql150.append("FROM xam_contexts.get_context_ids(kp_util.sanatizenumber(?), ?)\n");
			lSql150.finish();
	
		}
		{
			Assign lAssign151 = newAssign();
			lAssign151.start();
			lAssign151.assign("P_AUTH_CONTEXT_ID","" + resolve("%P_DATA_CONTEXT_ID%",ESCAPING.NONE) + "");
			lAssign151.finish();
	
		}
		{
			// Unlike the load phase, permissions here are requested for user and data context
			// only, with no instance id.
			Sql lSql152 = newSql();
			lSql152.setId("getauth_s");
			lSql152.start();
			lSql152.append("select\n");
			lSql152.append("auth_create,auth_read,auth_update,auth_inactive,auth_delete\n");
			lSql152.addParameters(resolve("%THIS_USER_ID%",ESCAPING.NONE),Sql.InOutType.IN);
			lSql152.addParameters(resolve("%P_AUTH_CONTEXT_ID%",ESCAPING.NONE),Sql.InOutType.IN);
			lSql152.append("FROM xam_contexts.get_permissions(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
			lSql152.finish();
	
		}
		// An interlinked add with create permission detaches the save from the current instance
		// and subject by setting both to the text "null".
		if (resolve("%P_INTERLINK%").equals("1") && resolve("%ACTION_F%").equals("add") && resolve("%auth_create%").equals("1"))
		{
			{
				Assign lAssign153 = newAssign();
				lAssign153.start();
				lAssign153.assign("P_INSTANCE_ID","null");
				lAssign153.finish();
	
			}
			{
				Assign lAssign154 = newAssign();
				lAssign154.start();
				lAssign154.assign("P_SUBJECT_ID","null");
				lAssign154.finish();
	
			}
		}
		// Write rule: "add" needs auth_create "1", and any other ACTION_F, including an empty one,
		// needs auth_update "1". Failing both only sets target to "notautorised" and skips every
		// write.
		if ((resolve("%ACTION_F%").equals("add") && resolve("%auth_create%").equals("1")) || (!resolve("%ACTION_F%").equals("add") && resolve("%auth_update%").equals("1")))
		{
			// CURR_SUBJECT_ID and FORM_ID come from the posted _F fields on both saving targets.
			if (",save,tmpsave,".contains("," + getTarget() + ","))
			{
				{
					Assign lAssign155 = newAssign();
					lAssign155.start();
					lAssign155.assign("CURR_SUBJECT_ID","" + resolve("%CURR_SUBJECT_ID_F%",ESCAPING.NONE) + "");
					lAssign155.assign("FORM_ID","" + resolve("%FORM_ID_F%",ESCAPING.NONE) + "");
					lAssign155.finish();
		
				}
			}
			// TMP_SAVE is 0 for a final save and 1 for a temporary one. P_ACTION_SHORT below is C
			// for add and U for edit, and is not set for any other action.
			if (",save,".contains("," + getTarget() + ","))
			{
				{
					Assign lAssign156 = newAssign();
					lAssign156.start();
					lAssign156.assign("TMP_SAVE","0");
					lAssign156.finish();
		
				}
			}
			if (",tmpsave,".contains("," + getTarget() + ","))
			{
				{
					Assign lAssign157 = newAssign();
					lAssign157.start();
					lAssign157.assign("TMP_SAVE","1");
					lAssign157.finish();
		
				}
			}
			if (resolve("%ACTION_F%").equals("add"))
			{
				{
					Assign lAssign158 = newAssign();
					lAssign158.start();
					lAssign158.assign("P_ACTION_SHORT","C");
					lAssign158.finish();
		
				}
			}
			else
			{
				if (resolve("%ACTION_F%").equals("edit"))
				{
					{
						Assign lAssign159 = newAssign();
						lAssign159.start();
						lAssign159.assign("P_ACTION_SHORT","U");
						lAssign159.finish();
			
					}
				}
			}

			// A transaction is created only when none was carried over in P_TRX_ID; it is created
			// with SESSIONID and the user id.
			if (resolve("%P_TRX_ID%").equals("") && ",save,tmpsave,".contains("," + getTarget() + ","))
			{
				{
					Sql lSql160 = newSql();
					lSql160.start();
					lSql160.append("select trx.P_TRX_ID\n");
					lSql160.addParameters(resolve("%SESSIONID%",ESCAPING.NONE),Sql.InOutType.IN);
					lSql160.addParameters(resolve("%THIS_USER_ID%",ESCAPING.NONE),Sql.InOutType.IN);
					lSql160.append("from xam_transactions.create_trx(?,  kp_util.sanatizenumber(?)) trx;\n");
					lSql160.finish();
		
				}
			}
			// FORM_F iterates the posted field names, and %%FORM_F%% resolves to the value of the
			// field currently named, so each posted field becomes one XAM_TMP_ANSWER row.
			Loop lLoop162 = newLoop();
			lLoop162.setOver("FORM_F");
			lLoop162.start();
			while (lLoop162.isTrue())
			{
				if (",save,tmpsave,".contains("," + getTarget() + ","))
				{
					{
						Sql lSql161 = newSql();
						lSql161.start();
						lSql161.append("INSERT INTO XAM_TMP_ANSWER\n");
						lSql161.append("(intake_id, answer, answer_else, set_sequence, question_id, instance_id, field_id, trx_id)\n");
						lSql161.append("VALUES\n");
						lSql161.append("(\n");
						lSql161.addParameters(resolve("%P_INTAKE_ID%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql161.append("kp_util.sanatizenumber(?),\n");
						lSql161.addParameters(resolve("%%FORM_F%%",ESCAPING.NONE),Sql.InOutType.IN);
						// Value cut to 256 characters, then split on "^^": the posted value
						// "42^^Report" stores "42" as answer.
						lSql161.append("kp_util.list_element(substr(?,1,256), 1,'^^'),\n");
						lSql161.addParameters(resolve("%%FORM_F%_else%",ESCAPING.NONE),Sql.InOutType.IN);
						// When kp_util.is_empty returns 0 for the field's _else companion, that
						// companion is stored as answer_else; otherwise the second ^^ element is,
						// "Report" in the example.
						lSql161.append("case when kp_util.is_empty(?) = 0\n");
						lSql161.addParameters(resolve("%%FORM_F%_else%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql161.append("then substr(?,1,256)\n");
						lSql161.addParameters(resolve("%%FORM_F%%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql161.append("else kp_util.list_element(substr(?,1,256), 2,'^^')\n");
						lSql161.append("end,\n");
						// set_sequence comes from the field's _ordergroup companion.
						lSql161.addParameters(resolve("%%FORM_F%_ordergroup%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql161.append("kp_util.sanatizenumber(?),\n");
						lSql161.addParameters(resolve("%FORM_F%",ESCAPING.NONE),Sql.InOutType.IN);
						// question_id is the last four characters of the field name, matched by
						// '....$', so field "N0_12-5678" gives 5678.
						lSql161.append("kp_util.sanatizenumber(substring(? from '....$')),\n");
						lSql161.addParameters(resolve("%P_INSTANCE_ID%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql161.append("kp_util.sanatizenumber(?),\n");
						// field_id keeps the whole field name.
						lSql161.addParameters(resolve("%FORM_F%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql161.append("?,\n");
						lSql161.addParameters(resolve("%P_TRX_ID%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql161.append("?\n");
						lSql161.append(")\n");
						lSql161.finish();
			
					}
				}
			}
			lLoop162.finish();
			// Commits the inserted rows before the processing call below.
			if (",save,tmpsave,".contains("," + getTarget() + ","))
			{
				{
					Sql lSql163 = newSql();
					lSql163.start();
					lSql163.append("COMMIT;\n");
					lSql163.finish();
		
				}
			}

			// Only a final save runs xam_process.process over the transaction; it returns P_RESULT
			// and NEW_INSTANCE_ID.
			if (",save,".contains("," + getTarget() + ","))
			{
				{
					Sql lSql164 = newSql();
					lSql164.start();
					lSql164.addParameters(resolve("%P_TRX_ID%",ESCAPING.NONE),Sql.InOutType.IN);
					lSql164.addParameters(resolve("%THIS_USER_ID%",ESCAPING.NONE),Sql.InOutType.IN);
					lSql164.addParameters(resolve("%P_INSTANCE_ID%",ESCAPING.NONE),Sql.InOutType.IN);
					lSql164.append("select P_RESULT, P_NEW_INSTANCE_ID NEW_INSTANCE_ID from xam_process.process(?, kp_util.sanatizenumber(?), kp_util.sanatizenumber(?));\n");
					lSql164.finish();
		
				}
			}

			// P_RESULT "4" is handled as not authorised: the target becomes notautorised, ROLLBACK
			// runs, and the request redirects to the xam.error dialog.
			if (resolve("%P_RESULT%").equals("4"))
			{
				{
					Assign lAssign165 = newAssign();
					lAssign165.start();
					lAssign165.assign("target","notautorised");
					lAssign165.finish();
		
				}
				{
					Sql lSql166 = newSql();
					lSql166.start();
					lSql166.append("ROLLBACK\n");
					lSql166.finish();
			
				}
				{
					Redirect lRedirect167 = newRedirect();
					lRedirect167.start();
					// Each value is URL-escaped; P_DIALOG carries the current cddid, and the trx
					// id is passed along.
					lRedirect167.append("cddid=xam.error&cmode=" + resolve("%cmode%",ESCAPING.URL) + "&P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%",ESCAPING.URL) + "&P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%",ESCAPING.URL) + "&P_TASK_ID=" + resolve("%P_TASK_ID%",ESCAPING.URL) + "&P_NAV_ID=" + resolve("%P_NAV_ID%",ESCAPING.URL) + "&P_ACTION=" + resolve("%P_ACTION%",ESCAPING.URL) + "&P_HANDLE_TASK_ID=" + resolve("%P_HANDLE_TASK_ID%",ESCAPING.URL) + "&P_DIALOG=" + resolve("%cddid%",ESCAPING.URL) + "&P_TRX_ID=" + resolve("%P_TRX_ID%",ESCAPING.URL) + "");
					lRedirect167.finish();
		
				}
				return;
			}

			// On save, any P_RESULT other than "0" ends here with target "error".
			if (!resolve("%P_RESULT%").equals("0") && ",save,".contains("," + getTarget() + ","))
			{
				{
					Assign lAssign168 = newAssign();
					lAssign168.start();
					lAssign168.assign("target","error");
					lAssign168.finish();
		
				}
				{
					Sql lSql169 = newSql();
					lSql169.start();
					lSql169.append("ROLLBACK\n");
					lSql169.finish();
			
				}
				{
					Redirect lRedirect170 = newRedirect();
					lRedirect170.start();
					lRedirect170.append("cddid=xam.error&cmode=" + resolve("%cmode%",ESCAPING.URL) + "&P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%",ESCAPING.URL) + "&P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%",ESCAPING.URL) + "&P_TASK_ID=" + resolve("%P_TASK_ID%",ESCAPING.URL) + "&P_NAV_ID=" + resolve("%P_NAV_ID%",ESCAPING.URL) + "&P_ACTION=" + resolve("%P_ACTION%",ESCAPING.URL) + "&P_HANDLE_TASK_ID=" + resolve("%P_HANDLE_TASK_ID%",ESCAPING.URL) + "&P_DIALOG=" + resolve("%cddid%",ESCAPING.URL) + "&P_TRX_ID=" + resolve("%P_TRX_ID%",ESCAPING.URL) + "");
					lRedirect170.finish();
		
				}
				return;
			}

			{
				// P_ROW_ID gets the same "N0" default as in the load phase, so the rebuilt field
				// names match the posted ones.
				Assign lAssign171 = newAssign();
				lAssign171.setDefault("N0");
				lAssign171.start();
				lAssign171.assign("P_ROW_ID","" + resolve("%P_ROW_ID%",ESCAPING.NONE) + "");
				lAssign171.finish();

			}

			if (",save,tmpsave,".contains("," + getTarget() + ","))
			{
				{
					// Lists text and assessment answers of the saved instance, and TEXT_FIELD
					// rebuilds the form field that held each one. For the new instance it is
					// P_ROW_ID_context-question, e.g. "N0_12-5678"; for any other instance it is
					// instance-question, e.g. "301-5678".
					Sql lSql172 = newSql();
					lSql172.setId("files");
					lSql172.start();
					lSql172.append("SELECT\n");
					lSql172.append("INTAKE_ANSWER_ID \"FILE_NAME\",\n");
					lSql172.append("CASE\n");
					lSql172.addParameters(resolve("%NEW_INSTANCE_ID%",ESCAPING.NONE),Sql.InOutType.IN);
					lSql172.append("WHEN ia.instance_id=kp_util.sanatizenumber(?) THEN\n");
					lSql172.addParameters(resolve("%P_ROW_ID%",ESCAPING.NONE),Sql.InOutType.IN);
					lSql172.append("? || '_' || ia.context_id || '-' ||ia.question_id\n");
					lSql172.append("ELSE ia.instance_id || '-' || ia.question_id\n");
					lSql172.append("END \"TEXT_FIELD\"\n");
					lSql172.append("FROM XAM_INTAKE_ANSWER_ACTUAL ia\n");
					lSql172.addParameters(resolve("%NEW_INSTANCE_ID%",ESCAPING.NONE),Sql.InOutType.IN);
					lSql172.addParameters(resolve("%P_INSTANCE_ID%",ESCAPING.NONE),Sql.InOutType.IN);
					// nvl uses P_INSTANCE_ID when the NEW_INSTANCE_ID term is null.
					lSql172.append("WHERE INSTANCE_ID=nvl(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
					lSql172.addParameters(resolve("%QT_TEXT%",ESCAPING.NONE),Sql.InOutType.IN);
					lSql172.addParameters(resolve("%QT_ASSESSMENT%",ESCAPING.NONE),Sql.InOutType.IN);
					lSql172.append("AND (QUESTIONTYPE_ID = kp_util.sanatizenumber(?) OR QUESTIONTYPE_ID = kp_util.sanatizenumber(?))\n");
					lSql172.finish();
		
				}
			}
			if (",save,tmpsave,".contains("," + getTarget() + ","))
			{
				Loop lLoop175 = newLoop();
				lLoop175.setOver("files");
				lLoop175.start();
				while (lLoop175.isTrue())
				{
					if (",save,tmpsave,".contains("," + getTarget() + ","))
					{
						{
							Sql lSql173 = newSql();
							lSql173.start();
							// FILE_POINTER is the OUT parameter of the callable form { ? = call
							// ... }, which the Textfile below reads as %FILE_POINTER%.
							lSql173.addParameters("FILE_POINTER",Sql.InOutType.OUT,Sql.SqlOutType.NUM);
							lSql173.addParameters(resolve("%FILE_NAME%",ESCAPING.NONE),Sql.InOutType.IN);
							lSql173.append("{ ? = call xam_intakes.create_file_pointer(kp_util.sanatizenumber(?)) }\n");
							lSql173.finish();
				
						}
					}
					if (",save,tmpsave,".contains("," + getTarget() + ","))
					{
						{
							Textfile lTextfile174 = newTextfile();
							lTextfile174.setFilename("" + resolve("%FILE_POINTER%",ESCAPING.NONE) + "_xam_intake_answer");
							lTextfile174.setAction("save");
							lTextfile174.start();
							// %%TEXT_FIELD%% reads the posted field named by TEXT_FIELD, so the
							// form text itself is saved to <FILE_POINTER>_xam_intake_answer.
							lTextfile174.setData("" + resolve("%%TEXT_FIELD%%",ESCAPING.NONE) + "");
							lTextfile174.finish();
				
						}
					}
				}
				lLoop175.finish();
			}
			if (",save,tmpsave,".contains("," + getTarget() + ","))
			{
				{
					// Assessment answers are collected separately under the id assess, rebuilding
					// field names the same way.
					Sql lSql176 = newSql();
					lSql176.setId("assess");
					lSql176.start();
					lSql176.append("SELECT\n");
					lSql176.append("INTAKE_ANSWER_ID \"ASSESS_FILENAME\",\n");
					lSql176.append("CASE\n");
					lSql176.addParameters(resolve("%NEW_INSTANCE_ID%",ESCAPING.NONE),Sql.InOutType.IN);
					lSql176.append("WHEN ia.instance_id=kp_util.sanatizenumber(?) THEN\n");
					lSql176.addParameters(resolve("%P_ROW_ID%",ESCAPING.NONE),Sql.InOutType.IN);
					lSql176.append("? || '_' || ia.context_id || '-' ||ia.question_id\n");
					lSql176.append("ELSE ia.instance_id || '-' || ia.question_id\n");
					lSql176.append("END \"ASSESS_TEXT_FIELD\"\n");
					lSql176.append("FROM XAM_INTAKE_ANSWER_ACTUAL ia\n");
					lSql176.addParameters(resolve("%NEW_INSTANCE_ID%",ESCAPING.NONE),Sql.InOutType.IN);
					lSql176.addParameters(resolve("%P_INSTANCE_ID%",ESCAPING.NONE),Sql.InOutType.IN);
					lSql176.append("WHERE INSTANCE_ID=nvl(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
					lSql176.addParameters(resolve("%QT_ASSESSMENT%",ESCAPING.NONE),Sql.InOutType.IN);
					lSql176.append("AND QUESTIONTYPE_ID = kp_util.sanatizenumber(?)\n");
					lSql176.finish();
		
				}
			}
			if (",save,tmpsave,".contains("," + getTarget() + ","))
			{
				Loop lLoop180 = newLoop();
				lLoop180.setOver("assess");
				lLoop180.start();
				while (lLoop180.isTrue())
				{
					if (",save,tmpsave,".contains("," + getTarget() + ","))
					{
						{
							Sql lSql177 = newSql();
							lSql177.start();
							// Each assessment answer gets a new file pointer, which names both its
							// _clean file and its _comment file.
							lSql177.addParameters("FILE_POINTER",Sql.InOutType.OUT,Sql.SqlOutType.NUM);
							lSql177.addParameters(resolve("%ASSESS_FILENAME%",ESCAPING.NONE),Sql.InOutType.IN);
							lSql177.append("{ ? = call xam_intakes.create_file_pointer(kp_util.sanatizenumber(?)) }\n");
							lSql177.finish();
				
						}
					}
					if (",save,tmpsave,".contains("," + getTarget() + ","))
					{
						{
							Textfile lTextfile178 = newTextfile();
							lTextfile178.setFilename("" + resolve("%FILE_POINTER%",ESCAPING.NONE) + "_xam_intake_answer_clean");
							lTextfile178.setAction("save");
							lTextfile178.start();
							lTextfile178.setData("" + resolve("%%ASSESS_TEXT_FIELD%%",ESCAPING.NONE) + "");
							lTextfile178.finish();
				
						}
					}
					if (",save,tmpsave,".contains("," + getTarget() + ","))
					{
						{
							Textfile lTextfile179 = newTextfile();
							lTextfile179.setFilename("" + resolve("%FILE_POINTER%",ESCAPING.NONE) + "_xam_intake_answer_comment");
							lTextfile179.setAction("save");
							lTextfile179.start();
							// The comment file is written with the value of %empty%, not with
							// posted data.
							lTextfile179.setData("" + resolve("%empty%",ESCAPING.NONE) + "");
							lTextfile179.finish();
				
						}
					}
				}
				lLoop180.finish();
			}
			if (",save,tmpsave,".contains("," + getTarget() + ","))
			{
				{
					Sql lSql181 = newSql();
					lSql181.start();
					// Commits once every file pointer has been created.
					lSql181.append("COMMIT\n");
					lSql181.finish();
		
				}
			}
		}
		else
		{
			{
				// Without write permission only the target changes; the redirects below still run.
				Assign lAssign182 = newAssign();
				lAssign182.start();
				lAssign182.assign("target","notautorised");
				lAssign182.finish();
	
			}
		}
		// A temporary save ends here with a redirect to endstream, skipping task handling.
		if (",tmpsave,".contains("," + getTarget() + ","))
		{
			{
				Redirect lRedirect183 = newRedirect();
				lRedirect183.start();
				lRedirect183.append("cddid=endstream&cmode=" + resolve("%cmode%",ESCAPING.URL) + "&P_HANDLE_TASK_ID=" + resolve("%P_HANDLE_TASK_ID%",ESCAPING.URL) + "");
				lRedirect183.finish();
	
			}
			return;
		}
		if (",save,tmpsave,".contains("," + getTarget() + ","))
		{
			{
				// The Assign default falls back to P_INSTANCE_ID when NEW_INSTANCE_ID is empty, so
				// the task step below still gets an instance id.
				Assign lAssign184 = newAssign();
				lAssign184.setDefault("" + resolve("%P_INSTANCE_ID%",ESCAPING.NONE) + "");
				lAssign184.start();
				lAssign184.assign("NEW_INSTANCE_ID","" + resolve("%NEW_INSTANCE_ID%",ESCAPING.NONE) + "");
				lAssign184.finish();
	
			}
		}
		if (!resolve("%P_TASK_ID%").equals(""))
		{
			// After a saved add, the task is pointed at the new instance through select_instance.
			if (resolve("%ACTION_F%").equals("add") && ",save,".contains("," + getTarget() + ","))
			{
				{
					Sql lSql185 = newSql();
					lSql185.setId("IntakeShow_07");
					lSql185.start();
					lSql185.addParameters(resolve("%P_TASK_ID%",ESCAPING.NONE),Sql.InOutType.IN);
					lSql185.addParameters(resolve("%P_CONTEXT_ID%",ESCAPING.NONE),Sql.InOutType.IN);
					lSql185.addParameters(resolve("%NEW_INSTANCE_ID%",ESCAPING.NONE),Sql.InOutType.IN);
					lSql185.append("SELECT p_result FROM xam_handler_chy.select_instance(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?));\n");
					lSql185.finish();
		
				}
			}
			// For save_and_next, mark_done supplies P_NEXT_TASK_ID for the redirect. Both steps
			// need the target to still be "save", which fails when the permission check set it to
			// notautorised.
			if (resolve("%org_target%").equals("save_and_next"))
			{
				if (",save,".contains("," + getTarget() + ","))
				{
					{
						Sql lSql186 = newSql();
						lSql186.start();
						lSql186.addParameters(resolve("%P_TASK_ID%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql186.addParameters(resolve("%THIS_USER_ID%",ESCAPING.NONE),Sql.InOutType.IN);
						lSql186.append("select p_result, p_next_task_id from xam_handler_chy.mark_done(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
						lSql186.finish();
			
					}
				}
				if (",save,".contains("," + getTarget() + ","))
				{
					{
						Redirect lRedirect187 = newRedirect();
						lRedirect187.start();
						lRedirect187.append("cddid=xam.handle_task&P_TASK_ID=" + resolve("%P_NEXT_TASK_ID%",ESCAPING.URL) + "&PREV_TASK_ID=" + resolve("%P_TASK_ID%",ESCAPING.URL) + "&skipkpwindowhistory=true");
						lRedirect187.finish();
			
					}
					return;
				}
			}
		}
		{
			// Default end of the submit: a redirect to endstream with cmode and P_HANDLE_TASK_ID,
			// also reached after a failed permission check.
			Redirect lRedirect188 = newRedirect();
			lRedirect188.start();
			lRedirect188.append("cddid=endstream&cmode=" + resolve("%cmode%",ESCAPING.URL) + "&P_HANDLE_TASK_ID=" + resolve("%P_HANDLE_TASK_ID%",ESCAPING.URL) + "");
			lRedirect188.finish();

		}
	}

	/**
	 * Language list passed to getLanguageIdx in every section; index 0 is null.
	 */
	private static final String[] cLanguages = { null, "nl", "en" };
	private static final String[][] cTranslations = {};
}
