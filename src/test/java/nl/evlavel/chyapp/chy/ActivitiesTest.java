/*
 * Checks that the activity lists, the home dashboard, the project Gantt feed and the personal
 * agenda show the right activities, with the right classes, links, counts and paging. Each test
 * builds its own Crm fixture under its own user name, so the tests share no rows. Crm signs that
 * user in through a Browser and makes its records with instance. instance adds rows through
 * InstanceListsTest.instance and then fills the columns that a form save would. The assertions
 * match literal fragments of the returned markup, so attribute order, spacing and escaping all
 * matter.
 */
package nl.evlavel.chyapp.chy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import nl.evlavel.chyapp.chy.TestHost.Browser;
import nl.evlavel.chyapp.chy.TestHost.Response;

/** The activity overviews, the project Gantt and the personal agenda. */
class ActivitiesTest
{
  /**
   * An employee (user of role user, with all rights on the CRM contexts) with an organisation (a Lead),
   * a project of it and activities in it: overdue (mine), planned (a colleague's, I am involved), done
   * (mine) and on hold (mine, the colleague involved).
   */
  static final class Crm
  {
    /**
     * Signed in as the fixture user, so every request a test makes sees that user's rights and
     * employee.
     */
    Browser browser;
    /**
     * user holds the gen_ug id and the other fields hold instance ids, all as the strings
     * TestHost.value and instance return them.
     */
    String user, me, colleague, org, project, overdue, planned, done, hold;

    Crm(String name) throws Exception
    {
      // Each test passes its own name, so the ug_name lookup below finds exactly the user made
      // here.
      InstanceListsTest.user(name, "11111", 1002, 1022, 1030, 1040, 1050, 1060, 1070, 1240);
      user = TestHost.value("select ug_id from gen_ug where ug_name = ?", name);
      me = instance(1070, null, 3041, "Mw " + name);
      TestHost.execute("insert into medewerker (medewerker_id, ug_id) values (?::numeric, ?::numeric)", me, user);
      browser = new Browser();
      browser.signIn(name, "secret");
      // The colleague is a second employee with no user account; it only serves as the owner or
      // the involved person of an activity.
      colleague = instance(1070, null, 3041, "Collega " + name);
      org = instance(1002, null, 2001, "Org " + name, 3051, "Lead");
      project = instance(1022, org, 3021, "Project " + name, 3022, "2024-05-01", 3023, "2024-06-30");
      // Question 3014 holds the owner and 3013 the involved employee, matching the class comment's
      // pairs. The deadline of 2020-01-01 is past and the status is open, so lists mark this
      // activity overdue. 1078/1079 and 1082/1083 give the start and end as a date plus a "T"
      // time, which the agenda shows joined as 2024-05-02T10:00:00. 1087 is its calendar id.
      overdue = instance(1040, project, 1074, "Offerte maken", 3005, "In behandeling", 3007, "2020-01-01", 3014, id(me),
          3013, id(me), 1078, "2024-05-02", 1079, "T10:00:00", 1082, "2024-05-02", 1083, "T11:00:00", 1087, "uid-" + name);
      // The deadline of 2999-01-01 keeps this activity from counting as overdue. It has a start
      // date but no time, which the agenda later shows at 09:00.
      planned = instance(1040, project, 1074, "Plannen", 3005, "Nog niet gestart", 3007, "2999-01-01", 3014, id(colleague),
          3013, id(me), 1078, "2024-05-03");
      // The end date 2024-06-01 under 3008 is what the completed list shows as 01-06-2024.
      done = instance(1040, project, 1074, "Opleveren", 3005, "Afgehandeld", 3007, "2020-02-01", 3008, "2024-06-01",
          3014, id(me), 3013, id(me));
      hold = instance(1040, project, 1074, "Wachten", 3005, "On hold", 3007, "2999-01-01", 3014, id(me), 3013, id(colleague));
    }
  }

  /**
   * Wraps an id as a BigDecimal; the fixtures use it for answers that point at an employee
   * instance, unlike the plain text answers.
   */
  static BigDecimal id(String id)
  {
    return new BigDecimal(id);
  }

