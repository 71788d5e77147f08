/*
 * Runs a contacts import on an AsyncTask background thread while a horizontal progress dialog,
 * built in the constructor, shows row progress. doInBackground gives ContactsUtil two callbacks,
 * opens access, sets a duplicate-merge code and begins reading the file in one of five formats
 * chosen by the property style. It then reads contacts one at a time, checks each for duplicates,
 * adds the rest, and finally closes the reader and access. Outcomes reach the caller only as
 * Handler messages told apart by their what codes. The volatile mStopProcess flag is shared with
 * the UI thread: cancelTask sets it, the loop and the cancel callback read it, and continueTask
 * releases a loop paused after a failed add.
 */
package com.quasavo.excelcontacts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;

import java.util.concurrent.Callable;

public class ImportContactsTask extends AsyncTask<Object, Integer, Object>
{
    ContactsUtil mUtil;
    private final ProgressDialog mDialog;
    private Context mContext;
    private String mImportFilePath;
    private String mImageRootPath;
    private int mTotalCount;
    private Handler mHandler;
    private int mPropertyStyle;
    /**
     * Starts null; the loop sets it false before pausing after a failed add, and continueTask sets
     * it true to resume.
     */
    private volatile Boolean mContinueProcess;
    /**
     * Set by cancelTask or by any begin or read error; once true the import loop stops and no
     * completion message (what 3) is sent.
     */
    private volatile Boolean mStopProcess;
    private String mMergeOption;

