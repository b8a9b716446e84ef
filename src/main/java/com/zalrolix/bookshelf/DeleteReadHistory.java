/*
 * Shows a dialog-styled screen where the user picks which kinds of reading history to delete for
 * one book: last page, pen notes, answers and recordings. A master "all" checkbox and the four
 * item checkboxes keep each other in step through one shared listener. Submitting checks the
 * selection and connectivity, then asks for confirmation before starting DeleteTask. DeleteTask
 * copies the checkbox states, clears the chosen data off the main thread, then reports success and
 * closes the screen.
 */
package com.zalrolix.bookshelf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.taldaro.database.AnswerDatabase;
import com.taldaro.cache.CacheManager;
import com.taldaro.storage.PageStore;
import com.taldaro.database.PenDatabase;
import com.taldaro.database.RecordingDatabase;
import com.taldaro.zalrolix.R;
import com.taldaro.kit.network.NetworkUtils;
import com.taldaro.viewer.ViewerConfig;
import com.zalrolix.BaseActivity;
import com.zalrolix.api.auth.StudyApi;
import com.zalrolix.dialogs.TextDialog;
import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.view.LoadingDialog;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class DeleteReadHistory extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    
    /**
     * Book passed in through the "book" intent extra and set in onCreate; every store below is
     * cleared by its bid.
     */
    private Book book;
    
    private CheckBox allCheckBox;
    private CheckBox lastPageCheckBox;
    private CheckBox penCheckBox;
    private CheckBox answerCheckBox;
    private CheckBox recordingCheckBox;
    
    /**
     * Runs only from the positive button of the confirmation dialog built in onClick, so the
     * checks there always come first.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        DeleteTask task = new DeleteTask(
                getApplicationContext());
        task.execute();
    }
    
    /**
     * Each selected category is cleared on its own, so any mix of the four can be deleted in one
     * run.
     */
    private class DeleteTask extends AsyncTask<Void, Void, Void> {
        
        private boolean deleteLastPage;
        private boolean deletePen;
        private boolean deleteAnswer;
        private boolean deleteRecording;
        
        private Context context;
        private LoadingDialog progressDialog;
        
        /**
         * Reads the checkbox states here, on the UI thread, so doInBackground never touches views
         * and uses the selection as it was when the user confirmed.
         */
        public DeleteTask(Context context) {
            this.context = context;
            
            deleteLastPage = lastPageCheckBox != null && 
                    lastPageCheckBox.isChecked();
            deletePen = penCheckBox != null && 
                    penCheckBox.isChecked();
            deleteAnswer = answerCheckBox != null && 
                    answerCheckBox.isChecked();
            deleteRecording = recordingCheckBox != null && 
                    recordingCheckBox.isChecked();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Last page
            if (deleteLastPage) {
                // Clears two PageStore entries for the book: the plain bid and bid + "BLIND".
                PageStore.getInstance(context)
                    .delete(book.bid);
                PageStore.getInstance(context)
                    .delete(book.bid + "BLIND");
            }
            
            // Pen
            if (deletePen) {
                String penDirPath = 
                    ViewerConfig.getPageNotesDir(book.getBaseDir());
                File penDir = new File(penDirPath);
                // A missing directory is skipped. An IOException is only printed, and the
                // PenDatabase rows are still deleted after it.
                if (penDir.exists()) {
                    try {
                        FileUtils.deleteDirectory(penDir);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                PenDatabase.getInstance(context)
                    .delete(book.bid);
            }
            
            // Answer
            if (deleteAnswer) {
                AnswerDatabase.getInstance(context)
                    .delete(book.bid);
            }
            
            // Recording
            if (deleteRecording) {
                String notesDirPath = 
                    ViewerConfig.getRecordingDir(book.getBaseDir());
                File notesDir = new File(notesDirPath);
                // Handled like the pen directory: a failed directory delete does not stop the
                // database and StudyApi calls below.
                if (notesDir.exists()) {
                    try {
                        FileUtils.deleteDirectory(notesDir);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                RecordingDatabase.getInstance(context).delete(book.bid);

                // onClick refuses to start when recording is selected and NetworkUtils reports no
                // connection, so this call is reached only after that check passed.
                StudyApi.deleteRecordings(context, book.bid);
            }
            
            return null;
        }
        
        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(DeleteReadHistory.this);
            progressDialog.show();
        }
        
        @Override
        protected void onPostExecute(Void result) {
            // Dismisses the loading dialog shown in onPreExecute, then shows the success toast
            // with the book title.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Toast.makeText(context, 
                    context.getString(R.string.bookshelf_delete_success, 
                            book.title), 
                            Toast.LENGTH_LONG).show();
            // Closes the screen through the overridden finish, so the custom exit animation plays.
            finish();
        }
    }
    
    /**
     * Must run after setContentView because it looks up the root view. A missing extra falls back
     * to WRAP_CONTENT; for example, width 600 with no height gives a 600px-wide view whose height
     * wraps its content.
     */
    private void applySizeFromIntent() {
        ViewGroup.LayoutParams layoutParams = 
            findViewById(R.id.delete_read_history).getLayoutParams();
        layoutParams.width = getIntent().getIntExtra("width", 
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.height = getIntent().getIntExtra("height", 
                ViewGroup.LayoutParams.WRAP_CONTENT);
        findViewById(R.id.delete_read_history).setLayoutParams(layoutParams);
    }
    
    @Override
    public void finish() {
        // Every exit path, including back and a finished delete, goes through here and gets the
        // step_in / slide_down transition.
        super.finish();
        overridePendingTransition(R.anim.step_in, R.anim.slide_down);
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Toggling "all" copies its state to each item box. Each of those calls fires this method
        // again, and those calls land in the else branch when unchecking.
        if (buttonView.getId() == R.id.bookshelf_delete_all) {
            lastPageCheckBox.setChecked(isChecked);
            penCheckBox.setChecked(isChecked);
            answerCheckBox.setChecked(isChecked);
            recordingCheckBox.setChecked(isChecked);
        } else if (!isChecked){
            allCheckBox.setOnCheckedChangeListener(null);
            allCheckBox.setChecked(false);
            allCheckBox.setOnCheckedChangeListener(this);
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.bookshelf_delete_back:
            finish();
            break;
        case R.id.bookshelf_delete_submit:
            // Three outcomes: nothing selected shows a toast; recording selected while offline
            // shows a message dialog; anything else asks for confirmation. For example, with only
            // recording checked and no connection, no deletion dialog appears.
            if (!lastPageCheckBox.isChecked() && 
                    !penCheckBox.isChecked() && 
                    !answerCheckBox.isChecked() && 
                    !recordingCheckBox.isChecked()) {
                Toast toast = Toast.makeText(this, 
                        R.string.note_delete_none_selected, 
                        Toast.LENGTH_LONG);
                toast.show();
            } else if (recordingCheckBox.isChecked() && 
                    !NetworkUtils.isConnected(this)) {
                TextDialog.TextDialogLauncher.showMessageRes(this, 
                        R.string.note_network_required_delete_record);
            } else {
                AlertDialog.Builder builder = 
                    new AlertDialog.Builder(this);
                builder.setTitle(R.string.alert_read_history_delete_confirm);
                builder.setPositiveButton(R.string.okay, (dialog, whichButton) -> {
                	onDeleteConfirmed(dialog, whichButton);
                });
                builder.setNegativeButton(R.string.cancel, (dialog, whichButton) -> {
                	// Cancelling only closes the confirmation and keeps this screen and its
                	// selection.
                	dialog.cancel();
                });
                builder.show();
            }
            break;
        default:
            break;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.dialog_delete_read_history);
        
        // The book is taken from the intent extra, and its item field is then replaced with the
        // cached book info for the same bid.
        book = (Book) getIntent()
                .getSerializableExtra("book");
        book.item = CacheManager.getInstance(DeleteReadHistory.this)
                    .getCachedBookInfo(book.bid);
        
        // All five checkboxes share this activity as their listener, which is what lets
        // onCheckedChanged tell them apart by id.
        allCheckBox = (CheckBox) findViewById(R.id.bookshelf_delete_all);
        allCheckBox.setOnCheckedChangeListener(this);
        lastPageCheckBox = (CheckBox) findViewById(R.id.bookshelf_delete_lastpage);
        lastPageCheckBox.setOnCheckedChangeListener(this);
        penCheckBox = (CheckBox) findViewById(R.id.bookshelf_delete_pen);
        penCheckBox.setOnCheckedChangeListener(this);
        answerCheckBox = (CheckBox) findViewById(R.id.bookshelf_delete_answer);
        answerCheckBox.setOnCheckedChangeListener(this);
        recordingCheckBox = 
            (CheckBox) findViewById(R.id.bookshelf_delete_recording);
        recordingCheckBox.setOnCheckedChangeListener(this);
        
        findViewById(R.id.bookshelf_delete_back).setOnClickListener(this);
        findViewById(R.id.bookshelf_delete_submit).setOnClickListener(this);
        
        applySizeFromIntent();
    }

    @Override
    protected String getScreenName() {
        return null;
    }
    
}