  /** An instance with its answers as InstanceListsTest.instance makes it, plus what a save fills in: tags, dates, options. */
  static String instance(int context, String parent, Object... answers) throws Exception
  {
    // The update then runs on every answer of the new instance whose question belongs to the
    // instance's context, and leaves the other answers untouched. It copies that question's tag
    // and moves date-type answers from answer_text into answer_date. It also links the option
    // whose value equals the text, or null when no option matches. PostgreSQL evaluates every SET
    // expression against the old row, so answer_date still parses the original text even though
    // answer_text is cleared in the same statement.
    String id = InstanceListsTest.instance(context, parent, answers);
    TestHost.execute("update xam_intake_answer a set tag_id = cq.tag_id,"
        + " answer_date = case when a.questiontype_id = qtdateid() then a.answer_text::date end,"
        + " answer_text = case when a.questiontype_id = qtdateid() then null else a.answer_text end,"
        + " questionanswer_id = (select o.questionanswer_id from xam_questionanswer o where o.question_id = a.question_id"
        + " and o.questionanswer_value = a.answer_text)"
        + " from xam_instance i join xam_context_question cq on cq.context_id = i.context_id"
        + " where a.instance_id = ?::numeric and i.instance_id = a.instance_id and cq.question_id = a.question_id", id);
    return id;
  }

  @Test
  void openActivities() throws Exception
  {
    Crm crm = new Crm("opener");
    // A second project of the same organisation with an activity of mine. It must stay out of the
    // project list but appear on my dashboard.
    String elsewhere = instance(1022, crm.org, 3021, "Elders");
    instance(1040, elsewhere, 1074, "Elders bellen", 3005, "In behandeling", 3014, id(crm.me));

    Response list = crm.browser.get("cddid=activiteiten.act_overzicht&P_PROJ_ID=" + crm.project);
    assertTrue(list.body.contains("<header sort=\"PROJNAAM\">Project</header><header sort=\"STATUS\">Status</header><header sort=\"w_deadline\">"), list.body);
    assertTrue(list.body.contains("<item value=\"" + crm.overdue + "\" class=\"deadline\">"), list.body);
    assertTrue(list.body.contains("<item value=\"" + crm.planned + "\" class=\"nietgestart\">"), list.body);
    // The columns are project, status and deadline; the deadline 2020-01-01 is shown as
    // 01-01-2020.
    assertTrue(list.body.contains("<label>Project opener</label><label>In behandeling</label><label>01-01-2020</label>"), list.body);
    // Completed activities and activities of other projects are both left out.
    assertFalse(list.body.contains("Opleveren") || list.body.contains("Elders bellen"), list.body);
    // the owner edits (here under PROJ_ACT), the colleague's activity has no edit link
    assertTrue(list.body.contains("xam.instance_addedit&amp;P_CONTEXT_CODE=PROJ_ACT&amp;P_INSTANCE_ID=" + crm.overdue), list.body);
    // This would match an edit link for the colleague's activity, which ends with an empty
    // P_NAV_ID.
    assertFalse(list.body.contains("P_INSTANCE_ID=" + crm.planned + "&amp;P_NAV_ID=\""), list.body);
    assertTrue(list.body.contains("<add_link target=\"kpwindowoverlay\" detailscall=\"cheyenne?cddid=xam.instance_addedit&amp;P_CONTEXT_CODE=PROJ_ACT"
        + "&amp;P_ACTION=add&amp;P_NAV_ID=&amp;P_INSTANCE_ID=&amp;w_proj_t=" + crm.project + "\">"), list.body);
    // Four activities sit in the project, but the completed one is left out: overdue, planned and
    // on hold make "1-3 van 3 totaal".
    assertTrue(list.body.contains("pagerlabel=\"1-3 van 3 totaal\""), list.body);

    Response search = crm.browser.get("cddid=activiteiten.act_overzicht&P_PROJ_ID=" + crm.project + "&P_SEARCH=plan");
    assertTrue(search.body.contains(">Plannen</label>") && !search.body.contains(">Wachten</label>"), search.body);
    // The search post redirects to a GET that carries the search text in P_SEARCH and keeps every
    // other filter parameter, even the empty ones.
    assertEquals("cheyenne?cddid=activiteiten.act_overzicht&cmode=&P_NAV_ID=&P_INSTANCE_ID=&P_CONTEXT_ID=&P_SEARCH=plan&P_SELECT=&P_ONLY_SALES=&P_PROJ_ID="
        + crm.project + "&P_ORG_ID=&P_USER_ID=&P_KANS_ID=",
        crm.browser.post("activiteiten.act_overzicht", "target", "search", "F_SEARCH", "plan", "P_PROJ_ID", crm.project).location);

    // the home dashboard: the activities I own or am involved in, with the owner, and the link to all of them
    Response mine = crm.browser.get("cddid=activiteiten.act_overzicht&P_DASHBOARD_VIEW=true&P_USER_ID=" + crm.me);
    // Filtering by user adds an owner column and spans projects, so the other project's "Elders
    // bellen" appears.
    assertTrue(mine.body.contains("<header sort=\"EIGENAAR\">Eigenaar</header>") && mine.body.contains(">Elders bellen</label>"), mine.body);
    assertTrue(mine.body.contains(">Plannen</label>") && mine.body.contains(">Wachten</label>") && !mine.body.contains("Opleveren"), mine.body);
    // Overdue, planned, on hold and Elders bellen make four; the completed activity of mine is not
    // counted.
    assertTrue(mine.body.contains("button_label=\"Alle 4\""), mine.body);
    assertTrue(mine.body.contains("<content target=\"kpwindowb2\">cheyenne?cddid=activiteiten.act_overzicht&amp;ITEMS_PER_PAGE=10&amp;")
        && mine.body.contains("&amp;P_USER_ID=" + crm.me + "&amp;"), mine.body);

    // an activity that the form saves in the project shows in the list; sorted and paged (the page size is kept in the session)
    String status = TestHost.value("select questionanswer_id from xam_questionanswer where questionanswer_value = 'Niet ingepland'");
    // Form fields are named N0_<context>-<question>, and each is announced by a FORM_F entry
    // before its value. Question 3002 files the activity under the project.
    assertTrue(crm.browser.post("xam.instance_addedit", "target", "save", "ACTION_F", "add", "P_CONTEXT_ID", "1240", "P_INSTANCE_ID", crm.project,
        "FORM_F", "N0_1040-1074", "N0_1040-1074", "Via formulier", "FORM_F", "N0_1040-3005", "N0_1040-3005", status,
        "FORM_F", "N0_1040-3014", "N0_1040-3014", crm.me, "FORM_F", "N0_1040-3002", "N0_1040-3002", crm.project).location.startsWith("cheyenne?cddid=endstream"));
    // With four activities sorted by name (Offerte maken, Plannen, Via formulier, Wachten), page 2
    // of size 2 holds the last two. The new activity has no deadline, so its third label is empty.
    Response page = crm.browser.get("cddid=activiteiten.act_overzicht&P_PROJ_ID=" + crm.project + "&SORT=ACTNAAM&ITEMS_PER_PAGE=2&PAGE_INDEX=2");
    assertTrue(page.body.contains("pagerlabel=\"3-4 van 4 totaal\"") && page.body.contains(">Via formulier</label><label>Project opener</label>"
        + "<label>Niet ingepland</label><label></label><controls>") && page.body.contains(">Wachten</label>"), page.body);
  }