    /**
     * Strings come from the application context, while the dialog is built on the caller's context
     * wrapped in DialogTheme; the dialog is shown before the task is executed.
     */
    public ImportContactsTask(Context context, int propertyStyle, ContactsUtil util, String importFilePath, String imageRootPath, int totalCount, String mergeOption, Handler handler){
        mContext = context.getApplicationContext();
        mHandler = handler;
        mPropertyStyle = propertyStyle;
        mStopProcess = false;
        mUtil = util;
        mImportFilePath = importFilePath;
        mImageRootPath = imageRootPath;
        mTotalCount = totalCount;
        mMergeOption =mergeOption;
        mDialog = new ProgressDialog(new ContextThemeWrapper(context, R.style.DialogTheme));
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setMessage(mContext.getString(R.string.preparing_to_import_contacts));
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The Cancel button stops nothing by itself; it only posts what code 1, leaving the
        // handler to decide whether to call cancelTask.
        mDialog.setButton(this.mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Message messageToDump = new Message();
                messageToDump.what = 1;
                mHandler.sendMessage(messageToDump);
            }
        });
        mDialog.show();
    }

    /**
     * The flag is raised so the loop and the cancellation callback see it, then cancel(true)
     * interrupts the worker, whose sleep in doSomeWork absorbs the interrupt.
     */
    public void cancelTask(){
        mDialog.dismiss();
        mStopProcess = true;
        super.cancel(true);
    }
    /**
     * Reshows the dialog and releases the wait loop entered after an add failure (what 16).
     */
    public void continueTask(){
        mDialog.show();
        mContinueProcess = true;
    }
    public void setDialogMessage(String msg){
        mDialog.setMessage(msg);
    }
    public Boolean getStopFlag(){
        return mStopProcess;
    }

    /**
     * Sleeps for the given milliseconds; an interrupt is only logged and 0 is returned either way,
     * so callers go on polling their flags.
     */
    private int doSomeWork(int milisecs)
    {
        try {
            Thread.sleep(milisecs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return 0;

    }


    @Override
    protected Object doInBackground(Object... arg0)
    {
        // ContactsUtil polls this to learn whether cancelTask has run.
        mUtil.setIsCancelledCallable (new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return getStopFlag();
            }
        });
        // At row 0 the bar is reset with the reader's row count as maximum; after that the bar
        // shows the current row.
        mUtil.setGetPropertiesProgressCallable (new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int rowNo = mUtil.getRowNo();
               if(rowNo == 0){
                    mDialog.setMax(mUtil.getRowNum());
                    mDialog.setProgress(0);
                }else {
                   mDialog.setProgress(rowNo);
               }
                return true;
            }
        });

        // Set Maximum of progress bar
        mDialog.setMax(mTotalCount);
        mDialog.setProgress(0);
        // Shows the current value over the maximum, e.g. 12/50.
        mDialog.setProgressNumberFormat("%1d/%2d");

        String sortOrder = AppSharedPrefs.getSortOrder(mContext);
        mUtil.setSortType(sortOrder);
        mUtil.beginAccess();

        String mergeOption = mMergeOption;
        // Key contacts are loaded for every merge option except new, compared case-insensitively.
        if(mergeOption.compareToIgnoreCase("new") != 0){
            mUtil.initKeyContacts();
        }
        // Maps the option to a code: new gives 2, skip 3, overwrite 1, and any other text 0.
        if(mergeOption.compareToIgnoreCase("new") == 0){
            mUtil.setDuplicatesMergeOption(2);
        }else if(mergeOption.compareToIgnoreCase("skip") == 0){
            mUtil.setDuplicatesMergeOption(3);
        }else if(mergeOption.compareToIgnoreCase("overwrite") == 0){
            mUtil.setDuplicatesMergeOption(1);
        }else{
            mUtil.setDuplicatesMergeOption(0);
        }

        // Style 3 and the default Excel path keep the total passed to the constructor; styles 5, 4
        // and 6 replace it with their reader's row count. A failed begin sends what 2 with the
        // error text and sets the stop flag, so the loop is skipped but the end calls still run.
        if(mPropertyStyle == 3) {
            int result = mUtil.importOutlookExcelBegin(mContext, mImportFilePath);
            if(result != 0){
                String message = mUtil.getErrorMessage();
                Message msgToDump = new Message();
                msgToDump.what = 2;
                msgToDump.obj = message;
                mHandler.sendMessage(msgToDump);
                mStopProcess = true;
            }

        }else if(mPropertyStyle == 5) {
            int result = mUtil.importVCFBegin(mImportFilePath);
            if(result != 0){
                String message = mUtil.getErrorMessage();
                Message msgToDump = new Message();
                msgToDump.what = 2;
                msgToDump.obj = message;
                mHandler.sendMessage(msgToDump);
                mStopProcess = true;
            }
            mTotalCount = mUtil.getRowNum();
            mDialog.setMax(mTotalCount);
        }else if(mPropertyStyle == 4) {
            int result = mUtil.importGmailCSVBegin(mImportFilePath);
            if(result != 0){
                String message = mUtil.getErrorMessage();
                Message msgToDump = new Message();
                msgToDump.what = 2;
                msgToDump.obj = message;
                mHandler.sendMessage(msgToDump);
                mStopProcess = true;
            }
            mTotalCount = mUtil.getRowNum();
            mDialog.setMax(mTotalCount);
        }else if(mPropertyStyle == 6) {
            int result = mUtil.importOutlookCSVBegin(mImportFilePath);
            if(result != 0){
                String message = mUtil.getErrorMessage();
                Message msgToDump = new Message();
                msgToDump.what = 2;
                msgToDump.obj = message;
                mHandler.sendMessage(msgToDump);
                mStopProcess = true;
            }
            mTotalCount = mUtil.getRowNum();
            mDialog.setMax(mTotalCount);
        }else{
            int result = mUtil.importExcelBegin(mContext, mImportFilePath, mImageRootPath);
            if(result != 0){
                String message = mUtil.getErrorMessage();
                Message msgToDump = new Message();
                msgToDump.what = 2;
                msgToDump.obj = message;
                mHandler.sendMessage(msgToDump);
                mStopProcess = true;
            }
        }
        mDialog.setMax(mTotalCount);
        mDialog.setProgress(0);
        mDialog.setProgressNumberFormat("%1d/%2d");

        // Code 4 carries the status text for the importing phase.
        Message msgToDumpMsg = new Message();
        msgToDumpMsg.what = 4;
        msgToDumpMsg.obj = mContext.getString(R.string.importing_contacts);
        mHandler.sendMessage(msgToDumpMsg);

        mUtil.saveContactBegin();
        // Runs until the stop flag is set; for a Lite build not upgraded to Pro it also ends once
        // the row number passes the total, e.g. with a total of 50 it ends when getRowNo() returns
        // 51.
        while( mStopProcess == false && (!((CommonUtil.isLite(mContext)) && (!CommonUtil.upgradedToPro)) || (mUtil.getRowNo() < mTotalCount + 1))){


            ContactObject contact = null;
            if(mPropertyStyle == 3) {
                contact = mUtil.importOutlookExcelAContact();
            }else if(mPropertyStyle == 5){
                contact = mUtil.importVCFAContact();
            }else if(mPropertyStyle == 4){
                contact = mUtil.importGmailCSVAContact();
            } else if(mPropertyStyle == 6){
            contact = mUtil.importOutlookCSVAContact();
        } else {
                contact = mUtil.importExcelAContact();
            }

            // Only a contact that updateDuplicateRecord reports as not duplicated is added.
            if(contact != null){
                mDialog.setProgress(mUtil.getRowNo());
                Boolean isDuplicated = mUtil.updateDuplicateRecord(contact, false);

                if((isDuplicated == false) && (mUtil.addAContact(contact) != 0) ){
                    String message = mUtil.getErrorMessage();
                    Message msgToDump = new Message();
                    msgToDump.what = 16;
                    msgToDump.obj = message;
                    mHandler.sendMessage(msgToDump);
                    // After an add failure (what 16) the worker polls every 100 ms until
                    // continueTask or cancelTask changes a flag.
                    mContinueProcess = false;
                    while(!mContinueProcess && mStopProcess == false){
                        doSomeWork(100);
                    }
                }
            }else{
                // A null contact at or past the last row ends the loop normally; with no error
                // text the row is skipped; otherwise what 2 is sent and the import stops.
                if( mUtil.getRowNo() >= mUtil.getRowNum()){
                    break;
                }
                String message = mUtil.getErrorMessage();
                if(message == null){
                    continue;
                }
                Message msgToDump = new Message();
                msgToDump.what = 2;
                msgToDump.obj = message;
                mHandler.sendMessage(msgToDump);
                mStopProcess = true;
                break;
            }
        }
        // The close calls run even after an error or cancellation, matching the begin call made
        // for the same style.
        mUtil.saveContactEnd();
        if(mPropertyStyle == 3) {
            mUtil.importOutlookExcelEnd();
        }else if(mPropertyStyle == 5){
            mUtil.importVCFEnd();
        }else if(mPropertyStyle == 4){
            mUtil.importGmailCSVEnd();
        }else if(mPropertyStyle == 6){
            mUtil.importOutlookCSVEnd();
        }else{
            mUtil.importExcelEnd();
        }
        mUtil.endAccess();
        // Only a run that was not stopped sends what 3; both paths dismiss the dialog and return
        // null.
        if(mStopProcess == true){
            mDialog.dismiss();
            return null;
        }else{
            Message msgToDump = new Message();
            msgToDump.what = 3;
            mHandler.sendMessage(msgToDump);
            mDialog.dismiss();
            return null;
        }
    }


}
