/*
 * Reads the "intents" system property, splits it into items, and sends each as one intent through
 * a single ServiceRunner. After each send it prints every broadcast it caught as the short action
 * name followed by the short names and values of its extras.
 */
package com.calrovio.tomandjerryringtonefree;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeSet;

/**
 * The README's example: sends each item of -Dintents ("ACTION argument;..."; the argument is
 * FROM_URI for DOWNLOAD and DELETE, FILENAME otherwise) to AudioCacheService and prints the
 * AudioCache broadcasts that come back. Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class IntentExample {
    @Test
    public void run() {
        ServiceRunner runner = new ServiceRunner();
        for(String item : System.getProperty("intents", "").split(";")) {
            // The limit of 2 keeps spaces inside the argument, so "SAVE my tone" gives the action
            // SAVE and the argument "my tone".
            String[] words = item.trim().split("\\s+", 2);
            // An empty item, as from a trailing ";" or an unset property, splits to one empty word
            // and is skipped.
            if(words[0].isEmpty()) {
                continue;
            }
            boolean byUri = words[0].equals("DOWNLOAD") || words[0].equals("DELETE");
            System.out.println("> " + item.trim());
            // Cleared before each send so only the broadcasts this intent set off are printed.
            runner.broadcasts.clear();
            runner.send(runner.intent(words[0], byUri?"FROM_URI":"FILENAME", words.length > 1?words[1]:""));
            for(Intent broadcast : runner.broadcasts) {
                StringBuilder line = new StringBuilder(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1));
                Bundle extras = broadcast.getExtras();
                // Sorting the keys makes the printed order the same on every run.
                for(String key : new TreeSet<>(extras.keySet())) {
                    line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
                }
                System.out.println(line);
            }
        }
        // Called last so a save started on destroy can finish and the receiver is unregistered.
        runner.destroy();
    }
}
