// Stand-in for the Belvino device OS SDK: the error a device OS service answers with.
package co.belvino.os.model;

public class BelvinoError {
    private final String message;

    public BelvinoError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "BelvinoError [message=" + message + "]";
    }
}
