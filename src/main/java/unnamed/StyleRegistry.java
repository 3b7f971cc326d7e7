/*
 * Builds the program's fixed set of style property bags once, in the static initializer, and
 * resolves which bag a form or form item should use. The initializer constructs each bag,
 * registers it in a shared Hashtable under a lowercase name, adds one-character aliases for
 * eighteen bags whose names contain "focused", and stamps each bag's primary name into its label.
 * getStyleForItem and getStyleForForm read that table. getStyleForItem also writes resolved
 * results back into it, so the table doubles as a lookup memo. loadImage keeps an optional image
 * cache keyed by path, and clearCache empties that cache and calls releaseImage on every table
 * value. The class also exposes shared mutable slots for the current form, display, MIDlet, canvas
 * and style, plus two ready-made commands.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static, so every caller shares one registry. The static initializer runs on first
 * use of the class, and that is when every bag, table entry and command below is created.
 */
public final class StyleRegistry {
    
    // --- Static variables ---
    protected static Hashtable imageCache;
    /**
     * Created once with the MIDP constants 0, 0, 0, which request the system face in plain style
     * at medium size. Every bag that passes defaultFont shares this one Font object instead of
     * fetching its own.
     */
    public static final Font defaultFont;
    /**
     * Both this field and noBorder are set to null in the initializer, and within this class they
     * are read only by defaultStyle's constructor call. The default bag is therefore built with no
     * background or border object.
     */
    public static final Component noBackground;
    public static final Element noBorder;
    /**
     * The fallback bag. getStyleForItem and getStyleForForm return it whenever no key matches, and
     * it is the starting value of currentStyle.
     */
    public static final PropertyBag defaultStyle;
    /**
     * Each of these blank finals must be assigned exactly once in the static block below. Java
     * rejects both a missing assignment and a read before assignment, which is what fixes the
     * order in which linked bags are constructed there.
     */
    public static final PropertyBag otherScreenTopStyle;
    public static final PropertyBag activationFormStyle;
    public static final PropertyBag menuBarStyle;
    public static final PropertyBag leftCommandStyle;
    public static final PropertyBag browserOptionItemStyle;
    public static final PropertyBag activationFormItemLabelWideStyle;
    public static final PropertyBag fileSharedStyle;
    public static final PropertyBag mainScreenStyle;
    public static final PropertyBag aboutFormTextStyle;
    public static final PropertyBag createLabelStyle;
    public static final PropertyBag activationFormInternationalPhoneNumberStyle;
    public static final PropertyBag commonFieldsCreateProfileFormStyle;
    public static final PropertyBag otherScreenLeftStyle;
    public static final PropertyBag titleStyle;
    public static final PropertyBag browserOptionStyle;
    public static final PropertyBag profileDetailsFormStyle;
    public static final PropertyBag createTextStyle;
    public static final PropertyBag scrollBarStyle;
    public static final PropertyBag activationFormItemLabelStyle;
    public static final PropertyBag labelTextStyle;
    public static final PropertyBag browserStyle;
    public static final PropertyBag myStatsFormTextStyle;
    public static final PropertyBag smallLeftStyle;
    public static final PropertyBag profilesMetFormListItemStyle;
    public static final PropertyBag rssDescriptionAlertStyle;
    public static final PropertyBag chatFormStyle;
    public static final PropertyBag textFieldBorderStyle;
    public static final PropertyBag browseScreenStyle;
    public static final PropertyBag activationFormItemTextStyle;
    public static final PropertyBag choiceOfDetailsContentStyle;
    public static final PropertyBag otherScreenStyle;
    public static final PropertyBag rightCommandStyle;
    public static final PropertyBag stringItemTextStyle;
    public static final PropertyBag checkboxStyle;
    public static final PropertyBag focusedStyle;
    public static final PropertyBag formListItemStyle;
    public static final PropertyBag myProfilesFormListItemStyle;
    public static final PropertyBag preferencesFormListItemStyle;
    public static final PropertyBag longFocusedStyle;
    public static final PropertyBag lightGrayTextFocusedStyle;
    public static final PropertyBag menuFocusedAvatarStyle;
    public static final PropertyBag browserLinkFocusedStyle;
    public static final PropertyBag menuItemFocusedStyle;
    public static final PropertyBag formListFocusedStyle;
    public static final PropertyBag addressBookBackupButtonFocusedStyle;
    public static final PropertyBag browserTextFocusedStyle;
    public static final PropertyBag browserTextItalicFocusedStyle;
    public static final PropertyBag focusedMainCommandStyle;
    public static final PropertyBag myMusicSharedFormBrowseButtonFocusedStyle;
    public static final PropertyBag profilesMetFormListFocusedStyle;
    public static final PropertyBag myProfilesFormListFocusedStyle;
    public static final PropertyBag preferencesFormListFocusedStyle;
    public static final PropertyBag browserTextBoldItalicFocusedStyle;
    public static final PropertyBag browserTextBoldFocusedStyle;
    public static final PropertyBag browserInputFocusedStyle;
    public static final PropertyBag menuFocusedStyle;
    public static final PropertyBag myMusicSharedFormBrowseButtonStyle;
    public static final PropertyBag mainCommandStyle;
    public static final PropertyBag browserTextItalicStyle;
    public static final PropertyBag myProfilesFormListStyle;
    public static final PropertyBag avatarStyle;
    public static final PropertyBag profilesMetFormListStyle;
    public static final PropertyBag addressBookBackupButtonStyle;
    public static final PropertyBag preferencesFormListStyle;
    public static final PropertyBag browserTextStyle;
    public static final PropertyBag menuStyle;
    public static final PropertyBag menuItemStyle;
    public static final PropertyBag profilesMetFormListIconRightStyle;
    public static final PropertyBag browserTextBoldItalicStyle;
    public static final PropertyBag browserTextBoldStyle;
    public static final PropertyBag formListStyle;
    public static final PropertyBag browserInputStyle;
    public static final PropertyBag browserLinkStyle;
    public static final PropertyBag longOperationFormStyle;
    public static final PropertyBag lightGrayTextStyle;
    /**
     * Unlike the bags above, this field is mutable. It starts as defaultStyle and is not changed
     * anywhere in this class.
     */
    public static PropertyBag currentStyle;
    /**
     * Package-private, and written to after startup: getStyleForItem stores resolved composite
     * keys here, so the table grows with each distinct form/item path looked up. As a Hashtable it
     * has synchronized methods and rejects null keys and values.
     */
    static final Hashtable styleTable;
    /**
     * This slot and the three below it start null and are never assigned in this class, so other
     * code must fill them before anything reads them.
     */
    public static FormBase currentForm;
    public static Display display;
    public static MIDlet midlet;
    public static MainCanvas2 mainCanvas;
    /**
     * Built at the end of the static block. In MIDP a lower priority number means greater
     * importance, so OK at priority 2 ranks ahead of Cancel at priority 3.
     */
    public static final Command okCommand;
    public static final Command cancelCommand;
    