  @Test
  void addLinks() throws Exception
  {
    Crm crm = new Crm("adder");
    // An instance under the organisation, so the P_KANS_ID row below has something to filter on.
    String kans = instance(1030, crm.org, 3031, "Kans adder");
    String status = TestHost.value("select questionanswer_id from xam_questionanswer where questionanswer_value = 'Niet ingepland'");
    // each add link opens the activity form (its view context) with the filter's instance filled in; the activity it saves shows under it
    for (String[] add : new String[][] {{"P_PROJ_ID", crm.project, "3002", "1240"}, {"P_ORG_ID", crm.org, "3003", "1242"},
        {"P_KANS_ID", kans, "3004", "1243"}, {"P_USER_ID", crm.me, "3014", "1240"}}) {
      String overview = "cddid=activiteiten.act_overzicht&P_DASHBOARD_VIEW=true&" + add[0] + "=" + add[1];
      String body = crm.browser.get(overview).body;
      // Takes the URL from after the "?" in the first add_link up to its closing quote, then
      // unescapes &amp; to request it.
      int link = body.indexOf("?", body.indexOf("<add_link")) + 1;
      Response form = crm.browser.get(body.substring(link, body.indexOf('"', link)).replace("&amp;", "&"));
      String field = "N0_1040-" + add[2];
      // split yields one piece more than there are matches, so 17 means 16 items with a helpText.
      assertEquals(17, form.body.split("<item helpText=").length, form.body);
      // The prefilled field's default is the filter value, except on the user filter, where it
      // stays empty.
      assertTrue(form.body.contains("<content>" + add[3] + "</content>") && form.body.matches("(?s).* id=\"" + field + "\"[^>]* default=\""
          + (add[0].equals("P_USER_ID") ? "" : add[1]) + "\" .*"), form.body);
      // The filter question is posted explicitly with no parent instance. The name embeds the
      // parameter, so each pass looks for its own activity.
      assertTrue(crm.browser.post("xam.instance_addedit", "target", "save", "ACTION_F", "add", "P_CONTEXT_ID", add[3], "P_INSTANCE_ID", "",
          "FORM_F", "N0_1040-1074", "N0_1040-1074", "Nieuw " + add[0], "FORM_F", field, field, add[1], "FORM_F", "N0_1040-3005", "N0_1040-3005", status)
          .location.startsWith("cheyenne?cddid=endstream"));
      assertTrue(crm.browser.get(overview).body.contains(">Nieuw " + add[0] + "</label>"), add[0]);
    }
  }

