/*
 * Tests the endpoints a calendar client uses: listing calendars with etags, listing and reading
 * the items of each calendar, and saving items back by their calendar id. Tests build on the Crm
 * fixture from ActivitiesTest plus a few extra instances. They check both the feeds and the
 * resulting database rows; item reads an employee's calendar item back by its calendar id.
 */
package nl.evlavel.chyapp.chy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import nl.evlavel.chyapp.chy.ActivitiesTest.Crm;
import nl.evlavel.chyapp.chy.TestHost.Response;

/** The calendars that a calendar client reads and writes. */
class CalendarsTest
{
  /**
   * The redirect location after a successful calendar save.
   */
  private static final String ENDSTREAM = "cheyenne?cddid=endstream&cmode=&P_HANDLE_TASK_ID=";

  @Test
  void calendarFeeds() throws Exception
  {
    Crm crm = new Crm("caluser");
    // A meeting filed under my employee instance, with a date, a time and calendar id cal-1.
    String meeting = ActivitiesTest.instance(1050, crm.me, 1074, "Tandarts", 1078, "2024-05-07", 1079, "T08:00:00", 1087, "cal-1");
    String action = ActivitiesTest.instance(1060, crm.org, 3061, "Terugbellen");

    Response calendars = crm.browser.get("cddid=calendars.list_calendars");
    // The Default calendar's etag is expected to equal the highest intake id among the meeting's
    // answers.
    assertTrue(calendars.body.contains("<calendar name=\"Default\" view=\"calendars.default_items\" etag=\""
        + TestHost.value("select max(intake_id) from xam_intake where intake_id in (select intake_id from xam_intake_answer where instance_id = ?::numeric)", meeting)
        + "\" auth_create=\"1\" auth_read=\"1\" auth_update=\"1\" auth_delete=\"1\">"), calendars.body);
    assertTrue(calendars.body.contains("<calendar name=\"ToDo\" view=\"calendars.my_items\" etag="), calendars.body);

    assertTrue(crm.browser.get("cddid=calendars.default_items&cmode=json").body.matches(".*<item id=\"" + crm.overdue + "\" name=\"Offerte maken\" moddate=\"\\d.*"));
    // The title joins organisation, project, activity and the owner in brackets with <br />,
    // escaped in the XML. The dates join the date and the "T" time.
    assertEquals("<json><props><prop name=\"title\">Org caluser&lt;br /&gt;Project caluser&lt;br /&gt;Offerte maken (Mw caluser)</prop><prop name=\"date_from\">"
        + "2024-05-02T10:00:00</prop><prop name=\"date_to\">2024-05-02T11:00:00</prop><prop name=\"desc\"></prop></props></json>",
        crm.browser.get("cddid=calendars.default_items&cmode=json&id=" + crm.overdue).body);
    // my items: the project activities I am involved in, named by their calendar id
    Response todo = crm.browser.get("cddid=calendars.my_items&cmode=json");
    assertTrue(todo.body.contains("<item id=\"" + crm.overdue + "\" name=\"uid-caluser\" moddate=\"") && todo.body.contains("<item id=\"" + crm.planned + "\""), todo.body);
    // Without cmode=json the same item uses " | " between the parts and DD-MM-YYYY dates.
    assertTrue(crm.browser.get("cddid=calendars.my_items&id=" + crm.overdue).body.contains("<prop name=\"title\">Org caluser | Project caluser | Offerte maken (Mw caluser)"
        + "</prop><prop name=\"date_from\">02-05-2024 10:00:00</prop>"));
    Response acts = crm.browser.get("cddid=calendars.act_items&cmode=json&P_PROJ_ID=" + crm.project);
    assertTrue(acts.body.matches(".*<item id=\"" + crm.hold + "\" name=\"Wachten\" moddate=\"\\d.*"), acts.body);
    assertEquals("<json><props><prop name=\"title\">Offerte maken</prop><prop name=\"date_from\">2024-05-02T10:00:00</prop><prop name=\"date_to\">2024-05-02T11:00:00"
        + "</prop><prop name=\"desc\">In behandeling</prop><prop name=\"parent\">" + crm.project + "</prop></props></json>",
        crm.browser.get("cddid=calendars.act_items&cmode=json&id=" + crm.overdue).body);

    assertTrue(crm.browser.get("cddid=calendars.list_items").body.contains("<item id=\"" + action + "\" name=\"Terugbellen\" moddate=\""));
    Response item = crm.browser.get("cddid=calendars.get_item&P_ID=" + crm.overdue);
    // Each answer sits in the attribute that fits its type. The owner is a number, and the
    // deadline date gets a 00:00:00 time.
    assertTrue(item.body.contains("<prop name=\"w_status\" value=\"In behandeling\" value_num=\"\" value_date=\"\">Status</prop>"), item.body);
    assertTrue(item.body.contains("<prop name=\"w_eigenaar\" value=\"\" value_num=\"" + crm.me + "\" value_date=\"\">Eigenaar</prop>"), item.body);
    assertTrue(item.body.contains("<prop name=\"w_deadline\" value=\"\" value_num=\"\" value_date=\"01-01-2020 00:00:00\">Deadline</prop>"), item.body);
    // a user who may not read activities gets none of its answers
    assertEquals("<props></props>", InstanceListsTest.user("calstranger", "11111", 1002).get("cddid=calendars.get_item&P_ID=" + crm.overdue).body);
  }

