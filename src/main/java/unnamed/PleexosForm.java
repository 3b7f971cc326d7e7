/*
 * Displays the Pleexos point totals from the connection's store and lets the user send pending
 * points or go back. The form registers itself as a listener on the profile store's Pleexos
 * object, so both onChanged and matches rebuild the content through onFinished. Send transmits
 * only when there is something to send. A failure or an empty balance pushes this form and shows
 * an alert screen instead. Back returns to screen 0, or, when exitOnBack was set, asks that main
 * menu screen for an exit confirmation.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class PleexosForm extends ItemForm 
						 implements SelectionCallback, Listener, CommandListener {
	
	private Command backCommand;
	private Command sendCommand;
	private AppContext2 app;
	private Displayable nextScreen;
	private boolean setupMode;
	/**
	 * One-shot flag read by the back command; it is cleared before use and also by every send
	 * attempt.
	 */
	protected boolean exitOnBack;
	
	public PleexosForm() {
		
		super("Pleexos", StyleRegistry.profilesMetFormListItemStyle);
		
		app = AppContext2.getInstance();
		
		if(!setupMode)
			backCommand = AppContext2.createReturnCommand();
		else
			backCommand = new Command("OK", Command.OK, 0);
		
		sendCommand = new Command("Send",Command.OK,1);
		
		ProfileStore.getInstance().getPleexos().addListener(this);
	}
	
	public boolean matches(Alert alert) {
		onFinished();
		return true;
	}
	
	public void onFinished() {
		// Clears first because this runs on every change notification; without it each call would
		// append three more text items.
		this.clearItems();
		
		PleexosStore pleexos = app.getConnection().getPleexos();
		
		appendText("Pleexos : " + pleexos.getTotalPleexos(), 
				StyleRegistry.profilesMetFormListItemStyle);
		appendText("Pleexos earned since the last transmission : " + pleexos.getPendingPleexos(),
				StyleRegistry.profilesMetFormListItemStyle);
		appendText("Send Pleexos you have earned on your cell phone to your account on rewards.example. " +
				   "These points can be exchanged for many prizes. Further information on rewards.example.",
				   StyleRegistry.profilesMetFormListItemStyle);
		
		this.addCommand(backCommand);
		this.addCommand(sendCommand);
		this.setCommandListener(this);
	}
	
	protected void setSetupMode(boolean setupMode) {
		this.setupMode = setupMode;
	}
	
	protected Displayable asDisplayable() {
		return this;
	}

	public void commandAction (Command command, Displayable d) {
		if(command == backCommand) {
			nextScreen = app.screens.getScreen((byte) 0);
			if(exitOnBack) {
				exitOnBack = false;
				((MainMenuScreen) nextScreen).showExitConfirmation();
			}
			else
				MainCanvas2.show(app.getDisplay(), nextScreen);
		}
		
		if(command == sendCommand) {
				// With no pending points nothing is transmitted; the user only gets an
				// informational alert.
				if(ProfileStore.getInstance().getPleexos().hasPleexosToSend()) {
					exitOnBack = false;
					try {
						Transmitter t = new Transmitter();
						t.send();
						
					}
					catch(IOException e) {
						// Pushed before the alert is shown so the stack holds this form to come
						// back to.
						app.screens.pushScreen(this);
						
						nextScreen = app.screens.getScreen((byte) 23);
						((Alert) nextScreen).setTitle("Pleexos transmission has failed");
						((Alert) nextScreen).setMessage("Transmission has failed.\nCheck that your telephone " +
						"is correctly set to access the data network (Wap/Internet).\nFurther information on www.rewards.example.");
						((Alert) nextScreen).show();
						
						MainCanvas2.show(app.getDisplay(), nextScreen);
					}					
				}
				else {
					app.screens.pushScreen(this);
					
					nextScreen = app.screens.getScreen((byte) 23);
					((Alert) nextScreen).setTitle("Pleexos");
					((Alert) nextScreen).setMessage("You have not earned any Pleexos since your last " +
							"synchronization, the message has not been sent.");
					((Alert) nextScreen).show();
					
					MainCanvas2.show(app.getDisplay(), nextScreen);
				}
		}
	}

	public void setExitOnBack(boolean exitOnBack) {
		this.exitOnBack = exitOnBack;
	}

	public void onChanged(int oldValue, int newValue) {
		onFinished();
	}
}