  @Test
  void completedActivitiesAndAlerts() throws Exception
  {
    Crm crm = new Crm("finisher");
    // The completed list for the organisation, which should hold only the activity with status
    // Afgehandeld.
    Response done = crm.browser.get("cddid=activiteiten.alleactiviteiten_overzicht&P_ORG_ID=" + crm.org + "&P_DASHBOARD_VIEW=true");
    assertTrue(done.body.contains("<item value=\"" + crm.done + "\" class=\"afgehandeld\">"), done.body);
    assertTrue(done.body.contains("<label>Afgehandeld</label><label>01-06-2024</label>"), done.body);
    assertFalse(done.body.contains("Offerte maken"), done.body);
    // Only one of the organisation's activities is completed, hence "Alle 1".
    assertTrue(done.body.contains("button_label=\"Alle 1\""), done.body);

    // My alerts class the overdue activity as deadline, the completed one as afgehandeld and the
    // planned one as hidden, and leave out the one on hold. That one appears, classed onhold, only
    // in the colleague's alerts.
    Response alerts = crm.browser.get("cddid=activiteiten.meldingen_overzicht&P_USER_ID=" + crm.me);
    assertTrue(alerts.body.contains("<item value=\"" + crm.overdue + "\" class=\"deadline\">"), alerts.body);
    assertTrue(alerts.body.contains("<item value=\"" + crm.done + "\" class=\"afgehandeld\">"), alerts.body);
    assertTrue(alerts.body.contains("<item value=\"" + crm.planned + "\" class=\"hidden\">"), alerts.body);
    assertFalse(alerts.body.contains("Wachten"), alerts.body);
    assertTrue(crm.browser.get("cddid=activiteiten.meldingen_overzicht&P_USER_ID=" + crm.colleague).body
        .contains("<item value=\"" + crm.hold + "\" class=\"onhold\">"));
  }

