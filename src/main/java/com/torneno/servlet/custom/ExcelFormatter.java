package com.torneno.servlet.custom;

import com.torneno.process.expression.ExpressionEvaluationException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.ObjectTypeMapping;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.personalization.User;
import com.torneno.suiteapi.personalization.UserService;
import com.torneno.suiteapi.process.ProcessDesignService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Static helpers that turn an array into one ';'-separated string for a single cell. Null or empty
 * elements keep their position as empty entries, e.g. {1, null, 3} gives "1;;3", and an empty
 * array gives "".
 */
public class ExcelFormatter
{

    private static final Logger LOG = Logger.getLogger(ExcelFormatter.class);
    private static final char ARRAY_DELIMITER = ';';
    private static final String INCOMING_DATE_FORMAT = "yyyy-MM-dd";
    private static final String INCOMING_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final int ENGLISH = 1;
    private static final int SPANISH = 2;
    private static final int FRENCH = 3;
    private static final String PERCENTAGE_TOKEN = "percentage";
    /**
     * Maps locale language codes to the constants switched on in formatDuration. Built as an
     * anonymous subclass, hence the serialVersionUID.
     */
    private static final Map<String, Integer> languages = new HashMap<String, Integer>()
    {
        private static final long serialVersionUID = 1L;

        {
            put("en", ENGLISH);
            put("es", SPANISH);
            put("fr", FRENCH);
        }
    };

    /**
     * This method retrieves a String with the names of the given groups,
     * separated by ;. A null id yields an empty entry.
     * @param _groupIds
     *            Group ids.
     * @param _sc
     *            Service Context.
     * @return A String with the group names.
     * @throws InvalidGroupException
     *             If the group is invalid.
     * @throws PrivilegeException
     *             If a Privilege is not defined.
     */
    public static String retrieveGroupNames(Long[] _groupIds, ServiceContext _sc) throws InvalidGroupException,
            PrivilegeException
    {
        GroupService gs = ServiceLocator.getGroupService(_sc);
        StringBuilder groupNames = new StringBuilder();

        for (Long groupId : _groupIds)
        {
            if (groupId != null)
            {
                // A group id that does not resolve throws, which aborts the whole string rather
                // than skipping one entry.
                groupNames.append(gs.getGroup(groupId).getGroupName());
                groupNames.append(ARRAY_DELIMITER);
            } else
            {
                groupNames.append(ARRAY_DELIMITER);
            }
        }

        // Every element appended exactly one delimiter, so dropping the last leaves n-1
        // separators. For example, {5, null} builds "5;;" and returns "5;".
        if (groupNames.length() > 0)
        {
            groupNames.deleteCharAt(groupNames.length() - 1);
        }

        return groupNames.toString();
    }

