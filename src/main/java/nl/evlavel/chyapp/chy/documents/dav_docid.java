/*
 * Resolves the path in %path% to a document id and prints it inside a diag element. loadSection
 * runs up to four queries in a chain. The path is split by vp_documents.dav_parse_path, a base URL
 * is assembled from the P_ORG_ID, P_PROJ_ID and P_FR_ID values, and that base plus the remaining
 * path is looked up with vp_documents.dav_get_docid. A second lookup follows when the first yields
 * 0. Each query reads values that an earlier step provides, so their order must stay as it is.
 * Only the role "user" is accepted.
 */
package nl.evlavel.chyapp.chy.documents;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class dav_docid extends Dialog
{
  private int iLanguageIdx;

  private String iAuthRoles;



  private static Logger log4j = Log4jUtil.createLogger();


  @Override
  protected void initialize()
  {
    this.setLegacyMode(false);
	
    this.setAnnotation("role", "user");
  }


  @Override
  protected void loadSection() 
  {
    // check login = @role
	if(null != (iAuthRoles = this.getAnnotation("role"))) {
		String lRole = this.getRole();
		log4j.info("Current role: " + this.getRole());
  		log4j.info("Required roles: " + iAuthRoles);
		if (null == lRole || lRole.equals("")) {
  			throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
  		} else {
  			if (! (("," + iAuthRoles + ",").contains("," + lRole + ","))) {		
  				throw new CheyenneAuthorizationException("Unauthorized for this dialogue"); 
  			}	
  		}
	}
    this.iLanguageIdx = this.getLanguageIdx(cLanguages);

    {
      Sql lSql = this.newSql();

      lSql.start();
      lSql.addParameters(this.resolve("%path%", ESCAPING.NONE), Sql.InOutType.IN);
      // The following queries resolve %P_ORG_ID%, %P_PROJ_ID%, %P_FR_ID% and %P_REST%, so this
      // parse step must come before them.
      lSql.append("SELECT * FROM vp_documents.dav_parse_path(?)\n");
      lSql.finish();
    }
    {
      Sql lSql = this.newSql();

      lSql.start();
      // Each id is bound twice because its placeholder appears twice: once as the path segment and
      // once as the first argument of the decode call whose result follows that segment. The
      // append and bind calls interleave so the placeholders fill left to right as org, org, proj,
      // proj, fr, fr.
      lSql.addParameters(this.resolve("%P_ORG_ID%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql.addParameters(this.resolve("%P_ORG_ID%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql.append("select '/'::varchar || ?::varchar || decode(?::varchar,''::varchar,''::varchar,'/'::varchar)||\n");
      lSql.addParameters(this.resolve("%P_PROJ_ID%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql.addParameters(this.resolve("%P_PROJ_ID%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql.append("?::varchar || decode(?::varchar,''::varchar,''::varchar,'/'::varchar)||\n");
      lSql.addParameters(this.resolve("%P_FR_ID%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql.addParameters(this.resolve("%P_FR_ID%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql.append("?::varchar || decode(?::varchar,''::varchar,''::varchar,'/'::varchar) base_url\n");
      lSql.finish();
    }
    {
      Sql lSql = this.newSql();

      lSql.start();
      lSql.append("select\n");
      // The base URL and the rest of the path are joined before binding, so the lookup receives
      // one full path string.
      lSql.addParameters(this.resolve("%BASE_URL%%P_REST%", ESCAPING.NONE), Sql.InOutType.IN);
      lSql.append("vp_documents.dav_get_docid(?) doc_id\n");
      lSql.finish();
    }

    // When the first lookup gives "0", the lookup is retried with a trailing ".rtf" swapped for
    // ".fo", so "/a/b/report.rtf" becomes "/a/b/report.fo". The regex is anchored at the end and
    // case-sensitive, so "report.RTF" or "x.rtf.bak" is looked up again unchanged.
    if (this.resolve("%DOC_ID%").equals("0")) 
    {
      Sql lSql = this.newSql();

      lSql.start();
      lSql.append("select\n");
      lSql.addParameters(this.resolve("%BASE_URL%%P_REST%", ESCAPING.NONE).replaceFirst("\\.rtf$", ".fo"), Sql.InOutType.IN);
      lSql.append("vp_documents.dav_get_docid(?) doc_id\n");
      lSql.finish();
    }

  }


  @Override
  protected void dialogSection()
  {
    // check login = @role
	if(null != (iAuthRoles = this.getAnnotation("role"))) {
		String lRole = this.getRole();
		log4j.info("Current role: " + this.getRole());
  		log4j.info("Required roles: " + iAuthRoles);
		if (null == lRole || lRole.equals("")) {
  			throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
  		} else {
  			if (! (("," + iAuthRoles + ",").contains("," + lRole + ","))) {		
  				throw new CheyenneAuthorizationException("Unauthorized for this dialogue"); 
  			}	
  		}
	}
    this.iLanguageIdx = this.getLanguageIdx(cLanguages);

    this.print("<diag revision=\"$Revision: 1.1 $\" name=\"" + this.resolve("%cddid%") + "\" " +
      "klantlogo=\"" + this.resolve("%COMM_LOGO%") + "\" " +
      "id=\"" + this.resolve("%cddid%") + "\" " +
      "debug=\"" + this.resolve("%DD_DIAG_DEBUG%") + "\" " +
      "css=\"" + this.resolve("%%cmode%_CSS%") + "\" " +
      "user=\"" + this.resolve("%cusername%") + "\" " +
      "base=\"" + this.resolve("%DD_PUB_BASE_URL%") + "/\" " +
      "sub_base=\"" + this.resolve("%DD_SUB_NAME%") + "\">");
    this.print("<doc_id>");
    this.print("" + this.resolve("%DOC_ID%") + "");
    this.print("</doc_id>");
    this.print("</diag>");

  }


  @Override
  protected void submitSection()
  {
    // check login = @role
	if(null != (iAuthRoles = this.getAnnotation("role"))) {
		String lRole = this.getRole();
		log4j.info("Current role: " + this.getRole());
  		log4j.info("Required roles: " + iAuthRoles);
		if (null == lRole || lRole.equals("")) {
  			throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
  		} else {
  			if (! (("," + iAuthRoles + ",").contains("," + lRole + ","))) {		
  				throw new CheyenneAuthorizationException("Unauthorized for this dialogue"); 
  			}	
  		}
	}
    this.iLanguageIdx = this.getLanguageIdx(cLanguages);
  }


  private final static String [] cLanguages =
  {
    null, "nl", "en"
  };


  private final static String [][] cTranslations =
  {
  };


}
