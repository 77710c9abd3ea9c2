// Stand-in for the built-in printer of the PAX A920, whose SDK is not served. It keeps each job
// it is sent, so what was printed can be read back.
package stubs;

import java.util.ArrayList;
import java.util.List;

public class PaxPrinter {
    private static PaxPrinter instance;
    private final List<String> jobs = new ArrayList<>();

    public static synchronized PaxPrinter getInstance() {
        if (instance == null) {
            instance = new PaxPrinter();
        }
        return instance;
    }

    public synchronized void print(String text) {
        jobs.add(text);
    }

    public synchronized List<String> jobs() {
        return new ArrayList<>(jobs);
    }
}