    /**
     * It retrieves a String with the first and last names of the given
     * usernames, separated by ;. A blank username yields an empty entry.
     * @param _userNames
     *            Usernames.
     * @param _sc
     *            Service Context.
     * @return A String with the users' full names.
     */
    public static String retrieveUserNamesFormatted(String[] _userNames, ServiceContext _sc)
    {

        UserService us = ServiceLocator.getUserService(_sc);
        StringBuilder userNamesFormatted = new StringBuilder();
        User u = null;

        for (String userName : _userNames)
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug("Username found: " + userName);
            }
            // Whitespace-only usernames count as empty and produce an empty entry without a
            // lookup.
            if (userName != null && userName != "" && userName.length() > 0 && userName.trim().length() > 0)
            {

                u = us.getUser(userName);
                userNamesFormatted.append(u.getFirstName() + " " + u.getLastName());
                userNamesFormatted.append(ARRAY_DELIMITER);
            } else
            {
                userNamesFormatted.append(ARRAY_DELIMITER);
            }
        }

        if (userNamesFormatted.length() > 0)
        {
            userNamesFormatted.deleteCharAt(userNamesFormatted.length() - 1);
        }

        return userNamesFormatted.toString();
    }

    /**
     * Format the Dates according to the user's Date Format and the user's
     * Locale.
     * @param _incomingDates
     *            Incoming Dates in String format.
     * @param _dateFormat
     *            User's Date Format.
     * @param _locale
     *            User's Locale.
     * @return Formatted Dates.
     * @throws ParseException
     */
    public static String formatDates(String[] _incomingDates, int _dateFormat, Locale _locale) throws ParseException
    {
        // Every non-empty element must match yyyy-MM-dd. One unparsable element throws
        // ParseException for the whole array.
        if (_incomingDates.length > 0)
        {
            DateFormat incomingDateFormat = new SimpleDateFormat(INCOMING_DATE_FORMAT);
            StringBuilder datesFormatted = new StringBuilder("");
            for (String incomingDate : _incomingDates)
            {
                if (incomingDate != null && !incomingDate.isEmpty())
                {
                    // _dateFormat is a DateFormat style constant such as SHORT or LONG, not a
                    // pattern.
                    datesFormatted
                            .append(DateFormat.getDateInstance(_dateFormat, _locale).format(incomingDateFormat.parse(incomingDate)));
                    datesFormatted.append(ARRAY_DELIMITER);
                } else
                {
                    datesFormatted.append(ARRAY_DELIMITER);
                }
            }

            if (datesFormatted.length() > 0)
            {
                datesFormatted.deleteCharAt(datesFormatted.length() - 1);
            }
            return datesFormatted.toString();
        }
        return "";
    }

    /**
     * Format the DateTimes according to the user's DateTime Format and the
     * user's Locale.
     * @param _incomingDateTimes
     *            Incoming DateTime in String format.
     * @param _dateFormat
     *            User's Date Format.
     * @param _dateTimeFormat
     *            User's DateTime Format.
     * @param _locale
     *            User's Locale.
     * @param _timezone
     *            User's Time Zone.
     * @return Formatted Date.
     * @throws ParseException
     */
    public static String formatDateTimes(String[] _incomingDateTimes, int _dateFormat, int _dateTimeFormat, Locale _locale,
            TimeZone _timezone) throws ParseException
    {
        if (_incomingDateTimes.length > 0)
        {
            // Parser and formatter share the user's time zone. The incoming wall-clock time is
            // therefore read and printed in that zone, and only its layout and locale change.
            DateFormat outputDateTimeFormat = DateFormat.getDateTimeInstance(_dateFormat, _dateTimeFormat, _locale);
            outputDateTimeFormat.setTimeZone(_timezone);
            DateFormat incomingDateTimeFormat = new SimpleDateFormat(INCOMING_DATE_TIME_FORMAT);
            incomingDateTimeFormat.setTimeZone(_timezone);

            StringBuilder dateTimesFormatted = new StringBuilder("");
            for (String incomingDateTime : _incomingDateTimes)
            {
                if (incomingDateTime != null && !incomingDateTime.isEmpty())
                {
                    dateTimesFormatted.append(outputDateTimeFormat.format(incomingDateTimeFormat.parse(incomingDateTime)));
                    dateTimesFormatted.append(ARRAY_DELIMITER);
                } else
                {
                    dateTimesFormatted.append(ARRAY_DELIMITER);
                }
            }
            if (dateTimesFormatted.length() > 0)
            {
                dateTimesFormatted.deleteCharAt(dateTimesFormatted.length() - 1);
            }

            return dateTimesFormatted.toString();
        }

        return "";
    }

    /**
     * Format the LocalObject and it calls the appropriate Format method depends
     * the local object type. It returns Group Names, User Names and content
     * display names.
     * @param _localObjects
     *            Local objects to format.
     * @param _sc
     *            Service Context.
     * @return An Formatted object.
     * @throws InvalidGroupException
     *             If the group is invalid.
     * @throws PrivilegeException
     *             If a Privilege is not defined.
     * @throws InvalidVersionException
     * @throws InvalidContentException
     * @throws NumberFormatException
     */
    public static String retrieveLocalObjectFormatted(LocalObject[] _localObjects, ServiceContext _sc) throws InvalidGroupException,
            PrivilegeException, NumberFormatException, InvalidContentException, InvalidVersionException
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug("Formatting Local Object");
        }
        Integer type = null;
        StringBuilder localObjectFormatted = new StringBuilder();
        for (LocalObject localObject : _localObjects)
        {
            if (localObject != null)
            {
                type = localObject.getType();

                // Types not listed below append nothing, not even a delimiter, so they take no
                // position in the result.
                switch (type)
                {
                // group
                case ObjectTypeMapping.TYPE_GROUP:
                    // Each helper gets a one-element array and so returns a single name with no
                    // delimiter. The delimiter is added here.
                    localObjectFormatted
                            .append(retrieveGroupNames(new Long[] { new Long(localObject.getId()) }, _sc));
                    localObjectFormatted.append(ARRAY_DELIMITER);
                    break;
                // user
                case ObjectTypeMapping.TYPE_USER:
                    localObjectFormatted.append(retrieveUserNamesFormatted(new String[] { localObject.getStringId() }, _sc));
                    localObjectFormatted.append(ARRAY_DELIMITER);
                    break;
                // content objects
                case 12288:
                case 12289:
                    localObjectFormatted.append(formatContentObject(new Long[] { new Long(localObject.getId()) }, _sc));
                    localObjectFormatted.append(ARRAY_DELIMITER);
                    break;
                default:
                    break;
                }

            } else
            {
                localObjectFormatted.append(ARRAY_DELIMITER);
            }
        }

        if (localObjectFormatted.length() > 0)
        {
            localObjectFormatted.deleteCharAt(localObjectFormatted.length() - 1);
        }
        return localObjectFormatted.toString();
    }

    /**
     * Format the durations and translate it to the particular locale.
     *
     * @param _duration
     *            Duration expression passed to tointervalds.
     * @param _sc
     *            Service Context.
     * @param _locale
     *            Locale used for the unit labels.
     * @return The duration as readable text.
     * @throws ExpressionEvaluationException
     */
    public static String formatDuration(String _duration, ServiceContext _sc, Locale _locale) throws ExpressionEvaluationException
    {
        ProcessDesignService pds = ServiceLocator.getProcessDesignService(_sc);
        // The evaluated text is split on ':' and read by position. Field 0 is days, 2 hours, 3
        // minutes and 4 seconds with a fraction after '.'. Field 1 is ignored, and empty fields
        // count as 0.
        _duration = pds.evaluateExpression("=tostring(tointervalds(" + _duration + "))").getValue().toString();
        String formattedDuration = "";
        String[] durationItems = _duration.split(":");

        Long days = durationItems[0].equals("") ? 0 : Long.parseLong(durationItems[0]);
        Long hours = durationItems[2].equals("") ? 0 : Long.parseLong(durationItems[2]);
        Long minutes = durationItems[3].equals("") ? 0 : Long.parseLong(durationItems[3]);
        // Field 4 must contain a '.', or the fraction lookup on the next line throws.
        Long seconds = durationItems[4].split("\\.")[0].equals("") ? 0 : Long.parseLong(durationItems[4].split("\\.")[0]);
        // A fraction made only of zeros collapses to "0", so "4.000" prints as "4.0".
        String miliseconds = durationItems[4].split("\\.")[1].matches("0*") ? "0" : durationItems[4].split("\\.")[1];

        Integer language = languages.get(_locale.getLanguage());

        // unsupported languages fall back to the default labels
        switch (language == null ? 0 : language)
        {
        case ENGLISH:
            // Days and hours appear only when above zero, while seconds always appear. For
            // example, fields {"1", "", "2", "3", "4.500"} give "1 days 2 hrs 3 mins 4.500 secs".
            formattedDuration += days > 0 ? days + " days " : "";
            formattedDuration += hours > 0 ? hours + " hrs " : "";
            formattedDuration += minutes > 0 ? minutes + " mins " + seconds + "." + miliseconds + " secs" : seconds + "." + miliseconds
                    + " secs";
            break;
        case SPANISH:
            formattedDuration += days > 0 ? days + " d\u00edas " : "";
            formattedDuration += hours > 0 ? hours + " hrs " : "";
            formattedDuration += minutes > 0 ? minutes + " mins " + seconds + "." + miliseconds + " segs" : seconds + "." + miliseconds
                    + " segs";
            break;
        case FRENCH:
            formattedDuration += days > 0 ? days + " jours " : "";
            formattedDuration += hours > 0 ? hours + " h " : "";
            formattedDuration += minutes > 0 ? minutes + " min " + seconds + "." + miliseconds + " secs" : seconds + "." + miliseconds
                    + " secs ";
            break;
        default:
            formattedDuration += days > 0 ? days + " days " : "";
            formattedDuration += hours > 0 ? hours + " hrs " : "";
            formattedDuration += minutes > 0 ? minutes + " mins " + seconds + "." + miliseconds + " secs" : seconds + "." + miliseconds
                    + " secs";
            break;
        }

        return formattedDuration;
    }

    /**
     * This method retrieves a String with the display names of the given
     * content objects, separated by ;. A null id yields an empty entry.
     * @param _contentIds
     *            Content ids.
     * @param _sc
     *            Service Context.
     * @return A String with the content display names.
     * @throws InvalidVersionException
     * @throws InvalidContentException
     * @throws PrivilegeException
     */
    public static String formatContentObject(Long[] _contentIds, ServiceContext _sc) throws InvalidContentException, InvalidVersionException,
            PrivilegeException
    {
        ContentService cs = ServiceLocator.getContentService(_sc);
        StringBuffer formattedContent = new StringBuffer();

        for (Long contentId : _contentIds)
        {
            if (contentId != null)
            {
                // Uses the display name of the current version of each content object. An invalid
                // id throws for the whole array.
                formattedContent.append(cs.getVersion(contentId, ContentConstants.VERSION_CURRENT).getDisplayName());
                formattedContent.append(ARRAY_DELIMITER);
            } else
            {
                formattedContent.append(ARRAY_DELIMITER);
            }
        }

        if (formattedContent.length() > 0)
        {
            formattedContent.deleteCharAt(formattedContent.length() - 1);
        }

        return formattedContent.toString();
    }

    public static String formatIntegers(Long[] _integers)
    {
        StringBuilder formattedIntegers = new StringBuilder();

        for (Long integer : _integers)
        {
            if (integer != null)
            {
                formattedIntegers.append(integer);
                formattedIntegers.append(ARRAY_DELIMITER);
            } else
            {
                formattedIntegers.append(ARRAY_DELIMITER);
            }
        }

        if (formattedIntegers.length() > 0)
        {
            formattedIntegers.deleteCharAt(formattedIntegers.length() - 1);
        }

        return formattedIntegers.toString();
    }

    public static String formatDecimals(Double[] _doubles, String _format)
    {
        StringBuilder formattedDecimals = new StringBuilder();
        if (LOG.isDebugEnabled())
        {
            LOG.debug("Format " + _format);
        }
        for (Double aDouble : _doubles)
        {
            if (aDouble != null)
            {
                // With the percentage token the value is scaled by 100 as a double, so 0.25 gives
                // "25.0%". Any other format appends the raw Double, e.g. "0.25". _format is only
                // read when an element is non-null.
                formattedDecimals.append(_format.equals(PERCENTAGE_TOKEN) ? aDouble * 100 + "%" : aDouble);
                formattedDecimals.append(ARRAY_DELIMITER);
            } else
            {
                formattedDecimals.append(ARRAY_DELIMITER);
            }
        }

        if (formattedDecimals.length() > 0)
        {
            formattedDecimals.deleteCharAt(formattedDecimals.length() - 1);
        }

        return formattedDecimals.toString();
    }

    public static String formatString(String[] _strings)
    {
        StringBuilder formattedString = new StringBuilder();
        for (String string : _strings)
        {
            if (string != null && string != "")
            {
                // Only CRLF pairs are removed, so a lone \n or \r stays. Double quotes become
                // single quotes. Surrounding whitespace is kept, unlike usernames.
                string = string.replaceAll("\r\n", "");
                string = string.replaceAll("\"", "'");
                formattedString.append(string);
                formattedString.append(ARRAY_DELIMITER);
            } else
            {
                formattedString.append(ARRAY_DELIMITER);
            }
        }

        //If the last position is a ; then delete it, otherwise keep it.
        if (formattedString.length() > 0 && formattedString.charAt(formattedString.length() - 1) == ARRAY_DELIMITER)
        {
            formattedString.deleteCharAt(formattedString.length() - 1);
        }

        return formattedString.toString();
    }

    public static String formatBoolean(Long[] _booleans)
    {
        StringBuilder formattedString = new StringBuilder();

        for (Long eachBoolean : _booleans)
        {
            if (eachBoolean != null)
            {
                // Only 0 maps to "False". Any other value, including negatives, maps to "True".
                formattedString.append((eachBoolean == 0L) ? "False" : "True");
                formattedString.append(ARRAY_DELIMITER);
            } else
            {
                formattedString.append(ARRAY_DELIMITER);
            }
        }

        if (formattedString.length() > 0)
        {
            formattedString.deleteCharAt(formattedString.length() - 1);
        }

        return formattedString.toString();
    }

}