  @Test
  void projectGantt() throws Exception
  {
    Crm crm = new Crm("ganttuser");
    Response gantt = crm.browser.get("cddid=activiteiten.Gantt&P_DASHBOARD_VIEW=true&P_PROJ_ID=" + crm.project);
    // The Gantt page embeds the JSON feed URL together with the project and the context ids of the
    // activities and their parent.
    assertTrue(gantt.body.contains("data-url=\"cheyenne?cddid=activiteiten.gantt_dialoog&amp;cmode=json&amp;P_PROJ_ID=" + crm.project + "\" height=\"400px\" project_id=\""
        + crm.project + "\" context_id=\"1040\" parent_context_id=\"1022\">"), gantt.body);
    assertTrue(crm.browser.get("cddid=activiteiten.scheduler&P_PROJ_ID=" + crm.project).body
        .contains("fieldtype=\"scheduler\" data-url=\"cheyenne?cddid=activiteiten.gantt_dialoog&amp;cmode=json&amp;P_PROJ_ID=" + crm.project + "\""));

    // The feed lists the project first with an empty parent and the project's own dates, then each
    // activity with the project as parent and its status as desc.
    Response feed = crm.browser.get("cddid=activiteiten.gantt_dialoog&cmode=json&P_PROJ_ID=" + crm.project);
    assertTrue(feed.body.startsWith("<json><item><id>" + crm.project + "</id><parent></parent><name>Project ganttuser</name><date_from>2024-05-01</date_from>"
        + "<date_to>2024-06-30</date_to><desc></desc><overlay_url>cheyenne?cddid=gantt.dialoog&amp;INSTANCE_ID=" + crm.project), feed.body);
    assertTrue(feed.body.contains("<id>" + crm.overdue + "</id><parent>" + crm.project + "</parent><name>Offerte maken</name><date_from>2024-05-02</date_from>"
        + "<date_to>2024-05-02</date_to><desc>In behandeling</desc><overlay_url>cheyenne?cddid=gantt.dialoog&amp;INSTANCE_ID=" + crm.overdue + "&amp;"), feed.body);
    // Only the order is checked: Offerte maken, starting 2024-05-02, comes before Plannen,
    // starting 2024-05-03.
    assertTrue(feed.body.indexOf("<name>Plannen</name>") > feed.body.indexOf("<name>Offerte maken</name>"), feed.body);
  }

  @Test
  void personalAgenda() throws Exception
  {
    Crm crm = new Crm("agendauser");
    Response month = crm.browser.get("cddid=activiteiten.schedule");
    assertTrue(month.body.contains("<schedule dialog=\"activiteiten.my_activities\" contextcode=\"ACT\" cssclass=\"calendar1\">Mijn Activiteiten</schedule>"
        + "<schedule dialog=\"activiteiten.agenda_activities\" contextcode=\"View\" cssclass=\"calendar2\">"), month.body);
    assertTrue(crm.browser.get("cddid=activiteiten.schedule_day").body.contains("cheyenne?cddid=activiteiten.schedule&amp;SORT=&amp;INSTANCE_ID="));

    Response mine = crm.browser.get("cddid=activiteiten.my_activities&cmode=json");
    // My own activity carries all four rights, its calendar id and its start and end with times.
    assertTrue(mine.body.contains("<item auth_create=\"1\" auth_read=\"1\" auth_update=\"1\" auth_delete=\"1\"><id>" + crm.overdue + "</id><uid>uid-agendauser</uid>"
        + "<parent>" + crm.project + "</parent><name>Offerte maken</name><date_from>2024-05-02T10:00:00</date_from><date_to>2024-05-02T11:00:00</date_to>"), mine.body);
    // The planned activity is owned by the colleague, so it is not in my own feed.
    assertTrue(mine.body.contains("<readonly>f</readonly>") && !mine.body.contains("<name>Plannen</name>"), mine.body);
    assertTrue(mine.body.contains("<overlay_url>cheyenne?cddid=gantt.dialoog&amp;INSTANCE_ID=" + crm.overdue + "&amp;"), mine.body);
    Response involved = crm.browser.get("cddid=activiteiten.agenda_activities&cmode=json");
    assertTrue(involved.body.contains("<name>Plannen</name><date_from>2024-05-03T09:00:00</date_from>"), involved.body);
    // Items in the involved feed are read-only. The activity on hold is mine, with the colleague
    // involved, so it is not listed here.
    assertTrue(involved.body.contains("<readonly>t</readonly>") && !involved.body.contains("<name>Wachten</name>"), involved.body);

    // a move in the agenda saves the activity's name, planned times and calendar id
    crm.browser.post("activiteiten.my_activities", "target", "save", "id", crm.overdue, "uid", "u-1", "name", "Offerte sturen",
        "date_from", "2024-05-06T13:00:00", "date_to", "2024-05-06T14:30:00");
    // concat_ws joins with spaces. The posted start 2024-05-06T13:00:00 comes back split into a
    // date column and a "T" time column, followed by the posted uid.
    assertEquals("Offerte sturen 2024-05-06 T13:00:00 2024-05-06 T14:30:00 u-1", TestHost.value("select concat_ws(' ', w_act_naam, w_gepl_start,"
        + " w_starttijd, w_gepl_eind, w_eindtijd, w_caldav_id) from bp_act_vw where instance_id = ?::numeric", crm.overdue));
  }
}
