/*
 * Runs a contact back-up as a server task. send streams the notes of the stored id record through
 * a backup writer, and receive reads the server reply to choose what follows. A nonzero result
 * code shows an error, and a full batch triggers garbage collection and another round. Otherwise
 * the stats are saved, a success message is built, the record is time-stamped and the task
 * completes. The writer reports progress back here as a running contact count.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BackupScreen extends ServerTask
{
    private BackupStats backupResult;
    private ContactBackupWriter backupEngine;
    public BackupScreen()
    {
        super("abul", null, "Back-up failure", "", "Successful Back-up ");
        this.progressText = "Back-up in progress...";
        this.backupEngine = new ContactBackupWriter();
        this.backupEngine.setProgressListener(this);
    }
    public void send(OutputStream out)
            throws IOException
    {
        this.backupResult = this.backupEngine.writeTo(ProfileStore.getInstance().getPleexIdStore().getNotes(), out);
    }
    public void handleFailure(Throwable cause)
    {
        // A failure while the writer is still busy is ignored, so the base handling runs only when
        // the writer is idle or absent.
        if(this.backupEngine != null && !this.backupEngine.isIdle())
			return;
        super.handleFailure(cause);
    }
    public void receive(InputStream resp)
            throws IOException
    {
        super.receive(resp);
        if (this.resultCode != 0)
        {
            // Code 2 swaps in a saved-but-not-yet-viewable note, and other nonzero codes keep the
            // existing message.
            if(this.resultCode == 2) this.message = "Your address book has been saved on our server.\nFor technical reasons, you may not consult it now.\nWe will contact you when it is available on app.example.";
            showError();
            return;
        }
        if (this.backupEngine.isBatchFull())
        {
            AppContext2.collectGarbage();
            continueWithNextList();
            return;
        }
        // If the writer produced no stats, an error is shown instead of success.
        if (this.backupResult == null)
        {
            showError();
        }
        else
        {
            ProfileStore store = ProfileStore.getInstance();
            int total = store.getPleexos().saveStats(this.backupResult);
            // A positive total from saveStats selects the formatted message with the total and
            // contact count, and zero or less falls back to a plain count.
            if(total > 0) this.successMessage = BackupMessages.format(2, new String[]{Integer.toString(total), Integer.toString(this.backupResult.getContactCount())});
            else
            {
                String count = Integer.toString(this.backupResult.getContactCount());
                this.successMessage = new StringBuffer().append("Your address book has been backed-up.\nProcessed ").append(count).append(" contacts.").toString();
            }
            store.getPleexIdStore().stampNow();
            complete();
        }
    }
    public void onProgress(int progress)
    {
		String nextProgress = Integer.toString(progress);
        this.progressDisplay.addLabelCommand(new StringBuffer().append("Back-up in progress...\n").append(nextProgress).append(" contacts processed.").toString());
    }
}
