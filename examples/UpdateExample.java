import java.io.File;
import java.util.HashMap;

import com.torberel.update.Updater;

/**
 * Example host program: hands downloaded files to the updater
 *
 */
public class UpdateExample {

    /**
     * takes DOWNLOADED TARGET VERSION triples and starts the update
     */
    @SuppressWarnings ("unchecked")
    public static void main (String[] args){

        if (args.length==0 || args.length%3!=0){
            System.err.println ("usage: UpdateExample DOWNLOADED TARGET VERSION [DOWNLOADED TARGET VERSION ...]");
            System.exit (1);
        }

        HashMap updated = new HashMap ();
        HashMap logs = new HashMap ();

        //downloaded file -> target file, and target file -> version
        for (int i=0; i<args.length; i+=3){
            File target = new File (args[i+1]);
            updated.put (new File (args[i]), target);
            logs.put (target, args[i+2]);
        }

        Updater.runUpdate (updated, logs);
    }
}
