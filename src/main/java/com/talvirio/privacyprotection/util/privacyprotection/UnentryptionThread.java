/*
 * Background thread that restores each entry the user marked, sends a progress message to a
 * Handler after each one, and sends a final finish message.
 */
package com.talvirio.privacyprotection.util.privacyprotection;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Vector;

public class UnentryptionThread extends Thread {
    private Handler handler;
    Vector<Integer> checkIndex;
    Vector<FileEntity> fileEntities;
    EntryptionManager entryptionManager;

    private static final int TIME_SLEEP = 300;

    public UnentryptionThread(Handler handler, Vector<FileEntity> fileEntities,
                              Vector<Integer> checkIndex, EntryptionManager entryptionManager) {
        this.handler = handler;
        this.checkIndex = checkIndex;
        this.fileEntities = fileEntities;
        this.entryptionManager = entryptionManager;
    }

    @Override
    public void run() {
        // checkIndex and fileEntities line up by position; a value of 2 marks an entry to restore.
        int size = checkIndex.size();
        boolean hascheck = false;
        for (int i = 0; i < size; i++) {
            if (checkIndex.elementAt(i) == 2) {
                entryptionManager.unEntryptionFile(fileEntities.elementAt(i));
                Message msg = new Message();
                hascheck = true;
                Bundle bundle = new Bundle();
                // Percent of positions passed before this one: the second of four entries reports
                // 1*100/4 = 25. The last never reports 100, leaving completion to the finish
                // message.
                bundle.putInt("state", i * 100 / size);
                msg.setData(bundle);
                msg.setTarget(handler);
                handler.sendMessage(msg);

                try {
                    // Waits 300 ms after each restored file, spacing out the progress updates.
                    Thread.sleep(TIME_SLEEP);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putBoolean("finish", true);
        // hascheck is false when no position held 2, so the receiver can tell an empty selection
        // from a finished one.
        bundle.putBoolean("hascheck", hascheck);
        msg.setData(bundle);
        msg.setTarget(handler);
        handler.sendMessage(msg);
    }

}
