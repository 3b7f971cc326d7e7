/*
 * Server task that sends the phone's stored profile as XML and acts on the reply's result code.
 * Code 0 either completes a first registration or ends an ordinary update. Registration reads P, S
 * and POS from the reply, stores them in the profile, the upload manager and the Pleexos balance,
 * then re-initializes the app. Code 2 asks for the account password; other codes show an error,
 * with specific text for codes 3 and 4. The updating flag, set through setUpdating, together with
 * the record id chooses between registration and update, and it is cleared after an update.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PhoneUpdateForm extends ServerTask
{
    private boolean updating = false;

    public PhoneUpdateForm()
    {
        super("acul", "Updating your information.",
            "Updating failure", "The information has finished being updated.", "Updating finished.");
    }

    public PhoneUpdateForm(String progressText, String failureTitle, String successMessage, String successTitle)
    {
        super("acul", progressText, failureTitle, successMessage, successTitle);
    }

    public void send(OutputStream out) throws IOException
    {
        ContactInfo phoneData = ProfileStore.getInstance().getPleexIdStore();
    	phoneData.writeXml(out);
    }

    public void handleError(Throwable t)
    {
        super.handleError(t);
    }

    public void receive(InputStream in) throws IOException
    {
        // resultCode and parser are inherited fields, read after super.receive has handled the
        // stream.
        super.receive(in);
        // Screen ids 4 and 0 are cast to the password form and the main menu, whose flags change
        // below depending on the outcome.
        PasswordForm passwordForm = (PasswordForm) app.getScreenManager().getScreen((byte) 4);
        MainMenuScreen mainMenuScreen = (MainMenuScreen) app.getScreenManager().getScreen((byte) 0);
	    if (resultCode == 0)
	    {
            ContactInfo phoneData = ProfileStore.getInstance().getPleexIdStore();
            PleexosStore pleexos = ProfileStore.getInstance().getPleexos();
	        phoneData.setHidden(true);
            // Record id -1 with no update under way is the case of a new account.
            if (phoneData.getRecordId() == -1 && !updating)
            {
                int appId = -1;
                String secret = "";
                int balance = 0;
                // walk the reply until the end of the document (1), reading tags (2) P, S and POS
                int eventType = 0;
                String tagName;
                // eventType starts at 0, so the first pass only advances the parser. appId and
                // balance keep their defaults of -1 and 0 if their text is not a number.
                while (eventType != 1)
                {
                    if (eventType == 2)
                    {
                        tagName = parser.getName();
                        if (tagName != null)
                        {
                            if (tagName.equals("P"))
                            {
                                parser.next();
                                try
                                {
                                    appId = Integer.parseInt(parser.getValue());
                                }
                                catch (NumberFormatException ex)
                                {
                                }
                            }
                            if (tagName.equals("S"))
                            {
                                parser.next();
                                secret = parser.getValue();
                            }
                            if (tagName.equals("POS"))
                            {
                                parser.next();
                                try
                                {
                                    balance = Integer.parseInt(parser.getValue());
                                }
                                catch (NumberFormatException ex)
                                {
                                }
                            }
                        }
                    }
                    eventType = parser.next();
                }
                String balanceString = Integer.toString(balance);
                // A POS value of 50 gives "...You have earned 50 Pleexos."
                successMessage = "Your account has been created.\nYou have earned " + balanceString + " Pleexos.";

                // The new id and secret go into the profile and UploadManager. The profile is
                // saved before the menu flags are cleared and the app is initialized.
                phoneData.setRecordId(appId);
                phoneData.setPinCode(secret);
                phoneData.setNotes(app.createUniqueId(appId));
                pleexos.setBalance(balance);
                UploadManager.setAppId(appId);
                UploadManager.setSecret(secret);
                ProfileStore.getInstance().save();
                step = 0;
                mainMenuScreen.setActivationPending(false);
                mainMenuScreen.setQuitPending(false);
                passwordForm.setRequired(false);
                app.initialize();
                finish();
            }
            else
            {
                // After an update with a valid password, the main menu is flagged to quit and the
                // previous screen is shown; otherwise step goes back to 0.
                if (updating && passwordForm.isValid())
	            {
	               mainMenuScreen.setQuitPending(true);
                   app.screens.showPrevious();
	            }
	            else
	            {
	                step = 0;
	            }
	            finish();
	            updating = false;
                ProfileStore.getInstance().save();
            }
	    }
	    else if (resultCode == 2)
	    {
	        message = "An account already exists for this telephone number, you must enter the corresponding password. If you have forgotten it, do you want to get it by Text ?";
	        // The password form is marked as asking for the password, then shown and pushed after
	        // the error appears.
	        passwordForm.setPasswordAsked(true);
            showError();
	        passwordForm.show();
	        app.screens.push(passwordForm);
	    }
	    else
	    {
	        // Codes other than 0, 2, 3 and 4 keep whatever message was already set.
	        if (resultCode == 3)
	           message = "Your telephone number must be in international format, ex:33600000000/15555550100";
	        else if (resultCode == 4)
	        {
	            message = "This telephone number belongs to an existing account.";
	        }    
	        showError();
	    }    
    }    

    public void setUpdating(boolean updating)
    {
        this.updating = updating;
    }
}
