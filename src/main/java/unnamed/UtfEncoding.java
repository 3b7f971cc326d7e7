/*
 * Picks a charset name the runtime accepts when the class loads, trying "UTF-8", then "UTF8", then
 * the microedition.encoding property, and keeps it in a shared public field.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public class UtfEncoding
{
    public static String encoding;

    public static String getEncoding() {
        return encoding;
    }

    static
    {
        encoding = null;
        try
        {
            "A".getBytes("UTF-8");
            encoding = "UTF-8";
        }
        catch (UnsupportedEncodingException uee)
        {
            try
            {
                "A".getBytes("UTF8");
                encoding = "UTF8";
            }
            catch (UnsupportedEncodingException uee2)
            {
                encoding = System.getProperty("microedition.encoding");
                // Falls back to an empty string so the static block leaves the field non-null.
                if (encoding == null) {
                    encoding = "";
                }
            }
        }
    }
}
