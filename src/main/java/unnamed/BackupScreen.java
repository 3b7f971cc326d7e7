package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BackupScreen extends PleexTask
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
    public void writeBackup(OutputStream out)
            throws IOException
    {
        this.backupResult = this.backupEngine.writeTo(ProfileStore.getInstance().getPleexIdStore().getNotes(), out);
    }
    public void onFailure(Throwable cause)
    {
        if(this.backupEngine != null && !this.backupEngine.isIdle())
			return;
        super.onFailure(cause);
    }
    public void onResponse(InputStream resp)
            throws IOException
    {
        super.onResponse(resp);
        if (this.resultCode != 0)
        {
            if(this.resultCode == 2) this.unavailableText = "Your address book has been saved on our server.\nFor technical reasons, you may not consult it now.\nWe will contact you when it is available on app.example.";
            showError();
            return;
        }
        if (this.backupEngine.isBatchFull())
        {
            AppContext.collectGarbage();
            finish();
            return;
        }
        if (this.backupResult == null)
        {
            showError();
        }
        else
        {
            ProfileStore store = ProfileStore.getInstance();
            int total = store.getPleexos().saveStats(this.backupResult);
            if(total > 0) this.resultText = BackupMessages.format(2, new String[]{Integer.toString(total), Integer.toString(this.backupResult.getContactCount())});
            else
            {
                String count = Integer.toString(this.backupResult.getContactCount());
                this.resultText = new StringBuffer().append("Your address book has been backed-up.\nProcessed ").append(count).append(" contacts.").toString();
            }
            store.getPleexIdStore().stampNow();
            showSuccess();
        }
    }
    public void onProgress(int progress)
    {
		String nextProgress = Integer.toString(progress);
        this.progressDisplay.setStatus(new StringBuffer().append("Back-up in progress...\n").append(nextProgress).append(" contacts processed.").toString());
    }
}
