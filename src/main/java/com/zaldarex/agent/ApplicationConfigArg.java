/*
 * Models one command-line argument for a spawned application: either a literal string or a
 * placeholder that is filled in at launch with a process ID or an event URL. createArgs reads the
 * children of an XML element in document order. Each "arg" child with an id attribute becomes a
 * placeholder, and each one without an id becomes a literal whose value attribute has its ${...}
 * system property references expanded by getAttributeValue. getValue later resolves each argument
 * according to the type code stored at construction.
 */
package com.zaldarex.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.Element;

/*
 * <arg id="ProcessId"/>
 * <arg id="EventURL"/>
 * <arg value='myvalue'/>
 */
public class ApplicationConfigArg
{

    /**
     * Type codes held in m_type; the factory methods are the only way to pick one, and
     * placeholders store a null m_value.
     */
    private static int VALUE = 0;
    private static int PROCESS_ID = 1;
    private static int EVENT_URL = 2;

    private static String ID_PROCESS_ID = "ProcessId";
    private static String ID_EVENT_URL = "EventURL";

    private final String m_value;
    private final int m_type;

    /**
     * Create an arg
     * 
     * @param value
     * @param type
     */
    private ApplicationConfigArg(String value, int type)
    {
        m_value = value;
        m_type = type;
    }

    public static ApplicationConfigArg createStringArg(String value)
    {
        return new ApplicationConfigArg(value, VALUE);
    }

    public static ApplicationConfigArg createProcessIdArg()
    {
        return new ApplicationConfigArg(null, PROCESS_ID);
    }

    public static ApplicationConfigArg createEventURLArg()
    {
        return new ApplicationConfigArg(null, EVENT_URL);
    }

    /**
     * A literal ignores both parameters; a PROCESS_ID argument given processId 42 returns "42",
     * and an EVENT_URL argument returns eventURL unchanged.
     */
    public String getValue(int processId, String eventURL)
    {
        if (m_type == VALUE)
        {
            return m_value;
        }
        else if (m_type == EVENT_URL)
        {
            return eventURL;
        }
        else if (m_type == PROCESS_ID)
        {
            return Integer.toString(processId);
        }
        else
        {
            return "";
        }
    }

    /**
     * Children not named "arg" (case-insensitive) are skipped, and an id other than ProcessId or
     * EventURL adds nothing; a literal whose value attribute is missing or blank is still added,
     * holding null.
     */
    static List<ApplicationConfigArg> createArgs(Element argsElement)
    {
        List<ApplicationConfigArg> applicationConfigArgs = new ArrayList<>();
        List<Element> argList = argsElement.getChildren();
        for (Element argElement : argList)
        {
            if (argElement.getName().equalsIgnoreCase("arg"))
            {
                String id = argElement.getAttributeValue("id");
                if (id == null)
                {
                    applicationConfigArgs.add(createStringArg(getAttributeValue(argElement, "value")));
                }
                else
                {
                    if (ID_EVENT_URL.equalsIgnoreCase(id))
                    {
                        applicationConfigArgs.add(createEventURLArg());
                    }
                    else if (ID_PROCESS_ID.equalsIgnoreCase(id))
                    {
                        applicationConfigArgs.add(createProcessIdArg());
                    }
                }
            }
        }
        return applicationConfigArgs;
    }

    /**
     * Gets the attribute value and replaces system properties if any are found.
     * 
     * @param element
     * @param attrName
     * @return the resolved value, or {@code null} if the attribute is missing or blank
     */
    static String getAttributeValue(Element element, String attrName)
    {
        String attrVal = element.getAttributeValue(attrName);

        if (attrVal == null || attrVal.trim().equals(""))
        {
            return null;
        }

        // The reluctant .*? stops each match at the first closing brace, so "${a}-${b}" gives two
        // references rather than one spanning both.
        Pattern p = Pattern.compile("(\\$\\{.*?\\})");
        StringBuilder sb = new StringBuilder(attrVal);

        // Each pass re-matches from the start of the buffer, so text produced by a replacement is
        // scanned again.
        for (;;)
        {
            Matcher m = p.matcher(sb);
            if (m.find())
            {
                // Drops the "${" and "}" delimiters and trims, so "${ user.home }" looks up
                // "user.home"; an empty name or an unset property removes the whole reference.
                String sysProp = sb.substring(m.start() + 2, m.end() - 1).trim();
                String replacement = "";
                if (!sysProp.equals(""))
                {
                    String propVal = System.getProperty(sysProp);
                    if (propVal != null)
                    {
                        replacement = propVal;
                    }
                }
                sb.replace(m.start(), m.end(), replacement);
            }
            else
            {
                break;
            }
        }
        return sb.toString();
    }

}