    // --- Static initializer ---
    static {
        // Must be assigned before any constructor call below reads it, because reading a blank
        // final earlier in the block is not allowed.
        defaultFont = Font.getFont(0, 0, 0);
        noBackground = null;
        noBorder = null;
        // The last two constructor arguments are null here, so the default bag carries no keyed
        // extra properties. The bags below pass a short[] of keys and an Object[] of values whose
        // entries pair up by index.
        defaultStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, null, defaultFont, noBackground, noBorder, null, null);
        // One keyed entry: key 85 maps to Integer 0. The same 85→0 pair recurs in several
        // screen-level bags below.
        otherScreenTopStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 19, 0, null, defaultFont, null, null, new short[] {85}, new Object[] {new Integer(0)});
        // Three pairs by index: 85→0, 5→"equal", 4→3. Both arrays must keep the same length and
        // order, or keys and values would pair wrongly.
        activationFormStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 51, 0, null, defaultFont, null, null, new short[] {85, 5, 4}, new Object[] {new Integer(0), "equal", new Integer(3)});
        // Passes a BorderSpec in the slot where defaultStyle passes noBackground, and null in the
        // slot where it passes noBorder.
        menuBarStyle = new PropertyBag(0, 0, 0, 0, 2, 2, 3, 2, 2, 2, 0, 0, null, defaultFont, new BorderSpec(new ColorValue(16744512, false)), null, null, null);
        // Font.getFont(0, 1, 0) asks MIDP for the system face in bold style at medium size.
        // rightCommandStyle uses the same font.
        leftCommandStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 3, 0, 1, 1, 0, 0, new ColorValue(0, false), Font.getFont(0, 1, 0), null, null, null, null);
        // Key 209 maps to PropertyBag.FALSE_VALUE. Every bag in this block that carries key 209
        // pairs it with this same value and lists it first.
        browserOptionItemStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, null, defaultFont, null, null, new short[] {(short)209}, new Object[] {PropertyBag.FALSE_VALUE});
        // Font.getFont(0, 0, 8) gives the system face in plain style at small size, since
        // SIZE_SMALL is 8 in MIDP. Many of the label and text bags that follow use this small
        // plain font.
        activationFormItemLabelWideStyle = new PropertyBag(3, 3, 3, 3, 1, 1, 1, 1, 1, 1, 1024, 0, new ColorValue(0, false), Font.getFont(0, 0, 8), null, null, new short[] {(short)106}, new Object[] {new Integer(3)});
        fileSharedStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2051, 0, new ColorValue(0, false), Font.getFont(0, 0, 8), null, null, null, null);
        // The background is an AlignedImage built from a resource path rather than a colour.
        // longOperationFormStyle reuses the same resource, passing 17 where this line passes 3.
        mainScreenStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 51, 0, null, defaultFont, new AlignedImage(16777215, "/pleexLogoNokia.png", 3, 0, 0), null, new short[] {85}, new Object[] {new Integer(0)});
        aboutFormTextStyle = new PropertyBag(3, 3, 3, 3, 1, 1, 1, 1, 1, 1, 51, 0, new ColorValue(0, false), Font.getFont(0, 0, 8), null, null, null, null);
        createLabelStyle = new PropertyBag(3, 3, 3, 3, 1, 1, 1, 1, 1, 1, 1024, 0, new ColorValue(0, false), Font.getFont(0, 0, 8), null, null, null, null);
        // The table key and label for this bag are "activationformiteminternationalphonenumber",
        // which contains an "item" that the field name lacks, so look it up by that key.
        activationFormInternationalPhoneNumberStyle = new PropertyBag(3, 3, 3, 3, 1, 1, 1, 1, 1, 1, 2048, 0, new ColorValue(0, false), Font.getFont(0, 0, 8), null, null, new short[] {(short)106}, new Object[] {new Integer(2)});
        commonFieldsCreateProfileFormStyle = new PropertyBag(3, 3, 3, 3, 1, 1, 1, 1, 1, 1, 1072, 0, new ColorValue(0, false), Font.getFont(0, 0, 8), null, null, new short[] {(short)106}, new Object[] {new Integer(2)});
        otherScreenLeftStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 17, 0, null, defaultFont, null, null, new short[] {85}, new Object[] {new Integer(0)});
        // Uses Font.getDefaultFont() instead of the shared defaultFont. The title therefore gets
        // whatever the device reports as its default font, not the explicit 0, 0, 0 request.
        titleStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 3, 3, 1, 1, 2051, 16777215, new ColorValue(16777215, false), Font.getDefaultFont(), new BorderSpec(new ColorValue(16744512, false)), null, null, null);
        browserOptionStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2049, 0, null, defaultFont, null, null, new short[] {(short)209}, new Object[] {PropertyBag.FALSE_VALUE});
        // Three pairs: 5→"70,*", 4→2, 85→0. The string value is stored exactly as given, and
        // nothing in this class parses it.
        profileDetailsFormStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 19, 0, null, defaultFont, null, null, new short[] {5, 4, 85}, new Object[] {"70,*", new Integer(2), new Integer(0)});
        // Adds a LineSpec in the slot after the background. myStatsFormTextStyle and
        // textFieldBorderStyle pass the same first LineSpec argument with 2 in place of 1.
        createTextStyle = new PropertyBag(3, 3, 3, 3, 1, 1, 1, 1, 1, 1, 2048, 0, new ColorValue(0, false), Font.getFont(0, 0, 8), null, new LineSpec(8421504, 1), null, null);
        // Two pairs: 119→Integer 3 and 120→a ColorValue. The value array mixes types, so each
        // value must be the type that its key is read as.
        scrollBarStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, null, defaultFont, null, null, new short[] {119, 120}, new Object[] {new Integer(3), new ColorValue(16744512, false)});
        activationFormItemLabelStyle = new PropertyBag(3, 3, 3, 3, 1, 1, 1, 1, 1, 1, 1024, 0, new ColorValue(0, false), Font.getFont(0, 0, 8), null, null, new short[] {(short)106}, new Object[] {new Integer(1)});
        labelTextStyle = new PropertyBag(3, 3, 3, 3, 1, 1, 1, 1, 1, 1, 1024, 0, new ColorValue(0, false), Font.getFont(0, 0, 8), null, null, null, null);
        browserStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, null, defaultFont, null, null, new short[] {(short)209}, new Object[] {PropertyBag.FALSE_VALUE});
        myStatsFormTextStyle = new PropertyBag(3, 3, 3, 3, 1, 1, 1, 1, 1, 1, 1024, 0, new ColorValue(0, false), Font.getFont(0, 0, 8), null, new LineSpec(8421504, 2), null, null);
        smallLeftStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2049, 0, null, Font.getFont(0, 0, 8), null, null, null, null);
        profilesMetFormListItemStyle = new PropertyBag(1, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2049, 0, new ColorValue(0, false), Font.getFont(0, 1, 8), null, null, null, null);
        rssDescriptionAlertStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, null, defaultFont, null, null, new short[] {(short)209}, new Object[] {PropertyBag.FALSE_VALUE});
        // Sets a BorderSpec background and also carries the common 85→0 pair, so screen-level
        // keyed entries and a background can coexist in one bag.
        chatFormStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 17, 0, null, defaultFont, new BorderSpec(new ColorValue(7581423, false)), null, new short[] {85}, new Object[] {new Integer(0)});
        textFieldBorderStyle = new PropertyBag(3, 3, 3, 3, 1, 1, 1, 1, 1, 1, 1024, 0, new ColorValue(0, false), Font.getFont(0, 0, 8), null, new LineSpec(8421504, 2), null, null);
        browseScreenStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 19, 0, null, defaultFont, null, null, new short[] {85}, new Object[] {new Integer(0)});
        activationFormItemTextStyle = new PropertyBag(3, 3, 3, 3, 1, 1, 1, 1, 1, 1, 2048, 0, new ColorValue(0, false), Font.getFont(0, 0, 8), null, new LineSpec(8421504, 1), new short[] {(short)106}, new Object[] {new Integer(2)});
        // All ten leading integers are zero, unlike defaultStyle's four zeros followed by six
        // ones. The font is bold (style 1) at small size (8).
        choiceOfDetailsContentStyle = new PropertyBag(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2048, 8388608, new ColorValue(8388608, false), Font.getFont(0, 1, 8), null, null, null, null);
        otherScreenStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 51, 0, null, defaultFont, null, null, new short[] {85}, new Object[] {new Integer(0)});
        rightCommandStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 3, 0, 1, 1, 2, 0, new ColorValue(0, false), Font.getFont(0, 1, 0), null, null, null, null);
        stringItemTextStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2064, 0, null, defaultFont, new BorderSpec(new ColorValue(16777215, false)), null, null, null);
        checkboxStyle = new PropertyBag(3, 3, 3, 3, 1, 1, 1, 1, 1, 1, 2048, 0, new ColorValue(0, false), Font.getFont(0, 0, 8), null, null, new short[] {(short)106}, new Object[] {new Integer(4)});
        // Uses a CornerSpec background. lightGrayTextFocusedStyle repeats this argument layout and
        // differs only in its colour values.
        focusedStyle = new PropertyBag(0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 6160, 0, new ColorValue(0, false), Font.getFont(0, 1, 0), new CornerSpec(16744512, 8, 8), null, null, null);
        formListItemStyle = new PropertyBag(1, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2049, 0, new ColorValue(0, false), Font.getFont(0, 1, 8), null, null, null, null);
        myProfilesFormListItemStyle = new PropertyBag(1, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2049, 0, new ColorValue(0, false), Font.getFont(0, 1, 8), null, null, null, null);
        preferencesFormListItemStyle = new PropertyBag(1, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2049, 0, new ColorValue(0, false), Font.getFont(0, 1, 8), null, null, null, null);
        // Built here because longOperationFormStyle links to it later through key 1, and a blank
        // final cannot be read before it is assigned.
        longFocusedStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 51, 0, new ColorValue(0, false), Font.getFont(0, 1, 8), new BorderSpec(new ColorValue(16777215, false)), null, null, null);
        lightGrayTextFocusedStyle = new PropertyBag(0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 6160, 15263976, new ColorValue(15263976, false), Font.getFont(0, 1, 0), new CornerSpec(16744512, 8, 8), null, null, null);
        // Key 191 maps to a resource path string. The same key carries a path string in the
        // myProfiles and preferences focused list bags.
        menuFocusedAvatarStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 3, 0, null, defaultFont, new RoundedRectangle(16777215, 8, 8, 15856629, 1), null, new short[] {(short)191}, new Object[] {"/afterList.png"});
        browserLinkFocusedStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 16711680, new ColorValue(16711680, false), Font.getFont(0, 1, 0), null, null, new short[] {(short)209}, new Object[] {PropertyBag.FALSE_VALUE});
        menuItemFocusedStyle = new PropertyBag(0, 0, 2, 0, 9, 9, 2, 2, 2, 2, 2049, 16744512, new ColorValue(16744512, false), Font.getFont(0, 1, 8), null, null, null, null);
        formListFocusedStyle = new PropertyBag(1, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2049, 16744512, new ColorValue(16744512, false), Font.getFont(0, 1, 8), null, null, null, null);
        // Uses a RoundedRectangle background. addressBookBackupButtonStyle passes the same first
        // three arguments with 0 and 1 as the last two, and links back here through key 1.
        addressBookBackupButtonFocusedStyle = new PropertyBag(3, 3, 3, 3, 1, 1, 1, 1, 1, 1, 1027, 0, new ColorValue(0, false), Font.getDefaultFont(), new RoundedRectangle(15263976, 8, 8, 128, 2), null, null, null);
        browserTextFocusedStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 16711680, new ColorValue(16711680, false), Font.getDefaultFont(), null, null, new short[] {(short)209}, new Object[] {PropertyBag.FALSE_VALUE});
        // Font style 2 is italic in MIDP, 1 is bold and 3 is bold plus italic. The browser text
        // bags differ from each other mainly by this style value.
        browserTextItalicFocusedStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 16711680, new ColorValue(16711680, false), Font.getFont(0, 2, 0), null, null, new short[] {(short)209}, new Object[] {PropertyBag.FALSE_VALUE});
        // Key 6 holds a path pattern containing an %INDEX% token, and key 7 holds 0.
        // mainCommandStyle repeats both pairs and links here through key 1.
        focusedMainCommandStyle = new PropertyBag(0, 0, 0, 0, 5, 5, 5, 5, 5, 5, 1027, 16744512, new ColorValue(16744512, false), Font.getFont(0, 1, 8), null, null, new short[] {(short)6, (short)7, (short)85}, new Object[] {"/icon%INDEX%.png", new Integer(0), new Integer(0)});
        // Same arguments as addressBookBackupButtonFocusedStyle except 1026 in place of 1027. The
        // matching unfocused bag below follows the same pairing.
        myMusicSharedFormBrowseButtonFocusedStyle = new PropertyBag(3, 3, 3, 3, 1, 1, 1, 1, 1, 1, 1026, 0, new ColorValue(0, false), Font.getDefaultFont(), new RoundedRectangle(15263976, 8, 8, 128, 2), null, null, null);
        profilesMetFormListFocusedStyle = new PropertyBag(1, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2049, 16744512, new ColorValue(16744512, false), Font.getFont(0, 1, 8), null, null, null, null);
        // Differs from profilesMetFormListFocusedStyle only by the extra 191→path pair.
        // preferencesFormListFocusedStyle carries the identical pair.
        myProfilesFormListFocusedStyle = new PropertyBag(1, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2049, 16744512, new ColorValue(16744512, false), Font.getFont(0, 1, 8), null, null, new short[] {(short)191}, new Object[] {"/greenCheck.png"});
        preferencesFormListFocusedStyle = new PropertyBag(1, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2049, 16744512, new ColorValue(16744512, false), Font.getFont(0, 1, 8), null, null, new short[] {(short)191}, new Object[] {"/greenCheck.png"});
        browserTextBoldItalicFocusedStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 16711680, new ColorValue(16711680, false), Font.getFont(0, 3, 0), null, null, new short[] {(short)209}, new Object[] {PropertyBag.FALSE_VALUE});
        browserTextBoldFocusedStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 16711680, new ColorValue(16711680, false), Font.getFont(0, 1, 0), null, null, new short[] {(short)209}, new Object[] {PropertyBag.FALSE_VALUE});
        // Adds a ShadowSpec. browserInputStyle passes a ShadowSpec with a different colour and 1
        // in place of 2, and links here through key 1.
        browserInputFocusedStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2049, 16711680, new ColorValue(16711680, false), Font.getDefaultFont(), null, new ShadowSpec(1321040, 2, 10, 10), new short[] {(short)209}, new Object[] {PropertyBag.FALSE_VALUE});
        // The 1→menuItemFocusedStyle pair links this bag to another bag, so menuItemFocusedStyle
        // must already be assigned. In this block, every value under key 1 is a bag assigned on an
        // earlier line.
        menuFocusedStyle = new PropertyBag(0, 0, 2, 0, 10, 10, 3, 3, 3, 3, 2049, 16777215, new ColorValue(16777215, false), Font.getFont(0, 1, 8), new BorderSpec(new ColorValue(128, false)), null, new short[] {(short)1}, new Object[] {menuItemFocusedStyle});
        myMusicSharedFormBrowseButtonStyle = new PropertyBag(3, 3, 3, 3, 1, 1, 1, 1, 1, 1, 1026, 0, new ColorValue(0, false), Font.getDefaultFont(), new RoundedRectangle(15263976, 8, 8, 0, 1), null, new short[] {(short)1}, new Object[] {myMusicSharedFormBrowseButtonFocusedStyle});
        // Four pairs: 6→path pattern, 7→0, 1→focusedMainCommandStyle, 85→0. Keys 6 and 7 hold the
        // same values as in the focused bag, so changing one bag without the other makes the two
        // states differ.
        mainCommandStyle = new PropertyBag(0, 0, 0, 0, 5, 5, 5, 5, 5, 5, 1027, 0, new ColorValue(0, false), Font.getFont(0, 1, 8), null, null, new short[] {(short)6, (short)7, (short)1, (short)85}, new Object[] {"/icon%INDEX%.png", new Integer(0), focusedMainCommandStyle, new Integer(0)});
        browserTextItalicStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, new ColorValue(0, false), Font.getFont(0, 2, 0), null, null, new short[] {(short)209, (short)1}, new Object[] {PropertyBag.FALSE_VALUE, browserTextItalicFocusedStyle});
        // Same shape as profilesMetFormListStyle and formListStyle: 1→its focused bag, 16→a
        // ColorValue, 7→0, 85→0. Among the three, only the linked focused bag differs.
        myProfilesFormListStyle = new PropertyBag(1, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 3689323, new ColorValue(3689323, false), Font.getFont(0, 1, 8), new CornerSpec(16777215, 8, 8), null, new short[] {(short)1, (short)16, (short)7, (short)85}, new Object[] {myProfilesFormListFocusedStyle, new ColorValue(16744512, false), new Integer(0), new Integer(0)});
        avatarStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 3, 0, null, defaultFont, null, null, new short[] {(short)85, (short)1}, new Object[] {new Integer(0), menuFocusedAvatarStyle});
        profilesMetFormListStyle = new PropertyBag(1, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 3689323, new ColorValue(3689323, false), Font.getFont(0, 1, 8), new CornerSpec(16777215, 8, 8), null, new short[] {(short)1, (short)16, (short)7, (short)85}, new Object[] {profilesMetFormListFocusedStyle, new ColorValue(16744512, false), new Integer(0), new Integer(0)});
        addressBookBackupButtonStyle = new PropertyBag(3, 3, 3, 3, 1, 1, 1, 1, 1, 1, 1027, 0, new ColorValue(0, false), Font.getDefaultFont(), new RoundedRectangle(15263976, 8, 8, 0, 1), null, new short[] {(short)1}, new Object[] {addressBookBackupButtonFocusedStyle});
        // Five pairs. The extra 6→"/preferences%INDEX%.png" sits between the colour and key 7, so
        // both arrays are one longer than in the other list bags.
        preferencesFormListStyle = new PropertyBag(1, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 3689323, new ColorValue(3689323, false), Font.getFont(0, 1, 8), new CornerSpec(16777215, 8, 8), null, new short[] {(short)1, (short)16, (short)6, (short)7, (short)85}, new Object[] {preferencesFormListFocusedStyle, new ColorValue(16744512, false), "/preferences%INDEX%.png", new Integer(0), new Integer(0)});
        // This bag and its bold, italic and bold-italic siblings each pair 209→FALSE_VALUE with
        // 1→their own focused bag. Each focused bag uses the same font style as its unfocused
        // partner.
        browserTextStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, new ColorValue(0, false), Font.getDefaultFont(), null, null, new short[] {(short)209, (short)1}, new Object[] {PropertyBag.FALSE_VALUE, browserTextFocusedStyle});
        // The leading integers 4, 4, 0, -4 include the only negative value in this block. Key 58
        // maps to Integer 100, alongside the usual 1 and 16 pairs.
        menuStyle = new PropertyBag(4, 4, 0, -4, 2, 2, 2, 2, 2, 2, 0, 3689323, new ColorValue(3689323, false), Font.getFont(0, 1, 8), new RoundedRectangle(16777215, 8, 8, 10467525, 2), null, new short[] {(short)1, (short)16, (short)58}, new Object[] {menuFocusedStyle, new ColorValue(16744512, false), new Integer(100)});
        menuItemStyle = new PropertyBag(0, 0, 2, 0, 10, 10, 3, 3, 3, 3, 1, 0, new ColorValue(0, false), Font.getFont(0, 1, 8), null, null, new short[] {(short)1}, new Object[] {menuItemFocusedStyle});
        // Identical to profilesMetFormListStyle except that key 7 maps to Integer 1 instead of 0.
        // Both link to profilesMetFormListFocusedStyle.
        profilesMetFormListIconRightStyle = new PropertyBag(1, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 3689323, new ColorValue(3689323, false), Font.getFont(0, 1, 8), new CornerSpec(16777215, 8, 8), null, new short[] {(short)1, (short)16, (short)7, (short)85}, new Object[] {profilesMetFormListFocusedStyle, new ColorValue(16744512, false), new Integer(1), new Integer(0)});
        browserTextBoldItalicStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, new ColorValue(0, false), Font.getFont(0, 3, 0), null, null, new short[] {(short)209, (short)1}, new Object[] {PropertyBag.FALSE_VALUE, browserTextBoldItalicFocusedStyle});
        browserTextBoldStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, new ColorValue(0, false), Font.getFont(0, 1, 0), null, null, new short[] {(short)209, (short)1}, new Object[] {PropertyBag.FALSE_VALUE, browserTextBoldFocusedStyle});
        formListStyle = new PropertyBag(1, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 3689323, new ColorValue(3689323, false), Font.getFont(0, 1, 8), new CornerSpec(16777215, 8, 8), null, new short[] {(short)1, (short)16, (short)7, (short)85}, new Object[] {formListFocusedStyle, new ColorValue(16744512, false), new Integer(0), new Integer(0)});
        browserInputStyle = new PropertyBag(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2049, 0, new ColorValue(0, false), Font.getDefaultFont(), null, new ShadowSpec(1987926, 1, 10, 10), new short[] {(short)209, (short)1}, new Object[] {PropertyBag.FALSE_VALUE, browserInputFocusedStyle});
        browserLinkStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 255, new ColorValue(255, false), Font.getFont(0, 1, 0), null, null, new short[] {(short)209, (short)1}, new Object[] {PropertyBag.FALSE_VALUE, browserLinkFocusedStyle});
        // Links to longFocusedStyle through key 1 and sets key 7 to 4. Its AlignedImage uses the
        // same resource as mainScreenStyle, with 17 in place of 3.
        longOperationFormStyle = new PropertyBag(2, 0, 0, 0, 2, 2, 2, 2, 2, 2, 51, 16777215, new ColorValue(16777215, false), Font.getDefaultFont(), new AlignedImage(16777215, "/pleexLogoNokia.png", 17, 0, 0), null, new short[] {(short)1, (short)7}, new Object[] {longFocusedStyle, new Integer(4)});
        lightGrayTextStyle = new PropertyBag(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 15263976, new ColorValue(15263976, false), Font.getDefaultFont(), null, null, new short[] {(short)1}, new Object[] {lightGrayTextFocusedStyle});
        // Set only after defaultStyle exists. getStyleForItem and getStyleForForm never read
        // currentStyle; they return defaultStyle directly.
        currentStyle = defaultStyle;
        // The initial capacity of 76 equals the number of primary names put next. Hashtable
        // enlarges itself as the aliases and later cached lookups are added.
        styleTable = new Hashtable(76);
        // Keys are lowercase names. getStyleForForm looks up form.key directly, and
        // getStyleForItem falls back to the bare item name, so a key must equal one of these
        // strings exactly, case included, to reach its bag.
        styleTable.put("otherscreentop", otherScreenTopStyle);
        styleTable.put("activationform", activationFormStyle);
        styleTable.put("menubar", menuBarStyle);
        styleTable.put("leftcommand", leftCommandStyle);
        styleTable.put("browseroptionitem", browserOptionItemStyle);
        styleTable.put("activationformitemlabelwide", activationFormItemLabelWideStyle);
        styleTable.put("fileshared", fileSharedStyle);
        styleTable.put("mainscreen", mainScreenStyle);
        styleTable.put("aboutformtext", aboutFormTextStyle);
        styleTable.put("createlabel", createLabelStyle);
        styleTable.put("activationformiteminternationalphonenumber", activationFormInternationalPhoneNumberStyle);
        // Because "default" is registered, a form or item whose key is literally "default" gets
        // defaultStyle by lookup rather than by fallback. Either way the result is the same
        // object.
        styleTable.put("default", defaultStyle);
        styleTable.put("commonfieldscreateprofileform", commonFieldsCreateProfileFormStyle);
        styleTable.put("otherscreenleft", otherScreenLeftStyle);
        styleTable.put("title", titleStyle);
        styleTable.put("browseroption", browserOptionStyle);
        styleTable.put("profiledetailsform", profileDetailsFormStyle);
        styleTable.put("createtext", createTextStyle);
        styleTable.put("scrollbar", scrollBarStyle);
        styleTable.put("activationformitemlabel", activationFormItemLabelStyle);
        styleTable.put("labeltext", labelTextStyle);
        styleTable.put("browser", browserStyle);
        styleTable.put("mystatsformtext", myStatsFormTextStyle);
        styleTable.put("smallleft", smallLeftStyle);
        styleTable.put("profilesmetformlistitem", profilesMetFormListItemStyle);
        styleTable.put("rssdescriptionalert", rssDescriptionAlertStyle);
        styleTable.put("chatform", chatFormStyle);
        styleTable.put("textfieldborder", textFieldBorderStyle);
        styleTable.put("browsescreen", browseScreenStyle);
        styleTable.put("activationformitemtext", activationFormItemTextStyle);
        styleTable.put("choiceofdetailscontent", choiceOfDetailsContentStyle);
        styleTable.put("otherscreen", otherScreenStyle);
        styleTable.put("rightcommand", rightCommandStyle);
        styleTable.put("stringitemtext", stringItemTextStyle);
        styleTable.put("checkbox", checkboxStyle);
        styleTable.put("focused", focusedStyle);
        styleTable.put("formlistitem", formListItemStyle);
        styleTable.put("myprofilesformlistitem", myProfilesFormListItemStyle);
        styleTable.put("preferencesformlistitem", preferencesFormListItemStyle);
        styleTable.put("longfocused", longFocusedStyle);
        styleTable.put("lightgraytextfocused", lightGrayTextFocusedStyle);
        styleTable.put("menufocusedavatar", menuFocusedAvatarStyle);
        styleTable.put("browserlinkfocused", browserLinkFocusedStyle);
        styleTable.put("menuitemfocused", menuItemFocusedStyle);
        styleTable.put("formlistfocused", formListFocusedStyle);
        styleTable.put("addressbookbackupbuttonfocused", addressBookBackupButtonFocusedStyle);
        styleTable.put("browsertextfocused", browserTextFocusedStyle);
        styleTable.put("browsertextitalicfocused", browserTextItalicFocusedStyle);
        styleTable.put("focusedmaincommand", focusedMainCommandStyle);
        styleTable.put("mymusicsharedformbrowsebuttonfocused", myMusicSharedFormBrowseButtonFocusedStyle);
        styleTable.put("profilesmetformlistfocused", profilesMetFormListFocusedStyle);
        styleTable.put("myprofilesformlistfocused", myProfilesFormListFocusedStyle);
        styleTable.put("preferencesformlistfocused", preferencesFormListFocusedStyle);
        styleTable.put("browsertextbolditalicfocused", browserTextBoldItalicFocusedStyle);
        styleTable.put("browsertextboldfocused", browserTextBoldFocusedStyle);
        styleTable.put("browserinputfocused", browserInputFocusedStyle);
        styleTable.put("menufocused", menuFocusedStyle);
        styleTable.put("mymusicsharedformbrowsebutton", myMusicSharedFormBrowseButtonStyle);
        styleTable.put("maincommand", mainCommandStyle);
        styleTable.put("browsertextitalic", browserTextItalicStyle);
        styleTable.put("myprofilesformlist", myProfilesFormListStyle);
        // The key is "avatarstyle", not "avatar", and the label set below matches it.
        styleTable.put("avatarstyle", avatarStyle);
        styleTable.put("profilesmetformlist", profilesMetFormListStyle);
        styleTable.put("addressbookbackupbutton", addressBookBackupButtonStyle);
        styleTable.put("preferencesformlist", preferencesFormListStyle);
        styleTable.put("browsertext", browserTextStyle);
        styleTable.put("menu", menuStyle);
        styleTable.put("menuitem", menuItemStyle);
        styleTable.put("profilesmetformlisticonright", profilesMetFormListIconRightStyle);
        styleTable.put("browsertextbolditalic", browserTextBoldItalicStyle);
        styleTable.put("browsertextbold", browserTextBoldStyle);
        styleTable.put("formlist", formListStyle);
        styleTable.put("browserinput", browserInputStyle);
        styleTable.put("browserlink", browserLinkStyle);
        styleTable.put("longoperationform", longOperationFormStyle);
        styleTable.put("lightgraytext", lightGrayTextStyle);
        // Eighteen one-character keys, "0" to "9" then "A" to "H", are extra names for bags
        // already registered above. Each of those bags therefore sits under two keys, and
        // clearCache visits it twice.
        styleTable.put("0", menuItemFocusedStyle);
        styleTable.put("1", myMusicSharedFormBrowseButtonFocusedStyle);
        styleTable.put("2", focusedMainCommandStyle);
        styleTable.put("3", browserTextItalicFocusedStyle);
        styleTable.put("4", myProfilesFormListFocusedStyle);
        styleTable.put("5", menuFocusedAvatarStyle);
        styleTable.put("6", profilesMetFormListFocusedStyle);
        styleTable.put("7", addressBookBackupButtonFocusedStyle);
        styleTable.put("8", preferencesFormListFocusedStyle);
        styleTable.put("9", browserTextFocusedStyle);
        styleTable.put("A", menuFocusedStyle);
        styleTable.put("B", browserTextBoldItalicFocusedStyle);
        styleTable.put("C", browserTextBoldFocusedStyle);
        styleTable.put("D", formListFocusedStyle);
        styleTable.put("E", browserInputFocusedStyle);
        styleTable.put("F", browserLinkFocusedStyle);
        styleTable.put("G", longFocusedStyle);
        styleTable.put("H", lightGrayTextFocusedStyle);
        styleTable.put("smallleft", smallLeftStyle);
        styleTable.put("formlistitem", formListItemStyle);
        styleTable.put("profilesmetformlistitem", profilesMetFormListItemStyle);
        styleTable.put("longoperationform", longOperationFormStyle);
        styleTable.put("G", longFocusedStyle);
        styleTable.put("myprofilesformlistitem", myProfilesFormListItemStyle);
        styleTable.put("preferencesformlistitem", preferencesFormListItemStyle);
        styleTable.put("lightgraytext", lightGrayTextStyle);
        styleTable.put("H", lightGrayTextFocusedStyle);
        styleTable.put("5", menuFocusedAvatarStyle);
        styleTable.put("avatarstyle", avatarStyle);
        // Each label equals the key the bag was first registered under above. Labels do not
        // reflect the one-character aliases or the composite keys that getStyleForItem adds later.
        defaultStyle.label = "default";
        otherScreenTopStyle.label = "otherscreentop";
        activationFormStyle.label = "activationform";
        menuBarStyle.label = "menubar";
        leftCommandStyle.label = "leftcommand";
        browserOptionItemStyle.label = "browseroptionitem";
        activationFormItemLabelWideStyle.label = "activationformitemlabelwide";
        fileSharedStyle.label = "fileshared";
        mainScreenStyle.label = "mainscreen";
        aboutFormTextStyle.label = "aboutformtext";
        createLabelStyle.label = "createlabel";
        activationFormInternationalPhoneNumberStyle.label = "activationformiteminternationalphonenumber";
        commonFieldsCreateProfileFormStyle.label = "commonfieldscreateprofileform";
        otherScreenLeftStyle.label = "otherscreenleft";
        titleStyle.label = "title";
        browserOptionStyle.label = "browseroption";
        profileDetailsFormStyle.label = "profiledetailsform";
        createTextStyle.label = "createtext";
        scrollBarStyle.label = "scrollbar";
        activationFormItemLabelStyle.label = "activationformitemlabel";
        labelTextStyle.label = "labeltext";
        browserStyle.label = "browser";
        myStatsFormTextStyle.label = "mystatsformtext";
        smallLeftStyle.label = "smallleft";
        profilesMetFormListItemStyle.label = "profilesmetformlistitem";
        rssDescriptionAlertStyle.label = "rssdescriptionalert";
        chatFormStyle.label = "chatform";
        textFieldBorderStyle.label = "textfieldborder";
        browseScreenStyle.label = "browsescreen";
        activationFormItemTextStyle.label = "activationformitemtext";
        choiceOfDetailsContentStyle.label = "choiceofdetailscontent";
        otherScreenStyle.label = "otherscreen";
        rightCommandStyle.label = "rightcommand";
        stringItemTextStyle.label = "stringitemtext";
        checkboxStyle.label = "checkbox";
        focusedStyle.label = "focused";
        formListItemStyle.label = "formlistitem";
        myProfilesFormListItemStyle.label = "myprofilesformlistitem";
        preferencesFormListItemStyle.label = "preferencesformlistitem";
        longFocusedStyle.label = "longfocused";
        lightGrayTextFocusedStyle.label = "lightgraytextfocused";
        menuFocusedAvatarStyle.label = "menufocusedavatar";
        browserLinkFocusedStyle.label = "browserlinkfocused";
        menuItemFocusedStyle.label = "menuitemfocused";
        formListFocusedStyle.label = "formlistfocused";
        addressBookBackupButtonFocusedStyle.label = "addressbookbackupbuttonfocused";
        browserTextFocusedStyle.label = "browsertextfocused";
        browserTextItalicFocusedStyle.label = "browsertextitalicfocused";
        focusedMainCommandStyle.label = "focusedmaincommand";
        myMusicSharedFormBrowseButtonFocusedStyle.label = "mymusicsharedformbrowsebuttonfocused";
        profilesMetFormListFocusedStyle.label = "profilesmetformlistfocused";
        myProfilesFormListFocusedStyle.label = "myprofilesformlistfocused";
        preferencesFormListFocusedStyle.label = "preferencesformlistfocused";
        browserTextBoldItalicFocusedStyle.label = "browsertextbolditalicfocused";
        browserTextBoldFocusedStyle.label = "browsertextboldfocused";
        browserInputFocusedStyle.label = "browserinputfocused";
        menuFocusedStyle.label = "menufocused";
        myMusicSharedFormBrowseButtonStyle.label = "mymusicsharedformbrowsebutton";
        mainCommandStyle.label = "maincommand";
        browserTextItalicStyle.label = "browsertextitalic";
        myProfilesFormListStyle.label = "myprofilesformlist";
        avatarStyle.label = "avatarstyle";
        profilesMetFormListStyle.label = "profilesmetformlist";
        addressBookBackupButtonStyle.label = "addressbookbackupbutton";
        preferencesFormListStyle.label = "preferencesformlist";
        browserTextStyle.label = "browsertext";
        menuStyle.label = "menu";
        menuItemStyle.label = "menuitem";
        profilesMetFormListIconRightStyle.label = "profilesmetformlisticonright";
        browserTextBoldItalicStyle.label = "browsertextbolditalic";
        browserTextBoldStyle.label = "browsertextbold";
        formListStyle.label = "formlist";
        browserInputStyle.label = "browserinput";
        browserLinkStyle.label = "browserlink";
        longOperationFormStyle.label = "longoperationform";
        lightGrayTextStyle.label = "lightgraytext";
        // Command types 4 and 3 are MIDP's Command.OK and Command.CANCEL. These two instances are
        // created once and shared.
        okCommand = new Command("OK", 4, 2);
        cancelCommand = new Command("Cancel", 3, 3);
    }
    
    /**
     * Returns the cached image for imagePath if one exists, whatever useCache says. Otherwise it
     * loads the resource with Image.createImage and stores the result only when useCache is true.
     */
    public static Image loadImage(String imagePath, Object anchor, boolean useCache) throws IOException {
        // imageCache stays null until the first call with useCache true, so before that every call
        // loads the image afresh.
        if(imageCache != null) {
            Image cachedImage = (Image)imageCache.get(imagePath);
            if(cachedImage != null) return cachedImage;
        }
        Image loadedImage = null;
        Image resultImage = null;
        // Image.createImage(String) reads a resource bundled with the application and throws
        // IOException if the resource cannot be found or decoded. The exception propagates out of
        // this method and nothing is cached.
        loadedImage = Image.createImage(imagePath);
        resultImage = loadedImage;
        if(useCache) {
            // Created here on first need and never set back to null. clearCache empties it but
            // keeps the instance.
            if(imageCache == null) {
                imageCache = new Hashtable();
            }
            // Keyed by the exact path string, so two different spellings of the same resource are
            // cached separately.
            imageCache.put(imagePath, loadedImage);
        }
        return resultImage;
    }
    
    // Tries increasingly generic keys; the result is cached under the most specific ('>') key.
    public static PropertyBag getStyleForItem(FormItem item) {
        // An item with no form gets defaultStyle immediately and nothing is cached. Otherwise
        // form.key becomes the prefix of every composite key built below.
        if(item.form == null) return defaultStyle;
        String itemName = item.name;
        String formKey = item.form.key;
        PropertyBag resultStyle = null;
        StringBuffer keyBuilder = new StringBuffer();
        keyBuilder.append(formKey);
        String lookupKey = null;
        // A top-level item's memo key is "formKey>itemName". Example: form "chatform" with item
        // "title" builds "chatform>title". The first call misses there, misses "chatform title",
        // and finds titleStyle under the bare "title" below. That result is then stored under
        // "chatform>title", so the next call returns on the first get.
        if(item.parent == null) {
            keyBuilder.append('>').append(itemName);
            lookupKey = keyBuilder.toString();
            PropertyBag existingStyle = (PropertyBag)styleTable.get(lookupKey);
            // A hit here is either a bag registered under this exact composite key or a result
            // cached by an earlier call.
            if(existingStyle != null) return existingStyle;
            // Only one space-separated key is tried, with none of the "*" or parent-based variants
            // that the nested branch tries.
            resultStyle = (PropertyBag)styleTable.get(formKey + " " + itemName);
        } else if(item.parent.parent == null) {
            FormItem parent = item.parent;
            String parentName = parent.name;
            if(parentName == null) {
                parentName = parent.getTypeName();
            }
            // Example: form "f", parent "p" and item "x" give the memo key "f>p>x".
            keyBuilder.append('>').append(parentName).append('>').append(itemName);
            lookupKey = keyBuilder.toString();
            PropertyBag existingStyle = (PropertyBag)styleTable.get(lookupKey);
            if(existingStyle != null) return existingStyle;
            // Fallback order, most specific first: "form item", "form*item", "parent>item",
            // "parent item". The first hit wins, so a bag registered under an earlier key in this
            // chain overrides one under a later key for the same item.
            String candidateKey = formKey + " " + itemName;
            resultStyle = (PropertyBag)styleTable.get(candidateKey);
            if(resultStyle == null) {
                candidateKey = formKey + "*" + itemName;
                resultStyle = (PropertyBag)styleTable.get(candidateKey);
                if(resultStyle == null) {
                    candidateKey = parentName + ">" + itemName;
                    resultStyle = (PropertyBag)styleTable.get(candidateKey);
                    if(resultStyle == null) {
                        candidateKey = parentName + " " + itemName;
                        resultStyle = (PropertyBag)styleTable.get(candidateKey);
                    }
                }
            }
        }
        // Reached by items of all three shapes: top-level and one-level items that missed above,
        // and items nested two or more levels deep, which skip both branches and try only the bare
        // item name. A null item name reaches this get unless an earlier key matched, and
        // Hashtable.get throws NullPointerException on a null key.
        if(resultStyle == null) {
            String fallbackKey = itemName;
            resultStyle = (PropertyBag)styleTable.get(fallbackKey);
            if(resultStyle == null) {
                // defaultStyle is non-null, so from this point resultStyle is never null.
                resultStyle = defaultStyle;
            }
        }
        // lookupKey is still null for items nested two or more levels deep, so their result is
        // recomputed on every call. The other two shapes memoize even a defaultStyle fallback, and
        // once stored the composite key is found first, so bags added later under the fallback
        // keys are not consulted for that path.
        if(lookupKey != null && resultStyle != null) {
            styleTable.put(lookupKey, resultStyle);
        }
        return resultStyle;
    }
    
    /**
     * A direct lookup by form.key, with no composite keys and no memoizing. Both form and its key
     * must be non-null, because a null key makes Hashtable.get throw.
     */
    public static PropertyBag getStyleForForm(FormBase form) {
        PropertyBag resultStyle = (PropertyBag)styleTable.get(form.key);
        if(resultStyle == null) {
            resultStyle = defaultStyle;
        }
        return resultStyle;
    }
    
    /**
     * Empties the path-keyed imageCache and calls releaseImage on each value in styleTable. The
     * bags and the cached lookup keys stay in the table, so styles still resolve afterwards.
     */
    public static void clearCache() {
        if(imageCache != null) {
            imageCache.clear();
        }
        // Iterates values, not keys, so a bag registered under several keys gets releaseImage once
        // per key. Those keys include its primary name, a one-character alias and any composite
        // keys cached by getStyleForItem.
        Enumeration styleValues = styleTable.elements();
        while(styleValues.hasMoreElements()) {
            PropertyBag style = (PropertyBag)styleValues.nextElement();
            style.releaseImage();
        }
    }

}