  /** The employee's calendar item with that calendar id, and its answers in question order. */
  private static String[] item(String id) throws Exception
  {
    // Finds the instances whose ACT_ID equals the id and joins their ids with commas; the tests
    // expect exactly one.
    String item = TestHost.value("select string_agg(instance_id::text, ',') from xam_address.get('/C:MED_ACT[@ACT_ID=''' || ? || ''']', null)", id);
    // Answers are joined with spaces in question order, dates as DD-MM-YYYY, for example "Overleg
    // Agenda 08-05-2024 T10:00:00 08-05-2024 T11:30:00 cal-9".
    return new String[] {item, TestHost.value("select string_agg(coalesce(answer_text, to_char(answer_date, 'DD-MM-YYYY')), ' ' order by question_id)"
        + " from xam_intake_answer_actual where instance_id = ?::numeric", item)};
  }

  @Test
  void calendarWriteBack() throws Exception
  {
    Crm crm = new Crm("calwriter");
    Response added = crm.browser.post("calendars.act_items", "target", "save", "id", "cal-9", "title", "Overleg",
        "date_from", "2024-05-08T10:00:00", "date_to", "2024-05-08T11:30:00", "desc", "Agenda");
    assertEquals(ENDSTREAM, added.location);
    String[] item = item("cal-9");
    assertEquals("Overleg Agenda 08-05-2024 T10:00:00 08-05-2024 T11:30:00 cal-9", item[1]);
    // A new calendar id is filed under my employee instance.
    assertEquals(crm.me, TestHost.value("select parent_id from xam_instance where instance_id = ?::numeric", item[0]));
    assertTrue(crm.browser.get("cddid=calendars.list_calendars").body.contains("etag=\""
        + TestHost.value("select max(intake_id) from xam_intake_answer where instance_id = ?::numeric", item[0]) + "\""));

    // the same id again changes that item
    assertEquals(ENDSTREAM, crm.browser.post("calendars.default_items", "target", "save", "id", "cal-9", "title", "Overleg verzet",
        "date_from", "2024-05-09T14:00:00", "date_to", "2024-05-09T15:00:00", "desc", "Agenda").location);
    // Saving cal-9 again, even through another calendar, changes the same instance instead of
    // adding one.
    assertEquals(item[0], item("cal-9")[0]);
    assertEquals("Overleg verzet Agenda 09-05-2024 T14:00:00 09-05-2024 T15:00:00 cal-9", item("cal-9")[1]);

    // an id that no calendar knows adds an item to the employee's calendar
    assertEquals(ENDSTREAM, crm.browser.post("calendars.my_items", "target", "save", "id", "todo-1", "title", "Bellen",
        "date_from", "2024-05-10T09:00:00", "date_to", "2024-05-10T09:15:00", "desc", "").location);
    assertEquals("Bellen 10-05-2024 T09:00:00 10-05-2024 T09:15:00 todo-1", item("todo-1")[1]);
    // the ToDo calendar changes a project activity that it lists, by its calendar id
    assertEquals(ENDSTREAM, crm.browser.post("calendars.my_items", "target", "save", "id", "uid-calwriter", "title", "Offerte sturen",
        "date_from", "2024-05-11T09:00:00", "date_to", "2024-05-11T10:00:00", "desc", "").location);
    assertEquals("Offerte sturen", TestHost.value("select w_act_naam from bp_act_vw where instance_id = ?::numeric", crm.overdue));

    // the form files a new activity under my employee, so a change in the ToDo calendar gives that calendar a new etag
    assertTrue(crm.browser.post("xam.instance_addedit", "target", "save", "ACTION_F", "add", "P_CONTEXT_ID", "1240", "P_INSTANCE_ID", "",
        "FORM_F", "N0_1040-1074", "N0_1040-1074", "Nabellen", "FORM_F", "N0_1040-3002", "N0_1040-3002", crm.project,
        "FORM_F", "N0_1040-3013", "N0_1040-3013", crm.me, "FORM_F", "N0_1040-1087", "N0_1040-1087", "todo-2").location.startsWith("cheyenne?cddid=endstream"));
    // The activity added through the form is found by the calendar id posted under question 1087.
    String todo = TestHost.value("select instance_id from bp_proj_act_vw where act_id = 'todo-2'");
    assertTrue(crm.browser.get("cddid=calendars.my_items&cmode=json").body.contains("<item id=\"" + todo + "\" name=\"todo-2\""));
    String etag = "<calendar name=\"ToDo\" view=\"calendars.my_items\" etag=\"";
    String lastIntake = "select max(intake_id) from xam_intake_answer where instance_id = ?::numeric";
    assertTrue(crm.browser.get("cddid=calendars.list_calendars").body.contains(etag + TestHost.value(lastIntake, todo) + "\""));
    assertEquals(ENDSTREAM, crm.browser.post("calendars.my_items", "target", "save", "id", "todo-2", "title", "Nabellen morgen",
        "date_from", "2024-05-12T09:00:00", "date_to", "2024-05-12T09:30:00", "desc", "").location);
    assertTrue(crm.browser.get("cddid=calendars.list_calendars").body.contains(etag + TestHost.value(lastIntake, todo) + "\""));
  }
}
