import com.me.rmm.opm.dbsync.OpMExecutorImpl;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

import standin.MonitoringServer;

/**
 * Plays the monitoring server's part: starts its stand-in, runs each sync row of the file named
 * by the argument (one JSON object a line) through one executor, and prints each result.
 */
public class SyncExample {

    public static void main(String[] args) throws Exception {
        MonitoringServer server = new MonitoringServer();
        server.start();
        try {
            OpMExecutorImpl executor = new OpMExecutorImpl();
            for (String line : Files.readAllLines(Path.of(args[0]))) {
                // Blank lines are skipped; any other line must hold one JSON object, or the
                // JSONObject constructor throws and ends the run.
                if (!line.isBlank()) {
                    JSONObject row = new JSONObject(line);
                    String result = executor.execute(row);
                    System.out.println(row.getString("MODULE_NAME") + " (" + row.getInt("OPERATION") + ") -> " + result);
                }
            }
        } finally {
            server.stop();
        }
    }
}
