/*
 * Tests that ExcelFormatter's static methods turn arrays of groups, users, dates, date-times,
 * durations, content objects, numbers, strings and flags into one display string, with items
 * joined by semicolons in input order. setUp runs before every test. It loads configuration and
 * then fetches a service context for the username. The group, user, duration and content tests
 * pass that context in, while the number, string, boolean and date tests need none. Each case
 * compares exact expected text, and checked exceptions are caught and turned into failures.
 */
package com.torneno.servlet.custom;

import com.torneno.process.expression.ExpressionEvaluationException;
import com.torneno.services.ServiceContext;
import com.torneno.services.WebServiceContextFactory;
import com.torneno.suiteapi.cfg.ConfigurationLoader;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ExcellFormatterTestClass{
    private String username;
    /**
     * A fresh context is built from username before each test, so the results that use it depend
     * on the groups, users and content reachable through that account.
     */
    private ServiceContext sc;

    @Before
    public void setUp() throws Exception{
    	username = "";

    	if(username.equals("")){
    		// A username must be filled in above for the suite to execute; without one each test fails.
    		Assert.fail("Update the username in ExcelFormatterTestClass.setUp()");
    	}
        // Configuration is loaded before the context is requested, and the lookup on the next line
        // relies on that order.
        ConfigurationLoader.initializeConfigurations();
        sc = WebServiceContextFactory.getServiceContext(username);
    }

    @Test
    public void testRetrieveSingleGroupName() throws PrivilegeException, InvalidGroupException{
        Long[] groupIds = new Long[]{new Long(6)};
        // One id gives its name alone, with no trailing separator.
        Assert.assertEquals("Designers", ExcelFormatter.retrieveGroupNames(groupIds,sc));
    }

    @Test
    public void testRetrieveGroupNames() throws PrivilegeException, InvalidGroupException{
        Long[] groupIds = new Long[]{new Long(6),new Long(1)};
        // Two ids give their names joined by a single semicolon, in the order the ids appear.
        Assert.assertEquals("Designers;Portal Administrators", ExcelFormatter.retrieveGroupNames(groupIds,sc));
    }

    @Test
    public void testRetrieveSingleUserNameFormatted() {
        String[] uname = new String[]{"jane.doe"};
        String formattedName = "Jane Doe";
        // The login name is looked up through the context, and the expected result is a formatted
        // full name rather than the login itself.
        Assert.assertEquals(formattedName, ExcelFormatter.retrieveUserNamesFormatted(uname,sc));
    }

    @Test
    public void testRetrieveUserNamesFormatted() {
        String[] unames = new String[]{"jane.doe","test.user"};
        String formattedNames = "Jane Doe;Test User";
        Assert.assertEquals(formattedNames, ExcelFormatter.retrieveUserNamesFormatted(unames,sc));
    }

    @Test
    public void testFormatSingleDate(){
            String[] date = new String[]{"2015-08-10"};
        // A ParseException is caught and reported through Assert.fail, so bad input shows as a
        // failed assertion carrying the exception text.
        try {
            // The MEDIUM style with an English locale gives an abbreviated month, the day and a
            // four-digit year, as the expected string shows.
            Assert.assertEquals("Aug 10, 2015", ExcelFormatter.formatDates(date,DateFormat.MEDIUM,Locale.ENGLISH));
        } catch (ParseException e) {
            Assert.fail("Parse Exception: " + e);
        }
    }

    @Test
    public void testFormatDates(){
        String[] dates = new String[]{"1999-05-30","2015-08-10"};
        try {
            Assert.assertEquals("May 30, 1999;Aug 10, 2015", ExcelFormatter.formatDates(dates,DateFormat.MEDIUM,Locale.ENGLISH));
        } catch (ParseException e) {
            Assert.fail("Parse Exception: " + e);
        }
    }

    @Test
    public void testFormatSingleDateTime(){
        // Input is year-month-day followed by a 24-hour clock time.
        String[] dateTime = new String[]{"2015-08-10 06:36:01"};
        TimeZone tz = TimeZone.getTimeZone("Australia/Sydney");
        try {
            // Date and time styles are both MEDIUM and the zone is passed in. The expected text
            // keeps the input's clock time, so input is read and output is written in the same
            // zone.
            Assert.assertEquals("Aug 10, 2015 6:36:01 AM",ExcelFormatter.formatDateTimes(dateTime,DateFormat.MEDIUM,DateFormat.MEDIUM,Locale.ENGLISH,tz));
        } catch (ParseException e) {
            Assert.fail("Parse Exception: " + e);
        }
    }

    @Test
    public void testFormatDateTimes(){
        String[] dateTimes = new String[]{"2015-08-10 06:36:01","2015-08-10 16:36:01"};
        TimeZone tz = TimeZone.getTimeZone("Australia/Sydney");
        try {
            // The second input's hour 16 becomes 4 PM, which shows the 12-hour clock with an AM/PM
            // marker.
            Assert.assertEquals("Aug 10, 2015 6:36:01 AM;Aug 10, 2015 4:36:01 PM",
                    ExcelFormatter.formatDateTimes(dateTimes,DateFormat.MEDIUM,DateFormat.MEDIUM,Locale.ENGLISH,tz));
        } catch (ParseException e) {
            Assert.fail("Parse Exception: " + e);
        }
    }

    @Test
    public void testFormatDuration1() {
        //whole days only
        String d = "1";
        try {
            // Input is a count of days as text. With no fraction, the expected string shows whole
            // days and zero seconds, leaving out hours and minutes.
            Assert.assertEquals("1 days 0.0 secs",ExcelFormatter.formatDuration(d,sc,Locale.ENGLISH));
        } catch (ExpressionEvaluationException e) {
            Assert.fail("Expression Evaluation Exception: " + e);
        }
    }

    @Test
    public void testFormatDuration2() {
        //days with a fractional part
        String d = "5.12356";
        try {
            // Worked from the fraction: 0.12356 days times 24 is 2.96544 hours, giving 2 hrs. Then
            // 0.96544 times 60 is 57.9264, giving 57 mins. Finally 0.9264 times 60 is 55.584 secs,
            // which matches the expected text.
            Assert.assertEquals("5 days 2 hrs 57 mins 55.584 secs",ExcelFormatter.formatDuration(d,sc,Locale.ENGLISH));
        } catch (ExpressionEvaluationException e) {
            Assert.fail("Expression Evaluation Exception: " + e);
        }
    }

    @Test
    public void testFormatContentObjectDocument(){
        //template document
        String docName = "template.xlsx";
        Long[] docIds = new Long[]{new Long(3855)};
        try {
            // Each id is resolved through the context to the stored item's name, and a document
            // yields its file name.
            Assert.assertEquals(docName, ExcelFormatter.formatContentObject(docIds,sc));
        } catch (PrivilegeException e) {
            Assert.fail("Privilege Exception: " + e);
        } catch (InvalidContentException e) {
            Assert.fail("Invalide Content Exception: " + e);
        } catch (InvalidVersionException e) {
            Assert.fail("Invalid Version Exception: " + e);
        }
    }

    @Test
    public void testFormatContentObjectFolder(){
        //temporary documents folder
        String docName = "Temporary Documents";
        Long[] docIds = new Long[]{new Long(3852)};
        try {
            // A folder id yields the folder's name in the same way as a document.
            Assert.assertEquals(docName, ExcelFormatter.formatContentObject(docIds,sc));
        } catch (PrivilegeException e) {
            Assert.fail("Privilege Exception: " + e);
        } catch (InvalidContentException e) {
            Assert.fail("Invalide Content Exception: " + e);
        } catch (InvalidVersionException e) {
            Assert.fail("Invalid Version Exception: " + e);
        }
    }

    @Test
    public void testFormatContentObjectFolderAndDoc(){
        //template document and temp folder
        String docName = "Temporary Documents;template.xlsx";
        // The folder id comes first and so does its name in the result, so output order follows
        // the ids.
        Long[] docIds = new Long[]{new Long(3852),new Long(3855)};
        try {
            Assert.assertEquals(docName, ExcelFormatter.formatContentObject(docIds,sc));
        } catch (PrivilegeException e) {
            Assert.fail("Privilege Exception: " + e);
        } catch (InvalidContentException e) {
            Assert.fail("Invalide Content Exception: " + e);
        } catch (InvalidVersionException e) {
            Assert.fail("Invalid Version Exception: " + e);
        }
    }

    @Test
    public void testFormatSingleInteger(){
        Long[] l = new Long[]{new Long(1523243)};
        Assert.assertEquals("1523243",ExcelFormatter.formatIntegers(l));
    }

    @Test
    public void testFormatIntegers(){
        Long[] l = new Long[]{new Long(1523243),new Long(-1)};
        // Negative values keep their minus sign.
        Assert.assertEquals("1523243;-1",ExcelFormatter.formatIntegers(l));
    }

    @Test
    public void testFormatSingleDecimal(){
        Double[] d = new Double[]{new Double(155.004)};
        // With this format argument the value is shown as given, without percent scaling.
        Assert.assertEquals("155.004",ExcelFormatter.formatDecimals(d,""));
    }

    @Test
    public void testFormatDecimals(){
        Double[] d = new Double[]{new Double(0.04),new Double(-0.1)};
        // The "percentage" format multiplies by 100 and adds a percent sign: 0.04 becomes 4.0% and
        // -0.1 becomes -10.0%, keeping the sign.
        Assert.assertEquals("4.0%;-10.0%",ExcelFormatter.formatDecimals(d,"percentage"));
    }

    @Test
    public void testFormatSingleString(){
        String[] s = new String[]{"Here is a string."};
        Assert.assertEquals("Here is a string.",ExcelFormatter.formatString(s));
    }

    @Test
    public void testFormatStrings(){
        String[] s = new String[]{"Here is a string.","Here is another."};
        // Strings come back unchanged, only joined by a semicolon.
        Assert.assertEquals("Here is a string.;Here is another.",ExcelFormatter.formatString(s));
    }

    @Test
    public void testFormatBooleanFalse(){
        Long[] l = new Long[]{new Long(0)};
        // Flags are held as numbers, and 0 maps to False.
        Assert.assertEquals("False",ExcelFormatter.formatBoolean(l));
    }

    @Test
    public void testFormatBooleanTrue(){
        Long[] l = new Long[]{new Long(1)};
        // 1 maps to True.
        Assert.assertEquals("True",ExcelFormatter.formatBoolean(l));
    }

    @Test
    public void testFormatBooleans(){
        Long[] l = new Long[]{new Long(0),new Long(1)};
        // Mixed flags keep their input order in the joined result.
        Assert.assertEquals("False;True",ExcelFormatter.formatBoolean(l));
    }

}
